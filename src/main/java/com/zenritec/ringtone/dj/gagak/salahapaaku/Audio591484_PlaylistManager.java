/*
 * Runs playlist jobs (load, expand and save) one at a time on the IntentService worker thread and
 * reports each outcome through local broadcasts. Every step records a status in memory and in
 * shared preferences, so other components can query progress through the static helpers without
 * binding to the service. Cancel requests are handled at once in onStartCommand: it flags the job
 * and cancels the active loader or builder, and the worker checks those flags after each long
 * step. The current playlist lives in a static field set by successful load and expand broadcasts;
 * EXPAND and SAVE read it, so a load or setLoadedPlaylist must come first.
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

public class Audio591484_PlaylistManager extends IntentService {
    public static final String ACTION_LOAD = "com.zenritec.ringtone.dj.gagak.salahapaaku.Audio591484.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.zenritec.ringtone.dj.gagak.salahapaaku.Audio591484.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.zenritec.ringtone.dj.gagak.salahapaaku.Audio591484.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.zenritec.ringtone.dj.gagak.salahapaaku.Audio591484.PlaylistManager.action.CANCEL";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.zenritec.ringtone.dj.gagak.salahapaaku.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILENAME = "com.zenritec.ringtone.dj.gagak.salahapaaku.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.zenritec.ringtone.dj.gagak.salahapaaku.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.zenritec.ringtone.dj.gagak.salahapaaku.PlaylistManager.extra.STATUS";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.zenritec.ringtone.dj.gagak.salahapaaku.Audio591484.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.zenritec.ringtone.dj.gagak.salahapaaku.Audio591484.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.zenritec.ringtone.dj.gagak.salahapaaku.Audio591484.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.zenritec.ringtone.dj.gagak.salahapaaku.Audio591484.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = "com.zenritec.ringtone.dj.gagak.salahapaaku.Audio591484.PlaylistManager.broadcast.ERROR";
    public static final String EXTRA_FILES_RES_ID = "com.zenritec.ringtone.dj.gagak.salahapaaku.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.zenritec.ringtone.dj.gagak.salahapaaku.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zenritec.ringtone.dj.gagak.salahapaaku.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.zenritec.ringtone.dj.gagak.salahapaaku.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zenritec.ringtone.dj.gagak.salahapaaku.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Serves both as the shared-preferences file name and, with a trailing dot, as the prefix
     * returned by getActionPrefix.
     */
    private static final String SHARED_PREF_NAME = "com.zenritec.ringtone.dj.gagak.salahapaaku.Audio591484.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * In-memory copy of the last status, mirrored to preferences by setStatus; volatile because
     * onDestroy reads it on the main thread while the worker writes it.
     */
    private volatile PlaylistManagerStatus status;
    /**
     * Set on the main thread by a cancel request and read by the worker between steps of LOAD and
     * EXPAND.
     */
    private volatile boolean cancelled;
    /**
     * Holds whichever reader or writer is active, so cancel and onDestroy can reach it. It is
     * replaced for each load and each save.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Static, so it outlives individual service instances. The broadcast helpers replace it after
     * a successful load or expand.
     */
    private static Playlist loadedPlaylist;

    public static String getActionPrefix() {
        return SHARED_PREF_NAME + ".";
    }

    /**
     * Falls back to UNKNOWN when no status has been written yet. The stored string goes through
     * valueOf, so it must be a constant name written by saveStatusPref.
     */
    static PlaylistManagerStatus readStatus(ContextWrapper context) {
        PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;

        SharedPreferences sharedPreferences = context.getSharedPreferences(
                SHARED_PREF_NAME, Context.MODE_PRIVATE);

        if (sharedPreferences != null && sharedPreferences.contains(PREF_STATUS))
            status = PlaylistManagerStatus.valueOf(sharedPreferences.getString(
                    PREF_STATUS, PlaylistManagerStatus.UNKNOWN.name()));

        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistManagerStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistManagerStatus status = readStatus(context);
        return (status == PlaylistManagerStatus.LOADING) ||
                (status == PlaylistManagerStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistManagerStatus status = readStatus(context);
        return (status == PlaylistManagerStatus.SAVING) ||
                (status == PlaylistManagerStatus.EXPANDING);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Passes a max age of 0, which turns off the staleness test in loadPlaylist, so the file is
     * read whatever its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio591484_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Audio591484_PlaylistManager() {
        // The name given to super is used for the worker thread.
        super("Audio591484_PlaylistManager");
        status = PlaylistManagerStatus.UNKNOWN;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here so every broadcast helper can use it once the service exists.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is left running while saving, so an in-progress write is not cut short. A
        // builder that has started or is running is always cancelled.
        if (status != PlaylistManagerStatus.SAVING && loader != null &&
                (loader.isStarted() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (playlistBuilder != null &&
                (playlistBuilder.isStarted() || playlistBuilder.isRunning())) {
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    // Cancellation is handled here, before the intent is queued for the worker thread
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The cancel intent is still passed to super below, so it is also queued and reaches
        // onHandleIntent, where it does nothing.
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    // Occurs on worker thread
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistManagerStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the default is 24 hours, that is 86,400,000 ms.
				// createLoadIntent always supplies 0 instead.
				long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

				// A null or empty filename skips loading and is reported as ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

					// Cancellation is checked after loading returns and overrides any result, so a
					// playlist read just before a cancel is dropped.
					if (cancelled || ((loader != null && loader.isCancelled())) ||
							(playlistBuilder != null && playlistBuilder.isCancelled())) {
						setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					// A null result is reported with the status loadPlaylist left behind, for
					// example STALE, NOT_FOUND or ERROR_LOADING.
					if (playlist != null) {
						broadcastPlaylistLoaded(playlist, filename);
					} else {
						broadcastPlaylistNotLoaded(filename);
					}
				} else {
					setStatus(PlaylistManagerStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistManagerStatus.EXPANDING);
                // The id is captured before building so every error broadcast can carry it.
                Playlist originalPlaylist = loadedPlaylist;

                if (originalPlaylist != null) {
                    String originalPlaylistId = originalPlaylist.id;
                    Playlist expandedPlaylist = null;

                    // An absent extra yields 0, which is not a valid resource id, so callers must
                    // supply all four arrays or getStringArray throws Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a filename other than the empty string. A null
                    // filename passes this check; savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before this job started stops it before any resources
                    // are read.
                    if (cancelled) {
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    } else {
                        Resources resources = getResources();

                        if (resources != null) {
                            // The builder is stored in the field so a cancel or onDestroy can
                            // interrupt expand while it runs.
                            playlistBuilder = new Playlist.PlaylistBuilder(originalPlaylist.id,
                                    originalPlaylist.name);
                            if (playlistBuilder != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                playlistBuilder.description = originalPlaylist.description;

                                expandedPlaylist = playlistBuilder.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel during expand discards the built playlist even if building
                    // finished.
                    if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                        return;
                    }
                    // The order is: status EXPANDED, notify AudioService, then broadcast (which
                    // also replaces the static playlist), and only after that the optional save.
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistManagerStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        broadcastPlaylistExpanded(expandedPlaylist);

                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                } else {
                    // With no loaded playlist there is nothing to expand, so the error carries
                    // neither a filename nor an id.
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistManagerStatus.SAVING);
				// savePlaylist sets SAVING again itself, so this first call only marks the time
				// before validation.
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do here, any active threads were already cancelled
                // in onStartCommand()
            }
        }
    }

    /**
     * Returns null on cancellation, failure, staleness, a missing file or an I/O error, and the
     * status records which one. A cancel without failure leaves the status at LOADING for the
     * caller to overwrite.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        // Assigned to the field before opening so a concurrent cancel can mark it CANCELLED.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The clock is read before open, so the time spent opening does not count toward
                // the file's age.
                long currentTimeMillis = System.currentTimeMillis();
                loader.open(this, filename);

                if (loader.isCancelled() || loader.isFailed()) {
                    if (loader.isFailed()) {
                        setStatus(PlaylistManagerStatus.ERROR_LOADING);
                    }
                    return playlist;
                }

                long fileAge = currentTimeMillis - loader.timestamp;

                // Example: with a max age of 86,400,000 ms and a timestamp 90,000,000 ms old, the
                // age exceeds the limit and the result is STALE. A negative age, meaning a
                // timestamp in the future, is also stale. A max age of 0 or less accepts any age.
                if (maxAgeMillisecs > 0 && (fileAge < 0 || fileAge > maxAgeMillisecs)) {
                    setStatus(PlaylistManagerStatus.STALE);
                } else {
                    // The playlist is read only after the age check passes, and AudioService is
                    // told only about a fresh playlist.
                    playlist = loader.readPlaylist(this);
                    setStatus(PlaylistManagerStatus.FRESH);

                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistManagerStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistManagerStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Success returns early. Every other path, including a null playlist, a null or empty
     * filename, or a write error, falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && (filename != null && !"".equals(filename))) {
            setStatus(PlaylistManagerStatus.SAVING);
            // Replacing the loader field with a writer matters for onDestroy, which spares the
            // loader while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.write(this, filename);
                setStatus(PlaylistManagerStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistManagerStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The static playlist is updated only here and in the expanded broadcast, so it
            // changes only on success.
            loadedPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets receivers tell why nothing was loaded.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            loadedPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The status is always attached. The filename and id are added only when known, so receivers
     * must allow for either being missing.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Every status change is written to preferences at once, so readStatus from other components
     * sees the latest step.
     */
    private void setStatus(PlaylistManagerStatus status) {
        this.status = status;
        saveStatusPref(PREF_STATUS, status);
    }

    private void saveStatusPref(String key, PlaylistManagerStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);

        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();

            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the value is stored before
                // the following broadcast is sent.
                editor.commit();
            }
        }
    }
}
