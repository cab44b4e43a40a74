/*
 * Process-wide singleton that keeps the SDK's configuration in static fields, saves device info
 * and OAID settings with PreferenceUtil, and fetches the H5 entry URL. init stores key, target id,
 * device id and secret; start opens IBXMainActivity once key, secret and target id are set; post
 * builds the form parameters on one background thread, sends them with BepHttpClient and appends
 * query flags to the returned URL. isDebug switches the next post(listener) or requestIBXHighUrl
 * call to the test endpoints and is cleared right after.
 */
package com.valtebex.ibxmodule;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.text.TextUtils;

import com.valtebex.ibxmodule.listener.IOpenWXMiniProgramListener;
import com.valtebex.ibxmodule.utils.IBXSdkUtil;
import com.valrinix.deviceinfo.util.PreferenceUtil;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class IBXSdk {
    private static final String DEBUG_URL = "http://test.service.example/igame/h5/v1.0/access";
    private static final String RELEASE_URL = "https://api.service.example/igame/h5/v1.0/access";

    private static final String HIGH_DEBUG_URL = "https://test.service.example/igame/h5/v1.0/accessHight";
    private static final String HIGH_RELEASE_URL = "https://api.service.example/igame/h5/v1.0/accessHight";

    /**
     * A longer targetId makes init return without storing any value.
     */
    private static final int TARGET_ID_MAX_LENGTH = 64;
    private static Application app;
    /**
     * Package-visible statics read directly by IBXMainActivity; the empty defaults keep inited
     * false until init supplies them.
     */
    static String mAppKey = "";
    static String mDevice = "android";
    static String mDeviceInfo = "";
    static String mTargetId = "";
    static String mAppSecret = "";
    static String mOAIDCertName = "";
    static String mOAIDLibName = "";
    static int mOAIDHelperVersion = 0;


    static boolean ibxShowLog = false;
    private static final IBXSdk ourInstance = new IBXSdk();
    private IBXListener listener;
    private IOpenWXMiniProgramListener mOpenMiniProgramListener;

    private boolean isDebug = false;


    private boolean useDebugUrl = false;
    /**
     * A single worker thread, so the URL request and the colour request run one at a time in
     * submission order.
     */
    private ExecutorService executors = Executors.newFixedThreadPool(1);
    /**
     * When false, the SDK version is appended to the returned URL; isTabType adds the tab flag.
     */
    private boolean h5Route = true;
    private boolean isTabType = false;
    private boolean highCostState = false;

    private IBXSdk() {
    }

    public static IBXSdk getInstance() {
        return ourInstance;
    }

    public ExecutorService getExecutors() {
        return executors;
    }

    /**
     * Checks run before any field changes, so a null application or a 65-character targetId leaves
     * all earlier values in place. An empty or null targetId passes the length check. The device
     * id is also saved under "deviceInfo" in the "ibx_sp_device1" preferences.
     */
    public void init(Application application, String appkey, String targetId, String devicesId, String appSecret, String notifyUrl) {
        if (application == null) {
            LogUtil.info("application 为空");
            return;
        }
        if (!TextUtils.isEmpty(targetId) && targetId.length() > TARGET_ID_MAX_LENGTH) {
            LogUtil.info("targetId 最长支持64位");
            return;
        }
        app = application;
        mAppKey = appkey;
        mTargetId = targetId;
        mDeviceInfo = devicesId;
        mAppSecret = appSecret;
        PreferenceUtil.putValue(application, "ibx_sp_device1", "deviceInfo", devicesId);
    }

    public IBXSdk init(Application application, String appkey, String targetId, String devicesId, String appSecret) {
        init(application, appkey, targetId, devicesId, appSecret, null);
        return ourInstance;
    }

    /**
     * 初始化iBX
     */
    public IBXSdk init(Application application, String appKey, String appSecret, String targetId) {
        // Argument order differs from the six-argument init: the secret comes before targetId. The
        // device id is null, so inited stays false until a later init supplies one, as
        // IBXMainActivity does.
        init(application, appKey, targetId, null, appSecret, null);
        return ourInstance;
    }


    /**
     * Writes through the stored application, so it relies on init or initApplication having set
     * app first.
     */
    public IBXSdk setOAIDCertFileName(String certFileName) {
        mOAIDCertName = certFileName;
        LogUtil.info("set oaid certFileName ", certFileName);
        PreferenceUtil.putValue(app, "ibx_sp_device1", "OAID_CERT_FILE_NAME", certFileName);
        return ourInstance;
    }

    /**
     * Stores the three OAID settings in the same preferences file as the device info, where they
     * can be read back without this object.
     */
    public IBXSdk setOAIDInfo(String certFileName, String oaidLibName, int helperSdkVersion) {
        mOAIDCertName = certFileName;
        mOAIDLibName = oaidLibName;
        mOAIDHelperVersion = helperSdkVersion;
        PreferenceUtil.putValue(app, "ibx_sp_device1", "OAID_CERT_FILE_NAME", certFileName);
        PreferenceUtil.putValue(app, "ibx_sp_device1", "OAID_LIB_SO_NAME", oaidLibName);
        PreferenceUtil.putIntValue(app, "ibx_sp_device1", "OAID_VERSION", helperSdkVersion);
        return ourInstance;
    }

    public static String getOAIDCertName() {
        return mOAIDCertName;
    }

    public static String getOAIDLibName() {
        return mOAIDLibName;
    }

    public static int getOAIDVersion() {
        return mOAIDHelperVersion;
    }

    /**
     * Device info is not required here because IBXMainActivity obtains it before requesting the
     * URL. The log masks the secret, showing only whether one was set.
     */
    public void start(Activity mActivity) {
        if (TextUtils.isEmpty(mAppKey) || TextUtils.isEmpty(mAppSecret) || TextUtils.isEmpty(mTargetId)) {
            LogUtil.info(String.format("请检查必传参数 appKey=%s appSecret=%s targetId=%s", mAppKey, TextUtils.isEmpty(mAppSecret) ? "" : "***", mTargetId));
            return;
        }

        final Intent intent = new Intent(mActivity, IBXMainActivity.class);
        mActivity.startActivity(intent);
    }

    public void initApplication(Application application) {
        app = application;
    }

    public static Application getApplication() {
        return app;
    }

    public static String getUserId() {
        return mTargetId;
    }

    public static String getAppKey() {
        return mAppKey;
    }

    public static String getDevice() {
        return mDevice;
    }

    public static String getDeviceInfo() {
        return mDeviceInfo;
    }


    /**
     * 支持小程序跳转注册
     * @param listener
     */
    public void setOpenWXMiniProgramListener(IOpenWXMiniProgramListener listener) {
        mOpenMiniProgramListener = listener;
    }

    public IOpenWXMiniProgramListener getOpenWXMiniProgramListener() {
        return mOpenMiniProgramListener;
    }

    static String getTargetId() {
        return mTargetId;
    }

    public void setH5Route(boolean h5Route) {
        this.h5Route = h5Route;
    }

    public IBXSdk setIsTabType(boolean isTabType) {
        this.isTabType = isTabType;
        return ourInstance;
    }

    public IBXSdk setHighCostState(boolean highCost) {
        this.highCostState = highCost;
        return ourInstance;
    }

    public boolean isHighCost() {
        return this.highCostState;
    }

    public void setDebug(boolean debug) {
        isDebug = debug;
    }

    public IBXSdk showLog(boolean showLog) {
        IBXSdk.ibxShowLog = showLog;
        return ourInstance;
    }

    /**
     * Unlike start, also requires device info; post uses this to drop a request whose parameters
     * are incomplete.
     */
    public boolean inited() {
        return !TextUtils.isEmpty(mAppKey) && !TextUtils.isEmpty(mDeviceInfo) && !TextUtils.isEmpty(mAppSecret) && !TextUtils.isEmpty(mTargetId);
    }

    /**
     * Parameters are read when the task runs, not when it is submitted, so an init between submit
     * and run changes what is sent. If inited is false the task returns without calling the
     * listener, so the caller's loading views stay visible.
     */
    public void post(String requestUrl, final IBXListener ibxListener) {
        executors.submit(new Runnable() {
            @Override
            public void run() {
                final HashMap<String, String> params = new HashMap<>();
                params.put("app_key", mAppKey);
                params.put("device", mDevice);
                params.put("device_info", mDeviceInfo);
                params.put("target_id", mTargetId);

                LogUtil.info("初始化请求参数 mAppKey=" + mAppKey + " mDevice=" + mDevice + " mDeviceInfo" + mDeviceInfo + " mTargetId=" + mTargetId);

                if (!inited()) {
                    LogUtil.info("请检查请求参数 mAppKey=" + mAppKey + " mDevice=" + mDevice + " mDeviceInfo" + mDeviceInfo + " mTargetId=" + mTargetId);
                    return;
                }

                BepHttpClient httpClient = new BepHttpClient(requestUrl);
                httpClient.request(params, "POST", new IBXListener() {
                    @Override
                    public void success(String obj) {
                        LogUtil.info("获取URL成功" + obj);
                        // Example: a returned "?a=1" with h5Route false and isTabType true becomes
                        // "?a=1&ibxsdk=android&v=" followed by SDK_VERSION and "&is_tab=1".
                        StringBuffer sb = new StringBuffer(obj);
                        sb.append("&ibxsdk=android");
                        if (!h5Route) {
                            sb.append("&v=");
                            sb.append(IBXSdkUtil.SDK_VERSION);
                        }
                        if (isTabType) {
                            sb.append("&is_tab=1");
                        }
                        if (ibxListener != null) {
                            ibxListener.success(sb.toString());
                        }
                    }

                    @Override
                    public void failed(Object obj) {
                        LogUtil.info("获取URL失败" + (obj == null ? "" : obj.toString()));
                        if (ibxListener != null) {
                            ibxListener.failed(obj);
                        }
                    }
                });
            }
        });
    }

    /**
     * Has the same effect as setDebug(true): the next post(listener) or requestIBXHighUrl call
     * uses a test endpoint.
     */
    public void youCannotUseThisMethod() {
        isDebug = true;
    }

    public void post(final IBXListener listener) {
        // The URL is chosen and the flag cleared at call time, even though the request itself runs
        // later on the executor.
        post(isDebug ? DEBUG_URL : RELEASE_URL, listener);
        isDebug = false;
    }

    public void requestIBXUrl(final IBXListener listener) {
        post(listener);
    }

    public void requestIBXHighUrl(final IBXListener listener) {
        post(isDebug ? HIGH_DEBUG_URL : HIGH_RELEASE_URL, listener);
        isDebug = false;
    }
}
