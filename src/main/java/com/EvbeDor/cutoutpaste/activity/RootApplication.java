/*
 * Sets up the app process: it installs CrashReporter for uncaught exceptions, applies the
 * LocaleUtils locale to the base context and again after configuration changes, and clears Glide's
 * memory cache when the system reports low memory.
 */
package com.EvbeDor.cutoutpaste.activity;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

import com.EvbeDor.cutoutpaste.util.LocaleUtils;
import com.EvbeDor.cutoutpaste.customview.CrashReporter;
import com.bumptech.glide.Glide;

public class RootApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Thread.setDefaultUncaughtExceptionHandler(new CrashReporter());
        LocaleUtils.syncSystemLanguage(this);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleUtils.applyLocale(base));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LocaleUtils.applyLocale(getBaseContext());
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Glide.get(this).clearMemory();
    }
}
