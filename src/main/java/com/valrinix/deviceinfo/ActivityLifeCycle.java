package com.valrinix.deviceinfo;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Keeps which of the app's activities are started, for the base info. The set is shared, so a
 * second registration counts no activity twice.
 */
public class ActivityLifeCycle implements Application.ActivityLifecycleCallbacks {
    private static final Set<Activity> STARTED = Collections.synchronizedSet(
            Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>()));

    public static int getStartedCount() {
        return STARTED.size();
    }

    @Override
    public void onActivityStarted(Activity activity) {
        STARTED.add(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        STARTED.remove(activity);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
