/*
 * Maps integer codes to string formats, with UTF as 1 and HEX as 2; a lookup finds the constant by
 * its code.
 */
package com.calrovia.plugin.ble.utils;

public enum StringFormat {  
	  
    UTF(1), HEX(2);  
  
    private int value = 0;  
  
    public int getValue() {  
        return value;  
    }  
   
    private StringFormat(int value) {  
        this.value = value;  
    }  
  
    
    public static StringFormat getStringFormat(int value) {  
        for (StringFormat c : StringFormat.values()) {  
            if (c.getValue() == value) {  
                return c;  
            }  
        }  
        // Codes with no match, such as 0 or 3, fall back to UTF, so this lookup never returns
        // null.
        return StringFormat.UTF;  
    }  
  
}
