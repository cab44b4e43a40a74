/*
 * Static helpers that open system screens, other apps, a browser or a one-image picker, check
 * whether a package is installed, and read the last day's usage statistics for one package. The
 * usage readers only return data once usage access is granted. checkAppHaveUsagePermission tests
 * for that access, and requestUsagePermission or startAccessPermission open the settings screen
 * where the user grants it. The class keeps no state, and each method works only from the Context,
 * Activity or Fragment passed in.
 */
package com.valtebex.ibxmodule;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.fragment.app.Fragment;

import com.donkingliang.imageselector.utils.ImageSelector;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class ActUtil
{
  public static final String HW_OAID_PAGE_ACTION = "android.settings.PRIVACY_SETTINGS";
  public static final String HW_OAID_PAGE_CATEGORY = "android.intent.category.DEFAULT";
  public static final String HW_OAID_PAGE_MIME_TYPE = "vnd.android.cursor.dir/telephony-carrier";
  /**
   * Request codes that let onActivityResult tell a picked image from a return from the
   * usage-access screen; requestUsagePermission always uses the second.
   */
  public static final int REQUEST_CODE_TAKE_IMAGE = 1;
  public static final int REQUEST_CODE_USAGE_PERMISSION = 2;

  /**
   * Opens the URL in whichever app handles ACTION_VIEW. A failure, such as no handler or a bad
   * URL, is printed and ignored, so the caller gets no signal.
   */
  public static void openBrowser(Context context, String url)
  {
    try
    {
      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
      context.startActivity(intent);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  public static void startSetting(Activity activity)
  {
    activity.startActivity(new Intent(Settings.ACTION_SETTINGS));
  }

  public static void openGallery(Activity activity, int requestCode)
  {
    // The picker allows one image, with no camera and no crop. The result comes back to this
    // activity's onActivityResult under requestCode.
    ImageSelector.builder().useCamera(false).setSingle(true).setCrop(false).setMaxSelectCount(1).canPreview(true).start(activity, requestCode);
  }

  public static void openGallery(Fragment fragment, int requestCode)
  {
    ImageSelector.builder().useCamera(false).setSingle(true).setCrop(false).setMaxSelectCount(1).canPreview(true).start(fragment, requestCode);
  }

  public static void startAccessPermission(Activity activity, int requestCode)
  {
    // Unlike requestUsagePermission, here the caller picks the request code to match when the user
    // returns.
    activity.startActivityForResult(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS), requestCode);
  }

  public static boolean isAppInstalled(Context context, String packageName)
  {
    PackageInfo packageInfo;
    try
    {
      // Flags 0 asks only for basic package info. The lookup throws NameNotFoundException when the
      // package is absent, and that becomes a false result.
      packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
    }
    catch (PackageManager.NameNotFoundException e)
    {
      packageInfo = null;
      e.printStackTrace();
    }
    return packageInfo != null;
  }

  public static void openApp(Context context, String packageName) {
    try {
      PackageManager packageManager = context.getPackageManager();
      // Any exception while starting the app is printed and swallowed, so callers can't tell
      // whether it opened.
      Intent it = packageManager.getLaunchIntentForPackage(packageName);
      context.startActivity(it);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }


  /**
   * 获取使用应用程序的时长
   * @param context
   * @return
   */
  public static long findUsages(Context context, String packageName) {
    // The window is the 24 hours before now: at 10:00 on the 5th, startTime is 10:00 on the 4th
    // and endTime is 10:00 on the 5th.
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(new Date());
    long endTime = calendar.getTimeInMillis();
    calendar.add(Calendar.DAY_OF_MONTH, -1);
    long startTime = calendar.getTimeInMillis();

    UsageStatsManager mUsageStatsManager = (UsageStatsManager)context.getSystemService(Context.USAGE_STATS_SERVICE);
    // This returns the daily buckets that overlap the window; when no entry matches the package,
    // as when usage access is missing, the method returns 0.
    List<UsageStats> stats = mUsageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY,startTime, endTime);

    for (UsageStats usageStats : stats) {
      if (packageName.equals(usageStats.getPackageName())) {
        // Returns the foreground milliseconds of the first matching bucket only; any further
        // bucket for the same package is not added.
        return usageStats.getTotalTimeInForeground();
      }
    }
    return 0;
  }

  /**
   * 获取使用应用程序的时长
   * @param context
   * @return
   */
  public static JSONObject findUsage(Context context, String packageName) {
    // On an exception or no match this object is returned empty, so an empty object means no usage
    // data; otherwise its fields copy the matching UsageStats values.
    JSONObject object = new JSONObject();
    try {
      Calendar calendar = Calendar.getInstance();
      calendar.setTime(new Date());
      long endTime = calendar.getTimeInMillis();
      calendar.add(Calendar.DAY_OF_MONTH, -1);
      long startTime = calendar.getTimeInMillis();

      UsageStatsManager mUsageStatsManager = (UsageStatsManager)context.getSystemService(Context.USAGE_STATS_SERVICE);
      List<UsageStats> stats = mUsageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY,startTime, endTime);

      for (UsageStats usageStats : stats) {
        if (packageName.equals(usageStats.getPackageName())) {
          object.put("firstTimeStamp", usageStats.getFirstTimeStamp());
          object.put("totalTimeInForeground", usageStats.getTotalTimeInForeground());
          object.put("lastTimeStamp", usageStats.getLastTimeStamp());
          object.put("lastTimeUsed", usageStats.getLastTimeUsed());
          object.put("packageName", usageStats.getPackageName());
          return object;
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return object;
  }

  /**
   * 检测有无获取使用应用程序时长权限
   * @param context
   * @return
   */
  public static boolean checkAppHaveUsagePermission(Context context) {
    // 6.0以下无需检测
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      return true;
    }
    AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
    // checkOpNoThrow reports a mode instead of throwing. Only MODE_ALLOWED counts, so MODE_DEFAULT
    // or MODE_IGNORED give false.
    int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
            android.os.Process.myUid(), context.getPackageName());
    return (mode == AppOpsManager.MODE_ALLOWED);
  }

  public static void requestUsagePermission(Activity act) {
    Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
    // Uses the fixed REQUEST_CODE_USAGE_PERMISSION, so the caller should match that value in
    // onActivityResult and then recheck with checkAppHaveUsagePermission.
    act.startActivityForResult(intent, REQUEST_CODE_USAGE_PERMISSION);
  }


  public static boolean startOAIDSettingPage(Activity activity) {
    try {
      Intent intent = new Intent();
      // Opens the privacy settings action and returns false only when starting it throws, for
      // example when no activity matches.
      intent.setAction(HW_OAID_PAGE_ACTION);
      intent.addCategory(HW_OAID_PAGE_CATEGORY);
      activity.startActivity(intent);
      return true;
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    }
  }

}
