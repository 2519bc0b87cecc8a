/*
 * Static helpers shared across the app for settings, login state, display text and small dialogs.
 * The default SharedPreferences and the StateSaver are each obtained once and kept in static
 * fields, so later calls reuse the first instance whatever Context is passed. Login data lives in
 * one of two stores: the default preferences when the user chose to stay signed in, otherwise the
 * StateSaver. Readers check preferences first and fall back to the StateSaver, and logout clears
 * both. Other helpers persist language, sort modes and the selected city, format distances and
 * elapsed time, and show toasts or alert dialogs that report a failed precondition by returning
 * false.
 */
package com.rentera.letstrip;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.rentera.letstrip.helper.MMFontConvert;
import com.s16.app.LocationUtils;
import com.s16.app.NetworkUtils;
import com.s16.app.StateSaver;
import com.s16.app.StateSaverImpl;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Common {

    /**
     * Filled on the first getDefaultSharedPreferences call and reused for the life of the process.
     */
    private static SharedPreferences DEFAULT_PREFERENCES;
    /**
     * Filled on the first getDefaultStateSaver call; holds login data saved without
     * stay-signed-in.
     */
    private static StateSaver DEFAULT_STATE_SAVER;

    /**
     * Process-wide cache of the signature hash that getPackageSignature reads and writes.
     */
    private static String KEY_HASH = null;

    // Base64 SHA hash of the first signing certificate, cached after the first lookup
    public static String getPackageSignature(Context context) {
        String hashKey = KEY_HASH;
        // A null or empty cache triggers a fresh lookup through the package manager.
        if(TextUtils.isEmpty(hashKey)) {
            try {
                PackageInfo info = context.getPackageManager().getPackageInfo(
                        context.getPackageName(),
                        PackageManager.GET_SIGNATURES);
                // Only the first signature is hashed; with none present, hashKey stays null.
                if(info.signatures != null && info.signatures.length > 0) {
                    Signature signature = info.signatures[0];
                    MessageDigest md = MessageDigest.getInstance("SHA");
                    md.update(signature.toByteArray());
                    // DEFAULT encoding ends the text with a line break, which the trim below
                    // removes.
                    hashKey = Base64.encodeToString(md.digest(), Base64.DEFAULT);
                }

                if(hashKey != null) {
                    hashKey = hashKey.trim();
                } else {
                    hashKey = null;
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
            // A failed lookup stores null here, so the next call tries again instead of reusing a
            // failure.
            KEY_HASH = hashKey;
        }
        return hashKey;
    }

    /**
     * The Context only matters on the first call; afterwards the cached instance is returned.
     */
    public static SharedPreferences getDefaultSharedPreferences(Context context) {
        if(DEFAULT_PREFERENCES == null) {
            DEFAULT_PREFERENCES = PreferenceManager.getDefaultSharedPreferences(context);
        }
        return DEFAULT_PREFERENCES;
    }

    /**
     * Mirrors getDefaultSharedPreferences for the StateSaver built by StateSaverImpl.from.
     */
    public static StateSaver getDefaultStateSaver(Context context) {
        if(DEFAULT_STATE_SAVER == null) {
            DEFAULT_STATE_SAVER = StateSaverImpl.from(context);
        }
        return DEFAULT_STATE_SAVER;
    }

    public static String getCurrentLanguage(Context context) {
        // Falls back to LANGUAGE_EN when no language has been chosen.
        return getDefaultSharedPreferences(context).getString(Constants.PREFS_LANGUAGE_SELECT, Constants.LANGUAGE_EN);
    }

    public static void setCurrentLanguage(Context context, String language){
        SharedPreferences sharedPreferences = getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(Constants.PREFS_LANGUAGE_SELECT, language);
        // commit writes synchronously, so the new language is stored before this returns.
        editor.commit();
    }

    public static String getTranslatedText(Context context, String sourceText) {
        String lang = getCurrentLanguage(context);
        // Only LANGUAGE_MY_MM converts the text through MMFontConvert.zawgyiToUni; every other
        // setting, including LANGUAGE_MY_ZG, returns the input unchanged.
        if(Constants.LANGUAGE_MY_MM.equals(lang)) {
            return MMFontConvert.zawgyiToUni(sourceText).toString();
        }
        return sourceText;
    }

    public static boolean isLoggedIn(Context context) {
        long loginUserId = getDefaultSharedPreferences(context).getLong(Constants.PREFS_LOGIN_USER_ID, -1);
        // A persistent login takes precedence; the StateSaver is only read when preferences hold
        // no id of 0 or more.
        if(loginUserId < 0) {
            loginUserId = getDefaultStateSaver(context).getLong(Constants.PREFS_LOGIN_USER_ID, -1);
        }
        // Any id of 0 or more counts as logged in; -1 is the absent marker in both stores.
        return loginUserId > -1;
    }

    /**
     * Returns null when neither store has an id; otherwise a Bundle with keys id, name, email and
     * type, where a missing name or email becomes an empty string and a missing type becomes 1.
     */
    public static Bundle getCurrentLogin(Context context) {
        Bundle loginUser = null;
        SharedPreferences sharedPreferences = getDefaultSharedPreferences(context);
        long loginUserId = sharedPreferences.getLong(Constants.PREFS_LOGIN_USER_ID, -1);
        if(loginUserId > -1) {
            loginUser = new Bundle();
            loginUser.putLong("id", loginUserId);
            loginUser.putString("name", sharedPreferences.getString(Constants.PREFS_LOGIN_USER_NAME, ""));
            loginUser.putString("email", sharedPreferences.getString(Constants.PREFS_LOGIN_USER_EMAIL, ""));
            loginUser.putInt("type", sharedPreferences.getInt(Constants.PREFS_LOGIN_USER_TYPE, 1));
        } else {
            // Same Bundle layout, read from the StateSaver for logins saved without
            // stay-signed-in.
            StateSaver stateSaver = getDefaultStateSaver(context);
            loginUserId = stateSaver.getLong(Constants.PREFS_LOGIN_USER_ID, -1);
            if(loginUserId > -1) {
                loginUser = new Bundle();
                loginUser.putLong("id", loginUserId);
                loginUser.putString("name", stateSaver.getString(Constants.PREFS_LOGIN_USER_NAME, ""));
                loginUser.putString("email", stateSaver.getString(Constants.PREFS_LOGIN_USER_EMAIL, ""));
                loginUser.putInt("type", stateSaver.getInt(Constants.PREFS_LOGIN_USER_TYPE, 1));
            }
        }
        return loginUser;
    }

    public static void saveLoginUser(Context context, long id, String name, String email, int type, boolean staySignedIn) {
        Log.i("saveLoginUser", "id = " + id + ", name = " + name + ", email = " + email);
        // staySignedIn picks the store: true writes to the default preferences, false to the
        // StateSaver; the other store is left as it was.
        if(staySignedIn) {
            SharedPreferences sharedPreferences = getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putLong(Constants.PREFS_LOGIN_USER_ID, id);
            editor.putString(Constants.PREFS_LOGIN_USER_NAME, name);
            editor.putString(Constants.PREFS_LOGIN_USER_EMAIL, email);
            editor.putInt(Constants.PREFS_LOGIN_USER_TYPE, type);
            editor.commit();
        } else {
            StateSaver stateSaver = getDefaultStateSaver(context);
            StateSaver.Editor editor = stateSaver.edit();
            editor.putLong(Constants.PREFS_LOGIN_USER_ID, id);
            editor.putString(Constants.PREFS_LOGIN_USER_NAME, name);
            editor.putString(Constants.PREFS_LOGIN_USER_EMAIL, email);
            editor.putInt(Constants.PREFS_LOGIN_USER_TYPE, type);
            editor.commit();
        }
    }

    /**
     * Both stores are cleared because saveLoginUser may have written to either and isLoggedIn
     * reads both.
     */
    public static void logoutUser(Context context) {
        SharedPreferences sharedPreferences = getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove(Constants.PREFS_LOGIN_USER_ID);
        editor.remove(Constants.PREFS_LOGIN_USER_NAME);
        editor.remove(Constants.PREFS_LOGIN_USER_EMAIL);
        editor.remove(Constants.PREFS_LOGIN_USER_TYPE);
        editor.commit();

        StateSaver stateSaver = getDefaultStateSaver(context);
        StateSaver.Editor stateEditor = stateSaver.edit();
        stateEditor.remove(Constants.PREFS_LOGIN_USER_ID);
        stateEditor.remove(Constants.PREFS_LOGIN_USER_NAME);
        stateEditor.remove(Constants.PREFS_LOGIN_USER_EMAIL);
        stateEditor.remove(Constants.PREFS_LOGIN_USER_TYPE);
        stateEditor.commit();
    }

    public static void saveSortMode(Context context, int mode) {
        SharedPreferences sharedPreferences = getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(Constants.PREFS_SORT_MODE, mode);
        editor.commit();
    }

    public static int getSortMode(Context context) {
        // Defaults to SORT_MODE_NAME when nothing is saved.
        return getDefaultSharedPreferences(context).getInt(Constants.PREFS_SORT_MODE, Constants.SORT_MODE_NAME);
    }

    public static void saveTripPlanSortMode(Context context, int mode) {
        SharedPreferences sharedPreferences = getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(Constants.PREFS_SORT_MODE_TRIPPLAN, mode);
        editor.commit();
    }

    public static int getTripPlanSortMode(Context context) {
        // The default SORT_MODE_NAME has value 0, which in the trip-plan set equals
        // SORT_MODE_TRIPPLAN_NEARBY.
        return getDefaultSharedPreferences(context).getInt(Constants.PREFS_SORT_MODE_TRIPPLAN, Constants.SORT_MODE_NAME);
    }

    public static void saveCurrentCity(Context context, long id, String name) {
        SharedPreferences sharedPreferences = getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong(Constants.PREFS_SELECTED_CITY_ID, id);
        editor.putString(Constants.PREFS_SELECTED_CITY_NAME, name);
        editor.commit();
    }

    /**
     * Always returns a Bundle: id is -1 when unset or stored under another type, and name is null
     * when unset.
     */
    public static Bundle getCurrentCity(Context context) {
        SharedPreferences sharedPreferences = getDefaultSharedPreferences(context);
        Bundle city = new Bundle();
        long id = -1;
        try {
            id = sharedPreferences.getLong(Constants.PREFS_SELECTED_CITY_ID, -1);
        } catch (ClassCastException e) {
        }
        city.putLong("id", id);
        city.putString("name", sharedPreferences.getString(Constants.PREFS_SELECTED_CITY_NAME, null));
        return city;
    }

    // Device location is not used; always returns an empty distance
    public static String latLonToDistance(Context context, double lat, double lon) {
        return "";
    }

    public static String latLonToDistance(double[] latlon, double lat, double lon) {
        String distance = "";
        // Both lat and lon equal to -1 marks an unknown position and yields an empty string, as
        // does a latlon that isn't a two-element latitude and longitude pair.
        if(lat != -1 || lon != -1) {
            if(latlon != null && latlon.length == 2) {
                int m = LocationUtils.calculateDistance(lat, lon, latlon[0], latlon[1]);
                // Up to 1000 the value is shown as metres, above it as whole kilometres by integer
                // division: 1000 gives "1000m", 2500 gives "2km".
                if(m > 1000) {
                    distance = m / 1000 + "km";
                } else {
                    distance = m + "m";
                }
            }
        }
        return distance;
    }

    public static void showMessage(Context context, String message) {
        // Null or empty text shows nothing.
        if(!TextUtils.isEmpty(message)) {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }
    }

    public static void showMessage(Context context, int message) {
        // message is a string resource id; 0 or a negative value shows nothing.
        if(message > 0) {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }
    }

    public static void showRemoveConfirmMessage(Context context, int title, int message, DialogInterface.OnClickListener onAcceptListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        // Cancel only dismisses the dialog; the remove button runs onAcceptListener, where the
        // caller performs the removal.
        builder.setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.setPositiveButton(R.string.action_remove, onAcceptListener);
        builder.show();
    }

    public static boolean checkRequireInternet(Context context) {
        // The dialog does not block, so false is returned at once and the caller must stop its own
        // work on that result.
        if(!NetworkUtils.isConnected(context)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.app_name);
            builder.setMessage(R.string.message_no_internet);
            builder.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            builder.create().show();
            return false;
        }
        return true;
    }

    public static boolean checkRequestLogin(Context context) {
        // Same pattern as checkRequireInternet, gated on isLoggedIn instead of connectivity.
        if(!isLoggedIn(context)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.app_name);
            builder.setMessage(R.string.message_required_login);
            builder.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            builder.create().show();
            return false;
        }
        return true;
    }

    public static String calculateDayAgo(long timeInMilisecs) {
        long now = System.currentTimeMillis();
        // The absolute difference is used, so a time in the future also reads as ago.
        long differenceInMillis = Math.abs(now - timeInMilisecs);
        // The gap is split into whole days, hours and minutes; only the largest non-zero unit is
        // printed.
        long days = differenceInMillis / (24*60*60*1000);
        long remainingMillis = differenceInMillis % (24*60*60*1000);
        long hours = remainingMillis / (60*60*1000);
        remainingMillis = remainingMillis % (60*60*1000);
        long minutes = remainingMillis / (60*1000);
        remainingMillis = remainingMillis % (60*1000);

        StringBuilder result = new StringBuilder();
        if(days > 0) {
            // Years are 365-day blocks and months 30-day blocks: 400 days gives "1 year ago", 45
            // gives "1 month ago", 364 gives "12 months ago", 20 gives "20 days ago".
            long years = days / 365;
            if(years > 0) {
                result.append(years);
                if(years == 1) {
                    result.append(" year ago");
                } else {
                    result.append(" years ago");
                }
            } else {
                long months = days / 30;
                if(months > 0) {
                    result.append(months);
                    if(months == 1) {
                        result.append(" month ago");
                    } else {
                        result.append(" months ago");
                    }
                } else {
                    result.append(days);
                    if(days == 1) {
                        result.append(" day ago");
                    } else {
                        result.append(" days ago");
                    }
                }
            }
        } else if(hours > 0) {
            result.append(hours);
            if(hours == 1) {
                result.append(" hour ago");
            } else {
                result.append(" hours ago");
            }
        } else if(minutes > 0) {
            result.append(minutes);
            if(minutes == 1) {
                result.append(" minute ago");
            } else {
                result.append(" minutes ago");
            }
        } else {
            // Gaps under one minute, including zero, still read as one minute.
            result.append("1 minute ago");
        }
        return result.toString();
    }
}
