/*
 * Deletes the first path passed to execute on a background thread and hands the result to the
 * listener on the main thread.
 */
package com.miletia.dovesounds;

import android.os.AsyncTask;

import java.io.File;

// Deletes a file off the main thread and tells the outcome on it
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	public interface ResultListener {
		void onResult(boolean result);
	}

	private final ResultListener listener;

	public FileDeleteTask(ResultListener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		// Returns false when the file is absent or can't be removed, such as a non-empty
		// directory. Further paths are ignored.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean result) {
		listener.onResult(result);
	}
}
