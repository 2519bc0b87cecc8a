// Stand-in for Google Maps' BitmapDescriptor (not served here): a marker icon, either a drawable resource or a default marker.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    private final int mResourceId;

    BitmapDescriptor(int resourceId) {
        mResourceId = resourceId;
    }

    /** 0 for a default marker. */
    public int getResourceId() {
        return mResourceId;
    }
}
