/*
 * Exercises the JavaScript bridges that the page calls: MyJavascript on IBXMainActivity's web
 * view, MyJavascript on a plain FragmentActivity, and CustomJavaScript on the WebActivity that
 * ibx_push opens. Calls that answer the page are checked through answer, which runs the call,
 * idles the main looper and reads the last javascript: address the web view loaded, since the
 * bridge posts its loads there. Calls that leave the app are checked through the shadow's queue of
 * started intents. Calls that need usage access get that app op set through usageStats and return
 * through a settings result with request code 2.
 */
package com.valtebex.ibxmodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.util.Base64;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;

import com.valrinix.deviceinfo.util.DeviceUtil;
import com.valtebex.ibxmodule.service.GetAppRunningTimeService;
import com.valtebex.imoney.CustomJavaScript;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class MyJavascriptTest extends SdkTestCase {

    /**
     * The javascript: address that the page's WebView loads after the call.
     */
    private static String answer(Activity activity, Runnable call) {
        return answer(webView(activity), call);
    }

    /**
     * Idling after the call matters: without it the posted load has not run yet, and the previous
     * address would be read.
     */
    private static String answer(WebView webView, Runnable call) {
        call.run();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(webView).getLastLoadedUrl();
    }

    /**
     * Sets the usage stats app op for this app's uid and package; MODE_ALLOWED counts as granted
     * and MODE_IGNORED as not.
     */
    private static void usageStats(int mode) {
        shadowOf((AppOpsManager) app().getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app().getPackageName(), mode);
    }

    @Test
    public void pageOpensBrowserAppMarketAndCloses() throws Exception {
        IBXMainActivity activity = launch();
        MyJavascript page = bridge(activity);
        // Registers a launcher activity for com.game so that ibx_OpenAPP can resolve a launch
        // intent for it.
        ComponentName game = new ComponentName("com.game", "com.game.Main");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(game);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(game, launcher);

        // Each call below starts one activity, and the intents are read off the queue in call
        // order.
        ShadowActivity shadow = shadowOf(activity);
        page.ibx_openUrl("https://example.org/a");
        assertEquals("https://example.org/a", shadow.getNextStartedActivity().getDataString());
        page.ibx_Browser("https://example.org/b");
        assertEquals("https://example.org/b", shadow.getNextStartedActivity().getDataString());
        page.ibx_OpenAPP("com.game");
        assertEquals(game, shadow.getNextStartedActivity().getComponent());
        page.ibx_OpenAppInMarket("com.game", "com.market");
        Intent market = shadow.getNextStartedActivity();
        // The details address is built from the app id, and the intent is pinned to the given
        // market package.
        assertEquals("market://details?id=com.game", market.getDataString());
        assertEquals("com.market", market.getPackage());
        page.ibx_SearchAppInMarket("com.market", "game name");
        Intent search = shadow.getNextStartedActivity();
        // The space in the search query is percent-encoded as %20.
        assertEquals("market://search?q=game%20name", search.getDataString());
        assertEquals("com.market", search.getPackage());

        page.ibx_close();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void checkInstallAndPermission() throws Exception {
        IBXMainActivity activity = launch();
        MyJavascript page = bridge(activity);
        // An installed package answers 1 and a missing one answers 0.
        assertEquals("javascript:appInstalled(1)", answer(activity, () -> page.ibx_CheckInstall(app().getPackageName())));
        assertEquals("javascript:appInstalled(0)", answer(activity, () -> page.ibx_CheckInstall("com.absent")));

        String phone = Manifest.permission.READ_PHONE_STATE;
        assertEquals("javascript:permissionState('0')", answer(activity, () -> page.ibx_CheckPermission(phone)));
        shadowOf(app()).grantPermissions(phone);
        assertEquals("javascript:permissionState('1')", answer(activity, () -> page.ibx_CheckPermission(phone)));
        // The usage access settings action is accepted as a permission name and is answered from
        // the app op mode rather than from the granted permissions.
        String usage = Settings.ACTION_USAGE_ACCESS_SETTINGS;
        usageStats(AppOpsManager.MODE_IGNORED);
        assertEquals("javascript:permissionState('0')", answer(activity, () -> page.ibx_CheckPermission(usage)));
        usageStats(AppOpsManager.MODE_ALLOWED);
        assertEquals("javascript:permissionState('1')", answer(activity, () -> page.ibx_CheckPermission(usage)));
    }

    @Test
    public void bridgeOfAnActivityAnswersAndCloses() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        WebView webView = new WebView(activity);
        // The bridge also works with a host that is not IBXMainActivity, and close finishes that
        // host.
        MyJavascript page = new MyJavascript(webView, activity);
        assertEquals("javascript:appInstalled(0)", answer(webView, () -> page.ibx_CheckInstall("com.game")));
        page.ibx_close();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void runningTimeServiceRestartsWithoutItsIntent() {
        GetAppRunningTimeService service = Robolectric.buildService(GetAppRunningTimeService.class).create().get();
        // A null intent still yields START_STICKY, so the system may restart the service without
        // its intent.
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 1));
    }

    @Test
    public void appUsageAsksForThePermissionAndAnswersOnReturn() throws Exception {
        IBXMainActivity activity = launch();
        usageStats(AppOpsManager.MODE_IGNORED);
        // Without usage access, the bridge opens usage access settings for a result with request
        // code 2 instead of answering.
        bridge(activity).ibx_ObtainAppUsage("com.game");
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, settings.intent.getAction());
        assertEquals(2, settings.requestCode);

        usageStats(AppOpsManager.MODE_ALLOWED);
        // The result is delivered after access has been granted, and the bridge then loads
        // appUsage with the package and a JSON object.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(lastUrl(activity).startsWith("javascript:appUsage('com.game','{"));
    }

    @Test
    public void deviceAndSdkInfo() throws Exception {
        IBXMainActivity activity = launch();
        MyJavascript page = bridge(activity);
        String device = DeviceUtil.obtainNewSystemInfo();
        // The device info arrives as DeviceUtil.obtainNewSystemInfo() inside the call, and
        // ibx_deviceInfo returns the same text Base64-encoded.
        assertEquals("javascript:deviceInfo('" + device + "')", answer(activity, page::ibx_ObtainDeviceInfo));
        assertEquals(device, new String(Base64.decode(page.ibx_deviceInfo(), Base64.DEFAULT)));

        String sdk = answer(activity, page::ibx_ObtainSDKInfo);
        // Strips the javascript:sdkInfo(' prefix and the last two characters, the quote and the
        // bracket, to leave the JSON.
        JSONObject info = new JSONObject(sdk.substring("javascript:sdkInfo('".length(), sdk.length() - 2));
        assertEquals("2.2.11", info.getString("version"));
        assertEquals(KEY, info.getString("app_key"));
        assertEquals("device-1", info.getString("device_info"));
        assertEquals("target-1", info.getString("target_id"));
    }

    @Test
    public void pageKeepsItsOwnValues() throws Exception {
        MyJavascript page = bridge(launch());
        page.ibx_save("level", "7");
        assertEquals("7", page.ibx_getValue("level"));
        // A key that was never saved reads back as an empty string.
        assertEquals("", page.ibx_getValue("absent"));
    }

    @Test
    public void miniProgramReachesTheHost() throws Exception {
        List<String> opened = new ArrayList<>();
        // The listener gets the origin id and the path exactly as they were passed to the bridge.
        IBXSdk.getInstance().setOpenWXMiniProgramListener((originId, path) -> opened.add(originId + path));
        IBXMainActivity activity = launch();
        // Goes through answer only for its idle, so that a listener call posted to the main looper
        // has happened.
        answer(activity, () -> bridge(activity).ibx_OpenWXMiniProgram("gh_1", "/p"));
        assertEquals("gh_1/p", opened.get(0));
    }

    @Test
    public void pushOpensWebActivityWithItsBridge() throws Exception {
        // push starts WebActivity from the intent that ibx_push produced, and its web view loads
        // the pushed address.
        WebActivity web = push(launch()).get();
        assertEquals(WebActivity.class.getName(), web.getIntent().getComponent().getClassName());
        WebView webView = pushedWebView(web);
        assertEquals("https://example.org/next", shadowOf(webView).getLastLoadedUrl());
        CustomJavaScript page = pushedBridge(web);
        // CustomJavaScript answers the install check the same way MyJavascript does.
        assertEquals("javascript:appInstalled(1)", answer(webView, () -> page.ibx_CheckInstall(app().getPackageName())));
        page.ibx_close();
        assertTrue(web.isFinishing());
    }

    @Test
    public void pushedPageMiniProgramReachesTheHost() throws Exception {
        List<String> opened = new ArrayList<>();
        IBXSdk.getInstance().setOpenWXMiniProgramListener((originId, path) -> opened.add(originId + path));
        WebActivity web = push(launch()).get();
        answer(pushedWebView(web), () -> pushedBridge(web).ibx_OpenWXMiniProgram("gh_1", "/p"));
        assertEquals("gh_1/p", opened.get(0));
    }

    @Test
    public void startCollectAnswersAppRunTime() throws Exception {
        WebActivity web = push(launch()).get();
        usageStats(AppOpsManager.MODE_IGNORED);
        // The pushed page's ibx_StartCollect also needs usage access and asks for it with request
        // code 2.
        pushedBridge(web).ibx_StartCollect("com.game");
        ShadowActivity.IntentForResult settings = shadowOf(web).getNextStartedActivityForResult();
        assertEquals(2, settings.requestCode);

        usageStats(AppOpsManager.MODE_ALLOWED);
        shadowOf(web).receiveResult(settings.intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        // With access granted on return, the page gets appRunTime for the package, with 0 in this
        // environment.
        assertEquals("javascript:appRunTime('com.game','0')", shadowOf(pushedWebView(web)).getLastLoadedUrl());
    }
}
