/*
 * Runs one sync job per incoming intent on the service's worker thread. It broadcasts a started
 * state, picks a city, user or main sync runnable from the "command" extra, passes the extras as
 * arguments and calls run. Because run returns before the requests finish, it then blocks and
 * checks isCompleted every 5 seconds, broadcasting the complete state only after that.
 */
package com.rentera.letstrip.sync;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.rentera.letstrip.Constants;

public class DataSyncService extends IntentService {

	public final static String NAME = "DataSyncService";

	private BroadcastNotifier mBroadcaster = new BroadcastNotifier(this);

	public DataSyncService() {
		super(NAME);
	}

	@Override
	protected void onHandleIntent(Intent workIntent) {

		Log.i(NAME, NAME + " started.");

		mBroadcaster.broadcastIntentWithState(Constants.STATE_ACTION_STARTED, workIntent.getExtras());

		SyncRunnable dataSync;
		String command = workIntent.getStringExtra("command");
		if ("bycity".equals(command)) {
			dataSync = new CitySyncRunnable(this, mBroadcaster);
		} else if ("user".equals(command)) {
			dataSync = new UserSyncRunnable(this, mBroadcaster);
		} else {
			dataSync = new MainSyncRunnable(this, mBroadcaster);
		}

		dataSync.setArguments(workIntent.getExtras());
		dataSync.run();

		// A job that never completes keeps the worker thread in this loop.
		while (!dataSync.isCompleted()) {
			long endTime = System.currentTimeMillis() + 5000;
			while (System.currentTimeMillis() < endTime) {
				synchronized (this) {
					try {
						// At least 1 ms, since wait(0) would wait until notified.
						wait(Math.max(1, endTime - System.currentTimeMillis()));
					} catch (Exception e) {
						// ignore
					}
				}
			}
		}

		mBroadcaster.broadcastIntentWithState(Constants.STATE_ACTION_COMPLETE, workIntent.getExtras());
		Log.i(NAME, NAME + " completed.");
	}
}
