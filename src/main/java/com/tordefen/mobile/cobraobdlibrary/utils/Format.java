package com.tordefen.mobile.cobraobdlibrary.utils;

import com.tordefen.mobile.cobraobdlibrary.models.Trip;
import com.tordefen.mobile.cobraobdlibrary.models.TripEvent;
import com.tordefen.mobile.shared.logger.Logger;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

// Static functions for String format and parsing and some for conversions...
public class Format {

	/**
	 * Convert data from ELM327 iNAv to compact formated base64 string 
	 * The comma separated fields used are:
	 *       0 must not be empty, 2 date (ddMMyy), 3 time (HHmmss), 4 latitude, 5 longitude, 6 speed,
	 *       7 direction, 8 altitude, 9 reference ("g" or other), 10 satellites, 13 gps fix time, 14 record timestamp
	 *       if the string is empty, has too few fields or the first field is empty, the response will be all AAAA...s
	 *
	 * @param iNAvString  string from device iNAv output
	 * @param isGpsEnabledAtDevice  whether the gps is on at the device
	 * @return string
	 */	
	public static String iNavToCompactNav(String iNAvString, boolean isGpsEnabledAtDevice) {

		// Returned unchanged when the input is rejected or any field fails to parse, so callers
		// always get 25 characters.
		String DefaultCompactNav = "AAAAAAAAAAAAAAAAAAAAAAAAA";

		Vector v =  parseString(iNAvString, ',');
		byte[] rv = new byte[19];
		try {
			if(iNAvString.replace(',', ' ').trim().equals("") || v == null || v.size()<14) {
				Logger.debug("Format", "iNavToCompactNav() abort invalid format  v.size()=" + v.size());
				return DefaultCompactNav;
			}
			
			if( !((String) v.elementAt(0)).equals("") ) {
				
				Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
				c.setTime(Utils.realDate());						
			    long currentTime =  c.getTimeInMillis();
				
				int offset = 0;
				boolean offsetValid = true;
				try {
				
					long gpsFixTime = Long.parseLong((String) v.elementAt(13));
					long timeStamp = Long.parseLong((String) v.elementAt(14));
												
					// Age of the GPS fix in whole seconds at the time the record was taken, e.g.
					// fix 1000 ms and record 6500 ms give 5.
					int gpsDelta = (int)((timeStamp - gpsFixTime)/1000);	
					
					Logger.debug("Format", "currentTime=" + currentTime + ", record timestamp:" + timeStamp + ", gpxFixtime=" + gpsFixTime + ", delta:" + gpsDelta + ", gpsFixDate:"+ new Date(gpsFixTime) + ", record date: "+ new Date(timeStamp));
					// A negative age is stored as 0, and only 24 bits are kept, so ages above
					// 16777215 seconds wrap.
					offset = Math.max(gpsDelta, 0) & 0x00ffffff;
					
			        // A zero in either time keeps the computed offset but clears the validity flag
			        // written into the last byte.
			        if (gpsFixTime == 0 || timeStamp == 0) {
			        	offsetValid = false;
			        	Logger.debug("Format", "offsetValid 0");
			        }
					
				} catch (NumberFormatException nfe) { 
					offset = 0; 
					offsetValid = false;
					Logger.error("Format", nfe, "E415");
				}
				
				// Date is ddMMyy; each part is masked to its field width: day 5 bits, month 4
				// bits, two digit year 7 bits.
				int day = stringToInt(((String) v.elementAt(2)).substring(0,2),10) & 0x0000001F;
				int mon = stringToInt(((String) v.elementAt(2)).substring(2,4),10) & 0x0000000F;
				int yea = stringToInt(((String) v.elementAt(2)).substring(4,6),10) & 0x0000007F;
				
				// Time is HHmmss: hour 5 bits, minute and second 6 bits each.
				int hou = stringToInt(((String) v.elementAt(3)).substring(0,2),10) & 0x0000001F;
				int min = stringToInt(((String) v.elementAt(3)).substring(2,4),10) & 0x0000003F;
				int sec = stringToInt(((String) v.elementAt(3)).substring(4,6),10) & 0x0000003F;
				
				// Latitude is kept in 1e-5 degree units shifted by +90 degrees, so -90..90 maps to
				// 0..18000000 within 25 bits; e.g. 45.5 gives 4550000 + 9000000 = 13550000.
				int lat = (int)(Float.parseFloat((String) v.elementAt(4)) * 100000) + 9000000 & 0x01ffffff;
				// Longitude uses the same scale shifted by +180 degrees, so -180..180 maps to
				// 0..36000000 within 26 bits.
				int lon = (int)(Float.parseFloat((String) v.elementAt(5)) * 100000) + 18000000 & 0x03ffffff;
				
				// Speed and direction are truncated to whole units and masked to 9 bits (0..511).
				int spd = (int)Float.parseFloat((String) v.elementAt(6)) & 0x000001ff;
				int dir = (int)Float.parseFloat((String) v.elementAt(7)) & 0x000001ff;
				// Altitude is shifted by +1000 and kept in 14 bits, so -1000..15383 is stored
				// without wrapping.
				int alt = (int)(Float.parseFloat((String) v.elementAt(8))+1000) & 0x00003fff;
					
				// 0 when the reference field is "g" (any case), 1 for anything else.
				int pos = 1;
				if( ((String) v.elementAt(9)).equalsIgnoreCase("g") ) {
					pos = 0;
				} 
				
				int sat = Integer.parseInt((String) v.elementAt(10)) & 0x0000001f;
				int gps = 0; if (isGpsEnabledAtDevice) gps = 1;  
				boolean gpsLocationAccuracy = true;
				
				int byteToTransfer = 0;
				
				// The 19 bytes are one big-endian bit stream in this order: a leading 1 bit, day,
				// month, year, hour, minute, second, lat, lon, speed, dir, alt, offset (24), pos
				// (1), sat (5), gps (1), offset valid (1), accuracy (1) and 2 zero bits, 152 bits
				// in all. Each field is split across byte edges by the shifts below, so changing a
				// width means reworking every following line.
				byteToTransfer = 0x80 | day << 2 | mon >> 2; 							rv[0] = (byte)(byteToTransfer & 0xFF);
				byteToTransfer = mon << 6 | yea >> 1; 									rv[1] = (byte)(byteToTransfer & 0xFF);
				byteToTransfer = yea << 7 | hou << 2 | min >> 4; 						rv[2] = (byte)(byteToTransfer & 0xFF);
				byteToTransfer = min << 4 | sec >> 2; 									rv[3] = (byte)(byteToTransfer & 0xFF);
				byteToTransfer = sec << 6 | lat >> 19; 									rv[4] = (byte)(byteToTransfer & 0xFF);
				byteToTransfer = lat >> 11; 											rv[5] = (byte)(byteToTransfer & 0xFF);
				byteToTransfer = lat >> 3; 												rv[6] = (byte)(byteToTransfer & 0xFF);
				byteToTransfer = lat << 5 | lon >> 21;	 								rv[7] = (byte)(byteToTransfer & 0xFF);
				byteToTransfer = lon >> 13;												rv[8] = (byte)(byteToTransfer & 0xFF);
				byteToTransfer = lon >> 5; 												rv[9] = (byte)(byteToTransfer & 0xFF);
				byteToTransfer = lon << 3 | spd >> 6;									rv[10] =(byte)(byteToTransfer & 0xFF);
				byteToTransfer = spd << 2 | dir >> 7; 									rv[11] = (byte)(byteToTransfer & 0xFF);
				byteToTransfer = dir << 1 | alt >> 13; 									rv[12] = (byte)(byteToTransfer & 0xFF);
				byteToTransfer = alt >> 5; 												rv[13] = (byte)(byteToTransfer & 0xFF);
				byteToTransfer = alt << 3 | offset >> 21; 								rv[14] = (byte)(byteToTransfer & 0xFF);
				byteToTransfer = offset >> 13; 											rv[15] = (byte)(byteToTransfer & 0xFF); //new offset
				byteToTransfer = offset >> 5; 											rv[16] = (byte)(byteToTransfer & 0xFF); //new offset
				byteToTransfer = offset << 3 | pos << 2 | sat >> 3; 					rv[17] = (byte)(byteToTransfer & 0xFF);	
				// Bits 7..3 of the last byte hold the low 3 satellite bits and the two flags; bit
				// 2 is the accuracy flag.
				byteToTransfer = sat << 5 | gps << 4 | (offsetValid ? 1 : 0) << 3 ;		

				if (gpsLocationAccuracy)
				    byteToTransfer = byteToTransfer | 0x00000004;
				 
				rv[18] = (byte)(byteToTransfer & 0xFF);
				
				StringBuffer codedMsg = new StringBuffer();
				// 18 bytes give 24 characters, 4 per group of 3 bytes.
				for (int i = 0; i < 18; i+=3)  {
					codedMsg.append(convertIntoBase64(rv[i], rv[i+1], rv[i+2]));				
				}
				
				// Only the upper 6 bits of the last byte are sent as the 25th character; the 2 low
				// bits are always 0 here and are dropped.
				int i = (rv[18] >> 2) & 0x0000003F;
				codedMsg.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789*-".substring(i, i + 1));

				DefaultCompactNav=codedMsg.toString();
			} 
		} catch (Exception e) {
			Logger.error("Format", "E535",e );
		}
		
		return DefaultCompactNav;
	}


