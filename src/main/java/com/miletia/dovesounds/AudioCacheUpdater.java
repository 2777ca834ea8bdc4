/*
 * Handles only SET_DOWNLOADED. It records in the cache file AUDIO_CACHE_FILENAME that item KEY was
 * downloaded to PATH, pinned and marked DOWNLOADED, then rewrites that whole file. It works on the
 * registered map when there is one, so a cache in use sees the change too. It broadcasts SAVED or
 * ERROR, echoing all the request's extras.
 */
package com.miletia.dovesounds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

// Records a finished download in the cache file it was asked for
public class AudioCacheUpdater extends IntentService {
	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Started with startForegroundService, so enter the foreground first
		startForeground(3, new NotificationCompat.Builder(this, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_notify_sync).build());

		if (!"com.miletia.dovesounds.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
			// Any other action returns after entering the foreground, with no broadcast.
			return;
		}
		String filename = intent.getStringExtra("com.miletia.dovesounds.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.miletia.dovesounds.extra.KEY");

		String result = "SAVED";
		try {
			// The registered map of the file, else the file's items, else a new map
			AudioCacheMap cache = AudioCacheService.getCache(filename);
			if (cache == null) {
				cache = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
				try (InputStream in = openFileInput(filename)) {
					// Only a missing file is ignored here, leaving the new map empty. Other read
					// errors reach the outer catch and give ERROR.
					cache.load(in);
				} catch (FileNotFoundException ignore) {
				}
			}

			// Record the downloaded file
			cache.setPath(key, intent.getStringExtra("com.miletia.dovesounds.extra.PATH"));
			// A key new to the map gets progress 0, so its saved line reads KEY, PATH, DOWNLOADED,
			// 0, true.
			cache.setPinned(key, true);
			cache.setStatus(key, CacheItem.Status.DOWNLOADED);

			// Write the file
			try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
				cache.save(out);
			}
		} catch (IOException e) {
			result = "ERROR";
		}

		// Tell the outcome, with all the request's extras
		Intent broadcastIntent = new Intent("com.miletia.dovesounds.AudioCacheUpdater.broadcast." + result);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}
}
