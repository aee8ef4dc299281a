/*
 * IntentService that writes a registered AudioCacheMap to a file in the app's files and reports
 * the outcome by local broadcast. The static save() does the write for both this service and
 * AudioCacheUpdater, and cacheNotification() supplies the foreground notification for both.
 * IntentService handles queued intents one by one on a worker thread, so saves from this service
 * never run at the same time.
 */
package com.zenritec.ringtone.dj.gagak.salahapaaku;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Saves the cache map registered under FILENAME (AudioCacheService.findCache) to that file in the
 * app's files, then broadcasts SAVED, or ERROR, with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
	static final String EXTRA_FILENAME = "com.zenritec.ringtone.dj.gagak.salahapaaku.extra.FILENAME";
	static final String EXTRA_ERROR_MESSAGE = "com.zenritec.ringtone.dj.gagak.salahapaaku.extra.ERROR_MESSAGE";
	private static final String BROADCAST_SAVED = "com.zenritec.ringtone.dj.gagak.salahapaaku.AudioCacheSaver.broadcast.SAVED";
	private static final String BROADCAST_ERROR = "com.zenritec.ringtone.dj.gagak.salahapaaku.AudioCacheSaver.broadcast.ERROR";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Started with startForegroundService, so it must go to the foreground.
		startForeground(R.id.audio_cache_notification, cacheNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	/** The notification the saver and the updater show while they write a cache file. */
	static Notification cacheNotification(Context context) {
		return new NotificationCompat.Builder(context, "audio_cache")
			.setContentTitle(context.getString(R.string.status_saving_cache))
			.setSmallIcon(android.R.drawable.stat_sys_download_done)
			.setOngoing(true)
			.build();
	}

	/**
	 * Writes cache to name in the app's files. It goes through a temporary file of its own, so a
	 * failed save keeps the old file and two saves of one name never mix.
	 */
	static void save(Context context, String name, AudioCacheMap cache) throws IOException {
		File file = context.getFileStreamPath(name);
		// createTempFile gives a unique name in the target's own directory, so the rename moves it
		// within one file system.
		File temp = File.createTempFile("cache", ".tmp", file.getParentFile());
		// The stream is closed by try-with-resources before the rename, so the file is complete
		// when it takes the target's name.
		try (FileOutputStream out = new FileOutputStream(temp)) {
			cache.writeTo(out);
		}
		if (!temp.renameTo(file)) {
			throw new IOException("Unable to write " + file);
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		AudioCacheMap cache = AudioCacheService.findCache(filename);
		Intent broadcast = new Intent(BROADCAST_ERROR);
		try {
			// A missing registration becomes an IOException, so it takes the same ERROR path as a
			// failed write.
			if (cache == null) {
				throw new IOException("No cache registered as " + filename);
			}
			save(this, filename, cache);
			broadcast.setAction(BROADCAST_SAVED);
		} catch (IOException e) {
			broadcast.putExtra(EXTRA_ERROR_MESSAGE, e.getMessage());
		}
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// FILENAME is sent with both outcomes, so receivers can tell which file a reply is for.
		broadcast.putExtra(EXTRA_FILENAME, filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
