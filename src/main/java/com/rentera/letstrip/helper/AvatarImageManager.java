/*
 * Builds profile picture URIs for users from their local register-user row, and names avatar image
 * files. A row with createtype 2 keeps a Facebook user id in its password column, so its picture
 * comes from the Graph API. Any other id, including one with no local row, is sent to the app's
 * HTTP service along with the package signature and the user id.
 */
package com.rentera.letstrip.helper;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.rentera.letstrip.Common;
import com.rentera.letstrip.Constants;
import com.rentera.letstrip.data.DataContents;

import java.util.regex.Pattern;

public class AvatarImageManager {
    private static final String FACEBOOK_GRAPH_DOMAIN = "graph.facebook.com";
    protected static final String TAG = AvatarImageManager.class.getSimpleName();
    private final Context mContext;

    /**
     * Each call returns a new instance; the only state is the context.
     */
    public static AvatarImageManager getInstance(Context context) {
        return new AvatarImageManager(context);
    }

    private AvatarImageManager(Context context) {
        mContext = context;
    }

    protected Context getContext() {
        return mContext;
    }

    /** File name pattern to get user id data from file name. */
    private static final Pattern AVATAR_FILE_PATTERN = Pattern.compile("^AVATAR_([\\d]+)_([\\d]+).([\\S]+)$");

    /**
     * The unit id is the current time in milliseconds, so two calls for the same user get
     * different names unless they fall in the same millisecond.
     */
    public static String createAvatarFileName(long userId) {
        return createAvatarFileName(userId, String.valueOf(System.currentTimeMillis()));
    }

    public static String createAvatarFileName(long userId, String unitId) {
        return new StringBuilder("AVATAR_")
                .append(userId)
                .append("_")
                .append(unitId)
                .append(".jpg")
                .toString();
    }

    public Uri getAvatarImageUri() {
        Uri uri;

        // No logged-in user gives null; otherwise the id comes from the current login bundle.
        if (!Common.isLoggedIn(getContext())) {
            uri = null;
        } else {
            long userId = Common.getCurrentLogin(getContext()).getLong("id");
            uri = getAvatarImageUri(userId);
        }

        return uri;
    }

    public Uri getAvatarImageUri(long id) {
        Uri uri = null;

        // An id of 0 or below returns null without querying.
        if (id > 0) {

            String fbUserId = null;
            // Get user data.
            Cursor cursor = getContext().getContentResolver().query(DataContents.TABLE_REGISTER_USER.getUri(),
                    null,
                    "`_id` IS ?",
                    new String[]{String.valueOf(id)},
                    null);


            int colIdx;
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    colIdx = cursor.getColumnIndex("createtype");
                    // Facebook login.
                    if (colIdx > -1 && cursor.getInt(colIdx) == 2) {
                        colIdx = cursor.getColumnIndex("password");
                        if (colIdx > -1) {
                            fbUserId = cursor.getString(colIdx);
                        }
                    }
                }
                cursor.close();
            }

            if (fbUserId != null) {
                final Uri.Builder builder = new Uri.Builder();
                builder.scheme("https")
                        .authority(FACEBOOK_GRAPH_DOMAIN)
                        .appendPath(fbUserId)
                        .appendPath("picture")
                        .appendQueryParameter("type", "large");
                uri = builder.build();
            } else {
                final Uri.Builder builder = Uri.parse(Constants.HTTP_SERVICE_URL).buildUpon();
                builder.appendQueryParameter("sig", Common.getPackageSignature(getContext()))
                        .appendQueryParameter("q", "image")
                        .appendQueryParameter("type", "user")
                        .appendQueryParameter("subtype", "profile")
                        .appendQueryParameter("size", "normal")
                        .appendQueryParameter("refid", String.valueOf(id));

                uri = builder.build();
            }
        }

        return uri;
    }
}
