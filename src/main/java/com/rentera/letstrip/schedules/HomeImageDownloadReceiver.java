/*
 * Downloads up to ten home screen images when a broadcast arrives, saving them as home_1.jpg
 * through home_10.jpg in a home folder under the app's temp folder.
 */
package com.rentera.letstrip.schedules;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.rentera.letstrip.Constants;
import com.rentera.letstrip.helper.ImageLoader;
import com.rentera.letstrip.helper.PhotoManager;

import java.io.File;
import java.util.regex.Pattern;

public class HomeImageDownloadReceiver extends BroadcastReceiver {

    protected static final String TAG = HomeImageDownloadReceiver.class.getSimpleName();

    private static final int MAX_COUNT = 10;

    private static final int ONE_DAY = 1000 * 60 * 60 * 24;

	@Override
	public void onReceive(Context context, Intent intent) {
		
		Pattern mPattern = Pattern.compile("^home_([\\d]+).jpg$");
		File appImageFolder = Constants.getTempFolder(context);
		File imageHomeFolder = new File(appImageFolder, "home");
		
		if (!imageHomeFolder.exists()) {
			// Created if it is missing, before any download writes into it.
			imageHomeFolder.mkdir();
		}
		
		// The photo index and the file name share i + 1: i = 0 fetches photo 1 into home_1.jpg,
		// and i = 9 fetches photo 10 into home_10.jpg.
		for (int i = 0; i < MAX_COUNT; i++) {
			Uri uri = PhotoManager.getInstance(context).getPhotoUri(i + 1, "app", "home", null);
			
			String fileName = "home_" + (i + 1) + ".jpg";
			File imageFile = new File(imageHomeFolder, fileName);
			Log.i(TAG, "imageFile = " + imageFile.getAbsolutePath());
			ImageLoader.with(context).load(uri).download(imageFile);
		}
	}
}
