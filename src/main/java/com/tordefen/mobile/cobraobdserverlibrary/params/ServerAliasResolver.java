/*
 * Supplies alias strings for four keys, each giving how many entries one queue of the server main
 * service holds. resolveKey tells callers which keys this resolver answers. getAlias then fetches
 * the matching queue through the library singleton and formats its size.
 */
package com.tordefen.mobile.cobraobdserverlibrary.params;

import com.tordefen.mobile.cobraobdlibrary.fifo.Fifo;
import com.tordefen.mobile.cobraobdlibrary.utils.Format;
import com.tordefen.mobile.cobraobdserverlibrary.CobraOBDServerLibrary;
import com.tordefen.mobile.shared.logger.Logger;

public class ServerAliasResolver implements Params.AliasResolver {

	@Override
	public boolean resolveKey(String key) {
		return "BG".equals(key)
				||"BD".equals(key)
				||"BE".equals(key)
				||"BF".equals(key);
	}
	
	@Override
	public String getAlias(String key) {
		String alias="";
		
		// The key must not be null, because equals is called on it. An unknown key yields an empty
		// string and a debug log entry.
		if(key.equals("BD")){
			int crashes=0;
			Fifo fifo=CobraOBDServerLibrary.getInstance()
					.getServerMainServiceInstance()
					.getSmsFifo();
			// A missing queue counts as zero entries.
			if(fifo!=null)
				crashes=fifo.getSize();
				
			// The mask keeps the low 18 bits, so a size of 262145 becomes 1 before it is formatted
			// with 64.
			alias=Format.intToString(crashes & 0x3FFFF, 64);
			
		}else if(key.equals("BF")){
			int crashes=0;
			Fifo fifo=CobraOBDServerLibrary.getInstance()
					.getServerMainServiceInstance()
					.getSystemFifo();
			if(fifo!=null)
				crashes=fifo.getSize();
				
			alias=Format.intToString(crashes & 0x3FFFF, 64);
			
		}else if(key.equals("BG")){
			int crashes=0;
			Fifo fifo=CobraOBDServerLibrary.getInstance()
					.getServerMainServiceInstance()
					.getCrashFifo();
			if(fifo!=null)
				crashes=fifo.getSize();
				
			alias=Format.intToString(crashes & 0x3FFFF, 64);
			
		}else if(key.equals("BE")){
			int trips=0;
			Fifo fifo=CobraOBDServerLibrary.getInstance()
					.getServerMainServiceInstance()
					.getTripFifo();
			if(fifo!=null)
				trips=fifo.getSize();
			
			alias=Format.intToString(trips & 0x3FFFF, 64);
			
		}else{
			Logger.debug("Params", "server alias not found for key:"+key);
		}
		

		return alias;
	}

}
