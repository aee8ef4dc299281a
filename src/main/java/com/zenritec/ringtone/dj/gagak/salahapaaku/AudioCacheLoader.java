/*
 * IntentService that handles load requests one at a time on its worker thread. It reads a saved
 * AudioCacheMap through load(), registers a found map with AudioCacheService, and reports the
 * outcome as a local broadcast. load() is also called directly by AudioCacheUpdater when no
 * registered map exists.
 */
package com.zenritec.ringtone.dj.gagak.salahapaaku;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Loads the cache map saved in FILENAME in the app's files and registers it under that name
 * (AudioCacheService.registerCache) before it broadcasts LOADED; else FILE_NOT_FOUND or ERROR.
 * Each broadcast carries FILENAME and the request's MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
	private static final String EXTRA_MERGE_AND_DELETE = "com.zenritec.ringtone.dj.gagak.salahapaaku.extra.MERGE_AND_DELETE";
	private static final String BROADCAST_LOADED = "com.zenritec.ringtone.dj.gagak.salahapaaku.AudioCacheLoader.broadcast.LOADED";
	private static final String BROADCAST_FILE_NOT_FOUND = "com.zenritec.ringtone.dj.gagak.salahapaaku.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
	private static final String BROADCAST_ERROR = "com.zenritec.ringtone.dj.gagak.salahapaaku.AudioCacheLoader.broadcast.ERROR";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	/** The map saved in name, or null if there is no such file. */
	static AudioCacheMap load(Context context, String name) throws IOException {
		File file = context.getFileStreamPath(name);
		if (!file.exists()) {
			return null;
		}
		try (FileInputStream in = new FileInputStream(file)) {
			return AudioCacheMap.readFrom(in, AudioCacheService.defaultCacheSize());
		} catch (IllegalArgumentException e) {
			throw new IOException("Not a cache file: " + file, e);
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
		// The intent starts with the ERROR action, and only the success paths replace it. An
		// IOException therefore leaves ERROR in place and adds its message.
		Intent broadcast = new Intent(BROADCAST_ERROR);
		try {
			AudioCacheMap cache = load(this, filename);
			if (cache == null) {
				broadcast.setAction(BROADCAST_FILE_NOT_FOUND);
			} else {
				AudioCacheService.registerCache(filename, cache);
				broadcast.setAction(BROADCAST_LOADED);
			}
		} catch (IOException e) {
			broadcast.putExtra(AudioCacheSaver.EXTRA_ERROR_MESSAGE, e.getMessage());
		}
		// CATEGORY_DEFAULT is added, so receivers' filters must list it: a filter matches only
		// when it holds every category of the intent.
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(AudioCacheSaver.EXTRA_FILENAME, filename);
		// The flag is only passed back, defaulting to false. The loader itself never merges or
		// deletes.
		broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
