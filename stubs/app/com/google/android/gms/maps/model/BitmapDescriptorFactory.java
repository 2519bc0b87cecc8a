// Stand-in for Google Maps' BitmapDescriptorFactory (not served here): creates marker icons.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
    /** Hue in degrees on the colour wheel. */
    public static final float HUE_AZURE = 210.0f;

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor defaultMarker(float hue) {
        return new BitmapDescriptor(0);
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
