package com.valrinix.deviceinfo.util;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

public class IMEIUtil {

    /**
     * The phone's device id, "" when it can't be read (no permission, Android 10 and later).
     */
    public static String getIMEI(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return "";
        }
        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String deviceId = manager.getDeviceId();
            return deviceId == null ? "" : deviceId;
        } catch (Exception e) {
            return "";
        }
    }
}
