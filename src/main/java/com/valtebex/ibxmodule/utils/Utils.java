package com.valtebex.ibxmodule.utils;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;

import com.valtebex.ibxmodule.ActUtil;

import java.io.File;

public class Utils {
    private static Application app;

    public static void init(Application application) {
        app = application;
    }

    public static Application getApp() {
        return app;
    }

    /**
     * Deletes the downloaded files whose app is already installed; files that are not an archive,
     * or whose app is not installed, stay.
     */
    public static void delete(Context context) {
        File[] files = new File(IBXAppUtils.getAppPath(context)).listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            PackageInfo info = context.getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(), 0);
            if (info != null && ActUtil.isAppInstalled(context, info.packageName)) {
                file.delete();
            }
        }
    }
}
