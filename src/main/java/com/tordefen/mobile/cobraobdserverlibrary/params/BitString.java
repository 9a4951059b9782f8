package com.tordefen.mobile.cobraobdserverlibrary.params;

/**
 * A class just to make easier the construction of 
 * bit strings
 *
 */
public class BitString {
    
    private StringBuilder sb = new StringBuilder();

    /**
     * returns the string length, in bits
     * @return 
     */
    public int getSize(){
    	return sb.length();
    }
    
    /**
     * append the bit
     * @param value bit value
     */
    public void appendBit(boolean value) {
        if (value)
            sb.append('1');
        else
            sb.append('0');
    }
 
    /**
     * append a sequence of bits obtained by an int value
     * @param count the number of bit to append
     * @param value the value to append
     */
    public void appendInt(int count, int value) {
        // Bits go out most significant first and only the low count bits of value are kept;
        // appendInt(3, 5) appends "101" and appendInt(2, 5) appends "01".
        for (int i = count - 1; i >= 0; i --) {
            int val = value;
            if (i > 0)
                val = value >> i;
            if ((val & 1) != 0)
                sb.append('1');
            else
                sb.append('0');
        }
    }
    
    /**
     * returns the byte array from the bit string
     * @return the byte array
     */
    public byte[] toByteArray() {
        // Rounds up to whole bytes, so 10 bits give 2 bytes.
        int numBytes = (sb.length() + 7) / 8;
        byte[] bytes = new byte[numBytes];
        int totLen = numBytes * 8;
        // Pads the builder itself with trailing zeros, so getSize grows after this call; 10 bits
        // "1011001110" become "1011001110000000".
        while (sb.length() < totLen) {
            sb.append('0');
        }
        for (int i = 0; i < numBytes; i++) {
            int start = i * 8;
            // Each group of 8 characters is read as base 2, and the cast keeps only the low byte,
            // so "11111111" becomes -1.
            bytes[i] = (byte)(Integer.parseInt(sb.substring(start, start + 8), 2) & 0xff);
        }
        return bytes;
    }
   
}
