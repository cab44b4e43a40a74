/*
 * Obtains a device identifier, initialises the IBXSdk singleton with it, then requests an H5 page
 * URL and shows it in an IBXFragment, while a parallel request picks the status bar colour.
 * onCreate chooses how the identifier is found: a non-empty IBXSdk.mDeviceInfo is used directly,
 * below Android 6 the IMEI is read at once, on Android 6 to 9 the phone-state permission is
 * checked first, and from Android 10 an OAID lookup runs with a five-second timeout. Every
 * successful path ends in init, which fills the SDK's static fields that getH5Url's request then
 * reads. Each failure shows a non-cancelable dialog whose cancel button finishes the activity.
 */
package com.valtebex.ibxmodule;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.valtebex.ibxmodule.constants.Constants;
import com.valtebex.ibxmodule.utils.IBXAppUtils;
import com.valtebex.ibxmodule.utils.IBXToastUtil;
import com.valrinix.deviceinfo.util.IMEIUtil;
import com.valrinix.deviceinfo.util.OAIDHelper;
import com.bumptech.glide.Glide;

public class IBXMainActivity extends AppCompatActivity {

    public static final String SYSTEM_ERROR = "系统异常，请稍后再试";
    public static final String NO_INTERNET_CONNECT = "请检查网络";
    public static final String NO_PASSPORT_NOTICE = "您未允许获取通行证，无法开始试玩，请前往设置允许获取通行证";
    public static final String NO_IMEI_NOTICE = "您还未获取手机状态权限，现在去获取？";
    public static final String NO_OAID_NOTICE = "哎呀，获取不到您的设备标识，无法显示内容";
    public static final String NO_OAID_HW_NOTICE = "暂无法获取到设备信息\n请您开启对应权限\n(前往：设置-隐私-广告-限制广告跟踪，关闭限制广告跟踪开关)";

