package com.lanmerix.music.nazaabenef;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and tells the callback, on the main thread, whether all went.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {
	public interface Callback {
		void onDeleted(boolean deleted);
	}

	private final Callback callback;

	public DeleteFileTask(final Callback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(final String... paths) {
		boolean deleted = true;
		for (final String path : paths) {
			// &= keeps going after a failure, so every path is tried; no paths at all gives true.
			deleted &= new File(path).delete();
		}
		return deleted;
	}

	@Override
	protected void onPostExecute(final Boolean deleted) {
		// Runs on the main thread; the callback must not be null.
		callback.onDeleted(deleted);
	}
}
