/*
 * Stand-in for TypefaceHelper (com.drivemode:TypefaceHelper, not served here): only the members
 * this app calls. Loads fonts from the application's assets once and applies them to text views.
 */
package com.drivemode.android.typeface;

import android.app.Application;
import android.graphics.Typeface;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

public final class TypefaceHelper {

    private static TypefaceHelper instance;

    private final Application application;
    private final Map<String, Typeface> cache = new HashMap<>();

    private TypefaceHelper(Application application) {
        this.application = application;
    }

    public static synchronized void initialize(Application application) {
        if (instance == null) instance = new TypefaceHelper(application);
    }

    public static synchronized void destroy() {
        if (instance != null) {
            instance.cache.clear();
            instance = null;
        }
    }

    public static synchronized TypefaceHelper getInstance() {
        if (instance == null) throw new IllegalStateException("TypefaceHelper is not initialized");
        return instance;
    }

    /** Sets the font asset named typefaceName, with the given Typeface style, on the view. */
    public <V extends TextView> V setTypeface(V view, String typefaceName, int style) {
        view.setTypeface(getTypeface(typefaceName), style);
        return view;
    }

    private Typeface getTypeface(String typefaceName) {
        synchronized (cache) {
            Typeface typeface = cache.get(typefaceName);
            if (typeface == null) {
                typeface = Typeface.createFromAsset(application.getAssets(), typefaceName);
                cache.put(typefaceName, typeface);
            }
            return typeface;
        }
    }
}
