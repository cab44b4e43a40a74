/*
 * Shared base for the SDK tests, supplying Robolectric helpers that launch IBXMainActivity, find
 * its web view and bridge, push a WebActivity, and poll until asynchronous answers arrive. Because
 * IBXSdk is a single instance whose settings live on across tests, every test starts from the same
 * flags and from the five-argument init with demo_key, target-1, device-1 and secret.
 */
package com.valtebex.ibxmodule;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.webkit.WebView;

import com.stub.server.ServiceServer;
import com.valtebex.imoney.CustomJavaScript;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the server replacement and puts IBXSdk's process-wide settings back before each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestCase {
    /**
     * The app key that the server replacement answers; the other tests expect it in addresses and
     * in the SDK info.
     */
    static final String KEY = "demo_key";

    @BeforeClass
    public static void startServer() throws Exception {
        ServiceServer.start();
    }

    @Before
    public void resetSdk() {
        IBXSdk sdk = IBXSdk.getInstance();
        sdk.setH5Route(true);
        sdk.setIsTabType(false);
        sdk.setHighCostState(false);
        sdk.setDebug(false);
        sdk.showLog(false);
        // The five-argument order is key, target, device, secret.
        sdk.init(app(), KEY, "target-1", "device-1", "secret");
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Runs the main looper until the condition holds: answers come from IBXSdk's executor.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 1000 rounds with a 10 ms sleep each, about ten seconds plus idle time, before
        // the test fails.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }

    static IBXMainActivity launch() throws InterruptedException {
        IBXMainActivity activity = Robolectric.buildActivity(IBXMainActivity.class).setup().get();
        // The web view can still be missing right after setup, so launch returns only once it
        // exists.
        await(() -> webView(activity) != null);
        return activity;
    }

    static WebView webView(Activity activity) {
        return activity.findViewById(R.id.webView);
    }

    static String lastUrl(Activity activity) {
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    static MyJavascript bridge(Activity activity) {
        // The cast assumes that the interface registered under this name is a MyJavascript.
        return (MyJavascript) shadowOf(webView(activity)).getJavascriptInterface(MyJavascript.NAME_SPACE);
    }

    /**
     * The WebActivity that the main page's ibx_push opens.
     */
    static ActivityController<WebActivity> push(Activity activity) {
        bridge(activity).ibx_push("https://example.org/next", 1);
        // Robolectric does not start the next activity by itself, so WebActivity is built from the
        // intent that the main activity started.
        return Robolectric.buildActivity(WebActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
    }

    static WebView pushedWebView(WebActivity web) {
        return ReflectionHelpers.getField(web, "webView");
    }

    static CustomJavaScript pushedBridge(WebActivity web) {
        return (CustomJavaScript) shadowOf(pushedWebView(web)).getJavascriptInterface(CustomJavaScript.NAME_SPACE);
    }
}
