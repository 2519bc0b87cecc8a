/*
 * Signs a user in, registers an account or requests a password reset for an Activity, running each
 * request as an AsyncTask whose UI-thread hooks report to one AuthenticateCallback. Password login
 * and registration encode the password with Md5Checksum. They query or insert through
 * RemoteProvider URIs ("authenticate", "register", "get_user") and copy the user row into the
 * local register-user table. Common.saveLoginUser then records the session. Facebook login chains
 * two callbacks: a login result starts a Graph user-data request, and that response's JSON feeds
 * FacebookUserLoginTask. Each task hands its Long result to onAuthPostExecute, where a positive
 * value is the user id and 0 marks failure.
 */
package com.rentera.letstrip.helper;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.FacebookException;
import com.facebook.GraphResponse;
import com.facebook.login.LoginResult;
import com.rentera.letstrip.Common;
import com.rentera.letstrip.data.DataContents;
import com.rentera.letstrip.data.RemoteProvider;
import com.rentera.letstrip.sync.SyncUtils;
import com.s16.app.Md5Checksum;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthenticationManager {
    protected static final String TAG = AuthenticationManager.class.getSimpleName();
    private final Activity mContext;

    private FacebookManager mFacebookManager;

    private AuthenticateCallback mCallback;

    /**
     * First stage of the Facebook flow. A successful login does not finish authentication; it
     * starts the Graph user-data request handled by mFacebookGraphCallback. A null result stops
     * the flow with no further callback, while cancel and error go straight to the caller.
     */
    private FacebookManager.FacebookLoginCallback mFacebookCallback = new FacebookManager.FacebookLoginCallback() {
        @Override
        public void onSuccess(LoginResult result) {
            Log.i(TAG, "FacebookLoginCallback, onSuccess");
            if (mFacebookManager != null && result != null) {
                mFacebookManager.newUserDataRequest(result, mFacebookGraphCallback);
            }
        }

        @Override
        public void onCancel() {
            Log.i(TAG, "FacebookLoginCallback, onCancel");
            if (mCallback != null) {
                mCallback.onAuthCanceled();
            }
        }

        @Override
        public void onError(FacebookException error) {
            Log.i(TAG, "FacebookLoginCallback, onError");
            if (mCallback != null) {
                mCallback.onAuthError(error);
            }
        }
    };

    /**
     * Second stage of the Facebook flow. The Graph response's JSON object goes to a new
     * FacebookUserLoginTask, which creates or updates the account and reports through
     * mCallback.onAuthPostExecute.
     */
    private FacebookManager.FacebookGraphCallback mFacebookGraphCallback = new FacebookManager.FacebookGraphCallback() {
        @Override
        public void onSuccess(GraphResponse result) {
            Log.i(TAG, "FacebookGraphCallback, onSuccess");
            if (result != null) {
                new FacebookUserLoginTask().execute(result.getJSONObject());
            }
        }

        @Override
        public void onError(FacebookException error) {
            Log.i(TAG, "FacebookGraphCallback, onError");
            if (mCallback != null) {
                mCallback.onAuthError(error);
            }
        }

        @Override
        public void onCancel() {
            if (mCallback != null) {
                mCallback.onAuthCanceled();
            }
        }
    };


    /**
     * Reads an optional JSON field and returns defValue when the object, name or type is null, the
     * key is absent, or the value is JSON null. If the stored value has another class, it falls
     * back to the string form and the type's static valueOf(String). For example, {"n":"42"} read
     * as Long.class fails the cast, getString gives "42", and Long.valueOf yields 42L. Any
     * exception along the way leaves defValue.
     */
    private static <T> T getJSONValue(JSONObject jsonObject, String name, Class <T> type, T defValue) {
        T result = defValue;
        if (jsonObject != null &&
                name != null &&
                type != null &&
                jsonObject.has(name) &&
                !jsonObject.isNull(name)) {
            String resultStr = "";
            try {
                result = type.cast(jsonObject.get(name));
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (ClassCastException e) {
                try {
                    resultStr = jsonObject.getString(name);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                if (!TextUtils.isEmpty(resultStr)) {
                    try {
                        result = (T)type.getDeclaredMethod("valueOf", String.class).invoke(null, resultStr);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
            }
        }
        return result;
    }

    /**
     * Receives task outcomes on the UI thread. A failed login, reset or registration arrives as
     * onAuthPostExecute(0), not as onAuthError, so callers must test the value; onAuthError only
     * carries Facebook SDK exceptions.
     */
    public interface AuthenticateCallback {
        void onAuthPreExecute();
        void onAuthPostExecute(Long success);
        void onAuthCanceled();
        void onAuthError(Exception error);
    }

    /**
     * Non-null only while a login runs: requestUserLogin ignores new requests until onPostExecute
     * or onCancelled resets it. mForgotPasswordTask works the same way for requestForgotPassword.
     */
    private UserLoginTask mAuthTask = null;

    private ForgotPasswordTask mForgotPasswordTask = null;

    private UserRegisterTask mRegisterTask = null;

    /**
     * An Activity that implements AuthenticateCallback is wired in automatically. Otherwise
     * nothing is reported until setAuthenticateCallback is called.
     */
    public AuthenticationManager(Activity context) {
        mContext = context;
        if (context instanceof AuthenticateCallback) {
            mCallback = (AuthenticateCallback) context;
        }
    }

    protected Context getContext() {
        return mContext;
    }

    protected ContentResolver getContentResolver() {
        return getContext().getContentResolver();
    }

    protected String getString(@StringRes int resId) {
        return getContext().getString(resId);
    }

    public void setAuthenticateCallback(AuthenticateCallback callback) {
        mCallback = callback;
    }

    /**
     * An empty name or password returns without any callback, and a call made while mAuthTask is
     * running is dropped. userName may be either a user name or an email, since the task matches
     * both columns against it.
     */
    public void requestUserLogin(String userName, String password, boolean isStayLogin) {
        if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(password)) {
            return;
        }

        if (mAuthTask == null) {
            String encodedPassword = Md5Checksum.encode(password);
            mAuthTask = new UserLoginTask(userName, encodedPassword, isStayLogin);
            mAuthTask.execute((Void) null);
        }
    }

    /**
     * onAuthPreExecute fires here, before the Facebook login starts, because
     * FacebookUserLoginTask's own onPreExecute only logs. It fires even when manager is null, in
     * which case no later callback follows.
     */
    public void requestFacebookLogin(FacebookManager manager) {
        if (mCallback != null) {
            mCallback.onAuthPreExecute();
        }

        Log.i(TAG, "requestFacebookLogin");
        mFacebookManager = manager;
        if (mFacebookManager != null) {
            mFacebookManager.login(mFacebookCallback);
        }
    }

    /**
     * An empty name, or a call while a reset task is running, does nothing and reports nothing.
     */
    public void requestForgotPassword(String userName) {
        if (TextUtils.isEmpty(userName)) {
            return;
        }

        if (mForgotPasswordTask == null) {
            mForgotPasswordTask = new ForgotPasswordTask();
            mForgotPasswordTask.execute(userName);
        }
    }

    /**
     * Builds two value sets. args goes to the remote register endpoint with dob as the text
     * "1900/01/01". saveData becomes the local row, with dob 0 and usertype 0; the task adds _id
     * and updated_date once the server returns an id. createtype 1 marks a password account, while
     * the Facebook task writes 2.
     */
    public void requestRegister(String userName, String password, String email) {

        if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(password)) {
            return;
        }

        String encodedPassword = Md5Checksum.encode(password);

        ContentValues args = new ContentValues();
        args.put("username", userName);
        args.put("emailid", email);
        args.put("password", encodedPassword);
        args.put("firstname", "");
        args.put("lastname", "");
        args.put("phoneno", "");
        args.put("gender", 0);
        args.put("dob", "1900/01/01");
        args.put("country", "");
        args.put("city", "");
        args.put("createtype", 1);


        ContentValues saveData = new ContentValues();
        saveData.put("username", userName);
        saveData.put("emailid", email);
        saveData.put("password", encodedPassword);
        saveData.put("firstname", "");
        saveData.put("lastname", "");
        saveData.put("phoneno", "");
        saveData.put("gender", 0);
        saveData.put("dob", 0);
        saveData.put("country", "");
        saveData.put("city", "");
        saveData.put("createtype", 1);
        saveData.put("usertype", 0);

        mRegisterTask = new UserRegisterTask();
        mRegisterTask.execute(args, saveData);
    }

    public void requestCancel() {

    }

    /**
     * Represents an asynchronous login task used to authenticate
     * the user.
     */
    public class UserLoginTask extends AsyncTask<Void, Void, Long> {

        private final String mName;
        private final String mPassword;
        private final boolean mIsStayLogin;

        /**
         * password is expected already encoded, as requestUserLogin passes it; the task compares
         * it as-is with the stored column.
         */
        UserLoginTask(String name, String password, boolean isStayLogin) {
            mName = name;
            mPassword = password;
            mIsStayLogin = isStayLogin;
        }

        @Override
        protected Long doInBackground(Void... params) {
            boolean result;
            long userId;

            try {
                // An interrupt during this short pause ends the task as a failure returning 0.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return 0L;
            }

            userId = -1;

            // userId is set only when exactly one local row matches. Its only effect is deciding
            // whether saveData runs, because the remote reply alone decides success and supplies
            // the final id.
            Cursor cursor = getContentResolver().query(
                    DataContents.TABLE_REGISTER_USER.getUri(),
                    new String[]{"_id"},
                    " (`username` IS ? OR `emailid` IS ?) AND `password` IS ? ",
                    new String[]{mName, mName, mPassword},
                    null
            );

            if (cursor != null) {
                if (cursor.getCount() == 1 && cursor.moveToFirst()) {
                    int colIdx = cursor.getColumnIndex("_id");
                    userId = cursor.getLong(colIdx);
                }
                cursor.close();
            }

            result = false;
            // The remote provider checks the same credentials. It receives the encoded password
            // and the name in both the username and email slots.
            Uri remoteUri = RemoteProvider.getUriBuilder("authenticate").build();
            Cursor remoteCursor = getContentResolver().query(
                    remoteUri,
                    null,
                    " (`username` = ? OR `emailid` = ?) AND `password` = ? ",
                    new String[]{mName, mName, mPassword},
                    null
            );

            if (remoteCursor != null) {
                int colIdx;
                if (remoteCursor.moveToFirst()) {
                    colIdx = remoteCursor.getColumnIndex("id");
                    if (colIdx != -1) {
                        // A user with no local match, such as on a first sign-in on this device,
                        // has the remote row copied into the local table before the id is read.
                        if (userId == -1) {
                            // Save data to database.
                            saveData(remoteCursor);
                        }

                        userId = remoteCursor.getLong(colIdx);

                        String userName;
                        String email;
                        colIdx = remoteCursor.getColumnIndex("username");
                        // Without a username column, result stays false and the task returns 0,
                        // even though an id was already read.
                        if (colIdx > -1) {
                            userName = remoteCursor.getString(colIdx);
                            colIdx = remoteCursor.getColumnIndex("emailid");
                            email = "";
                            if (colIdx > -1) {
                                email = remoteCursor.getString(colIdx);
                            }
                            Common.saveLoginUser(getContext(), userId, userName, email, 1, mIsStayLogin);
                            result = true;
                        }
                    }
                }

                remoteCursor.close();
            }

            // Only a successful login triggers a sync of that user's data, keyed by the "id" and
            // "command" extras.
            if (result) {
                Bundle syncArgs = new Bundle();
                syncArgs.putLong("id", userId);
                syncArgs.putString("command", "user");

                SyncUtils.runSyncService(getContext(), syncArgs);
            }

            return ((result) ? userId : 0);
        }

        /**
         * Converts one remote row into local columns. Remote "id" becomes "_id", gender,
         * createtype and usertype are stored as ints, and other columns as strings. dob and
         * updated_date are parsed as "yyyy-MM-dd HH:mm:ss" into epoch milliseconds; a value that
         * does not parse is left out of the row. Returns true when the insert yields a URI.
         */
        protected boolean saveData(Cursor remoteCursor) {
            boolean result = false;
            if (remoteCursor != null) {
                ContentValues values = new ContentValues();
                int count = remoteCursor.getColumnCount();
                for (int i = 0; i < count; ++i) {
                    String key = remoteCursor.getColumnName(i);
                    if (key.equals("id")) {
                        values.put("_id", remoteCursor.getInt(i));
                    } else if (key.equals("gender")
                            || key.equals("createtype")
                            || key.equals("usertype")) {
                        values.put(key, remoteCursor.getInt(i));
                    } else if (key.equals("dob")
                            || key.equals("updated_date")) {
                        Date date = ConvertUtils.parseDate(remoteCursor.getString(i), "yyyy-MM-dd HH:mm:ss");
                        if (date != null) {
                            values.put(key, date.getTime());
                        }
                    } else {
                        values.put(key, remoteCursor.getString(i));
                    }
                }
                Uri resultUri = getContentResolver().insert(DataContents.TABLE_REGISTER_USER.getUri(), values);
                if (resultUri != null) {
                    result = true;
                }
            }

            return result;
        }

        @Override
        protected void onPreExecute() {
            if (mCallback != null) {
                mCallback.onAuthPreExecute();
            }
        }

        @Override
        protected void onPostExecute(Long success) {
            if (mCallback != null) {
                mCallback.onAuthPostExecute(success);
            }

            // Clearing the field here lets the next requestUserLogin start a new task.
            mAuthTask = null;
        }

        @Override
        protected void onCancelled() {
            if (mCallback != null) {
                mCallback.onAuthCanceled();
            }

            mAuthTask = null;
        }
    }

    /**
     * Turns a Graph user JSON into a local account. It finds the user by Facebook id locally,
     * otherwise on the server by name, email and id, and otherwise registers them remotely. It
     * then updates or inserts the local row and saves the session with createtype 2, staying
     * logged in.
     */
    public class FacebookUserLoginTask extends AsyncTask<JSONObject, Void, Long> {

        @Override
        protected Long doInBackground(JSONObject... params) {
            long userId = 0;
            JSONObject object = params[0];
            if (object != null) {
                ContentValues values = new ContentValues();

                values.put("username", getJSONValue(object, "name", String.class, ""));
                values.put("emailid", getJSONValue(object, "email", String.class, ""));
                // The Facebook user id is stored in the password column. It serves as the lookup
                // key below, and AvatarImageManager reads it back to build the profile picture
                // URL.
                values.put("password", getJSONValue(object, "id", String.class, ""));

                values.put("firstname", getJSONValue(object, "first_name", String.class, ""));
                values.put("lastname", getJSONValue(object, "last_name", String.class, ""));
                // Maps "male" to 1 and "female" to 2; a missing or any other value gives 0.
                String gender = getJSONValue(object, "gender", String.class, "");
                if (!TextUtils.isEmpty(gender)) {
                    if (gender.equals("male")) {
                        values.put("gender", 1);
                    } else if (gender.equals("female")) {
                        values.put("gender", 2);
                    } else {
                        values.put("gender", 0);
                    }
                } else {
                    values.put("gender", 0);
                }

                String userName = values.getAsString("username");
                String email = values.getAsString("emailid");
                String password = values.getAsString("password");


                // Check user exist.
                Bundle checkExtras = new Bundle();
                // The provider's "getId" call looks up the local table by the Facebook id. A null
                // bundle or a missing "result" leaves userId at 0.
                checkExtras.putString("selection", "`password` IS ?");
                checkExtras.putStringArray("selectionArgs",
                        new String[]{password});

                Bundle checkBundle = getContentResolver().call(
                        DataContents.CONTENT_URI, "getId",
                        DataContents.TABLE_REGISTER_USER.getTableName(),
                        checkExtras);

                if (checkBundle != null) {
                    userId = checkBundle.getLong("result", 0L);
                }

                if (userId == 0) {
                    Uri remoteUri = RemoteProvider.getUriBuilder("authenticate").build();
                    Cursor remoteCursor = getContentResolver().query(
                            remoteUri,
                            null,
                            " (`username` = ? OR `emailid` = ?) AND `password` = ? ",
                            new String[]{userName, email, password},
                            null
                    );

                    // Only a single matching remote row supplies an id; zero rows or several rows
                    // leave userId at 0.
                    if (remoteCursor != null && remoteCursor.getCount() == 1 &&
                            remoteCursor.moveToFirst()) {
                        int colIdx = remoteCursor.getColumnIndex("id");
                        if (colIdx > -1) {
                            userId = remoteCursor.getLong(colIdx);
                        }
                    }
                    if (remoteCursor != null) {
                        remoteCursor.close();
                    }
                }

                values.put("phoneno", "");
                values.put("dob", 0);
                values.put("country", "");
                values.put("city", "");
                // createtype 2 marks the account as a Facebook login, which AvatarImageManager
                // checks for.
                values.put("createtype", 2);
                values.put("usertype", 0);

                values.put("updated_date", System.currentTimeMillis());

                Uri resultUri;
                int result = 0;
                // With a known id, the existing local row is overwritten; result holds the number
                // of updated rows.
                if (userId > 0) {
                    values.put("_id", userId);
                    result = getContentResolver().update(DataContents.TABLE_REGISTER_USER.getUri(), values,
                            "`_id` IS ?",
                            new String[] {String.valueOf(userId)});
                } else {
                    // With no id, the user is registered remotely, and the new id is parsed from
                    // the returned URI.
                    Uri uri = RemoteProvider.getUriBuilder("register").build();
                    resultUri = getContentResolver().insert(uri, values);
                    if (resultUri != null) {
                        userId = ContentUris.parseId(resultUri);
                        if (userId > 0) {
                            values.put("_id", userId);
                        }
                    }
                }

                // After a remote registration, result is still 0, so the row is always inserted
                // locally with the new _id. The same happens when the id came from the server but
                // the update matched no local row.
                if (userId < 1 || result == 0) {
                    resultUri = getContentResolver().insert(DataContents.TABLE_REGISTER_USER.getUri(), values);
                    if (resultUri != null) {
                        userId = ContentUris.parseId(resultUri);
                    }
                }

                // The session is saved only for a positive id; otherwise the task returns 0 and
                // nothing is recorded.
                if (userId > 0) {
                    Common.saveLoginUser(getContext(), userId, userName, email, 2, true);
                }
            }

            return userId;
        }



        @Override
        protected void onPreExecute() {
            Log.i(TAG, "FacebookUserLoginTask, onPreExecute");
        }

        @Override
        protected void onPostExecute(Long success) {
            Log.i(TAG, "FacebookUserLoginTask, onPostExecute");
            if (mCallback != null) {
                mCallback.onAuthPostExecute(success);
            }
        }

        @Override
        protected void onCancelled() {
            if (mCallback != null) {
                mCallback.onAuthCanceled();
            }
        }
    }

    /**
     * Looks up the account id by name on the server, then asks the server's "forgotpassword" call
     * to handle the reset for that id. Returns the id on success and 0 when the user is unknown or
     * the call reports failure.
     */
    public class ForgotPasswordTask extends AsyncTask<String, Void, Long> {

        @Override
        protected Long doInBackground(String... params) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return 0L;
            }

            String userName = params[0];

            if (TextUtils.isEmpty(userName)) {
                return 0L;
            }

            // The name travels as the "name" query parameter. Only the "id" column of the first
            // row is used.
            Uri.Builder builder = RemoteProvider.getUriBuilder("get_user");
            builder.appendQueryParameter("name", userName);


            Cursor cursor = getContentResolver().query(builder.build(),
                    null, null, null, null);

            long userId = -1;

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int colIdx = cursor.getColumnIndex("id");
                    if (colIdx != -1) {
                        userId = cursor.getLong(colIdx);
                    }
                }
                cursor.close();
            }

            if (userId == -1) {
                return 0L;
            }

            Bundle extra = new Bundle();
            extra.putLong("refid", userId);

            // The reset is addressed by "refid". A null bundle or a zero "result" int counts as
            // failure.
            Bundle result = getContentResolver().call(RemoteProvider.CONTENT_URI, "forgotpassword", null, extra);

            if (result == null || result.getInt("result", 0) == 0) {
                userId = 0;
            }

            return userId;
        }

        @Override
        protected void onPreExecute() {
            if (mCallback != null) {
                mCallback.onAuthPreExecute();
            }
        }

        @Override
        protected void onPostExecute(Long success) {
            if (mCallback != null) {
                mCallback.onAuthPostExecute(success);
            }

            mForgotPasswordTask = null;
        }

        @Override
        protected void onCancelled() {
            if (mCallback != null) {
                mCallback.onAuthCanceled();
            }

            mForgotPasswordTask = null;
        }
    }

    /**
     * Takes two ContentValues from requestRegister: params[0] is sent to the server and params[1]
     * becomes the local row. The local row reuses the id the server assigned, so both stores share
     * one key.
     */
    public class UserRegisterTask extends AsyncTask<ContentValues, Void, Long> {
        UserRegisterTask() {

        }

        @Override
        protected Long doInBackground(ContentValues... params) {
            ContentValues values = params[0];
            Uri uri = RemoteProvider.getUriBuilder("register").build();
            // The remote insert runs before the pause, so an interrupt during the sleep is ignored
            // and does not cancel a registration already sent.
            Uri result = getContext().getContentResolver().insert(uri, values);
            Long returnVal = -1L;
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) { }

            if (result != null) {
                // The server's new id is the last path segment of the returned URI. Only a
                // non-negative id moves on to the local insert.
                returnVal = Long.valueOf(result.getLastPathSegment());
                if (returnVal != null && returnVal > -1) {
                    values = params[1];
                    values.put("_id", returnVal);
                    values.put("updated_date", System.currentTimeMillis());
                    Uri retUri = getContext().getContentResolver().insert(DataContents
                            .TABLE_REGISTER_USER.getUri(), values);
                    if (retUri != null) {
                        long id = values.getAsLong("_id");
                        String userName = values.getAsString("username");
                        // The session is recorded with the createtype from the local values, which
                        // requestRegister sets to 1, and stays logged in.
                        int createType = values.getAsInteger("createtype");
                        Common.saveLoginUser(getContext(), id, userName, values.getAsString("emailid"), createType, true);
                        returnVal = id;
                    } else {
                        // The server accepted the account but the local insert failed, so the task
                        // reports 0.
                        returnVal = 0L;
                    }
                } else {
                    returnVal = 0L;
                }
            } else {
                returnVal = 0L;
            }

            return returnVal;
        }

        @Override
        protected void onPreExecute() {
            if (mCallback != null) {
                mCallback.onAuthPreExecute();
            }
        }

        @Override
        protected void onPostExecute(Long success) {
            if (mCallback != null) {
                mCallback.onAuthPostExecute(success);
            }

            mRegisterTask = null;
        }

        @Override
        protected void onCancelled() {
            if (mCallback != null) {
                mCallback.onAuthCanceled();
            }

            mRegisterTask = null;
        }
    }
}
