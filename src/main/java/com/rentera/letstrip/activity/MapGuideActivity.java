/*
 * Google Map screen with two modes, chosen by intent extras. When a "category" extra is present,
 * it shows a single marker at the passed latitude and longitude. Otherwise it queries places,
 * hotels and restaurants of the current city, plus all cruises, through the content provider. It
 * adds a marker for each row with positive coordinates and moves the camera to the center computed
 * from those points. All map work waits for getMapAsync to deliver the map in onMapReady, because
 * addMarker does nothing while mMap is null. Marker icons come from a lower-cased category lookup.
 */
package com.rentera.letstrip.activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.rentera.letstrip.Common;
import com.rentera.letstrip.R;
import com.rentera.letstrip.data.DataContents;
import com.s16.app.LocationUtils;

import java.util.ArrayList;
import java.util.List;

public class MapGuideActivity extends AppCompatActivity implements OnMapReadyCallback {

    protected static final String TAG = MapGuideActivity.class.getSimpleName();
    /**
     * Zoom level used for both the single-place and the all-markers camera move.
     */
    protected static final float ZOOM = 10;

    protected Context getContext() {
        return MapGuideActivity.this;
    }

    /**
     * Null until onMapReady runs; addMarker checks it and returns null before then.
     */
    private GoogleMap mMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_guide);
        // custom toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // This activity is the callback, so marker loading starts only in onMapReady.
        mapFragment.getMapAsync(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.settings_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bRet = true;
        // Handle action bar item clicks here.
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
        } else if (id == R.id.action_settings) {
            performShowSettings();
        } else {
            bRet = super.onOptionsItemSelected(item);
        }

        return bRet;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        // get args title and category
        String category = getArgsCategory();
        // A category extra selects single-place mode; if that mode has no coordinates, the map
        // shows no marker and the camera is not moved.
        if (!TextUtils.isEmpty(category)) {
            LatLng latLng = getArgsLatLong();
            if (latLng != null) {
                String title = getArgsTitle();
                int iconRes = getMarkerIcon(category);
                addMarker(latLng, title, category, iconRes);
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, ZOOM));
            }
        } else {
            LatLng latCenter = loadMarkers();
            if (latCenter != null) {
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latCenter, ZOOM));
            }
        }
    }

    private LatLng getArgsLatLong() {
        if (getIntent() != null) {
            // -1 marks a missing extra. If either value is absent, or really equals -1, null is
            // returned; for example latitude 16.8 with no longitude extra gives null.
            double latitude = getIntent().getDoubleExtra("latitude", -1);
            double longitude = getIntent().getDoubleExtra("longitude", -1);
            if ((latitude != -1) && (longitude != -1)) {
                return new LatLng(latitude, longitude);
            }
        }
        return null;
    }

    private String getArgsTitle() {
        if (getIntent() != null) {
            return getIntent().getStringExtra("title");
        }
        return null;
    }

    private String getArgsCategory() {
        if (getIntent() != null) {
            return getIntent().getStringExtra("category");
        }
        return null;
    }

    /**
     * Returns the center of every marker added, or null when there is no context or resolver or
     * when the center helper gives null. The queries run in the order Place, Hotel, Restaurant,
     * Cruise, and all add to one points list.
     */
    private LatLng loadMarkers() {
        LatLng latCenter = null;
        if ((getContext() != null) && (getContext().getContentResolver() != null)) {
            List<double[]> points = new ArrayList<>();
            // Load by current city
            Cursor cursor;
            // Get lang
            String lang = Common.getCurrentLanguage(getContext());
            // Both Burmese variants collapse to "my" before being used as the first selection
            // argument.
            if ("my-mm".equals(lang) || "my-zg".equals(lang)) lang = "my";
            // For filter by current City
            Bundle bundleCity = Common.getCurrentCity(getContext());
            String selection = null;
            // Without a current city, the queries run with no selection and only the language and
            // "1" as arguments.
            String[] selectionArgs = { lang, "1" };
            if (bundleCity != null) {
                long idCity = bundleCity.getLong("id");
                // real current city
                cursor = getContext().getContentResolver().query(
                        DataContents.TABLE_CITY.getUri(),
                        null,
                        "`_id` IS ?",
                        new String[]{String.valueOf(idCity)},
                        null
                );
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        int idx = cursor.getColumnIndex("latitude");
                        if (idx != -1) {
                            double latitude = cursor.getDouble(idx);
                            idx = cursor.getColumnIndex("longitude");
                            if (idx != -1) {
                                double longitude = cursor.getDouble(idx);
                                if ((latitude != -1) && (longitude != -1)) {
                                    // city position is not added to the points
                                    double[] cityPoint = { latitude, longitude };
                                }
                            }
                        }
                    }
                    cursor.close();
                }
                // filters for place, hotel and restaurant
                selection = "`cityid` IS ?";
                // The city id is added as the third argument to go with the cityid placeholder;
                // the place, hotel and restaurant queries all reuse this selection and these
                // arguments.
                selectionArgs = new String[]{lang, "1", String.valueOf(idCity) };
            }
            // Place
            cursor = getContext().getContentResolver().query(
                    DataContents.getAnyUri("Place"),
                    null,
                    selection,
                    selectionArgs,
                    null
            );
            if (cursor != null) {
                loadMarkers(cursor, points);
                cursor.close();
            }
            // Hotel
            cursor = getContext().getContentResolver().query(
                    DataContents.getAnyUri("Hotel"),
                    null,
                    selection,
                    selectionArgs,
                    null
            );
            if (cursor != null) {
                loadMarkers(cursor, points);
                cursor.close();
            }
            // Restaurant
            cursor = getContext().getContentResolver().query(
                    DataContents.getAnyUri("Restaurant"),
                    null,
                    selection,
                    selectionArgs,
                    null
            );
            if (cursor != null) {
                loadMarkers(cursor, points);
                cursor.close();
            }
            // Cruise is not filtered by city
            selectionArgs = new String[] { lang, "1" };
            // selectionArgs is reset so the city id from above is not passed along with the null
            // selection.
            cursor = getContext().getContentResolver().query(
                    DataContents.getAnyUri("Cruise"),
                    null,
                    null,
                    selectionArgs,
                    null
            );
            if (cursor != null) {
                loadMarkers(cursor, points);
                cursor.close();
            }
            // Center all points
            double[] latLong = LocationUtils.computeLatLngCenter(points);
            // The points list can be empty when no row had positive coordinates; the null check
            // covers the helper giving no center.
            if (latLong != null) {
                latCenter = new LatLng(latLong[0], latLong[1]);
            }
        }
        return latCenter;
    }

    /**
     * Walks every row by absolute position and adds a marker and a point only when both latitude
     * and longitude are above 0. A missing longitude column leaves 0.0, so that row is skipped;
     * for example latitude 21.9 with longitude 96.1 is kept, while latitude 21.9 with longitude -1
     * is dropped. Missing title or category columns fall back to empty strings.
     */
    protected void loadMarkers(Cursor cursor, List<double[]> points) {
        if ((cursor != null) && cursor.moveToFirst()) {
            for (int i = 0; i < cursor.getCount(); i++) {
                if (cursor.moveToPosition(i)) {
                    // Latitude and Longitude
                    int idxLatitude = cursor.getColumnIndex("latitude");
                    if (idxLatitude > -1) {
                        double valLatitude = cursor.getDouble(idxLatitude);
                        int idxLongitude = cursor.getColumnIndex("longitude");
                        double valLongitude = 0.0;
                        if (idxLongitude > -1) {
                            valLongitude = cursor.getDouble(idxLongitude);
                        }
                        // title
                        String valTitle = "";
                        int idxTitle = cursor.getColumnIndex("title");
                        if (idxTitle > -1) {
                            valTitle = cursor.getString(idxTitle);
                        }
                        // category
                        String valCategory = "";
                        int idxCategory = cursor.getColumnIndex("category");
                        if (idxCategory > -1) {
                            valCategory = cursor.getString(idxCategory);
                        }
                        int iconRes = getMarkerIcon(valCategory);
                        if ((valLatitude > 0) && (valLongitude > 0)) {
                            LatLng latLng = new LatLng(valLatitude, valLongitude);
                            points.add(new double[] { valLatitude, valLongitude });
                            addMarker(latLng, valTitle, valCategory, iconRes);
                        }
                    }
                }
            }
        }
    }

    protected Marker addMarker(LatLng latLng, String title, String category, int iconRes) {
        if ((mMap != null) && (latLng != null)) {
            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.position(latLng);
            // The title is passed through Common.getTranslatedText before display; the category,
            // if there is one, becomes the snippet shown under it.
            markerOptions.title(Common.getTranslatedText(getContext(), title));
            // category as snippet
            if (!TextUtils.isEmpty(category)) {
                markerOptions.snippet(category);
            }
            // icon
            if (iconRes == 0) {
                // A zero resource id means there is no drawable, so the default azure pin is used
                // instead.
                markerOptions.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE));
            } else {
                markerOptions.icon(BitmapDescriptorFactory.fromResource(iconRes));
            }
            return mMap.addMarker(markerOptions);
        }
        return null;
    }

    private int getMarkerIcon(String category) {
        if (!TextUtils.isEmpty(category)) {
            // Matching is case-insensitive through toLowerCase but otherwise exact; for example
            // "Guest House" maps to the hotel icon, while "Hotels" gets the default place icon.
            String catVal = category.toLowerCase();

            // check
            if (catVal.equals("library")) {
                return R.drawable.ic_map_library;
            } else if (catVal.equals("shop")) {
                return R.drawable.ic_map_store;
            } else if (catVal.equals("bank")) {
                return R.drawable.ic_map_bank;
            } else if (catVal.equals("pagoda")) {
                return R.drawable.ic_map_pagoda;
            } else if (catVal.equals("hotel") || catVal.equals("guest house") || catVal.equals("motel")) {
                return R.drawable.ic_map_hotel;
            } else if (catVal.equals("restaurant")) {
                return R.drawable.ic_map_restaurant;
            } else if (catVal.equals("photo tip")) {
                // "photo tip", "to photograph" and "attraction" share the photo icon, and "jetty"
                // uses the same icon as the default.
                return R.drawable.ic_map_photo;
            } else if (catVal.equals("to photograph")) {
                return R.drawable.ic_map_photo;
            } else if (catVal.equals("attraction")) {
                return R.drawable.ic_map_photo;
            } else if (catVal.equals("cruise")) {
                return R.drawable.ic_map_cruise;
            } else if (catVal.equals("jetty")) {
                return R.drawable.ic_map_place;
            }
        }

        // default
        return R.drawable.ic_map_place;
    }

    //
    // Events
    //
    private void performShowSettings() {
        Intent intent = new Intent(MapGuideActivity.this, SettingsActivity.class);
        startActivity(intent);
    }
}
