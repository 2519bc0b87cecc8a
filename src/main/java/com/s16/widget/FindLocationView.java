package com.s16.widget;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.List;

/**
 * Finds the device location and reports it to an OnFindLocationListener. The view is shown while
 * finding and after an error (a click tries again) and hidden once a location is found.
 * Without the location permission it asks for it through its Activity; the Activity must forward
 * onRequestPermissionsResult to this view.
 */
public class FindLocationView extends TextView {
    public static final int REQUEST_LOCATION_PERMISSION = 0x4C;
    private static final String[] LOCATION_PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

    public interface OnFindLocationListener {
        void onFoundLocation(Location location);
        void onFindLocationError();
    }

    private OnFindLocationListener mListener;
    private boolean mWaitingUpdate;

    private final LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            mWaitingUpdate = false;
            notifyFound(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public FindLocationView(Context context) {
        super(context);
        setClickable(true);
    }

    public FindLocationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    public FindLocationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setClickable(true);
    }

    public void setOnFindLocationListener(OnFindLocationListener listener) {
        mListener = listener;
    }

    /**
     * Shows the view and starts finding the location once the view is attached, so a listener
     * that is not ready yet (a fragment still to create its views) gets the result.
     */
    public void show() {
        setVisibility(VISIBLE);
        post(new Runnable() {
            @Override
            public void run() {
                findLocation();
            }
        });
    }

    @Override
    public boolean performClick() {
        super.performClick();
        findLocation();
        return true;
    }

    /**
     * Asks for the permission when it is missing, otherwise looks up the location. Does nothing
     * while a location update is pending.
     */
    public void findLocation() {
        if (mWaitingUpdate) {
            return;
        }
        if (hasLocationPermission()) {
            requestLocation();
            return;
        }
        final Activity activity = getActivity();
        if (activity != null) {
            ActivityCompat.requestPermissions(activity, LOCATION_PERMISSIONS, REQUEST_LOCATION_PERMISSION);
        } else {
            notifyError();
        }
    }

    /**
     * To be called from the Activity's onRequestPermissionsResult. Other request codes are
     * ignored.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_LOCATION_PERMISSION) {
            return;
        }
        for (int result : grantResults) {
            if (result == PackageManager.PERMISSION_GRANTED) {
                requestLocation();
                return;
            }
        }
        notifyError();
    }

    private boolean hasLocationPermission() {
        for (String permission : LOCATION_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(getContext(), permission) == PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reports the newest last known location of the enabled providers; without one, asks the
     * network (else GPS) provider for a single update.
     */
    private void requestLocation() {
        final LocationManager manager = getLocationManager();
        try {
            final List<String> providers = manager.getProviders(true);
            Location best = null;
            for (String provider : providers) {
                final Location location = manager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
            if (best != null) {
                notifyFound(best);
            } else if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
                manager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, mLocationListener, Looper.getMainLooper());
                mWaitingUpdate = true;
            } else if (providers.contains(LocationManager.GPS_PROVIDER)) {
                manager.requestSingleUpdate(LocationManager.GPS_PROVIDER, mLocationListener, Looper.getMainLooper());
                mWaitingUpdate = true;
            } else {
                notifyError();
            }
        } catch (SecurityException e) {
            notifyError();
        }
    }

    private LocationManager getLocationManager() {
        return (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    private Activity getActivity() {
        Context context = getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    private void notifyFound(Location location) {
        setVisibility(GONE);
        if (mListener != null) {
            mListener.onFoundLocation(location);
        }
    }

    private void notifyError() {
        if (mListener != null) {
            mListener.onFindLocationError();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (mWaitingUpdate) {
            getLocationManager().removeUpdates(mLocationListener);
            mWaitingUpdate = false;
        }
        super.onDetachedFromWindow();
    }
}
