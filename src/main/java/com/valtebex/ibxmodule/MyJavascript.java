/*
 * Bridges a WebView page and native Android code: methods marked @JavascriptInterface are called
 * by the page's scripts, and results go back either as a return value or by loading a
 * "javascript:" URL that calls a named page function such as appInstalled, imagePicked, appUsage,
 * baseInfo or setProgress. The activity, WebView and optional fragment are held through weak
 * references, and most callbacks first call contextNotNull so nothing runs after they are cleared
 * or collected. Download events arrive through the static DownFileService.listener slot, which the
 * WebView constructors and ibx_InstallAPP point at this instance and onDestroy clears. Gallery and
 * usage-permission results reach the page only if the host forwards them to onActivityResult.
 */
package com.valtebex.ibxmodule;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.valtebex.ibxmodule.listener.IOpenWXMiniProgramListener;
import com.valtebex.ibxmodule.service.DownFileService;
import com.valtebex.ibxmodule.service.GetAppRunningTimeService;
import com.valtebex.ibxmodule.utils.Base64;
import com.valtebex.ibxmodule.utils.IBXAppUtils;
import com.valtebex.ibxmodule.utils.IBXSdkUtil;
import com.valtebex.ibxmodule.utils.IBXToastUtil;
import com.valtebex.ibxmodule.utils.MarketUtils;
import com.valtebex.ibxmodule.utils.Utils;
import com.valrinix.deviceinfo.BaseInfo;
import com.valrinix.deviceinfo.BatteryInfo;
import com.valrinix.deviceinfo.NetInfo;
import com.valrinix.deviceinfo.util.AllInfo;
import com.valrinix.deviceinfo.util.DeviceUtil;
import com.valrinix.deviceinfo.util.NetWorkSpeedUtils;
import com.valrinix.deviceinfo.util.PreferenceUtil;
import com.selvelin.iwalk.CesCore;
import com.donkingliang.imageselector.utils.ImageUtil;
import com.donkingliang.imageselector.utils.UriUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MyJavascript implements DownFileService.onDownloadListener {
    private static final String TAG = "MyJavascript";
    /**
     * Prefix put before each script string passed to loadUrl, so the WebView runs the rest as
     * JavaScript in the current page.
     */
    public final static String JAVASCRIPT_PRE_TAG = "javascript:";
    public final static String NAME_SPACE = "aibianxian";
    /**
     * Set by ibx_ObtainAppUsage; while false, backAppUsageData sends nothing, so usage data
     * reaches the page only after the page has asked for it.
     */
    public boolean needCollectData = false;
    /**
     * Package whose usage stats backAppUsageData reports; kept so a later call from
     * onActivityResult still knows it.
     */
    public String appUsagePackageName;
    /**
     * Last package passed to ibx_CheckInstall. progress and onFailed ignore events for any other
     * package, and ibx_InstallAPP hands this value to the download service along with the URL.
     */
    public String packageName;
    /**
     * Weak references let the host activity, WebView and fragment be collected even while the
     * static download listener still points at this object.
     */
    private WeakReference<FragmentActivity> mContext;
    private WeakReference<WebView> mWebView;
    private WeakReference<Fragment> mFragment;
    /**
     * Strong reference set by two constructors, but the methods here read mContext and mWebView
     * instead.
     */
    private Activity activity;

    /**
     * With only an Activity, mContext and mWebView stay null, so contextNotNull returns false for
     * this instance.
     */
    public MyJavascript(Activity activity) {
        this.activity = activity;
    }

    /**
     * The activity is read from the fragment here, so the fragment must already be attached or
     * mContext will hold null. Registering as the static listener replaces any earlier instance.
     */
    public MyJavascript(WebView webView, Fragment fragment) {
        this.mWebView = new WeakReference<>(webView);
        this.mFragment = new WeakReference<>(fragment);
        this.mContext = new WeakReference<>(fragment.getActivity());
        DownFileService.listener = this;
    }

    public MyJavascript(WebView webView, FragmentActivity activity) {
        this.mWebView = new WeakReference<>(webView);
        this.mContext = new WeakReference<>(activity);
        this.activity = activity;
        DownFileService.listener = this;
    }

    /**
     * After this, contextNotNull is false, so queued UI runnables and later page calls do nothing.
     * The static download listener is also set to null.
     */
    public void onDestroy() {
        if (mWebView != null) {
            mWebView.clear();
            mWebView = null;
        }
        if (mContext != null) {
            mContext.clear();
            mContext = null;
        }

        if (mFragment != null) {
            mFragment.clear();
            mFragment = null;
        }
        DownFileService.listener = null;
    }

    /**
     * The host must call this with the results of the gallery picker and the usage-access settings
     * screen. No result code is passed, so a picker result is handled whenever data is non-null.
     */
    public void onActivityResult(int requestCode, Intent data) {
        try {
            if (contextNotNull()) {
                if (requestCode == ActUtil.REQUEST_CODE_TAKE_IMAGE && data != null) {
                    // Only the first selected path is used. It becomes a content Uri, is decoded
                    // to a Bitmap, and is Base64-encoded before being sent to imagePicked.
                    List<String> imageList = data.getStringArrayListExtra("select_result");
                    if (imageList != null && imageList.size() > 0) {
                        Uri uri = UriUtils.getImageContentUri(mContext.get(), imageList.get(0));
                        Bitmap bitmap = ImageUtil.getBitmapFromUri(mContext.get(), uri);
                        String bitmapString = com.valtebex.ibxmodule.utils.ImageUtil.bitmapToBase64(bitmap);
                        // WebView calls must run on the UI thread. contextNotNull is checked again
                        // inside because the page may close before the runnable runs.
                        IBXAppUtils.runInUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (contextNotNull()) {
                                    mWebView.get().loadUrl(JAVASCRIPT_PRE_TAG + "imagePicked('" + bitmapString + "')");
                                    LogUtil.info("获取图片成功 context=" + mWebView.get());
                                }
                            }
                        });
                    }
                } else if (requestCode == ActUtil.REQUEST_CODE_USAGE_PERMISSION) {
                    // Returning from the settings screen does not prove access was granted, so it
                    // is checked again. If access is held, the pending request from
                    // ibx_ObtainAppUsage is answered.
                    if (!ActUtil.checkAppHaveUsagePermission(mContext.get())) {
                        IBXToastUtil.showToast(mContext.get(), "请授予查看APP使用情况的权限");
                    } else {
                        backAppUsageData();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Works only on API 21 and above; below that, ibx_ObtainAppUsage starts
     * GetAppRunningTimeService instead. The JSONObject's toString text goes inside single quotes
     * as appUsage's second argument.
     */
    public void backAppUsageData() {
        if (needCollectData && contextNotNull()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                IBXAppUtils.runInUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (contextNotNull()) {
                            JSONObject jsonObject = ActUtil.findUsage(mContext.get(), appUsagePackageName);
                            mWebView.get().loadUrl(JAVASCRIPT_PRE_TAG + "appUsage('" + appUsagePackageName + "','" + jsonObject + "')");
                        }
                    }
                });
            }
        }
    }

    /**
     * h5调用的方法，用于关闭h5界面
     */
    @JavascriptInterface
    public void ibx_close() {
        // Finishes the host activity. If the reference is null the exception is caught here.
        try {
            mContext.get().finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * h5调用的方法，用于打开浏览器
     */
    @JavascriptInterface
    public void ibx_openUrl(String url) {
        try {
            ActUtil.openBrowser(mContext.get(), url);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * h5调用的方法，用于在新的网页界面打开某个链接
     */
    @JavascriptInterface
    public void ibx_push(String url, int code) {
        LogUtil.info("url", url, "type", code);
        try {
            // code and url are passed unchanged to WebActivity.startWeb.
            WebActivity.startWeb(mContext.get(), code, url);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * h5调用的方法，用于检查是否安装某个应用
     */
    @JavascriptInterface
    public void ibx_CheckInstall(String packName) {
        // Stored before the check so that later download events can be matched to this package.
        this.packageName = packName;
        LogUtil.info("检查是否安装某个应用=" + packName);
        IBXAppUtils.runInUiThread(new Runnable() {
            @Override
            public void run() {
                if (contextNotNull()) {
                    boolean isInstalled = ActUtil.isAppInstalled(mContext.get(), packName);
                    // Sends 1 when the package is installed and 0 otherwise, for example
                    // appInstalled(1).
                    mWebView.get().loadUrl(JAVASCRIPT_PRE_TAG + "appInstalled(" + (isInstalled ? "1)" : "0)"));
                }
            }
        });
    }

    /**
     * h5调用的方法
     * 用于通过url地址安装包
     */
    @JavascriptInterface
    public void ibx_InstallAPP(String url) {
        try {
            if (contextNotNull()) {
                // An empty URL and a failed network check each stop here with a toast, before any
                // download starts.
                if (TextUtils.isEmpty(url)) {
                    IBXToastUtil.showToast(mContext.get(), "下载地址出错");
                    return;
                }
                Utils.init(mContext.get().getApplication());
                if (!IBXAppUtils.checkNet()) {
                    IBXToastUtil.showToast(mContext.get(), "请检查网络");
                    return;
                }
                // The static listener is registered again because onDestroy or another instance
                // may have cleared or replaced it. The package name comes from the last
                // ibx_CheckInstall, not from this call.
                DownFileService.listener = this;
                DownFileService.startActionFoo(mContext.get(), packageName, url);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * h5调用的方法，用于通过浏览器打开链接地址
     */
    @JavascriptInterface
    public void ibx_Browser(String url) {
        try {
            ActUtil.openBrowser(mContext.get(), url);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * h5调用的方法
     * 用于打开app
     */
    @JavascriptInterface
    public void ibx_OpenAPP(String packageName) {
        try {
            if (contextNotNull()) {
                ActUtil.openApp(mContext.get(), packageName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * h5调用的方法
     * 用于手机相册打开并选择图片
     */
    @JavascriptInterface
    public void ibx_ImagePick() {
        try {
            if (contextNotNull()) {
                // A fragment-hosted bridge opens the gallery from the fragment, so the result can
                // be delivered to the fragment; otherwise the activity opens it.
                if (mFragment != null) {
                    ActUtil.openGallery(mFragment.get(), ActUtil.REQUEST_CODE_TAKE_IMAGE);
                } else {
                    ActUtil.openGallery(mContext.get(), ActUtil.REQUEST_CODE_TAKE_IMAGE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * h5调用的方法
     * 用于获取某个应用的使用情况
     */
    @JavascriptInterface
    public void ibx_ObtainAppUsage(String packageName) {
        try {
            // Recorded first so that backAppUsageData, which may run later from onActivityResult,
            // reports the right package.
            needCollectData = true;
            appUsagePackageName = packageName;
            // Below API 21 there is no usage-access check here; a service is started instead and
            // nothing is sent to appUsage from this method.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                GetAppRunningTimeService.startService(mContext.get(), packageName);
            } else {
                boolean isOk = ActUtil.checkAppHaveUsagePermission(mContext.get());
                if (!isOk) {
                    // Opens the permission screen. The outcome comes back through onActivityResult
                    // with REQUEST_CODE_USAGE_PERMISSION.
                    ActUtil.requestUsagePermission(mContext.get());
                } else {
                    backAppUsageData();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Answers permissionState('1') when the permission is held and '0' when it is not. The
     * usage-access settings action is handled by its own check. lacksPermissions returns true when
     * the permission is missing, so true maps to 0.
     */
    @JavascriptInterface
    public void ibx_CheckPermission(String permission) {
        IBXAppUtils.runInUiThread(new Runnable() {
            @Override
            public void run() {
                if (contextNotNull()) {
                    if (Settings.ACTION_USAGE_ACCESS_SETTINGS.equals(permission)) {
                        boolean isOk = ActUtil.checkAppHaveUsagePermission(mContext.get());
                        mWebView.get().loadUrl(JAVASCRIPT_PRE_TAG + "permissionState('" + (isOk ? 1 : 0) + "')");
                    } else {
                        boolean lackPermissions = IBXAppUtils.lacksPermissions(mContext.get(), permission);
                        mWebView.get().loadUrl(JAVASCRIPT_PRE_TAG + "permissionState('" + (lackPermissions ? 0 : 1) + "')");
                    }
                }
            }
        });
    }

    /**
     * h5调用的方法
     * 用于打开微信小程序
     */
    @JavascriptInterface
    public void ibx_OpenWXMiniProgram(String appId, String path) {
        IBXAppUtils.runInUiThread(new Runnable() {
            @Override
            public void run() {
                // Delegates to a listener the host registers on IBXSdk. This path does not call
                // contextNotNull; with no listener set, only a log line is written.
                IOpenWXMiniProgramListener openWXMiniProgramListener = IBXSdk.getInstance().getOpenWXMiniProgramListener();
                if (openWXMiniProgramListener != null) {
                    openWXMiniProgramListener.openMiniProgram(appId, path);
                } else {
                    LogUtil.info("请先实现IOpenWXMiniProgramListener，使用IBXSdk.getInstance().setOpenWXMiniProgramListener()");
                }
            }
        });
    }

    /**
     * Pushes the DeviceUtil.obtainNewSystemInfo text to deviceInfo; ibx_deviceInfo returns the
     * same data Base64-encoded instead.
     */
    @JavascriptInterface
    public void ibx_ObtainDeviceInfo() {
        IBXAppUtils.runInUiThread(new Runnable() {
            @Override
            public void run() {
                if (contextNotNull()) {
                    mWebView.get().loadUrl(JAVASCRIPT_PRE_TAG + "deviceInfo('" + DeviceUtil.obtainNewSystemInfo() + "')");
                }
            }
        });
    }

    /**
     * Pushes IBXSdkUtil.getSDKInfo text to the page's sdkInfo function.
     */
    @JavascriptInterface
    public void ibx_ObtainSDKInfo() {
        IBXAppUtils.runInUiThread(new Runnable() {
            @Override
            public void run() {
                if (contextNotNull()) {
                    mWebView.get().loadUrl(JAVASCRIPT_PRE_TAG + "sdkInfo('" + IBXSdkUtil.getSDKInfo() + "')");
                }
            }
        });
    }

    /**
     * Collects the info objects, merges their maps and delivers the result to baseInfo as Base64
     * of the JSON text. The method returns null on every path, so the page gets the data only
     * through the callback.
     */
    @JavascriptInterface
    public String ibx_ObtainBaseInfo(String clientId) {
        if (contextNotNull()) {
            try {
                AllInfo.InfoBuilder infoBuilder = new AllInfo.InfoBuilder(mContext.get()).addClientId(clientId);
                List<BaseInfo> infoList = infoBuilder.getAllInfo();
                for (BaseInfo baseInfo : infoList) {
                    if (baseInfo instanceof NetInfo) {
                        // The maximum speed is divided by 1024 as a float, for example 2048
                        // becomes 2.0.
                        baseInfo.getMap().put("downloadSpeed", NetWorkSpeedUtils.getMaxSpeed() * 1.0f / 1024f);
                    }
                }
                BatteryInfo batteryInfo = new BatteryInfo();
                batteryInfo.buildParams();
                // The battery entry is added to the local list so the loop below merges it, and it
                // is also added to the builder.
                infoList.add(batteryInfo);
                infoBuilder.addInfo(batteryInfo);

                // Maps are merged in list order, so when a key appears in several maps, the value
                // from the last one is kept.
                Map<String, Object> map = new HashMap<>();
                for (BaseInfo baseInfo : infoList) {
                    map.putAll(baseInfo.getMap());
                }

                IBXAppUtils.runInUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (contextNotNull()) {
                            JSONObject jsonObject = new JSONObject(map);
                            String data = jsonObject.toString();
                            // With logging on, a copy with installapps blanked is saved to
                            // preferences. data was built before map changed, so the page still
                            // receives the original installapps value.
                            if (IBXSdk.ibxShowLog) {
                                try {
                                    LogUtil.info("base Info = " + data);
                                    map.put("installapps", "");
                                    JSONObject test = new JSONObject(map);
                                    String testData = test.toString();
                                    PreferenceUtil.putValue(IBXSdk.getApplication(), "test-base", "base", testData);
                                } catch (Exception e) {
                                }
                            }
                            // Base64 keeps quotes and other characters in the JSON from breaking
                            // the single-quoted script argument. getBytes uses the platform
                            // default charset.
                            mWebView.get().loadUrl(JAVASCRIPT_PRE_TAG + "baseInfo('" + Base64.getEncoder().encodeToString(data.getBytes()) + "')");
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    @JavascriptInterface
    public void ibx_OpenAppInMarket(String appPackageName, String marketPackageName) {
        try {
            if (contextNotNull()) {
                // Both package names are passed unchanged to MarketUtils.startMarket.
                MarketUtils.getTools().startMarket(mContext.get(), appPackageName, marketPackageName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void ibx_SearchAppInMarket(String packageName, String appName) {
        try {
            // Both arguments are passed unchanged to IBXAppUtils.startMarketForKeyName.
            IBXAppUtils.startMarketForKeyName(mContext.get(), packageName, appName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public String ibx_ObtainCInfo(String clientTime) {
        // Always returns an empty string; clientTime is not read.
        return "";
    }

    @JavascriptInterface
    public String ibx_deviceInfo() {
        try {
            if (contextNotNull()) {
                String data = DeviceUtil.obtainNewSystemInfo();
                // Returned Base64-encoded; an empty string means the context is gone or the call
                // threw.
                return Base64.getEncoder().encodeToString(data.getBytes());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    @JavascriptInterface
    public String ibx_initPo() {
        try {
            if (contextNotNull()) {
                // Returns CesCore's result for the current IBXSdk user id, or an empty string when
                // the context is gone or the call throws.
                return CesCore.getInstance(mContext.get()).Powork(IBXSdk.getUserId());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    @JavascriptInterface
    public String ibx_actionCk() {
        try {
            if (contextNotNull()) {
                return CesCore.getInstance(mContext.get()).Ckwork(IBXSdk.getUserId());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    @JavascriptInterface
    public void ibx_save(String key, String value) {
        try {
            // Uses the application context, so saving and reading still work after the hosting
            // activity is gone.
            PreferenceUtil.putValueForWebView(IBXSdk.getApplication(), key, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public String ibx_getValue(String key) {
        try {
            // Returns an empty string if the call throws; the result for an unknown key depends on
            // PreferenceUtil.
            return PreferenceUtil.getValueForWebView(IBXSdk.getApplication(), key);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Shows a confirm-or-cancel dialog. Confirming opens the app's permission settings; cancelling
     * only closes the dialog.
     */
    private void openAppDetails() {
        if (contextNotNull()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext.get());
            builder.setMessage("您还未获取存储权限，现在去获取？");
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (contextNotNull()) {
                        IBXAppUtils.jumpPermissionSetting(mContext.get());
                    }
                }
            });
            builder.setNegativeButton("取消", null);
            builder.show();
        }
    }

    @Override
    public void progress(String packName, int progress) {
        // Only events for the package from the last ibx_CheckInstall are forwarded, and only
        // values 1 to 100; for example 45 becomes setProgress('pkg',45), while 0 and negative
        // values are dropped.
        if (TextUtils.equals(packageName, packName)) {
            if (progress > 0 && progress <= 100) {
                IBXAppUtils.runInUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (contextNotNull()) {
                            mWebView.get().loadUrl(JAVASCRIPT_PRE_TAG + "setProgress('" + packName + "'," + progress + ")");
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onFailed(String packName, Throwable throwable) {
        // A failure is sent to the page as progress -1, followed by a toast.
        if (TextUtils.equals(packageName, packName)) {
            IBXAppUtils.runInUiThread(new Runnable() {
                @Override
                public void run() {
                    if (contextNotNull()) {
                        mWebView.get().loadUrl(JAVASCRIPT_PRE_TAG + "setProgress('" + packName + "',-1)");
                    }
                }
            });
            if (contextNotNull()) {
                IBXToastUtil.showToast(mContext.get(), "下载失败");
            }
        }
    }

    /**
     * Unlike progress and onFailed, completion is not filtered by the stored package, because the
     * parameter hides the field. The page gets 100, then installation of the file at destPath
     * starts.
     */
    @Override
    public void completed(final String packageName, String destPath) {
        IBXAppUtils.runInUiThread(new Runnable() {
            @Override
            public void run() {
                if (contextNotNull()) {
                    mWebView.get().loadUrl(JAVASCRIPT_PRE_TAG + "setProgress('" + packageName + "',100)");
                }
            }
        });
        if (contextNotNull()) {
            try {
                File file = new File(destPath);
                IBXAppUtils.installAPK(mContext.get(), file);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * True only while the activity and the WebView are still referenced and, when a fragment was
     * given, the fragment is too. After onDestroy it is always false.
     */
    private boolean contextNotNull() {
        if (mContext != null && mContext.get() != null
                && mWebView != null && mWebView.get() != null
                && (null == mFragment || null != mFragment.get())) {
            return true;
        }

        return false;
    }
}
