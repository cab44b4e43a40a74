/*
 * Stand-in for the device's advertising-id (OAID) service, which belongs to the device and can't
 * be had here. It answers supported with ids taken from the device's Settings.Secure ANDROID_ID,
 * and unsupported when that is unset. Not a vendor SDK: written from OAIDHelper's needs alone.
 */
package com.stub.oaid;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

public class OaidService {

    public interface IdsListener {
        void onIds(boolean supported, String oaid, String aaid, String vaid);
    }

    public static void requestIds(Context context, IdsListener listener) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (TextUtils.isEmpty(androidId)) {
            listener.onIds(false, "", "", "");
        } else {
            listener.onIds(true, androidId, androidId, androidId);
        }
    }
}
