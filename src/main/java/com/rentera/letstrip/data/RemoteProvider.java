/*
 * Exposes a remote JSON web service through the Android ContentProvider interface. Each query,
 * insert, update, delete or call turns its arguments into string parameters and POSTs them to one
 * service URL, sending the content URI's method segment as the method name. Every request builds
 * its own Volley queue, blocks on a RequestFuture until the reply or an error arrives, then stops
 * the queue, so callers wait for the full network round trip. Replies are read through
 * getJsonValue and getJsonCursor, which both look inside a "d" member first. The upload call can
 * copy a file under a new name, sends it as a multipart request and returns the stored path the
 * service reports.
 */
package com.rentera.letstrip.data;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.Volley;
import com.rentera.letstrip.Common;
import com.rentera.letstrip.Constants;
import com.s16.data.JSONArrayCursor;
import com.s16.volley.MapJsonRequest;
import com.s16.volley.MultiPartRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Declares no instance fields; shared state is only the static matcher and constants, and each
 * operation works on its own locals.
 */
public class RemoteProvider extends ContentProvider {

    protected static final String TAG = RemoteProvider.class.getSimpleName();

    public static final String SCHEME = "content://";
    /**
     * Authority matched by sURIMatcher; URIs built with getUri or getUriBuilder share this prefix,
     * so they resolve to this provider.
     */
    public static final String AUTHORITY = "com.rentera.letstrip.sync.PROVIDER";
    public static final Uri CONTENT_URI = Uri.parse(SCHEME + AUTHORITY);

    public static final String METHOD_UPLOAD           = "upload";

    /**
     * Keys prefixed with two underscores carry the standard ContentProvider arguments in the POST
     * body. They share one map with caller keys, so a URI query parameter of the same name, put
     * later, replaces the value.
     */
    public static final String REMOTE_METHOD_KEY       = "__method";
    /**
     * Reply key read as an Integer by insert, update, delete and generic calls.
     */
    public static final String REMOTE_RESULT_KEY        = "result";
    /**
     * Bundle key under which the upload call returns the path from the service reply.
     */
    public static final String REMOTE_RESULT_URL_KEY       = "url";
    public static final String REMOTE_PROJECTION_KEY   = "__projection";
    public static final String REMOTE_SELECTION_KEY    = "__selection";
    public static final String REMOTE_SELECTION_ARGS_KEY = "__selectionArgs";
    public static final String REMOTE_SORT_ORDER_KEY   = "__sortOrder";
    public static final String REMOTE_ID_KEY           = "__id";
    public static final String REMOTE_LAST_UPDATE_KEY  = "__modified_date";
    public static final String REMOTE_SEARCH_KEY       = "__search";
    /**
     * JSON reply key that uploadFile reads as the stored file's path.
     */
    public static final String REMOTE_FILE_PATH_KEY       = "filepath";

    /**
     * Extras key for the name the file should be uploaded under; it is also used as the file path
     * when no file extra is given.
     */
    public static final String UPLOAD_FILE_NAME_KEY       = "uploadFileName";
    /**
     * Extras key holding either a parcelable Uri or a plain path string.
     */
    public static final String UPLOAD_FILE_KEY       = "uploadFile";

