package com.valtebex.ibxmodule;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered by IBXFragment for BATTERY_CHANGED; keeps the last broadcast for BatteryInfo.
 */
public class IBXBatteryReceiver extends BroadcastReceiver {
    private static volatile Intent batteryIntent;

    @Override
    public void onReceive(Context context, Intent intent) {
        batteryIntent = intent;
    }

    public static Intent getBatteryIntent() {
        return batteryIntent;
    }
}
