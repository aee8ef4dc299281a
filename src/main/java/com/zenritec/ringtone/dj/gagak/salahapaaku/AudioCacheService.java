/*
 * Keeps an in-memory map from download keys to cached audio files for one named cache file, and
 * drives the helper services around it. Downloads go to FileDownloader, saving to AudioCacheSaver,
 * loading and merging to AudioCacheLoader, and downloads that finish for a cache file that is no
 * longer current go to AudioCacheUpdater. Each helper is started with an intent and answers with a
 * local broadcast. The four inner receivers registered in onCreate turn those answers into state
 * changes on the current cache and into this service's own broadcasts. A static registry lets a
 * cache be reused when its file is chosen again.
 */
package com.zenritec.ringtone.dj.gagak.salahapaaku;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The service can be bound (onBind) or started with an action (onStartCommand). Both paths lead
 * into the same methods, such as startDownload, deleteCachedFile, saveCache and startLoader.
 */
public class AudioCacheService extends Service implements CacheLoader
{
	// Actions handled by onStartCommand():
	private static final String ACTION_DOWNLOAD = "com.zenritec.ringtone.dj.gagak.salahapaaku.AudioCache.action.DOWNLOAD";
	private static final String ACTION_SET_ITEM = "com.zenritec.ringtone.dj.gagak.salahapaaku.AudioCache.action.SET_ITEM";
	private static final String ACTION_DELETE = "com.zenritec.ringtone.dj.gagak.salahapaaku.AudioCache.action.DELETE";
	private static final String ACTION_START = "com.zenritec.ringtone.dj.gagak.salahapaaku.AudioCache.action.START";
	private static final String ACTION_SAVE_CACHE = "com.zenritec.ringtone.dj.gagak.salahapaaku.AudioCache.action.SAVE_CACHE";
	private static final String ACTION_LOAD_CACHE = "com.zenritec.ringtone.dj.gagak.salahapaaku.AudioCache.action.LOAD_CACHE";

	// Broadcasts sent by this service:
	private static final String BROADCAST_DOWNLOADED = "com.zenritec.ringtone.dj.gagak.salahapaaku.AudioCache.broadcast.DOWNLOADED";
	/**
	 * Sent both by deleteListener and by the callback in deleteCachedFile, always with the key and
	 * the deleted path.
	 */
	private static final String BROADCAST_DELETED = "com.zenritec.ringtone.dj.gagak.salahapaaku.AudioCache.broadcast.DELETED";
	private static final String BROADCAST_ALREADY_IN_CACHE = "com.zenritec.ringtone.dj.gagak.salahapaaku.AudioCache.broadcast.ALREADY_IN_CACHE";
	private static final String BROADCAST_DOWNLOADING = "com.zenritec.ringtone.dj.gagak.salahapaaku.AudioCache.broadcast.DOWNLOADING";
	/**
	 * Carries EXTRA_FILE, which may be a download key, a cache file name or an empty string, and
	 * optionally EXTRA_ERROR_MESSAGE.
	 */
	private static final String BROADCAST_ERROR = "com.zenritec.ringtone.dj.gagak.salahapaaku.AudioCache.broadcast.ERROR";
	private static final String BROADCAST_SAVED = "com.zenritec.ringtone.dj.gagak.salahapaaku.AudioCache.broadcast.SAVED";
	/**
	 * Carries the state as its enum name in EXTRA_STATUS and the key in EXTRA_FILE.
	 */
	private static final String BROADCAST_STATUS_CHANGE = "com.zenritec.ringtone.dj.gagak.salahapaaku.AudioCache.broadcast.STATUS_CHANGE";
	private static final String BROADCAST_LOADED = "com.zenritec.ringtone.dj.gagak.salahapaaku.AudioCache.broadcast.LOADED";
	/**
	 * Sent only for cancelled saves and loads, with EXTRA_FILENAME. A cancelled download sends
	 * none of this service's broadcasts directly.
	 */
	private static final String BROADCAST_CANCELLED = "com.zenritec.ringtone.dj.gagak.salahapaaku.AudioCache.broadcast.CANCELLED";

	// Extras used by this service and its helper services:
	private static final String EXTRA_FROM_URI = "com.zenritec.ringtone.dj.gagak.salahapaaku.extra.FROM_URI";
	private static final String EXTRA_TO_PATH = "com.zenritec.ringtone.dj.gagak.salahapaaku.extra.TO_PATH";
	private static final String EXTRA_ACCEPT_HEADER = "com.zenritec.ringtone.dj.gagak.salahapaaku.extra.ACCEPT_HEADER";
	private static final String EXTRA_AUTOPLAY = "com.zenritec.ringtone.dj.gagak.salahapaaku.extra.AUTOPLAY";
	/**
	 * A PendingIntent that a receiver fires once the download is stored, but only when
	 * EXTRA_AUTOPLAY is true.
	 */
	private static final String EXTRA_AUTOPLAY_INTENT = "com.zenritec.ringtone.dj.gagak.salahapaaku.extra.AUTOPLAY_INTENT";
	private static final String EXTRA_OVERWRITE = "com.zenritec.ringtone.dj.gagak.salahapaaku.extra.OVERWRITE";
	private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.zenritec.ringtone.dj.gagak.salahapaaku.extra.UNACCEPTABLE_MIME_TYPES";
	/**
	 * Names the cache file a download belongs to. The downloader echoes it back, and
	 * FileDownloaderReceiver compares it to currentFile to pick the current cache or
	 * AudioCacheUpdater.
	 */
	private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.zenritec.ringtone.dj.gagak.salahapaaku.extra.AUDIO_CACHE_FILENAME";
	private static final String EXTRA_STATUS = "com.zenritec.ringtone.dj.gagak.salahapaaku.extra.STATUS";
	private static final String EXTRA_FILE = "com.zenritec.ringtone.dj.gagak.salahapaaku.extra.FILE";
	private static final String EXTRA_TIMESTAMP = "com.zenritec.ringtone.dj.gagak.salahapaaku.extra.TIMESTAMP";
	private static final String EXTRA_ERROR_MESSAGE = "com.zenritec.ringtone.dj.gagak.salahapaaku.extra.ERROR_MESSAGE";
	private static final String EXTRA_KEY = "com.zenritec.ringtone.dj.gagak.salahapaaku.extra.KEY";
	private static final String EXTRA_PATH = "com.zenritec.ringtone.dj.gagak.salahapaaku.extra.PATH";
	private static final String EXTRA_PROGRESS_BYTES = "com.zenritec.ringtone.dj.gagak.salahapaaku.extra.PROGRESS_BYTES";
	private static final String EXTRA_TOTAL_BYTES = "com.zenritec.ringtone.dj.gagak.salahapaaku.extra.TOTAL_BYTES";
	private static final String EXTRA_ONLY_IF_CHANGED = "com.zenritec.ringtone.dj.gagak.salahapaaku.extra.ONLY_IF_CHANGED";
	private static final String EXTRA_FILENAME = "com.zenritec.ringtone.dj.gagak.salahapaaku.extra.FILENAME";
	/**
	 * Set by queueMerge and echoed back by the loader's broadcasts, so the loader receiver can
	 * tell a merge apart from a plain load.
	 */
	private static final String EXTRA_MERGE_AND_DELETE = "com.zenritec.ringtone.dj.gagak.salahapaaku.extra.MERGE_AND_DELETE";

