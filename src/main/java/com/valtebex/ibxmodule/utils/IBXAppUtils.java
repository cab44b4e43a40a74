/*
 * Static helpers for posting work to the main thread, reading the active network, checking
 * permissions and the Android version, and starting system screens: app settings, market search
 * and the package installer. Each of these starters adds FLAG_ACTIVITY_NEW_TASK, so any context
 * can call them. Downloads land under getAppPath, and installAPK hands such a file to the
 * installer.
 */
package com.valtebex.ibxmodule.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.valtebex.ibxmodule.constants.Constants;

import java.io.File;

public class IBXAppUtils {
    /**
     * One handler on the main looper, made when the class loads. post always queues the task, even
     * when called from the main thread.
     */
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    public static void runInUiThread(Runnable runnable) {
        MAIN_HANDLER.post(runnable);
    }

    public static boolean isWifiConnection(Context context) {
        NetworkInfo info = activeNetwork(context);
        // A wifi network that is still connecting or is disconnected counts as false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isMobileConnection(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /**
     * Whether a network is connected, asked through the application that Utils.init keeps.
     */
    public static boolean checkNet() {
        // Utils.init must have run first; with no application kept, activeNetwork calls
        // getSystemService on null and throws.
        NetworkInfo info = activeNetwork(Utils.getApp());
        return info != null && info.isConnected();
    }

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager is treated as no network rather than as an error.
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    /**
     * True when any of the permissions is not granted.
     */
    public static boolean lacksPermissions(Context context, String... permissions) {
        // Stops at the first permission that is not granted. With no permissions passed, it
        // returns false.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        }
        return false;
    }

    public static boolean belowAndroid10() {
        // True for API 28 and below, since Android 10 is API 29 (Q).
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q;
    }

    /**
     * Opens this app's details page in the system settings.
     */
    public static void jumpPermissionSetting(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * The market search for keyName, in the market app marketPackage when one is named.
     */
    public static void startMarketForKeyName(Context context, String marketPackage, String keyName) {
        // Uri.encode keeps the name as one query value; for example, "a b&c" becomes a%20b%26c.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=" + Uri.encode(keyName)));
        MarketUtils.startInMarket(context, intent, marketPackage);
    }

    /**
     * The folder the APKs download into; the manifest's FileProvider covers it.
     */
    public static String getAppPath(Context context) {
        // The IBX_PACK subfolder of the app-specific external files folder.
        return new File(context.getExternalFilesDir(null), Constants.IBX_PACK).getAbsolutePath();
    }

    /**
     * Starts the system installer on the file, through the FileProvider from Android 7 on.
     */
    public static void installAPK(Context context, File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri;
        // From API 24, handing a file: URI to another app throws FileUriExposedException, so a
        // content URI with read permission is used instead. Its authority, the package name plus
        // .ibx.fileprovider, must match the provider declared in the manifest.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(context, context.getPackageName() + ".ibx.fileprovider", file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(file);
        }
        // The APK MIME type is what routes this intent to the package installer.
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        context.startActivity(intent);
    }
}
