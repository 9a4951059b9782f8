/*
 * Gson deserializer that turns a JSON string in the yyyy-MM-dd'T'HH:mm:ss pattern into a Date,
 * using a formatter whose zone is set once in the constructor.
 */
package com.tordefen.mobile.cobraobdserverlibrary.communication.server;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class JsonDateDeserializer implements JsonDeserializer<Date> {
	SimpleDateFormat df;
	public JsonDateDeserializer() {
		df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		df.setTimeZone(TimeZone.getTimeZone("X"));
	}
	@Override
	public Date deserialize(JsonElement json, Type typeOfT,
			JsonDeserializationContext context) throws JsonParseException {
		final String ds = json.getAsString();
		Date date = null;
		try {
			// Parsing starts at the first character and ignores trailing text; on a ParseException
			// the exception is swallowed and Gson receives null.
			date = df.parse(ds);
		} catch (ParseException e) {
		}
		return date;
	}
}
