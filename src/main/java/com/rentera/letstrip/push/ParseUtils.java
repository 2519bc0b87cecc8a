/*
 * Sets up Parse push for the app and builds the notifications it shows. registerParse must run
 * before subscribe or subscribeWithEmail, because all three work on the current ParseInstallation,
 * which needs an initialized Parse. The two later calls only save that installation again,
 * optionally tagged with an email. The getNotification overloads do not use Parse: they turn a
 * title, a message and a target Intent into a notification that opens that Intent when tapped.
 */
package com.rentera.letstrip.push;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.rentera.letstrip.R;
import com.parse.Parse;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParsePush;
import com.parse.SaveCallback;

public class ParseUtils {
	
	protected static String TAG = ParseUtils.class.getSimpleName();
	
	/**
	 * Read from the system property when it is set; otherwise the built-in default is used.
	 */
	public static final String PARSE_SERVER_URL = System.getProperty("letstrip.parse_server_url", "http://203.0.113.10:1337/parse/");
	public static final String PARSE_APPLICATION_ID = "YOUR_PARSE_APPLICATION_ID";
	public static final String PARSE_CLIENT_KEY = "YOUR_PARSE_CLIENT_KEY";
	public static final String PARSE_CHANNEL = "notify";
	
	/**
	 * Also used as the request code of the notification's PendingIntent.
	 */
	public static final int NOTIFICATION_ID = 100;

	public static void verifyParseConfiguration(Context context) {
		// Ends the caller when either key is empty; the context must be an Activity or the cast
		// throws.
		if (TextUtils.isEmpty(PARSE_APPLICATION_ID) || TextUtils.isEmpty(PARSE_CLIENT_KEY)) {
			((Activity)context).finish();
		}
	}
	
	public static void registerParse(Context context) {
		Log.i(TAG, "Register Parse");

		// Initialization comes first because the installation and subscription calls below depend
		// on it.
		Parse.initialize(new Parse.Configuration.Builder(context).applicationId(PARSE_APPLICATION_ID).clientKey(PARSE_CLIENT_KEY)
				.server(PARSE_SERVER_URL).build());
		
		ParseInstallation currentInstallation = ParseInstallation.getCurrentInstallation();
		currentInstallation.saveInBackground();
		
		Log.i(TAG, "Parse InstallationId: " + currentInstallation.getInstallationId());

		// Runs in the background and the callback only logs, so a failed subscription does not
		// stop the caller.
		ParsePush.subscribeInBackground(PARSE_CHANNEL, new SaveCallback() {
			@Override
			public void done(ParseException e) {
				if (e == null) {
					Log.i(TAG, "Successfully subscribed to Parse!");
				} else {
					Log.e(TAG, "failed to subscribe for push", e);
				}
			}
		});
	}

    public static void subscribe() {
        ParseInstallation currentInstallation = ParseInstallation.getCurrentInstallation();
        currentInstallation.saveInBackground();

        Log.i(TAG, "Subscribed.");
    }

    public static void subscribeWithEmail(String email) {
        ParseInstallation currentInstallation = ParseInstallation.getCurrentInstallation();
        // The email is stored as a field on the installation and reaches the server only when the
        // save below completes.
        currentInstallation.put("email", email);
        currentInstallation.saveInBackground();

        Log.i(TAG, "Subscribed with email: " + email);
    }
	
	public static Notification getNotification(Context context, int titleId, int messageId, Intent resultIntent) {
		
		Resources resources = context.getResources();
		String title = resources.getString(titleId);
		String message = resources.getString(messageId);
		
		return getNotification(context, title, message, resultIntent);
	}
	
	public static Notification getNotification(Context context, String title, String message, Intent resultIntent) {
		Log.i("MESSAGE : ", message);
		
		// FLAG_CANCEL_CURRENT cancels any earlier matching PendingIntent with this request code,
		// so a tap delivers the extras of the latest resultIntent.
		PendingIntent resultPendingIntent = PendingIntent.getActivity(context, NOTIFICATION_ID, resultIntent,
				PendingIntent.FLAG_CANCEL_CURRENT);

		NotificationCompat.InboxStyle bigStyle = new NotificationCompat.InboxStyle();

		// Auto-cancel removes the notification once it is tapped; setWhen(0) sets its timestamp to
		// zero.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.ic_stat_notification)
				.setTicker(title).setWhen(0).setAutoCancel(true).setContentTitle(title).setStyle(bigStyle).setContentIntent(resultPendingIntent)
				.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)).setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
				.setContentText(message);

		return builder.build();
	}
}
