package com.valtebex.ibxmodule.utils;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class ImageUtil {

    /**
     * The image compressed as JPEG, in Base64 without line breaks (it goes into a javascript:
     * string).
     */
    public static String bitmapToBase64(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }
}
