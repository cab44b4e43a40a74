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

  public static IBXFragment getInstance(String paramString) {
    IBXFragment localIBXFragment = new IBXFragment();
    Bundle localBundle = new Bundle();
    localBundle.putString("url", paramString);
    localIBXFragment.setArguments(localBundle);
    return localIBXFragment;
  }

  public View onCreateView(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup, Bundle paramBundle) {
    this.activity = getActivity();
    return paramLayoutInflater.inflate(R.layout.ibx_activity_main, paramViewGroup, false);
  }

  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    String str = getArguments().getString("url");
    this.webView = ((WebView)view.findViewById(R.id.webView));
    this.loading = ((ProgressBar)view.findViewById(R.id.loading));
    this.ivLoading = ((ImageView)view.findViewById(R.id.ivLoading));
    try {
      Glide.with(this.ivLoading).load(Integer.valueOf(R.drawable.ibx_loading)).into(this.ivLoading);
    } catch (Exception e) {
      e.printStackTrace();
    }
    initReceiver();
    loadUrl(str);
    initAllInfo();
  }

  public void onDestroy() {
    try {
      DownFileService.finishService(getActivity());
      if (this.myJavascript != null) {
        this.myJavascript.onDestroy();
        this.myJavascript = null;
      }
      if (this.netWorkSpeedUtils != null) {
        this.netWorkSpeedUtils.stop();
      }
      if (this.batteryReceiver != null) {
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

  public void onKeyDown(int paramInt, KeyEvent paramKeyEvent) {
    // While the page is still loading, any key closes the host activity
    if ((this.h5Loading) && (this.activity != null)) {
      activity.finish();
      return;
    }
    // Otherwise back navigation is delegated to the page script
    if ((paramInt == KeyEvent.KEYCODE_BACK) && (this.webView != null))
      this.webView.loadUrl("javascript:backPre()");
    return;
  }

  public void onActivityResult(int paramInt1, int paramInt2, Intent paramIntent) {
    super.onActivityResult(paramInt1, paramInt2, paramIntent);
    if (myJavascript != null) {
      myJavascript.onActivityResult(paramInt1, paramIntent);
    }
  }

  private void loadUrl(String paramString) {
    try {
      this.webView.loadUrl(paramString);
      this.myJavascript = new MyJavascript(webView, this);
      webView.addJavascriptInterface(myJavascript, "aibianxian");
      WebSettings localWebSettings = this.webView.getSettings();
      localWebSettings.setDomStorageEnabled(true);
      localWebSettings.setJavaScriptEnabled(true);
      this.webView.setBackgroundColor(ContextCompat.getColor(activity, android.R.color.transparent));
      webView.setBackgroundResource(android.R.color.transparent);
      webView.setPictureListener(new WebView.PictureListener() {
        @Override
        public void onNewPicture(WebView webView, Picture picture) {
          LogUtil.info("onNewPicture");
          if (loading != null)
            loading.setVisibility(8);
          if (ivLoading != null)
            ivLoading.setVisibility(8);
        }
      });
      this.webView.setWebViewClient(new WebViewClient() {
        public void onPageFinished(WebView paramWebView, String paramString) {
          super.onPageFinished(paramWebView, paramString);
          LogUtil.info("onPageFinished = " + paramString);
          h5Loading = false;
          if (loading != null)
            loading.setVisibility(8);
          if (ivLoading != null)
            ivLoading.setVisibility(8);
        }

        public void onReceivedError(WebView paramWebView, WebResourceRequest request, WebResourceError paramWebResourceError) {
          super.onReceivedError(paramWebView, request, paramWebResourceError);
          if (Build.VERSION.SDK_INT >= 23) {
            LogUtil.info("onReceivedError = " + paramWebResourceError.getDescription().toString());
          }
          h5Loading = false;
        }

        public WebResourceResponse shouldInterceptRequest(WebView paramWebView, String paramString) {
          return super.shouldInterceptRequest(paramWebView, paramString);
        }
      });
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void initAllInfo() {
    try {
      activityLifeCycle = new ActivityLifeCycle();
      getActivity().getApplication().registerActivityLifecycleCallbacks(activityLifeCycle);
      netWorkSpeedUtils = new NetWorkSpeedUtils(getActivity().getApplicationContext());
      netWorkSpeedUtils.startShowNetSpeed();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void initReceiver() {
    IntentFilter localIntentFilter = new IntentFilter();
    localIntentFilter.addAction("android.intent.action.BATTERY_CHANGED");
    batteryReceiver = new IBXBatteryReceiver();
    getActivity().registerReceiver(batteryReceiver, localIntentFilter);
  }
}
