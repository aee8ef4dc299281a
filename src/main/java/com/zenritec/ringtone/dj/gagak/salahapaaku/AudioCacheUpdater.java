/*
 * IntentService that records one finished download in a cache file. It finds or builds the map,
 * marks the key, saves the whole map through AudioCacheSaver.save, and broadcasts the outcome. A
 * map loaded from the file here is not registered, so it lives only for this request.
 */
package com.zenritec.ringtone.dj.gagak.salahapaaku;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY as cached at PATH in the cache file AUDIO_CACHE_FILENAME (the map
 * registered under that name, else the one saved in it, else a new one) and saves that file.
 * Broadcasts SAVED, or ERROR, with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
	private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.zenritec.ringtone.dj.gagak.salahapaaku.extra.AUDIO_CACHE_FILENAME";
	private static final String EXTRA_KEY = "com.zenritec.ringtone.dj.gagak.salahapaaku.extra.KEY";
	private static final String EXTRA_PATH = "com.zenritec.ringtone.dj.gagak.salahapaaku.extra.PATH";
	private static final String BROADCAST_SAVED = "com.zenritec.ringtone.dj.gagak.salahapaaku.AudioCacheUpdater.broadcast.SAVED";
	private static final String BROADCAST_ERROR = "com.zenritec.ringtone.dj.gagak.salahapaaku.AudioCacheUpdater.broadcast.ERROR";

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Started with startForegroundService, so it must go to the foreground.
		startForeground(R.id.audio_cache_notification, AudioCacheSaver.cacheNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
		String key = intent.getStringExtra(EXTRA_KEY);
		Intent broadcast = new Intent(BROADCAST_ERROR);
		// All request extras (file name, key, path) are copied into the reply, so receivers can
		// match it to their request.
		broadcast.putExtras(intent.getExtras());
		try {
			AudioCacheMap cache = AudioCacheService.findCache(filename);
			if (cache == null) {
				cache = AudioCacheLoader.load(this, filename);
			}
			if (cache == null) {
				// When neither a registered map nor a saved file exists, the new map holds only
				// this key once it is saved.
				cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
			}
			// Each call touches the key and makes it the most recently used entry, so any eviction
			// drops older entries first. setCached and setState each notify the map's
			// statusListener, and DOWNLOADED is the last state reported.
			cache.setPath(key, intent.getStringExtra(EXTRA_PATH));
			cache.setCached(key, true);
			cache.setState(key, CacheItem.CacheState.DOWNLOADED);
			AudioCacheSaver.save(this, filename, cache);
			broadcast.setAction(BROADCAST_SAVED);
		} catch (IOException e) {
			broadcast.putExtra(AudioCacheSaver.EXTRA_ERROR_MESSAGE, e.getMessage());
		}
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