    /**
     * Convert data from ELM327 iNAv to compact formated byte array
     * The comma separated fields used are:
     *       0 must not be empty, 2 date (ddMMyy), 3 time (HHmmss), 4 latitude, 5 longitude, 6 speed,
     *       7 direction, 8 altitude, 9 reference ("g" or other), 10 satellites, 13 gps fix time, 14 record timestamp
     *       if the string is empty, has too few fields or the first field is empty, the response will be all zeros
     *
     * @param iNAvString  string from device iNAv output
     * @param isGpsEnabledAtDevice  whether the gps is on at the device
     * @return compact nav bytes (19 bytes)
     */
	public static byte[] iNavToCompactNavBytes(String iNAvString, boolean isGpsEnabledAtDevice) {

		// Returned all zero when the input is rejected; a successful encode always sets the top
		// bit of the first byte, which tells the two apart.
		byte[] rv = new byte[19];

		Vector v = parseString(iNAvString, ',');
		try {
			if(iNAvString.replace(',', ' ').trim().equals("") || v == null || v.size()<14) {
				Logger.debug("Format", "iNavToCompactNav() abort invalid format  v.size()=" + v.size());
				return rv ;
			}

			if( !((String) v.elementAt(0)).equals("") ) {

                Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                c.setTime(Utils.realDate());
                long currentTime =  c.getTimeInMillis();

                int offset = 0;
                boolean offsetValid = true;
                try {

                    long gpsFixTime = Long.parseLong((String) v.elementAt(13));
                    long timeStamp = Long.parseLong((String) v.elementAt(14));

					int gpsDelta = (int)((timeStamp - gpsFixTime)/1000);

					Logger.debug("Format", "currentTime=" + currentTime + ", record timestamp:" + timeStamp + ", gpxFixtime=" + gpsFixTime + ", delta:" + gpsDelta);
					Logger.debug("Format", "gpsFixDate:"+ new Date(gpsFixTime) + ", record date: "+ new Date(timeStamp));
					offset = Math.max(gpsDelta, 0) & 0x00ffffff;

                    if (gpsFixTime == 0 || timeStamp == 0) {
                        offsetValid = false;
                        Logger.debug("Format", "OffsetValid 0");
                    }
                } catch (NumberFormatException nfe) {
                    offset = 0;
                    offsetValid = false;
                    Logger.error("Format", nfe, "E415");
                }

                int day = stringToInt(((String) v.elementAt(2)).substring(0,2),10) & 0x0000001F;
                int mon = stringToInt(((String) v.elementAt(2)).substring(2,4),10) & 0x0000000F;
                int yea = stringToInt(((String) v.elementAt(2)).substring(4,6),10) & 0x0000007F;

                int hou = stringToInt(((String) v.elementAt(3)).substring(0,2),10) & 0x0000001F;
                int min = stringToInt(((String) v.elementAt(3)).substring(2,4),10) & 0x0000003F;
                int sec = stringToInt(((String) v.elementAt(3)).substring(4,6),10) & 0x0000003F;

                int lat = (int)(Float.parseFloat((String) v.elementAt(4)) * 100000) + 9000000 & 0x01ffffff;
                int lon = (int)(Float.parseFloat((String) v.elementAt(5)) * 100000) + 18000000 & 0x03ffffff;

                int spd = (int)Float.parseFloat((String) v.elementAt(6)) & 0x000001ff;
                int dir = (int)Float.parseFloat((String) v.elementAt(7)) & 0x000001ff;
                int alt = (int)(Float.parseFloat((String) v.elementAt(8))+1000) & 0x00003fff;

                int pos = 1;
                if( ((String) v.elementAt(9)).equalsIgnoreCase("g") ) {
                    pos = 0;
                }

                int sat = Integer.parseInt((String) v.elementAt(10)) & 0x0000001f;
                int gps = 0; if (isGpsEnabledAtDevice) gps = 1;
                boolean gpsLocationAccuracy = true;

                int byteToTransfer = 0;

                // Same bit layout as iNavToCompactNav; the two must be kept in step, since
                // compactNavToBase64String turns these bytes into that method's string.
                byteToTransfer = 0x80 | day << 2 | mon >> 2; 							rv[0] = (byte)(byteToTransfer & 0xFF);
                byteToTransfer = mon << 6 | yea >> 1; 									rv[1] = (byte)(byteToTransfer & 0xFF);
                byteToTransfer = yea << 7 | hou << 2 | min >> 4; 						rv[2] = (byte)(byteToTransfer & 0xFF);
                byteToTransfer = min << 4 | sec >> 2; 									rv[3] = (byte)(byteToTransfer & 0xFF);
                byteToTransfer = sec << 6 | lat >> 19; 									rv[4] = (byte)(byteToTransfer & 0xFF);
                byteToTransfer = lat >> 11; 											rv[5] = (byte)(byteToTransfer & 0xFF);
                byteToTransfer = lat >> 3; 												rv[6] = (byte)(byteToTransfer & 0xFF);
                byteToTransfer = lat << 5 | lon >> 21;	 								rv[7] = (byte)(byteToTransfer & 0xFF);
                byteToTransfer = lon >> 13;												rv[8] = (byte)(byteToTransfer & 0xFF);
                byteToTransfer = lon >> 5; 												rv[9] = (byte)(byteToTransfer & 0xFF);
                byteToTransfer = lon << 3 | spd >> 6;									rv[10] =(byte)(byteToTransfer & 0xFF);
                byteToTransfer = spd << 2 | dir >> 7; 									rv[11] = (byte)(byteToTransfer & 0xFF);
                byteToTransfer = dir << 1 | alt >> 13; 									rv[12] = (byte)(byteToTransfer & 0xFF);
                byteToTransfer = alt >> 5; 												rv[13] = (byte)(byteToTransfer & 0xFF);
                byteToTransfer = alt << 3 | offset >> 21; 								rv[14] = (byte)(byteToTransfer & 0xFF);
                byteToTransfer = offset >> 13; 											rv[15] = (byte)(byteToTransfer & 0xFF); //new offset
                byteToTransfer = offset >> 5; 											rv[16] = (byte)(byteToTransfer & 0xFF); //new offset
                byteToTransfer = offset << 3 | pos << 2 | sat >> 3; 					rv[17] = (byte)(byteToTransfer & 0xFF);
                byteToTransfer = sat << 5 | gps << 4 | (offsetValid ? 1 : 0) << 3 ;

                if (gpsLocationAccuracy)
                    byteToTransfer = byteToTransfer | 0x00000004;

                rv[18] = (byte)(byteToTransfer & 0xFF);
			}
        } catch (Exception e) {
            Logger.error("Format", e,"E535" );
        }

        return rv;
    }


