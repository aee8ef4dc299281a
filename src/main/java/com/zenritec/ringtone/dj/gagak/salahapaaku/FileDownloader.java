/*
 * Downloads one file per request on IntentService's worker thread and reports each stage as a
 * local broadcast: DOWNLOADING before the transfer, PROGRESS per chunk, then DOWNLOADED, ERROR or
 * CANCELLED. Each broadcast copies the extras of the intent that caused it, so receivers can tell
 * which request it belongs to. onHandleIntent reads the request extras, and downloadFile resolves
 * the target file, holds a Wi-Fi lock and hands the transfer to Downloader with a
 * BroadcastProgressListener. Cancel requests take effect in onStartCommand on the main thread,
 * which sets volatile flags that the worker thread reads.
 */
package com.zenritec.ringtone.dj.gagak.salahapaaku;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class FileDownloader extends IntentService {
	public static final String ACTION_CANCEL = "com.zenritec.ringtone.dj.gagak.salahapaaku.FileDownloader.action.CANCEL";
	public static final String EXTRA_FROM_URI = "com.zenritec.ringtone.dj.gagak.salahapaaku.extra.FROM_URI";
	public static final String EXTRA_TO_PATH = "com.zenritec.ringtone.dj.gagak.salahapaaku.extra.TO_PATH";
	public static final String EXTRA_ACCEPT_HEADER = "com.zenritec.ringtone.dj.gagak.salahapaaku.extra.ACCEPT_HEADER";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.zenritec.ringtone.dj.gagak.salahapaaku.extra.UNACCEPTABLE_MIME_TYPES";
	public static final String EXTRA_OVERWRITE = "com.zenritec.ringtone.dj.gagak.salahapaaku.extra.OVERWRITE";
	public static final String EXTRA_ERROR_MESSAGE = "com.zenritec.ringtone.dj.gagak.salahapaaku.extra.ERROR_MESSAGE";
	public static final String EXTRA_TIMESTAMP = "com.zenritec.ringtone.dj.gagak.salahapaaku.extra.TIMESTAMP";
	public static final String EXTRA_PROGRESS_BYTES = "com.zenritec.ringtone.dj.gagak.salahapaaku.extra.PROGRESS_BYTES";
	public static final String EXTRA_TOTAL_BYTES = "com.zenritec.ringtone.dj.gagak.salahapaaku.extra.TOTAL_BYTES";
	public static final String BROADCAST_DOWNLOADED = "com.zenritec.ringtone.dj.gagak.salahapaaku.FileDownloader.broadcast.DOWNLOADED";
	public static final String BROADCAST_ERROR = "com.zenritec.ringtone.dj.gagak.salahapaaku.FileDownloader.broadcast.ERROR";
	public static final String BROADCAST_PROGRESS = "com.zenritec.ringtone.dj.gagak.salahapaaku.FileDownloader.broadcast.PROGRESS";
	public static final String BROADCAST_DOWNLOADING = "com.zenritec.ringtone.dj.gagak.salahapaaku.FileDownloader.broadcast.DOWNLOADING";
	public static final String BROADCAST_CANCELLED = "com.zenritec.ringtone.dj.gagak.salahapaaku.FileDownloader.broadcast.CANCELLED";
	/**
	 * Set in onCreate, and every broadcast goes through it, so nothing may be broadcast before
	 * onCreate has run.
	 */
	LocalBroadcastManager localBroadcastManager;

	/**
	 * Written on the main thread by onStartCommand and onDestroy and read on the worker thread,
	 * hence volatile; fromUri and timestamp describe the request being handled now.
	 */
	private volatile boolean cancelled;
	private volatile String fromUri;
	private volatile long timestamp;
	volatile BroadcastProgressListener listener;

	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * Returns the file written, or the existing file when overwrite is false. Returns null on
	 * missing arguments, or on an IOException, in which case an ERROR broadcast has already been
	 * sent.
	 */
	private File downloadFile(final String fromUri, final String toPath, final String acceptHeader, final Collection<String> unacceptableSubtypes, final boolean overwrite, final Intent receivedIntent) {
		if (fromUri == null || toPath == null) {
			return null;
		}

		File localFile = new File(toPath);

		// A directory target gets a name guessed from the URL, so a URL ending in /tones/ring.mp3
		// saved to a directory gives <dir>/ring.mp3. The IllegalArgumentException below is not
		// caught here, since only IOException is.
		if (localFile.isDirectory()) {

			final String guessedFilename = URLUtil.guessFileName(fromUri, null, null);

			if (guessedFilename == null) {
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			}

			localFile = new File(localFile, guessedFilename);
		}

		// Returning here sends no DOWNLOADING broadcast, but onHandleIntent still reports
		// DOWNLOADED with this path.
		if (!overwrite && localFile.exists()) {
			// file exists, no need to download again
			return localFile;
		}

		final WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		final WifiManager.WifiLock wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL, "AppStudio-FileDownloader");

		try {
			// Without reference counting, the single release in the finally block frees the lock.
			// isHeld guards the case where acquire threw.
			if (wifiLock != null) {
				// Don't reference count the wifi lock, we will release it manually when download is finished.
				wifiLock.setReferenceCounted(false);
				try {
					wifiLock.acquire();
				} catch (final UnsupportedOperationException e) {
					e.printStackTrace();
				}
			}

			final String toPath_local = localFile.getAbsolutePath();

			// Notify that we are starting the download and put the fromUri in the intent
			{
				// Request extras go in first, so the explicit FROM_URI and TO_PATH, which may now
				// carry a guessed file name, override them.
				final Intent localIntent = new Intent();
				localIntent.setAction(BROADCAST_DOWNLOADING);
				localIntent.addCategory(Intent.CATEGORY_DEFAULT);
				if (receivedIntent != null) {
					localIntent.putExtras(receivedIntent.getExtras());
				}
				localIntent.putExtra(EXTRA_FROM_URI, fromUri);
				localIntent.putExtra(EXTRA_TO_PATH, toPath_local);
				localBroadcastManager.sendBroadcast(localIntent);
			}

			// Stored in the field before the transfer starts, so onStartCommand or onDestroy can
			// flag this listener. The listener gets its own copy of the request intent.
			listener = new BroadcastProgressListener(fromUri, new Intent(receivedIntent));
			Downloader.download(fromUri, localFile, acceptHeader, unacceptableSubtypes, listener);
			return localFile;
		} catch (final IOException e) {
			e.printStackTrace();
			broadcastError(fromUri, e.getMessage(), receivedIntent);
		} finally {
			if (wifiLock != null && wifiLock.isHeld()) {
				wifiLock.release();
			}
		}

		return null;
	}

	private void broadcastCancelled(final String fromUri, final Intent receivedIntent) {
		final Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_CANCELLED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (receivedIntent != null) {
			localIntent.putExtras(receivedIntent.getExtras());
		}
		localIntent.putExtra(EXTRA_FROM_URI, fromUri);
		localBroadcastManager.sendBroadcast(localIntent);
	}

	private void broadcastError(final String fromUri, final String errorMessage, final Intent receivedIntent) {
		// problem, broadcast error message
		final Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (receivedIntent != null) {
			localIntent.putExtras(receivedIntent.getExtras());
		}
		localIntent.putExtra(EXTRA_FROM_URI, fromUri);
		localIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		localBroadcastManager.sendBroadcast(localIntent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Flags both the service and the running listener, so onProgress reports the cancellation
		// from its next call.
		cancelled = true;
		if (listener != null) {
			listener.cancelled = true;
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (ACTION_CANCEL.equals(intent.getAction())) {
			// onStartCommand has handled the cancel; it is no download request.
			return;
		}

		fromUri = intent.getStringExtra(EXTRA_FROM_URI);
		timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
		final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		final ArrayList<String> unacceptableSubtypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		// Overwrite defaults to true, so a request without the extra downloads an existing file
		// again.
		final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

		if (fromUri != null && toPath != null) {
			final File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableSubtypes, overwrite, intent);
			// Cancellation is checked first, so a file returned after a cancel is reported as
			// CANCELLED rather than DOWNLOADED.
			if (cancelled) {
				broadcastCancelled(fromUri, intent);
			} else if (file != null) {
				// download successful. notify that we are finished and include the file name
				final String toPath_local = file.getAbsolutePath();
				final Intent localIntent = new Intent();
				localIntent.setAction(BROADCAST_DOWNLOADED);
				localIntent.addCategory(Intent.CATEGORY_DEFAULT);
				if (intent != null) {
					localIntent.putExtras(intent.getExtras());
				}
				localIntent.putExtra(EXTRA_FROM_URI, fromUri);
				localIntent.putExtra(EXTRA_TO_PATH, toPath_local);
				localBroadcastManager.sendBroadcast(localIntent);
			}
			// else do nothing if file == null, an error message should have already been broadcast
		} else {
			// problem, broadcast error message
			broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (action != null) {
				if (action.equals(ACTION_CANCEL)) {
					final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
					final long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

					boolean canCancel = true;

					// A cancel stamped earlier than the running request is ignored: a cancel with
					// timestamp 90 while request 100 runs leaves it going. A 0 on either side
					// skips this check.
					if (timestamp != 0 && this.timestamp != 0 && timestamp < this.timestamp) {
						// Notified to cancel a task that started before the one that is running. Don't cancel. Ignore.
						canCancel = false;
					}
					// By operator precedence, a null URI cancels whatever is running regardless of
					// timestamp. A non-empty URI must match the current one and pass the timestamp
					// check, and an empty URI never cancels.
					if (fromUri == null || fromUri.length() > 0 && fromUri.equals(this.fromUri) && canCancel) {
						// Canceled called without a uri parameter, or a uri that matches the one being downloaded
						cancelled = true;
						if (listener != null) {
							listener.cancelled = true;
						}
						broadcastCancelled(this.fromUri, intent);
						stopSelf();
					}
				}
			}
		}
		// The intent is still passed on, so IntentService queues it and onHandleIntent later sees
		// the cancel action and returns.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Turns Downloader callbacks into PROGRESS broadcasts and hands the cancel flag back through
	 * the return value of onProgress.
	 */
	final class BroadcastProgressListener implements Downloader.ProgressListener {
		private long totalBytes;
		private String sourceUri;
		volatile boolean cancelled;
		private Intent receivedIntent;

		private static final int MIN_CHUNK_SIZE = 2097152; // 2mb - min chunk size
		private static final double CHUNK_PERCENT = 0.05; // 5%

		BroadcastProgressListener(final String sourceUri, final Intent receivedIntent) {
			this.sourceUri = sourceUri;
			this.receivedIntent = receivedIntent;
		}

		/**
		 * A chunk is 5% of the total but at least 2 MB. A total of 104857600 bytes gives 5242880;
		 * 10 MB gives 524288, so the 2097152 floor wins; an unset total of 0 also gives 2097152.
		 */
		@Override
		public final int getChunkSize() {
			return Math.max((int) (CHUNK_PERCENT * totalBytes), MIN_CHUNK_SIZE);
		}

		@Override
		public final boolean onProgress(final long progressBytes) {
			// Returns the flag itself, so a true result reports the cancellation to the caller,
			// and no broadcast is sent once cancelled.
			if (!cancelled) {
				final Intent localIntent = new Intent();
				localIntent.setAction(BROADCAST_PROGRESS);
				localIntent.addCategory(Intent.CATEGORY_DEFAULT);
				if (receivedIntent != null) {
					localIntent.putExtras(receivedIntent.getExtras());
				}
				localIntent.putExtra(EXTRA_FROM_URI, sourceUri);
				localIntent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
				localIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
				localBroadcastManager.sendBroadcast(localIntent);
			}
			return cancelled;
		}

		@Override
		public final void setTotalBytes(long size) {
			totalBytes = size;
		}
	}
}
