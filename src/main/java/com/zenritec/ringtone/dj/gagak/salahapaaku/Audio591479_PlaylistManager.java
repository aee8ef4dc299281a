/*
 * Runs playlist loading, expanding and saving as queued work on an IntentService worker thread,
 * and reports each outcome through local broadcasts. Callers send ACTION_LOAD, ACTION_EXPAND,
 * ACTION_SAVE or ACTION_CANCEL intents. onStartCommand acts on a cancel at once, while
 * onHandleIntent processes the others one at a time. Every step records a PlaylistManagerStatus
 * both in a volatile field and in private shared preferences, so static helpers such as getStatus
 * can answer without a service instance. A loaded or expanded playlist is kept in a static cache
 * that expanding and saving read, so one must be loaded, expanded or set through
 * setCurrentPlaylist before either works on real data.
 */
package com.zenritec.ringtone.dj.gagak.salahapaaku;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * PlaylistManager
 * Loads and saves Playlists
 *
 */
public class Audio591479_PlaylistManager extends IntentService {
	/**
	 * Each ACTION_ and RECEIVER_ string begins with the value returned by getActionPrefix. The
	 * EXTRA_ keys below use a different prefix without the Audio591479 segment.
	 */
	public static final String ACTION_LOAD = "com.zenritec.ringtone.dj.gagak.salahapaaku.Audio591479.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.zenritec.ringtone.dj.gagak.salahapaaku.Audio591479.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.zenritec.ringtone.dj.gagak.salahapaaku.Audio591479.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.zenritec.ringtone.dj.gagak.salahapaaku.Audio591479.PlaylistManager.action.CANCEL";
	
	/**
	 * These broadcast actions are sent through LocalBroadcastManager, so only receivers registered
	 * in this app's process get them, and each carries CATEGORY_DEFAULT.
	 */
	public static final String RECEIVER_PLAYLIST_SAVED = "com.zenritec.ringtone.dj.gagak.salahapaaku.Audio591479.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String RECEIVER_PLAYLIST_LOADED = "com.zenritec.ringtone.dj.gagak.salahapaaku.Audio591479.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String RECEIVER_PLAYLIST_EXPANDED = "com.zenritec.ringtone.dj.gagak.salahapaaku.Audio591479.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String RECEIVER_PLAYLIST_NOT_LOADED = "com.zenritec.ringtone.dj.gagak.salahapaaku.Audio591479.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String RECEIVER_ERROR = "com.zenritec.ringtone.dj.gagak.salahapaaku.Audio591479.PlaylistManager.broadcast.ERROR";
		
	public static final String EXTRA_FILENAME = "com.zenritec.ringtone.dj.gagak.salahapaaku.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.zenritec.ringtone.dj.gagak.salahapaaku.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.zenritec.ringtone.dj.gagak.salahapaaku.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.zenritec.ringtone.dj.gagak.salahapaaku.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zenritec.ringtone.dj.gagak.salahapaaku.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.zenritec.ringtone.dj.gagak.salahapaaku.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zenritec.ringtone.dj.gagak.salahapaaku.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.zenritec.ringtone.dj.gagak.salahapaaku.PlaylistManager.extra.STATUS";
	/**
	 * Sets the maximum playlist file age for ACTION_LOAD. Zero or negative disables the age check,
	 * and a missing extra defaults to one day.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.zenritec.ringtone.dj.gagak.salahapaaku.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * This private preferences file holds the last status under PREF_STATUS, which the static
	 * status queries read.
	 */
	private static final String PREFS_NAME = "com.zenritec.ringtone.dj.gagak.salahapaaku.Audio591479.PlaylistManager";
	
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * Holds the last status set by setStatus. broadcastError reads this copy, not the preferences.
	 */
	private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread, and all of them touch these fields.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set only by ACTION_CANCEL in onStartCommand, and checked by the load and expand branches.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static, so the playlist outlives a single service instance. It is written on a successful
	 * load or expand and read by expand and save.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcaster;
	

	public Audio591479_PlaylistManager() {
		super("Audio591479_PlaylistManager");
	}
	