    /**
     * Returns a base64 String representation of the given byte array
     * The size of the String will be the number of input bits divided by 6, rounded up
     * The returned result will have the characters:
     * 0 to 25 will represent the letters from A to Z
     * 26 to 51 will represent the letters from a to z
     * 52 to 61 the numbers
     * 62 letter: *
     * 63 letter: -
     * @param b
     * @return Base64 representation String
     */
    public static String byteArrayToStringBase64(byte[] b) {
        String reply = "";

        if (b == null || b.length == 0)
            return reply;

        // Example: 15 bytes are 120 bits and give 20 characters; 19 bytes are 152 bits and give
        // 26, the last one carrying 4 zero padding bits.
        int bitNumber = b.length*8;
        int replyLength = 0;
        //calculate the size of the resulting String without padding
        if (bitNumber%6 == 0)
            replyLength = bitNumber/6;
        else
            replyLength = (bitNumber/6)+1;

        //pad the input so it is a multiple of 3 bytes
        int cLength = b.length;
        // Zero padding up to a multiple of 3 lets every group go through convertIntoBase64; the
        // extra characters are cut off afterwards.
        while(cLength%3!=0)
            cLength++;
        byte[] c = new byte[cLength];
        for (int i = 0; i < c.length; i++) {
            c[i] = 0;
        }
        for (int i = 0; i < b.length; i++) {
            c[i] = b[i];
        }

        //build the string to represent the byte array
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < c.length;i+=3) {
            sb.append(convertIntoBase64(c[i],c[i+1],c[i+2]));
        }//for

