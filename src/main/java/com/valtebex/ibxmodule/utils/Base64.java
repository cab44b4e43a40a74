package com.valtebex.ibxmodule.utils;

/**
 * java.util.Base64's encoder form for every API level, handed on to android.util.Base64 without
 * line breaks.
 */
public class Base64 {
    private static final Encoder ENCODER = new Encoder();

    public static Encoder getEncoder() {
        return ENCODER;
    }

    public static class Encoder {
        public String encodeToString(byte[] src) {
            return android.util.Base64.encodeToString(src, android.util.Base64.NO_WRAP);
        }
    }
}
