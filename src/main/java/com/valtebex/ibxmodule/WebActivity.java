/*
 * Opens a full-screen WebView on the address passed in its start intent, with DOM storage,
 * JavaScript and the CustomJavaScript bridge. It forwards activity results and its destruction to
 * that bridge. startWeb packs the type and address as extras that onCreate reads back.
 */
package com.valtebex.ibxmodule;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.valtebex.imoney.CustomJavaScript;

/**
 * Shows a further page that the H5 page pushes, with the CustomJavaScript bridge.
 */
public class WebActivity extends Activity {
    private static final String EXTRA_URL = "url";
    private static final String EXTRA_TYPE = "type";
    /**
     * A popup shows the page on a transparent background, as IBXFragment does.
     */
    private static final int TYPE_POPUP = 1;
    private WebView webView;
    private CustomJavaScript customJavaScript;

    public static void startWeb(Context context, int type, String url) {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra(EXTRA_TYPE, type);
        intent.putExtra(EXTRA_URL, url);
        // From a non-activity context such as the application, startActivity needs
        // FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        setContentView(webView);
        WebSettings settings = webView.getSettings();
        settings.setDomStorageEnabled(true);
        settings.setJavaScriptEnabled(true);
        // A missing type extra reads as 0, so it keeps the default background like any non-popup
        // type.
        if (getIntent().getIntExtra(EXTRA_TYPE, 0) == TYPE_POPUP) {
            webView.setBackgroundColor(Color.TRANSPARENT);
        }
        // The bridge is added before loadUrl so that the first page loaded can see it.
        customJavaScript = new CustomJavaScript(webView, this);
        webView.addJavascriptInterface(customJavaScript, CustomJavaScript.NAME_SPACE);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only requestCode and data reach the bridge; resultCode is not passed on.
        customJavaScript.onActivityResult(requestCode, data);
    }

    @Override
    protected void onDestroy() {
        customJavaScript.onDestroy();
        webView.destroy();
        super.onDestroy();
    }
}
