/*
 * Drives IBXMainActivity through Robolectric against the server replacement started by
 * SdkTestCase. It covers the loaded address, the status bar colour, the failure toast, receiver
 * cleanup, how the device id is found and the back key. Tests that start without a device id go
 * through launchWithoutDeviceId, whose four-argument init leaves the device info unset, so the
 * screen must find one itself: from the secure ANDROID_ID setting, from the phone's device id
 * after a permission request, or by showing a dialog. The dialog helpers idle the main looper
 * before reading or after clicking, because the screen posts its dialog work there.
 */
package com.valtebex.ibxmodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class IBXMainActivityTest extends SdkTestCase {

    /**
     * Reads the two private loading views by field name and returns true only when both are GONE,
     * so one leftover spinner fails the check.
     */
    private static boolean loadersHidden(IBXMainActivity activity) {
        View loading = ReflectionHelpers.getField(activity, "loading");
        View ivLoading = ReflectionHelpers.getField(activity, "ivLoading");
        return loading.getVisibility() == View.GONE && ivLoading.getVisibility() == View.GONE;
    }

    /**
     * Clicks the positive button of the newest alert dialog, then idles the main looper so that
     * what the click posts, such as starting settings or finishing, has run before the caller
     * checks.
     */
    private static void confirmDialog() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The four-argument init takes key, secret and target, and leaves IBXSdk.mDeviceInfo null,
     * which is the case these tests need.
     */
    private static IBXMainActivity launchWithoutDeviceId() {
        IBXSdk.getInstance().init(app(), KEY, "secret", "target-1");
        return Robolectric.buildActivity(IBXMainActivity.class).setup().get();
    }

    /**
     * Idles first so a dialog posted to the main looper is showing; returns null when no alert
     * dialog has been shown.
     */
    private static String dialogMessage() {
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void launchWithDeviceIdShowsThePageAndItsStatusBarColour() throws Exception {
        IBXMainActivity activity = launch();
        // The address is the server's page for demo_key and target-1, with ibxsdk=android
        // appended.
        assertEquals("https://api.service.example/h5/index.html?app_key=demo_key&target_id=target-1&ibxsdk=android",
                lastUrl(activity));
        assertTrue(loadersHidden(activity));
        // The colour arrives after start-up, so it is polled rather than read once.
        await(() -> activity.getWindow().getStatusBarColor() == Color.parseColor("#1E90FF"));
    }

    @Test
    public void serverFailureShowsToastAndHidesLoaders() throws Exception {
        // The server replacement refuses unknown_key (IBXSdkTest sees a 403), and the screen
        // reports this as the SYSTEM_ERROR toast.
        IBXSdk.getInstance().init(app(), "unknown_key", "target-1", "device-1", "secret");
        IBXMainActivity activity = Robolectric.buildActivity(IBXMainActivity.class).setup().get();
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(IBXMainActivity.SYSTEM_ERROR, ShadowToast.getTextOfLatestToast());
        assertTrue(loadersHidden(activity));
    }

    @Test
    public void closedScreenLeavesNoBatteryReceiver() throws Exception {
        ActivityController<IBXMainActivity> screen = Robolectric.buildActivity(IBXMainActivity.class).setup();
        // Waits until the page view exists so that destroy runs on a fully started screen.
        await(() -> webView(screen.get()) != null);
        screen.destroy();
        // After destroy, no receiver may still match ACTION_BATTERY_CHANGED.
        assertTrue(shadowOf(app()).getReceiversForIntent(new Intent(Intent.ACTION_BATTERY_CHANGED)).isEmpty());
    }

    @Test
    public void keyWithoutColourGetsBlackStatusBar() throws Exception {
        IBXSdk.getInstance().init(app(), "plain_key", "target-1", "device-1", "secret");
        // Starts from white so the wait below sees the value turn black during this launch, not a
        // black left over from an earlier test.
        IBXMainActivity.themeColor = Color.WHITE;
        IBXMainActivity activity = launch();
        await(() -> IBXMainActivity.themeColor == Color.BLACK && activity.getWindow().getStatusBarColor() == Color.BLACK);
    }

    @Test
    public void android10UsesTheOaid() throws Exception {
        // The test sets the secure ANDROID_ID and expects that value to become the device info.
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "oaid-1");
        IBXMainActivity activity = launchWithoutDeviceId();
        await(() -> webView(activity) != null);
        assertEquals("oaid-1", IBXSdk.mDeviceInfo);
    }

    @Test
    public void android10WithoutOaidShowsDialogsAndHuaweiZerosAskForSettings() {
        launchWithoutDeviceId();
        assertEquals(IBXMainActivity.NO_OAID_NOTICE, dialogMessage());
        // Advancing the clock six seconds brings up a second dialog, so a follow-up dialog is
        // scheduled within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(2, ShadowDialog.getShownDialogs().size());

        // With the manufacturer set to HUAWEI and ANDROID_ID set to the value below, the screen
        // shows NO_OAID_HW_NOTICE instead; confirming it opens system settings and finishes the
        // screen.
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "HUAWEI");
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "00000000-0000-0000-0000-000000000000");
        IBXMainActivity activity = launchWithoutDeviceId();
        assertEquals(IBXMainActivity.NO_OAID_HW_NOTICE, dialogMessage());
        confirmDialog();
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void android6To9AsksForPhoneStateAndUsesTheImei() throws Exception {
        // Pretends to run on API 28, where the screen takes the permission path and asks for
        // READ_PHONE_STATE on launch.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            IBXMainActivity activity = launchWithoutDeviceId();
            assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
            // Takes the earliest started intent off the queue, so the check after the dialog reads
            // the one that the dialog starts.
            shadowOf(activity).getNextStartedActivity();

            String[] permissions = {Manifest.permission.READ_PHONE_STATE};
            // A denial under request code 2020 shows NO_IMEI_NOTICE, and confirming it opens this
            // app's details settings.
            activity.onRequestPermissionsResult(2020, permissions, new int[]{PackageManager.PERMISSION_DENIED});
            assertEquals(IBXMainActivity.NO_IMEI_NOTICE, dialogMessage());
            confirmDialog();
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

            // Once the permission is granted and the telephony shadow has a device id, a second
            // granted result lets the page load with that id as the device info.
            shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
            shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("imei-1");
            activity.onRequestPermissionsResult(2020, permissions, new int[]{PackageManager.PERMISSION_GRANTED});
            await(() -> webView(activity) != null);
            assertEquals("imei-1", IBXSdk.mDeviceInfo);
        } finally {
            // Restores SDK_INT in finally so later tests see 35 even when an assertion above
            // fails.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }

    @Test
    public void backClosesWhileLoadingElseAsksThePage() throws Exception {
        IBXMainActivity activity = launch();
        // Calls onPageFinished by hand through the shadow's client; after that, the back key asks
        // the page by loading javascript:backPre().
        shadowOf(webView(activity)).getWebViewClient().onPageFinished(webView(activity), lastUrl(activity));
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("javascript:backPre()", lastUrl(activity));

        // Without onPageFinished the screen still counts as loading, and back finishes it.
        IBXMainActivity loading = launch();
        loading.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(loading.isFinishing());
    }
}