	// Actions and broadcasts of the helper services:
	private static final String FILE_DOWNLOADER_ACTION_CANCEL = "com.zenritec.ringtone.dj.gagak.salahapaaku.FileDownloader.action.CANCEL";
	private static final String FILE_DOWNLOADER_DOWNLOADED = "com.zenritec.ringtone.dj.gagak.salahapaaku.FileDownloader.broadcast.DOWNLOADED";
	private static final String FILE_DOWNLOADER_DOWNLOADING = "com.zenritec.ringtone.dj.gagak.salahapaaku.FileDownloader.broadcast.DOWNLOADING";
	private static final String FILE_DOWNLOADER_PROGRESS = "com.zenritec.ringtone.dj.gagak.salahapaaku.FileDownloader.broadcast.PROGRESS";
	private static final String FILE_DOWNLOADER_CANCELLED = "com.zenritec.ringtone.dj.gagak.salahapaaku.FileDownloader.broadcast.CANCELLED";
	private static final String FILE_DOWNLOADER_ERROR = "com.zenritec.ringtone.dj.gagak.salahapaaku.FileDownloader.broadcast.ERROR";
	private static final String AUDIO_CACHE_SAVER_SAVED = "com.zenritec.ringtone.dj.gagak.salahapaaku.AudioCacheSaver.broadcast.SAVED";
	private static final String AUDIO_CACHE_SAVER_CANCELLED = "com.zenritec.ringtone.dj.gagak.salahapaaku.AudioCacheSaver.broadcast.CANCELLED";
	private static final String AUDIO_CACHE_SAVER_ERROR = "com.zenritec.ringtone.dj.gagak.salahapaaku.AudioCacheSaver.broadcast.ERROR";
	private static final String AUDIO_CACHE_LOADER_LOADED = "com.zenritec.ringtone.dj.gagak.salahapaaku.AudioCacheLoader.broadcast.LOADED";
	private static final String AUDIO_CACHE_LOADER_FILE_NOT_FOUND = "com.zenritec.ringtone.dj.gagak.salahapaaku.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
	private static final String AUDIO_CACHE_LOADER_CANCELLED = "com.zenritec.ringtone.dj.gagak.salahapaaku.AudioCacheLoader.broadcast.CANCELLED";
	private static final String AUDIO_CACHE_LOADER_ERROR = "com.zenritec.ringtone.dj.gagak.salahapaaku.AudioCacheLoader.broadcast.ERROR";
	/**
	 * Starts AudioCacheUpdater when a finished download belongs to a cache file other than the
	 * current one.
	 */
	private static final String AUDIO_CACHE_UPDATER_ACTION_SET_DOWNLOADED = "com.zenritec.ringtone.dj.gagak.salahapaaku.AudioCacheUpdater.action.SET_DOWNLOADED";
	private static final String AUDIO_CACHE_UPDATER_SAVED = "com.zenritec.ringtone.dj.gagak.salahapaaku.AudioCacheUpdater.broadcast.SAVED";
	private static final String AUDIO_CACHE_UPDATER_CANCELLED = "com.zenritec.ringtone.dj.gagak.salahapaaku.AudioCacheUpdater.broadcast.CANCELLED";
	private static final String AUDIO_CACHE_UPDATER_ERROR = "com.zenritec.ringtone.dj.gagak.salahapaaku.AudioCacheUpdater.broadcast.ERROR";

	/**
	 * Assigned in onCreate; every send and every receiver registration goes through it, so these
	 * broadcasts stay inside the app process.
	 */
	LocalBroadcastManager broadcastManager;

	/**
	 * When non-null, it gets each status change after the STATUS_CHANGE broadcast has gone out.
	 */
	private StatusListener externalListener;

	/**
	 * Maps a cache file name to its in-memory cache. It is created lazily by registerCache as a
	 * ConcurrentHashMap. Being static, it is shared by every instance in the process, so findCache
	 * and findCachedFile work without a service instance.
	 */
	private static Map<String, AudioCacheMap> cacheRegistry;
	/**
	 * Name of the save that is running, or empty. startSaver skips a second request for the same
	 * name, and AudioCacheSaverReceiver only acts on results for this name and then clears it.
	 */
	private String savingFile;
	/**
	 * Name of the load that is running, or empty. startLoader skips a repeat for the same name,
	 * and the loader receiver clears it on a matching result.
	 */
	private String loadingFile;
	/**
	 * Keys whose downloads this service started or saw start. The set is created on first use and
	 * set back to null once it empties, so isPending checks for null first.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Name of the cache file the field cache belongs to. An empty string means no file has been
	 * chosen, and setCurrentFile then keeps the collected entries instead of saving.
	 */
	private String currentFile = "";
	/**
	 * A file to load once the running save ends. All three save outcomes start the loader for it
	 * and clear it.
	 */
	private String queuedFile = "";
	/**
	 * hasChangesSinceSave compares this with lastSaveTime. Both start at 0, so nothing counts as
	 * changed until the first status change or load.
	 */
	private long lastChangeTime;
	private long lastSaveTime;

	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private NotificationManager notificationManager;
	/**
	 * Incremented once per started download. It is decremented when a pending download finishes,
	 * is cancelled or fails, and clamped at 0. Reaching 0 triggers a save if needed and drops the
	 * foreground state.
	 */
	private int activeDownloads;
	/**
	 * Built once and reused, so every progress update edits the same builder and the same
	 * notification id.
	 */
	private NotificationCompat.Builder downloadNotification;

