package com.valtebex.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;

import com.stub.server.ServiceServer;
import com.valtebex.ibxmodule.IBXMainActivity;
import com.valtebex.ibxmodule.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the example host under Robolectric, against the server replacement of stubs/server, and
 * prints the address that IBXFragment's WebView loads. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class HostRun {

    @Test
    public void start() throws Exception {
        ServiceServer.start();
        // The device's part: an ANDROID_ID for its advertising-id service to answer from.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "example-device-id");
        HostActivity host = Robolectric.setupActivity(HostActivity.class);
        Intent launch = shadowOf(host).getNextStartedActivity();
        IBXMainActivity screen = Robolectric.buildActivity(IBXMainActivity.class, launch).setup().get();
        WebView webView = null;
        for (int i = 0; i < 500 && webView == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            webView = screen.findViewById(R.id.webView);
        }
        System.out.println("IBXFragment's WebView loads: "
                + (webView == null ? "nothing (no page address)" : shadowOf(webView).getLastLoadedUrl()));
    }
}