	/**
	 * Passes a max age of 0, so loadPlaylist reads the file whatever its timestamp.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio591479_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	/**
	 * Returns the parsed playlist or null, setting status to FRESH, STALE, NOT_FOUND or
	 * ERROR_LOADING. On a cancelled open it returns null without changing status, leaving
	 * onHandleIntent to detect the cancel.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// now is taken before open, so time spent opening does not count toward the file's
				// age.
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				if (loader.isCancelled() || loader.isFailed()) {
					if (loader.isFailed()) {
						setStatus(PlaylistManagerStatus.ERROR_LOADING);
					}
					return null;
				}
				// With the one-day default of 86,400,000 ms, a file written 90,000,000 ms ago is
				// STALE and no playlist is read. A timestamp in the future gives a negative age,
				// which is also STALE unless maxAgeMillisecs is zero or less.
				final long age = now - loader.timestamp;
				if (maxAgeMillisecs <= 0L ||
						(age >= 0L && age <= maxAgeMillisecs)) {
					playlist = loader.readPlaylist(this);
					setStatus(PlaylistManagerStatus.FRESH);
					// AudioService is told before onHandleIntent sends the PLAYLIST_LOADED
					// broadcast.
					AudioService.onPlaylistLoaded(playlist);
				}
				else {
					setStatus(PlaylistManagerStatus.STALE);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistManagerStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistManagerStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Reads the persisted status, so it works from any context even when the service is not
	 * running. The stored text must be a constant name, as saveStatus writes it with name(),
	 * because valueOf rejects anything else.
	 */
	static PlaylistManagerStatus getStatus(ContextWrapper context) {
		PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
		
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			status = PlaylistManagerStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistManagerStatus.UNKNOWN.name()));
		}
		
		return status;
	}

	public static String getActionPrefix() {
		return "com.zenritec.ringtone.dj.gagak.salahapaaku.Audio591479.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Reuses the loader field as the writer, which is why onDestroy leaves the loader alone while
	 * status is SAVING. A null or empty filename, a null playlist or an IOException all end in
	 * ERROR_SAVING plus an error broadcast carrying the filename, which may be null.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		
		if (playlist != null && filename != null && ! "".equals(filename)) {
			setStatus(PlaylistManagerStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.write(this, filename);
					saved = true;
					setStatus(PlaylistManagerStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		if (! saved) {
			setStatus(PlaylistManagerStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Callers set status before calling broadcastError, because the error intent reads this field.
	 */
	private void setStatus(PlaylistManagerStatus status) {
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		// broadcast receiver listening for playlist saved event
		final Intent intent = new Intent();
		intent.setAction(RECEIVER_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);	
	}

	private void saveStatus(String key, PlaylistManagerStatus status) {
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit blocks until the value is written to disk. Every setStatus call comes
				// from onHandleIntent on the worker thread, so this does not block the main
				// thread.
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends the current status name so receivers can tell a cancel from a failure. The filename
	 * and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(RECEIVER_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);	    	
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These read the persisted status, so they report the last recorded step until another status
	 * is set.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		final PlaylistManagerStatus status = getStatus(ctx);
		return status == PlaylistManagerStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		final PlaylistManagerStatus status = getStatus(ctx);
		return (status == PlaylistManagerStatus.LOADING || status == PlaylistManagerStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		final PlaylistManagerStatus status = getStatus(ctx);
		return (status == PlaylistManagerStatus.SAVING || status == PlaylistManagerStatus.EXPANDING);
	}

	@Override
    public void onCreate() {
            super.onCreate();
            // Every broadcast helper needs this, and IntentService calls onCreate before any
            // intent is handled.
            broadcaster = LocalBroadcastManager.getInstance(this);
    }

	@Override
	public void onDestroy() {
		// A running save is not interrupted, since the loader is then writing the file. Loading
		// and expanding are cancelled.
		if (status != PlaylistManagerStatus.SAVING) {
			if (loader != null && (loader.isStarted() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isStarted() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@SuppressWarnings("boxing")
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is set at once, so isLoadingOrExpanding reports true during the read.
				setStatus(PlaylistManagerStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Callers that omit the extra get a one-day limit (24 × 60 × 60 × 1000 =
				// 86,400,000 ms). createLoadIntent sends 0 instead.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
				Playlist playlist = null;
				if (filename != null && ! "".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
					// A cancel takes priority over any playlist already read, and is reported as
					// CANCELLED_LOADING through the error broadcast.
					if (cancelled ||
							(loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					else if (playlist != null) {
						if (playlist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(RECEIVER_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The cache is updated before the broadcast is sent, so a receiver
							// that calls getCurrentPlaylist sees the new playlist.
							setCurrentPlaylist(playlist);
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcast);
						}
						
						return;
					}
				}
				else {
					playlist = null;
				}
				
				// Reached when loading gave no playlist without a cancel. EXTRA_STATUS then
				// carries STALE, NOT_FOUND or ERROR_LOADING.
				if (playlist == null) {
					if (filename != null && ! "".equals(filename)) {
						final Intent broadcast = new Intent();
						broadcast.setAction(RECEIVER_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcast);   	
					}
					else {
						// An absent or empty filename is reported as an error rather than as
						// NOT_LOADED.
						setStatus(PlaylistManagerStatus.ERROR_LOADING);
						broadcastError(filename, null);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				// Expands the cached playlist from four string-array resources whose ids come from
				// the extras. A missing id extra reads as 0, which names no resource.
				setStatus(PlaylistManagerStatus.EXPANDING);
				Playlist playlist = getCurrentPlaylist();
				if (playlist != null) {
					final String currentPlaylistId = playlist.id; // save for error broadcast
					final Playlist sourcePlaylist = playlist;
					
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String savedFilename = intent.getStringExtra(EXTRA_FILENAME);
					// save is true only when the flag is set and the filename is not empty. A null
					// filename still passes this test and then fails in savePlaylist with
					// ERROR_SAVING.
					final boolean save = (! "".equals(savedFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
					// Only a cancel that arrived before this point is seen here. A cancel during
					// expand is caught by the expander check further down.
					if (cancelled) {
						setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						playlist = null;
						return;
					}
					else if (playlist != null) {
						if (playlist != null) {
							final Resources resources = getResources();
							if (resources != null) {
								// The builder starts from the cached id and name, and the
								// description is copied over. The expanded result replaces the
								// local playlist variable.
								this.expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
								if (expander != null) {
									final String files[] = resources.getStringArray(filesResId);
									final String titles[] = resources.getStringArray(titlesResId);
									final String descriptions[] = resources.getStringArray(descriptionsResId);
									final String trackTypes[] = resources.getStringArray(trackTypesResId);
									
									this.expander.description = playlist.description;
									
									playlist = this.expander.expand(files, titles, descriptions, trackTypes).build();
								}
								else {
									playlist = null;
								}
							}
							else {
								playlist = null;
							}
						}
					}
					else {
						playlist = null;
					}
							
					// This is checked before success, so a cancel that came during expand wins
					// even if build returned a playlist.
					if (((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
					else if (playlist != null) {
						setStatus(PlaylistManagerStatus.EXPANDED);
						if (playlist != null) {
							AudioService.onPlaylistExpanded(playlist);
							if (playlist != null) {
								final Intent broadcast = new Intent();
								broadcast.setAction(RECEIVER_PLAYLIST_EXPANDED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// update cache to avoid having to reload from disk
								setCurrentPlaylist(playlist);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(broadcast);
							}
						}
						
						// The save runs after the EXPANDED broadcast, so the status moves
						// EXPANDED, SAVING, then SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(playlist, savedFilename);
						}
					}
					else {
						setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
				}
				else {
					setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// SAVING is set here and again inside savePlaylist. Only the cached playlist is
				// saved, so a null cache ends in ERROR_SAVING.
				setStatus(PlaylistManagerStatus.SAVING);
				final Playlist playlist = getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// onStartCommand is doing the stopSelf() call so don't call it twice!
			}
		}
	}
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before it is queued, so a cancel reaches
        // a task already running on the worker thread.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
            	cancelled = true;
            	if (loader != null) {
            		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            	}
            	if (expander != null) {
            		expander.cancel();
            	}
            	// stopSelf ends the service, which leads to onDestroy. super.onStartCommand still
            	// receives the cancel intent, and onHandleIntent does nothing for it.
            	stopSelf();
            }
         }
        return super.onStartCommand(intent, flags, startId);
	}
}
