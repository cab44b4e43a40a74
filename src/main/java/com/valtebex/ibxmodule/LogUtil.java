/*
 * Logs all non-null arguments joined by spaces at error level under one tag, only after
 * showLog(true); a null array or disabled logging returns immediately.
 */
package com.valtebex.ibxmodule;

import android.util.Log;

public class LogUtil {
    private static final String TAG = "ibx_sdk_log";

    public static void info(Object... msg) {
        if (!IBXSdk.ibxShowLog || msg == null) {
            return;
        }
        try {
            StringBuilder sb = new StringBuilder();
            for (Object obj : msg) {
                if (obj == null) {
                    continue;
                } else {
                    sb.append(obj.toString()).append(" ");
                }
            }
            Log.e(TAG, sb.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
