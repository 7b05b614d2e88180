package com.tormerix.language;

import java.util.Locale;

/**
 * Picks the Chinese or the English text of a message by the default locale.
 */
public class LanguageUtils {
    private static final LanguageUtils instance = new LanguageUtils();

    private LanguageUtils() {
    }

    public static LanguageUtils getInstanse() {
        return instance;
    }

    public String getLanguageString(String zh, String en) {
        return Locale.getDefault().getLanguage().equals(Locale.CHINESE.getLanguage()) ? zh : en;
    }
}
