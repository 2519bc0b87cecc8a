/*
 * Wraps the Facebook SDK for one Activity: it logs in with read or publish permissions, sends
 * Graph requests for the user profile, a feed or photo post and an Open Graph check-in, and opens
 * the share dialog. Login and share results arrive through the one CallbackManager held here, so
 * the host Activity must pass its onActivityResult calls to this object or no login or share
 * callback fires. Graph results are handed to the caller's callback when each request completes,
 * and the check-in chains two POSTs: it creates a place object first, then posts a check-in
 * against that object's id. Utility methods read keys from manifest meta-data and fetch a static
 * map image synchronously.
 */
package com.rentera.letstrip.helper;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.Volley;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.maps.model.LatLng;
import com.s16.volley.ByteArrayRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookManager {
    protected static final String TAG = FacebookManager.class.getSimpleName();

    /**
     * Activity used as the Context for manifest lookups and Volley, and as the host from which
     * login and the share dialog are launched.
     */
    private Activity mContext;

    /**
     * Created once per instance and shared by every login and share registration below, so results
     * only reach them through this instance's onActivityResult.
     */
    private CallbackManager mCallbackManager;

    /**
     * Graph edge for text-only posts in newPostRequest.
     */
    protected static final String FEED_GRAPH_PATH = "me/feed";

    /**
     * Graph edge for photo uploads in newPostRequest, where the status becomes the caption.
     */
    protected static final String PHOTO_GRAPH_PATH = "me/photos";

    protected static final String CHECKIN_GRAPH_PATH = "me/checkins";

    protected static final String CUSTOM_CHECKIN_GRAPH_PATH = "me/letstrip:check";

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    /// facebook sdk initialize ///////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////////
    public static void sdkInitialize(Application application) {
        // Static and given the Application, so it can run once at process start, before any
        // FacebookManager creates its CallbackManager; activateApp then starts app-event logging
        // for this application.
        FacebookSdk.sdkInitialize(application.getApplicationContext());
        AppEventsLogger.activateApp(application);
    }

    /**
     * Each instance owns a fresh CallbackManager, so the instance that starts a login or share
     * must also be the one that receives the Activity result.
     */
    public FacebookManager(Activity context) {
        mContext = context;
        mCallbackManager = CallbackManager.Factory.create();
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    /// toolkit ///////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////////
    protected Context getContext() {
        return mContext;
    }

    /**
     * Reads the app id from the manifest meta-data key com.facebook.sdk.ApplicationId; returns
     * null when the package lookup fails or when the meta-data block or the key is absent.
     */
    protected String getFacebookAppId() {
        PackageManager pm = getContext().getPackageManager();
        ApplicationInfo ai = null;
        try {
            // GET_META_DATA is needed here, otherwise ai.metaData is not filled in and the lookup
            // below finds nothing.
            ai = pm.getApplicationInfo(getContext().getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        String appID = null;
        if (ai != null && ai.metaData != null) {
            appID = ai.metaData.getString("com.facebook.sdk.ApplicationId");
        }

        return appID;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    /// handle login/share ////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Forwards activity results to the Facebook callback manager
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Must be called from the host Activity's onActivityResult; without it the login, check-in
        // login and share callbacks registered by this class never run.
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    public void login(final FacebookLoginCallback callback) {
        // Default read permissions: public profile, friends list and email.
        login(Arrays.asList("public_profile", "user_friends", "email"), callback);
    }

    public void login(Collection<String> permissions, final FacebookLoginCallback callback) {
        // Adapts the SDK callback to the caller's interface; each branch checks for null, so a
        // null callback just drops the result.
        FacebookCallback<LoginResult> fbCallback = new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                if (callback != null) {
                    callback.onSuccess(loginResult);
                }
            }

            @Override
            public void onCancel() {
                if (callback != null) {
                    callback.onCancel();
                }
            }

            @Override
            public void onError(FacebookException e) {
                if (callback != null) {
                    callback.onError(e);
                }
            }
        };

        // The adapter is registered on the shared LoginManager before login starts, so the result
        // delivered later through onActivityResult reaches it.
        LoginManager.getInstance().registerCallback(mCallbackManager, fbCallback);

        try {
            // An exception thrown while starting login is only printed, so in that case the caller
            // gets no onError.
            LoginManager.getInstance().logInWithReadPermissions(mContext, permissions);
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    /// handle request ////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Retrieves the user data from facebook for the current log/in user
     *
     * @param loginResult
     * @param callback
     */
    public void newUserDataRequest(LoginResult loginResult, final FacebookGraphCallback callback) {
        Bundle params = new Bundle();
        // Limits the me request to these six fields, which then appear in the JSON of the
        // GraphResponse passed to callback.onSuccess.
        params.putString("fields", "id,name,first_name,last_name,email,gender");

        newMeRequest(loginResult, params, callback);
    }

    /**
     * Retrieves the user data from facebook for the current log/in user
     *
     * @param loginResult
     * @param params
     * @param callback
     */
    public void newMeRequest(LoginResult loginResult, Bundle params, final FacebookGraphCallback callback) {
        // A null loginResult sends nothing and never calls back.
        if (loginResult != null) {
            GraphRequest.GraphJSONObjectCallback requestCallback = new GraphRequest.GraphJSONObjectCallback() {
                @Override
                public void onCompleted(JSONObject object, GraphResponse response) {
                    Log.i(TAG, "performFacebookLoginSuccess = " + response.getRawResponse());

                    // Only onSuccess is called here; a failed request also arrives as a
                    // GraphResponse, and the callback must inspect it for an error.
                    if (callback != null) {
                        callback.onSuccess(response);
                    }
                }
            };

            GraphRequest graphRequest = GraphRequest.newMeRequest(loginResult.getAccessToken(), requestCallback);
            // A null params argument is replaced by an empty Bundle, so no extra fields are
            // requested.
            if (params != null) {
                graphRequest.setParameters(params);
            } else {
                graphRequest.setParameters(new Bundle());
            }
            graphRequest.executeAsync();
        }
    }

    /**
     * Post status to facebook
     *
     * @param loginResult
     * @param status
     * @param photoFileUri
     * @param callback
     */
    public void newPostRequest(LoginResult loginResult, String status, Uri photoFileUri, final FacebookGraphCallback callback) {
        // A null loginResult sends nothing and never calls back.
        if (loginResult != null) {
            GraphRequest.Callback requestCallback = new GraphRequest.Callback() {
                @Override
                public void onCompleted(GraphResponse response) {
                    // A null response is dropped; failures reach onSuccess inside the response
                    // rather than onError.
                    if (callback != null && response != null) {
                        callback.onSuccess(response);
                    }
                }
            };

            GraphRequest request = null;

            Bundle param = new Bundle();

            // With a photo, the image is uploaded to me/photos with the status as caption; a
            // FileNotFoundException leaves request null, so nothing is sent and the callback is
            // never called.
            if (photoFileUri != null) {
                try {
                    request = GraphRequest.newUploadPhotoRequest(loginResult.getAccessToken(), PHOTO_GRAPH_PATH, photoFileUri, status, param, requestCallback);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            } else {
                // Without a photo, the status goes as the message parameter of a POST to me/feed.
                request = GraphRequest.newPostRequest(loginResult.getAccessToken(), FEED_GRAPH_PATH, null, requestCallback);
                param.putString("message", status);
                request.setParameters(param);
            }

            if (request != null) {
                request.executeAsync();
            }
        }
    }

    /**
     * Logs in with publish permission, then checks in at the given location
     *
     * @param title
     * @param status
     * @param location
     * @param callback
     */
    public void newCheckInRequest(final String title, final String status, final LatLng location, final FacebookGraphCallback callback) {
        // Logs in with publish permission first; on success the overload below sends the check-in
        // using the token from that login.
        FacebookCallback<LoginResult> fbCallback = new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                Log.i(TAG, "newCheckInRequest.loginSuccess");

                newCheckInRequest(loginResult, title, status, location, callback);
            }

            // Cancel and error from the login step reach the caller as onCancel and onError; they
            // are the only paths here that call them.
            @Override
            public void onCancel() {
                if (callback != null) {
                    callback.onCancel();
                }
            }

            @Override
            public void onError(FacebookException e) {
                if (callback != null) {
                    callback.onError(e);
                }
            }
        };

        // Registered before login starts, like in login, so the login result delivered through
        // onActivityResult reaches this adapter.
        LoginManager.getInstance().registerCallback(mCallbackManager, fbCallback);

        try {
            // Starting login can throw; that is only printed, and the caller then hears nothing.
            LoginManager.getInstance().logInWithPublishPermissions(mContext, Arrays.asList("publish_actions"));
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }

    /**
     * Sends two chained POSTs with the same token: first an Open Graph place object holding title
     * and coordinates, then a check-in action whose location is that object's id. Both steps can
     * end in requestCallback, so the caller hears once, from whichever step ends the chain; a null
     * loginResult sends nothing.
     */
    public void newCheckInRequest(LoginResult loginResult, final String title, final String status, final LatLng location, final FacebookGraphCallback callback) {
        if (loginResult != null) {
            // Held final so both nested callbacks can reuse the token for the second request.
            final AccessToken accessToken = loginResult.getAccessToken();

            final GraphRequest.Callback requestCallback = new GraphRequest.Callback() {
                @Override
                public void onCompleted(GraphResponse response) {
                    Log.i(TAG, "newCheckInRequest.CheckInSuccess");

                    if (callback != null && response != null) {
                        callback.onSuccess(response);
                    }
                }
            };

            // create object

            Bundle objectParams = new Bundle();
            // location must be non-null here; e.g. latitude 16.8 and longitude 96.1 give
            // 'place:location:latitude': '16.8' and 'place:location:longitude': '96.1' in the
            // object string.
            String jsonStr = "{'og:title': '" + title + "','og:type': 'lets_trip_app:checkinlocation','og:description': '','fb:app_id': 'YOUR_FACEBOOK_APP_ID','place:location:latitude': '" + location.latitude + "','place:location:longitude': '" + location.longitude + "'}";
            objectParams.putString("object", jsonStr);

            GraphRequest graphRequest = new GraphRequest(
                    accessToken,
                        "me/objects/lets_trip_app:checkinlocation",
                            objectParams,
                        HttpMethod.POST,
                        new GraphRequest.Callback() {
                            public void onCompleted(GraphResponse response) {
                                if (response != null) {
                                    Log.i(TAG, "newCheckInRequest.objectCreateSuccess.response = " + response.getRawResponse());
                                    JSONObject jsObj = response.getJSONObject();
                                    if (jsObj == null) {
                                        // An error response has no object: it goes to the
                                        // callback and no check-in is posted.
                                        requestCallback.onCompleted(response);
                                        return;
                                    }
                                    // If the response object has no id, placeId stays empty and
                                    // the check-in below is still posted with an empty location.
                                    String placeId = "";
                                    try {
                                        placeId = jsObj.getString("id");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    String newStatus = status;
                                    // Title spaces become underscores in a hashtag; e.g. status
                                    // "Fun" and title "Inle Lake" give "Fun  ― at #Inle_Lake."; an
                                    // empty or null title leaves the status unchanged.
                                    if (!TextUtils.isEmpty(title)) {
                                        newStatus = newStatus + "  ― at #" + title.replaceAll(" ", "_") + ".";
                                    }

                                    // create checkin
                                    Bundle bundle = new Bundle();
                                    bundle.putString("location", placeId);
                                    bundle.putString("message", newStatus);
                                    bundle.putBoolean("fb:explicitly_shared", true);

                                    // The second request posts the check-in action to the user and
                                    // reports its response straight to requestCallback.
                                    GraphRequest feedRequest = new GraphRequest(
                                            accessToken,
                                                "me/lets_trip_app:checkin",
                                                bundle,
                                            HttpMethod.POST,
                                            requestCallback
                                    );
                                    feedRequest.executeAsync();
                                }
                            }
                    }
            );
            graphRequest.executeAsync();
        }
    }

    /**
     * method to share a link content or a list of image to facebook
     *
     * @param loginResult
     * @param title
     * @param description
     * @param imgUris
     * @param callback
     */
    public void shareCheckIn(LoginResult loginResult, String title, String description, List<Uri> imgUris, final FacebookShareCallback callback) {
        // A null loginResult shows nothing; beyond this check the login result is not used.
        if (loginResult != null) {
            FacebookCallback<Sharer.Result> fbCallback = new FacebookCallback<Sharer.Result>() {
                @Override
                public void onSuccess(Sharer.Result result) {
                    if (callback != null) {
                        callback.onSuccess(result);
                    }
                }

                @Override
                public void onCancel() {
                    if (callback != null) {
                        callback.onCancel();
                    }
                }

                @Override
                public void onError(FacebookException e) {
                    if (callback != null) {
                        callback.onError(e);
                    }
                }
            };

            ShareDialog shareDialog = new ShareDialog(mContext);
            // The share result comes back through onActivityResult, so the host must forward it
            // for callback to fire.
            shareDialog.registerCallback(mCallbackManager, fbCallback);

            // Two or more images are shared as photo content, each with description as caption,
            // and title is not used; zero or one image falls through to link content.
            if (imgUris != null && imgUris.size() > 1) {
                List<SharePhoto> photos = new ArrayList<SharePhoto>();
                SharePhoto.Builder builder;
                for (Uri uri : imgUris) {
                    builder = new SharePhoto.Builder();
                    builder.setImageUrl(uri);
                    builder.setCaption(description);
                    photos.add(builder.build());
                }

                // create object from builder
                SharePhotoContent content = new SharePhotoContent.Builder()
                        .addPhotos(photos)
                        .build();

                // show dialog
                if (ShareDialog.canShow(SharePhotoContent.class)) {
                    // If the dialog cannot show photo content, nothing is shown and callback is
                    // never called.
                    shareDialog.show(content);
                }
            } else { // post normal link
                ShareLinkContent.Builder builder = new ShareLinkContent.Builder();
                builder.setContentTitle(title);
                builder.setContentDescription(description);

                // Exactly one image becomes the link preview image; with none, only title and
                // description are set.
                if (imgUris != null && imgUris.size() == 1) {
                    builder.setImageUrl(imgUris.get(0));
                }

                // show dialog
                if (ShareDialog.canShow(ShareLinkContent.class)) {
                    // As above, if link content cannot be shown, nothing happens and callback is
                    // never called.
                    shareDialog.show(builder.build());
                }
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    /// utils /////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////////
    public Bitmap getGoogleMapThumbnail(double lati, double longi) {
        // Blocks on future.get until the download ends, so it must run off the main thread; Volley
        // delivers responses on the main thread, which would then wait on itself. Returns null on
        // any failure.
        String URL = "http://maps.google.com/maps/api/staticmap";

        Uri.Builder uriBuilder = Uri.parse(URL).buildUpon();

        // Without a key the URL goes out with no key parameter.
        String apiKey = getMapApiKey();

        if (apiKey != null) {
            uriBuilder.appendQueryParameter("key", apiKey);
        }

        // Fixed view: zoom level 15 and a 300 by 200 pixel image.
        uriBuilder.appendQueryParameter("zoom", "15");
        uriBuilder.appendQueryParameter("size", "300x200");
        uriBuilder.appendQueryParameter("sensor", "false");

        // Locale.US keeps a decimal point in the output; e.g. 16.8, 96.15 formats as
        // "16.800000,96.150000".
        String centerValue = String.format(Locale.US, "%f,%f", lati, longi);
        uriBuilder.appendQueryParameter("center", centerValue);

        // The marker value has the form "color:red|<center>"; appendQueryParameter URL-encodes it.
        uriBuilder.appendQueryParameter("markers", "color:red|" + centerValue);

        Bitmap result = null;

        // The future is both the success and the error listener, so get() returns the bytes or
        // throws ExecutionException.
        RequestFuture<byte[]> future = RequestFuture.newFuture();

        ByteArrayRequest request = new ByteArrayRequest(
                Request.Method.GET,
                uriBuilder.build().toString(),
                null,
                future,
                future
        );
        // A new RequestQueue is created on every call and stopped once its request has finished.
        RequestQueue requestQueue = Volley.newRequestQueue(getContext());
        requestQueue.add(request);

        try {
            // An ExecutionException or interrupt leaves result null; decodeByteArray also returns
            // null when the bytes are not a decodable image.
            byte[] resultObj = future.get();
            result = BitmapFactory.decodeByteArray(resultObj, 0, resultObj.length);
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        requestQueue.stop();

        return result;
    }

    /**
     * Tries the maps.v2 key first and falls back to the geo key when the first is missing or
     * empty; returns null if neither is set or the lookup fails.
     */
    private String getMapApiKey() {
        PackageManager pm = getContext().getPackageManager();
        ApplicationInfo ai = null;
        try {
            ai = pm.getApplicationInfo(getContext().getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        String apiKey = null;
        if (ai != null && ai.metaData != null) {
            apiKey = ai.metaData.getString("com.google.android.maps.v2.API_KEY");

            if (TextUtils.isEmpty(apiKey)) {
                apiKey = ai.metaData.getString("com.google.android.geo.API_KEY");
            }
        }

        return apiKey;
    }

    /**
     * Treats the Uri's string form as a file path; returns null for a null Uri or a missing,
     * unreadable or empty file. If opening or reading fails, the bytes read so far are returned,
     * which may be an empty array.
     */
    protected byte[] fileToBytes(Uri uri) {
        byte[] result = null;

        if (uri != null) {
            File file = new File(uri.toString());
            if (file.exists() && file.canRead() && file.length() > 0) {
                ByteArrayOutputStream out = null;
                InputStream in = null;

                try {
                    // Reads in 4096-byte chunks until read returns -1.
                    byte[] buf = new byte[4096];

                    out = new ByteArrayOutputStream();

                    in = new FileInputStream(file);

                    int count;
                    while ((count = in.read(buf)) != -1) {
                        out.write(buf, 0, count);
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // Closing a ByteArrayOutputStream keeps its bytes, so toByteArray below still
                    // works after the finally block.
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException e) {
                            // ignore
                        }
                    }

                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                            // ignore
                        }
                    }
                }

                result = out.toByteArray();
            }
        }

        return result;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    /// callbacks /////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////////

    public interface ResultCallback<RESULT> {
        /**
         * Common three-outcome shape for login, Graph and share results; the three interfaces
         * below fix RESULT to each SDK result type.
         */
        void onSuccess(RESULT result);

        void onCancel();

        void onError(FacebookException exception);
    }

    public interface FacebookLoginCallback extends ResultCallback<LoginResult> {

    }

    /**
     * Graph requests here report failures inside the GraphResponse given to onSuccess; onCancel
     * and onError come only from the login step of newCheckInRequest.
     */
    public interface FacebookGraphCallback extends ResultCallback<GraphResponse> {

    }

    /**
     * Filled from the ShareDialog registration in shareCheckIn.
     */
    public interface FacebookShareCallback extends ResultCallback<Sharer.Result> {

    }
}
