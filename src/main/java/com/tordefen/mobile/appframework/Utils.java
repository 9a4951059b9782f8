/*
 * Static helpers for the app. They parse and format dates and times using the stored date pattern
 * and the 12h/24h setting, and turn network exceptions into user-facing text through string
 * resources looked up by name. They also convert between dp and px, render drawables to bitmaps,
 * encode coordinates as a polyline string, read and write whole files, title-case text and read
 * manifest metadata. The helpers keep no state of their own, but several read
 * `Prefs.getAppPrefs()` or the shared `CobraAppLib.context`. `getPrettyErrorMessage` depends on
 * the `getString` overloads returning the id itself when no resource of that name exists.
 */
package com.tordefen.mobile.appframework;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.widget.Button;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.view.ViewCompat;

import com.tordefen.mobile.appframework.ui.TextDrawable;
import com.tordefen.mobile.cobraserverlibrary.CobraNetworkException;
import com.tordefen.mobile.shared.logger.Logger;
import com.google.android.gms.maps.model.LatLng;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class Utils
{
    
    /**
     * Returns null for null or empty input and for any failure. Failures are logged rather than
     * thrown, so callers must null-check the result.
     */
    public static Date parseDateString(String dateString, String dateFormat)
    {
        if (dateString == null || dateString.length() == 0)
        {
            return null;
        }

        // reading dates
        try
        {
            // A new formatter is built on each call with the default locale. An invalid pattern
            // throws `IllegalArgumentException`, which the catch below also absorbs, as it does a
            // `ParseException` from unparseable text.
            SimpleDateFormat timeStamp = new SimpleDateFormat(dateFormat);
            return timeStamp.parse(dateString);
        }
        catch (Exception e)
        {
            Logger.error("Parse Date" + e.getMessage(), e, e.getMessage());
        }

        return null;
    }



    /**
     * Builds a drawable that draws `text` in the font returned by `getAppIconsFont`, sized in dp
     * rather than pixels.
     */
    public static TextDrawable createIconDrawable(Context context, String text, float textSize, int color)
    {
        TextDrawable drawable = new TextDrawable(context);
        drawable.setTextColor(color);
        drawable.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
        drawable.setTypeface(CobraAppLib.getInstance(context.getApplicationContext()).getAppIconsFont());
        drawable.setText(text);

        return drawable;
    }



    /**
     * Does nothing for a null button. An `AppCompatButton` gets a background tint list through
     * `ViewCompat`. Any other button has its background drawable tinted in place, so such a button
     * must have a background.
     */
    public static void tintButton(Button button, int backgroundColor, int textColor)
    {
        if (button == null)
        {
            return;
        }
        button.setTextColor(textColor);
        if (button instanceof AppCompatButton)
        {
            AppCompatButton appcompatButton = (AppCompatButton) button;
            ViewCompat.setBackgroundTintList(appcompatButton, ColorStateList.valueOf(backgroundColor));
        }
        else
        {
            button.getBackground().setTint(backgroundColor);
        }
    }



    /**
     * Null dates become an empty string.
     */
    public static String formatDate(Date date)
    {
        return formatDate(date, "");
    }



    public static String formatDate(Date date, String defValue)
    {
        if (date == null)
        {
            return defValue;
        }

        // The pattern is read from preferences on every call, so a changed setting applies to the
        // next call.
        SimpleDateFormat dateFormat = new SimpleDateFormat(Prefs.getAppPrefs().getDateFormat());
        return dateFormat.format(date);
    }



    /**
     * For example, 14:05:09 gives "02:05:09 PM" under "12h" with seconds, and "14:05" otherwise
     * without seconds. The am/pm marker follows the default locale.
     */
    public static String formatTime(Date date, boolean includeSeconds)
    {
        if (date == null)
        {
            return "";
        }

        String timeFormat;
        // Only the exact value "12h" selects 12-hour output here, while `formatDateTime` selects
        // 24-hour output only for exactly "24h". The two methods therefore disagree for any other
        // stored value.
        if (Prefs.getAppPrefs().getTimeFormat().equals("12h"))
            if (includeSeconds == true)
            {
                timeFormat = "hh:mm:ss a";
            }
            else
            {
                timeFormat = "hh:mm a";
            }
        else if (includeSeconds == true)
        {
            timeFormat = "HH:mm:ss";
        }
        else
        {
            timeFormat = "HH:mm";
        }

        SimpleDateFormat dateFormat = new SimpleDateFormat(timeFormat);
        return dateFormat.format(date);
    }



    /**
     * Date plus hours and minutes, without seconds. Null gives an empty string.
     */
    public static String getLastUpdateString(Date date)
    {
        return formatDateTime(date, false);
    }



    /**
     * A null exception, or one that is not a `CobraNetworkException`, yields
     * `defaultErrorMessage`. A `CobraNetworkException` first tries a string resource named after
     * its error code string, then a fixed message chosen by its numeric code.
     */
    public static String getPrettyErrorMessage(Exception exception, String defaultErrorMessage)
    {

        if (exception == null)
            return defaultErrorMessage;

        if (exception instanceof CobraNetworkException)
        {
            CobraNetworkException cobraException = (CobraNetworkException) exception;

            // error code strings map to string resource names, with dots replaced by underscores
            String codeStr = cobraException.getErrCodeStr();
            if (codeStr != null && !codeStr.isEmpty())
            {
                // `replaceAll` takes a regex, so the dot is escaped. For example, "a.b.c" becomes
                // "a_b_c".
                codeStr = codeStr.replaceAll("\\.", "_");
                String result = getString(codeStr);
                // `getString` returns the name unchanged when no resource matches, so equality
                // with `codeStr` means "not found". Null means no context was available.
                if (result != null && !result.equals(codeStr))
                    return result;
            }

            // Numeric codes not listed here fall through to the default message.
            switch (cobraException.getErrorCode())
            {
                case -10000:
                    return cobraException.getMessage();
                case -1000:
                    // http errors, not server errors, make the text understandable
                    return CobraAppLib.context.getString(R.string.err_http_error);


                case -3000:
                case -2000:
                    // invalid command, include the server message
                    return CobraAppLib.context.getString(R.string.err_invalid_command, cobraException.getMessage());
                case -1:
                    return CobraAppLib.context.getString(R.string.err_no_connection);
            }
        }

        return defaultErrorMessage;
    }



    /**
     * The pattern is the stored date pattern, a space, then a time part. "24h" appends "HH:mm" or
     * "HH:mm:ss". Any other value appends "hh:mm a" or "hh:mm:ss a", so the marker always comes
     * after the seconds.
     */
    public static String formatDateTime(Date date, boolean includeSeconds)
    {
        if (date == null)
        {
            return "";
        }

        String format = Prefs.getAppPrefs().getDateFormat() + " ";
        if ("24h".equals(Prefs.getAppPrefs().getTimeFormat()))
        {
            format += "HH:mm";
            if (includeSeconds == true)
            {
                format += ":ss";
            }
        }
        else
        {
            format += "hh:mm";

            if (includeSeconds == true)
            {
                format += ":ss a";
            }
            else
            {
                format += " a";
            }
        }

        SimpleDateFormat dateFormat = new SimpleDateFormat(format);

        return dateFormat.format(date);
    }



    /**
     * Adding 0.5 before the int cast rounds to the nearest pixel for non-negative values. For
     * example, 3 dp at density 1.5 gives 4.5 + 0.5 = 5.
     */
    public static int dpToPx(float dp, Resources resources)
    {
        float scale = resources.getDisplayMetrics().density;
        return (int) (dp * scale + 0.5);
    }



    /**
     * Inverse of `dpToPx` with the same rounding. For example, 25 px at density 2 gives 12.5 + 0.5
     * = 13.
     */
    public static int pxToDp(float px, Resources resources)
    {
        float scale = resources.getDisplayMetrics().density;
        return (int) (px / scale + 0.5);
    }


    /**
     * Converts a displayable drawable to a bitmap
     *
     * @param drawable The displayable drawable
     *
     * @return The bitmap representation of the drawable
     */
    public static Bitmap drawableToBitmap(Drawable drawable)
    {
        // A bitmap-backed drawable returns its own bitmap rather than a copy, so drawing on the
        // result changes the drawable's image.
        if (drawable instanceof BitmapDrawable)
        {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            if (bitmapDrawable.getBitmap() != null)
            {
                return bitmapDrawable.getBitmap();
            }
        }

        Bitmap result;
        // Drawables with no intrinsic size report -1 or 0. They get a 1x1 bitmap that the drawable
        // fills with whatever it draws.
        if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0)
        {
            result = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888); // create a single-color bitmap
        }
        else
        {
            result = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(result);
        // This permanently changes the drawable's bounds, which is visible to any other user of
        // the same drawable instance.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return result;
    }



    /**
     * Resolves a string resource by its name through `CobraAppLib.context`. Returns null when
     * there is no context, id or resources, and returns the id itself when no resource has that
     * name.
     */
    public static String getString(String id)
    {
        Context context = CobraAppLib.context;
        if (context == null || id == null)
        {
            return null;
        }
        Resources resources = context.getResources();
        if (resources == null)
        {
            return null;
        }
        int resId = resources.getIdentifier(id, "string", context.getPackageName());
        if (resId != 0)
        {
            return resources.getString(resId);
        }
        return id;
    }



    /**
     * Same lookup as `getString(String)`, but uses the given context instead of the shared one.
     */
    public static String getString(Context context, String id)
    {
        if (context == null || id == null)
        {
            return null;
        }
        Resources resources = context.getResources();
        if (resources == null)
        {
            return null;
        }
        int resId = resources.getIdentifier(id, "string", context.getPackageName());

        if (resId != 0)
        {
            return resources.getString(resId);
        }
        else
        {
            return id;
        }
    }



    /**
     * Like `getString(String)`, but formats the found resource with `args`. When no resource
     * matches, the bare id is returned and the args are ignored.
     */
    public static String getString(String id, Object... args)
    {
        Context context = CobraAppLib.context;
        if (context == null || id == null)
        {
            return null;
        }
        Resources resources = context.getResources();
        if (resources == null)
        {
            return null;
        }
        int resId = resources.getIdentifier(id, "string", context.getPackageName());
        if (resId != 0)
        {
            return resources.getString(resId, args);
        }
        return id;
    }



    /**
     * Context-taking form of the formatting lookup, with the same null and not-found results.
     */
    public static String getString(Context context, String id, Object... args)
    {
        if (context == null || id == null)
        {
            return null;
        }
        Resources resources = context.getResources();
        if (resources == null)
        {
            return null;
        }
        int resId = resources.getIdentifier(id, "string", context.getPackageName());

        if (resId != 0)
        {
            return resources.getString(resId, args);
        }
        else
        {
            return id;
        }
    }



    /**
     * Encode a list of coordinates into a polyline string in the format spec by google maps service
     * @param locations The list of coordinated to be encoded
     * @return The string representing the set of locations as a polyline
     */
    public static String encodePolyLine(List<LatLng> locations)
    {
        // Each coordinate is scaled by 1e5 and rounded, then encoded as the difference from the
        // previous point. The first point is measured from 0, so latitude 38.5 gives 3850000. An
        // empty list gives an empty string.
        long lastLat = 0;
        long lastLng = 0;

        StringBuffer result = new StringBuffer();

        for (LatLng location : locations)
        {
            long lat = Math.round(location.latitude * 1e5);
            long lng = Math.round(location.longitude * 1e5);

            long dLat = lat - lastLat;
            long dLng = lng - lastLng;

            encode(dLat, result);
            encode(dLng, result);

            lastLat = lat;
            lastLng = lng;
        }
        return result.toString();
    }



    /**
     * Moves the sign into the lowest bit by doubling the value and inverting it when negative. It
     * then emits 5-bit groups, lowest first, setting 0x20 on every group except the last and
     * adding 63 to each. For example, 100 doubles to 200 = 6*32 + 8, giving (0x20|8)+63 = 103 'g'
     * and then 6+63 = 69 'E', so "gE". 1 gives 'A' and -1 gives '@'.
     */
    private static void encode(long coord, StringBuffer buffer){
        long value = coord << 1;
        if (coord < 0){
            value = ~value;
        }

        while (value >= 0x20){
            buffer.append(Character.toChars(Long.valueOf((0x20 | (value & 0x1f)) + 63).intValue()));
            value >>= 5;
        }
        buffer.append(Character.toChars(Long.valueOf(value + 63).intValue()));
    }

    /**
     * Creates missing parent directories and removes any existing file before writing all bytes;
     * the stream is closed even when writing fails. `file` must have a parent path, because `new
     * File((String) null)` throws `NullPointerException`. The results of `mkdirs` and `delete` are
     * not checked, so a failure there shows up as an exception from `FileOutputStream`.
     */
    public static void writeFile(File file, byte[] imageData) throws Exception
    {
        File directory = new File(file.getParent());
        if (!directory.exists())
        {
            directory.mkdirs();
        }

        if (file.exists())
        {
            file.delete();
        }

        try (FileOutputStream fos = new FileOutputStream(file))
        {
            fos.write(imageData);
            fos.flush();
        }
    }



    /**
     * Loads the whole file into memory in 16 KB reads until `read` returns -1 at end of file. An
     * empty file gives an empty array. Both streams are closed in `finally` even when opening or
     * reading throws.
     */
    public static byte[] readFile(File file) throws Exception
    {
        ByteArrayOutputStream ous = null;
        InputStream ios = null;
        byte[] byte_array;
        try
        {
            byte[] buffer = new byte[16384];
            ous = new ByteArrayOutputStream();
            ios = new FileInputStream(file);
            int read = 0;
            do
            {
                read = ios.read(buffer);
                if (read > 0)
                    ous.write(buffer, 0, read);
            } while (read > 0);
            byte_array = ous.toByteArray();
        }
        finally
        {
            if (ous != null)
                ous.close();
            if (ios != null)
                ios.close();
        }
        return byte_array;
    }



    /**
     * `resolveRefs` set to true follows resource references. `getFloat` is only meaningful when
     * the resolved value is a float item.
     */
    public static float getFloatResource(Context context, int resId)
    {
        TypedValue value = new TypedValue();
        context.getResources().getValue(resId, value, true);
        return value.getFloat();
    }



    /**
     * Treats runs of non-whitespace as words: the first character of each word is title-cased, the
     * rest are lowercased, and whitespace is kept as is. For example, "hELLO  wORLD" gives "Hello
     * World". `input` must be non-null, because `toString` is called before the null check.
     */
    public static String toTitleCase(CharSequence input)
    {

        String s = input.toString();

        if (s == null)
        {
            return null;
        }

        final int length = s.length();
        final int OUTSIDE_WORD = 0;
        final int INSIDE_WORD = 1;

        final StringBuilder result = new StringBuilder(s);

        // `inOut` flips to `INSIDE_WORD` on the first non-whitespace character and back to
        // `OUTSIDE_WORD` on whitespace.
        for (int i = 0, inOut = OUTSIDE_WORD; i < length; i++)
        {
            final char ch = result.charAt(i);
            if (inOut == OUTSIDE_WORD)
            {
                if (!Character.isWhitespace(ch))
                {
                    result.setCharAt(i, Character.toTitleCase(ch));
                    inOut = INSIDE_WORD;
                }
            }
            else
            {
                if (Character.isWhitespace(ch))
                {
                    inOut = OUTSIDE_WORD;
                }
                else
                {
                    result.setCharAt(i, Character.toLowerCase(ch));
                }
            }
        }
        return result.toString();
    }



    /**
     * Drops every run of characters other than ASCII letters and digits, lowercases the rest and
     * prefixes "car_". For example, "Model S-3" gives "car_models3". A null name throws.
     */
    public static String getCarFileName(String carName)
    {
        return "car_" + carName.replaceAll("[^A-Za-z0-9]+", "").toLowerCase();
    }



    /**
     * Reads an application-level manifest meta-data string. It returns null when the key is
     * absent, or when any exception occurs (which is logged), including when the app declares no
     * metadata and the bundle is null.
     */
    public static String getMetaData(Context context, String key)
    {
        try
        {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            return bundle.getString(key);
        }
        catch (Exception e)
        {
            Logger.error("AppLib", e, "Error retrieving metadata " + key);
        }

        return null;
    }

}
