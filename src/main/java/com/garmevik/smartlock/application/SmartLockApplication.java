package com.garmevik.smartlock.application;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.garmevik.smartlock.rest.RestManager;

/**
 * Knows which screen is in front, so that a push can go to it or become a notification.
 */
public class SmartLockApplication extends Application implements Application.ActivityLifecycleCallbacks {

    private static SmartLockApplication instance = null;

    private AppCompatActivity mActivity = null;

    public static SmartLockApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // A push can start the process before any screen does.
        RestManager.setContext(this);
        registerActivityLifecycleCallbacks(this);
    }

    /**
     * The resumed activity, or null when no screen of the app is in front.
     */
    public AppCompatActivity getActivity() {
        return mActivity;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        mActivity = (AppCompatActivity) activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (mActivity == activity) {
            mActivity = null;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
