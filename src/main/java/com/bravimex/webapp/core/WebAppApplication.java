package com.bravimex.webapp.core;

import android.app.Application;

import r1.AppSettings;

public class WebAppApplication extends Application {
    private AppSettings appSettings;

    @Override
    public void onCreate() {
        super.onCreate();
        appSettings = new AppSettings(this);
    }

    public AppSettings getAppSettings() {
        return appSettings;
    }
}
