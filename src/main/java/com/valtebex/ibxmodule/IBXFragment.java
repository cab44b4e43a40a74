/*
 * Hosts a WebView that loads the URL given to getInstance, exposes a MyJavascript bridge to the
 * page, and shows a loading animation until the page first draws or finishes. onViewCreated sets
 * things up in order: the views and animated image, then a battery-change receiver, then the page
 * and bridge, then activity lifecycle callbacks and a network-speed monitor. onDestroy releases
 * each of these. The h5Loading flag, cleared when the page finishes or fails, decides whether
 * onKeyDown closes the activity or hands the back key to the page. Activity results are forwarded
 * to the bridge.
 */
package com.valtebex.ibxmodule;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Picture;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.valtebex.ibxmodule.service.DownFileService;
import com.valrinix.deviceinfo.ActivityLifeCycle;
import com.valrinix.deviceinfo.util.NetWorkSpeedUtils;
import com.bumptech.glide.Glide;

public class IBXFragment extends Fragment
{
  private Activity activity;
  private ImageView ivLoading;
  private ProgressBar loading;
  private MyJavascript myJavascript;
  private NetWorkSpeedUtils netWorkSpeedUtils;
  private WebView webView;
  private boolean h5Loading = true;
  private IBXBatteryReceiver batteryReceiver;
  private ActivityLifeCycle activityLifeCycle;

  /**
   * Stores the URL in the arguments Bundle so onViewCreated can read it after the fragment is
   * recreated; getArguments is non-null only for instances built here.
   */
  public static IBXFragment getInstance(String url) {
    IBXFragment fragment = new IBXFragment();
    Bundle bundle = new Bundle();
    bundle.putString("url", url);
    fragment.setArguments(bundle);
    return fragment;
  }

  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Caches the host activity for onKeyDown and for the background colour lookup in loadUrl.
    this.activity = getActivity();
    return inflater.inflate(R.layout.ibx_activity_main, container, false);
  }

  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    String url = getArguments().getString("url");
    this.webView = view.findViewById(R.id.webView);
    this.loading = view.findViewById(R.id.loading);
    this.ivLoading = view.findViewById(R.id.ivLoading);
    try {
      Glide.with(this.ivLoading).load(R.drawable.ibx_loading).into(this.ivLoading);
    } catch (Exception e) {
      e.printStackTrace();
    }
    initReceiver();
    // loadUrl needs webView and the cached activity to be assigned before it runs.
    loadUrl(url);
    initAllInfo();
  }

  public void onDestroy() {
    try {
      // Teardown mirrors setup. Each reference is cleared after release so a repeat call won't
      // unregister twice, and the WebView is destroyed after the bridge built on it. A failure
      // skips the remaining steps, but super.onDestroy still runs.
      DownFileService.finishService(getActivity());
      if (this.myJavascript != null) {
        this.myJavascript.onDestroy();
        this.myJavascript = null;
      }
      if (this.netWorkSpeedUtils != null) {
        this.netWorkSpeedUtils.stop();
      }
      if (this.batteryReceiver != null) {
        // Unregisters from the same activity it was registered on in initReceiver.
        getActivity().unregisterReceiver(this.batteryReceiver);
        this.batteryReceiver = null;
      }
      if (this.activityLifeCycle != null) {
        getActivity().getApplication().unregisterActivityLifecycleCallbacks(this.activityLifeCycle);
        this.activityLifeCycle = null;
      }
      if (this.webView != null) {
        this.webView.destroy();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    super.onDestroy();
  }

  /**
   * Fragment has no key callbacks of its own, so the host activity must call this with its key
   * events.
   */
  public void onKeyDown(int keyCode, KeyEvent event) {
    // While the page is still loading, any key closes the host activity
    if ((this.h5Loading) && (this.activity != null)) {
      activity.finish();
      return;
    }
    // Otherwise back navigation is delegated to the page script
    if ((keyCode == KeyEvent.KEYCODE_BACK) && (this.webView != null))
      this.webView.loadUrl("javascript:backPre()");
  }

  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (myJavascript != null) {
      // Only requestCode and data reach the bridge; resultCode is dropped.
      myJavascript.onActivityResult(requestCode, data);
    }
  }

  private void loadUrl(String url) {
    try {
      this.webView.loadUrl(url);
      this.myJavascript = new MyJavascript(webView, this);
      // The bridge is registered under MyJavascript.NAME_SPACE, the name page scripts use to call
      // it.
      webView.addJavascriptInterface(myJavascript, MyJavascript.NAME_SPACE);
      WebSettings settings = this.webView.getSettings();
      settings.setDomStorageEnabled(true);
      settings.setJavaScriptEnabled(true);
      this.webView.setBackgroundColor(ContextCompat.getColor(activity, android.R.color.transparent));
      webView.setBackgroundResource(android.R.color.transparent);
      // Hides both loading indicators on the first drawn frame, which can come before
      // onPageFinished. It leaves h5Loading set, so a key still closes the activity until the page
      // finishes.
      webView.setPictureListener(new WebView.PictureListener() {
        @Override
        public void onNewPicture(WebView webView, Picture picture) {
          LogUtil.info("onNewPicture");
          if (loading != null)
            loading.setVisibility(View.GONE);
          if (ivLoading != null)
            ivLoading.setVisibility(View.GONE);
        }
      });
      this.webView.setWebViewClient(new WebViewClient() {
        public void onPageFinished(WebView view, String url) {
          super.onPageFinished(view, url);
          LogUtil.info("onPageFinished = " + url);
          // From here on, onKeyDown sends the back key to the page instead of finishing the
          // activity.
          h5Loading = false;
          if (loading != null)
            loading.setVisibility(View.GONE);
          if (ivLoading != null)
            ivLoading.setVisibility(View.GONE);
        }

        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
          super.onReceivedError(view, request, error);
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            LogUtil.info("onReceivedError = " + error.getDescription().toString());
          }
          // An error also clears the flag but leaves the indicators showing unless a frame has
          // already been drawn.
          h5Loading = false;
        }

        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
          return super.shouldInterceptRequest(view, url);
        }
      });
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void initAllInfo() {
    try {
      activityLifeCycle = new ActivityLifeCycle();
      // Registered on the Application so it sees every activity; onDestroy unregisters it from the
      // same Application.
      getActivity().getApplication().registerActivityLifecycleCallbacks(activityLifeCycle);
      netWorkSpeedUtils = new NetWorkSpeedUtils(getActivity().getApplicationContext());
      netWorkSpeedUtils.startShowNetSpeed();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void initReceiver() {
    IntentFilter filter = new IntentFilter();
    // ACTION_BATTERY_CHANGED is sticky, so the receiver also gets the current battery state right
    // after registering.
    filter.addAction(Intent.ACTION_BATTERY_CHANGED);
    batteryReceiver = new IBXBatteryReceiver();
    getActivity().registerReceiver(batteryReceiver, filter);
  }
}
