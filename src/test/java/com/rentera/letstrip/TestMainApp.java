package com.rentera.letstrip;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app on a device without Google Play services: the Facebook SDK's advertising-id lookup finds no service
 * (else each app it starts here keeps one of AsyncTask's threads waiting for a connection that never comes).
 */
public class TestMainApp extends MainApp {
    @Override
    public void onCreate() {
        shadowOf(this).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        super.onCreate();
    }
}
