package com.tordefen.mobile.cobraobdserverlibrary.params;

/**
 * A class to store Alias values
 *
 *
 */
public class Alias {

	
	/**
	 * the value
	 */
	private String value;
	
	/**
	 * the constructor
	 * 
	 * @param value the value
	 */
	public Alias(String value) {
		this.value = value;
	}

	/**
	 * the constructor
	 * 
	 * @param value the value
	 */
	public Alias(int value) {
		// The int is stored as its decimal text, so toString returns for example "42" for 42.
		this.value = new Integer(value).toString();
	}

        @Override
	public String toString() {
            return value;
	}
	
}
