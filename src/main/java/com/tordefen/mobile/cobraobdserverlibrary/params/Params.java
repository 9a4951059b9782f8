package com.tordefen.mobile.cobraobdserverlibrary.params;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.tordefen.mobile.cobraobdlibrary.utils.Format;
import com.tordefen.mobile.shared.logger.Logger;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The settings and values of the server protocol, each keyed by its two characters alias code
 * (a base 64 number: the g* codes, 2048 to 2141, are the ones the server may set). Each code has a
 * DataField with its default and its type (String, Integer, Long or Alias, a value computed by the
 * AliasResolver). Values are kept in memory, loaded from and saved to the ServerConstants
 * SHARED_PREFS_NAME preferences; volatile ones (the data of the last record and poll) are not
 * saved.
 */
public class Params {

	/**
	 * Computes the values of the codes it resolves (e.g. the sizes of the fifos).
	 */
	public interface AliasResolver {
		boolean resolveKey(String key);

		String getAlias(String key);
	}

	private static final Map<String, DataField> fields = new LinkedHashMap<String, DataField>();
	private static final Map<String, Object> values = new HashMap<String, Object>();

	private static SharedPreferences prefs;
	private static AliasResolver aliasResolver = new ServerAliasResolver();
	private static byte[] privateKey;
	private static long eventsMask;
	private static long alertsMask;

	private static final String PRIVATE_KEY = "privateKey";

	// number of events and alerts of ComProtocol
	private static final int EVENTS = 11;
	private static final int ALERTS = 6;

	static {
		// Server settings (set by the server, reset by factory setting)
		setting("gS", "", 20, 10);				// server call number (SMS)
		setting("gT", "https://obd.example/obd/", 128, 10);	// address of the server (HTTP)
		setting("gU", "", 32, 10);				// constant of the HTTP checksum
		setting("g5", 1440, 5, 10);				// heartbeat period, minutes
		setting("g9", 10, 3, 10);				// messages per HTTP post
		setting("ge", mask(EVENTS), 4, 64);		// enabled events, bit i = event i
		setting("gc", mask(ALERTS), 4, 64);		// enabled alerts, bit i = alert i
		setting("gg", 0L, 4, 64);				// enabled features
		// transmission mode of each event and alert (0 crash, 1 SMS, 2 system, 3 trip), the
		// right most character is the one of index 0
		setting("gh", "00322203332", EVENTS, 10);	// erc hce jou syn mas hbt cpd trit triA triD ini
		setting("gi", "222202", ALERTS, 10);		// vin zou zin spd cpn sab
		setting("gj", "2", 1, 10);				// acks
		setting("gk", "2", 1, 10);				// failures
		// codes sent with each event and alert, separated by ':'
		setting("gl", "AF:AH:AJ:AG:AX", 80, 10);								// ini
		setting("gm", "Ao:Ap:Ar:A0:BP:AX", 80, 10);							// trip departure
		setting("gn", "Ao:Ap:Ar:Au:Aw:Ax:Ay:Az:A0:A1:A2:A3:A4:A5:A6:A7:A8:A9:A*:BA:BP:YD:YE", 120, 10);	// trip arrival
		setting("go", "Ao:Ap:Aq:Ar:Au:Ax:Ay:Az:A0:BP:YD:YE", 80, 10);			// trip update
		setting("gp", "BV:BC:BB:BR", 80, 10);									// crash picture
		setting("g2", "Aa:AW:AU:AN:BD:BE:BF:BG", 80, 10);						// heartbeat
		setting("g3", "AE:AF:AH:AJ:BD:BE:BF:BG", 80, 10);						// application start
		setting("g4", "Ao:Ap:A0", 80, 10);									// sync
		setting("g6", "Al:Am:An:Ao:Ap:As:Bp:Bq:Br:Bs:Bt:Bu:Bv:Bw:Bx:By:Bz:B0:B1:B2:B3:B4:B5:B6:B7:B8:B9:B*:B-:CA:CB:CC:CD:CE:CF:CG:CH:CI:CJ:CK:CL:CM:CN:CO:CP:CQ:CR:CS:CT:CU:CV:CW:CX:Cd", 300, 10);	// journey
		setting("g8", "An:Ao:Ap:Aq:A0", 80, 10);								// hce
		setting("gq", "Ao:Ap:Ar:A0", 80, 10);									// unpowered
		setting("gr", "Av:BV:BC", 80, 10);									// crash
		setting("gs", "Aq:A0", 80, 10);										// speed
		setting("gt", "A0", 80, 10);											// zone in
		setting("gu", "A0", 80, 10);											// zone out
		setting("gv", "AX:BY", 80, 10);										// vin changed

		// Phone and dongle (kept)
		field("AE", "", 12, 16, false, false);		// bluetooth address of the phone
		for (String c : new String[] { "AF", "AG", "AH", "AI", "AJ", "AK", "AL", "AM" })
			field(c, "", 20, 10, false, false);		// serial number, versions of the dongle
		field("BX", "", 40, 10, false, false);		// ER snapshot at connection
		// Counters (kept)
		field("YB", 0, 4, 64, false, false);		// device message id
		field("BO", 0, 6, 10, false, false);		// HTTP request id
		field("YG", 0, 4, 64, false, true);			// last server message id
		// Last poll (volatile)
		for (String c : new String[] { "AO", "AP", "AQ", "AR", "AS", "AT", "AU", "AV", "AW", "Aa",
				"Ac", "Ad", "Ae", "Af", "Ag", "Ah", "Ai", "Aj" })
			field(c, 0, 6, 64, true, false);
		field("AX", "", 20, 10, true, false);		// vin
		field("AN", "", 12, 10, true, false);		// time of the poll
		// Last record (volatile)
		field("Al", 0, 1, 64, true, false);			// format
		field("Am", 0L, 10, 64, true, false);		// validity flags
		for (String c : new String[] { "Ak", "An", "Ao", "Ap", "Aq", "Ar", "As", "At", "Au", "Av",
				"Aw", "Ax", "Ay", "Az", "A0", "A1", "A2", "A3", "A4", "A5", "A6", "A7", "A8", "A9",
				"A*", "A-", "BA", "BY", "BP", "Bp", "Bq", "Cd" })
			field(c, "", 120, 10, true, false);
		for (String c : new String[] { "Br", "Bs", "Bt", "Bu", "Bv", "Bw", "Bx", "By", "Bz", "B0",
				"B1", "B2", "B3", "B4", "B5", "B6", "B7", "B8", "B9", "B*", "B-", "CA", "CB", "CC",
				"CD", "CE", "CF", "CG", "CH", "CI", "CJ", "CK", "CL", "CM", "CN", "CO", "CP", "CQ",
				"CR", "CS", "CT", "CU", "CV", "CW", "CX" })
			field(c, "", 8, 10, true, false);		// journey slots
		field("YD", 0, 3, 64, true, false);			// gps trip accuracy
		field("YE", 0, 3, 64, true, false);			// gps trip accuracy delta
		// Crash (volatile)
		for (String c : new String[] { "BB", "BC", "BR", "BV" })
			field(c, "", 2048, 10, true, false);
		field("BS", 0, 4, 64, true, false);
		// Diagnosis
		field("BN", 0, 4, 64, true, false);			// result
		field("BK", "", 20, 10, true, false);
		field("BM", "", 20, 10, true, false);
		// Computed by the alias resolver: messages waiting in the fifos
		for (String c : new String[] { "BD", "BE", "BF", "BG" })
			field(c, new Alias(0), 3, 64, true, false);
	}

