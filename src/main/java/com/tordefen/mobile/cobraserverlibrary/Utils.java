package com.tordefen.mobile.cobraserverlibrary;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Utils
{
	private static final String DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss";
	private static final String FULL_DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

	/**
	 * Format of the dates in the server answers, in UTC, e.g. 2015-07-21T14:30:31. Text after the
	 * seconds (milliseconds, zone) is ignored when parsing.
	 */
	public static SimpleDateFormat dateFormatter = newFormatter(DATE_PATTERN);

	private static SimpleDateFormat newFormatter(String pattern)
	{
		SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f;
	}

	/**
	 * Parses a server date (see dateFormatter). "UNLIMITED", in any case, stands for a date far in the
	 * future. Null, empty or unreadable text gives null.
	 */
	public static Date parseStringDate(String dateStr)
	{
		if (dateStr == null || dateStr.trim().isEmpty() || "null".equals(dateStr))
			return null;
		String s = dateStr.trim();
		if ("UNLIMITED".equalsIgnoreCase(s))
			s = "2100-01-01T00:00:00";
		try
		{
			return newFormatter(DATE_PATTERN).parse(s);
		}
		catch (ParseException e)
		{
			return null;
		}
	}

	/**
	 * Parses a full UTC date with milliseconds, e.g. 2015-07-21T14:30:31.436Z.
	 */
	public static Date parseFullStringDate(String dateStr) throws ParseException
	{
		if (dateStr == null)
			throw new ParseException("null date", 0);
		return newFormatter(FULL_DATE_PATTERN).parse(dateStr);
	}

	/**
	 * Hands the stored key on as it is: no decoding is done here.
	 */
	public static String dk(String s)
	{
		return s;
	}

	/**
	 * Whole minutes from now until the date, rounded up (a date 30 seconds ahead gives 1); 0 for a
	 * null date, negative for a past one.
	 */
	public static int getMinutesLeft(Date date)
	{
		if (date == null)
			return 0;
		long millis = date.getTime() - System.currentTimeMillis();
		return (int) Math.ceil(millis / 60000.0);
	}

	/**
	 * The text shown for an alert code: the string resource named after the code (dots as
	 * underscores), or the code itself when there is none. priority[0], when given, is set to 0
	 * (normal): the codes carry no priority of their own.
	 */
	public static String getTranslatedAlertMessage(Context ctx, String code, int[] priority)
	{
		if (priority != null && priority.length > 0)
			priority[0] = 0;
		if (code == null)
			return "";
		if (ctx == null)
			return code;
		int resId = ctx.getResources().getIdentifier(code.replace('.', '_'), "string", ctx.getPackageName());
		if (resId != 0)
			return ctx.getString(resId);
		return code;
	}

	/**
	 * Rounds a speed to the nearest multiple of 5, e.g. 32 gives 30 and 33 gives 35.
	 */
	public static int roundSpeed(int speed)
	{
		return Math.round(speed / 5f) * 5;
	}

	/**
	 * Writes the object to the file with Java serialization, replacing the file.
	 */
	public static void serializeObjectToFile(String path, Object obj) throws IOException
	{
		ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(path)));
		try
		{
			out.writeObject(obj);
		}
		finally
		{
			out.close();
		}
	}

	/**
	 * Reads back an object written by serializeObjectToFile.
	 */
	public static Object deserializeObjectFromFile(String path) throws IOException, ClassNotFoundException
	{
		FileInputStream fileIn = new FileInputStream(path);
		try
		{
			ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(fileIn));
			return in.readObject();
		}
		finally
		{
			fileIn.close();
		}
	}
}
