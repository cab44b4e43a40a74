package com.valtebex.example;

import android.app.Activity;
import android.os.Bundle;

import com.valtebex.ibxmodule.IBXSdk;

/**
 * The host app's part: configure IBXSdk with the app's key, secret and target id, then start it.
 */
public class HostActivity extends Activity {
    static final String APP_KEY = "demo_key";
    static final String APP_SECRET = "demo_secret";
    static final String TARGET_ID = "user-1001";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IBXSdk.getInstance().init(getApplication(), APP_KEY, APP_SECRET, TARGET_ID).showLog(true).start(this);
    }
}
