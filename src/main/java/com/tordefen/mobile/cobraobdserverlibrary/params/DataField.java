/*
 * Holds one parameter field: a default object plus a maximum length, a base and two flags that are
 * fixed once built. It also sorts the default into a numeric type code by its runtime class.
 */
package com.tordefen.mobile.cobraobdserverlibrary.params;

/**
 * A class to store complex fields.
 *
 */
public class DataField {

    
	private Object defaultValue;
	private final int maxLength;
	private final boolean isVolatile;
	private final boolean isAffectedbyFS;
	private final int base;

	private Object value;
	
	/**
	 * the constructor
	 * 
	 * @param defaultValue the default data field
	 * @param maxLength
	 * @param isVolatile
	 * @param isAffectedbyFS
	 */
	public DataField(Object defaultValue, int maxLength, int base, boolean isVolatile, boolean isAffectedbyFS) {
		this.defaultValue=defaultValue;
		this.maxLength=maxLength;
		this.isVolatile=isVolatile;
		this.isAffectedbyFS=isAffectedbyFS;
		this.base=base;
		
		// The current value starts as the same object as the default; setDefaultValue later
		// changes only the default, not this value.
		value=defaultValue;
	}


    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Object value) {
        this.defaultValue=value;
    }
	
	public int getBase() {
		return base;
	}

	public int getMaxLength() {
		return maxLength;
	}

	public boolean isVolatile() {
		return isVolatile;
	}

	public boolean isAffectedbyFS() {
		return isAffectedbyFS;
	}
	
        // 0 none, 1 String, 2 Integer, 3 Long, 4 Float, 5 Boolean, 6 Alias, 7 anything else
        protected static final int getType(Object obj){
            int type;
            // The checks run in this order, so null gives 0 and any unlisted class gives 7. For
            // example, an Integer 5 yields 2, while a Double yields 7.
            if(obj==null)
                type=0;
            else if(obj instanceof String)
                type=1;
            else if(obj instanceof Integer)
                type=2;
            else if(obj instanceof Long)
                type=3;
            else if(obj instanceof Float)
                type=4;
            else if(obj instanceof Boolean)
                type=5;
            else if(obj instanceof Alias)
                type=6;
            else
                type=7;
            return type;
        }
        
        public int getType(){
            // The type follows the current default, so it changes after setDefaultValue is given
            // an object of another class.
            return getType(getDefaultValue());
        }
        
        
	@Override
	public String toString() {
            return "DataField, defaultValue="+defaultValue
                    +" ,maxLength="+maxLength
                    +" ,base="+base
                    +" ,isVolatile="+isVolatile
                    +" ,isAffectedbyFS="+isAffectedbyFS;
	}
}
