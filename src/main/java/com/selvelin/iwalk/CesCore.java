/*
 * Loads the native IBX library once, when the class initialises, and exposes it through one lazily
 * created shared instance. The constructor stores the first caller's Context and passes it to
 * native_init before any other call can happen. Every string method hands its work straight to
 * native code, and SmData supplies the stored Context itself.
 */
package com.selvelin.iwalk;

import android.content.Context;

public class CesCore {
    static {
        System.loadLibrary("IBX");
    }
    private static volatile CesCore mCesCore;
    protected Context m_context;

    private CesCore(Context context) {
        m_context = context;
        native_init(context);
    }
    /**
     * Uses double-checked locking on the volatile field. The Context is used only when the
     * instance is first created, and Contexts passed in later calls are ignored.
     */
    public static CesCore getInstance(Context context) {
        if (mCesCore == null) {
            synchronized (CesCore.class) {
                if (mCesCore == null) {
                    mCesCore = new CesCore(context);
                }
            }
        }
        return mCesCore;
    }
    public String SmData() {
        return sm_work(m_context);
    }

    public native String Eework(String PtMess, String PSec);

    public native String Dework(String ImMess, String PSec);

    public native String Sgwork(String PtMess, String PSec);

    public native String Powork(String ConApp);

    private native void native_init(Context context);

    private native String sm_work(Context context);

    public native String Ckwork(String ckInf);

    public native String Version();
}
