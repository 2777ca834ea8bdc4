/*
 * Holds cache items keyed by source URI in a bounded LinkedHashMap kept in access order. Past
 * capacity it drops the least recently used item, deletes that item's file and tells
 * deleteListener. Every touch of items happens under the map's lock. The status setters tell
 * statusListener only after the lock is released. save and load turn the items into tab-separated
 * lines and back for the loader, saver and updater services. getItem and mergeFrom work on copies,
 * so no CacheItem is shared between maps or handed to a caller.
 */
package com.miletia.dovesounds;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

// Audio cache items by source URI, safe across threads
public class AudioCacheMap {
	// A map that holds nothing, for "no usable cache"
	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	// Told when the map drops an item and deletes its file
	public interface DeleteListener {
		void onFileDeleted(String fromUri, String toPath, boolean wasDeleted);
	}

	/**
	 * Volatile, so a listener set on one thread is seen by the thread that changes a status. Each
	 * caller reads it once into a local before calling.
	 */
	volatile AudioCacheController.StatusListener statusListener;
	volatile DeleteListener deleteListener;

	/**
	 * The most items kept, pinned or not, since removeEldestEntry never looks at pinned.
	 */
	private final int capacity;

	// Items in order of use, the least recently used first
	private final LinkedHashMap<String, CacheItem> items =
			new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
				// The map is in access order: get and put move a key to the end, so the first
				// entry is the least recently used. containsKey and iteration leave the order
				// alone.
				@Override
				protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
					// put calls this after adding. With capacity 3, a fourth item makes size 4 and
					// drops the eldest. With capacity 0, as in EMPTY, every new item is dropped at
					// once.
					if (size() <= capacity) {
						return false;
					}

					// Drop the least recently used item and delete its file
					File file = new File(eldest.getValue().path);
					// An item whose file is already gone is dropped without telling the listener.
					if (file.exists()) {
						boolean wasDeleted = file.delete();
						DeleteListener listener = deleteListener;
						if (listener != null) {
							listener.onFileDeleted(eldest.getKey(), eldest.getValue().path, wasDeleted);
						}
					}
					return true;
				}
			};

	public AudioCacheMap(int capacity, DeleteListener deleteListener) {
		this.capacity = capacity;
		this.deleteListener = deleteListener;
	}

	// Folder the cached files go in
	public String getDirectory() {
		// Every map uses this same folder under external storage.
		return new File(Environment.getExternalStorageDirectory(), "AudioCache").getPath();
	}

	// A path in the folder, named after the URI, that no file holds yet
	public String generatePath(String uri) {
		String name = Uri.parse(uri).getLastPathSegment();
		if (name == null || name.length() == 0) {
			name = "audio";
		}

		// Number the name until it is free: a.mp3, 1-a.mp3, 2-a.mp3 ...
		File file = new File(getDirectory(), name);
		// With a.mp3 and 1-a.mp3 present this returns 2-a.mp3. The path is only checked, not
		// reserved.
		for (int i = 1; file.exists(); i++) {
			file = new File(getDirectory(), i + "-" + name);
		}
		return file.getPath();
	}

	// Get an item, adding it when there is none
	private CacheItem item(String uri) {
		// Callers hold the lock. The put may evict the eldest item and delete its file.
		CacheItem item = items.get(uri);
		if (item == null) {
			item = CacheItem.empty();
			items.put(uri, item);
		}
		return item;
	}

	public synchronized String getPath(String uri) {
		CacheItem item = items.get(uri);
		// Unlike item, an unknown URI adds nothing and gives an empty path. A known one is still
		// moved to most recently used.
		return (item != null ? item.path : "");
	}

	public synchronized String getSource(String path) {
		// Scans eldest first and returns the first URI with that path. Iteration doesn't reorder.
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			if (entry.getValue().path.equals(path)) {
				return entry.getKey();
			}
		}
		return "";
	}

	// A copy of the item, or an empty one
	public synchronized CacheItem getItem(String uri) {
		CacheItem item = items.get(uri);
		// Returns a copy, so changes made by the caller never reach the map.
		return (item != null ? copy(item) : CacheItem.empty());
	}

	public synchronized boolean isLoaded(String uri) {
		return items.containsKey(uri);
	}

	// Whether the item's file is kept
	public synchronized boolean isCached(String uri) {
		CacheItem item = items.get(uri);
		// Pinning decides, not status: an item that is DOWNLOADED but unpinned is not cached.
		return (item != null && item.pinned);
	}

	public synchronized void setPath(String uri, String path) {
		item(uri).path = path;
	}

	public synchronized void setPinned(String uri, boolean pinned) {
		item(uri).pinned = pinned;
	}

	public synchronized void setProgress(String uri, int progressPercent) {
		item(uri).progress = progressPercent;
	}

	public void setStatus(String uri, CacheItem.Status status) {
		synchronized (this) {
			item(uri).status = status;
		}
		// The listener is called on the calling thread after the lock is released, so it may call
		// back into the map.
		notifyStatus(uri, status);
	}

	public void setProgressAndStatus(String uri, int progressPercent, CacheItem.Status status) {
		synchronized (this) {
			CacheItem item = item(uri);
			item.progress = progressPercent;
			item.status = status;
		}
		notifyStatus(uri, status);
	}

	private void notifyStatus(String uri, CacheItem.Status status) {
		AudioCacheController.StatusListener listener = statusListener;
		if (listener != null) {
			listener.onStatusChanged(uri, status);
		}
	}

	// Put every item of the other map into this one, replacing ours for the same URI
	public void mergeFrom(AudioCacheMap other) {
		// The other map's items are copied under its lock and then put under ours, so the two
		// locks are never held together. Replaced keys move to most recently used, and the put may
		// evict items.
		Map<String, CacheItem> copies = other.copyItems();
		synchronized (this) {
			items.putAll(copies);
		}
	}

	private synchronized Map<String, CacheItem> copyItems() {
		// A LinkedHashMap keeps eldest-first order. save therefore writes the least recently used
		// first, and load, putting lines in file order, rebuilds the same order.
		Map<String, CacheItem> copies = new LinkedHashMap<>();
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			copies.put(entry.getKey(), copy(entry.getValue()));
		}
		return copies;
	}

	private static CacheItem copy(CacheItem item) {
		return new CacheItem(item.path, item.status, item.progress, item.pinned);
	}

	// Write the items as text, one a line: URI, path, status, progress, pinned
	void save(OutputStream out) throws IOException {
		Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
		for (Map.Entry<String, CacheItem> entry : copyItems().entrySet()) {
			CacheItem item = entry.getValue();
			// The status is written as its enum name, which load reads back with valueOf. A pinned
			// item u with no path gives u, an empty field, READY, 0, true.
			writer.write(entry.getKey() + "\t" + item.path + "\t" + item.status + "\t" +
					item.progress + "\t" + item.pinned + "\n");
		}
		// Flushed but left open, because the stream belongs to the caller.
		writer.flush();
	}

	// Read the items that save wrote, without telling the listeners
	void load(InputStream in) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
		for (String line; (line = reader.readLine()) != null; ) {
			// Limit -1 keeps empty fields, so an empty path still fills fields[1] and the later
			// fields keep their places.
			String[] fields = line.split("\t", -1);
			CacheItem item = new CacheItem(fields[1], CacheItem.Status.valueOf(fields[2]),
					Integer.parseInt(fields[3]), Boolean.parseBoolean(fields[4]));
			// The lock is taken per line, so readers aren't held off while the stream is read.
			// Each put may evict.
			synchronized (this) {
				items.put(fields[0], item);
			}
		}
	}
}