	/**
	 * Turns deletions reported by AudioCacheMap into DELETED or ERROR broadcasts.
	 * switchCurrentFile and the loader receiver reattach it to each cache that becomes current.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener()
	{
		@Override
		public final void onDeleted(String key, String path, boolean success)
		{
			if (success)
			{
				broadcastDeleted(key, path);
			}
			else
			{
				// The message comes from a string resource with the path filled in, and the key
				// goes into EXTRA_FILE.
				broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	/**
	 * This runs before onCreate, while broadcastManager is still null. onCreate then attaches
	 * statusListener to this cache, or replaces it if it is missing or AudioCacheMap.EMPTY.
	 */
	private AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), deleteListener);

	/**
	 * The size given to every AudioCacheMap this service creates.
	 */
	static int defaultCacheSize()
	{
		return 1024;
	}

	private StatusListener statusListener = new StatusListener()
	{
		@Override
		public final void onStatusChanged(String file, CacheItem.CacheState status)
		{
			// Any status change marks the cache as changed since the last save.
			lastChangeTime = System.currentTimeMillis();

			// broadcastStatusChange calls status.name(), so a null status throws here.
			broadcastStatusChange(file, status);

			if (externalListener != null)
			{
				externalListener.onStatusChanged(file, status);
			}
		}
	};

	// Counts the new download and keeps the service in the foreground while downloading.
	private void startForegroundNotification(Notification not)
	{
		// Each download increments the count and calls startForeground with the same id. That
		// replaces the one notification, so three downloads need three completions before
		// stopForeground runs.
		activeDownloads++;
		startForeground(R.id.audio_download_notification, not);
	}

	/**
	 * Null or empty names are ignored. Otherwise the first call creates the registry, and a later
	 * call with the same name replaces the earlier cache.
	 */
	public static void registerCache(String filename, AudioCacheMap cache)
	{
		// Register the cache as belonging to the given filename, so it will be reused if the
		// file is chosen again.  Use null as the cache parameter to remove a cache instead.
		if (filename == null || 0 >= filename.length())
		{
			return;
		}

		if (cacheRegistry == null)
		{
			cacheRegistry = new ConcurrentHashMap<String, AudioCacheMap>();
		}

		if (cacheRegistry != null)
		{
			if (cache != null)
			{
				cacheRegistry.put(filename, cache);
			}
			else
			{
				cacheRegistry.remove(filename);
			}
		}
	}

	/**
	 * Returns null for a null or empty name, and before anything has been registered.
	 */
	public static AudioCacheMap findCache(String filename)
	{
		if (filename != null && 0 < filename.length() && cacheRegistry != null)
		{
			return cacheRegistry.get(filename);
		}

		return null;
	}

	/**
	 * The whole downloaded file of key in a cache this process holds, or null: what the player
	 * and the track lists use, without binding the service.
	 */
	public static String findCachedFile(String key)
	{
		// Scans every registered cache in the map's iteration order and returns the first path
		// whose entry is flagged cached and whose file exists. An entry whose file was removed is
		// skipped, so another cache can still supply the key.
		if (cacheRegistry != null && key != null)
		{
			for (AudioCacheMap map : cacheRegistry.values())
			{
				String path = map.getPath(key);
				if (map.isCached(key) && new File(path).exists())
				{
					return path;
				}
			}
		}

		return null;
	}

	/**
	 * Uses the private preference file "AudioCacheService" with the key "notfound_" plus the name.
	 * isMarkedNotFound reads the same key, and queueMerge skips any name marked there.
	 */
	private static void markNotFound(Context context, String name)
	{
		// Remember in SharedPreferences that this cache file is gone, so it is not merged again.
		if (name == null || 0 >= name.length())
		{
			return;
		}

		// apply() updates memory at once and writes to disk in the background.
		SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putBoolean("notfound_" + name, true);
				prefsEditor.apply();
			}
		}
	}

	/**
	 * Skips a null or empty name, a null cache, or a save already running for the same name. A
	 * different name can start while another save runs. It then replaces savingFile, so the
	 * earlier save's result no longer matches and the receiver ignores it.
	 */
	private void startSaver(String filename, AudioCacheMap cache)
	{
		if (filename != null && 0 < filename.length()
			&& cache != null && !filename.equals(savingFile))
		{
			Intent save = new Intent(this, AudioCacheSaver.class);
			// The intent carries only the file name, so the cache is registered under that name
			// before the saver starts.
			registerCache(filename, cache);
			save.putExtra(EXTRA_FILENAME, filename);
			savingFile = filename;
			// Starting with startForegroundService means the saver must call startForeground soon
			// on Android O and later.
			ContextCompat.startForegroundService(this, save);
		}
	}

	private void switchCurrentFile(String filename, boolean retainCache)
	{
		// Search for a previously loaded cache matching this filename:
		AudioCacheMap existingCache = findCache(filename);
		// With no cache registered for the name, a fresh empty cache becomes current at once and
		// the stored one is loaded in the background. When the load succeeds, the loader receiver
		// calls this method again with retainCache true. If the registry then holds a different
		// map under the name, the entries gathered meanwhile are merged into it.
		if (existingCache == null)
		{
			// Create a new cache:
			cache = new AudioCacheMap(defaultCacheSize(), deleteListener);

			// Register the new cache:
			cache.statusListener = statusListener;
			registerCache(filename, cache);

			// Load the stored cache of this file in the background:
			startLoader(filename);
		}
		else
		{
			// Reuse the existing cache.
			existingCache.deleteListener = deleteListener;
			// A reused cache gets both listeners again, because onDestroy clears them and they may
			// point at an older service instance.
			existingCache.statusListener = statusListener;
			// setCurrentFile passes false after saving the old file, so its entries stay with its
			// own cache. It passes true when no file was current yet, so early entries are not
			// lost.
			if (retainCache && cache != null && existingCache != cache)
			{
				// Keep the entries collected in the previous cache:
				existingCache.mergeFrom(cache);
			}

			cache = existingCache;
		}

		currentFile = filename;
	}

	private static boolean isMarkedNotFound(Context context, String name)
	{
		// Null or empty names are never treated as marked.
		if (name == null || 0 >= name.length())
		{
			return false;
		}

		boolean isMarked = false;
		SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
		if (prefs != null)
		{
			isMarked = prefs.getBoolean("notfound_" + name, false);
		}

		return isMarked;
	}

	/**
	 * Used when the last active download ends and in onDestroy. Either way the current cache is
	 * saved under currentFile only if something changed since the last confirmed save.
	 */
	private void saveIfChanged()
	{
		if (hasChangesSinceSave())
		{
			startSaver(currentFile, cache);
		}
	}

	private void broadcastAlreadyCached(String key, String path)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ALREADY_IN_CACHE);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FROM_URI, key);
		broadcast.putExtra(EXTRA_TO_PATH, path);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Called by setCurrentFile before it switches away, so the old file's entries are written
	 * under its own name.
	 */
	private void saveCurrent()
	{
		registerCache(currentFile, cache);
		saveCache(currentFile);
	}

	/**
	 * Example: a change at 5000 ms and a save confirmed at 4000 ms give true. A save confirmed
	 * later at 6000 ms gives false. lastSaveTime is set only when AudioCacheSaver reports SAVED,
	 * not when the save starts.
	 */
	private boolean hasChangesSinceSave()
	{
		return lastChangeTime > lastSaveTime;
	}

	private NotificationCompat.Builder getDownloadNotification()
	{
		if (downloadNotification == null)
		{
			// Uses the "audio_cache" channel, which onCreate creates on Android O and later. The
			// notification is ongoing, alerts only once and shows no time.
			downloadNotification = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("").setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		}

		return downloadNotification;
	}

	/**
	 * Always saves the current cache, whatever the name. ACTION_SAVE_CACHE with another name
	 * therefore writes the current entries under that name.
	 */
	private void saveCache(String filename)
	{
		startSaver(filename, cache);
	}

	/**
	 * ArraySet ignores duplicates, so the second mark from the DOWNLOADING broadcast leaves a
	 * single entry.
	 */
	private void markPending(String key)
	{
		if (pendingDownloads == null)
		{
			pendingDownloads = new ArraySet<>();
		}

		pendingDownloads.add(key);
	}

	final void startLoader(String filename)
	{
		// Ask AudioCacheLoader to load the cache stored in the given file.
		if (filename != null && 0 < filename.length() && !filename.equals(loadingFile))
		{
			// Skips null or empty names and a load already running for the same name. The loader
			// gets only the file name. Its result arrives at AudioCacheLoaderReceiver.
			Intent load = new Intent(this, AudioCacheLoader.class);
			load.putExtra(EXTRA_FILENAME, filename);
			loadingFile = filename;
			startService(load);
			// Starting the queued file here means the saver receiver will not start it a second
			// time.
			if (filename.equals(queuedFile))
			{
				queuedFile = "";
			}
		}
	}

	final void broadcastDownloaded(String key, String path)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_DOWNLOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FROM_URI, key);
		broadcast.putExtra(EXTRA_TO_PATH, path);
		broadcastManager.sendBroadcast(broadcast);
	}

	final void broadcastDeleted(String key, String path)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_DELETED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FROM_URI, key);
		broadcast.putExtra(EXTRA_TO_PATH, path);
		broadcastManager.sendBroadcast(broadcast);
	}

	final void broadcastError()
	{
		// Sends an error broadcast without a message.
		Intent broadcast = new Intent();
		// EXTRA_FILE is an empty string, so listeners cannot tell which item failed.
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILE, "");
		broadcastManager.sendBroadcast(broadcast);
	}

	final void broadcastErrorFor(String filename, String error)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_ERROR_MESSAGE, error);
		broadcast.putExtra(EXTRA_FILE, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	final void broadcastCancelled(String filename)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_CANCELLED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	final void broadcastLoaded(String filename)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_LOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastStatusChange(String file, CacheItem.CacheState status)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_STATUS_CHANGE);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		broadcast.putExtra(EXTRA_FILE, file);
		broadcastManager.sendBroadcast(broadcast);
	}

	public final void setCacheValueWithState(String key, int value, CacheItem.CacheState status)
	{
		// Each of these setters does nothing once onDestroy has set cache to null.
		if (null != cache)
		{
			cache.setValueAndState(key, value, status);
		}
	}

	public final void setCacheValue(String key, int value)
	{
		if (null != cache)
		{
			cache.setValue(key, value);
		}
	}

	public final void setCacheState(String key, CacheItem.CacheState status)
	{
		if (null != cache)
		{
			cache.setState(key, status);
		}
	}

	public final void setCacheFlag(String key, boolean value)
	{
		if (null != cache)
		{
			cache.setCached(key, value);
		}
	}

	public final String getCacheDirectory()
	{
		// Returns an empty string when no cache is present.
		return null != cache ? cache.getDirectory() : "";
	}

	/**
	 * Queues a plain download: no overwrite, no autoplay and no intent to fire.
	 */
	public final boolean enqueueDownload(String key)
	{
		return startDownload(key, false, false, null);
	}

	/**
	 * Returns true when the key is already pending, already cached with its file present, or newly
	 * started. Returns false for a null cache, an empty key or no network. Example: a cached key
	 * whose file was deleted falls through, so it is downloaded again to a new file name.
	 */
	public final boolean startDownload(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
	{
		// Start downloading, put data in the cache, and send a broadcast when finished.
		if (isPending(key))
		{
			// Already being downloaded.
			return true;
		}

		if (null == cache || null == key || 0 == key.length())
		{
			return false;
		}

		// With overwrite set, the cached check is skipped and the item is downloaded again.
		if (!overwrite && cache.isCached(key))
		{
			// Done if the item is already in the cache and its file exists.
			String path = cache.getPath(key);
			// Setting READY and sending ALREADY_IN_CACHE lets callers treat a cache hit like a
			// finished download.
			if ((new File(path)).exists())
			{
				cache.setState(key, CacheItem.CacheState.READY);
				broadcastAlreadyCached(key, path);
				return true;
			}
		}

		if (!NetworkPrefs.isAvailable())
		{
			return false;
		}

		// Mark the item as queued:
		cache.setState(key, CacheItem.CacheState.QUEUED);
		// The return value of mkdirs is not checked; an existing directory is fine.
		File dir = new File(cache.getDirectory()); dir.mkdirs();

		// Pick the file name that will hold the download:
		String filePath = cache.createFileName(key);

		// The chosen path is stored before the download starts, so getCachedPath already returns
		// it while the download runs.
		cache.setPath(key, filePath);

		// Download the file:
		Intent download = new Intent(this, FileDownloader.class);
		download.putExtra(EXTRA_FROM_URI, key);
		download.putExtra(EXTRA_TO_PATH, cache.getPath(key));
		download.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
		download.putExtra(EXTRA_AUTOPLAY, autoplay);
		// Stamps the owning cache file. If the current file changes before the download ends, the
		// receiver sends the result to AudioCacheUpdater instead of the new cache.
		download.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
		download.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
		if (null != autoplayIntent)
		{
			download.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
		}
		download.putExtra(EXTRA_OVERWRITE, false);
		ArrayList<String> badMimeTypes = new ArrayList<String>(); badMimeTypes.add("text/html");
		download.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, badMimeTypes);
		// Show the download notification and go to the foreground:
		startForegroundNotification(getDownloadNotification().setContentText("").build());
		// The service enters the foreground before the helper starts and marks the key pending
		// right after. Repeat calls for the same key then return early.
		startService(download);
		markPending(key);

		return true;
	}

	public final void cancelDownload(String key)
	{
		// Ask FileDownloader to cancel a queued or running download.
		if (null != cache && null != key && 0 < key.length())
		{
			// Only QUEUED or DOWNLOADING items are cancelled. The outcome arrives later as
			// FILE_DOWNLOADER_CANCELLED, which sets CANCELLED and lowers the active count.
			CacheItem.CacheState state = cache.getState(key);
			if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING)
			{
				Intent cancel = new Intent(FILE_DOWNLOADER_ACTION_CANCEL, null, getApplicationContext(), FileDownloader.class);
				cancel.putExtra(EXTRA_FROM_URI, key);
				cancel.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
				cancel.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
				startService(cancel);
			}
		}
	}

	/**
	 * Returns false for no cache, an empty key, no network, or a key not flagged cached. Returns
	 * true when there was nothing to delete or when deletion has started. The real outcome comes
	 * later as a DELETED or ERROR broadcast.
	 */
	public final boolean deleteCachedFile(final String key)
	{
		// Delete the file from the cache, and remove the association between key and path.
		if (cache == null || null == key || 0 == key.length())
		{
			return false;
		}

		if (!NetworkPrefs.isAvailable())
		{
			return false;
		}

		if (!cache.isCached(key))
		{
			return false;
		}

		final String path = cache.getPath(key);
		// An empty path returns true and leaves the entry unchanged.
		if (null == path || 0 == path.length())
		{
			return true;
		}

		// If the file is not there, break the association but don't try to delete anything:
		if (!new File(path).exists())
		{
			// The entry is marked not cached and READY, but no DELETED broadcast is sent.
			cache.setCached(key, false);
			cache.setState(key, CacheItem.CacheState.READY);
			return true;
		}

		// Use a background task for file deletion:
		FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback()
		{
			// Runs once the background deletion ends. key and path are captured as finals, and the
			// cache field is read at that later time.
			@Override
			public final void onDeleted(boolean success)
			{
				if (success)
				{
					cache.setCached(key, false);
					cache.setState(key, CacheItem.CacheState.READY);
					broadcastDeleted(key, path);
				}
				else
				{
					broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
				}
			}
		});

		deleter.execute(path);
		return true;
	}

	public final CacheItem getCacheItem(String key)
	{
		// Without a cache it returns CacheItem.empty() rather than null.
		return null != cache ? cache.getItem(key) : CacheItem.empty();
	}

	public final boolean hasEntry(String key)
	{
		return null != cache ? cache.hasEntry(key) : false;
	}

	public final boolean isInCache(String key)
	{
		return null != cache ? cache.isCached(key) : false;
	}

	public final String getCachedPath(String key)
	{
		return null != cache ? cache.getPath(key) : "";
	}

	public final String getTempPath(String key)
	{
		return null != cache ? cache.getTempPath(key) : "";
	}

	final boolean isPending(String key)
	{
		// False for a null key and whenever the set has been dropped to null.
		return pendingDownloads != null && key != null && pendingDownloads.contains(key);
	}

	public final void queueMerge(String filename)
	{
		// Load the given cache file, merge it into the current cache and delete the file afterwards.
		if (filename.length() > 0 && !isMarkedNotFound(this, filename) && !filename.equals(currentFile))
		{
			// Skips names marked not found and the current file. The loader echoes
			// EXTRA_MERGE_AND_DELETE back, and the loader receiver does the merge and the delete.
			Intent load = new Intent(this, AudioCacheLoader.class);
			load.putExtra(EXTRA_FILENAME, filename);
			load.putExtra(EXTRA_MERGE_AND_DELETE, true);
			startService(load);
		}
	}

	public final void setCurrentFile(String filename)
	{
		// An empty name changes nothing.
		if (filename.length() > 0)
		{
			if (null != cache)
			{
				// No need to switch if the file is already current:
				if (filename.equals(currentFile))
				{
					// Choosing the same file again keeps the cache and starts no save.
					return;
				}

				if (null == currentFile || !(0 < currentFile.length()))
				{
					// No file yet, so there is nothing to save; keep the current entries.
					switchCurrentFile(filename, true);
					// Example: currentFile "" and filename "a" switch to "a" and keep the current
					// entries, without saving. Then currentFile "a" and filename "b" save "a"
					// first and switch to "b" without merging.
					return;
				}

				// Save current cache before switching:
				saveCurrent();
			}

			// Also reached when cache is null, so no save is attempted.
			switchCurrentFile(filename, false);
		}
	}

	/**
	 * Handles the four outcomes of AudioCacheLoader. Plain loads act only if they match the
	 * current or loading file. Merge loads follow their own path and mostly leave loadingFile
	 * alone.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (AUDIO_CACHE_LOADER_LOADED.equals(action))
			{
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (null != filename && 0 < filename.length())
				{
					if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false))
					{
						// Merge the current cache into the loaded one, use the result as the
						// current cache and delete the loaded file.
						boolean merged = false;

						// Example: while currentFile is "b", a merge of "a" loads a cache for "a".
						// The entries of "b" are merged into it. It becomes current and is
						// registered under "b", and "a" is deleted, marked and unregistered.
						if (filename.length() > 0 && !filename.equals(currentFile))
						{
							// The merge happens only if a cache is registered under the loaded
							// name. Otherwise merged stays false: no LOADED broadcast is sent, and
							// the file is neither deleted nor marked.
							AudioCacheMap reusableCache = findCache(filename);
							if (reusableCache != null)
							{
								if (null != reusableCache)
								{
									reusableCache.deleteListener = deleteListener;
									reusableCache.statusListener = statusListener;
									if (reusableCache != cache && null != cache)
									{
										reusableCache.mergeFrom(cache);
									}

									cache = reusableCache;

									// Register the merged cache under the current file name:
									registerCache(currentFile, cache);
								}

								// Now that the file is merged into a cache, delete it:
								File mergedFile = getFileStreamPath(filename);
								// getFileStreamPath resolves the name inside the app's private
								// files directory.
								final String path = mergedFile.getAbsolutePath();
								if (mergedFile.exists())
								{
									FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback()
									{
										@Override
										public final void onDeleted(boolean success)
										{
											// Nothing to do after the deletion.
										}
									});

									deleter.execute(path);
								}

								// Remember that this file is gone so it is not merged again:
								markNotFound(AudioCacheService.this, filename);

								if (filename.length() > 0)
								{
									if (null != cacheRegistry)
									{
										// Removing the old name keeps findCache and findCachedFile
										// from returning the merged cache under it.
										cacheRegistry.remove(filename);
									}
								}

								merged = true;
							}
						}

						if (merged)
						{
							// Stamping a change makes the next saveIfChanged write the merged
							// entries under currentFile.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					}
					else if (filename.equals(currentFile))
					{
						// The cache of the current file was loaded; switch to it, keeping the
						// entries collected meanwhile:
						switchCurrentFile(filename, true);

						// A plain load result for a file that is no longer current changes nothing
						// here.
						if (filename.equals(queuedFile))
						{
							queuedFile = "";
						}

						// Counts the load as a change, so the merged entries are written on the
						// next conditional save.
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						loadingFile = "";
					}
				}
			}
			else if (AUDIO_CACHE_LOADER_CANCELLED.equals(action))
			{
				// Only a cancellation of the running load is reported, and loadingFile is cleared
				// so the file can be loaded again.
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				if (null != filename && filename.equals(loadingFile))
				{
					broadcastCancelled(filename);
					loadingFile = "";
				}
			}
			else if (AUDIO_CACHE_LOADER_FILE_NOT_FOUND.equals(action))
			{
				// For a plain load of a missing file, an error broadcast is sent without a
				// message.
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false))
				{
					// The file to merge does not exist; don't try it again.
					markNotFound(AudioCacheService.this, filename);
				}
				else
				{
					if (null != filename && filename.equals(loadingFile))
					{
						broadcastError();
						loadingFile = "";
					}
				}
			}
			else if (AUDIO_CACHE_LOADER_ERROR.equals(action))
			{
				// Errors while loading a merge file are ignored; only the running plain load
				// reports one.
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false))
				{
					if (null != filename && filename.equals(loadingFile))
					{
						broadcastError();
						loadingFile = "";
					}
				}
			}
		}
	}

	/**
	 * Each outcome applies only to the save named in savingFile. All three clear it and then start
	 * any queued load.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (AUDIO_CACHE_SAVER_SAVED.equals(action))
			{
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (null != filename && filename.equals(savingFile))
				{
					// Only a confirmed save moves lastSaveTime. After a failed or cancelled save,
					// changes still count as unsaved.
					lastSaveTime = System.currentTimeMillis();
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
					savingFile = "";
					if (null != queuedFile && 0 < queuedFile.length())
					{
						startLoader(queuedFile);
						queuedFile = "";
					}
				}
			}
			else if (AUDIO_CACHE_SAVER_CANCELLED.equals(action))
			{
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (null != filename && filename.equals(savingFile))
				{
					broadcastCancelled(filename);
					savingFile = "";
					if (null != queuedFile && 0 < queuedFile.length())
					{
						startLoader(queuedFile);
						queuedFile = "";
					}
				}
			}
			else if (AUDIO_CACHE_SAVER_ERROR.equals(action))
			{
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (null != filename && filename.equals(savingFile))
				{
					broadcastError();
					savingFile = "";
					if (null != queuedFile && 0 < queuedFile.length())
					{
						startLoader(queuedFile);
						queuedFile = "";
					}
				}
			}
		}
	}

	/**
	 * Handles FileDownloader events. A download counts as the current cache's when its stamped
	 * cache file matches currentFile or the current cache already has the key.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String audioCacheFilename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
			// A null cache file name gives false, so only the hasEntry check can accept the key.
			boolean hasCurrentFile = audioCacheFilename != null && audioCacheFilename.equals(currentFile);

			if (FILE_DOWNLOADER_DOWNLOADING.equals(action))
			{
				String key = intent.getStringExtra(EXTRA_FROM_URI);
				// The same key test appears in every branch here, so events for keys unknown to
				// the current cache and stamped with another file are ignored.
				if (null != key && 0 < key.length()
					&& (hasCurrentFile || cache.hasEntry(key)))
				{
					String tempPath = intent.getStringExtra(EXTRA_TO_PATH);
					cache.setState(key, CacheItem.CacheState.DOWNLOADING);

					// Maintain pending downloads, so startDownload doesn't start duplicates.
					markPending(key);

					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_DOWNLOADING);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FROM_URI, key);
					broadcast.putExtra(EXTRA_TO_PATH, tempPath);
					broadcastManager.sendBroadcast(broadcast);
				}
			}

			// A plain if rather than else if; DOWNLOADING has already been handled, and no action
			// matches both.
			if (FILE_DOWNLOADER_DOWNLOADED.equals(action))
			{
				String key = intent.getStringExtra(EXTRA_FROM_URI);
				if (!(null == key) && 0 < key.length())
				{
					if (hasCurrentFile || cache.hasEntry(key))
					{
						String path = intent.getStringExtra(EXTRA_TO_PATH);
						cache.setCached(key, true);
						cache.setState(key, CacheItem.CacheState.DOWNLOADED);

						if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false))
						{
							PendingIntent autoplayIntent = (PendingIntent) intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
							if (null != autoplayIntent)
							{
								try
								{
									autoplayIntent.send();
								}
								catch (PendingIntent.CanceledException ex)
								{

								}
							}
						}

						// Only a download counted by this service lowers the number of active downloads.
						boolean pending = hasCurrentFile || isPending(key);
						// Pending is computed before the key is removed, or the later decrement
						// would never happen.
						if (null != pendingDownloads)
						{
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}

						broadcastDownloaded(key, path);

						if (pending)
						{
							activeDownloads--;
							if (0 >= activeDownloads)
							{
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// A download for another cache file is stored through AudioCacheUpdater:
					if (!hasCurrentFile)
					{
						// Runs even when the block above already stored the result, as long as the
						// stamped file is not current. The updater then records the download in
						// that file's stored cache.
						String path = intent.getStringExtra(EXTRA_TO_PATH);
						if (null != audioCacheFilename && 0 < audioCacheFilename.length()
							&& null != key && 0 < key.length()
							&& null != path && 0 < path.length())
						{
							Intent cacheUpdater = new Intent(AUDIO_CACHE_UPDATER_ACTION_SET_DOWNLOADED, null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
							if (null != intent)
							{
								// Copies every extra of the downloader broadcast, such as
								// autoplay, and then sets the cache file, key and path explicitly.
								cacheUpdater.putExtras(intent.getExtras());
							}

							cacheUpdater.putExtra(EXTRA_AUDIO_CACHE_FILENAME, audioCacheFilename);
							cacheUpdater.putExtra(EXTRA_KEY, key);
							cacheUpdater.putExtra(EXTRA_PATH, path);
							// The updater's SAVED broadcast reaches AudioCacheUpdaterReceiver,
							// which sends DOWNLOADED and lowers the count for keys still pending.
							ContextCompat.startForegroundService(AudioCacheService.this, cacheUpdater);
						}
					}
				}
			}
			else if (FILE_DOWNLOADER_PROGRESS.equals(action))
			{
				String key = intent.getStringExtra(EXTRA_FROM_URI);
				if (!(null == key) && 0 < key.length()
					&& (hasCurrentFile || cache.hasEntry(key)))
				{
					// Bytes are cast to int for setProgress, so totals above Integer.MAX_VALUE
					// wrap. A total of 0 gives a progress bar with no length.
					long progressBytes = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
					long totalBytes = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
					String toPath = intent.getStringExtra(EXTRA_TO_PATH);
					String fileName = "";
					if (null != toPath)
					{
						// Example: "/data/x/song.mp3" gives "song.mp3", "C:\a\b.mp3" gives
						// "b.mp3", and a path with no separator is used as is.
						int lastSeparator = toPath.lastIndexOf('/');
						if (lastSeparator < 0)
						{
							lastSeparator = toPath.lastIndexOf('\\');
						}

						fileName = lastSeparator < 0 ? toPath : toPath.substring(lastSeparator + 1);
					}

					Notification notification = getDownloadNotification().setContentText(fileName)
						.setProgress((int) totalBytes, (int) progressBytes, false)
						.build();

					// Show the download progress in the notification:
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}
			else if (FILE_DOWNLOADER_CANCELLED.equals(action))
			{
				String key = intent.getStringExtra(EXTRA_FROM_URI);
				if (!(null == key) && 0 < key.length()
					&& (hasCurrentFile || cache.hasEntry(key)))
				{
					// Unlike the other outcomes, a cancelled download leaves pendingDownloads
					// untouched unless it counted as pending.
					cache.setState(key, CacheItem.CacheState.CANCELLED);
					boolean pending = hasCurrentFile || isPending(key);

					if (pending)
					{
						if (null != pendingDownloads)
						{
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}

						activeDownloads--;
						if (0 >= activeDownloads)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			else if (FILE_DOWNLOADER_ERROR.equals(action))
			{
				String key = intent.getStringExtra(EXTRA_FROM_URI);
				if (!(null == key) && 0 < key.length()
					&& (hasCurrentFile || cache.hasEntry(key)))
				{
					cache.setState(key, CacheItem.CacheState.ERROR);

					// With a message, the key goes into EXTRA_FILE. Without one, the empty-file
					// error is sent instead.
					String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
					if (null != errorMessage && 0 < errorMessage.length())
					{
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_ERROR);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
						broadcast.putExtra(EXTRA_FILE, key);
						broadcastManager.sendBroadcast(broadcast);
					}
					else
					{
						broadcastError();
					}

					boolean pending = hasCurrentFile || isPending(key);
					if (null != pendingDownloads)
					{
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty())
						{
							pendingDownloads = null;
						}
					}

					if (pending)
					{
						activeDownloads--;

						if (0 >= activeDownloads)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheUpdater outcomes for downloads stored under another cache file. With no
	 * current-file stamp to check, only keys still pending here lower the active count.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (AUDIO_CACHE_UPDATER_SAVED.equals(action))
			{
				String key = intent.getStringExtra(EXTRA_KEY);
				if (null != key && 0 < key.length())
				{
					String path = intent.getStringExtra(EXTRA_PATH);
					// Autoplay fires here for routed downloads, after the updater has stored the
					// result.
					boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
					if (autoplay)
					{
						PendingIntent autoplayIntent = (PendingIntent) intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
						if (null != autoplayIntent)
						{
							try
							{
								autoplayIntent.send();
							}
							catch (PendingIntent.CanceledException ex)
							{

							}
						}
					}

					boolean pending = isPending(key);
					if (null != pendingDownloads)
					{
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty())
						{
							pendingDownloads = null;
						}
					}

					broadcastDownloaded(key, path);
					if (pending)
					{
						activeDownloads--;
						if (0 >= activeDownloads)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			else if (AUDIO_CACHE_UPDATER_CANCELLED.equals(action))
			{
				// A cancelled update only clears the pending key and the count; no broadcast is
				// sent.
				String key = intent.getStringExtra(EXTRA_KEY);
				if (null != key && 0 < key.length())
				{
					if (isPending(key))
					{
						if (null != pendingDownloads)
						{
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}

						activeDownloads--;
						if (0 >= activeDownloads)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			else if (AUDIO_CACHE_UPDATER_ERROR.equals(action))
			{
				// As with cancellation, an update error only settles the count and sends no error
				// broadcast.
				String key = intent.getStringExtra(EXTRA_KEY);
				if (null != key && 0 < key.length() && isPending(key))
				{
					if (null != pendingDownloads)
					{
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty())
						{
							pendingDownloads = null;
						}
					}

					activeDownloads--;

					if (0 >= activeDownloads)
					{
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Each bind gets a new ServiceBinder wrapping this instance.
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Notification channels exist only from Android O on. IMPORTANCE_LOW shows the progress
		// without sound.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// Channel for the download progress notifications:
			NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);

			// Hide the notification on the lock screen:
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);

			// Disable notification badge, lights and vibration:
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);

			notificationManager.createNotificationChannel(channel);
		}

		// Replaces a missing or EMPTY cache, so the setters and downloads always have a real map
		// after creation.
		if (cache == null || cache == AudioCacheMap.EMPTY)
		{
			cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
		}

		cache.statusListener = statusListener;

		// Set up receivers to get notifications of events in other services:
		if (downloaderReceiver == null)
		{
			// Each receiver is registered once, guarded by its field. onDestroy unregisters them
			// and sets the fields back to null.
			IntentFilter downloaderFilter = new IntentFilter(FILE_DOWNLOADER_DOWNLOADED);
			downloaderFilter.addAction(FILE_DOWNLOADER_DOWNLOADING);
			downloaderFilter.addAction(FILE_DOWNLOADER_PROGRESS);
			downloaderFilter.addAction(FILE_DOWNLOADER_CANCELLED);
			downloaderFilter.addAction(FILE_DOWNLOADER_ERROR);
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (null != downloaderReceiver)
			{
				broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
			}
		}

		if (saverReceiver == null)
		{
			IntentFilter saverFilter = new IntentFilter(AUDIO_CACHE_SAVER_SAVED);
			saverFilter.addAction(AUDIO_CACHE_SAVER_CANCELLED);
			saverFilter.addAction(AUDIO_CACHE_SAVER_ERROR);
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (null != saverReceiver)
			{
				broadcastManager.registerReceiver(saverReceiver, saverFilter);
				// Resetting the names means no earlier save or load blocks a new one.
				savingFile = "";
			}
		}

		if (loaderReceiver == null)
		{
			IntentFilter loaderFilter = new IntentFilter(AUDIO_CACHE_LOADER_LOADED);
			loaderFilter.addAction(AUDIO_CACHE_LOADER_FILE_NOT_FOUND);
			loaderFilter.addAction(AUDIO_CACHE_LOADER_CANCELLED);
			loaderFilter.addAction(AUDIO_CACHE_LOADER_ERROR);
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (null != loaderReceiver)
			{
				broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
				loadingFile = "";
			}
		}

		if (updaterReceiver == null)
		{
			IntentFilter updaterFilter = new IntentFilter(AUDIO_CACHE_UPDATER_SAVED);
			updaterFilter.addAction(AUDIO_CACHE_UPDATER_CANCELLED);
			updaterFilter.addAction(AUDIO_CACHE_UPDATER_ERROR);
			updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (null != updaterReceiver)
			{
				broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
			}
		}
	}

	@Override
	public void onDestroy()
	{
		// Stop listening to the helper services:
		if (null != downloaderReceiver)
		{
			// Receivers are removed first. Helper results that arrive after this are lost,
			// including saver answers to the save started below.
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (null != saverReceiver)
		{
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}

		if (null != loaderReceiver)
		{
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}

		if (null != updaterReceiver)
		{
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// This must run before cache is set to null, or there would be nothing left to save.
		saveIfChanged();

		if (null != cache)
		{
			// Clearing the listeners stops a registered cache, which the static registry keeps
			// alive, from calling back into this destroyed service.
			cache.statusListener = null;
			cache.deleteListener = null;
		}

		cache = null;

		super.onDestroy();
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// getAction is called directly, so a null intent would throw. START_NOT_STICKY keeps the
		// system from restarting the service with one.
		String action = intent.getAction();

		if (ACTION_START.equals(action))
		{
			// Nothing to do.
		}
		else if (ACTION_SAVE_CACHE.equals(action))
		{
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// With no name in the intent and no current file, the name stays empty and startSaver
			// does nothing.
			if ((null == filename || 0 == filename.length()) && null != currentFile && 0 < currentFile.length())
			{
				// Use the current file if the intent names none.
				filename = currentFile;
			}

			// With EXTRA_ONLY_IF_CHANGED set, the save runs only when hasChangesSinceSave is true;
			// without it, the save always runs.
			if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) || hasChangesSinceSave())
			{
				saveCache(filename);
			}
		}
		else if (ACTION_LOAD_CACHE.equals(action))
		{
			String filename = intent.getStringExtra(EXTRA_FILENAME);

			if ((null == filename || 0 == filename.length()) && null != currentFile && 0 < currentFile.length())
			{
				// Use the current file if the intent names none.
				filename = currentFile;
			}

			// As with saving, an empty name with no current file leaves startLoader doing nothing.
			startLoader(filename);
		}
		else if (ACTION_SET_ITEM.equals(action))
		{
			// Ignored.
		}
		else if (ACTION_DOWNLOAD.equals(action))
		{
			// The return value is dropped; failure shows only through later broadcasts or their
			// absence.
			startDownload(intent.getStringExtra(EXTRA_FROM_URI),
				intent.getBooleanExtra(EXTRA_OVERWRITE, false),
				intent.getBooleanExtra(EXTRA_AUTOPLAY, false),
				(PendingIntent) intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
		}
		else if (ACTION_DELETE.equals(action))
		{
			deleteCachedFile(intent.getStringExtra(EXTRA_FROM_URI));
		}

		// The system does not recreate the service after killing it; pending work is lost unless
		// restarted by a caller.
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true makes the platform call onRebind for later binds instead of onBind.
		return true;
	}
}
