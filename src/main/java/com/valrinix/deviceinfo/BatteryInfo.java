/*
 * Turns the last battery broadcast kept by IBXBatteryReceiver into three entries: level as a
 * percentage, status and plugged state. Before any broadcast arrives, the map stays empty.
 */
package com.valrinix.deviceinfo;

import android.content.Intent;
import android.os.BatteryManager;

import com.valtebex.ibxmodule.IBXBatteryReceiver;

/**
 * The battery's facts from the last BATTERY_CHANGED broadcast that IBXBatteryReceiver received.
 */
public class BatteryInfo extends BaseInfo {

    public void buildParams() {
        Intent intent = IBXBatteryReceiver.getBatteryIntent();
        if (intent == null) {
            return;
        }
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        // Level 40 of scale 50 gives 40*100/50 = 80, rounded down by integer division; a missing
        // level or a scale of zero or less gives -1.
        getMap().put("batteryLevel", scale > 0 && level >= 0 ? level * 100 / scale : -1);
        getMap().put("batteryStatus", intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1));
        getMap().put("batteryPlugged", intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1));
    }
}