        //cut of the string to the right size, cutting of the padding if any
        reply = sb.toString().substring(0, replyLength);

        return reply;
    }


    /**
     * Low level function that will convert three bytes in to a String of four characters using the correct characters for Base64.
     * The returned result will have the characters:
     * 0 to 25 will represent the letters from A to Z
     * 26 to 51 will represent the letters from a to z
     * 52 to 61 the numbers
     * 62 letter: *
     * 63 letter: -
     * @param b1
     * @param b2
     * @param b3
     * @return String with 4 character in Base64
     */
    public static String convertIntoBase64(byte b1, byte b2, byte b3) {
        String reply = "";

        // Masks are needed because Java bytes are signed and shifts sign-extend; without them
        // negative bytes would set high bits and index outside the 64 character table.
        int i1 = (b1>>2) & 0x03F;
        int i2 = ((b1<<4) & 0x030) | ((b2>>4) & 0x00F);
        int i3 = ((b2<<2) & 0x03C) | ((b3>>6) & 0x003);
        int i4 = (b3) & 0x03F;
        // The table uses '*' and '-' for 62 and 63, not the usual '+' and '/', and there is no '='
        // padding, so standard Base64 decoders do not match it.
        String s1 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789*-".substring(i1, i1 + 1);
        String s2 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789*-".substring(i2, i2 + 1);
        String s3 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789*-".substring(i3, i3 + 1);
        String s4 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789*-".substring(i4, i4 + 1);
        reply = s1
                + s2
                + s3
                + s4;
        return reply;
    } //convertIntoBase64


  	/**
	 * Pad or truncate the given string with the pad character
	 *
	 * @param strForPad      String for pad
	 * @param pad            Padding character
	 * @param totalLength   Total string length after padding
	 * @return Padded string
	 */
	public static String padOrTruncate(String strForPad, char pad, int totalLength) {

		// Pads on the left; when too long the leftmost characters are dropped, e.g. "12345" with
		// length 3 gives "345".
		if ((strForPad.length() < totalLength)) {
			StringBuffer buf = new StringBuffer();
			while ( (buf.length() + strForPad.length()) < totalLength)
				buf.append(pad);
			buf.append(strForPad);
			strForPad = buf.toString();
		} else if ( strForPad.length() > totalLength )	{
			strForPad = strForPad.substring(strForPad.length()-totalLength);
		}
		return strForPad;
	}


    public static String getClassName(Object o) {
        String strClassName = "?";

        try	{
            // A null object makes this throw, which is logged and returns "?".
            strClassName = o.getClass().getName();
            int i = strClassName.lastIndexOf('.');
            if (i != -1)   {
                strClassName = strClassName.substring(i + 1, strClassName.length());
            }
        } catch (Exception e)	{
            Logger.error("Format", e,"E16");
        }
        return strClassName;
    }

	
	/**
	 * Encode a string replacing single & original string with && and , with &,
	 * By following that encoding you can separate by comma fields
	 * You must decode the string in order to use/see it
	 */
	public static String encodeString(String str) {
		StringBuffer sReply = new StringBuffer();

		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			// Each '&' is doubled first so a lone "&," in the output can only mean an escaped
			// comma.
			if(c=='&')
					sReply.append("&&");
			else if(c==',')
					sReply.append("&,");
			else
				sReply.append(c);
		}
		return sReply.toString();
	}

	
	/**
	 * Decode separated string by comma (,) replacing && with & and &, with ,
	 */
	public static String decodeString(String str)	{
		StringBuffer sReply = new StringBuffer();

		char lastCharacter  = ' ';
		char actualCharacter = ' ';

		for (int i = 0; i < str.length(); i++)
		{
			lastCharacter = actualCharacter;
			actualCharacter = str.charAt(i);
			// A ',' directly after an '&' is an escaped comma; any other ',' is copied as is.
			if(actualCharacter == ',' && lastCharacter == '&')
				sReply.append(",");
			else if(actualCharacter == '&' && lastCharacter == '&')
			{
				sReply.append("&");
				// Reset so the second '&' of a pair cannot combine with a following ',' or '&';
				// e.g. "&&&," decodes to "&,".
				actualCharacter = ' ';
			}
			else if(actualCharacter != '&')
				sReply.append(actualCharacter);
		}

		return sReply.toString();
	}


	public static final String longToString(long l, int radix) {
        return (radix == 64) ? longToStringBase64(l) : Long.toString(l, radix);
    }

    public static final String intToString(int i, int radix) {
        return (radix == 64) ? longToStringBase64(i) : Integer.toString(i, radix);
    }


    /**
     * Long to Base64 conversion function
     */
    public static final String longToStringBase64(long n) {
        // Most significant digit first, e.g. 64 gives "BA"; zero and negative values both give
        // "A".
        String s="";
        while (n>0) {
            s = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789*-".charAt((int)(n&0x3f)) + s;
            n = n >> 6;
        }
        if (s.equals("")) s = "A";
        return s;
    }


	/**
	 * General string to long conversion function
	 */
	public static final long stringToLong(String s, int radix) {
        long l = 0;
        try {
            // A leading '+' is stripped because base64 mode has no sign and a value of 0 is
            // returned on any failure.
            String trimmed = s.trim();
            if (trimmed.startsWith("+"))
                trimmed = trimmed.substring(1);

            if (radix == 64)
                l =  stringBase64ToLong(trimmed);
            else
                l =  Long.parseLong(trimmed, radix);
        } catch (Exception e) {
            Logger.error("Format", e, "E271 String=" + s + " radix=" + radix);
        }
        return l;
    }

    /**
     * General string to int conversion function
     */
    public static final int stringToInt(String s, int radix) {
        // Values outside the int range are truncated by the cast.
        return  (int) stringToLong (s, radix);
    }


    /**
     * This is the actual base64 String conversion function
     * The String parameter will be read as a sequence of base64 characters.
     * 0 to 25 will represent the letters from A to Z
     * 26 to 51 will represent the letters from a to z
     * 52 to 61 the numbers
     * 62 letter: *
     * 63 letter: -
     * @param s the string to be converted
     * @return the value represented by the base64 String as a long
     */
	public static final long stringBase64ToLong(String s) {
		long n=0;
		for (int i=0; i<s.length(); i++) {
			n = (n << 6) | "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789*-".indexOf(s.charAt(i));
		}
		return n;
	}

    public static final byte[] b64StringToBytes(String s) {

        int l = s.length();
        StringBuffer sb = new StringBuffer();

        int i;
        for (i=0; i < l; i++)
        {
            int v = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789*-".indexOf(s.charAt(i));
            // Each character becomes exactly 6 binary digits, left padded with zeros.
            String s1 = String.format("%6s", Integer.toBinaryString(v & 0xFF)).replace(' ', '0');
            sb.append(s1);
        }

        // Only whole bytes are kept, e.g. 4 characters are 24 bits and give 3 bytes, 25 characters
        // give 18 bytes.
        int numBytes = (int)Math.floor(((s.length()/(double)8))*6);
        byte[] destArray = new byte[numBytes];
        String ds = sb.toString();
        int pos = 0;
        int index = 0;
        int dsl = ds.length();
        while ((pos < ds.length()) && (index < numBytes)) {
            i = Integer.parseInt(ds.substring(pos, Math.min(dsl, pos+8)), 2) & 0xFF;
            destArray[index] = (byte)i;
            index++;
            pos += 8;
        }

        return destArray;
    }

    public static final long b64StringToLong(String s) {

        long result=0;
        for (int i=0; i < s.length(); i++) {
            // The mask keeps each digit to 6 bits; result wraps once more than 10 characters are
            // read.
            result = (result << 6) + ("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789*-".indexOf(s.charAt(i)) & 0x3F);
        }
        return result;

    }

    /**
	 * Compute a new long by applying the bitmask (byteMask) to the data
	 * someData = computeNewLongBitMaskValue(currentData, 0x00000000ffffffffL, 2);
     * someData = computeNewLongBitMaskValue(currentData, 0xffffffff00000000L, someValue << 32);
	 * @param data
	 * @param byteMask
	 * @param newValue
	 * @return
	 */
	public static long computeNewLongBitMaskValue(long data, long byteMask, long newValue) {
        // newValue must already be shifted into the mask position; its bits outside the mask are
        // ignored.
        return (data & ~byteMask) | (newValue & byteMask );
	}
	
	   
    /**
	 * Parse the given string using the sep char as order separator
	 */
	public static Vector<String> parseString(String s, char sep) {

		Vector<String> v = new Vector<>();
                int startIndex = 0;
                int endIndex = 0;

		try {

                        // A null input gives an empty vector, never null.
                        if( s == null )
				return v;

                        // Empty fields between adjacent separators are kept, so field positions
                        // stay fixed.
                        while ((startIndex < s.length()) && ((endIndex = s.indexOf(sep, startIndex)) > -1)){
                                v.addElement(s.substring(startIndex, endIndex));
                                startIndex = endIndex + 1;
                        }

                        if ( startIndex < s.length() )
                                v.addElement(s.substring(startIndex));

                        // A trailing separator adds a final empty field, e.g. "a,b," gives "a",
                        // "b", "".
                        if ( endIndex == (s.length()-1))
                                v.addElement("");

		} catch (IndexOutOfBoundsException ex) {
                    Logger.error("Format", "E131 s=" + s + " sep=" + sep, ex);
		}
		return v;
	}
	
	
	
	public static String parseString(byte[] c) {
		return parseString(c, 0, c.length);
	}


	public static String parseString(byte[] c, int offset, int maxLength) {

		StringBuilder sb = new StringBuilder();
		int i = 0;
		while (i < maxLength) {
			// Reading stops at the first zero byte or after maxLength bytes; bytes outside
			// printable ASCII become '?'.
			int ci = ((int)c[offset + i]) & 0xFF;
			if (ci == 0)
				break;
			if (ci >= 32 && ci<=126)
				sb.append((char) c[offset + i]);
			else
				sb.append('?');
			i++;
		}

		return sb.toString();

	}


	/**
	 * Extract the bit value form the given bin data in the position indicated by index
	 * true = 1, false = 0
	 * Index can go from 0 to 63
	 */
	public static boolean getBitInMask(long binData, int index) {
        // Index 0 is the least significant bit.
        long value = ( binData >> index ) & 0x1;
        return (value == 1);
	}
	
	/**
	 * Set the bit value in the correct position of the given bin data
	 * true = 1, false = 0
	 * Index can go from 0 to 31
	 */
	public static int setBitInMask(int binData, int index, boolean value) {
		
		// Java masks int shift counts to 5 bits, so an index of 32 acts like 0.
		return (value) ? binData |  (1 << index): binData & ~(1 << index);		
	}
	
	
	/**
	 * Returns a byte array where "data" is appended to destination
	 * @param data
	 * @param destination
	 * @return
	 */
	public static byte[] byteArrayAppend(byte[] data, byte[] destination) {
		
		// A null array counts as empty; null is returned only when both are empty.
		int destinationSize = (destination==null) ? 0 : destination.length;
		int dataSize = (data==null) ? 0 : data.length;
				
		int newReplySize = destinationSize + dataSize;
		
		if (newReplySize == 0 )
			return null;
		
		byte[] newReply = new byte[newReplySize];
		if (destinationSize>0)
			System.arraycopy(destination, 0, newReply, 0, destinationSize);
		if (dataSize>0)
			System.arraycopy(data, 0, newReply, destinationSize, newReply.length - destinationSize);
		return newReply;
	}

	
	public static String integerToHex(int i, int length) {
		// Upper-case hex left padded with '0'; a negative value gives 8 digits that are cut to the
		// rightmost length digits.
		return padOrTruncate(Integer.toHexString(i).toUpperCase(), '0', length);
	}
		

	 
	
	/**
	 * Returns the trip data set encoded as a base64 String
	 * @param trip
	 */    

    public static String getTripDataSet(Trip trip) {
        /*
        Trip Dataset

        - Total distance: 24 bits
        - Total time: 24 bits
        - Idle time: 24 bits
        - RESERVED: 10 bits set to 0
        - Maximum speed: 8 bits
        - Maxima momentary speed step: 8 bits
        - GPS trip accuracy: 8 bits
        - GPS trip accuracy delta: 8 bits

        The 15 bytes, with the remaining bits set to 0, are encoded into base64 characters.

        Speed values are converted to imperial units.
        */

        try { if (trip == null) {   Logger.debug("Format", "TripdataSet, trip is null");    return "";    }
                // 15 bytes are 120 bits and give exactly 20 characters: 72 bits of totals, 10
                // reserved, 32 bits of speed and accuracy, 6 trailing zero bits.
                byte[] tripDataSet = new byte[15];

                TripEvent tEv = null;
                // Only the last trip event is used; an empty event list throws and is logged,
                // returning "".
                if (trip.getTripEvents() != null)
                    tEv=trip.getTripEvents().get(trip.getTripEvents().size()-1);

                if (tEv == null) {   Logger.debug("Format", "TripdataSet, trip event is null");   return "";    }

                // Totals are stored big-endian in 24 bits; larger values keep only their low 24
                // bits.
                tripDataSet[0] = (byte)((trip.getTotalDistance() >> 16) & 0xFF);		//Total distance
                tripDataSet[1] = (byte)((trip.getTotalDistance() >> 8) & 0xFF);
                tripDataSet[2] = (byte)(trip.getTotalDistance() & 0xFF);

                tripDataSet[3] = (byte)((trip.getTotalTime() >> 16) & 0xFF);			//Total time
                tripDataSet[4] = (byte)((trip.getTotalTime() >> 8) & 0xFF);
                tripDataSet[5] = (byte)(trip.getTotalTime() & 0xFF);

                tripDataSet[6] = (byte)((tEv.getIdleTime() >> 16) & 0xFF);			//Idle time
                tripDataSet[7] = (byte)((tEv.getIdleTime() >> 8) & 0xFF);
                tripDataSet[8] = (byte)(tEv.getIdleTime() & 0xFF);

                // The whole of byte 9 and the top 2 bits of byte 10 form the 10 reserved bits.
                tripDataSet[9] = 0;

                // Division by 1.61 converts to imperial units, e.g. 100 becomes 62.
                int maxSpeed = Math.round(tEv.getMaxSpeed() / 1.61f);
                int maxSpeedDelta = Math.round(tEv.getMaxSpeedDelta() / 1.61f);

                Logger.debug("Format", "TripdataSet, maxSpeed=" + maxSpeed + ", maxSpeedDelta=" + maxSpeedDelta);

                // Each 8-bit value is split: upper 6 bits at the bottom of one byte, lower 2 bits
                // at the top of the next.
                tripDataSet[10] = (byte)((maxSpeed >> 2) & 0x3F);			//maxSpeed
                tripDataSet[11] = (byte)(((((maxSpeed & 0x03) << 6) & 0xC0) + ((maxSpeedDelta >> 2)  & 0x3F)) & 0xFF);			//SpeedDelta
                tripDataSet[12] = (byte)(((((maxSpeedDelta & 0x03) << 6) & 0xC0) + (((int)tEv.getGpsTripAccuracy() >> 2)  & 0x3F)) & 0xFF);    //GPS Trip
                tripDataSet[13] = (byte)((((((int)tEv.getGpsTripAccuracy()& 0x03) << 6)  & 0xC0) + (((int)tEv.getGpsTripAccuracyDelta() >> 2)  & 0x3F)) & 0xFF);    //GPS Trip

                tripDataSet[14] = (byte)((((int)tEv.getGpsTripAccuracyDelta() & 0x03) << 6) & 0xC0);    //GPS Trip
                return byteArrayToStringBase64(tripDataSet);
            } catch (Exception ex) {    Logger.error("Format", ex, "Error processing tripDataSet");    }
            return "";
        }
        
        
        /**
         * Encodes a 19 byte compact nav array as a base64 String
         * @param cnav compact nav bytes
         * @return base64 String of 25 characters
         */
 
 
        public static String compactNavToBase64String(byte[] cnav) {
            StringBuffer codedMsg = new StringBuffer();
            
            // Expects at least 19 bytes, laid out as by iNavToCompactNavBytes; gives the same 25
            // characters as iNavToCompactNav.
            for (int i = 0; i < 18; i+=3)  {
                    codedMsg.append(convertIntoBase64(cnav[i], cnav[i+1], cnav[i+2]));				
            }
            
            //encode the upper 6 bits of the last byte
            int i = (cnav[18] >> 2) & 0x0000003F;
            codedMsg.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789*-".substring(i, i + 1));

            return codedMsg.toString();        	
    }

}
