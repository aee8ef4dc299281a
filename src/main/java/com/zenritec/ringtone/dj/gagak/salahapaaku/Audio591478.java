/*
 * Runs a screen that lists one fixed playlist of audio tracks above a player bar. It controls a
 * bound audio service by sending it intents, and lets any track be shared or set as the ringtone,
 * notification sound or alarm sound. The playlist is either built straight from four resource
 * arrays, or loaded and expanded by a playlist manager service that answers through local
 * broadcasts handled by PlaylistManagerReceiver. onStart binds the audio and cache services and
 * registers four receivers, and onStop undoes all of it and saves an expandable playlist. Player
 * state reaches the screen through service broadcasts and a once-a-second progress runnable. After
 * each list refresh, CacheSyncTask brings the cache states of the rows in line with the files on
 * disk.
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
 * The activity is the click listener for the player buttons and also the row-click and
 * context-menu listener handed to PlaylistAdapter, so every UI event of the screen ends up in this
 * one instance.
 */
public class Audio591478 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Static, so one helper serves all instances. It is used only by isParentReachable.
     */
    private static AndromoActivity.ActivityHelper parentLookup = new AndromoActivity.ActivityHelper();
    private static boolean sEnabled = true;
    private LocalBroadcastManager broadcastManager;
    /**
     * -1 means the color has not been resolved yet. onCreate sets it once, and the share actions
     * pass it to ColorResolver.getDisplayName for their fallback text.
     */
    int themeColor = -1;
    /**
     * True while the track-info dialog (id 2) is showing. Its OK button and its cancel listener
     * clear it. It is saved in the instance state, so after recreation onCreate knows a dialog is
     * being restored.
     */
    boolean showingTrackInfo;
    /**
     * The trackInfo strings hold the text that onPrepareDialog copies into the info dialog. They
     * are filled either from listener statistics or from tag data, and saved and restored with the
     * instance state so the dialog survives rotation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the info dialog's scroll view. onSaveInstanceState captures it and
     * onPrepareDialog reapplies it after layout.
     */
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched while the progress dialog (id 3) is up. onPrepareDialog(3)
     * reads it to start the fetch, and it is cleared once a loader reports or the dialog is
     * cancelled.
     */
    AudioItem trackInfoItem;
    /**
     * The running info loader. It is kept so the progress dialog's cancel and onDestroy can cancel
     * it.
     */
    ItemInfoTask trackInfoTask;
    /**
     * Uri of the last live item whose statistics came back null or empty. isNewHtml then skips
     * fetching for that uri again. It is volatile so a write from any thread is seen by the UI
     * thread, and it is saved across recreation.
     */
    volatile String lastBadHtml;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private int toolbarColor;
    /**
     * Start value for control tints. applyThemeColors replaces it with the toolbar text color or
     * the color handed in.
     */
    private int tintColor = -536870913;
    /**
     * Dimmer tint used for the shuffle and repeat indicators when their mode is off.
     * applyThemeColors derives it from tintColor.
     */
    private int indicatorTintColor = -536870913;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 when there is none.
     * Whichever comes first of onServiceConnected and refreshList consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * True only on a fresh launch that did not come from the notification. It makes the first
     * track start once the service and the playlist are both ready.
     */
    private boolean autoStart;
    /**
     * Last text passed to setTrackTitle. It is kept even when the view is missing and is saved in
     * the instance state. Several paths compare it with the no_track string to decide whether to
     * overwrite the title.
     */
    private String statusText;
    /**
     * Ringtone request held while a permission prompt or the write-settings screen is up: 1 for
     * ringtone, 2 for notification, 3 for alarm, -1 for none. pendingTrackIndex below holds its
     * row. The result handlers read both and reset them.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Set when the refresh spinner is asked for before the refresh menu item exists.
     * onCreateOptionsMenu starts the spinner and clears the flag.
     */
    private boolean progressPending;
    /**
     * True when the playlist is expandable. It keeps the refresh item in the options menu and is
     * saved across recreation.
     */
    private boolean needRefresh;
    private MenuItem refreshItem;
    private CacheLoader metadataLoader;
    private CacheSyncTask cacheTask;
    /**
     * Result of Playlist.isExpandable over the track arrays. It chooses between the manager load
     * path and the direct build, and decides whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Single toast reused by showToast. Each call replaces its text and shows it again.
     */
    private Toast toast = null;
    /**
     * These flags gate the context-menu entries and the share action bar button. All start true
     * here.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Phase of the blinking current-time text. The blinker runnable flips it on every tick.
     */
    private boolean blinkOn = false;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private AudioService audioService;
    /**
     * True between onServiceConnected and either onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called and before the connection arrives. It stops onStart
     * from binding a second time, and onStop unbinds when either this flag or serviceBound is set.
     */
    private boolean serviceBindPending = false;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingConfig;
    /**
     * Created together with the activity, so the Runnables posted to it run on the main thread's
     * looper. This matters for the loader callbacks that touch dialogs.
     */
    private final Handler handler = new Handler();
    private View trackInfoView;
    /**
     * Screen rotation read once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Connection to the audio service. On connect it reconciles the service's playlist with the
     * activity's and may start the launch track.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {

            // The binder has to be a ServiceBinder. Its service can yield null, so every later
            // use of audioService is guarded.
            audioService = (AudioService) ((ServiceBinder) binder).service.get();
            serviceBound = true;
            // The seek bar, buttons and title are redrawn before the playlists are compared, so
            // the screen at once reflects what the service is doing.
            updatePlayerUi();

            // If the service is paused on this playlist, the time text starts blinking, the same
            // as when a Paused broadcast arrives.
            if (audioService != null) {
                if (isPlayingPlaylist()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            if (playlist != null) {
                if (audioService != null) {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    // A service holding no tracks simply receives this playlist. Autoplay is
                    // turned off and the retry counter reset, so nothing starts by itself.
                    if (audioServicePlaylist == null ||
                            audioServicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                    } else {
                        // Same content on both sides: the activity adopts the service's instance,
                        // so both share the current index and play state, and the adapter is
                        // pointed at that instance.
                        if (playlist.matches(audioServicePlaylist)) {
                            playlist = audioServicePlaylist;
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter adapter =
                                    (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(audioServicePlaylist);
                            }
                        }
                    }
                    // A track index from the launching intent wins over autoStart. Both are
                    // consumed here, so playback is triggered at most once per launch. It starts
                    // only when the service is idle, or paused on a different playlist, which
                    // playTrack then replaces with this one.
                    boolean mayStart = audioService.isIdle() || (audioService.isPaused()
                            && !playlist.matches(audioServicePlaylist));
                    if (autoPlayTrack >= 0) {
                        if (mayStart) {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        autoStart = false;
                    } else if (autoStart) {
                        if (mayStart) {
                            playTrack(0);
                        }
                        autoStart = false;
                    }
                }
            }
            // The indicators are redrawn last, because getShuffleMode and getRepeatMode can fall
            // back to the now-bound service's modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared. The audioService reference stays until onDestroy nulls it,
            // so playTrack can see a non-null service that is unbound and rebind it.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {

            // The binder has to be a ServiceBinder wrapping the cache service.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
            cacheBound = true;
            // The service's current cache file is set first, then this activity's own cache file
            // is queued for merging into it.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.queueMerge("Audio591478_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // The metadata loader is dropped together with the cache binding.
            metadataLoader =
                    null;
        }
    };

    /**
     * Builds share text for an item. The title gets a parenthesised suffix from whichever of
     * album, artist and year are non-empty, in that order and comma-separated, and a shareable uri
     * is appended after a space. The whole is then put into the listening_to string. Example:
     * title "Song", album "A", no artist, year "2001" gives "Song (A, 2001)". With no title the
     * uri alone is used. A null item formats listening_to with an empty argument.
     */
    private String describeItem(AudioItem item) {
        String result = "";
        if (item != null) {
            String subtitle = item.title;
            if (subtitle != null && subtitle.length() > 0) {
                String albumName = item.album;
                String artistName = item.artist;
                String year = item.year;

                boolean hasAlbum = albumName != null && albumName.length() > 0;
                boolean hasArtist = artistName != null && artistName.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses are added only when at least one of album, artist or year is
                // present. A bare title stays as it is.
                if (hasAlbum || hasArtist || hasYear) {
                    result = subtitle + " (";
                    if (hasAlbum) {
                        result += albumName;
                        if (hasArtist) {
                            result += ", " + artistName;
                        }
                        if (hasYear) {
                            result += ", " + year;
                        }
                    } else if (hasArtist) {
                        result += artistName;
                        if (hasYear) {
                            result += ", " + year;
                        }
                    } else if (hasYear) {
                        result += year;
                    }
                    subtitle = result + ")";
                }

                // Uri sharing is decided by the item itself, not by whether a suffix was added.
                if (item.isUrlShareable()) {
                    if (subtitle.length() > 0) {
                        subtitle += " ";
                    }
                    subtitle += item.uri;
                }

                result = subtitle;
            } else {
                String streamId = item.uri;
                if (streamId != null && streamId.length() > 0) {
                    result = item.uri;
                }
            }
        }

        // Every path, including the empty one, goes through listening_to, so the caller receives
        // the formatted string.
        result = getString(R.string.listening_to, result);

        return result;
    }

    /**
     * Entry point for setting a track as one of three sound types after the storage permission
     * check. With permission held it starts at once and clears the pending request. When Android
     * advises a rationale, a confirm dialog asks first. Otherwise the permission is requested
     * directly. Both prompt paths return through onRequestPermissionsResult, which reads
     * pendingTrackIndex for the row.
     */
    private void startRingtoneSet(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            // Codes 1, 2 and 3 map to the ringtone, notification and alarm types. Other codes
            // start nothing, but the pending state is still cleared below.
            switch (requestCode) {
                case 1:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // The request is finished, so the pending pair is reset and no later result replays
            // it.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The request code is read from the field when the button is
                                    // tapped. It matches requestCode unless another request
                                    // replaced it while the dialog was open.
                                    ActivityCompat.requestPermissions(
                                            Audio591478.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    // Declining or cancelling drops the pending request, so
                                    // nothing runs later.
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    });
        } else {
            // No rationale is needed: the system prompt is shown at once with the request code,
            // which comes back in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(
                    this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing the maximum age
     * the saved expansion may have. The reply comes back as one of the PLAYLIST_* broadcasts.
     * PLAYLIST_NOT_LOADED makes the receiver expand the playlist from resources.
     */
    private void loadPlaylist(long maxExpansionAgeMilliseconds) {
        Intent intent =
                new Intent(
                        "com.zenritec.ringtone.dj.gagak.salahapaaku.Audio591478.PlaylistManager.action.LOAD",
                        null, this, Audio591478_PlaylistManager.class);
        intent.putExtra("com.zenritec.ringtone.dj.gagak.salahapaaku.PlaylistManager.extra.FILENAME",
                "Audio591478_playlist.json");
        intent.putExtra("com.zenritec.ringtone.dj.gagak.salahapaaku.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxExpansionAgeMilliseconds);
        startService(intent);
    }

    /**
     * Fills the info-dialog fields for a live item and shows dialog 2. The task and item are
     * cleared first because the fetch is over. The UI work is posted to the main-thread handler,
     * so this can be called from a loader callback on any thread.
     */
    private void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed rather than dismissed, so Android builds it
                    // from scratch the next time it is shown.
                    removeDialog(3); // Remove the 'getting track info' progress dialog

                    // A null result, or the ListenerStats.empty() instance, shows the item title
                    // alone. Comparison is by identity with empty().
                    if (stats == null || stats == ListenerStats.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // The platform line separator joins the title and description, and the
                        // statistics lines.
                        String newLine = System.getProperty("line.separator");
                        if (stats.getDescription().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + stats.getDescription();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Status lines, in order: online or offline, current and unique listeners,
                        // peak listeners, maximum listeners and bitrate. A non-zero online value
                        // means online.
                        trackInfoShoutcast = (stats.online != 0 ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline)) + newLine +
                                getString(R.string.metadata_current_listeners,
                                        stats.currentListeners, stats.uniqueListeners) + newLine +
                                getString(R.string.metadata_peak_listeners,
                                        stats.peakListeners) + newLine +
                                getString(R.string.metadata_max_listeners,
                                        stats.maxListeners) + newLine +
                                getString(R.string.metadata_bitrate,
                                        stats.bitrate);
                    }
                    // Live items have no tag data, so artist, album and year are blanked and
                    // onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // The flag is set before showDialog, because onPrepareDialog(2) fills the view
                    // only while it is true.
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Shuffle on keeps the current icon and applies the full tint. Sequential, and any other mode,
     * resets the icon and uses the dimmer indicator tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    //noinspection deprecation
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(indicatorTintColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    //noinspection deprecation
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(indicatorTintColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist, then to the service's playlist, redraws
     * the indicator, saves the mode by name under PLAYLIST_MODE, and shows the toast if one is
     * given. The menu items pass a null message, which shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // This local shadows the field. From here on, this.playlist is the activity's playlist and
        // playlist is the service's.
        Playlist playlist = null;
        if (audioService != null) {
            playlist = audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean generateNewShuffleList;
                if (this.playlist != null) {
                    // The service's playlist is shuffled only when it does not already share the
                    // activity's shuffle order. This keeps the two orders the same after the
                    // activity's playlist was just shuffled.
                    generateNewShuffleList = !playlist.sharesShuffleOrder(this.playlist);
                } else {
                    generateNewShuffleList = true;
                }
                if (generateNewShuffleList) {
                    playlist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the mode is on disk before getShuffleMode next
                // reads it.
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Repeat all and repeat one get the full tint, with repeat one using its own icon. Off, and
     * any other mode, gets the normal icon with the dimmer tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case ALL_TRACKS:
                    //noinspection deprecation
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    //noinspection deprecation
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    //noinspection deprecation
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(indicatorTintColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    //noinspection deprecation
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(indicatorTintColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service is told first, then the activity's copy is updated. The mode is saved by name
     * under REPEAT_MODE, which getRepeatMode reads before anything else.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by its which argument. The cancel
     * listener covers the back key and outside touches, which produce no button click.
     */
    private void showConfirmDialog(
            String prompt, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(prompt)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * Play and pause are mutually exclusive. Pause is shown only when the service is playing and
     * is on this activity's playlist. Both views are looked up lazily and cached in fields.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound, the spec is non-empty, and the path the service
     * maps it to exists on disk. CacheSyncTask calls this from its background thread.
     */
    private boolean isCachedFile(String fileSpec) {
        boolean result = false;
        if (cacheService != null && fileSpec != null && fileSpec.length() > 0) {
            File file = new File(cacheService.getCachedPath(fileSpec));
            result = file.exists();
        }
        return result;
    }

    /**
     * False for a null uri, true for any uri other than the last one whose statistics failed.
     * Example: after a failed fetch for uri X, isNewHtml(X) is false until another failure
     * replaces lastBadHtml.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    private String formatTimeText(int value) {
        return TimeFormat.format(value);
    }

    /**
     * Sends the user to the system write-settings screen for this package, after a confirm prompt.
     * The screen returns with request code 50 in onActivityResult, which resumes the pending
     * ringtone request if the permission was granted.
     */
    private void requestWriteSettings(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(
                                        Uri.parse("package:com.zenritec.ringtone.dj.gagak.salahapaaku"));
                                // 50 is the code onActivityResult checks to recognise this
                                // screen's return.
                                startActivityForResult(
                                        intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    // Brings the service's playlist in line with a newly loaded or expanded one
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a service or a new playlist there is nothing to align. If the service holds no
        // playlist, the new one is simply handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.prepareComparison();
                // If the service still holds a playlist equal to the activity's current one,
                // newPlaylist takes the service's index (the track being played).
                if (!audioServicePlaylist.isEqualTo(playlist)) {
                    // If the service is on an unrelated playlist, it is left untouched and keeps
                    // playing its own list.
                    if (!audioServicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's current track is carried into newPlaylist. The service's own
                    // index is tried first, but only if newPlaylist's slot there holds the item
                    // being played. Otherwise the item is looked up by identity, then by uri. If
                    // nothing matches, the index stays -1 and newPlaylist's index is not changed.
                    int index = audioServicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.matches(newPlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem audioServiceCurrentTrack = audioService.getCurrentItem();
                        if (audioServiceCurrentTrack != null) {
                            index = newPlaylist.indexOf(audioServiceCurrentTrack);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(audioServiceCurrentTrack.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                } else {
                    // The service still holds a playlist equal to the activity's current one, so
                    // the new playlist takes over the service's index unchanged.
                    newPlaylist.setCurrentIndex(audioServicePlaylist.getCurrentIndex());
                }
                // The play state is copied as well, so the rows show the service's state for the
                // current track.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // The service now works on the new instance. The retry counter is reset for it.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Empty or null messages show nothing. A non-empty message replaces the reused toast's text
     * and shows it.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A textColor of -1 means the text color of the toolbar theme is used, if that theme attribute
     * resolves. Otherwise the given color is used. The indicator tint starts as that color and is
     * replaced by the theme's secondary color derived from it. Every player control is then
     * tinted, with shuffle and repeat taking the indicator tint.
     */
    private void applyThemeColors(int textColor) {
        if (textColor == -1) {
            int styleId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (styleId != 0) {
                tintColor = ThemeUtils.getTextColor(
                        ThemeUtils.obtainTheme(this, styleId));
            }
        } else {
            tintColor = textColor;
        }
        indicatorTintColor = tintColor;
        int styleId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (styleId != 0) {
            indicatorTintColor =
                    ThemeUtils.getSecondaryColor(
                            ThemeUtils.obtainTheme(this, styleId), tintColor);
        }
        ImageView ivPlay = (ImageView) findViewById(R.id.play);
        if (ivPlay != null) {
            ivPlay.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView ivPause = (ImageView) findViewById(R.id.pause);
        if (ivPause != null) {
            ivPause.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView tvTrack = (TextView) findViewById(R.id.track_title);
        if (tvTrack != null) {
            tvTrack.setTextColor(tintColor);
        }
        TextView tvElapsed = (TextView) findViewById(R.id.time_current);
        if (tvElapsed != null) {
            tvElapsed.setTextColor(tintColor);
        }
        ImageView ivPrevious = (ImageView) findViewById(R.id.prev);
        if (ivPrevious != null) {
            ivPrevious.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView ivNext = (ImageView) findViewById(R.id.next);
        if (ivNext != null) {
            ivNext.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView ivShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (ivShuffle != null) {
            ivShuffle.setColorFilter(indicatorTintColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView ivRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (ivRepeat != null) {
            ivRepeat.setColorFilter(indicatorTintColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView tvDuration = (TextView) findViewById(R.id.time_total);
        if (tvDuration != null) {
            tvDuration.setTextColor(tintColor);
        }
    }

    /**
     * Checks, in order: external storage mounted, a playlist present, a valid index with an item,
     * an item that is not a live stream, and, for the ringtone type only, a phone service. Each
     * failure shows a long toast. If all pass, SetRingtoneService receives the item, the playlist
     * folder and the type, and its outcome arrives as a SetRingtoneService broadcast.
     */
    private void startSetRingtone(int trackIndex, int ringtoneType) {
        boolean externalStorageAvailable = isExternalStorageMounted();
        if (externalStorageAvailable) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.zenritec.ringtone.dj.gagak.salahapaaku.SetRingtoneService.AUDIO_ITEM",
                                item);
                        intent.putExtra("com.zenritec.ringtone.dj.gagak.salahapaaku.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.zenritec.ringtone.dj.gagak.salahapaaku.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
                    }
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
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up on first use and cached. A missing view is skipped without error.
     */
    private void setTotalTime(String value) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(value);
        }
    }

    /**
     * Makes trackIndex current in the activity's playlist and then, if the service reference
     * exists, hands the playlist to the service and sends it a play intent carrying the index. The
     * item is fetched through the adapter, so the index is an adapter position, and nothing is
     * sent when the adapter has no item there. With no service reference, only the current index
     * changes.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null) {
            boolean audioServiceRunning = false;
            if (audioService != null) {
                audioServiceRunning = true;
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoPlay(false);
            }
            if (audioServiceRunning) {
                Intent intent =
                        new Intent(
                                audioService.getPlayAction(),
                                null, this, audioService.getClass());
                intent.putExtra("com.zenritec.ringtone.dj.gagak.salahapaaku.extra.TRACK_INDEX",
                        trackIndex);
                // startService, not only binding, so playback continues after the activity unbinds
                // in onStop.
                startService(intent);
                // Dropping the cached title view makes updatePlayerUi treat the title as unset and
                // write the service's now-playing text.
                trackTitleView = null;
                // The reference can exist while unbound after onServiceDisconnected. In that case
                // the same intent is used to bind again, and the UI updates when the connection
                // arrives.
                if (!serviceBound) {
                    serviceBindPending = true;
                    bindService(intent, audioConnection, BIND_AUTO_CREATE);
                } else {
                    updatePlayerUi();
                }
            }
        }
    }

    /**
     * Same lazy lookup-and-cache pattern as setTotalTime.
     */
    private void setCurrentTime(String value) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(value);
        }
    }

    /**
     * Returns "audio_event", built from the lower-cased type and a suffix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_" + "event";
    }

    /**
     * Maps the three RingtoneManager types to their display strings. Any other value throws
     * IllegalArgumentException. Callers pass only the three constants.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String result;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return result;
    }

    /**
     * statusText is recorded even when the view cannot be found, so the title is still saved and
     * restored across recreation.
     */
    private void setTrackTitle(String value) {
        statusText = value;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(value);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four resource arrays and save it
     * afterwards. A bare playlist carrying the name, folder mode, current shuffle and repeat modes
     * and the class name as id is placed in the manager's static slot before the intent is sent.
     * The spinner runs until PLAYLIST_EXPANDED, an ERROR_EXPANDING status, or onStop.
     */
    private void expandPlaylist() {
        Intent intent =
                new Intent(
                        "com.zenritec.ringtone.dj.gagak.salahapaaku.Audio591478.PlaylistManager.action.EXPAND",
                        null, getApplicationContext(), Audio591478_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio591478/playlist_1";
        builder.folderMode = Playlist.FolderMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();

        Audio591478_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.zenritec.ringtone.dj.gagak.salahapaaku.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio591478_track_files);
        intent.putExtra("com.zenritec.ringtone.dj.gagak.salahapaaku.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio591478_track_titles);
        intent.putExtra("com.zenritec.ringtone.dj.gagak.salahapaaku.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio591478_track_descriptions);
        intent.putExtra("com.zenritec.ringtone.dj.gagak.salahapaaku.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio591478_track_types);
        intent.putExtra("com.zenritec.ringtone.dj.gagak.salahapaaku.PlaylistManager.extra.FILENAME",
                "Audio591478_playlist.json");
        intent.putExtra("com.zenritec.ringtone.dj.gagak.salahapaaku.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        // The reply arrives as PLAYLIST_EXPANDED, which PlaylistManagerReceiver handles.
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Shows the current playlist: the adapter is created on the first call and has its playlist
     * swapped afterwards. Then the saved scroll position is restored, a new CacheSyncTask is
     * started, and any pending autoplay is consumed. Nothing happens before onCreate has set up
     * the recycler view.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            adapter =
                    new PlaylistAdapter(
                            this, this, this, playlist, R.layout.audio_list_row_audio591478);
            recyclerView.setAdapter(adapter);
        } else {
            adapter = recyclerView.getAdapter();
            if (adapter != null) {
                ((PlaylistAdapter) adapter).setPlaylist(playlist);
            }
        }

        // The position is restored after the adapter has its data, so the row index exists to
        // scroll to.
        restoreListPosition();
        cacheTask = new CacheSyncTask();
        // The task reads everything through this field, so it is set before execute.
        cacheTask.activity = this;
        cacheTask.execute();

        if (playlist != null && audioService != null) {
            // Same start rule as in onServiceConnected: play only when the service is idle, or
            // paused on a different playlist. The launch index wins over autoStart.
            if (autoPlayTrack >= 0) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                boolean isServicePlaylist = playlist.matches(audioServicePlaylist);
                if (audioService.isIdle() ||
                        (audioService.isPaused() && !isServicePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoStart) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                boolean isServicePlaylist = playlist.matches(audioServicePlaylist);
                if (audioService.isIdle() ||
                        (audioService.isPaused() && !isServicePlaylist)) {
                    playTrack(0);
                }
            } else {
                // Nothing was pending, so autoStart does not need resetting.
                return;
            }

            autoStart = false;
        }
    }

    /**
     * Named preference file holding PLAYLIST_MODE and REPEAT_MODE. It is separate from the
     * per-activity preferences that hold the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.zenritec.ringtone.dj.gagak.salahapaaku.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved preference wins, and since it defaults to OFF the result is non-null whenever the
     * preferences exist. The playlist, the service and finally OFF are used only when the
     * preferences are null. A stored name that matches no constant makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = getSavedRepeatMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }

        return result;
    }

    /**
     * Same order as getRepeatMode, with SEQUENTIAL as the default and final fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = getSavedShuffleMode();

        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Returns the saved repeat mode, or OFF when nothing is stored. Null only when the preferences
     * cannot be obtained.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode result = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatMode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(repeatMode);
        }

        return result;
    }

    /**
     * Returns the saved shuffle mode, or SEQUENTIAL when nothing is stored. Null only when the
     * preferences cannot be obtained.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode result = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String playlistMode =
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(playlistMode);
        }

        return result;
    }

    /**
     * Scrolls back to the row index saved by saveListPosition, or to the top when none is stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, with NO_POSITION (no row fully visible) stored as 0. The
     * playlist's play state and current index are written alongside. Called on every pause and
     * before a manual refresh.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both the service and a playlist exist and the service's playlist matches this
     * one. Buttons, broadcasts and the seek bar use it to ignore a service busy with another
     * activity's list.
     */
    private boolean isPlayingPlaylist() {
        boolean result = false;
        if (audioService != null && playlist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            result = playlist.matches(audioServicePlaylist);
        }
        return result;
    }

    /**
     * The write-settings permission exists only from Android M on. Earlier versions always report
     * true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * A missing TelephonyManager counts as having a phone. Only a device reporting PHONE_TYPE_NONE
     * is treated as having none.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState());
    }

    /**
     * The spinner replaces the refresh item's icon. Before the options menu exists, the request is
     * parked in progressPending for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Redraws the player bar from the service. When the service is on this playlist and has a
     * track, it sets the seek bar range and position, the two time labels and, if needed, the
     * title, and starts the progress loop while playing. Otherwise it resets everything to no
     * track and stops the blinking. A position or duration of -1 shows as 0:00.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    boolean setTrackTitle = false;
                    // The title is rewritten only when no view is cached yet or it still shows
                    // no_track, so a live error or status text is not overwritten.
                    if (trackTitleView == null) {
                        setTrackTitle = true;
                    } else {
                        if (statusText == null ||
                                statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle = true;
                        }
                    }
                    if (setTrackTitle) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int time = audioService.getPosition();
                    String timeText = "0:00";
                    if (time != -1) {
                        seekBar.setProgress(time);
                        timeText = formatTimeText(time);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(timeText);
                    time = audioService.getDuration();
                    timeText = "0:00";
                    if (time != -1) {
                        timeText = formatTimeText(time);
                    }
                    setTotalTime(timeText);
                    if (audioService.isPlaying()) {
                        // Starts the once-a-second loop. progressRunnable keeps reposting itself
                        // only while the service is playing.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is reinstalled on every call. fromUser separates a drag from the
                // loop's own setProgress calls, which must not seek.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                // Seeking is sent only when the service is still on this playlist.
                                // The label follows the thumb either way.
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(formatTimeText(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    // Rows are redrawn so no row keeps showing a play state that no longer
                    // applies.
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Hands the current playlist to the manager through its static slot, then asks it to save to
     * the shared JSON file. The PLAYLIST_SAVED reply needs no handling.
     */
    private void savePlaylist() {
        Intent intent =
                new Intent(
                        "com.zenritec.ringtone.dj.gagak.salahapaaku.Audio591478.PlaylistManager.action.SAVE",
                        null, this, Audio591478_PlaylistManager.class);
        intent.putExtra("com.zenritec.ringtone.dj.gagak.salahapaaku.PlaylistManager.extra.FILENAME",
                "Audio591478_playlist.json");
        Audio591478_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Restores the refresh icon and clears any parked request, so a later menu build does not
     * restart the spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        progressPending = false;
    }

    /**
     * Stops the blinking and leaves the time visible. It does nothing until the time view has been
     * cached by setCurrentTime.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each tick flips the current-time text between visible and invisible. It is started on Paused
     * and stopped by stopBlinking and onDestroy.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Reads the service position, puts it on the seek bar and time label, and reposts itself after
     * one second while the service is playing. A -1 position shows 0:00. Stopping the service ends
     * the loop on the next tick.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                final int SEEK_INTERVAL_MILLISECS = 1000;
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(formatTimeText(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(
                                this, SEEK_INTERVAL_MILLISECS);
                    }
                }
            }
        }
    };

    /**
     * Negative positions, such as a row with no adapter position, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for a row. The group id encodes the action and the item id
     * carries the row index, and onContextItemSelected decodes both. Group 6 is track info, 1
     * ringtone (only with a phone), 2 notification, 3 alarm and 4 share. A null item still gets
     * the sound and share entries, under a generic header.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, final int itemIndex) {
        if (playlist != null) {
            if (playlist.isValidIndex(itemIndex)) {
                AudioItem item = playlist.getItem(itemIndex);
                if (item != null) {
                    contextMenu.setHeaderTitle(item.title);
                    contextMenu.add(6, itemIndex, Menu.NONE, R.string.audio_context_menu_track_info);
                } else {
                    contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneEnabled) {
                    if (hasPhoneService()) {
                        contextMenu.add(1, itemIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationEnabled) {
                    contextMenu.add(2, itemIndex, Menu.NONE,
                            R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    contextMenu.add(3, itemIndex, Menu.NONE,
                            R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    contextMenu.add(4, itemIndex, Menu.NONE, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio591478_activity_title);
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
        return getResources().getStringArray(
                R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The parent screen is reachable only if the helper reports it for the "material" style.
        return parentLookup.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the return from the write-settings screen. If writing is now allowed and
     * a request is pending, startRingtoneSet resumes it, which may ask for the storage permission
     * next. Otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        startRingtoneSet(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches player-bar clicks by view id. Prev and next act through the service only while it
     * is on this playlist. Otherwise they just move this playlist's cursor and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play always hands this playlist to the service first, so playing from the bar
                // takes the service over from any other playlist.
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                Intent intent =
                        new Intent(
                                audioService.getPlayAction(),
                                null, this, audioService.getClass());
                // With no playlist the index defaults to 0. Otherwise the playlist's current index
                // is sent.
                int trackIndex = 0;
                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                }
                intent.putExtra("com.zenritec.ringtone.dj.gagak.salahapaaku.extra.TRACK_INDEX",
                        trackIndex);
                intent.putExtra("com.zenritec.ringtone.dj.gagak.salahapaaku.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent =
                        new Intent(
                                audioService.getPauseAction(),
                                null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent =
                        new Intent(
                                audioService.getStopAction(),
                                null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingPlaylist()) {
                Intent intent =
                        new Intent(
                                audioService.getPreviousAction(),
                                null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent intent =
                        new Intent(
                                audioService.getNextAction(),
                                null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            // Shuffle toggles between the two modes, with a toast saying which one is now active.
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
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
            }
        }
    }

    /**
     * Decodes a context-menu choice: the item id is the row index and the group id the action. 1
     * to 3 set a sound, 4 shares, 6 shows info, 11 downloads then plays, 12 queues a download, 13
     * cancels it, 19 deletes the cached file, 14 and 15 play, 16 pauses, 17 stops and 18 resets
     * the saved position. An item id of -1 and unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = false;
        int itemId = item.getItemId();
        if (itemId == -1) {
            result = super.onContextItemSelected(item);
        } else {
            int trackListIndex = itemId;
            int groupId = item.getGroupId();
            switch (groupId) {
                case 1:
                    if (ringtoneEnabled) {
                        // The write-settings permission is dealt with first. startRingtoneSet then
                        // handles the storage permission.
                        if (canWriteSettings()) {
                            startRingtoneSet(1, trackListIndex);
                        } else {
                            requestWriteSettings(1, trackListIndex);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            startRingtoneSet(2, trackListIndex);
                        } else {
                            requestWriteSettings(2, trackListIndex);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            startRingtoneSet(3, trackListIndex);
                        } else {
                            requestWriteSettings(3, trackListIndex);
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackListIndex);
                            if (audioItem != null) {
                                String description = describeItem(audioItem);
                                if (description.length() == 0) {
                                    // Fallback text naming the theme color's display name.
                                    description = getString(R.string.listening_to,
                                            ColorResolver.getDisplayName(this, themeColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, description);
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
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackListIndex);
                        if (audioItem != null) {
                            // trackInfoItem has to be set before showDialog(3), because
                            // onPrepareDialog(3) reads it to start the fetch.
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11: {
                    boolean cachingPossible = false;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackListIndex);
                        if (audioItem != null) {
                            // Live streams and items that cannot be cached are ignored without any
                            // message.
                            if (audioItem.isCacheable() && !audioItem.source.isLive()) {
                                cachingPossible = true;
                            }
                            if (cachingPossible) {
                                // Each PendingIntent gets a fresh request code. Extras are ignored
                                // when Android matches PendingIntents, so a shared code would
                                // return an older intent with stale extras.
                                int requestId = PendingIdGenerator.next();
                                String title = audioItem.title;
                                // Builds the play intent that fires once the download finishes. It
                                // carries the row, the player type, the playlist id, the manager's
                                // action prefix, the title if any, and a pending load intent so
                                // the service can reload the playlist.
                                Intent intent = new Intent("com.zenritec.ringtone.dj.gagak.salahapaaku.audio.action.PLAY",
                                        null, this, AudioService.class);
                                intent.putExtra("com.zenritec.ringtone.dj.gagak.salahapaaku.extra.TRACK_INDEX",
                                        trackListIndex);
                                intent.putExtra("com.zenritec.ringtone.dj.gagak.salahapaaku.extra.PLAYER_TYPE",
                                        0);
                                if (playlist != null) {
                                    intent.putExtra("com.zenritec.ringtone.dj.gagak.salahapaaku.extra.PLAYLIST_ID",
                                            playlist.id);
                                }
                                intent.putExtra("com.zenritec.ringtone.dj.gagak.salahapaaku.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio591478_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    intent.putExtra("com.zenritec.ringtone.dj.gagak.salahapaaku.extra.TITLE",
                                            title);
                                }

                                Intent loadIntent =
                                        Audio591478_PlaylistManager.createLoadIntent(
                                                this, "Audio591478_playlist.json");
                                // The load intent gets its own generated request code, separate
                                // from the play intent's, so the two PendingIntents are never
                                // matched together.
                                PendingIntent loadPendingIntent =
                                        PendingIntent.getService(this, PendingIdGenerator.next(),
                                                loadIntent, PendingIntent.FLAG_IMMUTABLE);
                                intent.putExtra("com.zenritec.ringtone.dj.gagak.salahapaaku.extra.PLAYLIST_LOAD_INTENT",
                                        loadPendingIntent);

                                PendingIntent pendingIntent =
                                        PendingIntent.getService(this, requestId, intent, PendingIntent.FLAG_IMMUTABLE);
                                if (pendingIntent != null) {
                                    // When the cache service is bound it is called directly.
                                    // Otherwise a DOWNLOAD intent with AUTOPLAY true and the play
                                    // PendingIntent starts it.
                                    if (cacheService != null) {
                                        cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                                    } else {
                                        intent =
                                                new Intent(
                                                        "com.zenritec.ringtone.dj.gagak.salahapaaku.AudioCache.action.DOWNLOAD",
                                                        null, getApplicationContext(),
                                                        AudioCacheService.class);
                                        intent.putExtra(
                                                "com.zenritec.ringtone.dj.gagak.salahapaaku.extra.FROM_URI",
                                                audioItem.uri);
                                        intent.putExtra(
                                                "com.zenritec.ringtone.dj.gagak.salahapaaku.extra.AUTOPLAY",
                                                true);
                                        intent.putExtra(
                                                "com.zenritec.ringtone.dj.gagak.salahapaaku.extra.AUTOPLAY_INTENT",
                                                pendingIntent);
                                        startService(intent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                }
                case 12: {
                    boolean cachingPossible = false;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackListIndex);
                        if (audioItem != null) {
                            if (audioItem.isCacheable() && !audioItem.source.isLive()) {
                                cachingPossible = true;
                            }
                            if (cachingPossible) {
                                if (cacheService != null) {
                                    // Same download without autoplay, either queued directly or
                                    // sent as a DOWNLOAD intent with AUTOPLAY false.
                                    cacheService.enqueueDownload(audioItem.uri);
                                } else {
                                    Intent intent =
                                            new Intent(
                                                    "com.zenritec.ringtone.dj.gagak.salahapaaku.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(),
                                                    AudioCacheService.class);
                                    intent.putExtra(
                                            "com.zenritec.ringtone.dj.gagak.salahapaaku.extra.FROM_URI",
                                            audioItem.uri);
                                    intent.putExtra(
                                            "com.zenritec.ringtone.dj.gagak.salahapaaku.extra.AUTOPLAY",
                                            false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                }
                case 13:
                    if (playlist != null) {
                        if (cacheService != null) {
                            AudioItem audioItem = playlist.getItem(trackListIndex);
                            if (audioItem != null) {
                                // Cancelling needs the bound service. With no binding, nothing is
                                // sent.
                                cacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                case 19: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackListIndex);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                // Deleting works both ways: directly when bound, through a DELETE
                                // intent otherwise.
                                cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent intent =
                                        new Intent(
                                                "com.zenritec.ringtone.dj.gagak.salahapaaku.AudioCache.action.DELETE",
                                                null, getApplicationContext(),
                                                AudioCacheService.class);
                                intent.putExtra(
                                        "com.zenritec.ringtone.dj.gagak.salahapaaku.extra.FROM_URI",
                                        audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case 14:
                case 15:
                    playTrack(trackListIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16: {
                    boolean pauseRequested = false;
                    if (audioService != null && playlist != null) {
                        Playlist audioServicePlaylist = audioService.getPlaylist();
                        // Pause is sent only when the pressed row is the current track of the
                        // playlist the service is playing.
                        pauseRequested =
                                playlist.matches(audioServicePlaylist) &&
                                        playlist.isCurrentIndex(trackListIndex);
                    }
                    if (pauseRequested) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        Intent intent =
                                new Intent(
                                        audioService.getPauseAction(),
                                        null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case 17: {
                    boolean stopRequested = false;
                    if (audioService != null && playlist != null) {
                        Playlist audioServicePlaylist = audioService.getPlaylist();
                        // Same rule as pause: only the current track of the service's playlist can
                        // be stopped from a row.
                        stopRequested =
                                playlist.matches(audioServicePlaylist) &&
                                        playlist.isCurrentIndex(trackListIndex);
                    }
                    if (stopRequested) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        Intent intent =
                                new Intent(
                                        audioService.getStopAction(),
                                        null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case 18: {
                    // Resets a row's resume point to 0. For the track the service is on, the
                    // player also seeks to 0. Any other row needs the cache service to store the
                    // value under its uri, and nothing changes without it. Rows are redrawn only
                    // when something was reset.
                    boolean positionReset = false;
                    if (audioService != null && playlist != null) {
                        Playlist audioServicePlaylist = audioService.getPlaylist();
                        if (playlist.matches(audioServicePlaylist) &&
                                playlist.isCurrentIndex(trackListIndex)) {
                            positionReset = true;
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setCacheValue(
                                        playlist.getUri(trackListIndex),
                                        0);
                            }
                        } else {
                            if (cacheService != null) {
                                positionReset = true;
                                cacheService.setCacheValue(
                                        playlist.getUri(trackListIndex),
                                        0);
                            }
                        }
                        if (positionReset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                default:
                    // Unknown groups return the superclass's answer directly and skip the true set
                    // below.
                    return super.onContextItemSelected(item);
            }
            result = true;
        }
        return result;
    }

    /**
     * Sets up the screen in order: controls stub, button listeners, list, restored state, launch
     * extras, then the playlist. Expandable playlists are loaded through the manager, others are
     * built from resources at once, and nothing new is started while the manager is already busy.
     * Ads, rotation and tints come last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager =
                LocalBroadcastManager.getInstance(
                        this);

        setToolbarTitle(R.string.Audio591478_activity_title);

        ViewStub musicControlView = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlView != null) {
            musicControlView.setLayoutResource(R.layout.music_controls);
            // The inflated view keeps the id from its own layout.
            musicControlView.setInflatedId(View.NO_ID);
            View musicControls = musicControlView.inflate();
            if (musicControls == null) {
                musicControlView.setVisibility(View.GONE);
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
        ImageButton ibPrev = (ImageButton) findViewById(R.id.prev);
        if (ibPrev != null) {
            ibPrev.setOnClickListener(this);
        }
        ImageButton ibNext = (ImageButton) findViewById(R.id.next);
        if (ibNext != null) {
            ibNext.setOnClickListener(this);
        }
        ImageButton ibShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ibShuffle != null) {
            ibShuffle.setOnClickListener(this);
        }
        ImageButton ibRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (ibRepeat != null) {
            ibRepeat.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows do not change the recycler's own size, so it can skip re-measuring.
        recyclerView.setHasFixedSize(true);

        layoutManager =
                new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The color is looked up once. The field keeps -1 until then.
        if (themeColor == -1) {
            themeColor = ColorResolver.resolveColor(this);
        }

        // True when an info dialog was open or a fetch was running at save time. Expansion is then
        // requested with a zero maximum age instead of one day.
        boolean trackInfoPending = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
            lastBadHtml =
                    savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText =
                    savedInstanceState.getString("StatusText");
            // The restored title is applied at once, since the title view is available now that
            // the layout exists.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The launch extra is read only on a fresh start, so a rotation does not replay the
            // track.
            autoPlayTrack = savedInstanceState == null
                    ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        autoStart = savedInstanceState == null && !fromNotification;

        // A load or expansion already in progress will broadcast its result, so no second request
        // is sent.
        if (!Audio591478_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(
                            this, R.array.Audio591478_track_types, R.array.Audio591478_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                boolean needExpand = !showingTrackInfo && !trackInfoPending;
                // 86400000 ms is one day. A restored dialog passes 0 instead.
                loadPlaylist(needExpand ? 86400000L : 0L);
            } else {
                // Not expandable: the playlist is built synchronously from the four arrays and
                // shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio591478/playlist_1";
                builder = builder.fromResources(this,
                        R.array.Audio591478_track_files,
                        R.array.Audio591478_track_titles,
                        R.array.Audio591478_track_descriptions,
                        R.array.Audio591478_track_types);
                builder.folderMode = Playlist.FolderMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        } else {
            // The manager is busy. The flags are recomputed only on a fresh start, and restored
            // values are kept after recreation.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable =
                        Playlist.isExpandable(
                                this, R.array.Audio591478_track_types,
                                R.array.Audio591478_track_files);
            }
            // An expansion in progress shows the spinner until its broadcast arrives.
            if (Audio591478_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, contentAdLayout);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 is the info dialog. Its view is kept in trackInfoView so onPrepareDialog can fill
     * it, and closing it clears showingTrackInfo. Dialog 3 is the indeterminate progress dialog
     * shown while info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog1, int button) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                // Cancelling during a fetch cancels the loader, forgets the item
                                // and removes the dialog, so the next request builds it again.
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    trackInfoItem = null;
                                    removeDialog(3);
                                }
                            }
                        });
                dialog = progressDialog;
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The share action is forced into the action bar with its icon, or removed when disabled. The
     * refresh item stays only while needRefresh is set, and a spinner requested earlier starts now
     * that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            boolean startAnimation = false;
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startAnimation = true;
                progressPending = false;
            }
            if (startAnimation) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * The content ad is loaded again into the same layout when the base activity reports a delayed
     * ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, contentAdLayout);
    }

    /**
     * The fetch is cancelled and the service reference dropped, so late callbacks and receivers
     * that check for null do nothing.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        blinker.stop();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            case R.id.refresh: {
                // The scroll position is saved before the list is rebuilt, so refreshList can
                // restore it.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                result = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_off: {
                // Repeat entries act only when a playlist exists. Otherwise the item goes to the
                // superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            }
            case R.id.share: {
                String description = "";
                boolean serviceActive = false;
                if (audioService != null) {
                    serviceActive = audioService.hasTrack();
                }
                // With a track loaded, the share text is the service's now-playing text plus the
                // item's uri if it can be shared. Otherwise it is describeItem of this playlist's
                // current item, if one is selected.
                if (serviceActive) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        description =
                                getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isUrlShareable()) {
                            if (description.length() > 0) {
                                description += " ";
                            }
                            description += currentItem.uri;
                        }
                    }
                } else {
                    if (playlist != null) {
                        int index = playlist.getCurrentIndex();
                        if (index != -1) {
                            description = describeItem(playlist.getCurrentItem());
                        }
                    }
                }

                // Nothing to share, so the text falls back to the theme color's display name.
                if (description.length() == 0) {
                    description = getString(R.string.listening_to,
                            ColorResolver.getDisplayName(this, themeColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, description);

                startActivity(intent);
                result = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent =
                            new Intent(
                                    audioService.getStopAction(),
                                    null, this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;
            }
        }

        if (!result) {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is saved on every pause, so restoreListPosition has a recent value.
        saveListPosition();

        retainingConfig = false;
    }

    /**
     * For dialog 2, copies the trackInfo fields into the view. Each section's heading, divider and
     * text are shown only when its text is non-empty, and a missing title shows
     * track_has_no_title. For dialog 3, starts the fetch for trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        TextView tv;
        View heading;
        View line;

        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        String title;
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            title = trackInfoTitle;
                        } else {
                            title = getString(R.string.track_has_no_title);
                        }
                        tv.setText(title);
                    }
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    tv =
                            (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv =
                            (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv =
                            (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv =
                            (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the description is laid out.
                                // Scrolling before layout would have no height to scroll into.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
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
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == 3) {
            // Live items fetch remote statistics, unless this uri already failed, in which case
            // the title-only dialog is shown. A null or empty result is remembered in lastBadHtml.
            // Other items read their tags through the asset or local loader.
            if (trackInfoItem != null) {
                final AudioItem item = trackInfoItem;
                if (item.source.isLive()) {
                    boolean getInfo = isNewHtml(item.uri);
                    if (getInfo) {
                        trackInfoItem = item;
                        Downloader.DownloadListener completionListener =
                                new Downloader.DownloadListener() {
                                    @Override
                                    public void onDownloadComplete(ListenerStats stats) {
                                        if (stats == null || stats == ListenerStats.empty()) {
                                            lastBadHtml = item.uri;
                                        }
                                        showTrackInfo(item, stats);
                                    }

                                    // A failure also arrives above, as the empty stats.
                                    @Override
                                    public void onDownloadError(String uri, int errorCode) {
                                    }
                                };
                        RemoteInfoTask loader =
                                new RemoteInfoTask(completionListener);
                        trackInfoTask = loader;
                        loader.execute(new String[]{item.uri});
                    } else {
                        // A known failing uri skips the network and shows the title-only dialog at
                        // once.
                        showTrackInfo(item, ListenerStats.empty());
                    }
                } else {
                    trackInfoItem = item;
                    TrackInfoListener completionListener =
                            new TrackInfoListener() {
                                @Override
                                public void onTrackInfoLoaded(final TrackInfo info) {
                                    trackInfoTask = null;
                                    trackInfoItem = null;
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(3); // Remove the 'getting track info' progress dialog
                                                // Tags that could not be read are reported, not shown.
                                                if (info == null) {
                                                    Toast.makeText(Audio591478.this, R.string.unable_to_get_track_info,
                                                            Toast.LENGTH_LONG).show();
                                                    return;
                                                }
                                                trackInfoTitle = info.title;
                                                trackInfoAlbum = info.album;
                                                trackInfoArtist = info.artist;
                                                trackInfoYear = info.year;
                                                trackInfoShoutcast = "";
                                                trackInfoDescription = item.description;
                                                trackInfoScrollY = 0;
                                                showingTrackInfo = true;
                                                showDialog(2);
                                            }
                                        });
                                    }
                                }
                            };
                    // Assets are read through a file descriptor. Any other item goes through the
                    // path loader by uri.
                    if (item.isAsset()) {
                        AssetInfoTask loader =
                                new AssetInfoTask(completionListener);
                        trackInfoTask = loader;
                        try {
                            String itemPathName = item.uri;
                            // A non-empty playlist folder prefixes the asset path. Example: folder
                            // "audio" and uri "a.mp3" open "audio/a.mp3".
                            String assetPathName = playlist.folder;
                            boolean hasPath = assetPathName != null && !"".equals(assetPathName);
                            if (hasPath) {
                                itemPathName = assetPathName + "/" + itemPathName;
                            }
                            loader.execute(new AssetFileDescriptor[]{getAssets().openFd(itemPathName)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, null);
                                    }
                                });
                            }
                        }
                    } else {
                        LocalInfoTask loader =
                                new LocalInfoTask(completionListener);
                        trackInfoTask = loader;
                        loader.execute(new String[]{item.uri});
                    }
                }
            } else {
                // No item to fetch, for example after a cancel, so the progress dialog is removed.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3); // Remove the 'getting track info' progress dialog
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the shuffle and repeat radio items that match the current modes each time the menu
     * opens. Any mode other than ONE_TRACK or ALL_TRACKS checks the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
        if (modeItem != null) {
            SubMenu submenu = modeItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem menuItem = submenu.findItem(
                        shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                                ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        modeItem = menu.findItem(R.id.repeat_mode);
        if (modeItem != null) {
            SubMenu submenu = modeItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem menuItem = submenu.findItem(menuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 come from startRingtoneSet. When granted, the row saved in pendingTrackIndex is
     * set as the matching sound type. The pending request is cleared afterwards in every case,
     * denial and other codes included.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
            case 2:
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    switch (requestCode) {
                        case 1:
                            startSetRingtone(
                                    pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                            break;
                        case 2:
                            startSetRingtone(
                                    pendingTrackIndex,
                                    RingtoneManager.TYPE_NOTIFICATION);
                            break;
                        case 3:
                            startSetRingtone(
                                    pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                            break;
                    }
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * On return to an expandable playlist, the content ad is refreshed and the manager's last
     * status decides: EXPANDED triggers a new expansion, SAVED a load accepting one-day-old data,
     * and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.refresh();

            final PlaylistManagerStatus playlistStatus = Audio591478_PlaylistManager.readStatus(this);

            if (playlistStatus == PlaylistManagerStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistManagerStatus.SAVED) {
                loadPlaylist(86400000L);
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
        // The flag is set before the superclass returns its retained object.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        // These values are read back by onCreate under the same keys.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the info dialog is showing and its scroll view
        // exists. Otherwise no offset is stored and onCreate restores 0.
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
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service only when not already bound or binding, and the cache service on
     * every start (onStop unbinds it). The four receivers are registered at most once each and are
     * unregistered in onStop.
     */
    @Override
    public void onStart() {
        super.onStart();
        // The player type preference is read again on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindPending) {
            serviceBindPending = true;
            Intent intent =
                    new Intent(
                            "com.zenritec.ringtone.dj.gagak.salahapaaku.audio.action.START",
                            null, this, AudioService.class);
            // Player type 0 is the same value the play intents send.
            intent.putExtra("com.zenritec.ringtone.dj.gagak.salahapaaku.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start, and onStop always unbinds it.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.zenritec.ringtone.dj.gagak.salahapaaku.broadcast.STATE_CHANGED");
            filter.addAction(
                    "com.zenritec.ringtone.dj.gagak.salahapaaku.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.zenritec.ringtone.dj.gagak.salahapaaku.broadcast.POSITION_CHANGED");
            filter.addAction("com.zenritec.ringtone.dj.gagak.salahapaaku.broadcast.TRACK_CHANGED");
            filter.addAction("com.zenritec.ringtone.dj.gagak.salahapaaku.broadcast.ERROR");
            // Local broadcasts reach these receivers only if they match an action and carry the
            // default category.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(
                        audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.zenritec.ringtone.dj.gagak.salahapaaku.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.zenritec.ringtone.dj.gagak.salahapaaku.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(
                        setRingtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.zenritec.ringtone.dj.gagak.salahapaaku.Audio591478.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.zenritec.ringtone.dj.gagak.salahapaaku.Audio591478.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.zenritec.ringtone.dj.gagak.salahapaaku.Audio591478.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.zenritec.ringtone.dj.gagak.salahapaaku.Audio591478.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                    "com.zenritec.ringtone.dj.gagak.salahapaaku.Audio591478.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(
                        playlistReceiver, filter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.zenritec.ringtone.dj.gagak.salahapaaku.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.zenritec.ringtone.dj.gagak.salahapaaku.AudioCache.broadcast.DELETED");
            filter.addAction("com.zenritec.ringtone.dj.gagak.salahapaaku.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            // The cache receiver is the one registered without a null check on the new receiver.
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        // The bar is drawn from what is known now. If the service is not connected yet it shows no
        // track until onServiceConnected redraws it.
        updatePlayerUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop, unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Audio591478_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // The sync task is cancelled, so its result does not redraw a stopped screen.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // A binding made, or asked for, is undone. The cleared flags let the next onStart bind
        // again.
        if (serviceBound || serviceBindPending) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindPending = false;
        }
        unbindService(cacheConnection);
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(
                    audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(
                    setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(
                    playlistReceiver);
            playlistReceiver = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // The cached views are dropped, so the next updatePlayerUi looks them up again and
        // rewrites the title.
        trackTitleView = null;
        seekBar = null;
        // A spinner left running is cleared, along with any request parked for it.
        stopRefreshAnimation();
    }

    /**
     * A primary color of -1 leaves the controls' background alone. The text color goes to
     * applyThemeColors, where -1 means the theme default.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int textColor) {
        if (primaryColor != -1) {
            LinearLayout llControls;
            toolbarColor = primaryColor;
            llControls = (LinearLayout) findViewById(R.id.music_controls);
            if (llControls != null) {
                llControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Reflects audio service broadcasts in the player bar, but ignores them all while the service
     * is on another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.zenritec.ringtone.dj.gagak.salahapaaku.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.zenritec.ringtone.dj.gagak.salahapaaku.extra.STATE");
                intent.getIntExtra("com.zenritec.ringtone.dj.gagak.salahapaaku.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant, or valueOf throws.
                AudioService.PlaybackState playbackState =
                        AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    // Preparing already shows the pause button and resets the time, so the bar
                    // responds before audio starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Pausing blinks the time text until playback resumes or stops.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            // A stopped track clears the title to empty, unless it already reads
                            // no_track.
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so each row's play marker follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.zenritec.ringtone.dj.gagak.salahapaaku.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates only move the bar once it has been looked up.
                if (seekBar != null) {
                    int position = intent.getIntExtra(
                            "com.zenritec.ringtone.dj.gagak.salahapaaku.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(formatTimeText(position));
                }
            } else if ("com.zenritec.ringtone.dj.gagak.salahapaaku.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra(
                        "com.zenritec.ringtone.dj.gagak.salahapaaku.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text shows no_track. A non-empty one becomes empty while
                // the service is stopped and the title is not already no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.zenritec.ringtone.dj.gagak.salahapaaku.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.zenritec.ringtone.dj.gagak.salahapaaku.broadcast.ERROR".equals(action)) {
                String errorMsg = intent.getStringExtra(
                        "com.zenritec.ringtone.dj.gagak.salahapaaku.extra.ERROR_MESSAGE");
                // Service errors replace the title with their message.
                if (errorMsg != null) {
                    setTrackTitle(errorMsg);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.zenritec.ringtone.dj.gagak.salahapaaku.SetRingtoneService.RINGTONE_SET".equals(action)) {
                if ("com.zenritec.ringtone.dj.gagak.salahapaaku.SetRingtoneService.ERROR".equals(action)) {
                }
            }
        }
    }

    /**
     * Applies the playlist manager's replies. LOADED and EXPANDED adopt the manager's playlist
     * with the saved modes, align the service and refresh the list. LOADED also saves it and
     * redraws the player. NOT_LOADED asks for an expansion from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zenritec.ringtone.dj.gagak.salahapaaku.Audio591478.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so the check is against the playlist the
                // activity had before loading.
                boolean replaceService =
                        audioService != null && (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio591478_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // The loaded playlist's own modes are replaced by the saved ones, which are
                    // what the indicators show.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Saving straight after loading writes back the playlist with the modes just
                    // applied.
                    savePlaylist();
                    if (replaceService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updatePlayerUi();
                    if (audioService != null) {
                        if (isPlayingPlaylist()) {
                            // A service paused on this playlist gets the blinking time, the same
                            // as on connect.
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.zenritec.ringtone.dj.gagak.salahapaaku.Audio591478.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing was saved, so the playlist is built from resources instead.
                expandPlaylist();
            } else if ("com.zenritec.ringtone.dj.gagak.salahapaaku.Audio591478.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean replaceService =
                        audioService != null && (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio591478_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (replaceService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The spinner stops even when no playlist came back.
                stopRefreshAnimation();
            } else if ("com.zenritec.ringtone.dj.gagak.salahapaaku.Audio591478.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.zenritec.ringtone.dj.gagak.salahapaaku.Audio591478.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusMessage =
                        intent.getStringExtra("com.zenritec.ringtone.dj.gagak.salahapaaku.PlaylistManager.extra.STATUS");
                if (statusMessage != null) {
                    // The STATUS extra must be the exact name of a PlaylistManagerStatus constant, or
                    // valueOf throws IllegalArgumentException. Only ERROR_EXPANDING has an effect,
                    // which is stopping the spinner.
                    PlaylistManagerStatus playlistStatus =
                            PlaylistManagerStatus.valueOf(statusMessage);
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

    // A track was downloaded or its file deleted: the rows show it.
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    // Brings the cache states of the playlist's items in line with the cached files and the player
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
        /**
         * Set by refreshList before execute. Every read in the task goes through it.
         */
        Audio591478 activity;

        /**
         * Runs only with a playlist and a bound cache service, and returns true when any cache
         * state was touched so onPostExecute redraws. With the audio service bound: pinned entries
         * lose their pin if caching is off or the file is gone, downloaded entries are re-flagged
         * or reset to NONE, queued entries are re-enqueued, and stale playing states become
         * STOPPED. The service's current track is then marked STREAMING, PLAYING or PAUSED.
         */
        @Override
        protected Boolean doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean result = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean useCache = NetworkPrefs.isCacheEnabled();
                boolean enableQueue = NetworkPrefs.isQueueEnabled();
                if (activity.audioService != null) {
                    boolean isServicePlaylist =
                            activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service is on another playlist, isServicePlaylist is false, and the
                    // playing-track updates further down are skipped for every item.
                    AudioItem currentTrack =
                            isServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        // Cancellation is checked once per item, so onStop ends the loop between
                        // items.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentTrack);
                            if (activity.cacheService.hasEntry(key)) {
                                CacheItem cacheItem =
                                        activity.cacheService.getCacheItem(key);
                                if (cacheItem.pinned) {
                                    if (useCache &&
                                            activity.isCachedFile(cacheItem.key)) {

                                    } else {
                                        activity.cacheService.setCacheFlag(key, false);
                                        result = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (useCache &&
                                                activity.isCachedFile(cacheItem.key)) {
                                            activity.cacheService.setCacheFlag(key, true);
                                        } else {
                                            activity.cacheService.setCacheState(key,
                                                    CacheItem.CacheState.NONE);
                                        }
                                        // Both branches count, so every downloaded entry makes the
                                        // rows redraw.
                                        result = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With the queue enabled, a queued entry is handed to the
                                // downloader again, but only if it can be cached and is not live.
                                if (enableQueue &&
                                        cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLive()) {
                                        activity.cacheService.enqueueDownload(item.uri);
                                    }
                                } else {
                                    if (cacheState == CacheItem.CacheState.PLAYING ||
                                            cacheState == CacheItem.CacheState.STREAMING) {
                                        // Only the track the service is actually on keeps a
                                        // PLAYING or STREAMING state. Any other becomes STOPPED.
                                        if (isServicePlaylist && isCurrentTrack) {

                                        } else {
                                            activity.cacheService.setCacheState(key, CacheItem.CacheState.STOPPED);
                                            result = true;
                                        }
                                    }
                                }
                            }
                            // The current track is marked even when it had no cache entry. A
                            // service that is neither playing nor paused leaves it unchanged.
                            if (isServicePlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setCacheState(key,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setCacheState(key,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    result = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setCacheState(key,
                                            CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the pinned and downloaded checks run. No
                    // playing states are touched.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            if (activity.cacheService.hasEntry(key)) {
                                CacheItem cacheItem =
                                        activity.cacheService.getCacheItem(key);
                                if (cacheItem.pinned) {
                                    if (useCache) {
                                        boolean isCached = activity.isCachedFile(cacheItem.key);
                                        if (isCached) {
                                            // A pinned entry that is still cached is skipped and
                                            // does not count as a change.
                                            continue;
                                        }
                                    }
                                    activity.cacheService.setCacheFlag(key, false);
                                } else {
                                    if (cacheItem.state ==
                                            CacheItem.CacheState.DOWNLOADED) {
                                        boolean isCached = false;
                                        if (useCache) {
                                            isCached = activity.isCachedFile(cacheItem.key);
                                        }
                                        if (isCached) {
                                            activity.cacheService.setCacheFlag(key, true);
                                        } else {
                                            activity.cacheService.setCacheState(key,
                                                    CacheItem.CacheState.NONE);
                                        }
                                    } else {
                                        // Unpinned entries in any state other than DOWNLOADED are
                                        // left alone and not counted.
                                        continue;
                                    }
                                }
                                result = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                }
            }
            return result;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The rows are redrawn only for a task that was not cancelled and changed something.
            if (!isCancelled()) {
                if (result) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

}
