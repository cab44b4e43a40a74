package com.valtebex.ibxmodule.utils;

import android.content.Context;
import android.widget.Toast;

public class IBXToastUtil {

    /**
     * A short toast, posted to the main thread because callers run on worker threads.
     */
    public static void showToast(final Context context, final String text) {
        IBXAppUtils.runInUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
