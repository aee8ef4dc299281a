/*
 * Shows a fixed set of audio tracks as a list with transport controls, plays them through a bound
 * AudioService and mirrors per-track cache state from a bound AudioCacheService. onCreate builds
 * the Playlist from resource arrays or asks Audio591483_PlaylistManager to load or expand it, and
 * that answer returns as a local broadcast. onStart binds both services and registers four
 * receivers; onStop saves, unbinds and unregisters. The activity's list and the service's list are
 * reconciled in onServiceConnected and syncPlaylistWithService. Shuffle and repeat modes persist
 * in SharedPreferences, and setting a sound passes a write-settings step, then a
 * storage-permission step, carried in pendingRequestCode and pendingTrackIndex.
 */
package com.zenritec.ringtone.dj.gagak.salahapaaku;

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
 * Serves as click listener for the transport buttons and mode indicators, and as row-click and
 * context-menu listener for the PlaylistAdapter it installs in refreshAdapter.
 */
public class Audio591483 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Set as the name of every Playlist this screen builds, both from resources in onCreate and as
     * the header handed to the manager in expandPlaylist.
     */
    private static final String PLAYLIST_ID = "Audio591483/playlist_4";
    /**
     * The file name the playlist manager is told to load from, save to and rebuild into;
     * loadPlaylist, expandPlaylist, savePlaylist and the download-and-play reload intent all pass
     * this same name.
     */
    private static final String PLAYLIST_SAVE_FILENAME = "Audio591483_playlist.json";
    /**
     * Handed to the cache service's queueMerge as soon as that service connects.
     */
    private static final String PLAYLIST_CACHE_FILENAME = "Audio591483_cache.dat";

    /**
     * Ids for the managed-dialog API: onCreateDialog builds each dialog once, and onPrepareDialog
     * runs every time showDialog opens it, which is where the track-info lookup actually starts.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    /**
     * Context-menu group ids; onContextItemSelected switches on the group and reads the track
     * index from the item id. onCreateItemContextMenu here adds rows only in the info, ringtone,
     * notification, alarm and share groups, while the other groups are still handled when a menu
     * item carries them.
     */
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_GROUP_PLAY = 14;
    private static final int CONTEXT_MENU_GROUP_PLAY_ALT = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_RESET_POSITION = 18;
    private static final int CONTEXT_MENU_GROUP_DELETE = 19;
    /**
     * The three request codes reuse the group values, so one number names the sound type from the
     * menu click through the permission request to onRequestPermissionsResult; for example,
     * ringtone is 1 all the way and ends in RingtoneManager.TYPE_RINGTONE.
     */
    private static final int RINGTONE_REQUEST_CODE = CONTEXT_MENU_GROUP_RINGTONE;
    private static final int NOTIFICATION_REQUEST_CODE = CONTEXT_MENU_GROUP_NOTIFICATION;
    private static final int ALARM_REQUEST_CODE = CONTEXT_MENU_GROUP_ALARM;
    /**
     * Kept apart from the values 1 to 3 so onActivityResult can tell a return from the system
     * write-settings screen from anything else.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * Holds only the shuffle and repeat modes; the list scroll row and playback fields written by
     * saveListState go to the activity's own getPreferences file instead.
     */
    private static final String PREFS_NAME = "com.zenritec.ringtone.dj.gagak.salahapaaku.AudioActivity";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_SONG = "currentTrack";
    private static final String PREF_LIST_INDEX = "listIndex";

    private static boolean initialStart = true;
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    private int accentColor;
    private String statusText;
    /**
     * Set when the audio service connects and cleared in onDestroy; until then it is null, so
     * every use checks it first.
     */
    private AudioService playerService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * The most recent CacheSyncTask, started by each refreshAdapter call and cancelled in onStop.
     */
    private CacheSyncTask cacheTask;
    private View trackInfoView;
    /**
     * The track-info fields hold what the info dialog shows. fillTrackInfo writes them,
     * updateTrackInfoViews puts them on screen, and onSaveInstanceState and onCreate carry them
     * across recreation so a reopened dialog shows the same text at the same scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while a track-info lookup is in progress. It is saved as a parcelable, and onCreate
     * treats a restored value as a lookup still pending.
     */
    AudioItem pendingItem;
    /**
     * The running lookup task, cancelled from the progress dialog's cancel listener and in
     * onDestroy.
     */
    ItemInfoTask infoTask;
    /**
     * The uri compared by hasNewHtml before a live stream's stats are fetched; volatile so a write
     * made on another thread is visible to the main thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the list comes from the playlist manager rather than straight from resources; it
     * decides whether onStop saves, onRestart reloads and the refresh action is offered.
     */
    private boolean playlistExpandable;
    /**
     * Set on a fresh start that did not come from a notification, and consumed once, by whichever
     * of onServiceConnected or refreshAdapter first has both a list and a service.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView trackList;
    protected LinearLayoutManager listLayoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh spinner request that arrived before the options menu existed;
     * onCreateOptionsMenu replays it.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is open; OK and cancel clear it, and onPrepareDialog fills
     * the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist; onServiceConnected may replace it with the service's own instance
     * when the two match.
     */
    private Playlist playlist;
    private CacheLoader cacheLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet resolved; onCreate resolves it through ColorResolver, and the share text
     * falls back on its display name.
     */
    int themeColor = -1;
    /**
     * The sound type and track waiting on a permission answer; -1 in both means nothing is
     * pending. The paths that end the chain, granted or refused, reset both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, its text replaced before each show.
     */
    private Toast toast = null;
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound turns true only in onServiceConnected, while bindRequested marks a bind already
     * issued; onStart tests both so a second bind is not made while the first is still connecting,
     * and onStop unbinds if either is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean showRingtoneAction = true;
    private boolean showNotificationAction = true;
    private boolean showAlarmAction = true;
    private boolean showShareAction = true;
    private boolean showShareMenu = true;
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity, so posted work runs on the main thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index passed in the launching intent's AutoPlayTrack extra on a fresh start; -1 means
     * none. Like autoPlayPending it is consumed once.
     */
    private int autoPlayIndex = -1;

    /**
     * Connection for the playback service, used by both the bind in onStart and the one in
     * playTrack.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service; get() may yield null, which is why
            // the checks below test playerService again.
            playerService = (AudioService) ((ServiceBinder) binder).service.get();
            serviceBound = true;
            // Refreshes seek bar, times and buttons as soon as the service is reachable.
            updatePlayerState();

            // A service paused on this list resumes the blinking time display that marks the
            // paused state.
            if (playerService != null && isCurrentPlaylistPlaying()
                    && playerService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinker();
            }

            // When the service already holds a matching list, the activity adopts the service's
            // instance so index and playback-state changes are seen by both; when the service
            // holds no list or an empty one, the activity's list is handed over instead. Both
            // paths reset the retry count and turn auto-play off.
            if (playlist != null && playerService != null) {
                Playlist servicePlaylist = playerService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        playerService.retryCount = 0;
                        playerService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    playerService.setPlaylist(playlist);
                    playerService.retryCount = 0;
                    playerService.setAutoPlay(false);
                }

                // Auto-play waits for the binding, because playTrack needs the service. An
                // explicit track index takes precedence over the generic start-from-the-top
                // request. Both are cleared so a later reconnect does not start playback a second
                // time. A playing service, or one paused on this list, is not interrupted.
                boolean mayStart = playerService.isIdle()
                        || (playerService.isPaused() && !playlist.matches(servicePlaylist));
                if (autoPlayIndex >= 0) {
                    if (mayStart) {
                        playTrack(autoPlayIndex);
                    }
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (mayStart) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }

            // Indicators are redrawn last, after the list and service are settled, from the
            // resolved modes.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; a later playTrack sees it false and binds again.
            serviceBound = false;
        }
    };

    /**
     * Connection for the cache service, bound and unbound on each start and stop.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
            cacheBound = true;
            // Sets the cache service's current file, then queues this screen's cache file name
            // with queueMerge.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.queueMerge(PLAYLIST_CACHE_FILENAME);
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // cacheLoader is dropped together with the connection.
            cacheLoader = null;
        }
    };

    /**
     * Each run flips the current-time text between visible and invisible; Blinker decides when
     * runs happen, and stopBlinking leaves the view visible.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible
                        ? View.VISIBLE
                        : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position once a second while playing. It posts itself again only while
     * isPlaying is true, so a pause or stop ends the polling; updatePlayerState and the Playing
     * broadcast start it again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (playerService != null) {
                if (seekBar != null) {
                    int position = playerService.getPosition();

                    // -1 from getPosition means no position is known, and the text shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (playerService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one item: the title followed by whichever of artist, album and
     * year are non-empty, in brackets and comma-separated, then the uri if the item allows sharing
     * it. For example, title T, artist A, no album, year Y gives "T (A, Y)"; album B alone gives
     * "T (B)". With no title the uri is used alone. The result is always passed through the
     * listening_to string, even when the item is null.
     */
    private String describeItem(AudioItem item) {
        String info = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtistInfo = (artist != null && artist.length() > 0);
                boolean hasAlbumInfo = (album != null && album.length() > 0);
                boolean hasYearInfo = (year != null && year.length() > 0);

                if (hasArtistInfo || hasAlbumInfo || hasYearInfo) {
                    info = title + " (";

                    if (hasArtistInfo) {
                        info += artist;

                        if (hasAlbumInfo) {
                            info += ", " + album;
                        }

                        if (hasYearInfo) {
                            info += ", " + year;
                        }
                    }
                    else {
                        if (hasAlbumInfo) {
                            info += album;

                            if (hasYearInfo) {
                                info += ", " + year;
                            }
                        }
                        else if (hasYearInfo) {
                            info += year;
                        }
                    }

                    info += ")";
                } else {
                    info = title;
                }

                if (item.isUrlShareable()) {
                    if (info.length() > 0) {
                        info += " ";
                    }

                    info += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                info = item.uri;
            }
        }

        return getString(R.string.listening_to, info);
    }

    /**
     * Step two of setting a sound. The pending request is stored first so the dialog and
     * permission callbacks can read it later. Without storage permission it either explains with a
     * dialog before asking or asks straight away, and the answer arrives in
     * onRequestPermissionsResult under the same request code. With the permission granted, it
     * dispatches at once by request code and clears the pending state; an unknown code does
     * nothing but clear.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Reads the field rather than the parameter, since this runs
                                // later, when the user presses OK.
                                ActivityCompat.requestPermissions(Audio591483.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        pendingRequestCode);
                                break;

                            // Negative, and any other button, abandons the request.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                };

                // Back or a touch outside the dialog abandons the request too.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showPermissionDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case RINGTONE_REQUEST_CODE:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case NOTIFICATION_REQUEST_CODE:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case ALARM_REQUEST_CODE:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved list file, passing an age limit in
     * milliseconds. The outcome comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
     * PlaylistManagerReceiver, and the latter leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.zenritec.ringtone.dj.gagak.salahapaaku.Audio591483.PlaylistManager.action.LOAD",
                null,
                this,
                Audio591483_PlaylistManager.class);
        intent.putExtra("com.zenritec.ringtone.dj.gagak.salahapaaku.PlaylistManager.extra.FILENAME",
                PLAYLIST_SAVE_FILENAME);
        intent.putExtra("com.zenritec.ringtone.dj.gagak.salahapaaku.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(intent);
    }

    /**
     * Fills the dialog fields from an item and its listener stats. With real stats, a non-empty
     * stats description is appended to the title after a blank line, and a five-line block lists
     * online status, current and unique listeners, peak, maximum and bitrate. Without stats that
     * block is empty. Artist, album and year are always set to empty, so updateTrackInfoViews
     * hides those rows.
     */
    private void fillTrackInfo(AudioItem item, ListenerStats stats) {
        String shoutcast;

        // The value from ListenerStats.empty() counts as no stats, the same as null.
        if (stats != null && stats != ListenerStats.empty()) {
            String lineSeparator = System.getProperty("line.separator");

            if (stats.getDescription().length() > 0) {
                trackInfoTitle = item.title +
                        lineSeparator + lineSeparator +
                        stats.getDescription();
            } else {
                trackInfoTitle = item.title;
            }

            shoutcast = getString(stats.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                    getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + lineSeparator +
                    getString(R.string.metadata_peak_listeners, stats.peakListeners) + lineSeparator +
                    getString(R.string.metadata_max_listeners, stats.maxListeners) + lineSeparator +
                    getString(R.string.metadata_bitrate, stats.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called with the lookup result. The request state is cleared at once, and the dialog work is
     * posted to the handler so it runs on the main thread after the current callback: the progress
     * dialog is removed, the fields filled, the scroll reset to the top and the info dialog shown.
     */
    void handleDownloadResult(final AudioItem item, final ListenerStats stats) {
        endTrackInfoRequest();

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_PROGRESS);
                    fillTrackInfo(item, stats);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * The lookup is over: a state save no longer restarts it and the progress dialog's cancel has
     * nothing left to cancel.
     */
    void endTrackInfoRequest() {
        infoTask = null;
        pendingItem = null;
    }

    /**
     * Newly fetched info is shown from its top.
     */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * The shuffle button's tint shows the mode: primary color when shuffling, secondary when
     * sequential or for any other mode.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton btn = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (btn != null) {
            int color;

            switch (mode) {
                case SEQUENTIAL:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;

                case SHUFFLE:
                    color = primaryColor;
                    break;

                default:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            btn.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to both the activity's list and the service's list, then persists it
     * and toasts when given a message. The activity's list is shuffled whenever SHUFFLE is chosen;
     * the service's list is shuffled only if there is no activity list or sharesShuffleOrder
     * returns false for it.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist playerPlaylist = null;

        if (playerService != null) {
            playerPlaylist = playerService.getPlaylist();
        }

        if (playerPlaylist != null) {
            playerPlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffle;

                if (playlist == null) {
                    shuffle = true;
                } else {
                    shuffle = !playerPlaylist.sharesShuffleOrder(playlist);
                }

                if (shuffle) {
                    playerPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        // The mode is stored by enum name and read back with valueOf, so renaming a ShuffleMode
        // constant makes a previously saved value throw IllegalArgumentException on the next read.
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                // commit writes before returning, so the getShuffleMode calls that follow see the
                // new mode.
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        // Menu paths pass null and so change the mode without a toast; the button path passes a
        // message.
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Icon and tint show the repeat mode: OFF uses the plain icon in the secondary color,
     * ONE_TRACK the repeat-one icon and ALL_TRACKS the plain icon, both in the primary color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (indicator != null) {
            int color;

            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Same flow as setShuffleMode without any reordering: the mode goes to the service, then to
     * the activity's list, then to the indicator and SharedPreferences, where it is stored by enum
     * name.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (playerService != null) {
            playerService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; the cancel
     * listener covers back and outside touches.
     */
    private void showPermissionDialog(String msg,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * The pause button replaces play only when playback is on and the service is on this screen's
     * list, so a track from another list playing leaves play visible here. Button views are found
     * on first use.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause;

        if (isPlaying && isCurrentPlaylistPlaying()) {
            showPause = true;
        } else {
            showPause = false;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Maps a cache key to its file through getCachedPath and checks that the file exists; false
     * without a bound cache service or with a null or empty key.
     */
    private boolean cachedFileExists(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getCachedPath(path)).exists();
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; with lastBadHtml null, any non-null
     * uri counts as new.
     */
    private boolean hasNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Step one of setting a sound when canWriteSettings is false. The pending request is stored,
     * and OK opens the system write-settings screen for this package with
     * WRITE_SETTINGS_REQUEST_CODE; onActivityResult then checks again and continues to the storage
     * step.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.zenritec.ringtone.dj.gagak.salahapaaku"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                listener,
                cancelListener);
    }

    /**
     * Hands a freshly loaded or expanded list to the service while keeping its place. If the
     * service's list equals the activity's current list, the new list just takes over its index.
     * If the service is on a list that does not match the new one, the method returns and the
     * service keeps its list. In both handed-over cases the new list also copies the service's
     * playback state.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (playerService != null && newPlaylist != null) {
            Playlist serviceList = playerService.getPlaylist();

            if (serviceList != null) {
                // Run before the isEqualTo and matches comparisons below.
                Playlist.prepareComparison();

                if (!serviceList.isEqualTo(playlist)) {
                    if (!serviceList.matches(newPlaylist)) {
                        return;
                    }

                    // The service list's own index is trusted only while the new list's item there
                    // is the one the service is playing. Otherwise the item is looked up in the new
                    // list, first as an item and then by its location. Example: a reordered list
                    // that still contains the track's path yields that path's new index.
                    int index = serviceList.getCurrentIndex();

                    if (index == -1 || !AudioItem.matches(newPlaylist.getItem(index), playerService.getCurrentItem())) {
                        AudioItem currentItem = playerService.getCurrentItem();

                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);

                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                } else {
                    newPlaylist.setCurrentIndex(serviceList.getCurrentIndex());
                }

                newPlaylist.playbackState = playerService.getPlaybackState();
            }

            // With no service list at all, the new list is handed over without any index or state
            // copied.
            playerService.setPlaylist(newPlaylist);
            playerService.retryCount = 0;
        }
    }

    /**
     * Empty or null messages show nothing.
     */
    private void showToast(String msg) {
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
     * Sets the primary and secondary control colors and tints the controls. -1 means derive the
     * primary color from the toolbar theme's text color, keeping the previous value if no toolbar
     * theme is set; any other value is used directly. The secondary color starts equal to the
     * primary and is replaced by the theme's secondary color when a theme exists. The mode
     * indicators get the secondary color here until updateShuffleIndicator and
     * updateRepeatIndicator recolor them.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

            if (themeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, themeId));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }

        secondaryColor = primaryColor;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

        if (themeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, themeId), primaryColor);
        }

        ImageView img = (ImageView) findViewById(R.id.play);

        if (img != null) {
            img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView) findViewById(R.id.pause);

        if (img != null) {
            img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView txt = (TextView) findViewById(R.id.track_title);

        if (txt != null) {
            txt.setTextColor(primaryColor);
        }

        txt = (TextView) findViewById(R.id.time_current);

        if (txt != null) {
            txt.setTextColor(primaryColor);
        }

        img = (ImageView) findViewById(R.id.prev);

        if (img != null) {
            img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView) findViewById(R.id.next);

        if (img != null) {
            img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView) findViewById(R.id.indicator_shuffle);

        if (img != null) {
            img.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView) findViewById(R.id.indicator_repeat);

        if (img != null) {
            img.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        txt = (TextView) findViewById(R.id.time_total);

        if (txt != null) {
            txt.setTextColor(primaryColor);
        }
    }

    /**
     * Final step of setting a sound. Checks run in order: external storage mounted, a list
     * present, a valid index, not a live stream, and for ringtones a phone radio; the first
     * failure shows a long toast and stops. Otherwise SetRingtoneService is started with the item,
     * the list's folder and the RingtoneManager type. For example, a device with phone type NONE
     * asking for TYPE_RINGTONE gets the unable_to_set_ringtone_on_wifi message, while notification
     * and alarm sounds still go ahead.
     */
    void setRingtoneFromItem(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;

                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }

                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasCellularNetwork() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);

                    intent.putExtra("com.zenritec.ringtone.dj.gagak.salahapaaku.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.zenritec.ringtone.dj.gagak.salahapaaku.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.zenritec.ringtone.dj.gagak.salahapaaku.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }

                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Starts a track by list index. The list's index is set first so the list handed to the
     * service already points at it. The item comes from the adapter, so without an adapter, an
     * item or a service nothing is played.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        AudioItem item;

        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        } else {
            item = null;
        }

        if (item != null && playerService != null) {
            playerService.setPlaylist(playlist);
            playerService.retryCount = 0;
            playerService.setAutoPlay(false);

            Intent intent = new Intent(playerService.getPlayAction(),
                    null,
                    this,
                    playerService.getClass());

            intent.putExtra("com.zenritec.ringtone.dj.gagak.salahapaaku.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes the next updatePlayerState treat the title as
            // unset and replace it with the new track's now-playing text.
            trackTitleView = null;

            // If the service is not bound, it binds with the same intent and leaves the refresh to
            // onServiceConnected, which calls updatePlayerState.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updatePlayerState();
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Yields "audio_event".
     */
    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Display name for a RingtoneManager type; any type other than ringtone, notification or alarm
     * throws IllegalArgumentException, and the callers here pass only those three.
     */
    private String ringtoneTypeName(int type) {
        int rid;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                rid = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                rid = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                rid = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(rid);
    }

    /**
     * statusText is updated even when the view is missing, because it is saved across recreation
     * and compared with the no_track string by updatePlayerState and AudioServiceReceiver.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Asks the playlist manager to rebuild the list from the resource arrays and save it
     * afterwards. A header list built with this screen's name, id, folder mode and resolved modes
     * is put in the manager's static slot before the intent goes out. The spinner shown here is
     * hidden when PLAYLIST_EXPANDED, or an ERROR carrying ERROR_EXPANDING, reaches
     * PlaylistManagerReceiver.
     */
    void expandPlaylist() {
        Intent intent = new Intent("com.zenritec.ringtone.dj.gagak.salahapaaku.Audio591483.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio591483_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.name = PLAYLIST_ID;
        builder.folderMode = Playlist.FolderMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();

        Audio591483_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.zenritec.ringtone.dj.gagak.salahapaaku.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio591483_track_files);
        intent.putExtra("com.zenritec.ringtone.dj.gagak.salahapaaku.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio591483_track_titles);
        intent.putExtra("com.zenritec.ringtone.dj.gagak.salahapaaku.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio591483_track_descriptions);
        intent.putExtra("com.zenritec.ringtone.dj.gagak.salahapaaku.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio591483_track_types);
        intent.putExtra("com.zenritec.ringtone.dj.gagak.salahapaaku.PlaylistManager.extra.FILENAME",
                PLAYLIST_SAVE_FILENAME);
        intent.putExtra("com.zenritec.ringtone.dj.gagak.salahapaaku.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Installs the activity's list in the RecyclerView, creating the adapter on first call and
     * swapping the list afterwards, then restores the saved scroll row and starts a new
     * CacheSyncTask. It finally runs the same one-time auto-play step as onServiceConnected;
     * without a list or a service it returns early and leaves the request for the service
     * connection to handle.
     */
    void refreshAdapter() {
        if (trackList == null) {
            return;
        }

        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio591483));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll is restored after the list is set, since the saved row position refers to the
        // rows now shown.
        restoreListScroll();
        cacheTask = new CacheSyncTask();
        cacheTask.activity = this;
        cacheTask.execute();

        boolean onSameList;

        if (playlist == null || playerService == null) {
            return;
        } else if (autoPlayIndex >= 0) {
            onSameList = playlist.matches(playerService.getPlaylist());

            if (playerService.isIdle() || (playerService.isPaused() && !onSameList)) {
                playTrack(autoPlayIndex);
            }

            autoPlayIndex = -1;
        } else if (autoPlayPending) {
            onSameList = playlist.matches(playerService.getPlaylist());

            if (playerService.isIdle() || (playerService.isPaused() && !onSameList)) {
                playTrack(0);
            }
        } else {
            return;
        }

        // Reached only after one of the two auto-play branches, which both count as consuming the
        // request.
        autoPlayPending = false;
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The saved preference comes first. readSavedRepeatMode returns OFF when nothing is stored, so
     * the fallbacks to the list, the service and OFF run only if getPrefs returns null.
     * getShuffleMode follows the same pattern with SEQUENTIAL.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = readSavedRepeatMode();

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (playerService != null) {
                repeatMode = playerService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = readSavedShuffleMode();

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (playerService != null) {
                shuffleMode = playerService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Reads the stored name, defaulting to OFF; valueOf throws IllegalArgumentException for a name
     * that is not a RepeatMode constant.
     */
    private Playlist.RepeatMode readSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode;

        if (prefs != null) {
            String modeString = prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeString);
        } else {
            mode = null;
        }

        return mode;
    }

    private Playlist.ShuffleMode readSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode;

        if (prefs != null) {
            String modeString = prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeString);
        } else {
            mode = null;
        }

        return mode;
    }

    /**
     * Scrolls to the row saved by saveListState, row 0 if none was saved.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            int currentIndex = prefs.getInt(PREF_LIST_INDEX, 0);

            if (listLayoutManager != null) {
                listLayoutManager.scrollToPosition(currentIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible, and, when a list
     * exists, its playback state name and current index, all in the activity's getPreferences
     * file.
     */
    private void saveListState() {
        if (listLayoutManager == null) {
            return;
        }

        int currentIndex = listLayoutManager.findFirstCompletelyVisibleItemPosition();

        if (currentIndex == RecyclerView.NO_POSITION) {
            currentIndex = 0;
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putInt(PREF_LIST_INDEX, currentIndex);

                if (playlist != null) {
                    editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
                    editor.putInt(PREF_CURRENT_SONG, playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * Puts the seek bar and the current time back to zero.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    /**
     * True when the service holds a list matching this screen's list, in any playback state; it
     * does not test whether audio is playing.
     */
    private boolean isCurrentPlaylistPlaying() {
        return playerService != null
                && playlist != null
                && playlist.matches(playerService.getPlaylist());
    }

    /**
     * Below VERSION_CODES.M there is no runtime check for writing system settings, so it counts as
     * allowed.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        } else {
            canWriteSettings = true;
        }

        return canWriteSettings;
    }

    /**
     * A device reporting phone type NONE has no phone radio; a missing TelephonyManager is treated
     * as having one.
     */
    private boolean hasCellularNetwork() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startBlinker() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Shows the spinner in the refresh item's place if the menu exists; otherwise the request is
     * remembered for onCreateOptionsMenu.
     */
    void showRefreshProgress() {
        boolean waitingForMenu;

        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            waitingForMenu = false;
        } else {
            waitingForMenu = true;
        }

        startProgressWhenReady = waitingForMenu;
    }

    /**
     * Also clears a remembered request so a menu created later does not show the spinner.
     */
    void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }

        startProgressWhenReady = false;
    }

    /**
     * Syncs the controls with the service. When the service is on this list, the seek bar is
     * enabled and ranged to the track length, the position and times filled in, polling started if
     * playing and a seek listener attached. Otherwise, including when no service is bound,
     * everything is reset to the empty state with the no_track title and the rows redrawn. The
     * seek bar is looked up fresh each time because onStop drops the reference.
     */
    private void updatePlayerState() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (playerService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);

                if (playerService.hasTrack()) {
                    seekBar.setMax(playerService.getDuration());

                    // The title is replaced only when the view reference is unset, no title was
                    // recorded, or the title still reads no_track, so a title set by a broadcast
                    // is kept.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(playerService.getNowPlayingText());
                    }

                    int position = playerService.getPosition();
                    String positionText;

                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionText = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }

                    setCurrentTimeText(positionText);
                    int duration = playerService.getDuration();
                    // A duration of -1 shows as 0:00.
                    setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");

                    if (playerService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A user drag seeks the service only while it is still on this list; the time text
                // follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && playerService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                playerService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });

                // With hasTrack false the seek bar still stays enabled, at 0.
                updatePlayPauseButtons(playerService.isPlaying());
                return;
            }

            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();

            RecyclerView.Adapter adapter = trackList.getAdapter();

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Puts the current list in the manager's static slot and asks it to save to
     * PLAYLIST_SAVE_FILENAME; PlaylistManagerReceiver takes no action on the PLAYLIST_SAVED reply.
     */
    void savePlaylist() {
        Intent intent = new Intent("com.zenritec.ringtone.dj.gagak.salahapaaku.Audio591483.PlaylistManager.action.SAVE",
                null,
                this,
                Audio591483_PlaylistManager.class);
        intent.putExtra("com.zenritec.ringtone.dj.gagak.salahapaaku.PlaylistManager.extra.FILENAME",
                PLAYLIST_SAVE_FILENAME);
        Audio591483_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Shows the modes getShuffleMode and getRepeatMode resolve, which is the saved preference in
     * the usual case.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Leaves the time view visible, so stopping mid-blink does not strand it hidden.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative indices from the adapter are ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }

        playTrack(index);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each row added carries the track index as its item id, which onContextItemSelected reads
     * back. The info row needs an item; the ringtone row also needs a phone radio, matching the
     * check in setRingtoneFromItem.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_GROUP_INFO, index, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (showRingtoneAction && hasCellularNetwork()) {
                menu.add(CONTEXT_MENU_GROUP_RINGTONE, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (showNotificationAction) {
                menu.add(CONTEXT_MENU_GROUP_NOTIFICATION, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (showAlarmAction) {
                menu.add(CONTEXT_MENU_GROUP_ALARM, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (showShareAction) {
                menu.add(CONTEXT_MENU_GROUP_SHARE, index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio591483_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * On return from the write-settings screen, a still-pending request moves on to the
     * storage-permission step if writing is now allowed; otherwise it is dropped. The superclass
     * is called for every result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport buttons and mode indicators. Play hands the activity's list to the
     * service and plays its current index, or 0 without a list. Previous and next go through the
     * service when it is on this list; otherwise they only move this list's index and redraw the
     * rows so the new current row shows. The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and
     * back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        boolean playlistStateChanged = false;

        switch (v.getId()) {
            case R.id.play:
                if (playerService != null) {
                    playerService.setPlaylist(playlist);
                    playerService.retryCount = 0;

                    Intent playIntent = new Intent(playerService.getPlayAction(),
                            null,
                            this,
                            playerService.getClass());

                    playIntent.putExtra("com.zenritec.ringtone.dj.gagak.salahapaaku.extra.TRACK_INDEX",
                            (playlist != null ? playlist.getCurrentIndex() : 0));
                    playIntent.putExtra("com.zenritec.ringtone.dj.gagak.salahapaaku.extra.PLAYER_TYPE",
                            0);

                    startService(playIntent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:
                if (playerService != null) {
                    startService(new Intent(playerService.getPauseAction(),
                            null,
                            this,
                            playerService.getClass()));
                }
                break;

            case R.id.stop:
                if (playerService != null) {
                    startService(new Intent(playerService.getStopAction(),
                            null,
                            this,
                            playerService.getClass()));
                }
                break;

            case R.id.prev:
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(playerService.getPreviousAction(),
                            null,
                            this,
                            playerService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    playlistStateChanged = true;
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.next:
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(playerService.getNextAction(),
                            null,
                            this,
                            playerService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    playlistStateChanged = true;
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                break;

            // getShuffleMode reads the saved mode, so the toggle flips what was last stored.
            case R.id.indicator_shuffle:
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;

            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }

                break;
        }

        if (playlistStateChanged) {
            RecyclerView.Adapter adapter = trackList.getAdapter();

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Menu items carry the track index as item id and the action as group id; -1 and unknown
     * groups go to the superclass, and every handled group returns true even when nothing could be
     * done.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();

        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }

        AudioItem item;

        switch (menuItem.getGroupId()) {
            // Sets the pending item and opens the progress dialog; onPrepareDialog starts the
            // actual lookup for that item.
            case CONTEXT_MENU_GROUP_INFO:
                if (playlist != null) {
                    item = playlist.getItem(itemId);

                    if (item != null) {
                        pendingItem = item;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                break;

            // Sound actions begin with the write-settings step only when writing settings is not
            // allowed, and otherwise go straight to the storage-permission step.
            case CONTEXT_MENU_GROUP_RINGTONE:
                if (showRingtoneAction) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(RINGTONE_REQUEST_CODE, itemId);
                    } else {
                        requestWriteSettingsPermission(RINGTONE_REQUEST_CODE, itemId);
                    }
                }
                break;

            case CONTEXT_MENU_GROUP_NOTIFICATION:
                if (showNotificationAction) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(NOTIFICATION_REQUEST_CODE, itemId);
                    } else {
                        requestWriteSettingsPermission(NOTIFICATION_REQUEST_CODE, itemId);
                    }
                }
                break;

            case CONTEXT_MENU_GROUP_ALARM:
                if (showAlarmAction) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(ALARM_REQUEST_CODE, itemId);
                    } else {
                        requestWriteSettingsPermission(ALARM_REQUEST_CODE, itemId);
                    }
                }
                break;

            case CONTEXT_MENU_GROUP_SHARE:
                if (showShareAction) {
                    Intent intent = null;

                    if (playlist != null) {
                        item = playlist.getItem(itemId);

                        if (item != null) {
                            String desc = describeItem(item);

                            if (desc.length() == 0) {
                                desc = getString(R.string.listening_to, ColorResolver.getDisplayName(this, themeColor));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, desc);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Downloads a cacheable, non-live item and starts it once downloaded. The play intent
            // names AudioService, the track index, the list id, the manager's action prefix and
            // the title, and carries a second PendingIntent that reloads the saved list file. Both
            // PendingIntents are FLAG_IMMUTABLE. A bound cache service gets the PendingIntent
            // directly; otherwise the cache service is started with a DOWNLOAD intent marked
            // AUTOPLAY.
            case CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    item = playlist.getItem(itemId);

                    if (item != null && item.isCacheable() && !item.source.isLive()) {
                        // Each PendingIntent gets its own request code.
                        // PendingIntents of the same component and action and the same code would
                        // match an existing one and keep its extras, so a second download would
                        // replay the first track.
                        int requestCode = PendingIdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = item.title;

                        Intent playIntent = new Intent("com.zenritec.ringtone.dj.gagak.salahapaaku.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        playIntent.putExtra("com.zenritec.ringtone.dj.gagak.salahapaaku.extra.TRACK_INDEX",
                                itemId);
                        playIntent.putExtra("com.zenritec.ringtone.dj.gagak.salahapaaku.extra.PLAYER_TYPE",
                                0);

                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.zenritec.ringtone.dj.gagak.salahapaaku.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }

                        playIntent.putExtra("com.zenritec.ringtone.dj.gagak.salahapaaku.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio591483_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.zenritec.ringtone.dj.gagak.salahapaaku.extra.TITLE",
                                    title);
                        }

                        // The reload PendingIntent takes its own fresh request code too, for the
                        // same reason as the play one.
                        Intent loadIntent = Audio591483_PlaylistManager.buildLoadIntent(this, PLAYLIST_SAVE_FILENAME);
                        playIntent.putExtra("com.zenritec.ringtone.dj.gagak.salahapaaku.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, PendingIdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));

                        PendingIntent pending = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);

                        if (pending != null) {
                            if (cacheService != null) {
                                cacheService.startDownload(item.uri, false, true, pending);
                            } else {
                                Intent downloadIntent = new Intent("com.zenritec.ringtone.dj.gagak.salahapaaku.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.zenritec.ringtone.dj.gagak.salahapaaku.extra.FROM_URI",
                                        item.uri);
                                downloadIntent.putExtra("com.zenritec.ringtone.dj.gagak.salahapaaku.extra.AUTOPLAY",
                                        true);
                                downloadIntent.putExtra("com.zenritec.ringtone.dj.gagak.salahapaaku.extra.AUTOPLAY_INTENT",
                                        pending);
                                startService(downloadIntent);
                            }

                            analyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Downloads without playing, through the bound service's queue or, if unbound, by
            // starting the service with AUTOPLAY false.
            case CONTEXT_MENU_GROUP_DOWNLOAD:
                if (playlist != null) {
                    item = playlist.getItem(itemId);

                    if (item != null && item.isCacheable() && !item.source.isLive()) {
                        if (cacheService == null) {
                            Intent intent = new Intent("com.zenritec.ringtone.dj.gagak.salahapaaku.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.zenritec.ringtone.dj.gagak.salahapaaku.extra.FROM_URI",
                                    item.uri);
                            intent.putExtra("com.zenritec.ringtone.dj.gagak.salahapaaku.extra.AUTOPLAY",
                                    false);
                            startService(intent);
                        } else {
                            cacheService.enqueueDownload(item.uri);
                        }
                    }
                }
                break;

            // Cancelling needs the bound service; unbound, nothing is done.
            case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD:
                if (playlist != null && cacheService != null) {
                    item = playlist.getItem(itemId);

                    if (item != null) {
                        cacheService.cancelDownload(item.uri);
                    }
                }
                break;

            case CONTEXT_MENU_GROUP_PLAY:
            case CONTEXT_MENU_GROUP_PLAY_ALT:
                playTrack(itemId);
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause, stop and reset only act when this list is the one in the service and the row
            // is the current track.
            case CONTEXT_MENU_GROUP_PAUSE:
                if (playerService != null && playlist != null
                        && playlist.matches(playerService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    playerService.retryCount = 0;
                    playerService.setAutoPlay(false);
                    startService(new Intent(playerService.getPauseAction(),
                            null,
                            this,
                            playerService.getClass()));
                }
                break;

            case CONTEXT_MENU_GROUP_STOP:
                if (playerService != null && playlist != null
                        && playlist.matches(playerService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    playerService.retryCount = 0;
                    playerService.setAutoPlay(false);
                    startService(new Intent(playerService.getStopAction(),
                            null,
                            this,
                            playerService.getClass()));
                }
                break;

            // Rewinds a track's stored value to 0. For the current track of this list in the
            // service, playback is also sought to 0; for any other track only the cache value is
            // changed, and only with a bound cache service. The rows are redrawn when something
            // changed.
            case CONTEXT_MENU_GROUP_RESET_POSITION:
                if (playerService != null && playlist != null) {
                    boolean changed = false;

                    if (playlist.matches(playerService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        playerService.retryCount = 0;
                        playerService.setAutoPlay(false);
                        playerService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setCacheValue(playlist.getUri(itemId), 0);
                        }

                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setCacheValue(playlist.getUri(itemId), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the cached file through the bound service, or by starting the service with a
            // DELETE intent when unbound.
            case CONTEXT_MENU_GROUP_DELETE:
                if (playlist != null) {
                    item = playlist.getItem(itemId);

                    if (item != null) {
                        if (cacheService == null) {
                            Intent intent = new Intent("com.zenritec.ringtone.dj.gagak.salahapaaku.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.zenritec.ringtone.dj.gagak.salahapaaku.extra.FROM_URI",
                                    item.uri);
                            startService(intent);
                        } else {
                            cacheService.deleteCachedFile(item.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    /**
     * Builds the screen in order: toolbar title, the inflated control bar, listeners on the
     * controls, the RecyclerView, the theme color, saved state, then the auto-play request and the
     * playlist. Playback and cache services are bound later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio591483_activity_title);

        // The control bar comes from a ViewStub; NO_ID leaves the inflated view with the id from
        // its own layout, and the stub is hidden if inflation returns nothing.
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);

        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            controls.setInflatedId(View.NO_ID);

            if (controls.inflate() == null) {
                controls.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton btn = (ImageButton) findViewById(R.id.prev);

        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.next);

        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.indicator_repeat);

        if (btn != null) {
            btn.setOnClickListener(this);
        }

        // The list has fixed size and a vertical LinearLayoutManager; saveListState and
        // restoreListScroll work through this manager.
        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        listLayoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(listLayoutManager);

        if (themeColor == -1) {
            themeColor = ColorResolver.resolveColor(this);
        }

        boolean gettingInfo;

        if (savedInstanceState != null) {
            // gettingInfo starts as whether the info dialog was open and becomes true when a
            // lookup was pending; both feed the age limit passed to loadPlaylist below.
            gettingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingInfo;
            // These keys must match the ones written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingItem != null) {
                gettingInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingInfo = false;
        }

        Intent intent = getIntent();
        boolean fromNotification;

        if (intent != null) {
            // Auto-play requests apply only on a fresh start, so a recreation after rotation does
            // not start playback again.
            autoPlayIndex = savedInstanceState == null
                    ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }

        // A fresh start from a notification does not auto-play.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // When the manager is idle, an expandable list is loaded from the saved file; a fixed list
        // is built from the resource arrays right here and installed at once.
        if (!Audio591483_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio591483_track_types,
                    R.array.Audio591483_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // The age limit is 24 hours, 86,400,000 ms, unless the info dialog was open or a
                // lookup was pending, when 0 is passed.
                loadPlaylist(!showingTrackInfo && !gettingInfo ? 24 * 60 * 60 * 1000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                builder.name = PLAYLIST_ID;

                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Audio591483_track_files,
                        R.array.Audio591483_track_titles,
                        R.array.Audio591483_track_descriptions,
                        R.array.Audio591483_track_types);

                resourceBuilder.folderMode = Playlist.FolderMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();

                refreshAdapter();
            }
        } else {
            // When the manager is busy, its pending broadcast supplies the list; on a fresh start
            // expandability is worked out here so the refresh item shows, and a running expansion
            // shows the spinner.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio591483_track_types,
                        R.array.Audio591483_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio591483_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // The volume keys control music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The display rotation at creation is stored in displayRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        applyThemeColors(-1);
    }

    /**
     * Managed dialogs are created once per id and reused by showDialog. The info dialog keeps its
     * view in trackInfoView for updateTrackInfoViews, and OK or cancel clears showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            case DIALOG_PROGRESS: {
                ProgressDialog infoDialog = new ProgressDialog(this);

                dialog = infoDialog;
                infoDialog.setMessage(getString(R.string.getting_track_info));
                infoDialog.setIndeterminate(true);
                // Cancelling the progress dialog interrupts the running lookup and forgets it;
                // removeDialog drops the managed dialog so it is not restored on recreation. With
                // no task running, only the dialog closes.
                infoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * The share item is pinned to the action bar when shown. The refresh item is kept only for a
     * list that can be expanded, and a spinner requested earlier is applied now that the item
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareMenu) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any lookup, clears the service reference and stops the blinker before the superclass
     * runs.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;
        playerService = null;
        blinker.stop();

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The scroll row is saved before the rebuild, so refreshAdapter can restore it on the
            // new list.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            // The share text prefers the service's now-playing text, unless it reads no_track,
            // followed by the current item's uri if shareable. Without a service track it falls
            // back to describeItem on this list's current item, and when all that is empty, to the
            // listening_to string with the theme color's display name.
            case R.id.share:
                String desc = "";

                if (playerService != null && playerService.hasTrack()) {
                    String nowPlaying = playerService.getNowPlayingText();

                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        desc = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = playerService.getCurrentItem();

                    if (currentItem != null && currentItem.isUrlShareable()) {
                        if (desc.length() > 0) {
                            desc += " ";
                        }

                        desc += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    desc = describeItem(playlist.getCurrentItem());
                }

                if (desc.length() == 0) {
                    desc = getString(R.string.listening_to, ColorResolver.getDisplayName(this, themeColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);

                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, desc);
                startActivity(intent);
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                if (playerService != null) {
                    startService(new Intent(playerService.getStopAction(),
                            null,
                            this,
                            playerService.getClass()));
                }
                handled = true;
                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll row and lowers retainingInstance, which
     * onRetainCustomNonConfigurationInstance raises.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListState();
        retainingInstance = false;
    }

    /**
     * Puts the track-info fields into the info dialog's views, once the dialog has them. A field
     * left empty hides its row.
     */
    void updateTrackInfoViews() {
        if (trackInfoView != null) {
            View heading;
            View line;
            TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);

            if (textView != null) {
                // An empty or null title shows the track_has_no_title text.
                textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                        ? trackInfoTitle
                        : getString(R.string.track_has_no_title));
            }

            heading = trackInfoView.findViewById(R.id.artist_heading);
            line = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }

                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }

                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }

                if (line != null) {
                    line.setVisibility(View.GONE);
                }

                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);

            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }

                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }

                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }

                if (line != null) {
                    line.setVisibility(View.GONE);
                }

                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);

            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }

                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }

                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }

                if (line != null) {
                    line.setVisibility(View.GONE);
                }

                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }

                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }

                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }

                if (line != null) {
                    line.setVisibility(View.GONE);
                }

                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);

            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }

                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }

                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);

                    // The saved scroll offset is posted rather than applied at once, so it runs
                    // after the pending layout of the new text. Only the description row restores
                    // scroll.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }

                if (line != null) {
                    line.setVisibility(View.GONE);
                }

                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Runs each time a managed dialog is shown, including after recreation. For the info dialog it
     * fills the views while showingTrackInfo is set. For the progress dialog it starts the lookup
     * for pendingItem: live streams go to RemoteInfoTask, bundled assets to AssetInfoTask and
     * everything else to LocalInfoTask, each task kept in infoTask so it can be cancelled.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo) {
                updateTrackInfoViews();
            }
        } else if (id == DIALOG_PROGRESS) {
            final AudioItem item = pendingItem;

            if (item != null) {
                if (item.source.isLive()) {
                    // A live stream whose last lookup got a bad or refused status page is stored in
                    // lastBadHtml. It is not queried again, and its info is shown at once with empty
                    // stats.
                    if (hasNewHtml(item.uri)) {
                        pendingItem = item;

                        RemoteInfoTask streamTask = new RemoteInfoTask(new TrackInfoDownloadListener(this, item));
                        infoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }

                    handleDownloadResult(item, ListenerStats.empty());
                    return;
                }

                pendingItem = item;

                // The tags read are shown under the item's title; a track whose tags cannot be read
                // shows without them.
                TrackInfoLoadedListener fileListener = new TrackInfoLoadedListener(this, item);

                // Assets are read through a file descriptor opened from folder plus uri. For
                // example, folder "tracks" and uri "a.mp3" give "tracks/a.mp3"; a null folder
                // gives "a.mp3".
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(fileListener);
                    infoTask = assetTask;

                    try {
                        String location = item.uri;
                        String folder = playlist.folder;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + location : location;

                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // If the asset cannot be opened (openFd also throws for a compressed
                        // asset), the lookup is dropped and the info is shown without tags from a
                        // posted runnable.
                        e.printStackTrace();
                        infoTask = null;
                        pendingItem = null;

                        if (handler != null) {
                            handler.post(new ShowTrackInfoRunnable(this, item));
                        }

                        return;
                    }
                }

                // Any other item is read by its uri on LocalInfoTask.
                LocalInfoTask fileTask = new LocalInfoTask(fileListener);
                infoTask = fileTask;
                fileTask.execute(new String[]{item.uri});
                return;
            }

            // Without a pending item there is nothing to fetch, so the progress dialog is removed
            // on the next loop turn instead of during its own preparation, and the failure is told.
            if (handler != null) {
                handler.post(new TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Checks the submenu entries that match the resolved modes each time the menu is about to
     * show.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null) {
            SubMenu submenu = item.getSubMenu();

            if (submenu != null) {
                MenuItem modeItem = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);

                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);

        if (item != null) {
            SubMenu submenu = item.getSubMenu();

            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;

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

                MenuItem modeItem = submenu.findItem(id);

                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The permission answer completes step two using the track stored in pendingTrackIndex. An
     * empty grantResults, which arrives when the request was interrupted, counts as refused. The
     * pending state is cleared for every request code afterwards.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case NOTIFICATION_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case ALARM_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For an expandable list, the manager's stored status decides what happens on return: EXPANDED
     * rebuilds the list again, SAVED loads the saved file with the 24-hour limit, and other
     * statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.refresh();

            PlaylistManagerStatus status = Audio591483_PlaylistManager.readStatus(this);

            if (status == PlaylistManagerStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            if (status == PlaylistManagerStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. The scroll offset is read from the dialog only while it
     * is open; otherwise no offset is written and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // The title text is saved so onCreate can show it before the service connects.
        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the player type, binds the audio service once with a START intent, binds the cache
     * service, registers the four local receivers and refreshes the controls.
     * LocalBroadcastManager delivers only broadcasts sent inside this process.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Skips the bind when one is already made or in flight, such as from playTrack.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent intent = new Intent("com.zenritec.ringtone.dj.gagak.salahapaaku.audio.action.START",
                    null,
                    this,
                    AudioService.class);

            intent.putExtra("com.zenritec.ringtone.dj.gagak.salahapaaku.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start, matching the unbind on every stop.
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.zenritec.ringtone.dj.gagak.salahapaaku.broadcast.STATE_CHANGED");

            intentFilter.addAction("com.zenritec.ringtone.dj.gagak.salahapaaku.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.zenritec.ringtone.dj.gagak.salahapaaku.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.zenritec.ringtone.dj.gagak.salahapaaku.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.zenritec.ringtone.dj.gagak.salahapaaku.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.zenritec.ringtone.dj.gagak.salahapaaku.SetRingtoneService.RINGTONE_SET");

            intentFilter.addAction("com.zenritec.ringtone.dj.gagak.salahapaaku.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.zenritec.ringtone.dj.gagak.salahapaaku.Audio591483.PlaylistManager.broadcast.PLAYLIST_LOADED");

            intentFilter.addAction("com.zenritec.ringtone.dj.gagak.salahapaaku.Audio591483.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.zenritec.ringtone.dj.gagak.salahapaaku.Audio591483.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.zenritec.ringtone.dj.gagak.salahapaaku.Audio591483.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.zenritec.ringtone.dj.gagak.salahapaaku.Audio591483.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.zenritec.ringtone.dj.gagak.salahapaaku.AudioCache.broadcast.DOWNLOADED");

            intentFilter.addAction("com.zenritec.ringtone.dj.gagak.salahapaaku.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.zenritec.ringtone.dj.gagak.salahapaaku.AudioCache.broadcast.LOADED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, intentFilter);
        }

        // Until the service first connects this shows the empty state; onServiceConnected
        // refreshes again.
        updatePlayerState();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services, unregisters the receivers and drops cached views so the
     * next start finds them again.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio591483_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        unbindService(cacheServiceConnection);

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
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

        // The title view and seek bar references are dropped; the code that uses them looks them
        // up again.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * A text color of -1 leaves the control bar background alone; the background color is passed
     * to applyThemeColors, where -1 falls back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchTextColor, int swatchBackgroundColor) {
        if (swatchTextColor != -1) {
            accentColor = swatchTextColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);

            if (controls != null) {
                controls.setBackgroundColor(accentColor);
            }
        }

        applyThemeColors(swatchBackgroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.zenritec.ringtone.dj.gagak.salahapaaku.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.zenritec.ringtone.dj.gagak.salahapaaku.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the playlist manager's answers. LOADED and EXPANDED replace the activity's list with
     * the manager's, overlay the saved modes, sync it with the service, redraw and, when the
     * service was on the old list, hand the new one over. NOT_LOADED falls back to rebuilding, and
     * an ERROR with ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.zenritec.ringtone.dj.gagak.salahapaaku.Audio591483.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the list is replaced, since it must compare the service with the
                // old list; a service with no list also counts as playing this one.
                boolean playerPlaying = true;

                if (playerService == null
                        || playerService.getPlaylist() != null && !playerService.getPlaylist().matches(playlist)) {
                    playerPlaying = false;
                }

                // Saved modes win over whatever the loaded list carries.
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                Playlist loadedList = Audio591483_PlaylistManager.getCurrentPlaylist();

                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    // The loaded list is saved back at once; the expanded branch below does not,
                    // because expandPlaylist already asked for a save after expanding.
                    savePlaylist();

                    if (playerPlaying) {
                        playerService.setPlaylist(playlist);
                        playerService.retryCount = 0;
                    }

                    updatePlayerState();

                    if (playerService != null && isCurrentPlaylistPlaying()
                            && playerService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinker();
                    }
                }

                return;
            }

            if ("com.zenritec.ringtone.dj.gagak.salahapaaku.Audio591483.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }

            if ("com.zenritec.ringtone.dj.gagak.salahapaaku.Audio591483.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playerPlaying = true;

                if (playerService == null
                        || playerService.getPlaylist() != null && !playerService.getPlaylist().matches(playlist)) {
                    playerPlaying = false;
                }

                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                Playlist expandedList = Audio591483_PlaylistManager.getCurrentPlaylist();

                if (expandedList != null) {
                    playlist = expandedList;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshAdapter();
                    updateModeIndicators();

                    if (playerPlaying) {
                        playerService.setPlaylist(playlist);
                        playerService.retryCount = 0;
                    }
                }

                hideRefreshProgress();
                return;
            }

            // Only ERROR is read here; PLAYLIST_SAVED leads to no action. valueOf throws for a
            // status name that is not a PlaylistManagerStatus constant.
            if (!"com.zenritec.ringtone.dj.gagak.salahapaaku.Audio591483.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.zenritec.ringtone.dj.gagak.salahapaaku.Audio591483.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.zenritec.ringtone.dj.gagak.salahapaaku.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    PlaylistManagerStatus status = PlaylistManagerStatus.valueOf(statusName);

                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Any cache broadcast (downloaded, deleted or loaded) redraws all rows so their cache state
     * shows.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            RecyclerView.Adapter adapter = trackList.getAdapter();

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Mirrors playback broadcasts onto the controls; after each state change the rows are redrawn
     * too.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only handle it if it's our playlist that's playing
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.zenritec.ringtone.dj.gagak.salahapaaku.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.zenritec.ringtone.dj.gagak.salahapaaku.extra.STATE");
                intent.getIntExtra("com.zenritec.ringtone.dj.gagak.salahapaaku.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the pause button ahead of playback and zeroes position and
                    // time.
                    case Preparing:
                        if (playerService != null) {
                            setTrackTitle(playerService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    // Stopped blanks the title unless it already reads no_track.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                    // Playing runs the full refresh, which restarts the position polling.
                    case Playing:
                        updatePlayerState();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused shows play and starts the blinking time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinker();
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = trackList.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            // The position extra defaults to 0 when missing.
            if ("com.zenritec.ringtone.dj.gagak.salahapaaku.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.zenritec.ringtone.dj.gagak.salahapaaku.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }

                return;
            }

            // An empty text shows no_track; while the service is stopped, a new text is blanked
            // instead unless the title reads no_track, matching the Stopped case.
            if ("com.zenritec.ringtone.dj.gagak.salahapaaku.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.zenritec.ringtone.dj.gagak.salahapaaku.extra.NOW_PLAYING_TEXT");

                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (playerService != null && playerService.getPlaybackState() ==
                        AudioService.PlaybackState.Stopped && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }

                setTrackTitle(nowPlaying);
                return;
            }

            // TRACK_CHANGED leads to no action; ERROR puts its message in the title.
            if (!"com.zenritec.ringtone.dj.gagak.salahapaaku.broadcast.TRACK_CHANGED".equals(action)
                    && "com.zenritec.ringtone.dj.gagak.salahapaaku.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.zenritec.ringtone.dj.gagak.salahapaaku.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's entry for each track with the files on disk and with what the
     * service is playing, on a background thread. It reads the activity's fields through activity,
     * which must be set before execute. The result reports whether any entry changed, and
     * onPostExecute then redraws the rows unless the task was cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio591483 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;

            if (currentPlaylist != null && activity.cacheService != null) {
                boolean autoCache = NetworkPrefs.isCacheEnabled();
                boolean autoQueue = NetworkPrefs.isQueueEnabled();

                if (activity.playerService != null) {
                    boolean playingList = activity.playlist.matches(activity.playerService.getPlaylist());
                    // When the service is on another list, items are compared with
                    // AudioItem.empty(), and isCurrentSong is in any case only acted on together
                    // with playingList.
                    AudioItem currentItem = playingList ? activity.playerService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();

                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item == null) {
                            continue;
                        }

                        String path = item.uri;
                        boolean isCurrentSong = item.isSameAs(currentItem);

                        if (activity.cacheService.hasEntry(path)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(path);

                            // A pinned entry keeps its pin only with auto-caching on and its file
                            // present; a DOWNLOADED entry is pinned under the same condition and
                            // reset to NONE otherwise. For example, with auto-caching on and the
                            // file deleted, a DOWNLOADED entry becomes NONE.
                            if (cacheItem.pinned) {
                                if (!(autoCache && activity.cachedFileExists(cacheItem.key))) {
                                    activity.cacheService.setCacheFlag(path, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (autoCache && activity.cachedFileExists(cacheItem.key)) {
                                    activity.cacheService.setCacheFlag(path, true);
                                } else {
                                    activity.cacheService.setCacheState(path, CacheItem.CacheState.NONE);
                                }

                                changed = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;

                            // A QUEUED entry is queued again for download when auto-queue is on; a
                            // PLAYING or STREAMING entry that is not this list's current track is
                            // marked STOPPED.
                            if (autoQueue && state == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.source.isLive()) {
                                    activity.cacheService.enqueueDownload(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!playingList || !isCurrentSong)) {
                                activity.cacheService.setCacheState(path, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The current track of this list takes its state from the service:
                        // STREAMING or PLAYING while playing, PAUSED while paused.
                        if (playingList && isCurrentSong) {
                            if (activity.playerService.isPlaying()) {
                                if (activity.playerService.isStreaming()) {
                                    activity.cacheService.setCacheState(path, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setCacheState(path, CacheItem.CacheState.PLAYING);
                                }

                                changed = true;
                            } else if (activity.playerService.isPaused()) {
                                activity.cacheService.setCacheState(path, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the playback service only the pin and downloaded-file checks run.
                    int size = activity.playlist.size();

                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item == null) {
                            continue;
                        }

                        String path = item.uri;

                        if (activity.cacheService.hasEntry(path)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(path);

                            if (cacheItem.pinned) {
                                if (autoCache && activity.cachedFileExists(cacheItem.key)) {
                                    continue;
                                }

                                activity.cacheService.setCacheFlag(path, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }

                                if (autoCache && activity.cachedFileExists(cacheItem.key)) {
                                    activity.cacheService.setCacheFlag(path, true);
                                } else {
                                    activity.cacheService.setCacheState(path, CacheItem.CacheState.NONE);
                                }
                            }

                            changed = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The Boolean result is unboxed for the check below.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            if (!isCancelled() && changed && activity.trackList != null) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
