/*
 * Deletes the first path given on a background thread, then hands the result to the callback on
 * the main thread.
 */
package com.zenritec.ringtone.dj.gagak.salahapaaku;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a file in the background and tells the callback on the main thread. */
final class FileDeleter extends AsyncTask<String, Void, Boolean> {
	interface DeleteCallback {
		void onDeleted(boolean success);
	}

	private final DeleteCallback callback;

	FileDeleter(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		// false when the file is missing or could not be removed.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean success) {
		callback.onDeleted(success);
	}
}