    // Uri matcher for matching/parsing Uri's that are handled by this provider
    public static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        // Code 1 matches exactly one path segment of any text, such as CONTENT_URI/items, which is
        // taken as the method name. Code 2 matches a segment followed by a numeric one, such as
        // items/42, giving method items and id 42.
        sURIMatcher.addURI(AUTHORITY, "*", 1);
        sURIMatcher.addURI(AUTHORITY, "*/#", 2);
    }

    /**
     * With a null or empty method name the builder starts at the bare authority URI. That URI
     * matches neither code, so query returns null and the other operations send nothing.
     */
    public static Uri.Builder getUriBuilder(String methodName) {
        return !TextUtils.isEmpty(methodName) ? CONTENT_URI.buildUpon().appendPath(methodName) : CONTENT_URI.buildUpon();
    }

    /**
     * Same rule as getUriBuilder, but returns a finished URI.
     */
    public static Uri getUri(String methodName) {
        return !TextUtils.isEmpty(methodName) ? CONTENT_URI.buildUpon().appendPath(methodName).build() : CONTENT_URI;
    }

    @Override
    public boolean onCreate() {

        // Nothing is set up here; request queues are created per operation instead.
        return true;
    }

    @Nullable
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The matched code decides where the method name and optional id come from. Any other URI
        // leaves apiName null, skips the request and yields a null cursor.
        int matchId = sURIMatcher.match(uri);
        JSONObject resultObj = null;
        String apiName = null;
        long id = -1;

        if (matchId == 1) {
            apiName = uri.getLastPathSegment();
        } else if (matchId == 2) {
            // method name is the segment before the id
            id = ContentUris.parseId(uri);
            // For items/42 the segments are [items, 42], so the second-to-last entry is the method
            // name.
            List<String> pathSegs = uri.getPathSegments();
            if (pathSegs != null && pathSegs.size() > 1)
                apiName = pathSegs.get(pathSegs.size() - 2);
        }

        Log.i(TAG, "uri=" + uri + ", matchId=" + matchId + ", method=" + apiName);

        if (apiName != null) {
            Map<String, String> parameters = new HashMap<>();
            parameters.put(REMOTE_METHOD_KEY, apiName);
            // -1 marks that the URI carried no id; code 2 only matches a numeric last segment, so
            // parseId gives a real value there.
            if (id > -1)
                parameters.put(REMOTE_ID_KEY, "" + id);

            if (projection != null) {
                try {
                    // Projection is sent as a JSON array string, e.g. {"a","b"} becomes ["a","b"].
                    JSONArray columns = new JSONArray();
                    for (String column : projection)
                        columns.put(column);
                    parameters.put(REMOTE_PROJECTION_KEY, columns.toString());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            if (selection != null) {
                parameters.put(REMOTE_SELECTION_KEY, selection);
                // Selection arguments are sent only together with a selection; args given with a
                // null selection are dropped.
                if (selectionArgs != null) {
                    try {
                        JSONArray selectionArgsArray = new JSONArray();
                        for (String selectionArg : selectionArgs)
                            selectionArgsArray.put(selectionArg);
                        parameters.put(REMOTE_SELECTION_ARGS_KEY, selectionArgsArray.toString());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }

            if (sortOrder != null) parameters.put(REMOTE_SORT_ORDER_KEY, sortOrder);

            // URI query parameters are copied in after the standard keys, so they replace any
            // entry with the same name. getServiceUrl also appends them to the request URL.
            Set<String> queryParams = uri.getQueryParameterNames();
            if (queryParams != null) {
                for (String key : queryParams) {
                    parameters.put(key, uri.getQueryParameter(key));
                }
            }

            Log.i(TAG, "uri=" + uri);
            Uri serviceUrl = getServiceUrl(uri);
            // A fresh queue per call is stopped once the response arrives, so no queue outlives
            // its request.
            RequestQueue requestQueue = Volley.newRequestQueue(getContext());
            // The future serves as both success and error listener. get() blocks until one of them
            // fires, and an ExecutionException leaves resultObj null.
            RequestFuture<JSONObject> future = RequestFuture.newFuture();
            MapJsonRequest request = new MapJsonRequest(Request.Method.POST, serviceUrl.toString(), parameters, future, future);
            requestQueue.add(request);
            try {
                resultObj = future.get();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }
            requestQueue.stop();
        }

        // A null reply, or one without a usable "d" member, gives a null cursor.
        return getJsonCursor(resultObj);
    }

    @Nullable
    @Override
    public String getType(Uri uri) {
        // Code 1 (method only) reports the directory cursor type and code 2 (method plus id) the
        // item type; other URIs get null.
        int matchId = sURIMatcher.match(uri);
        String type = null;

        switch (matchId) {
            case 1:
                type = ContentResolver.CURSOR_DIR_BASE_TYPE;
                break;
            case 2:
                type = ContentResolver.CURSOR_ITEM_BASE_TYPE;
                break;
        }

        return type;
    }

    @Nullable
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Only the one-segment form is accepted; an id URI or an unmatched URI returns null
        // without sending a request.
        int matchId = sURIMatcher.match(uri);
        JSONObject resultObj = null;

        if (matchId == 1) {
            String apiName = uri.getLastPathSegment();
            if (apiName != null) {
                Map<String, String> parameters = new HashMap<>();
                parameters.put(REMOTE_METHOD_KEY, apiName);

                if (values != null) {
                    // Each value is sent as its string form from getAsString.
                    Set<String> keys = values.keySet();
                    for (String key : keys) {
                        parameters.put(key, values.getAsString(key));
                    }
                }

                Set<String> queryParams = uri.getQueryParameterNames();
                if (queryParams != null) {
                    for (String key : queryParams)
                        parameters.put(key, uri.getQueryParameter(key));
                }

                Uri serviceUrl = getServiceUrl(uri);
                RequestQueue requestQueue = Volley.newRequestQueue(getContext());
                RequestFuture<JSONObject> future = RequestFuture.newFuture();
                MapJsonRequest request = new MapJsonRequest(Request.Method.POST, serviceUrl.toString(), parameters, future, future);
                requestQueue.add(request);
                try {
                    resultObj = future.get();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                }
                requestQueue.stop();

                if (resultObj != null) {
                    long id = -1;
                    // The result read from the reply, or from its "d" object, is taken as the new
                    // row id; when it is absent the id stays -1.
                    Integer result = getJsonValue(resultObj, REMOTE_RESULT_KEY, Integer.class);
                    if (result != null) id = result;

                    // The new URI appends the id to the bare authority, not to the method path,
                    // e.g. result 17 gives CONTENT_URI/17. Observers of that URI are notified.
                    Uri newUri = ContentUris.withAppendedId(CONTENT_URI, id);
                    getContext().getContentResolver().notifyChange(newUri, null);

                    return newUri;
                }
            }
        }

        // Null when the URI did not match, the request failed or the reply held no JSON.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Same single-segment rule as insert. Only the URI query parameters go along with the
        // method name; selection and selectionArgs are not sent.
        int matchId = sURIMatcher.match(uri);
        JSONObject resultObj = null;

        if (matchId == 1) {
            String apiName = uri.getLastPathSegment();
            if (apiName != null) {
                Map<String, String> parameters = new HashMap<>();
                parameters.put(REMOTE_METHOD_KEY, apiName);

                Set<String> queryParams = uri.getQueryParameterNames();
                if (queryParams != null) {
                    for (String key : queryParams)
                        parameters.put(key, uri.getQueryParameter(key));
                }

                Uri serviceUrl = getServiceUrl(uri);
                RequestFuture<JSONObject> future = RequestFuture.newFuture();
                RequestQueue requestQueue = Volley.newRequestQueue(getContext());
                MapJsonRequest request = new MapJsonRequest(Request.Method.POST, serviceUrl.toString(), parameters, future, future);
                requestQueue.add(request);

                try {
                    resultObj = future.get();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                }
                requestQueue.stop();

                if (resultObj != null) {
                    int result = -1;
                    // The reply's result becomes the deleted count. It is -1 when the reply has no
                    // readable result, and 0 when no reply came back.
                    Integer value = getJsonValue(resultObj, REMOTE_RESULT_KEY, Integer.class);
                    if (value != null) result = value;

                    // Observers of the calling URI are told of the change even when the result is
                    // -1.
                    getContext().getContentResolver().notifyChange(uri, null);

                    return result;
                }
            }
        }

        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int matchId = sURIMatcher.match(uri);
        JSONObject resultObj = null;

        if (matchId == 1) {
            String apiName = uri.getLastPathSegment();
            if (apiName != null) {
                Map<String, String> parameters = new HashMap<>();
                parameters.put(REMOTE_METHOD_KEY, apiName);

                if (values != null) {
                    Set<String> keys = values.keySet();
                    for (String key : keys) {
                        parameters.put(key, values.getAsString(key));
                    }
                }

                // Selection is always put, even when null, while query skips a null selection.
                parameters.put(REMOTE_SELECTION_KEY, selection);
                if (selectionArgs != null) {
                    try {
                        JSONArray selectionArgsArray = new JSONArray();
                        for (String selectionArg : selectionArgs)
                            selectionArgsArray.put(selectionArg);
                        // A JSONException here leaves the args key unset.
                        parameters.put(REMOTE_SELECTION_ARGS_KEY, selectionArgsArray.toString(0));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else
                    parameters.put(REMOTE_SELECTION_ARGS_KEY, "");

                Set<String> queryParams = uri.getQueryParameterNames();
                if (queryParams != null) {
                    for (String key : queryParams)
                        parameters.put(key, uri.getQueryParameter(key));
                }

                Uri serviceUrl = getServiceUrl(uri);
                RequestFuture<JSONObject> future = RequestFuture.newFuture();
                RequestQueue requestQueue = Volley.newRequestQueue(getContext());
                MapJsonRequest request = new MapJsonRequest(Request.Method.POST, serviceUrl.toString(), parameters, future, future);
                requestQueue.add(request);

                try {
                    resultObj = future.get();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                }
                requestQueue.stop();

                if (resultObj != null) {
                    int result = -1;
                    Integer value = getJsonValue(resultObj, REMOTE_RESULT_KEY, Integer.class);
                    // Same result mapping as delete: the reported count, -1 without one, 0 when
                    // there is no reply.
                    if (value != null) result = value;

                    getContext().getContentResolver().notifyChange(uri, null);

                    return result;
                }
            }
        }

        return 0;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // In the upload path the file location comes from a Uri extra's path, otherwise from a
        // string extra under the same key, otherwise from the upload file name itself.
        if (METHOD_UPLOAD.equals(method)) {
            if (extras != null) {
                String uploadFileName = extras.getString(UPLOAD_FILE_NAME_KEY);

                Uri uploadFileUri = null;
                try {
                    // If the extra is some other parcelable the cast fails, and the string lookup
                    // below is tried instead.
                    uploadFileUri = (Uri) extras.getParcelable(UPLOAD_FILE_KEY);
                } catch (ClassCastException ex) {
                }

                String filePath;
                if (uploadFileUri != null)
                    filePath = uploadFileUri.getPath();
                else {
                    filePath = extras.getString(UPLOAD_FILE_KEY);
                    if (TextUtils.isEmpty(filePath)) {
                        filePath = uploadFileName;
                    }
                }

                Map<String, String> parameters = new HashMap<>();
                // Every extra, including the file entries, is sent as a text part through
                // String.valueOf, so a null value becomes "null".
                Set<String> keys = extras.keySet();
                for (String key : keys) {
                    parameters.put(key, String.valueOf(extras.get(key)));
                }

                // Uploads go to the service URL constant, whatever the method arguments.
                String url = uploadFile(Uri.parse(Constants.HTTP_SERVICE_URL), filePath, uploadFileName, parameters);
                if (!TextUtils.isEmpty(url)) {
                    // The caller's own extras bundle is returned with the reported url added to
                    // it.
                    extras.putString(REMOTE_RESULT_URL_KEY, url);

                    return extras;
                }
            }
        } else if (!TextUtils.isEmpty(method)) {
            // Any other non-empty method name is forwarded with its non-null extras as string
            // parameters.
            Map<String, String> parameters = new HashMap<>();
            JSONObject resultObj = null;

            parameters.put(REMOTE_METHOD_KEY, method);

            if (extras != null) {
                Set<String> keys = extras.keySet();
                for (String key : keys) {
                    Object value = extras.get(key);
                    if (value != null) parameters.put(key, String.valueOf(value));
                }
            }

            // Unlike the URI-based operations, no query string is copied here; only the sig
            // parameter is added.
            Uri serviceUrl = buildUri(Constants.HTTP_SERVICE_URL);
            RequestFuture<JSONObject> future = RequestFuture.newFuture();
            RequestQueue requestQueue = Volley.newRequestQueue(getContext());
            MapJsonRequest request = new MapJsonRequest(Request.Method.POST, serviceUrl.toString(), parameters, future, future);
            requestQueue.add(request);
            try {
                resultObj = future.get();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }
            requestQueue.stop();

            if (resultObj != null) {
                Integer result = getJsonValue(resultObj, REMOTE_RESULT_KEY, Integer.class);

                Bundle resultBundle = new Bundle();
                // A missing result maps to -1 in the returned bundle.
                resultBundle.putInt(REMOTE_RESULT_KEY, result == null ? -1 : result);

                return resultBundle;
            }
        }

        // Reached for a null or empty method, an upload without extras, a failed upload or an
        // empty reply. The base ContentProvider.call returns null here.
        return super.call(method, arg, extras);
    }

    public String uploadFile(Uri serverUri, String filePath, String fileName,
                             Map<String, String> postParameters)
    {
        // Stays null when the server URI is null, the path is empty, the file is missing, the temp
        // folder is unavailable, the name resolves outside it, the copy fails or no JSON reply
        // comes back.
        String result = null;
        boolean remote = false;

        if (serverUri == null || TextUtils.isEmpty(filePath)) return result;

        File file = new File(filePath);
        if (file.exists()) {
            // upload under the requested name by copying to a temp file first
            if (!TextUtils.isEmpty(fileName) && !file.getName().equals(fileName)) {
                // Copying happens only when a name is given and differs from the file's own name,
                // e.g. photo.jpg uploaded as a.jpg is sent as tempFolder/a.jpg.
                File tmpFolder = Constants.getTempFolder(getContext());
                if (tmpFolder == null) return result;

                File tmpFile = new File(tmpFolder, fileName);
                // Names that resolve outside the temp folder, such as ../x, are rejected before
                // anything is written.
                if (!isInsideFolder(tmpFolder, tmpFile)) return result;
                if (copyFile(file, tmpFile))
                    file = tmpFile;
                else return result;
            }

            // Only http, https and ftp URIs are used as given; any other scheme falls back to the
            // service URL constant.
            remote = serverUri.getScheme().equalsIgnoreCase("http")
                    || serverUri.getScheme().equalsIgnoreCase("https")
                    || serverUri.getScheme().equalsIgnoreCase("ftp");

            String uploadUrl = remote ? serverUri.toString() : Constants.HTTP_SERVICE_URL;
            if (!remote) remote = true;

            if (remote) {
                JSONObject resultObj = null;

                Uri serviceUrl = buildUri(uploadUrl);
                RequestFuture<String> future = RequestFuture.newFuture();
                RequestQueue requestQueue = Volley.newRequestQueue(getContext());
                // The multipart request yields the response as raw text, so it is parsed into JSON
                // below.
                MultiPartRequest request = new MultiPartRequest(serviceUrl.toString(), future, future);
                if (file != null && file.exists())
                    request.addBinaryBody("uploaded_file", file);

                if (postParameters != null) {
                    for (String key : postParameters.keySet())
                        request.addTextBody(key, postParameters.get(key));
                }

                requestQueue.add(request);
                try {
                    String response = future.get();
                    Log.i(TAG, "uploadFile >>> " + uploadUrl + ", result = " + response);
                    // An empty response leaves resultObj null; a body that is not JSON raises a
                    // JSONException and also leaves it null.
                    if (!TextUtils.isEmpty(response))
                        resultObj = new JSONObject(response);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                requestQueue.stop();

                if (resultObj != null) {
                    // The stored path is read from the filepath key, looked up inside "d" first.
                    result = getJsonValue(resultObj, REMOTE_FILE_PATH_KEY, String.class);
                }
            }
        }

        return result;
    }

    private static boolean isInsideFolder(File folder, File file) {
        try {
            // Canonical paths resolve .. segments and symbolic links before the comparison.
            String base = folder.getCanonicalPath();
            // The trailing separator stops a sibling folder with a shared prefix from passing,
            // e.g. /data/tmp2/x checked against base /data/tmp.
            if (!base.endsWith(File.separator)) base += File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            e.printStackTrace();
            // Any error while resolving a path counts as outside.
            return false;
        }
    }

    private Uri buildUri(String url) {
        Uri.Builder uriBuilder = Uri.parse(url).buildUpon();

        // Every request URL carries the package signature as the sig query parameter.
        String sig = Common.getPackageSignature(getContext());
        uriBuilder.appendQueryParameter("sig", sig);

        return uriBuilder.build();
    }

    private Uri getServiceUrl(Uri uri) {
        String serviceUrl = Constants.HTTP_SERVICE_URL;

        // The content URI's query is appended raw, e.g. items?page=2 gives the service URL with
        // ?page=2, and buildUri then adds sig.
        if (uri != null && !TextUtils.isEmpty(uri.getQuery()))
            serviceUrl += "?" + uri.getQuery();

        Log.i(TAG, "serviceUrl=" + serviceUrl);

        return buildUri(serviceUrl);
    }

    /**
     * Turns a reply into a cursor: a "d" array is used as is, a "d" object becomes a one-element
     * array, and anything else gives null.
     */
    private JSONArrayCursor getJsonCursor(JSONObject resultObj) {
        if (resultObj != null) {
            JSONArray resultArray = null;
            JSONObject dObj;

            if (resultObj.has("d")) {
                try {
                    resultArray = resultObj.getJSONArray("d");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if (resultArray == null) {
                dObj = null;
                try {
                    // This also runs when "d" is missing; the JSONException is printed and dObj
                    // stays null.
                    dObj = resultObj.getJSONObject("d");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (dObj != null) {
                    resultArray = new JSONArray();
                    resultArray.put(dObj);
                }
            }

            if (resultArray != null)
                return new JSONArrayCursor(resultArray);
        }

        return null;
    }

    /**
     * Reads the key from the "d" object when that object holds it, and from the top level
     * otherwise; e.g. {"d":{"result":5}} and {"result":5} both give 5.
     */
    private <T> T getJsonValue(JSONObject jsonObj, String key, Class<T> tClass) {
        T result = null;

        if (jsonObj != null && key != null) {
            JSONObject paramObj = jsonObj;
            if (jsonObj.has("d")) {
                JSONObject dObj = null;
                try {
                    dObj = jsonObj.getJSONObject("d");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (dObj != null && dObj.has(key)) paramObj = dObj;
            }

            if (paramObj != null && paramObj.has(key)) {
                try {
                    try {
                        // Each supported wrapper type uses the matching typed getter; an
                        // unsupported class leaves the result null.
                        if (tClass.equals(String.class)) {
                            String response = paramObj.getString(key);
                            result = tClass.cast(response);
                        } else if (tClass.equals(Boolean.class)) {
                            boolean response = paramObj.getBoolean(key);
                            result = tClass.cast(response);
                        } else if (tClass.equals(Integer.class)) {
                            int response = paramObj.getInt(key);
                            result = tClass.cast(response);
                        } else if (tClass.equals(Long.class)) {
                            long response = paramObj.getLong(key);
                            result = tClass.cast(response);
                        } else if (tClass.equals(Float.class) || tClass.equals(Double.class)) {
                            double response = paramObj.getDouble(key);
                            result = tClass.cast(response);
                        }
                    } catch (JSONException ex) {
                        // For types other than String, a typed getter failure falls back to
                        // parsing a String value with the wrapper's valueOf. Other values, such as
                        // nested objects, leave the result null.
                        if (tClass.equals(String.class)) {
                            ex.printStackTrace();
                        } else {
                            // value may be sent as a string, parse it instead
                            try {
                                Object obj = paramObj.get(key);
                                if (obj != null && obj instanceof String) {
                                    String strVal = (String) obj;
                                    if (tClass.equals(Boolean.class))
                                        result = tClass.cast(Boolean.valueOf(strVal));
                                    else if (tClass.equals(Integer.class))
                                        result = tClass.cast(Integer.valueOf(strVal));
                                    else if (tClass.equals(Long.class))
                                        result = tClass.cast(Long.valueOf(strVal));
                                    else if (tClass.equals(Float.class))
                                        result = tClass.cast(Float.valueOf(strVal));
                                    else if (tClass.equals(Double.class))
                                        result = tClass.cast(Double.valueOf(strVal));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } catch (ClassCastException e) {
                    // Cast failures are printed and give null.
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    /**
     * Copy file a to file b at local storage.
     * The copy is only done when external storage is readable and writable.
     *
     * @param src A file which points to the source file path.
     * @param dest A file which points to the destination file path.
     * @return false if the storage is not available or an error occurred while copying, true
     * otherwise.
     */
    protected boolean copyFile(File src, File dest) {
        boolean success = false;
        try {
            // The check is made on the external storage root, not on src or dest themselves.
            File sd = Environment.getExternalStorageDirectory();
            if (sd.canWrite() && sd.canRead()) {
                try (FileChannel inChannel = new FileInputStream(src).getChannel();
                     FileChannel outChannel = new FileOutputStream(dest).getChannel()) {
                    // The source size is copied with one transferFrom call, and try-with-resources
                    // closes both channels.
                    outChannel.transferFrom(inChannel, 0, inChannel.size());
                }
                success = true;
            }
        } catch (Exception e) {
            // Any exception, including a missing source file, yields false.
            e.printStackTrace();
        }

        return success;
    }
}
