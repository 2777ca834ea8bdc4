/*
 * Declares what a client bound to the cache service may do: look up paths and items by source URI,
 * set progress, status and pinning on them, request downloads and deletions, and set one status
 * listener to hear changes.
 */
package com.miletia.dovesounds;

import android.app.PendingIntent;

// What a bound client of AudioCacheService may call
public interface AudioCacheController {
	// Told of each status change of an item
	interface StatusListener {
		/**
		 * Set through setStatusListener, and told as the status setters run.
		 */
		void onStatusChanged(String url, CacheItem.Status status);
	}

	String getCacheDirectory();

	String getItemPath(String fromUri);

	boolean downloadFile(String sourceUri);

	void setItemProgress(String fromUri, int progressPercent);

	void setItemProgressAndStatus(String fromUri, int progressPercent, CacheItem.Status status);

	void setItemStatus(String fromUri, CacheItem.Status status);

	boolean requestDownload(String fromUri, boolean overwrite, boolean autoplay,
							PendingIntent autoplayIntent);

	boolean deleteCacheFile(String fromUri);

	CacheItem getCacheItem(String fromUri);

	boolean isItemLoaded(String fromUri);

	boolean isItemCached(String fromUri);

	String getItemSource(String filePath);

	void setItemPinned(String fromUri, boolean pinned);

	void setStatusListener(StatusListener listener);
}
