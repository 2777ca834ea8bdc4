/*
 * Runs AudioCacheService under Robolectric against a local HTTP server and checks what its jobs
 * leave behind: files, cache items, status and outcome broadcasts, notifications and the
 * foreground state. setUp starts the server, begins collecting broadcasts into broadcasts, then
 * creates the service. Each test drives the service through onStartCommand intents, direct calls
 * or the binder, waits with RunService.settle and then asserts. tearDown destroys the service and
 * stops the server.
 */
package com.miletia.dovesounds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

// The jobs of the audio cache, through AudioCacheService as the app joins it
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	private static final String EXTRA = "com.miletia.dovesounds.extra.";
	/**
	 * At 40000 bytes, more than the downloader's 16384-byte buffer, a download takes several reads
	 * and PROGRESS broadcasts.
	 */
	private static final byte[] SOUND = new byte[40000];

	private HttpServer server;
	private String base;
	private Application app;
	private List<Intent> broadcasts;
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService service;

	@Before
	public void setUp() throws IOException {
		// A server that sends .mp3 as audio to who accepts audio/*, anything else as HTML, and
		// 404 under /missing
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			boolean audio = path.endsWith(".mp3");
			byte[] body = audio ? SOUND : "<html></html>".getBytes();
			exchange.getResponseHeaders().set("Content-Type", audio ? "audio/mpeg" : "text/html");
			exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 :
					"audio/*".equals(exchange.getRequestHeaders().getFirst("Accept")) ? 200 : 406,
					body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		for (int i = 0; i < SOUND.length; i++) {
			SOUND[i] = (byte) (i * 7);
		}

		app = RuntimeEnvironment.getApplication();
		// Collecting starts before the service is created, so any broadcast sent from onCreate is
		// kept.
		broadcasts = RunService.listen();
		controller = Robolectric.buildService(AudioCacheService.class).create();
		service = controller.get();
	}

	@After
	public void tearDown() {
		// LocalBroadcastManager outlives a test: take the service's receivers off it
		controller.destroy();
		server.stop(0);
	}

	// The AudioCache broadcasts of one kind, in order
	private List<Intent> sent(String name) {
		// Matches whole actions under the AudioCache prefix only, so FileDownloader and
		// AudioCacheLoader broadcasts are left out.
		List<Intent> found = new ArrayList<>();
		for (Intent intent : broadcasts) {
			if (intent.getAction().equals("com.miletia.dovesounds.AudioCache.broadcast." + name)) {
				found.add(intent);
			}
		}
		return found;
	}

	private List<String> statuses(String uri) {
		// Collects the STATUS_CHANGE broadcasts for one URI, matched on FILE, as status names.
		List<String> found = new ArrayList<>();
		for (Intent intent : sent("STATUS_CHANGE")) {
			if (uri.equals(intent.getStringExtra(EXTRA + "FILE"))) {
				found.add(intent.getStringExtra(EXTRA + "STATUS"));
			}
		}
		return found;
	}

	private void start(String action, String name, String value) throws Exception {
		Intent intent = new Intent("com.miletia.dovesounds.AudioCache.action." + action);
		if (name != null) {
			intent.putExtra(EXTRA + name, value);
		}
		// Hands the intent straight to onStartCommand with start id 1, then settles before the
		// caller asserts.
		service.onStartCommand(intent, 0, 1);
		RunService.settle();
	}

	private String download(String uri) throws Exception {
		start("DOWNLOAD", "FROM_URI", uri);
		return service.getItemPath(uri);
	}

	// Switch to a cache file, then ask for a sound that autoplays
	private String requestWithAutoplay(String filename) throws Exception {
		service.switchCache(filename, false);
		RunService.settle();
		String uri = base + "a.mp3";
		// The autoplay intent is a broadcast with action play. downloadSound and
		// downloadForAnotherCacheFile look for it among the app's sent broadcasts.
		assertTrue(service.requestDownload(uri, false, true, PendingIntent.getBroadcast(app, 0,
				new Intent("play"), PendingIntent.FLAG_IMMUTABLE)));
		return uri;
	}

	// A directory with a file in it, which File.delete can't remove
	private static void makeUndeletable(String path) throws IOException {
		File file = new File(path);
		// assertTrue fails the test if the path held no file to delete or if either later step
		// fails.
		assertTrue(file.delete() && file.mkdir() && new File(file, "inside").createNewFile());
	}

	@Test
	public void startAndBind() throws Exception {
		NotificationManager notifications = app.getSystemService(NotificationManager.class);
		// onCreate set up the audio_cache channel at low importance; the foreground notifications
		// of the saver and updater use that channel.
		assertEquals(NotificationManager.IMPORTANCE_LOW,
				notifications.getNotificationChannel("audio_cache").getImportance());
		ServiceBinder<?> binder = (ServiceBinder<?>) service.onBind(new Intent(app, AudioCacheService.class));
		assertSame(service, binder.getService());

		// START alone sends no broadcast and starts no other service.
		start("START", null, null);
		assertTrue(broadcasts.isEmpty());
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void downloadSound() throws Exception {
		// Progress as the notification shows it
		List<Integer> progress = new ArrayList<>();
		// Reads the download notification at each FileDownloader PROGRESS broadcast. The last
		// value equals SOUND.length, so the notification counts bytes, not a percent.
		BroadcastReceiver progressReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Notification notification = shadowOf(app.getSystemService(NotificationManager.class))
						.getNotification(R.id.audio_download_notification);
				progress.add(notification.extras.getInt(Notification.EXTRA_PROGRESS));
			}
		};
		IntentFilter filter = new IntentFilter("com.miletia.dovesounds.FileDownloader.broadcast.PROGRESS");
		// Without CATEGORY_DEFAULT the filter would not match, since the downloader's broadcasts
		// carry that category.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(progressReceiver, filter);

		String uri = requestWithAutoplay("download.dat");
		// The request only queues the download; this settle lets the download and the jobs after
		// it run.
		RunService.settle();
		LocalBroadcastManager.getInstance(app).unregisterReceiver(progressReceiver);

		String path = service.getItemPath(uri);
		// The first file for a.mp3 takes the URI's own name in the cache folder.
		assertEquals(new File(service.getCacheDirectory(), "a.mp3").getPath(), path);
		assertArrayEquals(SOUND, Files.readAllBytes(new File(path).toPath()));
		// Exactly these three statuses arrive for the URI, in this order.
		assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(uri));
		assertEquals(path, sent("DOWNLOADING").get(0).getStringExtra(EXTRA + "TO_PATH"));
		assertEquals(path, sent("DOWNLOADED").get(0).getStringExtra(EXTRA + "TO_PATH"));
		assertEquals(SOUND.length, (int) progress.get(progress.size() - 1));
		assertTrue(service.isItemCached(uri));
		assertEquals(uri, service.getItemSource(path));
		assertEquals("play", shadowOf(app).getBroadcastIntents().get(0).getAction());

		// The last download saved the current cache file and left the foreground
		assertEquals(1, sent("SAVED").size());
		// Only the start of the line is fixed; progress and pinned follow it.
		assertTrue(new String(Files.readAllBytes(app.getFileStreamPath("download.dat").toPath()))
				.startsWith(uri + "\t" + path + "\tDOWNLOADED\t"));
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void alreadyCached() throws Exception {
		String uri = base + "a.mp3";
		String path = download(uri);
		// Cleared so the assertions below see only the second request.
		broadcasts.clear();

		assertEquals(path, download(uri));
		assertEquals(path, sent("ALREADY_IN_CACHE").get(0).getStringExtra(EXTRA + "TO_PATH"));
		// An item already downloaded is reported ALREADY_IN_CACHE with its path and is not fetched
		// again.
		assertTrue(sent("DOWNLOADING").isEmpty());
		assertTrue(shadowOf(service).isForegroundStopped());

		// With overwrite, it downloads again, into a free file of the same folder
		assertTrue(service.requestDownload(uri, true, false, null));
		RunService.settle();
		String newPath = sent("DOWNLOADED").get(0).getStringExtra(EXTRA + "TO_PATH");
		assertNotEquals(path, newPath);
		assertEquals(service.getCacheDirectory(), new File(newPath).getParent());
		assertArrayEquals(SOUND, Files.readAllBytes(new File(newPath).toPath()));
	}

	@Test
	public void refusedOrFailedDownload() throws Exception {
		// An HTML answer, an HTTP error, an unreachable host
		for (String uri : new String[] {base + "page", base + "missing.mp3", "http://127.0.0.1:1/b.mp3"}) {
			broadcasts.clear();
			download(uri);
			Intent error = sent("ERROR").get(0);
			assertEquals(uri, error.getStringExtra(EXTRA + "FILE"));
			assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").length() > 0);
			assertEquals(CacheItem.Status.ERROR, service.getCacheItem(uri).status);
			assertFalse(new File(service.getItemPath(uri)).exists());
		}

		// Offline or with no URI, nothing starts
		assertFalse(service.downloadFile(""));
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		assertFalse(service.downloadFile(base + "a.mp3"));
		// Neither refusal starts a service or leaves this one in the foreground.
		assertNull(shadowOf(app).getNextStartedService());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void deleteCachedSound() throws Exception {
		String uri = base + "a.mp3";
		String path = download(uri);

		// DELETE removes the file, reports its path, unpins the item and sets it back to READY.
		start("DELETE", "FROM_URI", uri);
		assertFalse(new File(path).exists());
		assertEquals(path, sent("DELETED").get(0).getStringExtra(EXTRA + "TO_PATH"));
		assertFalse(service.isItemCached(uri));
		assertEquals(CacheItem.Status.READY, service.getCacheItem(uri).status);

		// A file that can't be deleted
		String other = base + "b.mp3";
		String otherPath = download(other);
		makeUndeletable(otherPath);
		// true only says the deletion was started. The failure arrives later as an ERROR with the
		// unable_to_delete_file text.
		assertTrue(service.deleteCacheFile(other));
		RunService.settle();
		assertEquals(app.getString(R.string.unable_to_delete_file, otherPath),
				sent("ERROR").get(0).getStringExtra(EXTRA + "ERROR_MESSAGE"));
	}

	@Test
	public void saveCache() throws Exception {
		// A new pinned item with no path, so the saved line has an empty second field: u, empty,
		// READY, 0, true.
		service.setItemPinned("u", true);
		start("SAVE_CACHE", "FILENAME", "save.dat");
		assertEquals("save.dat", sent("SAVED").get(0).getStringExtra(EXTRA + "FILENAME"));
		File file = app.getFileStreamPath("save.dat");
		assertEquals("u\t\tREADY\t0\ttrue\n", new String(Files.readAllBytes(file.toPath())));

		// Nothing changed, nothing written
		assertTrue(file.delete());
		Intent intent = new Intent("com.miletia.dovesounds.AudioCache.action.SAVE_CACHE")
				.putExtra(EXTRA + "FILENAME", "save.dat").putExtra(EXTRA + "ONLY_IF_CHANGED", true);
		service.onStartCommand(intent, 0, 1);
		RunService.settle();
		assertFalse(file.exists());
		assertEquals(1, sent("SAVED").size());
	}

	@Test
	public void switchAndLoadCache() throws Exception {
		// A missing file
		service.switchCache("load.dat", false);
		RunService.settle();
		// A missing cache file gives exactly one ERROR.
		assertEquals(1, sent("ERROR").size());

		service.setItemProgressAndStatus("u", 40, CacheItem.Status.DOWNLOADING);
		// With no FILENAME, SAVE_CACHE writes the current file, load.dat, as the reload below
		// shows.
		start("SAVE_CACHE", null, null);

		// A fresh service in a fresh process reads the file
		controller.destroy();
		// Registering null drops load.dat's map, so the new service's 40 must come from the file.
		AudioCacheService.registerCache("load.dat", null);
		service = Robolectric.buildService(AudioCacheService.class).create().get();
		service.switchCache("load.dat", false);
		RunService.settle();
		assertEquals(40, service.getCacheItem("u").progress);
		// LOAD_CACHE without FILENAME reloads the current file, which gives the second LOADED.
		start("LOAD_CACHE", null, null);
		assertEquals(2, sent("LOADED").size());
		assertEquals("load.dat", sent("LOADED").get(1).getStringExtra(EXTRA + "FILENAME"));

		// With persist, the items of the previous map carry over and win
		AudioCacheMap other = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
		other.setProgress("u", 90);
		other.setProgress("v", 10);
		AudioCacheService.registerCache("other.dat", other);
		service.switchCache("other.dat", true);
		// u keeps the previous map's 40 over other.dat's 90, and v, found only in other.dat, is
		// kept too.
		assertEquals(40, service.getCacheItem("u").progress);
		assertTrue(service.isItemLoaded("v"));
	}

	@Test
	public void mergeLegacyCache() throws Exception {
		// An item of the current map, to show the merge keeps it.
		service.setItemPinned("current", true);
		File legacy = app.getFileStreamPath("legacy.dat");
		Files.write(legacy.toPath(), "old\t/old.mp3\tDOWNLOADED\t100\ttrue\n".getBytes());
		Intent intent = new Intent(app, AudioCacheLoader.class)
				.putExtra(EXTRA + "FILENAME", "legacy.dat").putExtra(EXTRA + "MERGE_AND_DELETE", true);
		app.startService(intent);
		RunService.settle();

		assertEquals(1, sent("LOADED").size());
		assertTrue(service.isItemCached("old") && service.isItemCached("current"));
		assertFalse(legacy.exists());
		assertTrue(AudioCacheService.isMarkedNotFound(app, "legacy.dat"));

		// Marked not found: not looked up again
		Files.write(legacy.toPath(), "new\t\tREADY\t0\tfalse\n".getBytes());
		app.startService(intent);
		RunService.settle();
		assertFalse(service.isItemLoaded("new"));
	}

	@Test
	public void downloadForAnotherCacheFile() throws Exception {
		// The request is made while first.dat is current, and the switch to second.dat comes
		// before the download runs.
		String uri = requestWithAutoplay("first.dat");
		service.switchCache("second.dat", false);
		RunService.settle();

		String path = sent("DOWNLOADED").get(0).getStringExtra(EXTRA + "TO_PATH");
		assertArrayEquals(SOUND, Files.readAllBytes(new File(path).toPath()));
		assertEquals("play", shadowOf(app).getBroadcastIntents().get(0).getAction());
		// The finished download went into first.dat as a pinned DOWNLOADED line with progress 0,
		// while second.dat's map never gets the URI.
		assertEquals(uri + "\t" + path + "\tDOWNLOADED\t0\ttrue\n",
				new String(Files.readAllBytes(app.getFileStreamPath("first.dat").toPath())));
		assertFalse(service.isItemLoaded(uri));
	}

	@Test
	public void itemsThroughController() throws Exception {
		// The binder's service, used only through the interface a client sees.
		AudioCacheController controller = (AudioCacheController)
				((ServiceBinder<?>) service.onBind(new Intent(app, AudioCacheService.class))).getService();
		List<String> heard = new ArrayList<>();
		// The listener is told at once, while the STATUS_CHANGE broadcasts are checked only after
		// the main looper runs.
		controller.setStatusListener((url, status) -> heard.add(url + " " + status));

		// Lookups of an unknown URI add no item. setItemProgress does add one, unpinned.
		assertFalse(controller.isItemLoaded("u"));
		assertEquals("", controller.getItemPath("u"));
		assertEquals(CacheItem.Status.READY, controller.getCacheItem("u").status);
		controller.setItemProgress("u", 10);
		assertTrue(controller.isItemLoaded("u") && !controller.isItemCached("u"));
		controller.setItemPinned("u", true);
		controller.setItemStatus("u", CacheItem.Status.QUEUED);
		controller.setItemProgressAndStatus("u", 60, CacheItem.Status.DOWNLOADING);

		CacheItem item = controller.getCacheItem("u");
		assertTrue(item.pinned && controller.isItemCached("u"));
		assertEquals(60, item.progress);
		// Only the status setters reach the listener; progress and pinning changes don't.
		assertEquals(List.of("u QUEUED", "u DOWNLOADING"), heard);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("QUEUED", "DOWNLOADING"), statuses("u"));
		assertTrue(controller.getCacheDirectory().startsWith(
				android.os.Environment.getExternalStorageDirectory().getPath()));
	}

	@Test
	public void capacity() throws Exception {
		String uri = base + "a.mp3";
		String path = download(uri);
		String other = base + "b.mp3";
		String otherPath = download(other);
		makeUndeletable(otherPath);
		broadcasts.clear();

		// The least recently used goes first: the undeletable one, then the first sound
		service.getItemPath(uri);
		// Fillers 2 up to capacity - 1 bring the map to exactly capacity items: with a capacity of
		// 10, eight fillers plus the two sounds.
		for (int i = 2; i < AudioCacheService.getDefaultCapacity(); i++) {
			service.setItemPinned("filler" + i, true);
		}
		assertTrue(service.isItemLoaded(other));
		// Item capacity + 1 drops other, whose delete fails. The next item drops uri, whose file
		// is deleted.
		service.setItemPinned("more", true);
		assertFalse(service.isItemLoaded(other));
		assertTrue(service.isItemLoaded(uri));
		service.setItemPinned("more still", true);
		assertFalse(service.isItemLoaded(uri));
		// Runs the main looper before the DELETED and ERROR broadcasts from those evictions are
		// read.
		shadowOf(Looper.getMainLooper()).idle();

		assertFalse(new File(path).exists());
		assertEquals(path, sent("DELETED").get(0).getStringExtra(EXTRA + "TO_PATH"));
		assertEquals(app.getString(R.string.unable_to_delete_file, otherPath),
				sent("ERROR").get(0).getStringExtra(EXTRA + "ERROR_MESSAGE"));
	}
}
