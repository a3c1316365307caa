/*
 * Calls SubCheckActivity.checkProfessional with a null second argument when the application
 * starts.
 */
package com.lanrorex.androideraser;

import android.app.Application;

public class MyApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        SubCheckActivity.checkProfessional(this, null);
    }
}
