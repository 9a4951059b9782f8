package com.tordefen.mobile.cobraobdserverlibrary.params;

import com.tordefen.mobile.cobraobdlibrary.constants.Constants;

/**
 * The constants class
 *
 */
public class ServerConstants extends Constants {
	
    /**
     * the name for the shared preferences file
     */
    public static String SHARED_PREFS_NAME="OBD_APP_PREFS";
}
