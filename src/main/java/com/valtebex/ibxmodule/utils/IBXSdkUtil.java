package com.valtebex.ibxmodule.utils;

import com.valtebex.ibxmodule.IBXSdk;

import org.json.JSONObject;

public class IBXSdkUtil {
    public static final String SDK_VERSION = "2.2.11";

    /**
     * The SDK's version and the values that IBXSdk sends to the server, as JSON text.
     */
    public static String getSDKInfo() {
        JSONObject json = new JSONObject();
        try {
            json.put("version", SDK_VERSION);
            json.put("app_key", IBXSdk.getAppKey());
            json.put("device", IBXSdk.getDevice());
            json.put("device_info", IBXSdk.getDeviceInfo());
            json.put("target_id", IBXSdk.getUserId());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}
