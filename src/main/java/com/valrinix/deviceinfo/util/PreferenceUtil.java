package com.valrinix.deviceinfo.util;

import android.content.Context;

/**
 * SharedPreferences by file name. A write with no context (setOAIDCertFileName before init) is
 * dropped and never throws into the host.
 */
public class PreferenceUtil {
    private static final String WEB_VIEW_FILE = "ibx_sp_webview";

    public static void putValue(Context context, String fileName, String key, String value) {
        try {
            context.getSharedPreferences(fileName, Context.MODE_PRIVATE).edit().putString(key, value).apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void putIntValue(Context context, String fileName, String key, int value) {
        try {
            context.getSharedPreferences(fileName, Context.MODE_PRIVATE).edit().putInt(key, value).apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The page's own values, in a file of their own.
     */
    public static void putValueForWebView(Context context, String key, String value) {
        putValue(context, WEB_VIEW_FILE, key, value);
    }

    public static String getValueForWebView(Context context, String key) {
        return context.getSharedPreferences(WEB_VIEW_FILE, Context.MODE_PRIVATE).getString(key, "");
    }
}
