/*
 * Runs playlist load, expand and save requests as an IntentService, one intent at a time on its
 * worker thread, and reports each outcome through in-process local broadcasts whose actions share
 * ACTION_PREFIX. Each step records a PlaylistManagerStatus both in the status field and in shared
 * preferences, so static helpers such as isExpanding can query progress from any ContextWrapper.
 * The static currentPlaylist ties the actions together: a successful load or expand replaces it,
 * expand uses it as a template, and save writes it out. Cancellation arrives through
 * onStartCommand on the main thread, which flags the volatile loader, expander and cancelled
 * fields that the worker checks.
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

public class Audio591478_PlaylistManager extends IntentService {

	/**
	 * Every request and broadcast action begins with this prefix; getActionPrefix exposes it so
	 * receivers can match these actions.
	 */
	private static final String ACTION_PREFIX = "com.zenritec.ringtone.dj.gagak.salahapaaku.Audio591478.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	private static final String EXTRA_PREFIX = "com.zenritec.ringtone.dj.gagak.salahapaaku.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * Shared preferences file that holds the last status under the key STATUS; readStatus and
	 * saveStatus both use it.
	 */
	private static final String PREFS_NAME = "com.zenritec.ringtone.dj.gagak.salahapaaku.Audio591478.PlaylistManager";
	
	/**
	 * Written on the worker thread and read on the main thread in onDestroy; volatile makes each
	 * write visible there, as for the loader, expander and cancelled fields below.
	 */
	private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set by a CANCEL intent and never cleared, so any later load or expand that this instance
	 * handles reports as cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so it outlives this service instance; load, expand and setCurrentPlaylist replace
	 * it, while expand and save read it.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcastManager;
	
	public Audio591478_PlaylistManager() {
		super("Audio591478_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age loads;
	 * without this extra, onHandleIntent would use 86400000 ms.
	 */
	static Intent createLoadIntent(final Context context, final String pfilename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio591478_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, pfilename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Opens the file, checks its age, then reads it; returns null when the file is stale, missing,
	 * unreadable or the load was cancelled, leaving the cause in status (a cancel during open
	 * leaves LOADING).
	 */
	private Playlist loadPlaylist(final String pfilename, final long pmaxAgeMillisecs) {
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				// Taken before open, so the time spent opening does not count toward the file's
				// age.
				final long startTime = System.currentTimeMillis();
				this.loader.open(this, pfilename);
				if (!this.loader.isCancelled() && !this.loader.isFailed()) {
					final long age = startTime - this.loader.timestamp;
					// Example: with a max age of 1000 and a timestamp 5000 ms before startTime,
					// age is 5000, so the status is STALE and nothing is read; a timestamp after
					// startTime gives a negative age, which is also STALE.
					if (pmaxAgeMillisecs > 0L && (age < 0L || age > pmaxAgeMillisecs)) {
						this.setStatus(PlaylistManagerStatus.STALE);
					}
					else {
						playlist = this.loader.readPlaylist(this);
						this.setStatus(PlaylistManagerStatus.FRESH);

						// AudioService hears of the playlist here, before onHandleIntent checks
						// for cancellation or sets currentPlaylist.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (this.loader.isFailed()) {
					this.setStatus(PlaylistManagerStatus.ERROR_LOADING);
				}
			}
			catch (final FileNotFoundException e) {
				this.setStatus(PlaylistManagerStatus.NOT_FOUND);
			}
			catch (final IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistManagerStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * A missing preferences object or key gives UNKNOWN; saveStatus stores name(), which valueOf
	 * maps back to the enum.
	 */
	static PlaylistManagerStatus readStatus(final ContextWrapper pcontextWrapper) {
		PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
        final SharedPreferences sharedPrefs = pcontextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
        	status = PlaylistManagerStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistManagerStatus.UNKNOWN.name()));
        }
        return status;
	}
	
	public static String getActionPrefix() {
		return Audio591478_PlaylistManager.ACTION_PREFIX;
	}
	
	/**
	 * Replaces the playlist that expand uses as its template and that save writes out.
	 */
	static void setCurrentPlaylist(final Playlist pplaylist) {
		Audio591478_PlaylistManager.currentPlaylist = pplaylist;
	}

	/**
	 * A null playlist, a null or empty filename, or a write failure all end in ERROR_SAVING plus
	 * an error broadcast carrying the filename; success ends in SAVED and a saved broadcast.
	 */
	private void savePlaylist(final Playlist pplaylist, final String pfilename) {
		boolean error = false;
		if (pplaylist != null && pfilename != null && !"".equals(pfilename)) {
			this.setStatus(PlaylistManagerStatus.SAVING);
			// The loader field now wraps this playlist for writing; onDestroy leaves it alone
			// while status is SAVING.
			this.loader = new Playlist.PlaylistLoader(pplaylist);
			if (this.loader != null) {
				try {
					this.loader.write(this, pfilename);
					this.setStatus(PlaylistManagerStatus.SAVED);

					// Broadcast successful save.
					broadcastPlaylistSaved(pfilename);
				}
				catch (final IOException e) {
					e.printStackTrace();
					error = true;
				}
			}
		}
		else {
			error = true;
		}
		
		if (error) {
			this.setStatus(PlaylistManagerStatus.ERROR_SAVING);
    		broadcastError(pfilename, null);
		}
	}

	/**
	 * Each change is committed to preferences at once, so readStatus in another component sees it
	 * before the next step runs.
	 */
	private void setStatus(final PlaylistManagerStatus pstatus) {
		this.status = pstatus;
		this.saveStatus("STATUS", this.status);
	}

	private void broadcastPlaylistSaved(final String filename) {
		final Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(final String pname, final PlaylistManagerStatus pstatus) {
        final SharedPreferences sharedPrefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
	        final SharedPreferences.Editor editor = sharedPrefs.edit();
	        if (editor != null) {
	            editor.putString(pname, pstatus.name());
	            editor.commit();
	        }
        }
	}

	/**
	 * The current status name goes with the error, so setStatus must be called first; receivers
	 * tell error kinds apart by EXTRA_STATUS.
	 */
	private void broadcastError(final String pfilename, final String pplaylistId) {
		final Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (pfilename != null) {
        	intent.putExtra(EXTRA_FILENAME, pfilename);
        }
        if (pplaylistId != null) {
        	intent.putExtra(EXTRA_PLAYLIST_ID, pplaylistId);
        }
        
        this.broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * These helpers read preferences rather than the field, so they work without a running
	 * instance.
	 */
	static boolean isExpanding(final ContextWrapper pcontextWrapper) {
		return readStatus(pcontextWrapper) == PlaylistManagerStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper pcontextWrapper) {
		final PlaylistManagerStatus status = readStatus(pcontextWrapper);
		return status == PlaylistManagerStatus.LOADING
				|| status == PlaylistManagerStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper pcontextWrapper) {
		final PlaylistManagerStatus status = readStatus(pcontextWrapper);
		return status == PlaylistManagerStatus.SAVING
				|| status == PlaylistManagerStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

		// The broadcast helpers rely on this; onCreate runs before any intent reaches
		// onHandleIntent.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// savePlaylist reuses the loader field, so this status test keeps a save in progress from
		// being marked cancelled.
		if (this.status != PlaylistManagerStatus.SAVING) {
			// Stop loading if we haven't started saving.
			if (this.loader != null
					&& (this.loader.isStarted()
							|| this.loader.isRunning())) {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		// Stop expanding.
		if (this.expander != null
				&& (this.expander.isStarted()
						|| this.expander.isRunning())) {
			this.expander.cancel();
		}
		
		super.onDestroy();
	}

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	this.setStatus(PlaylistManagerStatus.LOADING);

            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            	if (filename == null || "".equals(filename)) {
            		this.setStatus(PlaylistManagerStatus.ERROR_LOADING);
            		this.broadcastError(filename, null);
            		return;
            	}
            	
				final Playlist playlist = this.loadPlaylist(filename, maxAgeMillisecs);
				// A cancel that arrived during loadPlaylist overrides its result, even when a
				// playlist was read; a cancelled expander left from an earlier expand counts as
				// well.
				if (this.cancelled
						|| (this.loader != null && this.loader.isCancelled())
						|| (this.expander != null && this.expander.isCancelled())) {
					setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
					this.broadcastError(filename, null);
				}
				else if (playlist != null) {
					if (playlist != null) {
						// Broadcast successful load.
						final Intent onLoadedIntent = new Intent();
		                onLoadedIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
		                onLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                // Set only after the cancellation check, so a cancelled load leaves the
		                // previous playlist in place.
		                currentPlaylist = playlist;
		                onLoadedIntent.putExtra(EXTRA_FILENAME, filename);
		                onLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		                broadcastManager.sendBroadcast(onLoadedIntent);
					}
				}
				else {
					final Intent onNotLoadedIntent = new Intent();
		            onNotLoadedIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
		            onNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		            // This is the status left by loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING.
		            onNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
		            onNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
	                broadcastManager.sendBroadcast(onNotLoadedIntent);
				}
            }
            else if (ACTION_EXPAND.equals(action)) {
            	this.setStatus(PlaylistManagerStatus.EXPANDING);

            	Playlist playlist = null;
            	// The last loaded or expanded playlist serves as the template; when there is none,
            	// expansion fails at once.
            	Playlist templatePlaylist = currentPlaylist;
            	if (templatePlaylist == null) {
            		setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
            		this.broadcastError(null, null);
            		return;
            	}
	        	String playlistId = templatePlaylist.id;

	        	// Get extras.
        		final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        		final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        		final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        		final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	            final String filename = intent.getStringExtra(EXTRA_FILENAME);
	            // A null filename passes this test; savePlaylist then rejects it with ERROR_SAVING
	            // after the expansion has already succeeded.
	            final boolean saveAfterExpanding = !"".equals(filename)
	            		&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				if (this.cancelled) {
					setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, templatePlaylist.id);
					return;
				}
	        	else if (templatePlaylist != null) {
	        		// Expand playlist.
	        		final Resources resources = this.getResources();
	        		if (resources != null) {
	            		// The builder takes the template's id and name; playlistId, captured
	            		// above, supplies that id to the error broadcasts.
	            		this.expander = new Playlist.PlaylistBuilder(templatePlaylist.id, templatePlaylist.name);
	            		if (this.expander != null) {
	                		final String[] files = resources.getStringArray(filesResId);
	                		final String[] titles = resources.getStringArray(titlesResId);
	                		final String[] descriptions = resources.getStringArray(descriptionsResId);
	                		final String[] trackTypes = resources.getStringArray(trackTypesResId);
	                		
	                		// Copy settings from the template.
	                		this.expander.description = templatePlaylist.description;
	                		
	            			playlist = expander.expand(files, titles, descriptions, trackTypes).build();
	            		}
	        		}
            	}				

				// The expander's own cancel flag is checked after build, so a cancel during
				// expansion discards the result.
				if (this.expander != null && this.expander.isCancelled()) {
					// Expansion was cancelled.
					setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, playlistId);
				}
				else if (playlist != null) {
					// Tell AudioService.
					setStatus(PlaylistManagerStatus.EXPANDED);
					// Status becomes EXPANDED and AudioService is told before currentPlaylist
					// changes and the broadcast goes out.
					AudioService.onPlaylistExpanded(playlist);

					if (playlist != null) {
						// Broadcast successful expansion.
						final Intent onExpandedIntent = new Intent();
						onExpandedIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
						onExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            		Audio591478_PlaylistManager.currentPlaylist = playlist;
	            		onExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	            		broadcastManager.sendBroadcast(onExpandedIntent);
					}
					// Saving runs within this same intent, after the expanded broadcast, and moves
					// status through SAVING to SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				}
				else {
					setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
					this.broadcastError(null, playlistId);
				}
            }
            else if (ACTION_SAVE.equals(action)) {
            	this.setStatus(PlaylistManagerStatus.SAVING);
            	
            	// Saves whatever currentPlaylist holds now; a null one ends in ERROR_SAVING.
            	final Playlist playlist = currentPlaylist;
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	this.savePlaylist(playlist, filename);
            }
        }
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
	        if (ACTION_CANCEL.equals(action)) {
	        	this.cancelled = true;
	        	
	        	if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
	        	if (this.expander != null) {
	        		this.expander.cancel();
	        	}

	        	// stopSelf leads to onDestroy, which cancels the loader and expander again if they
	        	// are still started or running.
	        	this.stopSelf();
	        }
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
