/*
 * Reads Build properties into a JSON string and reports the charging, USB-debugging,
 * app-debuggable and attached-debugger states as 1 or 0. Each check catches every exception and
 * returns 0, so a failure looks the same as a negative answer. The methods share no state and can
 * be called in any order.
 */
package com.valrinix.deviceinfo.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Debug;
import android.provider.Settings;

import java.util.Arrays;

import org.json.JSONObject;

public class DeviceUtil {

  /**
   * Each key is paired with a value in obtainNewSystemInfo by its position. Both arrays must keep
   * the same order and length.
   */
  private static final String[] KEY_NAMES =
          new String[] {
                  "brand",              //设备品牌（设备商名称）
                  "model",              //设备型号
                  "manufacturer",       //设备制造商
                  "product",            //产品名称
                  "device",             //设备名称
                  "bootloader",         //bootloader版本
                  "serial",             //硬件序列号
                  "board",              //主板
                  "display",            //版本号
                  "fingerprint",        //最终版本的用户选择编译组合
                  "hardware",           //硬件
                  "host",               //编译主机
                  "tags",
                  "type",
                  "user",               //编译用户
                  "sdk_int",
                  "supported_64_bit_abis"

          };

      public static String obtainNewSystemInfo() {

        final JSONObject json = new JSONObject();
        try {

          // 把读取的所有值都放入数组
          final Object[] VALUES = {
                  Build.BRAND,
                  Build.MODEL,
                  Build.MANUFACTURER,
                  Build.PRODUCT,
                  Build.DEVICE,
                  Build.BOOTLOADER,
                  Build.SERIAL,
                  Build.BOARD,
                  Build.DISPLAY,
                  Build.FINGERPRINT,
                  Build.HARDWARE,
                  Build.HOST,
                  Build.TAGS,
                  Build.TYPE,
                  Build.USER,
                  Build.VERSION.SDK_INT,
                  Build.SUPPORTED_64_BIT_ABIS,
          };

          // Protects the pairing by position. The exception thrown here is caught by the outer
          // catch, so the JSON stays empty and the method returns "{}".
          if (VALUES.length != KEY_NAMES.length) {
            throw new RuntimeException("键值长度不一致");
          }

          for (int i = 0; i < VALUES.length; i++) {
            try {
              // SUPPORTED_64_BIT_ABIS is a String array. Arrays.toString stores it as one
              // bracketed, comma-separated string.
              if (VALUES[i] instanceof Object[]) {
                json.put(KEY_NAMES[i], Arrays.toString((Object[]) VALUES[i]));
              } else {
                json.put(KEY_NAMES[i], VALUES[i]);
              }
            } catch (Exception e) {
              e.printStackTrace();
            }
          }

        } catch (Exception e) {
          e.printStackTrace();
        }

        return json.toString();

      }

    public static int isCharging(final Context context) {
        // 是否充电
        try {
            // Registering a null receiver returns the current sticky battery intent without
            // listening for later changes. A null result throws inside the try, so the method
            // returns 0.
            Intent chargingIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            int plugged = chargingIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            // EXTRA_PLUGGED is 0 when the device runs on battery. Any other value, including the
            // -1 default, counts as charging.
            boolean charging = plugged != 0; // Check if charging is any of them
            return charging ? 1 : 0;
        } catch (final Exception e) {
            return 0;
        }
    }

    public static int openDev(final Context context) {
        //是否打开USB调试
        try {
            // ADB_ENABLED is 1 when USB debugging is on. The 0 default applies when the setting is
            // absent.
            final int adbEnable = Settings.Secure.getInt(context.getContentResolver(), Settings.Global.ADB_ENABLED, 0);
            return adbEnable > 0 ? 1 : 0;
        } catch (final Exception e) {
            return 0;
        }
    }

    public static int isDebuggable(final Context context) {
        //包是否可调试
      try {
          // Tests the FLAG_DEBUGGABLE bit in this app's own ApplicationInfo flags.
          return (0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)) ? 1 : 0;
      } catch (final Exception e) {
          return 0;
      }
    }

    public static int isDebugging() {
        //调试器是否已连接
        try {
            // Reflects only whether a debugger is attached at the moment of the call.
            return Debug.isDebuggerConnected() ? 1 : 0;
        } catch (final Exception e) {
            return 0;
        }
    }

}
