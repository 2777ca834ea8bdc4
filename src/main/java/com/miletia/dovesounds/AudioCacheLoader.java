/*
 * Reads the cache file named by FILENAME from app storage into the map AudioCacheService has
 * registered under that name, or into a new map it then registers. It broadcasts LOADED,
 * FILE_NOT_FOUND or ERROR, with FILENAME and MERGE_AND_DELETE echoed. With MERGE_AND_DELETE set, a
 * name that AudioCacheService has marked not found is reported FILE_NOT_FOUND without opening the
 * file.
 */
package com.miletia.dovesounds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

// Reads the app file FILENAME into the cache map registered under that name
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.miletia.dovesounds.extra.FILENAME");
		boolean mergeAndDelete =
				intent.getBooleanExtra("com.miletia.dovesounds.extra.MERGE_AND_DELETE", false);

		// A legacy file known to be gone is not looked up again
		String result = "FILE_NOT_FOUND";
		if (!mergeAndDelete || !AudioCacheService.isMarkedNotFound(this, filename)) {
			// Read into the registered map, or into a new one that is then registered
			AudioCacheMap cache = AudioCacheService.getCache(filename);
			if (cache == null) {
				// A new map has the default capacity and no delete listener. It is registered only
				// after a full read, so a failed read registers nothing.
				cache = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
			}
			try (InputStream in = openFileInput(filename)) {
				cache.load(in);
				AudioCacheService.registerCache(filename, cache);
				result = "LOADED";
			} catch (FileNotFoundException e) {
				result = "FILE_NOT_FOUND";
			} catch (IOException e) {
				result = "ERROR";
			}
		}

		// Tell the outcome
		Intent broadcastIntent = new Intent("com.miletia.dovesounds.AudioCacheLoader.broadcast." + result);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.miletia.dovesounds.extra.FILENAME", filename);
		broadcastIntent.putExtra("com.miletia.dovesounds.extra.MERGE_AND_DELETE", mergeAndDelete);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}
}