	private Params() {
	}

	private static void setting(String code, Object defaultValue, int maxLength, int base) {
		field(code, defaultValue, maxLength, base, false, true);
	}

	private static void field(String code, Object defaultValue, int maxLength, int base, boolean isVolatile, boolean isAffectedByFS) {
		fields.put(code, new DataField(defaultValue, maxLength, base, isVolatile, isAffectedByFS));
		values.put(code, defaultValue);
	}

	/**
	 * A mask with the low count bits set, e.g. every event enabled.
	 */
	private static long mask(int count) {
		BitString bits = new BitString();
		bits.appendInt(32 - count, 0);
		for (int i = 0; i < count; i++)
			bits.appendBit(true);
		long m = 0;
		for (byte b : bits.toByteArray())
			m = (m << 8) | (b & 0xFF);
		return m;
	}

	/**
	 * Loads the saved values (the defaults for the others) from the preferences of the context.
	 */
	public static synchronized void initialize(Context ctx) {
		prefs = ctx.getSharedPreferences(ServerConstants.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		for (Map.Entry<String, DataField> e : fields.entrySet()) {
			DataField f = e.getValue();
			Object v = f.getDefaultValue();
			if (!f.isVolatile() && prefs.contains(e.getKey())) {
				try {
					switch (f.getType()) {
						case 1:
							v = prefs.getString(e.getKey(), (String) v);
							break;
						case 2:
							v = prefs.getInt(e.getKey(), (Integer) v);
							break;
						case 3:
							v = prefs.getLong(e.getKey(), (Long) v);
							break;
					}
				} catch (ClassCastException ex) {
					Logger.error("Params", ex, "Invalid saved value for " + e.getKey());
				}
			}
			values.put(e.getKey(), v);
		}
		String key = prefs.getString(PRIVATE_KEY, null);
		privateKey = key == null ? null : Base64.decode(key, Base64.NO_WRAP);
		setAllTheMasks();
		Logger.debug("Params", "initialized from " + ServerConstants.SHARED_PREFS_NAME);
	}

	/**
	 * Saves the values that are not volatile.
	 */
	public static synchronized void save() {
		if (prefs == null)
			return;
		SharedPreferences.Editor editor = prefs.edit();
		for (Map.Entry<String, DataField> e : fields.entrySet()) {
			if (e.getValue().isVolatile())
				continue;
			Object v = values.get(e.getKey());
			if (v instanceof String)
				editor.putString(e.getKey(), (String) v);
			else if (v instanceof Integer)
				editor.putInt(e.getKey(), (Integer) v);
			else if (v instanceof Long)
				editor.putLong(e.getKey(), (Long) v);
		}
		if (privateKey != null)
			editor.putString(PRIVATE_KEY, Base64.encodeToString(privateKey, Base64.NO_WRAP));
		editor.apply();
	}

	public static synchronized String getString(String code) {
		Object v = values.get(code);
		if (v == null) {
			Logger.debug("Params", "unknown code:" + code);
			return "";
		}
		if (v instanceof String)
			return (String) v;
		if (v instanceof Alias)
			return getAlias(code);
		return Format.longToString(((Number) v).longValue(), fields.get(code).getBase());
	}

	public static synchronized int getInt(String code) {
		Object v = values.get(code);
		if (v instanceof Number)
			return ((Number) v).intValue();
		if (v instanceof String && ((String) v).length() > 0)
			return Format.stringToInt((String) v, fields.get(code).getBase());
		return 0;
	}

	public static synchronized void setString(String code, String value) {
		values.put(code, value == null ? "" : value);
	}

	public static synchronized void setInt(String code, int value) {
		values.put(code, value);
	}

	public static synchronized void setLong(String code, long value) {
		values.put(code, value);
	}

	/**
	 * The value of the code as the server reads it: numbers in the base of the code, text with
	 * its ',' and '&' escaped, aliases computed by the resolver.
	 */
	public static synchronized String getFromServer(String code) {
		DataField f = fields.get(code);
		if (f == null) {
			Logger.debug("Params", "unknown code from server:" + code);
			return "";
		}
		Object v = values.get(code);
		if (v instanceof Alias)
			return getAlias(code);
		if (v instanceof String)
			return Format.encodeString((String) v);
		return getString(code);
	}

	/**
	 * Sets the code to the value the server sent, read in the base of the code; text longer than
	 * the code allows is cut.
	 */
	public static synchronized void setFromServer(String code, String value) {
		DataField f = fields.get(code);
		if (f == null) {
			Logger.debug("Params", "unknown code from server:" + code);
			return;
		}
		switch (f.getType()) {
			case 2:
				values.put(code, Format.stringToInt(value, f.getBase()));
				break;
			case 3:
				values.put(code, Format.stringToLong(value, f.getBase()));
				break;
			default:
				values.put(code, value.length() > f.getMaxLength() ? value.substring(0, f.getMaxLength()) : value);
				break;
		}
		if ("ge".equals(code) || "gc".equals(code))
			setAllTheMasks();
	}

	public static String getAlias(String code) {
		return aliasResolver == null ? "" : aliasResolver.getAlias(code);
	}

	/**
	 * Takes the enabled events and alerts from their codes.
	 */
	public static synchronized void setAllTheMasks() {
		eventsMask = ((Number) values.get("ge")).longValue();
		alertsMask = ((Number) values.get("gc")).longValue();
	}

	public static synchronized boolean getBitInEventsBitMask(int index) {
		return Format.getBitInMask(eventsMask, index);
	}

	public static synchronized boolean getBitInAlertsBitMask(int index) {
		return Format.getBitInMask(alertsMask, index);
	}

	/**
	 * Puts back the default of the code; with onlyIfVolatile or onlyIfAffectedByFS only a code of
	 * that kind; then saves when asked to.
	 */
	public static synchronized void reloadDefaultValue(String code, boolean onlyIfVolatile, boolean onlyIfAffectedByFS, boolean save) {
		DataField f = fields.get(code);
		if (f == null || (onlyIfVolatile && !f.isVolatile()) || (onlyIfAffectedByFS && !f.isAffectedbyFS()))
			return;
		values.put(code, f.getDefaultValue());
		if (save)
			save();
	}

	/**
	 * Puts back the default of every code the factory setting affects, and saves.
	 */
	public static synchronized void factorySetting() {
		for (String code : fields.keySet())
			reloadDefaultValue(code, false, true, false);
		setAllTheMasks();
		save();
	}

	public static synchronized void incrementDeviceMessageID() {
		values.put("YB", (getInt("YB") + 1) & 0xFFFFFF);
		save();
	}

	public static synchronized void incrementGprsRequestID() {
		values.put("BO", (getInt("BO") + 1) & 0x7FFFFFFF);
		save();
	}

	/**
	 * The 256 bytes key of the messages' MAC: the dongle's own once it has handed it over, until
	 * then one byte of each value.
	 */
	public static synchronized byte[] getPrivateKey() {
		if (privateKey == null) {
			privateKey = new byte[256];
			for (int i = 0; i < 256; i++)
				privateKey[i] = (byte) i;
		}
		return privateKey;
	}

	public static synchronized void setPrivateKey(byte[] key) {
		privateKey = key;
		save();
	}
}
