package com.norvenia.photolab.utils;

import android.content.Context;

import java.util.Locale;

/**
 * The device locale's parts, as the configuration of the app's resources holds it.
 */
public class LocaleUtils {

    private LocaleUtils() {

    }

    private static Locale getLocale(Context context) {
        return context.getResources().getConfiguration().locale;
    }

    public static String getLanguage(Context context) {
        return getLocale(context).getLanguage();
    }

    public static String getCountry(Context context) {
        return getLocale(context).getCountry();
    }
}
