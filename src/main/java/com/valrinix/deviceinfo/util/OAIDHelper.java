package com.valrinix.deviceinfo.util;

import android.content.Context;

import com.stub.oaid.OaidService;

/**
 * Asks the device's advertising-id service whether it is supported and for the OAID, AAID and
 * VAID, then calls back.
 */
public class OAIDHelper {
    private final AppIdsUpdater appIdsUpdater;

    public OAIDHelper(Context context, AppIdsUpdater appIdsUpdater) {
        this.appIdsUpdater = appIdsUpdater;
    }

    public void getDeviceIds(Context context) {
        OaidService.requestIds(context, new OaidService.IdsListener() {
            @Override
            public void onIds(boolean supported, String oaid, String aaid, String vaid) {
                if (appIdsUpdater != null) {
                    appIdsUpdater.OnIdsAvalid(supported, oaid, aaid, vaid);
                }
            }
        });
    }

    public interface AppIdsUpdater {
        void OnIdsAvalid(boolean isSupport, String oaid, String aaid, String vaid);
    }
}
