/*
 * Keeps the running Application in a static field, assigned when onCreate runs.
 */
package com.norrilin.mobilesdk;

import android.app.Application;

public class ManageApp extends Application {

    private static ManageApp instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
