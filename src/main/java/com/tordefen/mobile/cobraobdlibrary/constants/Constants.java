/*
 * Holds the shared-preferences name and the RFCOMM service UUID that connect uses.
 */
package com.tordefen.mobile.cobraobdlibrary.constants;

import java.util.UUID;

public class Constants {
	public static String SHARED_PREFS_NAME = "OBD_LIB_PREFS_003";
	
	public final static UUID SPP_Service_UUID = UUID
			.fromString("00001101-0000-1000-8000-00805F9B34FB");
}
