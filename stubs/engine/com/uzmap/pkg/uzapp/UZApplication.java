/*
 * Stand-in for the hybrid-app engine's Application, which can't be had here.
 */
package com.uzmap.pkg.uzapp;

import android.app.Application;

public class UZApplication extends Application {
    private static UZApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static UZApplication instance() {
        return instance;
    }
}
