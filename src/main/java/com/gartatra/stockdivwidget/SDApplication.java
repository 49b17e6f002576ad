/*
 * Loads ThreeTen time-zone data at process start, before Utils.scheduleJob reads the current local
 * time.
 */
package com.gartatra.stockdivwidget;

import android.app.Application;

import com.jakewharton.threetenabp.AndroidThreeTen;

public class SDApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        AndroidThreeTen.init(this);
    }
}
