/*
 * Sends local broadcasts that report sync state. Each message carries one shared action, a status
 * code, a progress value and the notifier's single SyncResult, so every receiver sees the same
 * result object across calls. broadcastIntentWithState sends a given status with no progress, and
 * notifyProgress sends a log status with a real progress and log text. Caller extras are added
 * last, so any key matching one set here replaces it. If getting the broadcast manager failed,
 * both methods still build the Intent but send nothing.
 */
package com.rentera.letstrip.sync;

import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.rentera.letstrip.Constants;

public class BroadcastNotifier {
	private final SyncResult mSyncResult;
	private final Context mContext;
	/**
	 * Stays null when getInstance throws, which is why both send methods check it before sending.
	 */
	private LocalBroadcastManager mBroadcaster;

	public BroadcastNotifier(Context context) {
		mContext = context;
		mSyncResult = new SyncResult();
		try {
			mBroadcaster = LocalBroadcastManager.getInstance(context);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected Context getContext() {
		return mContext;
	}

	public SyncResult getSyncResult() {
		return mSyncResult;
	}

	public void broadcastIntentWithState(int status, Bundle extras) {
		Intent localIntent = new Intent();
		localIntent.setAction("com.rentera.letstrip.sync.BROADCAST");

		localIntent.putExtra("com.rentera.letstrip.sync.STATUS", status);
		// A progress of -1 marks a plain state message that has no progress figure.
		localIntent.putExtra("com.rentera.letstrip.sync.PROGRESS", -1);
		localIntent.putExtra("com.rentera.letstrip.sync.RESULT", mSyncResult);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (extras != null) {
			localIntent.putExtras(extras);
		}
		if (mBroadcaster != null) {
			mBroadcaster.sendBroadcast(localIntent);
		}
	}

	public void notifyProgress(int progress, String log, Bundle extras) {
		Intent localIntent = new Intent();
		localIntent.setAction("com.rentera.letstrip.sync.BROADCAST");

		localIntent.putExtra("com.rentera.letstrip.sync.STATUS", Constants.STATE_LOG);
		localIntent.putExtra("com.rentera.letstrip.sync.PROGRESS", progress);
		localIntent.putExtra("com.rentera.letstrip.sync.LOG", log);
		localIntent.putExtra("com.rentera.letstrip.sync.RESULT", mSyncResult);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (extras != null) {
			localIntent.putExtras(extras);
		}
		if (mBroadcaster != null) {
			mBroadcaster.sendBroadcast(localIntent);
		}
	}
}
