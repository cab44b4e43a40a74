/*
 * Connects a WebView page to native Android features. Page scripts call the @JavascriptInterface
 * methods to open links and pages, check, download, open or search for apps, pick an image, read
 * app usage time, check permissions and gather device data. Results go back by loading
 * "javascript:" URLs that call named page functions such as appInstalled, imagePicked or
 * setProgress, posted through IBXAppUtils.runInUiThread. Some flows span two calls and share
 * fields: ibx_CheckInstall stores packageName for ibx_InstallAPP, and ibx_StartCollect sets the
 * flag and package that backAppUsageData reads, possibly after onActivityResult. The object also
 * registers itself as DownFileService's static listener so download events reach the page.
 */
package com.valtebex.imoney;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.valtebex.ibxmodule.ActUtil;
import com.valtebex.ibxmodule.IBXSdk;
import com.valtebex.ibxmodule.LogUtil;
import com.valtebex.ibxmodule.WebActivity;
import com.valtebex.ibxmodule.listener.IOpenWXMiniProgramListener;
import com.valtebex.ibxmodule.service.DownFileService;
import com.valtebex.ibxmodule.service.GetAppRunningTimeService;
import com.valtebex.ibxmodule.utils.Base64;
import com.valtebex.ibxmodule.utils.IBXAppUtils;
import com.valtebex.ibxmodule.utils.IBXSdkUtil;
import com.valtebex.ibxmodule.utils.IBXToastUtil;
import com.valtebex.ibxmodule.utils.MarketUtils;
import com.valrinix.deviceinfo.BaseInfo;
import com.valrinix.deviceinfo.BatteryInfo;
import com.valrinix.deviceinfo.NetInfo;
import com.valrinix.deviceinfo.util.AllInfo;
import com.valrinix.deviceinfo.util.DeviceUtil;
import com.valrinix.deviceinfo.util.NetWorkSpeedUtils;
import com.donkingliang.imageselector.utils.ImageUtil;
import com.donkingliang.imageselector.utils.UriUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class CustomJavaScript implements DownFileService.onDownloadListener {
    /**
     * Both references are weak so the bridge does not keep the page or activity alive; get() may
     * return null once they are collected or cleared.
     */
    WeakReference<WebView> mWebView;
    private WeakReference<Activity> mContext;
    public static final String NAME_SPACE = "aibianxian";

    /**
     * DownFileService.listener is static, so the most recently constructed bridge replaces any
     * earlier one as the receiver of download events.
     */
    public CustomJavaScript(WebView webView, Activity ctx) {
        this.mWebView = new WeakReference<>(webView);
        mContext = new WeakReference<>(ctx);
        DownFileService.listener = this;
    }

    /**
     * Set only by ibx_StartCollect; while false, backAppUsageData sends nothing to the page.
     */
    public boolean needCollectData = false;

    /**
     * Clears both references and detaches the static download listener so the service stops
     * calling back into this object; the host is expected to call this when its activity is
     * destroyed.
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

        DownFileService.listener = null;
    }

    /**
     * The host forwards its activity results here. Only the image-pick and usage-permission
     * request codes are handled, other codes are ignored, and any exception is only printed.
     */
    public void onActivityResult(int requestCode, Intent data) {
        try {
            if (requestCode == ActUtil.REQUEST_CODE_TAKE_IMAGE) {
                if (data != null) {
                    // The selector returns file paths under "select_result"; only the first path
                    // is sent, so a multi-selection yields one image.
                    List<String> imageList = data.getStringArrayListExtra("select_result");
                    if (imageList != null && imageList.size() > 0) {
                        Uri uri = UriUtils.getImageContentUri(mContext.get(), imageList.get(0));
                        Bitmap bitmap = ImageUtil.getBitmapFromUri(mContext.get(), uri);
                        // The Base64 text is placed inside a single-quoted JavaScript string
                        // passed to imagePicked.
                        final String bitmapString = com.valtebex.ibxmodule.utils.ImageUtil.bitmapToBase64(bitmap);
                        IBXAppUtils.runInUiThread(() -> mWebView.get().loadUrl("javascript:imagePicked('" + bitmapString + "')"));
                    }
                }
            } else if (requestCode == ActUtil.REQUEST_CODE_USAGE_PERMISSION) {
                // Runs after the user returns from the usage-access screen opened by
                // ibx_StartCollect: still denied shows a toast, granted sends the usage time.
                if (!ActUtil.checkAppHaveUsagePermission(mContext.get())) {
                    IBXToastUtil.showToast(mContext.get(), "请授予查看APP使用情况的权限");
                } else {
                    backAppUsageData();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Remembered by ibx_CheckInstall and later handed to the download in ibx_InstallAPP; it stays
     * null until ibx_CheckInstall has run.
     */
    public String packageName;

    /**
     * Below Lollipop the service's running-time counter is used, which is not looked up per
     * package; from Lollipop on ActUtil.findUsages is queried for appUsagePackageName. Either
     * value is divided by 1000 with truncation, so 125400 becomes 125.
     */
    public void backAppUsageData() {
        if (needCollectData) {
            long time;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                time = GetAppRunningTimeService.appRunningTime / 1000;
            } else {
                time = ActUtil.findUsages(mContext.get(), appUsagePackageName) / 1000;
            }
            // The lambda needs an effectively final copy of the computed value.
            final long sTime = time;
            IBXAppUtils.runInUiThread(() -> mWebView.get().loadUrl("javascript:appRunTime('" + appUsagePackageName + "','" + sTime + "')"));
        }
    }


    @JavascriptInterface
    public void ibx_close() {
        mContext.get().finish();
    }

    @JavascriptInterface
    public void ibx_openUrl(String url) {
        ActUtil.openBrowser(mContext.get(), url);
    }

    /**
     * isPopup is passed unchanged to WebActivity.startWeb, which chooses how the page is shown;
     * failures are only printed.
     */
    @JavascriptInterface
    public void ibx_push(String url, int isPopup) {
        LogUtil.info("url", url, "type", isPopup);
        try {
            WebActivity.startWeb(mContext.get(), isPopup, url);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void ibx_CheckInstall(String packageName) {
        this.packageName = packageName;
        boolean isInstalled = ActUtil.isAppInstalled(mContext.get(), packageName);

        // The page receives 1 for installed and 0 otherwise.
        IBXAppUtils.runInUiThread(() -> mWebView.get().loadUrl("javascript:appInstalled(" + (isInstalled ? "1" : "0") + ")"));
    }

    @JavascriptInterface
    public void ibx_InstallAPP(String apkUrl) {
        // Registering again makes download events come to this bridge even if another instance
        // took over the static listener since construction.
        DownFileService.listener = this;
        DownFileService.startActionFoo(mContext.get(), packageName, apkUrl);
    }

    @JavascriptInterface
    public void ibx_Browser(String url) {
        ActUtil.openBrowser(mContext.get(), url);
    }

    @JavascriptInterface
    public void ibx_OpenAPP(String packageName) {
        ActUtil.openApp(mContext.get(), packageName);
    }

    @JavascriptInterface
    public void ibx_OpenAppInMarket(String packageName, String marketPackageName) {
        try {
            MarketUtils.getTools().startMarket(mContext.get(), packageName, marketPackageName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void ibx_SearchAppInMarket(String packageName, String keyName) {
        try {
            IBXAppUtils.startMarketForKeyName(mContext.get(), packageName, keyName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void ibx_ImagePick() {
        // The chosen image arrives later through onActivityResult under the same request code.
        ActUtil.openGallery(mContext.get(), ActUtil.REQUEST_CODE_TAKE_IMAGE);
    }

    public String appUsagePackageName;

    @JavascriptInterface
    public void ibx_StartCollect(String packageName) {
        // Both fields are set before the permission check so that the later onActivityResult path
        // can still send the data once access is granted.
        needCollectData = true;
        appUsagePackageName = packageName;

        boolean hasPermission = ActUtil.checkAppHaveUsagePermission(mContext.get());
        if (!hasPermission) {
            // No data is sent now; the result follows from onActivityResult when the host forwards
            // REQUEST_CODE_USAGE_PERMISSION.
            ActUtil.requestUsagePermission(mContext.get());
        } else {
            backAppUsageData();
        }
    }

    @JavascriptInterface
    public void ibx_CheckPermission(String permission) {
        IBXAppUtils.runInUiThread(() -> {
            // Usage access is checked through ActUtil instead of the generic check; in both
            // branches the page receives 1 when access is granted and 0 when it is not.
            if (Settings.ACTION_USAGE_ACCESS_SETTINGS.equals(permission)) {
                boolean hasPermission = ActUtil.checkAppHaveUsagePermission(mContext.get());
                mWebView.get().loadUrl("javascript:permissionState('" + (hasPermission ? 1 : 0) + "')");
                return;
            }
            boolean lacks = IBXAppUtils.lacksPermissions(mContext.get(), permission);
            mWebView.get().loadUrl("javascript:permissionState('" + (lacks ? 0 : 1) + "')");
        });

    }

    @JavascriptInterface
    public void ibx_OpenWXMiniProgram(String userName, String path){
        IBXAppUtils.runInUiThread(() -> {
            // Opening the mini program is left to a listener set on IBXSdk; with none set, only a
            // log line is written.
            IOpenWXMiniProgramListener listener = IBXSdk.getInstance().getOpenWXMiniProgramListener();
            if (listener != null) {
                listener.openMiniProgram(userName, path);
            } else {
                LogUtil.info("请先实现IOpenWXMiniProgramListener，使用IBXSdk.getInstance().setOpenWXMiniProgramListener()");
            }
        });
    }
    @JavascriptInterface
    public void ibx_ObtainDeviceInfo() {

        IBXAppUtils.runInUiThread(() -> mWebView.get().loadUrl("javascript:deviceInfo('" + DeviceUtil.obtainNewSystemInfo() + "')"));
    }

    @JavascriptInterface
    public void ibx_ObtainSDKInfo() {
        IBXAppUtils.runInUiThread(() -> {
            mWebView.get().loadUrl("javascript:sdkInfo('" + IBXSdkUtil.getSDKInfo() + "')");
        });
    }

    @JavascriptInterface
    public void ibx_ObtainBaseInfo(String clientId) {
        IBXAppUtils.runInUiThread(() -> {
            try {

                //获取各种信息
                AllInfo.InfoBuilder builder = new AllInfo.InfoBuilder(mContext.get()).addClientId(clientId);
                List<BaseInfo> allInfo = builder.getAllInfo();
                //将速度单位换成kb/s
                for (BaseInfo baseInfo : allInfo) {
                    if (baseInfo instanceof NetInfo) {
                        // The maximum speed is divided by 1024 and stored as downloadSpeed, so
                        // 2048 becomes 2.0, matching the kb/s noted above.
                        float maxSpeed = NetWorkSpeedUtils.getMaxSpeed() * 1.0f / 1024;
                        baseInfo.getMap().put("downloadSpeed", maxSpeed);
                    }
                }
                BatteryInfo batteryInfo = new BatteryInfo();
                batteryInfo.buildParams();
                // Battery data is appended to the list so the merge below includes it, and it is
                // also registered on the builder.
                allInfo.add(batteryInfo);
                builder.addInfo(batteryInfo);
                Map<String, Object> params = new HashMap<>();
                // Every info map is merged into one flat map; when keys repeat, the later entry
                // wins, so battery values override earlier ones with the same key.
                for (BaseInfo baseInfo : allInfo) {
                    Map<String, Object> map = baseInfo.getMap();
                    params.putAll(map);
                }
                IBXAppUtils.runInUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String infoJson = new JSONObject(params).toString();

                        LogUtil.info("base Info = " + infoJson);
                        // The JSON is Base64-encoded so its quotes cannot end the single-quoted
                        // JavaScript string; the page must decode it.
                        mWebView.get().loadUrl("javascript:baseInfo('" + Base64.getEncoder().encodeToString(infoJson.getBytes()) + "')");
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }
        });

    }

    @Override
    public void progress(String packName, int progress) {
        // Progress is passed to setProgress as a bare number next to the quoted package name.
        IBXAppUtils.runInUiThread(() -> mWebView.get().loadUrl("javascript:setProgress('" + packName + "'," + progress + ")"));
    }

    @Override
    public void onFailed(String packName, Throwable ex) {
        // The page is told of the failure with a progress of -1, and a toast is shown as well.
        IBXAppUtils.runInUiThread(() -> mWebView.get().loadUrl("javascript:setProgress('" + packName + "',-1)"));
        IBXToastUtil.showToast(mContext.get(), "下载失败");
    }

    @Override
    public void completed(String packName, String path) {
        // The page sees 100, then the downloaded file at path is handed to the APK installer.
        IBXAppUtils.runInUiThread(() -> mWebView.get().loadUrl("javascript:setProgress('" + packName + "',100)"));
        IBXAppUtils.installAPK(mContext.get(), new File(path));
    }
}
