/*
 * Drives AudioCacheService inside Robolectric from a command-line list of requests and prints the
 * broadcasts it sends. run turns each request into an intent and delivers it, then calls settle.
 * settle drains the main looper, starts any service the app launched through start, and waits
 * while counted AsyncTasks finish. listen must run first: it installs the executor override that
 * feeds runningTasks and registers the receiver that fills the list run prints.
 */
package com.miletia.dovesounds;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

// The start: Robolectric does Android's part. It creates AudioCacheService, hands it each intent
// of -Dintents, runs what the app starts and prints each AudioCache broadcast, one a line:
// mvn -q test -Dtest=RunService -Dintents='DOWNLOAD FROM_URI=http://127.0.0.1:8000/a.mp3; SAVE_CACHE FILENAME=cache.dat'
@RunWith(RobolectricTestRunner.class)
public class RunService {
	private static final String EXTRA_PREFIX = "com.miletia.dovesounds.extra.";

	// AsyncTasks still running
	private static final AtomicInteger runningTasks = new AtomicInteger();

	@Test
	public void run() throws Exception {
		// The device's external storage, kept after the run: the sounds land in target/storage
		ShadowEnvironment.setExternalStorageDirectory(Paths.get("target/storage").toAbsolutePath());
		List<Intent> broadcasts = listen();
		ServiceController<AudioCacheService> service =
				Robolectric.buildService(AudioCacheService.class).create();

		// Hand the service each intent in turn, then let all that it started finish
		for (String request : System.getProperty("intents", "").split(";")) {
			// "DOWNLOAD FROM_URI=x" splits into DOWNLOAD and FROM_URI=x; an empty request, such as
			// one after a trailing ";", gives a single empty word and is skipped.
			String[] words = request.trim().split("\\s+");
			if (words[0].length() > 0) {
				Intent intent = new Intent("com.miletia.dovesounds.AudioCache.action." + words[0]);
				for (int i = 1; i < words.length; i++) {
					// The limit of 2 keeps any later "=" inside the value; a word without "=" has
					// no pair[1] and throws.
					String[] pair = words[i].split("=", 2);
					// Only the exact text true or false becomes a boolean extra; every other value
					// stays a string.
					if (pair[1].equals("true") || pair[1].equals("false")) {
						intent.putExtra(EXTRA_PREFIX + pair[0], Boolean.parseBoolean(pair[1]));
					} else {
						intent.putExtra(EXTRA_PREFIX + pair[0], pair[1]);
					}
				}
				// Every request uses flags 0 and start id 1, and settle finishes its work before
				// the next request is read.
				service.get().onStartCommand(intent, 0, 1);
				settle();
			}
		}

		// Print the broadcasts
		for (Intent broadcast : broadcasts) {
			StringBuilder line = new StringBuilder(broadcast.getAction());
			if (broadcast.getExtras() != null) {
				for (String name : broadcast.getExtras().keySet()) {
					// The package prefix is stripped, so a FILENAME extra prints as
					// FILENAME=cache.dat.
					line.append(' ').append(name.replace(EXTRA_PREFIX, "")).append('=')
							.append(broadcast.getExtras().get(name));
				}
			}
			System.out.println(line);
		}
	}

	// Record every AudioCache broadcast; AsyncTasks run on a counted background thread
	static List<Intent> listen() {
		ShadowPausedAsyncTask.overrideExecutor(task -> {
			runningTasks.incrementAndGet();
			AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
				try {
					task.run();
				} finally {
					runningTasks.decrementAndGet();
				}
			});
		});

		List<Intent> broadcasts = new ArrayList<>();
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] {"STATUS_CHANGE", "ALREADY_IN_CACHE", "DOWNLOADING",
				"DOWNLOADED", "DELETED", "ERROR", "CANCELLED", "LOADED", "SAVED"}) {
			filter.addAction("com.miletia.dovesounds.AudioCache.broadcast." + name);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(
				new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						broadcasts.add(intent);
					}
				}, filter);
		return broadcasts;
	}

	// Run the main looper, the started services and the AsyncTasks until nothing is left
	static void settle() throws Exception {
		for (;;) {
			// Idling first runs posted main-thread work, which may send broadcasts or start
			// services, before this pass checks for them.
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			if (next != null) {
				start(next);
			} else if (runningTasks.get() > 0) {
				// While tasks run, the loop polls every 5 ms, and the next pass idles whatever
				// they posted.
				Thread.sleep(5);
			} else if (shadowOf(Looper.getMainLooper()).isIdle()) {
				// This is reached only when nothing was started, no task is running and the looper
				// has nothing queued.
				return;
			}
		}
	}

	// Start a service as Android would and wait until it stops itself
	private static void start(Intent intent) throws Exception {
		ServiceController<? extends Service> controller = Robolectric.buildService(
				Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class),
				intent).create().startCommand(0, 1);
		// The test fails if the service has not called stopSelf within 10 seconds.
		long deadline = System.currentTimeMillis() + 10000;
		while (!shadowOf(controller.get()).isStoppedBySelf()) {
			assertTrue("Still running: " + intent, System.currentTimeMillis() < deadline);
			Thread.sleep(5);
		}
		controller.destroy();
	}
}
