/*
 * Samples TrafficStats' received-byte total on the main looper once per INTERVAL and keeps the
 * fastest rate in a static shared by every instance. startShowNetSpeed sets the baseline and
 * schedules the first sample, and each sample reschedules itself until stop removes it.
 */
package com.valrinix.deviceinfo.util;

import android.content.Context;
import android.net.TrafficStats;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * Samples the received bytes every second and keeps the fastest rate seen, in bytes per second.
 */
public class NetWorkSpeedUtils {
    private static final long INTERVAL = 1000;
    private static volatile long maxSpeed = 0;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private long lastBytes;
    private long lastTime;

    private final Runnable sample = new Runnable() {
        @Override
        public void run() {
            long bytes = TrafficStats.getTotalRxBytes();
            long now = SystemClock.elapsedRealtime();
            // Skips a sample when the clock has not moved, the counter went down, or the baseline
            // is negative; the baseline still moves on.
            if (now > lastTime && bytes >= lastBytes && lastBytes >= 0) {
                // From 1000 to 6000 bytes in 1000 ms gives 5000*1000/1000 = 5000 bytes per second.
                maxSpeed = Math.max(maxSpeed, (bytes - lastBytes) * 1000 / (now - lastTime));
            }
            lastBytes = bytes;
            lastTime = now;
            handler.postDelayed(this, INTERVAL);
        }
    };

    public NetWorkSpeedUtils(Context context) {
    }

    public void startShowNetSpeed() {
        lastBytes = TrafficStats.getTotalRxBytes();
        lastTime = SystemClock.elapsedRealtime();
        handler.postDelayed(sample, INTERVAL);
    }

    public void stop() {
        handler.removeCallbacks(sample);
    }

    public static long getMaxSpeed() {
        return maxSpeed;
    }
}
