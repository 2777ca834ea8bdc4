package com.miletia.dovesounds;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

// Client service for AudioCache files
public class AudioCacheService extends Service implements AudioCacheController {
	private static final String EXTRA_AUTOPLAY = "com.miletia.dovesounds.extra.AUTOPLAY";
	private static final String EXTRA_AUTOPLAY_INTENT = "com.miletia.dovesounds.extra.AUTOPLAY_INTENT";
	private static final String EXTRA_ONLY_IF_CHANGED = "com.miletia.dovesounds.extra.ONLY_IF_CHANGED";

	private static final String BROADCAST_PREFIX_AUDIO_CACHE = "com.miletia.dovesounds.AudioCache.broadcast.";

	private static final String notFoundPrefix = "notfound_";

	// Static
	private static Map<String, AudioCacheMap> cacheMaps;

	// Instance

	String currentFilename = "";

	private String pendingLoadFilename = "";

	private long lastUpdateTime;
	private long lastSaveTime;

	// Local broadcast manager
	LocalBroadcastManager localBroadcastManager;

	private int activeDownloads;

	// Notifications
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;

	// Pending downloads
	private Set<String> pendingDownloads;

	// File transfer broadcast receivers
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private String savingFilename;
	private AudioCacheLoaderReceiver loaderReceiver;
	private String loadingFilename;
	private AudioCacheUpdaterReceiver updaterReceiver;

	private AudioCacheController.StatusListener clientListener;

	// Delete item status listener
	private AudioCacheMap.DeleteListener cacheDeleteListener =
			new AudioCacheMap.DeleteListener() {
				@Override
				public final void onFileDeleted(String fromUri, String toPath, boolean wasDeleted) {
					// Reports the outcome of a file removal made by the map itself, using the same
					// DELETED and ERROR broadcasts as deleteCacheFile.
					if (wasDeleted) {
						broadcastDeleted(fromUri, toPath);
					} else {
						broadcastErrorMessage(fromUri,
								getString(R.string.unable_to_delete_file, toPath));
					}
				}
			};

