/*
 * Writes the map AudioCacheService has registered under FILENAME into the private app file of that
 * name, then broadcasts SAVED or ERROR. With no map registered it writes nothing and broadcasts
 * CANCELLED. Every outcome carries FILENAME.
 */
package com.miletia.dovesounds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

// Writes the cache map registered under FILENAME to the app file of that name
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Started with startForegroundService, so enter the foreground first
		startForeground(2, new NotificationCompat.Builder(this, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_notify_sync).build());

		String filename = intent.getStringExtra("com.miletia.dovesounds.extra.FILENAME");
		AudioCacheMap cache = AudioCacheService.getCache(filename);

		// Write the map, if one is registered under the name
		String result = "CANCELLED";
		if (cache != null) {
			// MODE_PRIVATE replaces the file's old contents. The try closes the stream, which save
			// only flushes.
			try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
				cache.save(out);
				result = "SAVED";
			} catch (IOException e) {
				result = "ERROR";
			}
		}

		// Tell the outcome
		Intent broadcastIntent = new Intent("com.miletia.dovesounds.AudioCacheSaver.broadcast." + result);
		// Receivers must list CATEGORY_DEFAULT in their filters to match.
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.miletia.dovesounds.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}
}
