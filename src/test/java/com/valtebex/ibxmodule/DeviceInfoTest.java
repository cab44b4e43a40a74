/*
 * Robolectric tests, built on SdkTestCase's helpers, for the device facts. They cover the base
 * info the bridge sends to the page, the speed sampler's maximum, and DeviceUtil's system JSON and
 * flags.
 */
package com.valtebex.ibxmodule;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;

import com.valrinix.deviceinfo.ActivityLifeCycle;
import com.valrinix.deviceinfo.util.DeviceUtil;
import com.valrinix.deviceinfo.util.NetWorkSpeedUtils;

import java.time.Duration;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.util.ReflectionHelpers;

public class DeviceInfoTest extends SdkTestCase {

    @Test
    public void baseInfoHoldsClientNetworkSpeedAndBattery() throws Exception {
        IBXMainActivity activity = launch();
        // Level 40 of scale 50 must come out as batteryLevel 80; the idle lets the registered
        // receiver take the broadcast.
        app().sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 40).putExtra(BatteryManager.EXTRA_SCALE, 50));
        shadowOf(Looper.getMainLooper()).idle();
        // The count is read before one more plain activity is set up and left started, so
        // startedActivities must be exactly one higher.
        int started = ActivityLifeCycle.getStartedCount();
        Robolectric.buildActivity(Activity.class).setup();
        bridge(activity).ibx_ObtainBaseInfo("client-9");
        // Runs whatever the bridge posted to the main thread before the loaded address is read.
        shadowOf(Looper.getMainLooper()).idle();

        String url = lastUrl(activity);
        String prefix = "javascript:baseInfo('";
        assertEquals(prefix, url.substring(0, prefix.length()));
        // The address has the form javascript:baseInfo('…'). Cutting the last two characters
        // removes the closing quote and parenthesis, leaving Base64 JSON of all merged facts.
        JSONObject info = new JSONObject(new String(Base64.decode(url.substring(prefix.length(), url.length() - 2), Base64.DEFAULT)));
        assertEquals("client-9", info.getString("clientId"));
        assertEquals(1, info.getInt("netConnected"));
        // downloadSpeed is the sampler's maximum divided by 1024; for example, 5120 bytes per
        // second gives 5.0.
        assertEquals(NetWorkSpeedUtils.getMaxSpeed() / 1024.0, info.getDouble("downloadSpeed"), 0.001);
        assertEquals(80, info.getInt("batteryLevel"));
        assertEquals(started + 1, info.getInt("startedActivities"));
    }

    @Test
    public void netSpeedKeepsTheFastestSample() {
        // maxSpeed is static and only grows, so it is reset to 0 to give a known start.
        ReflectionHelpers.setStaticField(NetWorkSpeedUtils.class, "maxSpeed", 0L);
        ShadowTrafficStats.setTotalRxBytes(1000);
        NetWorkSpeedUtils speed = new NetWorkSpeedUtils(app());
        // Sets the baseline at 1000 bytes; one second later the counter reads 6000, so the first
        // sample is (6000-1000)*1000/1000 = 5000.
        speed.startShowNetSpeed();
        ShadowTrafficStats.setTotalRxBytes(6000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ShadowTrafficStats.setTotalRxBytes(7000);
        // The next second adds only 1000 bytes, which is below the kept 5000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(5000, NetWorkSpeedUtils.getMaxSpeed());

        // After stop, no sample runs, so even a jump to 900000 bytes leaves the maximum at 5000.
        speed.stop();
        ShadowTrafficStats.setTotalRxBytes(900000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(5000, NetWorkSpeedUtils.getMaxSpeed());
    }

    @Test
    public void deviceUtilReadsDeviceState() throws Exception {
        // Sets Build.BRAND by reflection so the brand in the JSON can be checked.
        ReflectionHelpers.setStaticField(Build.class, "BRAND", "brand-x");
        JSONObject info = new JSONObject(DeviceUtil.obtainNewSystemInfo());
        assertEquals(17, info.length());
        assertEquals("brand-x", info.getString("brand"));
        assertEquals(Build.VERSION.SDK_INT, info.getInt("sdk_int"));
        assertEquals(Arrays.toString(Build.SUPPORTED_64_BIT_ABIS), info.getString("supported_64_bit_abis"));

        // isCharging gives 0 with no sticky battery broadcast and 1 once a sticky one reports USB
        // power.
        assertEquals(0, DeviceUtil.isCharging(app()));
        app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB));
        assertEquals(1, DeviceUtil.isCharging(app()));

        assertEquals(0, DeviceUtil.openDev(app()));
        // openDev follows the ADB_ENABLED setting, from 0 to 1.
        Settings.Secure.putInt(app().getContentResolver(), Settings.Global.ADB_ENABLED, 1);
        assertEquals(1, DeviceUtil.openDev(app()));

        assertEquals(0, DeviceUtil.isDebuggable(app()));
        // Setting FLAG_DEBUGGABLE on the application info turns isDebuggable to 1, while
        // isDebugging stays 0 here.
        app().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        assertEquals(1, DeviceUtil.isDebuggable(app()));
        assertEquals(0, DeviceUtil.isDebugging());
    }
}