	/**
	 * Field initializers run in declaration order, so cacheDeleteListener is already set when this
	 * map is built. mapStatusListener is declared below and is still null here, which is why
	 * onCreate attaches it afterwards.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCapacity(),
			cacheDeleteListener);

	private AudioCacheController.StatusListener mapStatusListener =
			new AudioCacheController.StatusListener() {
				@Override
				public final void onStatusChanged(String url, CacheItem.Status status) {
					// Every status change marks the cache dirty for isDirty and saveIfChanged.
					lastUpdateTime = System.currentTimeMillis();

					// Broadcast status change to local clients
					Intent intent = new Intent();
					// Client actions are this prefix plus a suffix, for example
					// "com.miletia.dovesounds.AudioCache.broadcast.STATUS_CHANGE". Receivers must
					// match the full string.
					intent.setAction(BROADCAST_PREFIX_AUDIO_CACHE + "STATUS_CHANGE");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.miletia.dovesounds.extra.STATUS", status.name());
					intent.putExtra("com.miletia.dovesounds.extra.FILE", url);
					localBroadcastManager.sendBroadcast(intent);

					// Notify client listener
					if (clientListener != null) {
						clientListener.onStatusChanged(url, status);
					}
				}
			};

	// Default capacity of a cache map
	static int getDefaultCapacity() {
		// Every map created by this service uses this same capacity.
		return 1024;
	}

	private void startSaving(String filename, AudioCacheMap cache) {
		// Parameter validation
		if (filename == null || filename.length() <= 0 || cache == null) {
			return;
		}

		// A save of the same file is already running. The save in progress will write this same
		// map object.
		if (filename.equals(savingFilename)) {
			return;
		}

		Intent intent = new Intent(this, AudioCacheSaver.class);

		// Register the cache to enable saving it
		registerCache(filename, cache);

		// And save it
		intent.putExtra("com.miletia.dovesounds.extra.FILENAME", filename);
		// Set before the saver starts so that a second request for the same file is ignored until
		// a SAVED, CANCELLED or ERROR broadcast clears it.
		savingFilename = filename;
		// ContextCompat uses startForegroundService on API 26 and later, and startService on
		// earlier versions.
		ContextCompat.startForegroundService(this, intent);
	}

	// Public cache registry methods
	public static void registerCache(String filename, AudioCacheMap cache) {
		// Parameter validation
		if (filename == null || filename.length() <= 0) {
			return;
		}

		// Register cache, or unregister it if no cache is given
		if (cacheMaps == null) {
			cacheMaps = new ConcurrentHashMap<>();
		}

		if (cache != null) {
			cacheMaps.put(filename, cache);
		} else {
			cacheMaps.remove(filename);
		}
	}

	public static AudioCacheMap getCache(String filename) {
		// Returns null for a null or empty name, and before anything has been registered.
		return (filename != null && filename.length() > 0 && cacheMaps != null) ?
				cacheMaps.get(filename) : null;
	}

	// Check if file currently doesn't exist
	static boolean isMarkedNotFound(Context context, String filename) {
		// The filename must not be null here, unlike in markNotFound.
		if (filename.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences(
					"AudioCacheService", MODE_PRIVATE);
			if (prefs != null) {
				return prefs.getBoolean(notFoundPrefix.concat(filename), false);
			}
		}
		return false;
	}

	// Mark file as nonexistent
	private static void markNotFound(Context context, String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences(
					"AudioCacheService", MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					// The key is "notfound_" followed by the filename, for example
					// "notfound_cache.dat". apply() writes the change to disk asynchronously.
					editor.putBoolean(notFoundPrefix.concat(filename), true);
					editor.apply();
				}
			}
		}
	}

	// Save changes if the cache has actually changed
	private void saveIfChanged() {
		if (isDirty()) {
			// Saves under currentFilename. Nothing happens if that name is empty.
			startSaving(currentFilename, cacheMap);
		}
	}

	// Broadcast already in cache to local clients
	private void broadcastAlreadyInCache(String fromUri, String toPath) {
		// Build the intent with the appropriate actions, extras, and data
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PREFIX_AUDIO_CACHE + "ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Fill in extra data for clients' reception handler
		intent.putExtra("com.miletia.dovesounds.extra.FROM_URI", fromUri);
		intent.putExtra("com.miletia.dovesounds.extra.TO_PATH", toPath);

		// Send broadcast to local clients
		localBroadcastManager.sendBroadcast(intent);
	}

	// Broadcast download to local clients
	final void broadcastDownloaded(String fromUri, String toPath) {
		// Build the intent with the appropriate actions, extras, and data
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PREFIX_AUDIO_CACHE + "DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Fill in extra data for clients' reception handler
		intent.putExtra("com.miletia.dovesounds.extra.FROM_URI", fromUri);
		intent.putExtra("com.miletia.dovesounds.extra.TO_PATH", toPath);

		// Send broadcast to local clients
		localBroadcastManager.sendBroadcast(intent);
	}

	private boolean isDirty() {
		// The cache counts as dirty when a status change or a load happened after the last
		// confirmed save. For example, an update at 1600 after a save at 1500 is dirty, while an
		// update at 1000 is not. lastSaveTime only moves when the saver's SAVED broadcast matches
		// savingFilename, so a save that is cancelled or fails leaves the cache dirty.
		return (lastUpdateTime > lastSaveTime);
	}

	private void showForegroundNotification(Notification notification) {
		// Each call adds one holder of the foreground notification. The terminal download branches
		// in the receivers, and a request that starts no download, each subtract one, and the
		// service leaves the foreground state once the count reaches zero. Reusing the same
		// notification id means later calls replace the one notification instead of adding more.
		activeDownloads += 1;
		startForeground(R.id.audio_download_notification, notification);
	}

	// Release the notification of a request that starts no download
	private void releaseForegroundNotification() {
		activeDownloads -= 1;
		if (activeDownloads <= 0) {
			activeDownloads = 0;
			stopForeground(true);
		}
	}

	// Get the notification builder
	private NotificationCompat.Builder getNotificationBuilder() {
		// Build notifications
		if (notificationBuilder == null) {
			// Built once and reused, so progress updates modify the same notification.
			// setOnlyAlertOnce keeps those updates from alerting again.
			notificationBuilder =
					new NotificationCompat.Builder(getApplicationContext(),
							"audio_cache")
							.setContentTitle(getString(R.string.status_downloading))
							.setCategory("service")
							.setSmallIcon(android.R.drawable.stat_sys_download)
							.setTicker("")
							.setOnlyAlertOnce(true)
							.setOngoing(true)
							.setShowWhen(false);
		}

		return notificationBuilder;
	}

	private void addPendingDownload(String url) {
		// If necessary, allocate a new set of pending downloads
		if (pendingDownloads == null) {
			// A set, so adding a URI that is already pending has no effect.
			pendingDownloads = new ArraySet<>();
		}

		// Add download to set of pending ones
		pendingDownloads.add(url);
	}

	final boolean isPendingDownload(String url) {
		// A null set or a null URI counts as not pending.
		return (pendingDownloads != null && url != null && pendingDownloads.contains(url));
	}

	// Send deleted broadcast to local clients
	final void broadcastDeleted(String fromUri, String toPath) {
		Intent intent = new Intent();

		// Set the action, category, data, and extra values to send to receivers.
		intent.setAction(BROADCAST_PREFIX_AUDIO_CACHE + "DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.miletia.dovesounds.extra.FROM_URI", fromUri);
		intent.putExtra("com.miletia.dovesounds.extra.TO_PATH", toPath);

		// Send broadcast to receivers
		localBroadcastManager.sendBroadcast(intent);
	}

	// Send generic error broadcast to local clients
	final void broadcastError() {
		Intent intent = new Intent();

		// Set the action, category, data, and extra values to send to receivers.
		intent.setAction(BROADCAST_PREFIX_AUDIO_CACHE + "ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The generic error carries an empty FILE, so clients cannot tie it to a particular item.
		intent.putExtra("com.miletia.dovesounds.extra.FILE", "");

		// Send broadcast to receivers
		localBroadcastManager.sendBroadcast(intent);
	}

	// Send error message for a given file to local clients
	final void broadcastErrorMessage(String fromUri, String errorMessage) {
		Intent intent = new Intent();

		// Set the action, category, data, and extra values to send to receivers.
		intent.setAction(BROADCAST_PREFIX_AUDIO_CACHE + "ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.miletia.dovesounds.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.miletia.dovesounds.extra.FILE", fromUri);

		// Send broadcast to receivers
		localBroadcastManager.sendBroadcast(intent);
	}

	// Send cancelled broadcast to local clients
	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();

		// Set the action, category, data, and extra values to send to receivers.
		intent.setAction(BROADCAST_PREFIX_AUDIO_CACHE + "CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.miletia.dovesounds.extra.FILENAME", filename);

		// Send broadcast to receivers
		localBroadcastManager.sendBroadcast(intent);
	}

	// Send loaded broadcast to local clients
	final void broadcastLoaded(String filename) {
		Intent intent = new Intent();

		// Set the action, category, data, and extra values to send to receivers.
		intent.setAction(BROADCAST_PREFIX_AUDIO_CACHE + "LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.miletia.dovesounds.extra.FILENAME", filename);

		// Send broadcast to receivers
		localBroadcastManager.sendBroadcast(intent);
	}

	// AudioCacheController interface

	// Get the cache directory
	public final String getCacheDirectory() {
		// Empty string when there is no map, for example after onDestroy.
		return (cacheMap != null ? cacheMap.getDirectory() : "");
	}

	// Cache item URI -> file path
	public final String getItemPath(String fromUri) {
		return (cacheMap != null ? cacheMap.getPath(fromUri) : "");
	}

	// Set the client's status listener
	public final void setStatusListener(AudioCacheController.StatusListener listener) {
		clientListener = listener;
	}

	// Download URL to cache
	public final boolean downloadFile(String sourceUri) {
		// A plain request: it does not overwrite an existing entry and has no autoplay.
		return requestDownload(sourceUri, false, false, null);
	}

	// Switch current cache
	final void switchCache(String filename, boolean persist) {
		// Get cache
		AudioCacheMap cache = getCache(filename);

		// If it doesn't exist, create a new one
		if (cache == null) {
			// For a new map, it is registered first and the load is started afterwards, because
			// the loader looks the map up by filename. Items are filled in later, when the LOADED
			// broadcast arrives.
			cache = new AudioCacheMap(getDefaultCapacity(), cacheDeleteListener);
			cache.statusListener = mapStatusListener;
			registerCache(filename, cache);

			// Load cache after registering it in the map
			loadCache(filename);
		} else {
			// An existing map may still hold the listeners of an earlier service instance, or none
			// at all, so the listeners are attached again.
			cache.deleteListener = cacheDeleteListener;
			cache.statusListener = mapStatusListener;

			// Merge the last current cache map into this one
			if (persist && cacheMap != null && cache != cacheMap) {
				// With persist set, entries gathered in the previous current map carry over
				// instead of being dropped by the switch.
				cache.mergeFrom(cacheMap);
			}
		}

		cacheMap = cache;
		currentFilename = filename;
	}

	// Set item progress
	public final void setItemProgress(String fromUri, int progressPercent) {
		if (cacheMap != null) {
			cacheMap.setProgress(fromUri, progressPercent);
		}
	}

	public final void setItemProgressAndStatus(String fromUri, int progressPercent,
											   CacheItem.Status status) {
		if (cacheMap != null) {
			cacheMap.setProgressAndStatus(fromUri, progressPercent, status);
		}
	}

	public final void setItemStatus(String fromUri, CacheItem.Status status) {
		if (cacheMap != null) {
			cacheMap.setStatus(fromUri, status);
		}
	}

	public final boolean requestDownload(String fromUri, boolean overwrite, boolean autoplay,
										 PendingIntent autoplayIntent) {
		// Check if we already have an active download operation for the file
		if (isPendingDownload(fromUri)) {
			// A URI that is already in flight reports success without starting a second download
			// or taking another notification slot.
			return true;
		}

		// Show the initial, non-committal download notification immediately
		showForegroundNotification(getNotificationBuilder().setContentText("").build());

		// Parameter validation
		if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
			// Check if the file is already in the cache
			if (!overwrite && cacheMap.isCached(fromUri)) {
				String toPath = cacheMap.getPath(fromUri);
				// A map entry alone is not enough. If the file is gone from disk, the request
				// falls through and downloads it again.
				if (new File(toPath).exists()) {
					// Set the status to ready and tell the clients
					cacheMap.setStatus(fromUri, CacheItem.Status.READY);
					broadcastAlreadyInCache(fromUri, toPath);
					releaseForegroundNotification();
					return true;
				}
			}

			// If we're online, launch download
			if (ConnectivityChecker.isOnline()) {
				// Set the status of the URL to queued and show progress immediately
				cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);

				// Create underlying folder
				new File(cacheMap.getDirectory()).mkdirs();

				// Set a valid path to store the file in
				String toPath = cacheMap.generatePath(fromUri);
				// The path is stored before the intent is built, because TO_PATH is read back from
				// the map.
				cacheMap.setPath(fromUri, toPath);

				// Create intent with basic download request information and extras
				Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);

				// Fill in required information
				intent.putExtra("com.miletia.dovesounds.extra.FROM_URI", fromUri);
				intent.putExtra("com.miletia.dovesounds.extra.TO_PATH", cacheMap.getPath(fromUri));
				intent.putExtra("com.miletia.dovesounds.extra.ACCEPT_HEADER", "audio/*");

				// Set callback flag
				intent.putExtra(EXTRA_AUTOPLAY, autoplay);

				// Fill in optional information
				intent.putExtra("com.miletia.dovesounds.extra.AUDIO_CACHE_FILENAME", currentFilename);
				intent.putExtra("com.miletia.dovesounds.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null) {
					intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
				}
				intent.putExtra("com.miletia.dovesounds.extra.OVERWRITE", false);
				ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
				unacceptableMimeTypes.add("text/html");
				intent.putStringArrayListExtra("com.miletia.dovesounds.extra.UNACCEPTABLE_MIME_TYPES",
						unacceptableMimeTypes);

				// Push the intent into the service
				startService(intent);

				// Add download to list
				addPendingDownload(fromUri);
				return true;
			}
		}

		// Offline, an empty URI or a missing map all return false.
		releaseForegroundNotification();
		return false;
	}

	// Delete cached file
	public final boolean deleteCacheFile(String fromUri) {
		// Parameter validation
		if (cacheMap != null && fromUri != null && fromUri.length() > 0 &&
				ConnectivityChecker.isOnline() && cacheMap.isCached(fromUri)) {
			// Delete the file at the cached path, if there is one
			String toPath = cacheMap.getPath(fromUri);
			if (toPath != null && toPath.length() > 0) {
				if (new File(toPath).exists()) {
					new FileDeleteTask(new FileDeleteTask.ResultListener() {
						@Override
						public final void onResult(boolean result) {
							if (result) {
								// If delete was successful, unpin file in cache
								cacheMap.setPinned(fromUri, false);

								// Set the status to ready
								cacheMap.setStatus(fromUri, CacheItem.Status.READY);

								// Broadcast delete result
								broadcastDeleted(fromUri, toPath);
							} else {
								// Broadcast delete error
								broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
							}
						}
					}).execute(toPath);
				} else {
					// The file is already gone, so the entry is only unpinned and reset. No
					// broadcast is sent in this case.
					cacheMap.setPinned(fromUri, false);
					cacheMap.setStatus(fromUri, CacheItem.Status.READY);
				}
			}

			// Also returned when no path is stored, in which case nothing changes.
			return true;
		}

		return false;
	}

	public final CacheItem getCacheItem(String fromUri) {
		// With no map, an empty item is returned rather than null.
		return cacheMap != null ? cacheMap.getItem(fromUri) : CacheItem.empty();
	}

	public final boolean isItemLoaded(String fromUri) {
		return cacheMap != null && cacheMap.isLoaded(fromUri);
	}

	public final boolean isItemCached(String fromUri) {
		return cacheMap != null && cacheMap.isCached(fromUri);
	}

	public final String getItemSource(String filePath) {
		return cacheMap != null ? cacheMap.getSource(filePath) : "";
	}

	public final void setItemPinned(String fromUri, boolean pinned) {
		if (cacheMap != null) {
			cacheMap.setPinned(fromUri, pinned);
		}
	}

	// Cache persister / loader / saver
	// Save to cache
	final void saveCache(String filename) {
		startSaving(filename, cacheMap);
	}

	// Load filename into cacheMap
	final void loadCache(String filename) {
		// Parameter validation
		if (filename == null || filename.length() <= 0) {
			return;
		}

		// A load of this file is already in flight.
		if (filename.equals(loadingFilename)) {
			return;
		}

		Intent intent = new Intent(this, AudioCacheLoader.class);

		// Load the file in the loader service
		intent.putExtra("com.miletia.dovesounds.extra.FILENAME", filename);
		// Set before the loader starts, so that a repeated request for the same file is ignored
		// until LOADED, FILE_NOT_FOUND, CANCELLED or ERROR clears it.
		loadingFilename = filename;
		startService(intent);

		// If we just loaded the previously set pending filename, clear it
		if (filename.equals(pendingLoadFilename)) {
			// The deferred load is now running, so the saver receiver must not start it a second
			// time.
			pendingLoadFilename = "";
		}
	}

	// Service life cycle callbacks / subclass overrides
	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(AudioCacheService.this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind, rather than onBind, when clients bind
		// again.
		return true;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Initialize local broadcast manager
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// Hand the connectivity checker the application context
		ConnectivityChecker.context = getApplicationContext();

		// Initialize notification manager
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

		// Create notification channels
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Create notification channel
			NotificationChannel channel =
					new NotificationChannel(
							"audio_cache",
							getString(R.string.audio_manager_notification_channel),
							NotificationManager.IMPORTANCE_LOW);
			// The channel id has to match the one used in getNotificationBuilder, and the channel
			// must exist before the first notification on API 26 and later. Low importance makes
			// it silent.
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);

			// Submit notification channel to notification manager
			notificationManager.createNotificationChannel(channel);
		}

		// If there is no usable main cache, create it
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
			cacheMap = new AudioCacheMap(getDefaultCapacity(), cacheDeleteListener);
		}
		// Set after construction, because the field initializer ran before mapStatusListener
		// existed.
		cacheMap.statusListener = mapStatusListener;

		// Initialize downloaded file receiver
		if (downloaderReceiver == null) {
			// Create intent filter
			IntentFilter intentFilter =
					new IntentFilter("com.miletia.dovesounds.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.miletia.dovesounds.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.miletia.dovesounds.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.miletia.dovesounds.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.miletia.dovesounds.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			// Create new broadcast receiver
			downloaderReceiver = new FileDownloaderReceiver();

			// Register receiver
			localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
		}

		// Initialize saved cache receiver
		if (saverReceiver == null) {
			// Create intent filter
			IntentFilter intentFilter =
					new IntentFilter("com.miletia.dovesounds.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.miletia.dovesounds.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.miletia.dovesounds.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			// Create new broadcast receiver
			saverReceiver = new AudioCacheSaverReceiver();

			// Register receiver
			localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
			// The guard is cleared so that a fresh instance does not ignore saves because of
			// an old value.
			savingFilename = "";
		}

		// Initialize loaded cache receiver
		if (loaderReceiver == null) {
			// Create intent filter
			IntentFilter intentFilter =
					new IntentFilter("com.miletia.dovesounds.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.miletia.dovesounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("com.miletia.dovesounds.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.miletia.dovesounds.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			// Create new broadcast receiver
			loaderReceiver = new AudioCacheLoaderReceiver();

			// Register receiver
			localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
			// The guard is cleared so that a fresh instance does not ignore loads because of
			// an old value.
			loadingFilename = "";
		}

		// Initialize updated file receiver
		if (updaterReceiver == null) {
			// Create intent filter
			IntentFilter intentFilter =
					new IntentFilter("com.miletia.dovesounds.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction("com.miletia.dovesounds.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("com.miletia.dovesounds.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			// Create new broadcast receiver
			updaterReceiver = new AudioCacheUpdaterReceiver();

			// Register receiver
			localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
		}
	}

	@Override
	public void onDestroy() {
		// Clean up download receiver
		if (downloaderReceiver != null) {
			// Unregister broadcast downloaderReceiver
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		// Clean up cache saver receiver
		if (saverReceiver != null) {
			// Unregister broadcast saverReceiver
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}

		// Clean up cache loader receiver
		if (loaderReceiver != null) {
			// Unregister broadcast loaderReceiver
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}

		// Clean up cache updater receiver
		if (updaterReceiver != null) {
			// Unregister broadcast updaterReceiver
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// Persist changes if necessary
		saveIfChanged();

		// Clean up memory references
		if (cacheMap != null) {
			// The map can outlive the service in the static registry. Detaching the listeners
			// stops it from calling back into the destroyed service.
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		cacheMap = null;

		// Call super implementation
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	// Handle service start event
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Extract intent action
		String action = intent.getAction();

		// Start request: nothing further to do
		if (action.equals("com.miletia.dovesounds.AudioCache.action.START")) {
		}

		// Save cache request
		else if (action.equals("com.miletia.dovesounds.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.miletia.dovesounds.extra.FILENAME");

			// If a file name was not provided in the intent, use the current one
			if (filename == null || filename.length() == 0) {
				if (currentFilename != null && currentFilename.length() > 0) {
					filename = currentFilename;
				}
			}

			// Save to cache, but only if dirty (changed) or
			// if we're explicitly requested to save regardless.
			if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) || isDirty()) {
				saveCache(filename);
			}
		}

		// Load cache request
		else if (action.equals("com.miletia.dovesounds.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.miletia.dovesounds.extra.FILENAME");

			// If a file name was not provided in the intent, use the current one
			if (filename == null || filename.length() == 0) {
				if (currentFilename != null && currentFilename.length() > 0) {
					filename = currentFilename;
				}
			}

			// Load AudioCache file
			loadCache(filename);
		}

		// Set item request: not handled
		else if (action.equals("com.miletia.dovesounds.AudioCache.action.SET_ITEM")) {
		}

		// Download request
		else if (action.equals("com.miletia.dovesounds.AudioCache.action.DOWNLOAD")) {
			// Start download using parameters from intent
			requestDownload(intent.getStringExtra("com.miletia.dovesounds.extra.FROM_URI"),
					intent.getBooleanExtra("com.miletia.dovesounds.extra.OVERWRITE", false),
					intent.getBooleanExtra(EXTRA_AUTOPLAY, false),
					intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
		}

		// Delete request
		else if (action.equals("com.miletia.dovesounds.AudioCache.action.DELETE")) {
			// Start deletion using parameters from intent
			deleteCacheFile(intent.getStringExtra("com.miletia.dovesounds.extra.FROM_URI"));
		}

		// Don't restart the service if it gets killed
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	// Internal classes

	// Broadcast receiver for "save cache complete" events
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		public AudioCacheSaverReceiver() {

		}

		@Override
		public final void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Handle cache save complete action
			if ("com.miletia.dovesounds.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				// Handle operation complete action

				// Extract filename
				String filename = intent.getStringExtra("com.miletia.dovesounds.extra.FILENAME");

				// Only handle the event if we were actually the ones requesting
				// the operation and the filename matches ours.
				if (filename != null && filename.equals(savingFilename)) {
					// Update time stamp of last save operation
					lastSaveTime = System.currentTimeMillis();

					// Broadcast saved message to local clients
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PREFIX_AUDIO_CACHE + "SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.miletia.dovesounds.extra.FILENAME", filename);
					localBroadcastManager.sendBroadcast(broadcastIntent);

					// Clear saving filename
					savingFilename = "";

					// If we have a pending load file set, load it
					if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
						loadCache(pendingLoadFilename);
						pendingLoadFilename = "";
					}
				}
			} else if ("com.miletia.dovesounds.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				// Handle operation cancelled action

				// Extract filename
				String filename = intent.getStringExtra("com.miletia.dovesounds.extra.FILENAME");

				// Only handle the event if we were actually the ones requesting
				// the operation and the filename matches ours.
				if (filename != null && filename.equals(savingFilename)) {
					// Broadcast cancelled message to local clients
					broadcastCancelled(filename);
					savingFilename = "";

					// If we have a pending load file set, load it
					if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
						loadCache(pendingLoadFilename);
						pendingLoadFilename = "";
					}
				}
			} else if ("com.miletia.dovesounds.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				// Handle operation error action

				// Extract filename
				String filename = intent.getStringExtra("com.miletia.dovesounds.extra.FILENAME");

				// Only handle the event if we were actually the ones requesting
				// the operation and the filename matches ours.
				if (filename != null && filename.equals(savingFilename)) {
					// Broadcast error message to local clients
					broadcastError();
					savingFilename = "";

					// If we have a pending load file set, load it
					if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
						loadCache(pendingLoadFilename);
						pendingLoadFilename = "";
					}
				}
			}
		}
	}

	// Broadcast receiver for "load cache complete" events
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		public AudioCacheLoaderReceiver() {

		}

		@Override
		public final void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Handle cache load complete action
			if ("com.miletia.dovesounds.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				// Handle operation complete action

				// Extract filename
				String filename = intent.getStringExtra("com.miletia.dovesounds.extra.FILENAME");

				// Are we in merge and delete mode?
				if (intent.getBooleanExtra("com.miletia.dovesounds.extra.MERGE_AND_DELETE", false)) {
					// Only handle the event if loaded file exists
					boolean handled = false;

					if (filename != null && filename.length() > 0) {
						// Only merge the given file if it's not the current one,
						// otherwise we're done.
						if (!filename.equals(currentFilename)) {
							// Get cache mapped to the filename
							AudioCacheMap cache = getCache(filename);
							if (cache != null) {
								// Attach our listeners to the loaded cache
								cache.deleteListener = cacheDeleteListener;
								cache.statusListener = mapStatusListener;

								// Merge the last current cache map into this one
								if (cache != cacheMap && cacheMap != null) {
									cache.mergeFrom(cacheMap);
								}

								// Set current cache map
								cacheMap = cache;

								// Register current cache map
								registerCache(currentFilename, cacheMap);
								handled = true;

								// Delete on-disk representation
								File file = getFileStreamPath(filename);
								String toPath = file.getAbsolutePath();
								if (file.exists()) {
									new FileDeleteTask(new FileDeleteTask.ResultListener() {
										@Override
										public final void onResult(boolean result) {

										}
									}).execute(toPath);
								}

								// Mark the legacy file as nonexistent to skip future lookup attempts
								markNotFound(AudioCacheService.this, filename);

								// Unregister working cache map
								cacheMaps.remove(filename);
							}
						}
					}

					// If we handled the operation
					if (handled) {
						// Marks the merged result as dirty so that the next save persists it.
						lastUpdateTime = System.currentTimeMillis();
						broadcastLoaded(filename);
					}
				} else {
					// Only handle the event if the filename matches the current one
					if (filename != null && filename.length() > 0 &&
							filename.equals(currentFilename)) {
						// Set current cache
						switchCache(filename, true);

						// If we just loaded the previously set pending filename, clear it
						if (filename.equals(pendingLoadFilename)) {
							pendingLoadFilename = "";
						}

						lastUpdateTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						// Cleared only in this mode. Merge-mode loads leave loadingFilename as it
						// was.
						loadingFilename = "";
					}
				}
			} else if ("com.miletia.dovesounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				// Handle file not found action

				// Extract filename
				String filename = intent.getStringExtra("com.miletia.dovesounds.extra.FILENAME");

				// Are we in merge and delete mode?
				if (intent.getBooleanExtra("com.miletia.dovesounds.extra.MERGE_AND_DELETE", false)) {
					// Mark the legacy file as nonexistent to skip future lookup attempts
					markNotFound(AudioCacheService.this, filename);
				} else {
					// Only handle the event if we were actually the ones requesting
					// the operation and the filename matches ours.
					if (filename != null && filename.equals(loadingFilename)) {
						// Loading failed because of a nonexistent file,
						// report as error
						broadcastError();
						// A missing cache file is reported to clients as a generic error.
						loadingFilename = "";
					}
				}
			} else if ("com.miletia.dovesounds.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				// Handle operation cancelled action

				// Extract filename
				String filename = intent.getStringExtra("com.miletia.dovesounds.extra.FILENAME");

				// Only handle the event if we were actually the ones requesting
				// the operation and the filename matches ours.
				if (filename != null && filename.equals(loadingFilename)) {
					// Broadcast cancelled message to local clients
					broadcastCancelled(filename);
					loadingFilename = "";
				}
			} else if ("com.miletia.dovesounds.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				// Handle operation error action

				// Extract filename
				String filename = intent.getStringExtra("com.miletia.dovesounds.extra.FILENAME");

				// Are we in merge and delete mode?
				if (intent.getBooleanExtra("com.miletia.dovesounds.extra.MERGE_AND_DELETE", false)) {
					// Merge & delete errors are ignored
				} else {
					// Only handle the event if we were actually the ones requesting
					// the operation and the filename matches ours.
					if (filename != null && filename.equals(loadingFilename)) {
						// Broadcast error message to local clients
						broadcastError();
						loadingFilename = "";
					}
				}
			}
		}
	}

	// Broadcast receiver for "download" results
	public class FileDownloaderReceiver extends BroadcastReceiver {
		public FileDownloaderReceiver() {

		}

		@Override
		public final void onReceive(Context context, Intent intent) {
			// Handle file downloaded action
			String action = intent.getAction();

			// Extract the cache filename, then verify whether it matches
			// our currently loaded cache
			String filename = intent.getStringExtra("com.miletia.dovesounds.extra.AUDIO_CACHE_FILENAME");
			// A broadcast without a cache filename counts as belonging to another cache.
			boolean isCurrentFilename = (filename != null && filename.equals(currentFilename));

			// Handle download initiated action
			if ("com.miletia.dovesounds.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				// Extract & verify source URI
				String fromUri = intent.getStringExtra("com.miletia.dovesounds.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 &&
						(isCurrentFilename || cacheMap.isLoaded(fromUri))) {
					// Extract destination path
					String toPath = intent.getStringExtra("com.miletia.dovesounds.extra.TO_PATH");

					// The URI is also recorded as pending here, since the download may have been
					// started by something other than requestDownload.
					cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);

					// Add download to list
					addPendingDownload(fromUri);

					// Broadcast download initiation result
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PREFIX_AUDIO_CACHE + "DOWNLOADING");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.miletia.dovesounds.extra.FROM_URI", fromUri);
					broadcastIntent.putExtra("com.miletia.dovesounds.extra.TO_PATH", toPath);
					localBroadcastManager.sendBroadcast(broadcastIntent);
				}
			}

			// Handle download complete action
			if ("com.miletia.dovesounds.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				// Extract & verify source URI
				String fromUri = intent.getStringExtra("com.miletia.dovesounds.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 &&
						(isCurrentFilename || cacheMap.isLoaded(fromUri))) {
					// Extract & verify destination path
					String toPath = intent.getStringExtra("com.miletia.dovesounds.extra.TO_PATH");

					// Update status in cache
					cacheMap.setPinned(fromUri, true);
					cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

					// If an optional callback was provided, execute it
					if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
						// Get intent
						PendingIntent callbackIntent =
								intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

						// Send intent to start the autoplay
						if (callbackIntent != null) {
							try {
								// A cancelled PendingIntent is skipped silently, and the download
								// still counts as completed.
								callbackIntent.send();
							} catch (PendingIntent.CanceledException ignore) {
							}
						}
					}

					// Whether this download holds the download notification
					boolean inMainCache = (isCurrentFilename || isPendingDownload(fromUri));

					// Remove download from list
					if (pendingDownloads != null) {
						pendingDownloads.remove(fromUri);
						// The set is dropped once empty. isPendingDownload treats null as "nothing
						// pending".
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}

					// Broadcast download completed result
					broadcastDownloaded(fromUri, toPath);

					if (inMainCache) {
						// Release download notification
						activeDownloads -= 1;
						if (activeDownloads <= 0) {
							activeDownloads = 0;

							// Flush cache to disk
							saveIfChanged();

							// Remove service from foreground state
							stopForeground(true);
						}
					}
				}

				// If the download belongs to another cache, let the updater record it
				if (!isCurrentFilename) {
					// Extract & verify destination path retrieved at download time
					String toPath = intent.getStringExtra("com.miletia.dovesounds.extra.TO_PATH");

					if (filename != null && !filename.isEmpty() &&
							fromUri != null && !fromUri.isEmpty() &&
							toPath != null && !toPath.isEmpty()) {
						// Create updater request
						Intent updaterIntent = new Intent(
								"com.miletia.dovesounds.AudioCacheUpdater.action.SET_DOWNLOADED",
								null, getApplicationContext(),
								AudioCacheUpdater.class);

						// Copy all extras of the original intent, including autoplay extras
						// The updater's SAVED broadcast carries them back to AudioCacheUpdaterReceiver,
						// but for a key loaded in the current map, the autoplay was already sent above.
						updaterIntent.putExtras(intent.getExtras());
						if (cacheMap.isLoaded(fromUri)) {
							updaterIntent.removeExtra(EXTRA_AUTOPLAY);
						}

						// Add cache file, key and path
						updaterIntent.putExtra("com.miletia.dovesounds.extra.AUDIO_CACHE_FILENAME", filename);
						updaterIntent.putExtra("com.miletia.dovesounds.extra.KEY", fromUri);
						updaterIntent.putExtra("com.miletia.dovesounds.extra.PATH", toPath);

						// Queue the intent with the service
						ContextCompat.startForegroundService(
								AudioCacheService.this, updaterIntent);
					}
				}
			}

			// Handle download progress action
			if ("com.miletia.dovesounds.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.miletia.dovesounds.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 &&
						(isCurrentFilename || cacheMap.isLoaded(fromUri))) {
					// Extract progress data
					long progressBytes =
							intent.getLongExtra("com.miletia.dovesounds.extra.PROGRESS_BYTES", 0);
					// Both values default to 0 when the extra is missing.
					long totalBytes =
							intent.getLongExtra("com.miletia.dovesounds.extra.TOTAL_BYTES", 0);

					// Extract destination path
					String toPath = intent.getStringExtra("com.miletia.dovesounds.extra.TO_PATH");

					// Place download progress update
					String filenameOnly = "";
					if (toPath != null) {
						// Try obtaining location of both
						// forward and backward slashes
						int pos = toPath.lastIndexOf('/');
						if (pos < 0) {
							pos = toPath.lastIndexOf('\\');
						}

						filenameOnly = toPath;
						if (pos >= 0) {
							filenameOnly = toPath.substring(pos + 1);
						}
					}

					// Update progress
					Notification notification =
							getNotificationBuilder().setContentText(filenameOnly)
									.setProgress((int) totalBytes, (int) progressBytes, false)
									.build();

					// Uses the same id as startForeground, so this updates the foreground
					// notification in place.
					notificationManager.notify(R.id.audio_download_notification,
							notification);
				}
			}

			// Handle download cancel action
			if ("com.miletia.dovesounds.FileDownloader.broadcast.CANCELLED".equals(action)) {
				// Extract & verify source URI
				String fromUri = intent.getStringExtra("com.miletia.dovesounds.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 &&
						(isCurrentFilename || cacheMap.isLoaded(fromUri))) {
					// Update status in cache
					cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);

					// If this download holds the download notification,
					// remove it from the list and release the notification
					boolean inMainCache = (isCurrentFilename || isPendingDownload(fromUri));
					if (inMainCache) {
						// Remove download from list
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						activeDownloads -= 1;
						// Same release and flush as in the DOWNLOADED branch.
						if (activeDownloads <= 0) {
							activeDownloads = 0;

							// Persist to disk
							saveIfChanged();

							// Remove service from foreground state
							stopForeground(true);
						}
					}
				}
			}

			// Handle download error action
			if ("com.miletia.dovesounds.FileDownloader.broadcast.ERROR".equals(action)) {
				// Extract & verify source URI
				String fromUri = intent.getStringExtra("com.miletia.dovesounds.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 &&
						(isCurrentFilename || cacheMap.isLoaded(fromUri))) {
					// Update status in cache
					cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);

					// Extract error message
					String errorMessage =
							intent.getStringExtra("com.miletia.dovesounds.extra.ERROR_MESSAGE");

					// Broadcast error message to local clients
					if (errorMessage != null && errorMessage.length() > 0) {
						broadcastErrorMessage(fromUri, errorMessage);
					} else {
						// No error message, broadcast a generic error
						broadcastError();
					}

					// If this download holds the download notification,
					// remove it from the list and release the notification
					boolean inMainCache = (isCurrentFilename || isPendingDownload(fromUri));
					if (inMainCache) {
						// Remove download from list
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						activeDownloads -= 1;
						// Same release and flush as in the DOWNLOADED branch.
						if (activeDownloads <= 0) {
							activeDownloads = 0;

							// Persist to disk
							saveIfChanged();

							// Remove service from foreground state
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	// Broadcast receiver for "update audio cache file" events
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		public AudioCacheUpdaterReceiver() {

		}

		@Override
		public final void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Handle cache saved action
			if ("com.miletia.dovesounds.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				// Extract download key
				String key = intent.getStringExtra("com.miletia.dovesounds.extra.KEY");

				// Only handle the event if a key was provided
				if (key != null && key.length() > 0) {
					String toPath = intent.getStringExtra("com.miletia.dovesounds.extra.PATH");

					// Execute autoplay callback, if one was provided
					if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
						// Get intent
						PendingIntent callbackIntent =
								intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

						// Send intent to start the autoplay
						if (callbackIntent != null) {
							try {
								callbackIntent.send();
							} catch (PendingIntent.CanceledException ignore) {
							}
						}
					}

					// If the download key is a pending one, broadcast the downloaded result
					// and remove download from list.
					if (isPendingDownload(key)) {
						// Remove download from list
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						// Broadcast download completed result
						broadcastDownloaded(key, toPath);

						// Release download notification
						activeDownloads -= 1;
						if (activeDownloads <= 0) {
							activeDownloads = 0;

							// Persist changes if necessary
							saveIfChanged();

							// Remove service from foreground state
							stopForeground(true);
						}
					} else if (!isItemLoaded(key)) {
						// Not pending, so only broadcast download completion to local clients,
						// unless the download receiver did for a key loaded in the current map
						broadcastDownloaded(key, toPath);
					}
				}
			} else if ("com.miletia.dovesounds.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				// Handle operation cancelled action

				// Extract & verify download key
				String key = intent.getStringExtra("com.miletia.dovesounds.extra.KEY");
				if (key != null && key.length() > 0) {
					// If the download key is a pending one, remove download from list
					if (isPendingDownload(key)) {
						// Remove download from list
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						// Release download notification
						activeDownloads -= 1;
						if (activeDownloads <= 0) {
							activeDownloads = 0;

							// Persist changes if necessary
							saveIfChanged();

							// Remove service from foreground state
							stopForeground(true);
						}
					}
				}
			} else if ("com.miletia.dovesounds.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				// Handle operation error action

				// Extract & verify download key
				String key = intent.getStringExtra("com.miletia.dovesounds.extra.KEY");
				if (key != null && key.length() > 0) {
					// If the download key is a pending one, remove download from list
					if (isPendingDownload(key)) {
						// Remove download from list
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						// Release download notification
						activeDownloads -= 1;
						if (activeDownloads <= 0) {
							activeDownloads = 0;

							// Persist changes if necessary
							saveIfChanged();

							// Remove service from foreground state
							stopForeground(true);
						}
					}
				}
			}
		}
	}
}
