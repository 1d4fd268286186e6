/*
 * Application object for the whole process. On start it reads the store settings once and sets up
 * the shared image loader with its default configuration, before any component can use either.
 */
package com.bravimex.webapp.core;

import android.app.Application;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import r1.AppSettings;

public class WebAppApplication extends Application {
    private AppSettings appSettings;

    @Override
    public void onCreate() {
        super.onCreate();
        appSettings = new AppSettings(this);
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }

    public AppSettings getAppSettings() {
        return appSettings;
    }
}
