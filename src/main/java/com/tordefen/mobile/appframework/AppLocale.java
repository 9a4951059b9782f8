package com.tordefen.mobile.appframework;

/**
 * A language the app supports, as listed in supportedlanguages.txt: its code in the Android
 * resource-qualifier form (e.g. "en", "pt-rBR") and the label shown to the user.
 */
public class AppLocale {
    private final String code;
    private final String label;

    public AppLocale(String code, String label) {
        this.code = code;
        this.label = label;
    }

    public String getCode() {
        return code;
    }

    public String getLabel() {
        return label;
    }
}
