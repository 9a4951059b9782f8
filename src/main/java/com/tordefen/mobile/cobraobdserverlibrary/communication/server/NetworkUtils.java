package com.tordefen.mobile.cobraobdserverlibrary.communication.server;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.tordefen.mobile.cobraobdlibrary.utils.Utils;
import com.tordefen.mobile.cobraobdserverlibrary.CobraOBDServerLibrary;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class NetworkUtils {

	private static ConnectivityManager cm;
	
	//crc key: 256-byte substitution table (CRC_KEY_PLACEHOLDER)
	private final static byte[] private_key = new byte[256];

	
	// computes the 8 hex digits CRC of the given string
	public static String computeCRC( String  msg ) {
		int crc1=0,crc2=0,crc3=0,crc4=0;
		int crc32b;
		
		char[] message = msg.toCharArray();
		
		/**
		 * Run the 4 hash functions over every char
		 */	
		for (int i=0; i < message.length; i++) {
			crc1 = hash1(message[i], crc1);
			crc2 = hash2(message[i], crc2);
			crc3 = hash3(message[i], crc3);
			crc4 = hash4(message[i], crc4);
		}

		
		/**
		 * Calculate the 32 bit crc
		 */
		crc32b = crc4*256*256*256+crc3*256*256+crc2*256+crc1;

		
		String crc=Integer.toHexString(crc32b);
		StringBuffer finalcrc=new StringBuffer();
		while( finalcrc.length()+crc.length() < 8 ) {
			finalcrc.append("0");
		}
		finalcrc.append(crc);
		return finalcrc.toString();
	}
	     
	
	
	/**
	 * Hash function 1: rotate by 2, xor with init, key lookup
	 */
	private static int hash1( int value, int init ) {
		int h1=(((value >>2)) | (value <<6)) & 255;
		h1= (h1^init) & 255;
		return private_key[h1] & 255;
	}
	/**
	 * Hash function 2: rotate by 4, xor with init, key lookup
	 */
	private static int hash2( int value, int init ) {
		int h1=(((value >>4)) | (value <<4)) & 255;
		h1= (h1^init) & 255;
		return private_key[h1] & 255;
	}
	/**
	 * Hash function 3: rotate by 6, xor with init, key lookup
	 */
	private static int hash3( int value, int init ) {
		int h1=(((value >>6)) | (value <<2)) & 255;
		h1= (h1^init) & 255;
		return private_key[h1] & 255;
	}
	/**
	 * Hash function 4: rotate by 5, xor with init, key lookup
	 */
	private static int hash4( int value, int init ) {
		int h1=(((value >>5)) | (value <<3)) & 255;
		h1= (h1^init) & 255;
		return private_key[h1] & 255;
	}


	/*
	 * Get the UTC time and return it in format "ddMMyyHHmmss"
	 */
	public static String uTCTimeToString() {
		SimpleDateFormat  sdf = new SimpleDateFormat("ddMMyyHHmmss");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC" ));
		String utcTime = sdf.format(Utils.realDate());
		return utcTime;
	}
	

	
	/*
	 * Checks Android WiFi/GPRS Connection
	 */
	public static int getCurrentConnectionMode() {
		if (cm==null) cm = (ConnectivityManager) CobraOBDServerLibrary.getInstance().getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = null;
		boolean isConnected =false ;
		
		activeNetwork 		= cm.getActiveNetworkInfo();
		isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
		//
		// returns 0 (off), 1 (WiFi), 2 (WAN)
		//
		return !isConnected? 0:(activeNetwork.getType()==ConnectivityManager.TYPE_WIFI? 1:2);		
	}


	
}
