/*
 * Downloads FROM_URI to TO_PATH and reports each stage as a local broadcast carrying all the
 * request's extras. The stages are DOWNLOADING, a PROGRESS per chunk and then DOWNLOADED, or ERROR
 * with ERROR_MESSAGE. An existing file is refused unless OVERWRITE is set. A reply is refused
 * unless it is 200 with a content type outside UNACCEPTABLE_MIME_TYPES. Any I/O failure deletes
 * TO_PATH.
 */
package com.miletia.dovesounds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

// Downloads FROM_URI over HTTP into TO_PATH and tells how it goes by local broadcasts
public class FileDownloader extends IntentService {
	private static final String BROADCAST_PREFIX_FILE_DOWNLOADER =
			"com.miletia.dovesounds.FileDownloader.broadcast.";

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fromUri = intent.getStringExtra("com.miletia.dovesounds.extra.FROM_URI");
		File file = new File(intent.getStringExtra("com.miletia.dovesounds.extra.TO_PATH"));

		// Keep an existing file unless asked to overwrite it
		if (file.exists() && !intent.getBooleanExtra("com.miletia.dovesounds.extra.OVERWRITE", false)) {
			// This refusal comes before DOWNLOADING, so that broadcast is not sent.
			sendError(intent, "File exists: " + file);
			return;
		}

		// Tell the download has begun
		send(result(intent, "DOWNLOADING"));

		HttpURLConnection connection = null;
		try {
			// A malformed URI throws MalformedURLException, which is an IOException, so it ends in
			// the catch as an ERROR.
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			String accept = intent.getStringExtra("com.miletia.dovesounds.extra.ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}

			// Refuse an HTTP error
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				sendError(intent, "HTTP " + code + " " + connection.getResponseMessage());
				return;
			}

			// Refuse an unacceptable content type, such as an HTML error page
			String contentType = connection.getContentType();
			ArrayList<String> unacceptable = intent.getStringArrayListExtra(
					"com.miletia.dovesounds.extra.UNACCEPTABLE_MIME_TYPES");
			// Only the lower-cased type before any parameter is compared. So text/HTML;
			// charset=UTF-8 matches an entry text/html, and entries must be lower case without
			// parameters.
			if (contentType != null && unacceptable != null && unacceptable.contains(
					contentType.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
				sendError(intent, "Unacceptable content type: " + contentType);
				return;
			}

			// Copy the body into the file, telling the progress; 0 total bytes when unknown
			long totalBytes = Math.max(connection.getContentLengthLong(), 0);
			long progressBytes = 0;
			try (InputStream in = connection.getInputStream();
				 OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[16384];
				// Sends one PROGRESS per read, with the running total. 40000 bytes through the
				// 16384-byte buffer give at least three, the last with PROGRESS_BYTES 40000.
				for (int count; (count = in.read(buffer)) > 0; ) {
					out.write(buffer, 0, count);
					progressBytes += count;
					send(result(intent, "PROGRESS")
							.putExtra("com.miletia.dovesounds.extra.PROGRESS_BYTES", progressBytes)
							.putExtra("com.miletia.dovesounds.extra.TOTAL_BYTES", totalBytes));
				}
			}
			send(result(intent, "DOWNLOADED"));
		} catch (IOException e) {
			// Leave no partial file
			file.delete();
			sendError(intent, e.toString());
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	// A broadcast that carries all the request's extras
	private static Intent result(Intent request, String name) {
		Intent intent = new Intent(BROADCAST_PREFIX_FILE_DOWNLOADER + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The copied extras let a receiver tell which request a broadcast belongs to. Its filter
		// must also list CATEGORY_DEFAULT.
		intent.putExtras(request);
		return intent;
	}

	private void sendError(Intent request, String errorMessage) {
		send(result(request, "ERROR").putExtra("com.miletia.dovesounds.extra.ERROR_MESSAGE", errorMessage));
	}

	private void send(Intent intent) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
