/*
 * One cache entry, with mutable public fields. AudioCacheMap keeps its own items and hands out
 * copies.
 */
package com.miletia.dovesounds;

// An item of the audio cache: where its file is and how far it has come
public class CacheItem {
	public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

	public String path;
	public Status status;
	public int progress;
	public boolean pinned;

	CacheItem(String path, Status status, int progress, boolean pinned) {
		this.path = path;
		this.status = status;
		this.progress = progress;
		this.pinned = pinned;
	}

	// An item with no file
	public static CacheItem empty() {
		// What getItem returns for an unknown URI, and what a new map entry starts as.
		return new CacheItem("", Status.READY, 0, false);
	}
}
