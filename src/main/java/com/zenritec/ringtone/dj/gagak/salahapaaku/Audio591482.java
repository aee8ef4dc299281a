/*
 * Shows a playlist of audio tracks with player controls and per-track actions (play, track info,
 * set as ringtone, notification or alarm sound, share, cache actions), while playback itself runs
 * in AudioService. onCreate either builds the playlist straight from resource arrays or asks the
 * Audio591482_PlaylistManager service to load or expand it; the results come back as local
 * broadcasts. onStart binds AudioService and AudioCacheService and registers four local receivers,
 * and onStop saves, unbinds and unregisters them again. The playlist field is shared by the
 * activity, its PlaylistAdapter and the bound service, and mergePlaylist, audioConnection and the
 * receivers keep the three consistent. Player widgets are found lazily and redrawn from service
 * broadcasts and from a one-second progress poll.
 */
package com.zenritec.ringtone.dj.gagak.salahapaaku;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Activity that doubles as the click listener for the player buttons and as the row click and
 * context-menu listener for PlaylistAdapter, so onClick, onItemClick and onCreateItemContextMenu
 * all land here.
 */
@SuppressWarnings("ConstantConditions")
public class Audio591482 extends AndromoActivity
                         implements View.OnClickListener,
                                    PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean D = true;

    /**
     * Shared helper whose only use in this class is isParentReachable, which asks it about
     * reachability for "material".
     */
    private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();


    // ====================================================================================================
    // CONSTANTS
    // ====================================================================================================

    private static final String ANALYTICS_NAME = "Audio";

    /**
     * Evaluates to "Audio591482/playlist_3"; both onCreate and expandPlaylist give their builders
     * this name, so a static and an expanded playlist carry the same name.
     */
    private static final String PLAYLIST_KEY = "Audio591482" + "/playlist_" + 3;

    /**
     * File name handed to the playlist manager for LOAD, SAVE and EXPAND, and to createLoadIntent
     * for the delayed load that a cached autoplay triggers.
     */
    private static final String PLAYLIST_FILENAME = "Audio591482" + "_playlist.json";

    /**
     * Passed to cacheService.queueMerge as soon as the cache service connects.
     */
    private static final String CACHED_FILENAME = "Audio591482" + "_cache.dat";

    /**
     * 86,400,000 ms is 24 hours; loadPlaylist passes it as the maximum age on a normal start and
     * on onRestart, while onCreate passes 0 when a track info dialog is being restored.
     */
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Request code for the system screen that grants WRITE_SETTINGS; onActivityResult matches on
     * it to resume a pending sound assignment.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;

    /**
     * Ids for the deprecated showDialog mechanism; onCreateDialog builds each dialog once and
     * onPrepareDialog fills it on every show.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Context-menu group ids; the item id of each entry is the track index. Groups 1 to 3 also
     * serve as permission request codes, so onRequestPermissionsResult can tell which kind of
     * sound was being set.
     */
    private static final int CONTEXT_GROUP_RINGTONE = 1;
    private static final int CONTEXT_GROUP_NOTIFICATION = 2;
    private static final int CONTEXT_GROUP_ALARM = 3;
    private static final int CONTEXT_GROUP_SHARE = 4;
    private static final int CONTEXT_GROUP_TRACK = 6;
    /**
     * onCreateItemContextMenu here adds only groups 1, 2, 3, 4 and 6; groups 11 to 19 are handled
     * by the nested switch in onContextItemSelected.
     */
    private static final int CONTEXT_GROUP_TRACK_LOAD_AND_PLAY = 11;
    private static final int CONTEXT_GROUP_TRACK_DOWNLOAD = 12;
    private static final int CONTEXT_GROUP_TRACK_DOWNLOAD_CANCEL = 13;
    private static final int CONTEXT_GROUP_TRACK_DOWNLOAD_AUTOPLAY = 14;
    private static final int CONTEXT_GROUP_TRACK_PLAY = 15;
    private static final int CONTEXT_GROUP_TRACK_PAUSE = 16;
    private static final int CONTEXT_GROUP_TRACK_STOP = 17;
    private static final int CONTEXT_GROUP_TRACK_TOP = 18;
    private static final int CONTEXT_GROUP_TRACK_DELETE = 19;


    // ====================================================================================================
    // Bundle STATE CONSTANTS
    // ====================================================================================================

    private static final String TRACK_INFO_ITEM = "GettingTrackInfo";
    /**
     * Keys for the fields that onSaveInstanceState writes and onCreate reads back, so the track
     * info dialog, its text and its scroll position survive recreation.
     */
    private static final String LAST_BAD_HTML = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    /**
     * Menu and title state kept across recreation: whether the refresh spinner is still owed,
     * whether the refresh action is offered, whether the playlist is expandable, and the last
     * title text.
     */
    private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String EXPANDABLE_PLAYLIST = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";


    // ====================================================================================================
    // MEMBERS
    // ====================================================================================================

    private int swatchColor;

 // receives broadcasts from the audio service
    private AudioServiceReceiver audioServiceReceiver;

 // receives broadcasts from SetRingtoneService
    private SetRingtoneReceiver ringtoneReceiver;

 // receives broadcasts from PlaylistManager
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Receives the cache service's DOWNLOADED, DELETED and LOADED broadcasts and only redraws the
     * list.
     */
    private AudioCacheServiceReceiver cacheReceiver;

 // used to send and receive broadcasts
    private LocalBroadcastManager broadcastManager;

    /**
     * Set from the binder in audioConnection and cleared in onDestroy; nearly every method checks
     * it for null because broadcasts, clicks and menu actions can arrive before the bind
     * completes.
     */
    private AudioService audioService;

    /**
     * Set when the cache service connects; download, delete and cache-value actions fall back to
     * starting the service with an intent when it is null.
     */
    private AudioCacheService cacheService;

    /**
     * Background pass started anew by each refreshPlaylistView and cancelled in onStop.
     */
    private CacheSyncTask cacheTask;

 // saved info for current track
    String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Scroll offset of the info dialog's ScrollView, captured in onSaveInstanceState and reapplied
     * by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Root view of the info dialog, inflated in onCreateDialog; onPrepareDialog fills it only
     * while it exists and showingTrackInfo is set.
     */
    View trackInfoView;
    /**
     * Track whose info is being looked up; stored in the bundle so a recreated activity re-runs
     * the lookup, and cleared once the result, an error or a cancel arrives.
     */
    AudioItem pendingItem;
    /**
     * The running info lookup, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    ItemInfoTask infoTask;
 // last html that failed to give metadata
    volatile String lastBadHtml;
 // true if showing metadata for an item, false otherwise
    boolean showingTrackInfo;

 // current track title text
    private String statusText;

 // ==== PLAYLIST ====

 // playlist being played, also used as selection
    private Playlist playlist;

    private CacheLoader pendingTask;

 // true if the menu should offer the refresh action
    private boolean needRefreshAction;

    /**
     * Only passed to ColorResolver.getDisplayName when a share message would otherwise be empty;
     * -1 means it has not been resolved yet.
     */
    int themeColor = -1;

 // ==== PLAYER CONTROLS ====

 // visual indicator for the current track's current position
    private SeekBar progressBar;

 // textview displaying the current time
    private TextView currentTimeView;

 // textview displaying the total time
    private TextView totalTimeView;

 // textview displaying current track
    private TextView trackTitleView;

 // play button
    private ImageButton playButton;

 // pause button
    private ImageButton pauseButton;

 // ==== PERMISSIONS CHECKING ====

 // track the request code for a permission request if we showed a rationale
    private int pendingRequestCode = -1;

 // track the item position the user wanted to set as a sound if we showed a rationale
    private int pendingItemPosition = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

 // toast shown for mode changes; only want one at a time
    private Toast toast = null;

 // true if the refresh animation should start once the menu item exists
    private boolean startProgressWhenReady;

 // ==== TITLE COLORS ====

 // --- used to highlight ---
    private int primaryColor = -536870913;

 // --- used to mute ---
    private int secondaryColor = -536870913;

 // refresh item in menu
    private MenuItem refreshItem;

    /**
     * Switches for the context-menu entries and the toolbar share action; all start true, and
     * onCreateItemContextMenu and onContextItemSelected both check them, so clearing one hides the
     * entry and ignores any stale selection of it.
     */
    private boolean ringtoneEnabled = true;

    private boolean notificationEnabled = true;

    private boolean alarmEnabled = true;

    private boolean shareEnabled = true;

    private boolean shareActionEnabled = true;

 // true if the playlist is expanded from the track resources
    private boolean playlistExpandable;

 // true while the instance is retained across a configuration change
    private boolean retainingInstance;

 // if an autoplay operation is pending
    private boolean pendingAutoStart;

 // track to play automatically if != -1 and no error loading tracks
    private int autoPlayTrack = -1;

    /**
     * Display rotation captured in onCreate; -1 until then or when no display is returned.
     */
    private int displayRotation = -1;

    /**
     * True from a bindService call until onStop unbinds; onStart checks it together with
     * serviceBound so a second bind is not issued while the first connection is still on its way.
     */
    private boolean bindPending = false;

    /**
     * Phase of the blinking current-time view while paused; each blink run shows or hides the view
     * and then flips this.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity on the main thread; showTrackInfo and the info fallbacks post
     * through it so the dialog work runs on the UI thread even when a background lookup calls in.
     */
    private final Handler handler = new Handler();


    // ====================================================================================================
    // INNER CLASSES
    // ====================================================================================================

    /**
     * <p>Handles broadcasts from AudioService.</p>
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Process intents sent by the AudioService.
         * @param context Context of this BroadcastReceiver
         * @param intent The intent received
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Every broadcast from the audio service arrives here, whichever playlist the service
            // is playing.
            final String action = intent.getAction();

            // Broadcasts about a playlist other than the one shown must not move this screen's
            // controls, so they are dropped.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.zenritec.ringtone.dj.gagak.salahapaaku.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.zenritec.ringtone.dj.gagak.salahapaaku.extra.STATE");
                // The STATE extra has to be the name of a PlaybackState constant; any other
                // string, or null, makes valueOf throw.
                final AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);

                switch (playbackState) {
                    // A track is about to start: show its title, switch to the pause button, end
                    // any blink and zero the seek bar and time.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // On stop the title is blanked, except when it already reads no_track, so the
                    // placeholder text stays in place.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // refreshPlayerUi reads duration and position from the service and starts the
                    // one-second progress poll.
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    // The current time blinks while paused, the only state here that calls
                    // startBlink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    default:
                        break;
                }

                // Rows show per-track player state, so the whole list is redrawn after any state
                // change.
                final RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.zenritec.ringtone.dj.gagak.salahapaaku.broadcast.POSITION_CHANGED".equals(action)) {
                // Moves the seek bar and time label to the reported position; the extra defaults
                // to 0 when missing.
                if (progressBar != null) {
                    final int seekPos = intent.getIntExtra("com.zenritec.ringtone.dj.gagak.salahapaaku.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(seekPos);
                    setCurrentTime(TimeFormat.format(seekPos));
                }
            } else if ("com.zenritec.ringtone.dj.gagak.salahapaaku.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text falls back to no_track; a non-empty text is blanked while the
                // service is stopped and a real title is shown, matching the Stopped case above.
                String nowPlayingText = intent.getStringExtra("com.zenritec.ringtone.dj.gagak.salahapaaku.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if (!"com.zenritec.ringtone.dj.gagak.salahapaaku.broadcast.TRACK_CHANGED".equals(action) &&
                       "com.zenritec.ringtone.dj.gagak.salahapaaku.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.zenritec.ringtone.dj.gagak.salahapaaku.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * <p>Handles broadcasts from AudioCacheService.</p>
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        /**
         * Process intents sent by the AudioCacheService.
         * @param context Context of this BroadcastReceiver
         * @param intent The intent received
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Cache state appears in the list rows, so any cache broadcast only forces a redraw.
            final RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * <p>Handles broadcasts from SetRingtoneService.</p>
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        /**
         * Process intents sent by the SetRingtoneService.
         * @param context Context of this BroadcastReceiver
         * @param intent The intent received
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * <p>Handles broadcasts from PlaylistManager.</p>
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Process intents sent by the PlaylistManager.
         * @param context Context of this BroadcastReceiver
         * @param intent The intent received
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Handles the manager's replies to the LOAD, EXPAND and SAVE requests this activity
            // sends.
            final String action = intent.getAction();

            // Decides whether the service gets the new playlist directly at the end of the branch.
            boolean restartService = true;

            // A stored playlist was read. restartService stays true only when a service is bound
            // and either holds no playlist or holds one matching the current list, so a service
            // playing some other playlist is not handed this one here.
            if ("com.zenritec.ringtone.dj.gagak.salahapaaku.Audio591482.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService == null ||
                    audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    restartService = false;
                }

                // The modes are taken from saved preferences before the loaded list replaces the
                // field, so the user's last choice wins over whatever the stored list carried.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist loadedPlaylist = Audio591482_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // mergePlaylist gives the new list the service's current index and playback
                    // state when the service is on the same list, then installs it in the service.
                    mergePlaylist(playlist);

                    refreshPlaylistView();
                    updateIndicators();

                    // The merged list is written back at once so the stored file carries the
                    // current index and modes.
                    savePlaylist();

                    if (restartService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    // Controls are redrawn for the new list, and the blink is restarted if the
                    // service is paused on it.
                    refreshPlayerUi();
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
            } else if ("com.zenritec.ringtone.dj.gagak.salahapaaku.Audio591482.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing stored (or too old), so the list is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.zenritec.ringtone.dj.gagak.salahapaaku.Audio591482.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same reconciliation as PLAYLIST_LOADED, without saving here, because
                // expandPlaylist already asked the manager to save after expanding.
                if (audioService == null ||
                    audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    restartService = false;
                }

                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist loadedPlaylist = Audio591482_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergePlaylist(playlist);

                    refreshPlaylistView();
                    updateIndicators();

                    if (restartService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The spinner started by expandPlaylist ends here whether or not a playlist came
                // back.
                stopRefreshAnimation();
            } else if (!"com.zenritec.ringtone.dj.gagak.salahapaaku.Audio591482.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
                       "com.zenritec.ringtone.dj.gagak.salahapaaku.Audio591482.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status = intent.getStringExtra("com.zenritec.ringtone.dj.gagak.salahapaaku.PlaylistManager.extra.STATUS");

                if (status != null) {
                    // The STATUS extra must name a PlaylistManagerStatus constant, or valueOf throws.
                    // Only ERROR_EXPANDING changes anything here.
                    final PlaylistManagerStatus playlistStatus = PlaylistManagerStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * <p>Called when the connection to the AudioService is established or broken.
     * Once connected, the service's playlist is matched with this activity's.</p>
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder binder) {
            // The binder carries the service in a reference that get() unwraps; a null result
            // leaves audioService null and skips the playlist sync below.
            final ServiceBinder audioBinder = (ServiceBinder)binder;
            audioService = (AudioService)audioBinder.service.get();
            // Cleared in onServiceDisconnected and onStop; playTrack rebinds when it is false.
            serviceBound = true;

            // The controls are redrawn straight away because the service may already be playing
            // this list.
            refreshPlayerUi();

            if (audioService != null && isPlayingCurrentPlaylist() &&
                audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }

            // Reconciles the two playlists: an empty service receives this screen's list, and a
            // service already on a matching list keeps its own instance, which the activity and
            // the adapter then adopt.
            if (playlist != null && audioService != null) {
                final Playlist savedPlaylist = audioService.getPlaylist();
                if (savedPlaylist == null || savedPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    // Autoplay is switched off whenever this screen hands over or adopts a list;
                    // playback starts only through the explicit playTrack calls below.
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.matches(savedPlaylist)) {
                            // work with the service's playlist so the player state
                            // of its tracks is kept
                        playlist = savedPlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(savedPlaylist);
                        }
                    }
                }

                // An explicit track from the launch intent wins over the generic autostart of
                // track 0. Both flags are cleared so autoplay runs once. If playlist is still null
                // here, the flags stay set and refreshPlaylistView acts on them once the list
                // arrives. As there, a playing service, or one paused on this list, is not
                // interrupted.
                final boolean mayStart = audioService.isIdle()
                    || (audioService.isPaused() && !playlist.matches(savedPlaylist));
                if (autoPlayTrack >= 0) {
                    if (mayStart) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    pendingAutoStart = false;
                } else if (pendingAutoStart) {
                    if (mayStart) {
                        playTrack(0);
                    }
                    pendingAutoStart = false;
                }
            }
            // Shuffle and repeat icons are drawn again because getShuffleMode and getRepeatMode
            // can fall back on the service.
            updateIndicators();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            // Only the flag is cleared; the next playTrack sees it false and binds again.
            serviceBound = false;
        }
    };

    private boolean serviceBound = false;

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder binder) {
            // Connection to the cache service; the file-setting call runs before queueMerge so the
            // merge is queued against that file.
            final ServiceBinder cacheBinder = (ServiceBinder)binder;
            cacheService = (AudioCacheService)cacheBinder.service.get();
            cacheBound = true;

            cacheService.setCurrentFile("audio_cache.dat");

            cacheService.queueMerge(CACHED_FILENAME);
        }

        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            cacheBound = false;
            // Drops the pending loader reference together with the binding.
            pendingTask = null;
        }
    };

    private boolean cacheBound;

    /**
     * Each run of this runnable swaps the current-time view between visible and invisible, so
     * repeated runs make it blink; nothing happens until the view has been found.
     */
    private Blinker blinkTimer = new Blinker(new Runnable()
    {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Progress poll: each run copies the service position to the seek bar and time label, and
     * reposts itself after 1000 ms only while the service is playing, so pausing or stopping ends
     * the loop without explicit removal.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    final int pos = audioService.getPosition();
                    // A position of -1 shows 0:00, though -1 itself is passed to the seek bar.
                    if (pos != -1) {
                        progressBar.setProgress(pos);
                        setCurrentTime(TimeFormat.format(pos));
                    } else {
                        progressBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };


    // ====================================================================================================
    // METHODS
    // ====================================================================================================

    /**
     * Initialize references to UI elements and setup listeners. Restore
     * activity state as necessary.
     * @param savedInstanceState if not null, this instance is being
     *                           re-constructed from a previous saved state
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Sets up views and listeners, restores saved dialog and menu state, decides whether
        // autoplay is owed, and gets the playlist either directly from resources or through the
        // playlist manager.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio591482_activity_title);

        // The player controls come from a ViewStub; if inflation returns nothing the stub is
        // hidden so no empty space is left.
        final ViewStub controlsContainer = (ViewStub)findViewById(R.id.music_controls);
        if (controlsContainer != null) {
            controlsContainer.setLayoutResource(R.layout.music_controls);
            // The inflated root keeps the id given in its own layout.
            controlsContainer.setInflatedId(View.NO_ID);
            if (controlsContainer.inflate() == null) {
                controlsContainer.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up here and cached in fields, which updatePlayPauseButtons
        // reuses.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        final ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        final ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        final ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        final ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout has to contain the recycler; there is no null check, and refreshPlaylistView,
        // playTrack and the receivers use this field.
        playlistView = (RecyclerView)findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // themeColor is only passed to ColorResolver.getDisplayName for the fallback share text;
        // -1 means not yet resolved.
        if (themeColor == -1) {
            themeColor = ColorResolver.resolveColor(this);
        }

        // updateTrackInfoDialog becomes true when the info dialog was open or a lookup was
        // pending, which later makes onCreate load the stored list with max age 0.
        boolean updateTrackInfoDialog = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            updateTrackInfoDialog = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
            pendingItem = savedInstanceState.getParcelable(TRACK_INFO_ITEM);
            if (pendingItem != null) {
                updateTrackInfoDialog = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            // Restores the last title text before any service broadcast arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);

            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);

            playlistExpandable = savedInstanceState.getBoolean(EXPANDABLE_PLAYLIST);
        }

        final Intent originalIntent = getIntent();
        boolean fromNotification = false;
        if (originalIntent != null) {
            // AutoPlayTrack is honoured only on a fresh start, so rotating the screen does not
            // restart the chosen track.
            autoPlayTrack = savedInstanceState == null
                    ? originalIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = originalIntent.getBooleanExtra("fromNotification", false);
        }

        // A fresh launch that did not come from the notification owes a generic autostart of track
        // 0; the actual start waits until both service and playlist exist.
        if (savedInstanceState == null && !fromNotification) {
            pendingAutoStart = true;
        }

        // When the manager is idle this activity decides how to obtain the playlist; when it is
        // busy, its broadcast will deliver the result instead.
        if (!Audio591482_PlaylistManager.isLoadingOrExpanding(Audio591482.this)) {
            // An expandable playlist is fetched through the manager and the refresh action is
            // offered; otherwise the list is built from resources on the spot.
            playlistExpandable = Playlist.isExpandable(this,
                                       R.array.Audio591482_track_types, R.array.Audio591482_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // Normally a stored list up to 24 hours old is accepted; while an info dialog is
                // being restored, 0 is passed as the maximum age instead.
                if (!showingTrackInfo && !updateTrackInfoDialog) {
                    loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
                } else {
                    loadPlaylist(0);
                }

            } else {
                // Static case: the four resource arrays (files, titles, descriptions, types)
                // become the playlist directly, named and identified like an expanded one.
                final Playlist.PlaylistBuilder builder =
                    new Playlist.PlaylistBuilder(this);
                builder.name = PLAYLIST_KEY;
                final Playlist.PlaylistBuilder resourceBuilder =
                    builder.fromResources(this,
                        R.array.Audio591482_track_files,
                        R.array.Audio591482_track_titles,
                        R.array.Audio591482_track_descriptions,
                        R.array.Audio591482_track_types);

                resourceBuilder.folderMode = Playlist.FolderMode.AUTOMATIC;

                resourceBuilder.shuffleMode = getShuffleMode();

                resourceBuilder.repeatMode = getRepeatMode();

                // The activity class name is the playlist id, the value the cached autoplay intent
                // later sends as PLAYLIST_ID.
                resourceBuilder.id = getClass().getName();

                playlist = resourceBuilder.build();

                // Binds the list to the adapter and runs any owed autoplay if the service is
                // already bound.
                refreshPlaylistView();
            }

        } else {
            // The manager is busy: on a fresh start expandability is recomputed, since no bundle
            // supplied it, and the spinner runs if an expansion is under way.
            if (savedInstanceState == null) {
                needRefreshAction =
                    playlistExpandable = Playlist.isExpandable(this, R.array.Audio591482_track_types, R.array.Audio591482_track_files);
            }
            if (Audio591482_PlaylistManager.isExpanding(Audio591482.this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads a content ad into contentAdLayout; onDelayedAdLoad repeats the same call.
        AdLoader.loadContentAd(Audio591482.this, ((LinearLayout)findViewById(R.id.contentAdLayout)));

        // Rotation at creation time is kept in displayRotation.
        final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the title color from the toolbar theme;
        // onToolbarSwatchReady calls it again with the swatch's title color.
        applyThemeColors(-1);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio591482_activity_title);
    }

    protected LinearLayoutManager layoutManager;

    /**
     * Builds a share line as title plus optional "(artist, album, year)" and the uri when the item
     * allows sharing it. Example: title "Song", artist "Band", album "Live", no year, shareable
     * uri "u" gives "Song (Band, Live) u". An item without a title contributes just its uri; a
     * null item contributes an empty string. The result always comes wrapped in the listening_to
     * format.
     */
    private String describeItem(final AudioItem item) {
        String itemDescription = "";
        if (item != null) {
            final String title = item.title;
            if (title != null && title.length() > 0) {
                final String artist = item.artist;
                final String album = item.album;
                final String date = item.year;
                final boolean isArtistSet = artist != null && artist.length() > 0;
                final boolean isAlbumSet = album != null && album.length() > 0;
                final boolean isDateSet = date != null && date.length() > 0;

                itemDescription = title;
                if (isArtistSet || isAlbumSet || isDateSet) {
                    itemDescription += " (";
                    if (isArtistSet) {
                        itemDescription += artist;
                        if (isAlbumSet) {
                            itemDescription += ", " + album;
                        }
                        if (isDateSet) {
                            itemDescription += ", " + date;
                        }
                    } else if (isAlbumSet) {
                        itemDescription += album;
                        if (isDateSet) {
                            itemDescription += ", " + date;
                        }
                    } else {
                        itemDescription += date;
                    }
                    itemDescription += ")";
                }

                if (item.isUrlShareable()) {
                    if (itemDescription.length() > 0) {
                        itemDescription += " ";
                    }
                    itemDescription += item.uri;
                }
            } else {
                final String itemUri = item.uri;
                if (itemUri != null && itemUri.length() > 0) {
                    itemDescription = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, itemDescription);
    }

    /**
     * Records which sound type and row are wanted, then makes sure the storage permission is held.
     * Without it the user either sees a rationale dialog whose OK requests the permission, or the
     * request goes out at once; either way onRequestPermissionsResult finishes the job using the
     * stored row. With it, the sound is set at once and the pending values are cleared.
     */
    private void setRingtoneWithPermission(final int soundType, final int itemPosition) {
        pendingRequestCode = soundType;
        pendingItemPosition = itemPosition;

        final int permission = ContextCompat.checkSelfPermission(Audio591482.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio591482.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The request code is pendingRequestCode, the group id saved
                                    // above, so the result handler knows which sound type to set.
                                    ActivityCompat.requestPermissions(Audio591482.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    // Any answer but OK, or cancelling the dialog, drops the
                                    // pending request.
                                    pendingRequestCode = -1;
                                    pendingItemPosition = -1;
                                    break;
                                default:
                                    pendingRequestCode = -1;
                                    pendingItemPosition = -1;
                                    break;
                            }
                        }
                    }, new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(final DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingItemPosition = -1;
                        }
                    });
            } else {
                ActivityCompat.requestPermissions(Audio591482.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, soundType);
            }
        } else {
            // The context-menu group is passed in as soundType.
            switch (soundType) {
                case CONTEXT_GROUP_RINGTONE:
                    setItemAsSound(itemPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CONTEXT_GROUP_NOTIFICATION:
                    setItemAsSound(itemPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CONTEXT_GROUP_ALARM:
                    setItemAsSound(itemPosition, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingItemPosition = -1;
        }
    }

    /**
     * Hand the newly loaded playlist to the audio service, keeping the
     * current track if the service already plays a matching playlist.
     */
    private void mergePlaylist(final Playlist newPlaylist) {
        // Nothing happens without a bound service or a new list; a service holding no playlist
        // simply receives the new one at the end.
        if (audioService != null && newPlaylist != null) {
            final Playlist savedPlaylist = audioService.getPlaylist();
            if (savedPlaylist != null) {
                // Prepares Playlist for the comparisons below.
                Playlist.prepareComparison();
                // When the service already holds a list equal to the playlist field, the new list
                // takes the service's position.
                if (!savedPlaylist.isEqualTo(playlist)) {
                    // The service is on some other playlist: it is left as it is and not handed
                    // the new one.
                    if (!savedPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's index is reused as it is when the new list's item there is the
                    // service's current item. Otherwise
                    // the current item is searched for in the new list, first as an item and then
                    // by uri. Example: the current item sits at index 6 in the new list, so the
                    // new list gets index 6 whatever the old index was.
                    int index = savedPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.matches(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is not valid for the new list, including -1 when the item
                    // cannot be found, leaves the new list's current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                } else {
                    newPlaylist.setCurrentIndex(savedPlaylist.getCurrentIndex());
                }
                // Copies the service's playback state so the rows of the new list show the track
                // as playing or paused.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // The service always receives the new list here, and its retry counter is reset.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Asks the manager to read PLAYLIST_FILENAME with the given maximum age; the answer arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in playlistReceiver.
     */
    private void loadPlaylist(final long cacheTime) {
        final Intent intent = new Intent("com.zenritec.ringtone.dj.gagak.salahapaaku.Audio591482.PlaylistManager.action.LOAD", null, Audio591482.this, Audio591482_PlaylistManager.class);
        intent.putExtra("com.zenritec.ringtone.dj.gagak.salahapaaku.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.zenritec.ringtone.dj.gagak.salahapaaku.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheTime);

        startService(intent);
    }

    /**
     * Result handler for an info lookup: drops the task and pending item, then on the UI thread
     * closes the progress dialog, fills the trackInfo fields and shows the info dialog. Artist,
     * album and year are cleared here, so only title, listener statistics and description can
     * appear.
     */
    void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable()
            {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    final String lineSeparator = System.getProperty("line.separator");
                    // Missing or empty statistics show the plain title, and the blank shoutcast
                    // text makes onPrepareDialog hide that section.
                    if (stats == null || stats == ListenerStats.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // A non-empty stream description goes under the title after a blank line.
                        if (stats.getDescription().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator +
                                             stats.getDescription();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        final String status = getString((stats.online != 0)
                                                            ? R.string.metadata_status_online
                                                            : R.string.metadata_status_offline
                        );
                        // Five lines joined by the platform line separator: online or offline,
                        // current and unique listeners, peak, maximum, and bitrate.
                        String shoutcast = status + lineSeparator;

                        shoutcast += getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + lineSeparator;
                        shoutcast += getString(R.string.metadata_peak_listeners, stats.peakListeners) + lineSeparator;
                        shoutcast += getString(R.string.metadata_max_listeners, stats.maxListeners) + lineSeparator;
                        shoutcast += getString(R.string.metadata_bitrate, stats.bitrate);

                        trackInfoShoutcast = shoutcast;
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new result always starts at the top of the dialog.
                    trackInfoScrollY = 0;

                    // showingTrackInfo has to be set before showDialog, because onPrepareDialog
                    // fills the view only when it is true.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Ends the info lookup once its result is in: the task and the pending item are dropped, so a
     * later onSaveInstanceState does not store the item and restart the lookup.
     */
    void endInfoLookup() {
        infoTask = null;
        pendingItem = null;
    }

    /**
     * Starts a new track's info at the top of the dialog rather than at the scroll position kept
     * for an earlier one.
     */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Drops the info dialog built for an earlier track, so showDialog builds it anew in
     * onCreateDialog and onPrepareDialog fills it from the trackInfo fields.
     */
    void removeTrackInfoDialog() {
        removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; the cancel
     * listener covers back or tapping outside.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * A single Toast is reused and its text replaced, so quick taps on shuffle or repeat update
     * one message instead of queueing several; null or empty text shows nothing.
     */
    private void showToast(final String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Apply theme colors to various widgets.
     * @param titleColor color of toolbar title, or -1 to take it from the toolbar theme
     */
    private void applyThemeColors(final int titleColor) {
        // With -1 the title color comes from the toolbar theme, and primaryColor stays unchanged
        // if that theme attribute is missing; any other value is used as given. secondaryColor
        // starts as primaryColor and is replaced by a color derived from the theme when one
        // exists.
        int color = titleColor;
        if (color == -1) {
            final int currentThemeResId = ThemeUtils.getAttrResourceId(Audio591482.this,
                R.attr.toolbar_theme);
            if (currentThemeResId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(Audio591482.this, currentThemeResId));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }

        secondaryColor = primaryColor;

        final int currentThemeResId = ThemeUtils.getAttrResourceId(Audio591482.this,
            R.attr.toolbar_theme);
        if (currentThemeResId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(Audio591482.this, currentThemeResId), primaryColor);
        }

        // Play, pause, prev, next and both time labels and the title use primaryColor; the shuffle
        // and repeat indicators start out in secondaryColor until updateShuffleIndicator and
        // updateRepeatIndicator set their state colors.
        final ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView titleText = (TextView)findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(primaryColor);
        }

        final TextView currentTimeText = (TextView)findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(primaryColor);
        }

        final ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView totalTimeText = (TextView)findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(primaryColor);
        }
    }

    /**
     * Save playlist to file.
     */
    private void savePlaylist() {
        // The playlist is stored in the manager before the SAVE request starts, so the service
        // writes exactly this list to PLAYLIST_FILENAME.
        final Intent intent = new Intent("com.zenritec.ringtone.dj.gagak.salahapaaku.Audio591482.PlaylistManager.action.SAVE", null, Audio591482.this, Audio591482_PlaylistManager.class);
        intent.putExtra("com.zenritec.ringtone.dj.gagak.salahapaaku.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        Audio591482_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Called with the toolbar's palette colors; a swatch of -1 leaves the controls background
     * alone, while the title color is always passed on to applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(final int swatchColor, final int swatchTitleColor) {
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;

            final LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.swatchColor);
            }
        }

        applyThemeColors(swatchTitleColor);
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, and
     * the item is not a live stream, each failure showing its own toast. A ringtone also needs a
     * device with a phone radio. On success SetRingtoneService gets the item, the playlist folder
     * and the RingtoneManager type.
     */
    private void setItemAsSound(final int index, final int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(Audio591482.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        if (hasPhone() || type != RingtoneManager.TYPE_RINGTONE) {
                            final Intent serviceIntent = new Intent(Audio591482.this, SetRingtoneService.class);
                            serviceIntent.putExtra("com.zenritec.ringtone.dj.gagak.salahapaaku.SetRingtoneService.AUDIO_ITEM", item);
                            serviceIntent.putExtra("com.zenritec.ringtone.dj.gagak.salahapaaku.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            serviceIntent.putExtra("com.zenritec.ringtone.dj.gagak.salahapaaku.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(serviceIntent);
                        } else {
                            Toast.makeText(Audio591482.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(Audio591482.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio591482.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio591482.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * statusText is updated even when the view is not found yet, so the text still gets saved in
     * the bundle and compared by the receivers.
     */
    private void setTrackTitle(final String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager. An empty playlist with
     * the usual name, modes and id is placed in the manager first, then the resource ids are sent
     * with SAVE_AFTER_EXPANDING set, and the spinner runs until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING broadcast.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.zenritec.ringtone.dj.gagak.salahapaaku.Audio591482.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio591482_PlaylistManager.class);

        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = PLAYLIST_KEY;
        builder.folderMode = Playlist.FolderMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio591482_PlaylistManager.setLoadedPlaylist(builder.build());

        intent.putExtra("com.zenritec.ringtone.dj.gagak.salahapaaku.PlaylistManager.extra.FILES_RES_ID", R.array.Audio591482_track_files);
        intent.putExtra("com.zenritec.ringtone.dj.gagak.salahapaaku.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio591482_track_titles);
        intent.putExtra("com.zenritec.ringtone.dj.gagak.salahapaaku.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio591482_track_descriptions);
        intent.putExtra("com.zenritec.ringtone.dj.gagak.salahapaaku.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio591482_track_types);
        intent.putExtra("com.zenritec.ringtone.dj.gagak.salahapaaku.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.zenritec.ringtone.dj.gagak.salahapaaku.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Shows the current playlist, restores the saved scroll, starts a cache sync pass, and runs
     * any autoplay owed. A missing recycler makes it return before doing any of this.
     */
    private void refreshPlaylistView() {
        if (playlistView == null) {
            return;
        }

        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio591482));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The row saved by saveListState comes back on every refresh, including after a manual
        // expand.
        restoreListScroll();
        // Each call starts a fresh CacheSyncTask and replaces the field, so onStop cancels only
        // the latest.
        cacheTask = new CacheSyncTask();
        cacheTask.owner = this;
        cacheTask.execute();

        // Autoplay waits until both the playlist and the service exist; whichever arrives last
        // triggers it here or in audioConnection.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                final boolean haveSavedPlaylist = playlist.matches(audioService.getPlaylist());

                // Playback starts only when the service is idle, or paused on a different
                // playlist. A service playing anything, or paused on this list, is left alone.
                if (audioService.isIdle() ||
                    (audioService.isPaused() && !haveSavedPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // The explicit track is used up even if playback was not started.
                autoPlayTrack = -1;
            } else {
                if (!pendingAutoStart) {
                    return;
                }
                final boolean haveSavedPlaylist = playlist.matches(audioService.getPlaylist());

                if (audioService.isIdle() ||
                    (audioService.isPaused() && !haveSavedPlaylist)) {
                    playTrack(0);
                }
            }

            // Cleared on every path that reaches here with both playlist and service present.
            pendingAutoStart = false;
        }
    }

    /**
     * Marks the track current, hands the whole list to the service and sends its play action with
     * TRACK_INDEX. Without a service, or when the adapter has no item at that index, only the
     * current index changes.
     */
    private void playTrack(final int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();

        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(trackIndex);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoPlay(false);

                final Intent intent = new Intent(audioService.getPlayAction(), null, Audio591482.this, audioService.getClass());

                intent.putExtra("com.zenritec.ringtone.dj.gagak.salahapaaku.extra.TRACK_INDEX", trackIndex);

                startService(intent);

                // Forgets the cached title view so the next setTrackTitle looks it up again.
                trackTitleView = null;

                // If the connection was lost, the play intent is also used to bind;
                // audioConnection then refreshes the UI.
                if (!serviceBound) {
                    bindPending = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlayerUi();
                }
            }
        }
    }

    /**
     * Before Android 6.0 no separate grant exists, so the answer is true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
            !Settings.System.canWrite(this)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * True only when a service is bound, a playlist exists and the service's playlist matches it;
     * guards most UI updates from broadcasts.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Looks the seek bar up again on every call. With the service on this list the bar is enabled
     * and set to the track's duration and position, the poll starts if playing, and a seek
     * listener is installed. In every other case the controls are reset to 0:00 and the no_track
     * title.
     */
    private void refreshPlayerUi() {
        progressBar = (SeekBar)findViewById(R.id.seekbar);
        if (progressBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                progressBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    progressBar.setMax(audioService.getDuration());

                    // The service's title replaces the current text only when no title view is
                    // known yet, no text is set, or the placeholder is shown, so an error message
                    // already displayed is not overwritten.
                    if (trackTitleView == null ||
                        statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    final int seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        progressBar.setProgress(seekPos);
                        setCurrentTime(TimeFormat.format(seekPos));
                    } else {
                        progressBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    // A duration of -1 shows 0:00 as the total.
                    final int dur = audioService.getDuration();
                    if (dur != -1) {
                        setTotalTime(TimeFormat.format(dur));
                    } else {
                        setTotalTime("0:00");
                    }

                    // Starts the progress poll; it keeps reposting itself while the service plays.
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    progressBar.setProgress(0);
                }

                progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onStartTrackingTouch(final SeekBar seekBar) {
                    // intentionally blank
                    }

                    @Override
                    public void onStopTrackingTouch(final SeekBar seekBar) {
                    // intentionally blank
                    }

                    // Only user drags seek, and only while the service is still on this list; the
                    // time label follows the thumb either way.
                    @Override
                    public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormat.format(progress));
                            }
                        }
                    }
                });

                // Reached only when audioService is non-null, as checked above.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                progressBar.setEnabled(false);
                progressBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();

                // Rows are redrawn so no row keeps a stale playing indicator.
                final RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    protected RecyclerView playlistView;

    /**
     * Writes the first fully visible row, the playlist's playback state name and its current index
     * to this activity's private preferences; commit writes synchronously.
     */
    private void saveListState() {
        // get current list position
        if (layoutManager != null) {
            // No item fully visible is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            final SharedPreferences p = getPreferences(MODE_PRIVATE);
            if (p != null) {
                final SharedPreferences.Editor editor = p.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // Requires a non-null playbackState, since name() is called on it.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the stored row, or row 0 if none was saved.
     */
    private void restoreListScroll() {
        final SharedPreferences p = getPreferences(MODE_PRIVATE);
        if (p != null) {
            final int listIndex = p.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Mirrors onStart. Saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache pass, unbinds both services and unregisters every receiver,
     * nulling each one so onStart creates it again. The cached title view and seek bar are dropped
     * so the next start looks them up afresh.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio591482_PlaylistManager.isSavingOrExpanding(Audio591482.this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || bindPending) {
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
        }
        // Unbound without a check because onStart binds the cache service every time.
        unbindService(cacheConnection);

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        trackTitleView = null;
        progressBar = null;
        stopRefreshAnimation();
    }

    /**
     * Shuffle and repeat choices live in a separate named preferences file rather than the
     * activity's own preferences.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.zenritec.ringtone.dj.gagak.salahapaaku.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads PLAYLIST_MODE, defaulting to SEQUENTIAL. Because a default is supplied, the result is
     * null only when the preferences object itself is null; a stored name that is no ShuffleMode
     * constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences sharedPreferences = getPrefs();
        if (sharedPreferences != null) {
            final String defaultShuffleMode = Playlist.ShuffleMode.SEQUENTIAL.name();
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", defaultShuffleMode));
        }
        return shuffleMode;
    }

    /**
     * Same pattern for REPEAT_MODE, defaulting to OFF.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences sharedPreferences = getPrefs();
        if (sharedPreferences != null) {
            final String defaultRepeatMode = Playlist.RepeatMode.OFF.name();
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", defaultRepeatMode));
        }
        return repeatMode;
    }

    /**
     * Shuffle on is shown by tinting the icon primaryColor; sequential and any other mode reset
     * the icon and use the muted secondaryColor.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF uses the plain repeat icon in secondaryColor, ONE_TRACK the repeat-one icon in
     * primaryColor, ALL_TRACKS the plain icon in primaryColor.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, shuffling each
     * when turning shuffle on. The service's list is not reshuffled when it already shares the
     * shuffle order with this one, so both keep the same order. The choice is then saved to
     * preferences and the toast shown if given.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String toast) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist savedPlaylist = null;
        if (audioService != null) {
            savedPlaylist = audioService.getPlaylist();
        }

        if (savedPlaylist != null) {
            savedPlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (!(playlist != null && savedPlaylist.sharesShuffleOrder(playlist))) {
                    savedPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        final SharedPreferences sharedPreferences = getPrefs();
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Passes the mode to the service and the local playlist, redraws the icon, saves the choice
     * and shows the toast if one is given.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        final SharedPreferences sharedPreferences = getPrefs();
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * The saved preference comes first; the playlist, then the service, then SEQUENTIAL are used
     * only when no preference object is available.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Same order for repeat mode, with OFF as the final fallback.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * The view is found on first use and cached; calls before the controls exist do nothing.
     */
    private void setCurrentTime(final String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTime(final String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Used on Stopped: zeroes the seek bar and time without touching the total.
     */
    private void resetProgress() {
        if (progressBar == null) {
            progressBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (progressBar != null) {
            progressBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * The time view is forced visible after stopping the blink so it does not stay hidden from the
     * last blink phase; if the view was never found the blinker is left running.
     */
    private void stopBlink() {
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The pause button shows only when playing is true and the service is on this list; in every
     * case exactly one of the two buttons is visible.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        final boolean showPlayingCheck = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPlayingCheck) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPlayingCheck) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Stores list position and player state each time the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListState();

        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * On returning, an expandable playlist is re-requested depending on the manager's last status:
     * EXPANDED triggers a fresh expansion, SAVED a reload with the 24-hour maximum age, and any
     * other status nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.refresh();
            final PlaylistManagerStatus playlistStatus = Audio591482_PlaylistManager.readStatus(Audio591482.this);
            if (playlistStatus == PlaylistManagerStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistManagerStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadContentAd(Audio591482.this, ((LinearLayout)findViewById(R.id.contentAdLayout)));
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Marks that the instance is being kept across a configuration change; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the info dialog state: the pending lookup item, the remembered failing uri, every
     * trackInfo text and, when the dialog is open, its current scroll offset read from the live
     * view.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable(TRACK_INFO_ITEM, pendingItem);
        }

        outState.putString(LAST_BAD_HTML, lastBadHtml);

        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);

        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);

        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);

        outState.putString(TRACK_INFO_YEAR, trackInfoYear);

        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);

        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);

        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);

        outState.putBoolean(EXPANDABLE_PLAYLIST, playlistExpandable);

        outState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Cancels any info lookup and drops the service reference before the superclass tears down;
     * the blinker is stopped unconditionally.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;

        audioService = null;
        blinkTimer.stop();

        super.onDestroy();
    }

    /**
     * Binds AudioService with its START action unless a bind is already done or pending, binds the
     * cache service every time, registers the four local receivers if they are missing, and
     * redraws the controls.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(Audio591482.this);

        if (!serviceBound && !bindPending) {
            bindPending = true;

            final Intent intent = new Intent("com.zenritec.ringtone.dj.gagak.salahapaaku.audio.action.START", null, Audio591482.this, AudioService.class);
            // The same PLAYER_TYPE value of 0 is sent by onClick and the cached autoplay intent.
            intent.putExtra("com.zenritec.ringtone.dj.gagak.salahapaaku.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioServiceReceiver == null) {
            final IntentFilter audioServiceIntentFilter = new IntentFilter("com.zenritec.ringtone.dj.gagak.salahapaaku.broadcast.STATE_CHANGED");
            audioServiceIntentFilter.addAction("com.zenritec.ringtone.dj.gagak.salahapaaku.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceIntentFilter.addAction("com.zenritec.ringtone.dj.gagak.salahapaaku.broadcast.POSITION_CHANGED");
            audioServiceIntentFilter.addAction("com.zenritec.ringtone.dj.gagak.salahapaaku.broadcast.TRACK_CHANGED");
            audioServiceIntentFilter.addAction("com.zenritec.ringtone.dj.gagak.salahapaaku.broadcast.ERROR");
            audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioServiceIntentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            final IntentFilter setRingtoneIntentFilter = new IntentFilter("com.zenritec.ringtone.dj.gagak.salahapaaku.SetRingtoneService.RINGTONE_SET");
            setRingtoneIntentFilter.addAction("com.zenritec.ringtone.dj.gagak.salahapaaku.SetRingtoneService.ERROR");
            setRingtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, setRingtoneIntentFilter);
            }
        }

        if (playlistReceiver == null) {
            final IntentFilter playlistServiceIntentFilter = new IntentFilter("com.zenritec.ringtone.dj.gagak.salahapaaku.Audio591482.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistServiceIntentFilter.addAction("com.zenritec.ringtone.dj.gagak.salahapaaku.Audio591482.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistServiceIntentFilter.addAction("com.zenritec.ringtone.dj.gagak.salahapaaku.Audio591482.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistServiceIntentFilter.addAction("com.zenritec.ringtone.dj.gagak.salahapaaku.Audio591482.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistServiceIntentFilter.addAction("com.zenritec.ringtone.dj.gagak.salahapaaku.Audio591482.PlaylistManager.broadcast.ERROR");
            playlistServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistServiceIntentFilter);
            }
        }

        if (cacheReceiver == null) {
            final IntentFilter cacheIntentFilter = new IntentFilter("com.zenritec.ringtone.dj.gagak.salahapaaku.AudioCache.broadcast.DOWNLOADED");
            cacheIntentFilter.addAction("com.zenritec.ringtone.dj.gagak.salahapaaku.AudioCache.broadcast.DELETED");
            cacheIntentFilter.addAction("com.zenritec.ringtone.dj.gagak.salahapaaku.AudioCache.broadcast.LOADED");
            cacheIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, cacheIntentFilter);
        }

        refreshPlayerUi();
    }

    /**
     * After the user returns from the write-settings screen, a granted permission resumes the
     * pending sound assignment, which may still ask for storage permission; a refusal drops the
     * pending values.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemPosition != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingItemPosition);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Remembers the requested sound type and row, then explains why write-settings access is
     * needed; OK opens the system screen for this package and the result returns to
     * onActivityResult.
     */
    private void requestWriteSettingsPermission(final int soundType, final int itemPosition) {
        pendingRequestCode = soundType;
        pendingItemPosition = itemPosition;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.zenritec.ringtone.dj.gagak.salahapaaku"));
                            startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestCode = -1;
                            pendingItemPosition = -1;
                            break;
                        default:
                            pendingRequestCode = -1;
                            pendingItemPosition = -1;
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(final DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingItemPosition = -1;
                }
            });
    }

    /**
     * Refreshes a dialog each time it is shown. For the info dialog every section (artist, album,
     * year, listener stats, description) is shown only when its text is non-empty; for the
     * progress dialog the lookup for pendingItem is started here.
     */
    @SuppressWarnings("MalformedFormatString")
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        TextView textView;

        View view;

        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty title falls back to track_has_no_title.
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    view = trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.album_heading);
                    final View albumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.year_heading);
                    final View yearLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new description has
                                // been laid out; scrolling earlier would be cut short by the old
                                // content height.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO: {
                // Starts the lookup that matches the item's source; each path ends in
                // showTrackInfo, a fallback or an error toast.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.source.isLive()) {
                        // A live stream is queried remotely unless its uri is the one that failed
                        // last time, in which case the title-only info is shown at once.
                        if (hasNewHtml(item.uri)) {
                            pendingItem = item;

                            // A failed fetch remembers the uri in lastBadHtml, and the dialog
                            // shows the title only.
                            final Audio591482_StreamStatsListener callback = new Audio591482_StreamStatsListener(this, item);

                            final RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                            infoTask = remoteTask;
                            remoteTask.execute(new String[] { item.uri });
                        } else {
                            showTrackInfo(item, ListenerStats.empty());
                        }
                    } else {
                        pendingItem = item;

                        final Audio591482_TrackTagsListener callback = new Audio591482_TrackTagsListener(this, item);

                        // Bundled assets are read through an AssetFileDescriptor; any other
                        // non-live item goes to LocalInfoTask by uri.
                        if (item.isAsset()) {
                            final AssetInfoTask assetTask = new AssetInfoTask(callback);
                            infoTask = assetTask;
                            try {
                                final String uri = item.uri;
                                final String folder = playlist.folder;
                                // Asset path is folder plus uri when a folder is set: folder
                                // "tracks" and uri "a.mp3" give "tracks/a.mp3"; an empty or null
                                // folder uses the uri alone.
                                final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                                assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                            } catch (final IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio591482_TrackInfoFallback(this, item));
                                }
                            }
                        } else {
                            final LocalInfoTask localTask = new LocalInfoTask(callback);
                            infoTask = localTask;
                            localTask.execute(new String[] { item.uri });
                        }
                    }
                } else if (handler != null) {
                    // No item to look up, e.g. a restored dialog whose result went to the old
                    // screen: the user is told the info could not be had.
                    handler.post(new Audio591482_TrackInfoErrorToast(this));
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Null uri counts as not new; otherwise any uri other than the last failing one counts as new.
     */
    private boolean hasNewHtml(final String uri) {
        // skip the bad html seen twice in a row
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Removes the spinner from the refresh item and cancels any deferred start.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Before onCreateOptionsMenu has found the refresh item the spinner cannot be shown, so the
     * start is deferred through startProgressWhenReady.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        } else {
            // start once the menu item exists
            startProgressWhenReady = true;
            return;
        }
        startProgressWhenReady = false;
    }

    /**
     * The info dialog only clears showingTrackInfo on OK or cancel; its text comes from
     * onPrepareDialog. The progress dialog's cancel stops the running lookup and removes itself so
     * it is built anew next time.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(final int id) {
        ProgressDialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(Audio591482.this).
                                    inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(Audio591482.this).
                           setTitle(R.string.track_info_dialog_title).
                           setView(trackInfoView).
                           setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        showingTrackInfo = false;
                    }
                }).
                           setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).
                           create();
            case DIALOG_GETTING_TRACK_INFO:
                dialog = new ProgressDialog(Audio591482.this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(final DialogInterface dialogInterface) {
                        // A cancel after the lookup has already finished finds infoTask null and
                        // changes nothing.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;

                            pendingItem = null;

                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Places the share action on the toolbar or removes it, and keeps or removes the refresh item
     * depending on needRefreshAction. A spinner deferred by startRefreshAnimation starts once the
     * item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Items that set result to false are passed on to the superclass as well, which is how the two
     * shuffle items end up there after changing the mode.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(Audio591482.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.refresh:
                // Saves the scroll row first so refreshPlaylistView can restore it after the
                // expansion.
                saveListState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                result = true;
                break;
            case R.id.share:
                String shareMsg = "";
                // Prefers the service's now-playing text and shareable uri; without a playing
                // track, the playlist's current item is described instead.
                if (audioService != null && audioService.hasTrack()) {
                    final String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 &&
                        !nowPlayingText.equals(getString(R.string.no_track))) {
                        shareMsg = getString(R.string.listening_to,
                                             nowPlayingText);
                    }
                    final AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrlShareable()) {
                        if (shareMsg.length() > 0) {
                            shareMsg = shareMsg + " ";
                        }
                        shareMsg = shareMsg + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareMsg = describeItem(playlist.getCurrentItem());
                }

                // An empty message is replaced by listening_to with the display name resolved from
                // themeColor.
                if (shareMsg.length() == 0) {
                    shareMsg = getString(R.string.listening_to,
                        ColorResolver.getDisplayName(this, themeColor));
                }

                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareMsg);

                startActivity(shareIntent);

                result = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            // Repeat items do nothing and fall through to the superclass when no playlist exists.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                } else {
                    result = false;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    final Intent serviceIntent = new Intent(audioService.getStopAction(), null, Audio591482.this, audioService.getClass());
                    startService(serviceIntent);
                }
                result = true;
                break;
            default:
                result = false;
                break;
        }
        if (!result) {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes; repeat defaults
     * to the off item for OFF and any unknown mode.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            final SubMenu shuffleModeSubmenu = shuffleModeMenuItem.getSubMenu();
            if (shuffleModeSubmenu != null) {
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                                         ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                shuffleModeMenuItem = shuffleModeSubmenu.findItem(id);
                if (shuffleModeMenuItem != null) {
                    shuffleModeMenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            final SubMenu repeatModeSubmenu = repeatModeMenuItem.getSubMenu();
            if (repeatModeSubmenu != null) {
                int id = R.id.repeat_mode_off;

                final Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                repeatModeMenuItem = repeatModeSubmenu.findItem(id);
                if (repeatModeMenuItem != null) {
                    repeatModeMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Delegates to the shared helper with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    /**
     * Negative indexes, which the adapter can report for no position, are ignored.
     */
    @Override
    public final void onItemClick(final int index) {
        if (index < 0) {
            return;
        }

        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item id is the row index so onContextItemSelected can find the track again. The
     * ringtone entry appears only on devices with a phone radio, and no entries at all are added
     * for an invalid row.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }

        final AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(CONTEXT_GROUP_TRACK, index, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled) {
            if (hasPhone()) {
                menu.add(CONTEXT_GROUP_RINGTONE, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
        }
        if (notificationEnabled) {
            menu.add(CONTEXT_GROUP_NOTIFICATION, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(CONTEXT_GROUP_ALARM, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(CONTEXT_GROUP_SHARE, index, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /**
     * Recovers the row from the item id and dispatches on the group. Sound entries first make sure
     * WRITE_SETTINGS is granted and then go through the storage-permission check; the info entry
     * stores the item and opens the progress dialog, whose onPrepareDialog starts the lookup.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int index = item.getItemId();

        if (index != -1) {
            if (item.getGroupId() == CONTEXT_GROUP_TRACK) {
                if (playlist != null) {
                    final AudioItem currentItem = playlist.getItem(index);
                    if (currentItem != null) {
                        pendingItem = currentItem;

                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;
            }

            switch (item.getGroupId()) {
                case CONTEXT_GROUP_RINGTONE:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(CONTEXT_GROUP_RINGTONE, index);
                        } else {
                            requestWriteSettingsPermission(CONTEXT_GROUP_RINGTONE, index);
                        }
                    }
                    break;
                case CONTEXT_GROUP_NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(CONTEXT_GROUP_NOTIFICATION, index);
                        } else {
                            requestWriteSettingsPermission(CONTEXT_GROUP_NOTIFICATION, index);
                        }
                    }
                    break;
                case CONTEXT_GROUP_ALARM:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(CONTEXT_GROUP_ALARM, index);
                        } else {
                            requestWriteSettingsPermission(CONTEXT_GROUP_ALARM, index);
                        }
                    }
                    break;
                case CONTEXT_GROUP_SHARE:
                    if (shareEnabled) {
                        Intent shareIntent = null;

                        if (playlist != null) {
                            final AudioItem currentItem = playlist.getItem(index);
                            if (currentItem != null) {
                                String itemDescription = describeItem(currentItem);
                                // describeItem wraps its text in listening_to, so this fallback
                                // covers only an empty result.
                                if (itemDescription.length() == 0) {
                                    itemDescription = getString(R.string.listening_to, ColorResolver.getDisplayName(this, themeColor));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, itemDescription);
                            } else {
                                Toast.makeText(Audio591482.this,
                                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio591482.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                default:
                    // Cache and player actions; an unknown group goes to the superclass.
                    switch (item.getGroupId()) {
                        case CONTEXT_GROUP_TRACK_DOWNLOAD:
                            if (playlist != null) {
                                final AudioItem currentItem = playlist.getItem(index);
                                // Only cacheable, non-live items are downloaded, through the bound
                                // service when there is one or by starting the service with the
                                // uri.
                                if (currentItem != null && currentItem.isCacheable() && !currentItem.source.isLive()) {
                                    if (cacheService == null) {
                                        final Intent serviceIntent = new Intent("com.zenritec.ringtone.dj.gagak.salahapaaku.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        serviceIntent.putExtra("com.zenritec.ringtone.dj.gagak.salahapaaku.extra.FROM_URI", currentItem.uri);
                                        serviceIntent.putExtra("com.zenritec.ringtone.dj.gagak.salahapaaku.extra.AUTOPLAY", false);
                                        startService(serviceIntent);
                                    } else {
                                        cacheService.enqueueDownload(currentItem.uri);
                                    }
                                }
                            }
                            break;
                        case CONTEXT_GROUP_TRACK_DOWNLOAD_CANCEL:
                            if (playlist != null) {
                                if (cacheService != null) {
                                    final AudioItem currentItem = playlist.getItem(index);
                                    if (currentItem != null) {
                                        cacheService.cancelDownload(currentItem.uri);
                                    }
                                }
                            }
                            break;
                        case CONTEXT_GROUP_TRACK_DOWNLOAD_AUTOPLAY:
                        case CONTEXT_GROUP_TRACK_PLAY:
                            playTrack(index);

                            getEventName();
                            getActivityTitleForAnalytics();
                            break;
                        case CONTEXT_GROUP_TRACK_DELETE:
                            if (playlist != null) {
                                final AudioItem currentItem = playlist.getItem(index);
                                if (currentItem != null) {
                                    if (cacheService == null) {
                                        final Intent serviceIntent = new Intent("com.zenritec.ringtone.dj.gagak.salahapaaku.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                        serviceIntent.putExtra("com.zenritec.ringtone.dj.gagak.salahapaaku.extra.FROM_URI", currentItem.uri);
                                        startService(serviceIntent);
                                    } else {
                                        cacheService.deleteCachedFile(currentItem.uri);
                                    }
                                }
                            }
                            break;
                        // Downloads the track and plays it afterwards. An autoplay PendingIntent
                        // carries index, player type, playlist id, manager prefix and title, plus
                        // a second PendingIntent that reloads the stored playlist; each gets its
                        // own request id from PendingIdGenerator so neither replaces the other.
                        case CONTEXT_GROUP_TRACK_LOAD_AND_PLAY: {
                            if (playlist != null) {
                                final AudioItem currentItem = playlist.getItem(index);
                                if (currentItem != null && currentItem.isCacheable() &&
                                    !currentItem.source.isLive()) {
                                    final int intentRequest = PendingIdGenerator.next();
                                    final Playlist currentList = playlist;
                                    final String title = currentItem.title;

                                    final Intent autoplayIntent = new Intent("com.zenritec.ringtone.dj.gagak.salahapaaku.audio.action.PLAY",
                                        null, this, AudioService.class);
                                    autoplayIntent.putExtra("com.zenritec.ringtone.dj.gagak.salahapaaku.extra.TRACK_INDEX", index);
                                    autoplayIntent.putExtra("com.zenritec.ringtone.dj.gagak.salahapaaku.extra.PLAYER_TYPE", 0);

                                    if (currentList != null) {
                                        autoplayIntent.putExtra("com.zenritec.ringtone.dj.gagak.salahapaaku.extra.PLAYLIST_ID", currentList.id);
                                    }
                                    autoplayIntent.putExtra("com.zenritec.ringtone.dj.gagak.salahapaaku.extra.PLAYLIST_MANAGER_PREFIX", Audio591482_PlaylistManager.getActionPrefix());

                                    if (title != null && !title.isEmpty()) {
                                        autoplayIntent.putExtra("com.zenritec.ringtone.dj.gagak.salahapaaku.extra.TITLE", title);
                                    }

                                    final Intent playlistLoaderIntent = Audio591482_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                                    final PendingIntent loadPendingIntent =
                                        PendingIntent.getService(this, PendingIdGenerator.next(), playlistLoaderIntent, PendingIntent.FLAG_IMMUTABLE);
                                    autoplayIntent.putExtra("com.zenritec.ringtone.dj.gagak.salahapaaku.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                                    final PendingIntent autoplayPendingIntent =
                                        PendingIntent.getService(this, intentRequest, autoplayIntent, PendingIntent.FLAG_IMMUTABLE);

                                    // The pending intent goes to the bound cache service, or with
                                    // AUTOPLAY set to a freshly started one; a null pending intent
                                    // shows an error toast instead.
                                    if (autoplayPendingIntent != null) {
                                        if (cacheService != null) {
                                            cacheService.startDownload(currentItem.uri, false, true, autoplayPendingIntent);
                                        } else {
                                            final Intent downloaderIntent = new Intent("com.zenritec.ringtone.dj.gagak.salahapaaku.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                            downloaderIntent.putExtra("com.zenritec.ringtone.dj.gagak.salahapaaku.extra.FROM_URI", currentItem.uri);
                                            downloaderIntent.putExtra("com.zenritec.ringtone.dj.gagak.salahapaaku.extra.AUTOPLAY", true);
                                            downloaderIntent.putExtra("com.zenritec.ringtone.dj.gagak.salahapaaku.extra.AUTOPLAY_INTENT", autoplayPendingIntent);
                                            startService(downloaderIntent);
                                        }

                                        getEventName();
                                        getActivityTitleForAnalytics();
                                    } else {
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                            break;
                        }
                        // Pause and stop act only when the service is on this list and the row is
                        // its current track.
                        case CONTEXT_GROUP_TRACK_PAUSE:
                            if (audioService != null) {
                                if (playlist != null && playlist.matches(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(index)) {
                                    audioService.retryCount = 0;
                                    audioService.setAutoPlay(false);

                                    final Intent serviceIntent = new Intent(audioService.getPauseAction(), null, Audio591482.this, audioService.getClass());
                                    startService(serviceIntent);
                                }
                            }
                            break;
                        case CONTEXT_GROUP_TRACK_STOP:
                            if (audioService != null) {
                                if (playlist != null && playlist.matches(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(index)) {
                                    audioService.retryCount = 0;
                                    audioService.setAutoPlay(false);

                                    final Intent serviceIntent = new Intent(audioService.getStopAction(), null, Audio591482.this, audioService.getClass());
                                    startService(serviceIntent);
                                }
                            }
                            break;
                        // Rewinds the row. The current track is sought to 0 in the service, and
                        // the stored cache value for the uri is set to 0 when the cache service is
                        // bound; the list is redrawn whenever a value was written.
                        case CONTEXT_GROUP_TRACK_TOP:
                            if (audioService != null) {
                                if (playlist != null) {
                                    boolean setCache = false;
                                    final boolean isCurrentTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                                    if (isCurrentTrack) {
                                        audioService.retryCount = 0;
                                        audioService.setAutoPlay(false);

                                        audioService.seekTo(0);

                                        if (cacheService != null) {
                                            cacheService.setCacheValue(playlist.getUri(index), 0);
                                        }

                                        setCache = true;
                                    } else if (cacheService != null) {
                                        cacheService.setCacheValue(playlist.getUri(index), 0);

                                        setCache = true;
                                    }
                                    if (setCache) {
                                        final RecyclerView.Adapter adapter = playlistView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                        }
                                    }
                                }
                            }
                            break;
                        default:
                            return super.onContextItemSelected(item);
                    }
                    break;
            }
        } else {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The request code is the context group saved in setRingtoneWithPermission, and the row is
     * taken from pendingItemPosition. A denial does nothing, and the pending values are cleared
     * after every result.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case CONTEXT_GROUP_RINGTONE:
                if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setItemAsSound(pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case CONTEXT_GROUP_NOTIFICATION:
                if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setItemAsSound(pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case CONTEXT_GROUP_ALARM:
                if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setItemAsSound(pendingItemPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemPosition = -1;
    }

    /**
     * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE counts as none.
     */
    private boolean hasPhone() {
        final TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Looks up the cached path for the key and checks that a file exists there.
     */
    private boolean hasCachedFile(final String key) {
        // Requires a bound cache service and a non-empty key.
        return cacheService != null && key != null && key.length() > 0 &&
               new File(cacheService.getCachedPath(key)).exists();
    }

    @Override
    public void onClick(final View view) {
        if (view != null) {
            switch (view.getId()) {
                // Play hands the list to the service and plays its current index, or index 0 when
                // there is no playlist.
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;

                        final Intent serviceIntent = new Intent(audioService.getPlayAction(), null, Audio591482.this, audioService.getClass());
                        serviceIntent.putExtra("com.zenritec.ringtone.dj.gagak.salahapaaku.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                        serviceIntent.putExtra("com.zenritec.ringtone.dj.gagak.salahapaaku.extra.PLAYER_TYPE", 0);
                        startService(serviceIntent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        final Intent serviceIntent = new Intent(audioService.getPauseAction(), null, Audio591482.this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        final Intent serviceIntent = new Intent(audioService.getStopAction(), null, Audio591482.this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;
                case R.id.prev:
                    // When the service is on this list the service moves; otherwise only the local
                    // selection moves and the rows are redrawn, with nothing played.
                    if (isPlayingCurrentPlaylist()) {
                        final Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, Audio591482.this, audioService.getClass());
                        startService(serviceIntent);
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(Audio591482.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        final Intent serviceIntent = new Intent(audioService.getNextAction(), null, Audio591482.this, audioService.getClass());
                        startService(serviceIntent);
                    } else {
                        if (playlist != null) {
                            playlist.advance(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(Audio591482.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.indicator_shuffle:
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                // Tapping the repeat icon cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with
                // a toast for each.
                case R.id.indicator_repeat:
                    final Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ANALYTICS_NAME;
    }

    /**
     * Evaluates to "audio_event".
     */
    private static String getEventName() {
        return ANALYTICS_NAME.toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its label for toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(final int type) {
        final int labelResId;

        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                labelResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelResId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                labelResId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(labelResId);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Brings the cache state of the playlist's items in line with the
     * cached files and the player state.
     */
    final class CacheSyncTask extends AsyncTask<Void, Object, Object>
    {
        /**
         * Set by refreshPlaylistView before execute; the pass reads the owner's playlist and both
         * services from the background thread.
         */
        Audio591482 owner;

        /**
         * Needs both the playlist and the cache service, otherwise it reports no change. It walks
         * every item, brings the cache service's entries in line with files on disk and with the
         * player, and stops early on cancel. Example: an unpinned DOWNLOADED entry whose file is
         * gone, or with cache sync off, is reset to NONE and the list is redrawn.
         */
        @Override
        protected Object doInBackground(final Void... unused) {
            boolean changedPlaylist = false;
            if (owner.playlist != null && owner.cacheService != null) {
                final boolean doCacheSync =
                    NetworkPrefs.isCacheEnabled();

                final boolean doCacheDownload =
                    NetworkPrefs.isQueueEnabled();

                if (owner.audioService != null) {
                    // Only when the service is on this list is its current item compared against;
                    // otherwise AudioItem.empty() stands in for the current item.
                    final boolean playingCurrentList = owner.playlist.matches(owner.audioService.getPlaylist());

                    final AudioItem currentItem;
                    if (playingCurrentList) {
                        currentItem = owner.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    final int itemCount = owner.playlist.size();

                    for (int trackIndex = 0; trackIndex < itemCount && !isCancelled(); ++trackIndex) {
                        final AudioItem playlistItem = owner.playlist.getItem(trackIndex);

                        if (playlistItem != null) {
                            final String uri = playlistItem.uri;

                            final boolean isCurrentItem = playlistItem.isSameAs(currentItem);

                            if (owner.cacheService.hasEntry(uri)) {
                                final CacheItem cacheItem = owner.cacheService.getCacheItem(uri);

                                // A pinned entry stays pinned only when sync is on and its file
                                // exists. A DOWNLOADED entry is pinned under the same condition
                                // and otherwise reset to NONE.
                                if (cacheItem.pinned) {
                                    if (!(doCacheSync && owner.hasCachedFile(cacheItem.key))) {
                                        owner.cacheService.setCacheFlag(uri, false);

                                        changedPlaylist = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (doCacheSync && owner.hasCachedFile(cacheItem.key)) {
                                        owner.cacheService.setCacheFlag(uri, true);
                                    } else {
                                        owner.cacheService.setCacheState(uri, CacheItem.CacheState.NONE);
                                    }

                                    changedPlaylist = true;
                                }

                                final CacheItem.CacheState cacheState = cacheItem.state;

                                // When queueing is enabled, queued cacheable non-live items are
                                // sent to the download queue again.
                                if (doCacheDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                        // if queued then try again, maybe successful this time
                                    if (playlistItem.isCacheable() && !playlistItem.source.isLive()) {
                                        owner.cacheService.enqueueDownload(playlistItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                            cacheState == CacheItem.CacheState.STREAMING) &&
                                           !(playingCurrentList && isCurrentItem)) {
                                        // if currently streaming and not playing this track, set to
                                        // STOPPED since it won't be finished streaming
                                    owner.cacheService.setCacheState(uri, CacheItem.CacheState.STOPPED);

                                    changedPlaylist = true;
                                }
                            }

                            // The service's current track gets STREAMING or PLAYING while playing
                            // and PAUSED while paused.
                            if (playingCurrentList && isCurrentItem) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setCacheState(uri,
                                                                         CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.cacheService.setCacheState(uri,
                                                                 CacheItem.CacheState.PLAYING);
                                    }

                                    changedPlaylist = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setCacheState(uri,
                                                                     CacheItem.CacheState.PAUSED);

                                    changedPlaylist = true;
                                }
                            }
                        }
                    }
                } else {
                    // No service bound: only the pin and DOWNLOADED rules apply, and entries that
                    // need no change are skipped with continue.
                    final int itemCount = owner.playlist.size();

                    for (int trackIndex = 0; trackIndex < itemCount && !isCancelled(); ++trackIndex) {
                        final AudioItem playlistItem = owner.playlist.getItem(trackIndex);

                        if (playlistItem != null) {
                            final String uri = playlistItem.uri;
                            if (owner.cacheService.hasEntry(uri)) {
                                final CacheItem cacheItem = owner.cacheService.getCacheItem(uri);

                                if (cacheItem.pinned) {
                                    if (doCacheSync && owner.hasCachedFile(cacheItem.key)) {
                                        continue;
                                    }
                                    owner.cacheService.setCacheFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (doCacheSync && owner.hasCachedFile(cacheItem.key)) {
                                        owner.cacheService.setCacheFlag(uri, true);
                                    } else {
                                        owner.cacheService.setCacheState(uri, CacheItem.CacheState.NONE);
                                    }
                                }

                                changedPlaylist = true;
                            }
                        }
                    }
                }
            }

            return changedPlaylist;
        }

        /**
         * Redraws the rows only when something changed and the pass was not cancelled.
         */
        @Override
        protected void onPostExecute(final Object changedPlaylistObject) {
            final Boolean changedPlaylist = (Boolean)changedPlaylistObject;
            if (!isCancelled() && changedPlaylist && owner.playlistView != null) {
                final RecyclerView.Adapter adapter = owner.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

}
