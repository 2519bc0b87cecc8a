/*
 * Application subclass whose onCreate initializes tracking, the Facebook SDK and Parse push
 * registration, in that order, before the base Application setup runs.
 */
package com.rentera.letstrip;

import android.app.Application;

import com.rentera.letstrip.helper.FacebookManager;
import com.rentera.letstrip.helper.TrackingManager;
import com.rentera.letstrip.push.ParseUtils;

public class MainApp extends Application {

    protected static final String TAG = MainApp.class.getSimpleName();

    @Override
    public void onCreate() {
        TrackingManager.initialize(getApplicationContext());
        FacebookManager.sdkInitialize(this);
        ParseUtils.registerParse(this);
        super.onCreate();
    }
}
