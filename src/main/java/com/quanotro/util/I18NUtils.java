package com.quanotro.util;

import android.content.Context;

import java.util.TimeZone;

public class I18NUtils {

    /**
     * The device's time zone id, e.g. "Asia/Shanghai".
     */
    public static String getCurrentTimeZone() {
        return TimeZone.getDefault().getID();
    }

    /**
     * The language of the app's configured locale, e.g. "en".
     */
    public static String getCurrentLanguage(Context context) {
        return context.getResources().getConfiguration().locale.getLanguage();
    }
}
