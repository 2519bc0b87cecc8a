// Stand-in for Google Maps' BitmapDescriptor (not served here): a marker icon, either a drawable resource or a default marker hue.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    private final int mResourceId;
    private final float mHue;

    BitmapDescriptor(int resourceId, float hue) {
        mResourceId = resourceId;
        mHue = hue;
    }

    /** 0 for a default marker. */
    public int getResourceId() {
        return mResourceId;
    }

    /** Only meaningful for a default marker. */
    public float getHue() {
        return mHue;
    }
}
