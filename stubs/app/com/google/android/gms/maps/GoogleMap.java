// Stand-in for Google Maps' GoogleMap (not served here): keeps the camera and markers set on it and lists them as text rows.
package com.google.android.gms.maps;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Unlike the library's GoogleMap, which draws a map, this one writes the camera and each marker as
 * text rows; getCamera and getMarkers have no counterpart in the library.
 */
public final class GoogleMap {
    private final ScrollView mView;
    private final LinearLayout mList;
    private final TextView mCameraText;
    private final List<Marker> mMarkers = new ArrayList<>();
    private CameraUpdate mCamera;

    GoogleMap(Context context) {
        mList = new LinearLayout(context);
        mList.setOrientation(LinearLayout.VERTICAL);
        mCameraText = new TextView(context);
        mCameraText.setText("Camera: not set");
        mList.addView(mCameraText);
        mView = new ScrollView(context);
        mView.addView(mList);
    }

    View getView() {
        return mView;
    }

    public void moveCamera(CameraUpdate update) {
        mCamera = update;
        mCameraText.setText("Camera: " + format(update.getTarget()) + " zoom " + update.getZoom());
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        mMarkers.add(marker);
        TextView row = new TextView(mList.getContext());
        String text = marker.getTitle() + " " + format(marker.getPosition());
        if (marker.getSnippet() != null) {
            text += " - " + marker.getSnippet();
        }
        row.setText(text);
        if (options.getIcon() != null && options.getIcon().getResourceId() != 0) {
            row.setCompoundDrawablesWithIntrinsicBounds(options.getIcon().getResourceId(), 0, 0, 0);
        }
        mList.addView(row);
        return marker;
    }

    /** The last camera update moved to, or null. */
    public CameraUpdate getCamera() {
        return mCamera;
    }

    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(mMarkers);
    }

    private static String format(LatLng latLng) {
        return String.format(Locale.US, "(%.5f, %.5f)", latLng.latitude, latLng.longitude);
    }
}