    /**
     * Loading views shown until the URL request answers; both success and failure hide them.
     */
    private ImageView ivLoading;
    private ProgressBar loading;
    /**
     * Matched in onRequestPermissionsResult to recognise the answer to the request made in
     * initForAndroid6.
     */
    private static final int READ_PHONE_STATE_REQUEST_CODE = 2020;
    /**
     * OAID state shared by the OAIDHelper callback and the five-second timer. onCreate resets
     * supportOAID and oaid so values from an earlier launch neither suppress a new lookup nor
     * satisfy the timer.
     */
    static boolean supportOAID = false;
    static String oaid = "";
    static String vaid = "-1";
    static String aaid = "-1";
    IBXFragment ibxFragment;
    /**
     * Holds the last colour passed to setStatusBarColor; it is written on the calling thread
     * before the UI update is posted.
     */
    public static int themeColor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ibx_activity_fragment);
        supportOAID = false;
        oaid = "";
        // Hiding the action bar is best effort; any exception is only printed so startup
        // continues.
        try {
            if (getSupportActionBar() != null) {
                getSupportActionBar().hide();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        loading = findViewById(R.id.loading);
        this.ivLoading = findViewById(R.id.ivLoading);
        // The bar starts black and is recoloured when the colour request in getH5Url answers.
        StatusBarUtils.setIBXColor(this, Color.BLACK);
        try {
            Glide.with(this).load(R.drawable.ibx_loading).into(ivLoading);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Example: with mDeviceInfo empty on API 28 the SDK_INT checks select initForAndroid6; on
        // API 29 or later they select initForAndroid10.
        if (!TextUtils.isEmpty(IBXSdk.mDeviceInfo)) {
            init(IBXSdk.mDeviceInfo);
            return;
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            initForAndroid5();
        } else {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                initForAndroid6();
            } else {
                initForAndroid10();
            }
        }
    }

    /**
     * replace rather than add, so a second successful URL swaps out the earlier fragment instead
     * of stacking another. commitAllowingStateLoss lets the commit proceed even if the activity
     * state was already saved, where commit would throw.
     */
    private void initFragment(String url) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        ibxFragment = IBXFragment.getInstance(url);
        fragmentTransaction.replace(R.id.flContainer, ibxFragment);
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * Called from the colour request's callback thread, so the colour is stored here and the
     * actual status bar change is posted to the UI thread.
     */
    private void setStatusBarColor(int color) {
        try {
            themeColor = color;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        StatusBarUtils.setIBXColor(IBXMainActivity.this, color);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Results of activities that MyJavascript starts on this activity (the usage permission
     * settings) are handed on to the fragment.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (ibxFragment != null) {
            ibxFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While a fragment is shown, every back press is consumed and handed to it, so the system
        // never closes the activity directly; the fragment decides what back does.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (ibxFragment != null) {
                ibxFragment.onKeyDown(keyCode, event);
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Starts a five-second timer and the OAID lookup together. The timer only acts if no OAID was
     * stored by then, finishing the activity from its dialog; when the lookup already succeeded,
     * oaid is non-empty and the timer does nothing.
     */
    private void initForAndroid10() {
        new CountDownTimer(5000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                LogUtil.info("CountDownTimer oaid=" + oaid);
                if (TextUtils.isEmpty(oaid)) {
                    showNoPermission(NO_OAID_NOTICE, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            finish();
                        }
                    });
                }
            }
        }.start();
        new OAIDHelper(getApplicationContext(), new OAIDHelper.AppIdsUpdater() {
            @Override
            public void OnIdsAvalid(boolean isSupport, String id, String aid, String vid) {
                LogUtil.info("oaid return  isSupport=" + isSupport + "  oaid=" + id + "  aaid=" + aid + "    vaid=" + vid);
                // Ignores any further callback once a supported, non-empty OAID has been accepted;
                // supportOAID is only set at the end of this method.
                if (supportOAID && !TextUtils.isEmpty(oaid)) {
                    return;
                }

                // An unsupported result returns before supportOAID is updated, so it stays false.
                if (!isSupport) {
                    //获取不到OAID，
                    showNoPermission(NO_OAID_NOTICE, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            finish();
                        }
                    });
                    return;
                } else {
                    oaid = id;
                    aaid = aid;
                    vaid = vid;

                    // 华为手机OAID都是0的问题
                    if (!TextUtils.isEmpty(id) && (!id.matches("(0*)-(0*)-(0*)-(0*)-(0*)") || !"HUAWEI".equals(Build.MANUFACTURER))) {
                        init(oaid);
                    } else {
                        showNoPermission(NO_OAID_HW_NOTICE, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Opens system settings so the user can change the ad-tracking
                                // option, then closes this screen; a new start is needed
                                // afterwards.
                                ActUtil.startSetting(IBXMainActivity.this);
                                finish();
                            }
                        });
                    }
                }
                supportOAID = isSupport;
            }
        }).getDeviceIds(this);
    }

    /**
     * Without the permission, the flow continues in onRequestPermissionsResult. With it but an
     * empty IMEI, a dialog is shown whose confirm button opens the permission settings.
     */
    private void initForAndroid6() {
        if (IBXAppUtils.lacksPermissions(this, Constants.IMEI_PERMISSIONS)) {
            requestPermissions(Constants.IMEI_PERMISSIONS, READ_PHONE_STATE_REQUEST_CODE);
        } else {
            String deviceId = IMEIUtil.getIMEI(this);
            if (TextUtils.isEmpty(deviceId)) {
                showNoPermission(NO_IMEI_NOTICE);
            } else {
                initForAndroid5();
            }
        }
    }

    /**
     * Passes whatever IMEIUtil returns straight to init, with no empty check on this path.
     */
    private void initForAndroid5() {
        String deviceId = IMEIUtil.getIMEI(this);
        init(deviceId);
    }

    /**
     * notifyUrl is passed as an empty string. IBXSdk.init returns without storing anything for a
     * null application or a targetId over 64 characters, and getH5Url still runs with the static
     * values already present.
     */
    private void init(String deviceId) {
        IBXSdk.getInstance().init(getApplication(), IBXSdk.mAppKey, IBXSdk.mTargetId, deviceId, IBXSdk.mAppSecret, "");
        getH5Url();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Each returned permission is checked on its own, so one result can raise several dialogs.
        // A granted READ_PHONE_STATE continues when the IMEI is non-empty or
        // IBXAppUtils.belowAndroid10() is false; a storage result is ignored; any other entry,
        // including a denied phone-state permission, shows NO_IMEI_NOTICE.
        if (requestCode == READ_PHONE_STATE_REQUEST_CODE) {
            for (int i = 0; i < permissions.length; i++) {
                if (Manifest.permission.READ_PHONE_STATE.equals(permissions[i]) && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    String deviceId = IMEIUtil.getIMEI(this);
                    if (!TextUtils.isEmpty(deviceId) || !IBXAppUtils.belowAndroid10()) {
                        initForAndroid5();
                    } else {
                        showNoPermission(NO_PASSPORT_NOTICE);
                    }
                } else if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[i])) {
                    // 存储权限不做提示
                } else {
                    showNoPermission(NO_IMEI_NOTICE);
                }
            }
        }
    }

    /**
     * Default action for permission problems: confirm opens the app's permission settings through
     * IBXAppUtils.
     */
    private void showNoPermission(String notice) {
        showNoPermission(notice, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                IBXAppUtils.jumpPermissionSetting(IBXMainActivity.this);
            }
        });
    }

    /**
     * Posts to the UI thread so callbacks from other threads can call it. The dialog is
     * non-cancelable, so the user must pick confirm, which runs the given listener, or cancel,
     * which finishes the activity.
     */
    private void showNoPermission(final String notice, final DialogInterface.OnClickListener onClickListener) {
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        AlertDialog.Builder builder = new AlertDialog.Builder(IBXMainActivity.this);
                        builder.setCancelable(false);
                        builder.setMessage(notice);
                        builder.setTitle("温馨提示");
                        builder.setPositiveButton("确定", onClickListener);
                        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                finish();
                            }
                        });
                        builder.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Chooses the high-cost or normal access endpoint from IBXSdk's flag. Success hides the
     * loaders and shows the returned URL in the fragment; failure toasts a network or system
     * message, depending on whether Wi-Fi or mobile data is connected, and hides the loaders but
     * leaves the activity open.
     */
    private void getH5Url() {
        IBXListener ibxListener = new IBXListener() {
            @Override
            public void success(final String obj) {
                LogUtil.info("加载 - " + obj);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (loading != null) {
                                loading.setVisibility(View.GONE);
                            }
                            if (ivLoading != null) {
                                ivLoading.setVisibility(View.GONE);
                            }
                            initFragment(obj);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            @Override
            public void failed(Object obj) {
                LogUtil.info("加载失败 getH5Url ", obj);
                IBXAppUtils.runInUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!IBXAppUtils.isWifiConnection(IBXMainActivity.this.getApplicationContext())
                                && !IBXAppUtils.isMobileConnection(IBXMainActivity.this.getApplicationContext())){
                            IBXToastUtil.showToast(IBXMainActivity.this.getApplicationContext(), NO_INTERNET_CONNECT);
                        }else {
                            IBXToastUtil.showToast(IBXMainActivity.this.getApplicationContext(), SYSTEM_ERROR);}
                    }
                });
                // The outer null check skips posting at all when the view was never found; the
                // inner checks repeat it on the UI thread.
                if (loading != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (loading != null) {
                                loading.setVisibility(View.GONE);
                            }
                            if (ivLoading != null) {
                                ivLoading.setVisibility(View.GONE);
                            }
                        }
                    });
                }
            }
        };
        if (IBXSdk.getInstance().isHighCost()) {
            IBXSdk.getInstance().requestIBXHighUrl(ibxListener);
        } else {
            IBXSdk.getInstance().post(ibxListener);
        }

        // Submitted after the URL task to the SDK's single-thread executor, so it starts only once
        // that task's run method has returned.
        IBXSdk.getInstance().getExecutors().submit(new Runnable() {
            @Override
            public void run() {
                String url = "https://api.service.example/igame/h5/v1.0/imoney/getStateColor?appKey=" + IBXSdk.mAppKey;
                BepHttpClient httpClient = new BepHttpClient(url);
                httpClient.request(null, "GET", new IBXListener() {
                    @Override
                    public void success(String obj) {
                        try {
                            // Color.parseColor accepts forms such as "#1A1A1A" or "#801A1A1A"; an
                            // empty or unrecognised body throws and the catch falls back to black.
                            setStatusBarColor(Color.parseColor(obj));
                        } catch (Exception e) {
                            e.printStackTrace();
                            setStatusBarColor(Color.BLACK);
                        }
                    }

                    @Override
                    public void failed(Object obj) {
                        LogUtil.info("加载失败 getcolor");
                        setStatusBarColor(Color.BLACK);
                    }
                });
            }
        });
    }

}
