/*
 * Shows this section's tracks and controls AudioService. onCreate either builds the playlist
 * straight from resource arrays or asks Audio591479_PlaylistManager to load or expand it; the
 * results arrive as local broadcasts in PlaylistManagerReceiver. onStart binds the service and
 * registers both receivers, and onStop undoes both and saves an expandable list. The screen's list
 * and the service's list are matched up in onServiceConnected, takeManagerPlaylist and
 * syncServicePlaylist, and the controls respond only while isPlayingPlaylist is true. Track info
 * moves from progress dialog 3 to result dialog 2, and setting a sound goes through
 * write-settings, then storage permission, then SetRingtoneService.
 */
package com.zenritec.ringtone.dj.gagak.salahapaaku;

import android.Manifest;
import android.app.Dialog;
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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * The Audio591479 audio section: its playlist (expanded in the background by
 * Audio591479_PlaylistManager), a player bound to AudioService, shuffle and repeat, share, track
 * info (dialogs 2 and 3, through AudioInfoCallback, AudioItemCallback, AudioItemRunnable and
 * TrackInfoErrorRunnable) and set as ringtone, notification or alarm sound.
 */
public class Audio591479 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * The same file name goes with the LOAD, SAVE and EXPAND requests, so the manager reads back
     * exactly what it saved.
     */
    private static final String PLAYLIST_FILE = "Audio591479_playlist.json";
    /**
     * These prefixes build the action and extra names shared with the manager and AudioService,
     * for example PM + "action.LOAD". PM, which includes this section's name, names actions and
     * broadcasts. PM_EXTRA is a different prefix and names the manager's extras.
     */
    private static final String PM = "com.zenritec.ringtone.dj.gagak.salahapaaku.Audio591479.PlaylistManager.";
    private static final String PM_EXTRA = "com.zenritec.ringtone.dj.gagak.salahapaaku.PlaylistManager.extra.";
    private static final String EXTRA = "com.zenritec.ringtone.dj.gagak.salahapaaku.extra.";
    private static final String BROADCAST = "com.zenritec.ringtone.dj.gagak.salahapaaku.broadcast.";
    /** Request code of the system write-settings screen. */
    private static final int WRITE_SETTINGS_REQUEST = 50;

    /**
     * Static and shared by every instance; isParentReachable is its only caller here.
     */
    private static AndromoActivity.ActivityHelper parentLookup = new AndromoActivity.ActivityHelper();

    // The track-info dialog's fields, filled by the info helpers.
    boolean showingTrackInfo;
    /**
     * These fields may be null or empty. fillTrackInfoView hides each section whose text is empty
     * and shows track_has_no_title for an empty title. All of them are saved in
     * onSaveInstanceState and restored in onCreate.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Empty for every track except a live stream with stats. onItemDownloaded fills it with lines
     * for status, listeners, peak, maximum and bitrate.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    /** The live-stream uri whose stats page last failed; it is not fetched again. */
    volatile String lastBadHtml;
    /**
     * Restored from the saved state so a recreated dialog 2 returns to the same scroll.
     * setTrackInfo resets it to 0 when new content arrives.
     */
    private int trackInfoScrollY;
    /** The track dialog 3 fetches info for, and the task doing it. */
    private AudioItem trackInfoItem;
    private ItemInfoTask trackInfoTask;
    /**
     * Inflated the first time dialog 2 is created and null before that, so fillTrackInfoView does
     * nothing until then.
     */
    private View trackInfoView;

    private LocalBroadcastManager broadcastManager;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private Playlist playlist;
    /**
     * Saved across recreation. It decides whether onStop saves the list and whether onRestart
     * reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * These starting tints stay in use until applyThemeColors replaces them from the theme.
     */
    private int tintColor = -536870913;
    private int indicatorTintColor = -536870913;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /** The track index from the launching intent; -1 when none is pending. */
    private int autoPlayTrack = -1;
    /**
     * True only for a fresh launch that did not come from the notification. It is cleared by
     * whichever runs first with both the playlist and the service present, refreshList or
     * onServiceConnected.
     */
    private boolean autoStart;
    /**
     * Saved and restored, so an error text shown before recreation is shown again in onCreate.
     */
    private String statusText;
    /** The ringtone request (1, 2 or 3) and track while a permission step is open; -1 for none. */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /** The refresh spinner was asked for before the menu existed. */
    private boolean progressPending;
    /**
     * True for an expandable list. onCreateOptionsMenu then keeps the refresh item; otherwise it
     * removes it.
     */
    private boolean needRefresh;
    /**
     * Null until the menu is created, and always null when refresh was removed from the menu.
     */
    private MenuItem refreshItem;
    /**
     * A single Toast is reused, so a new shuffle or repeat message replaces the one on screen
     * instead of waiting behind it.
     */
    private Toast toast;
    private boolean blinkOn;
    private SeekBar seekBar;
    /**
     * Cached after the first lookup. onStop and playTrack set it to null, and that null also lets
     * updatePlayerUi replace a kept error text with the service's title.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private AudioService audioService;
    /**
     * serviceBound becomes true only in onServiceConnected. serviceBindPending marks a bindService
     * call that has not yet been undone, so onStart does not bind twice. onStop clears both flags.
     */
    private boolean serviceBound;
    private boolean serviceBindPending;
    /**
     * Created as a field, so it posts to the main thread that builds the activity. The dialog
     * runnables are posted through it so they run after the current callback returns.
     */
    private final Handler handler = new Handler();

    /**
     * onServiceConnected fires after each bindService call from onStart or playTrack, and can fire
     * again after the service reconnects.
     */
    private final ServiceConnection audioConnection = new ServiceConnection() {
        // Hands this screen's playlist to an idle service, or adopts the service's instance of
        // it, then plays a pending auto-play request.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder comes from AudioService in this process. service.get() may return null,
            // which the checks below allow for.
            audioService = (AudioService) ((ServiceBinder) binder).service.get();
            serviceBound = true;
            updatePlayerUi();
            // If the service is paused on this list, the elapsed time starts blinking again.
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                blinker.start();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An idle service with no tracks takes this screen's list as it is.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // For example, if the service is paused on another screen's list and the launch
                // asked for AutoPlayTrack 2, track 2 plays. If the service is playing anything, or
                // paused on this list, nothing changes.
                boolean mayStart = audioService.isIdle()
                        || (audioService.isPaused() && !playlist.matches(servicePlaylist));
                if (autoPlayTrack >= 0 && mayStart) {
                    playTrack(autoPlayTrack);
                } else if (autoStart && mayStart) {
                    playTrack(0);
                }
                // Both requests are cleared whether or not they played, so a later connection
                // cannot replay them. If playlist was still null, they stay for refreshList to
                // handle.
                autoPlayTrack = -1;
                autoStart = false;
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared. audioService keeps pointing at the old service until
            // onDestroy.
            serviceBound = false;
        }
    };

    /** Toggles the elapsed time while paused. */
    private final Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the view between visible and invisible. Until setCurrentTime has
            // looked up the view, ticks do nothing.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /** Moves the seek bar every second while the service plays. */
    private final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Reschedules itself only while the service is playing, so the chain ends on pause.
            // updatePlayerUi and onStop remove pending copies so that only one chain runs.
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                seekBar.setProgress(position);
                // A position of -1 shows as 0:00, and setProgress clamps the bar to its range.
                setCurrentTime(position != -1 ? TimeFormat.format(position) : "0:00");
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    // --- Members the track-info helpers call ---

    /**
     * AudioItemCallback's result: a live stream's listener stats, or ListenerStats.empty() when
     * the stats page could not be had, which shows the title alone.
     */
    void onItemDownloaded(AudioItem item, ListenerStats stats) {
        // The progress dialog and the task are dropped first, so an info result that arrives later
        // finds no track and no dialog.
        removeDialog(3);
        stopTrackInfoLoader();
        trackInfoTitle = item.title;
        trackInfoShoutcast = "";
        // The comparison is by identity, so only the exact object returned by
        // ListenerStats.empty() counts as no stats, and that case leaves the title alone.
        if (stats != null && stats != ListenerStats.empty()) {
            String newLine = System.getProperty("line.separator");
            if (stats.getDescription().length() > 0) {
                trackInfoTitle = item.title + newLine + newLine + stats.getDescription();
            }
            // The status line depends on stats.online, and the other lines fill their format
            // strings with the listener counts and bitrate, separated by the platform line
            // separator.
            trackInfoShoutcast = getString(stats.online != 0
                    ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine
                    + getString(R.string.metadata_current_listeners, stats.currentListeners,
                    stats.uniqueListeners) + newLine
                    + getString(R.string.metadata_peak_listeners, stats.peakListeners) + newLine
                    + getString(R.string.metadata_max_listeners, stats.maxListeners) + newLine
                    + getString(R.string.metadata_bitrate, stats.bitrate);
        }
        // A live stream has no artist, album or year here, so those sections are hidden.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
        setTrackInfo();
        showingTrackInfo = true;
        showPlayer();
        // showDialog(2) goes through onPrepareDialog, which refills the view on every showing
        // while showingTrackInfo is true.
        showDialog(2);
    }

    /** Cancels the running info task and forgets its track, so it delivers nothing more. */
    void stopTrackInfoLoader() {
        // cancel(true) may interrupt a task that is already running. The reference is dropped so
        // the task cannot be cancelled twice.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        // Because trackInfoItem is cleared, onSaveInstanceState no longer saves it, so a
        // recreation does not restart the fetch.
        trackInfoItem = null;
    }

    /** Puts the trackInfo fields into the info dialog, scrolled to the top. */
    void setTrackInfo() {
        trackInfoScrollY = 0;
        fillTrackInfoView();
    }

    /** Brings the player controls up to date under the info dialog. */
    void showPlayer() {
        updatePlayerUi();
    }

    // --- Player ---

    /** Sets the playlist's current track and asks the service to play it. */
    private void playTrack(int trackIndex) {
        // An index outside the list, no list, or no service returns without starting anything.
        if (playlist == null || audioService == null || playlist.getItem(trackIndex) == null) {
            return;
        }
        playlist.setCurrentIndex(trackIndex);
        // The current index is set before the list goes to the service, so the service gets the
        // new track in its list as well as in the intent.
        audioService.setPlaylist(playlist);
        audioService.retryCount = 0;
        audioService.setAutoPlay(false);
        // Started, not only bound, so playback outlives this screen.
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        // The same intent goes to startService and, if needed, to bindService below.
        intent.putExtra(EXTRA + "TRACK_INDEX", trackIndex);
        startService(intent);
        // Setting this to null makes the next updatePlayerUi take the service's title, even over
        // an error text.
        trackTitleView = null;
        // Once onStop has unbound, serviceBound is false, so the screen binds again and waits for
        // onServiceConnected. Otherwise the controls update now.
        if (!serviceBound) {
            serviceBindPending = true;
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        } else {
            updatePlayerUi();
        }
    }

    /**
     * Callers pass a null action only when audioService is null, and that case returns before any
     * intent is built.
     */
    private void sendToService(String action) {
        if (audioService != null) {
            startService(new Intent(action, null, this, audioService.getClass()));
        }
    }

    private boolean isPlayingPlaylist() {
        // Depends only on the service holding a list that matches this one, whether it is playing,
        // paused or stopped.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /** The controls are live only while the service plays this playlist. */
    private void updatePlayerUi() {
        // The seek bar is looked up on every call because onStop sets it to null. A layout without
        // one leaves the controls as they are.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (isPlayingPlaylist()) {
            seekBar.setEnabled(true);
            seekBar.setProgress(0);
            // Without a current track, the bar is enabled but its maximum, times and title are not
            // touched.
            if (audioService.hasTrack()) {
                int duration = audioService.getDuration();
                seekBar.setMax(duration);
                // An error or status text stays until a track title replaces no_track.
                if (trackTitleView == null || statusText == null
                        || statusText.equals(getString(R.string.no_track))) {
                    // For example, if statusText holds an error message and trackTitleView is
                    // cached, the error stays. After playTrack has cleared the view, the service's
                    // title replaces it.
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                }
                setCurrentTime(position != -1 ? TimeFormat.format(position) : "0:00");
                setTotalTime(duration != -1 ? TimeFormat.format(duration) : "0:00");
                // The old callback is removed before posting, so repeated updates never run two
                // progress chains.
                seekBar.removeCallbacks(progressRunnable);
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
            // A new listener is installed on each update. Only a drag by the user seeks, and only
            // while this list is still the one being played.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormat.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar bar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar bar) {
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
            notifyListChanged();
        }
    }

    /** Exactly one of play and pause shows; pause only while this playlist plays. */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingPlaylist();
        findViewById(R.id.play).setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        findViewById(R.id.pause).setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }

    /** statusText mirrors the title, so no_track and error texts can be told apart. */
    private void setTrackTitle(String value) {
        statusText = value;
        // Looked up lazily because the cached view is cleared in onStop and playTrack.
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        trackTitleView.setText(value);
    }

    private void setCurrentTime(String value) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        currentTimeView.setText(value);
    }

    private void setTotalTime(String value) {
        ((TextView) findViewById(R.id.time_total)).setText(value);
    }

    private void stopBlinking() {
        // If the time view was never looked up, the blinker is left running, but its ticks do
        // nothing without that view.
        if (currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void notifyListChanged() {
        // The adapter is null until refreshList first runs, which can be after the service
        // connects.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private void showToast(String message) {
        // Created once with an empty text, then given each new message.
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        toast.setText(message);
        toast.show();
    }

    private void longToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    // --- Shuffle and repeat, kept in the shared mode preferences ---

    private SharedPreferences getPrefs() {
        // A fixed preferences name is used instead of getPreferences, so the modes are not tied to
        // this activity class. The list position, by contrast, is stored with getPreferences.
        return getSharedPreferences("com.zenritec.ringtone.dj.gagak.salahapaaku.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The default is SEQUENTIAL. valueOf throws if the stored string is not a ShuffleMode name.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        return Playlist.ShuffleMode.valueOf(
                getPrefs().getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }

    private Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    /** Sets the mode on this playlist and on the service's; a message of null saves silently. */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        boolean shuffle = shuffleMode == Playlist.ShuffleMode.SHUFFLE;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffle) {
                // This screen's list is reshuffled every time shuffle is chosen, even when it was
                // already shuffled.
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's list is reshuffled only when its order differs from this one.
            if (shuffle && (playlist == null || !servicePlaylist.sharesShuffleOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        // commit writes synchronously, so getShuffleMode and newBuilder read the new value
        // straight away.
        getPrefs().edit().putString("PLAYLIST_MODE", shuffleMode.name()).commit();
        if (message != null) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            // The service is told through its own setter, while this screen's list only has its
            // field set.
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        getPrefs().edit().putString("REPEAT_MODE", repeatMode.name()).commit();
        if (message != null) {
            showToast(message);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_shuffle);
        // Shuffle on takes the full tint and off takes the dimmer indicator tint.
        indicator.setColorFilter(shuffleMode == Playlist.ShuffleMode.SHUFFLE ? tintColor : indicatorTintColor,
                android.graphics.PorterDuff.Mode.SRC_IN);
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        // Only ONE_TRACK uses the repeat-one icon. OFF is dimmed, and both ON modes take the full
        // tint.
        indicator.setImageResource(repeatMode == Playlist.RepeatMode.ONE_TRACK
                ? R.drawable.ic_repeat_one_black_24dp : R.drawable.ic_repeat_black_24dp);
        indicator.setColorFilter(repeatMode == Playlist.RepeatMode.OFF ? indicatorTintColor : tintColor,
                android.graphics.PorterDuff.Mode.SRC_IN);
    }

    /** -1 takes the toolbar theme's text colour; the indicators use its dimmer colour. */
    private void applyThemeColors(int textColor) {
        // styleId is 0 when the theme has no toolbar_theme. For example, with textColor -1 and
        // styleId 0, tintColor keeps its starting value and indicatorTintColor becomes the same,
        // so on and off indicators look alike.
        int styleId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (textColor != -1) {
            tintColor = textColor;
        } else if (styleId != 0) {
            tintColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, styleId));
        }
        // The secondary colour is taken from the toolbar theme, with tintColor as the fallback.
        indicatorTintColor = styleId != 0
                ? ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, styleId), tintColor) : tintColor;
        for (int id : new int[]{R.id.play, R.id.pause, R.id.prev, R.id.next}) {
            ((ImageView) findViewById(id)).setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        for (int id : new int[]{R.id.track_title, R.id.time_current, R.id.time_total}) {
            ((TextView) findViewById(id)).setTextColor(tintColor);
        }
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    // --- Playlist and its manager ---

    private Playlist.PlaylistBuilder newBuilder() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // Used by the EXPAND request and by the non-expandable path. Both modes come from the
        // stored preferences.
        builder.name = "Audio591479/playlist_1";
        builder.folderMode = Playlist.FolderMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        return builder;
    }

    /** maxAge 0 accepts the saved file at any age. */
    private void loadPlaylist(long maxAgeMillisecs) {
        // The activity context is used here, while expandPlaylist uses the application context.
        Intent intent = new Intent(PM + "action.LOAD", null, this, Audio591479_PlaylistManager.class);
        intent.putExtra(PM_EXTRA + "FILENAME", PLAYLIST_FILE);
        intent.putExtra(PM_EXTRA + "MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /** The manager expands the template it is given from the track arrays, then saves it. */
    private void expandPlaylist() {
        Intent intent = new Intent(PM + "action.EXPAND", null, getApplicationContext(),
                Audio591479_PlaylistManager.class);
        // The template is passed through the manager's static slot and must be set before
        // startService, because the manager expands what it finds there.
        Audio591479_PlaylistManager.setCurrentPlaylist(newBuilder().build());
        intent.putExtra(PM_EXTRA + "FILES_RES_ID", R.array.Audio591479_track_files);
        intent.putExtra(PM_EXTRA + "TITLES_RES_ID", R.array.Audio591479_track_titles);
        intent.putExtra(PM_EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio591479_track_descriptions);
        intent.putExtra(PM_EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio591479_track_types);
        intent.putExtra(PM_EXTRA + "FILENAME", PLAYLIST_FILE);
        intent.putExtra(PM_EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner keeps running until PLAYLIST_EXPANDED or an ERROR broadcast whose status is
        // ERROR_EXPANDING.
        startRefreshAnimation();
    }

    private void savePlaylist() {
        Intent intent = new Intent(PM + "action.SAVE", null, this, Audio591479_PlaylistManager.class);
        intent.putExtra(PM_EXTRA + "FILENAME", PLAYLIST_FILE);
        // Like expandPlaylist, this sets the static slot before starting the manager, so the
        // manager saves this object.
        Audio591479_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Takes the manager's playlist with the saved modes, carries the service's current track into
     * it, and gives it to the service when the service had none or had this one.
     */
    private void takeManagerPlaylist() {
        // Computed before playlist is replaced, so matches compares the service's list with the
        // old one.
        boolean replaceService = audioService != null
                && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
        Playlist loadedPlaylist = Audio591479_PlaylistManager.getCurrentPlaylist();
        // With no result from the manager, the current list, adapter and service are left as they
        // are.
        if (loadedPlaylist == null) {
            return;
        }
        playlist = loadedPlaylist;
        // The modes from the preferences override whatever the loaded file held.
        playlist.repeatMode = getRepeatMode();
        playlist.shuffleMode = getShuffleMode();
        // Runs after playlist has been reassigned, so inside syncServicePlaylist the playlist
        // field and newPlaylist are the same object.
        syncServicePlaylist(playlist);
        refreshList();
        updateShuffleIndicator(playlist.shuffleMode);
        updateRepeatIndicator(playlist.repeatMode);
        if (replaceService) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
        }
    }

    /** Brings the service's playlist in line with a newly loaded or expanded one. */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService == null) {
            return;
        }
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            // prepareComparison is called right before isEqualTo, and the code keeps that order.
            Playlist.prepareComparison();
            // Because playlist already refers to newPlaylist, this asks whether the service's list
            // equals the new one.
            if (!servicePlaylist.isEqualTo(playlist)) {
                // The service plays another screen's playlist: leave it alone.
                if (!servicePlaylist.matches(newPlaylist)) {
                    return;
                }
                // For example, if the service is on index 4, a.mp3, and the new list has a.mp3 at
                // 3, the item at 4 does not match, so indexOf finds 3. If the item itself is not
                // found, a search by uri follows.
                int index = servicePlaylist.getCurrentIndex();
                AudioItem current = audioService.getCurrentItem();
                if (index == -1 || !AudioItem.matches(newPlaylist.getItem(index), current)) {
                    index = current == null ? -1 : newPlaylist.indexOf(current);
                    if (index == -1 && current != null) {
                        index = newPlaylist.indexOfUri(current.uri);
                    }
                }
                // An index of -1, or any other index outside the new list, keeps the new list's
                // own current index.
                if (newPlaylist.isValidIndex(index)) {
                    newPlaylist.setCurrentIndex(index);
                }
            } else {
                newPlaylist.setCurrentIndex(servicePlaylist.getCurrentIndex());
            }
            // The service's playback state is copied in, so the new list reports the same state as
            // the list it replaces.
            newPlaylist.playbackState = audioService.getPlaybackState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.retryCount = 0;
    }

    /** Shows the playlist and plays a pending auto-play request unless the service is busy. */
    private void refreshList() {
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter == null) {
            // Created once. This activity is the item-click, context-menu and first listener, and
            // offersCache is set to false.
            adapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio591479);
            adapter.offersCache = false;
            recyclerView.setAdapter(adapter);
        } else {
            adapter.setPlaylist(playlist);
        }
        // Scrolls to the position stored by saveListPosition, or to 0 if none was stored.
        layoutManager.scrollToPosition(getPreferences(MODE_PRIVATE).getInt("listIndex", 0));

        // Uses the same rule as onServiceConnected. Whichever of the two runs first with both a
        // list and a service handles the request, and the request is cleared either way.
        if (playlist != null && audioService != null && (autoPlayTrack >= 0 || autoStart)) {
            if (audioService.isIdle()
                    || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()))) {
                playTrack(autoPlayTrack >= 0 ? autoPlayTrack : 0);
            }
            autoPlayTrack = -1;
            autoStart = false;
        }
    }

    private void saveListPosition() {
        // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, and that
        // is stored as 0.
        int index = Math.max(0, layoutManager.findFirstCompletelyVisibleItemPosition());
        getPreferences(MODE_PRIVATE).edit().putInt("listIndex", index).commit();
    }

    private void startRefreshAnimation() {
        if (refreshItem != null) {
            // The refresh item shows the progress layout in place of its icon until
            // stopRefreshAnimation clears it.
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        progressPending = false;
    }

    // --- Share ---

    /** "Title (album, artist, year)" and a shareable uri, wrapped in listening_to. */
    private String describeItem(AudioItem item) {
        // For example, title Song, album empty, artist X, year 1999 gives "Song (X, 1999)". A
        // shareable item also gets " " and its uri appended.
        String text = "";
        if (item != null) {
            text = item.title != null ? item.title : "";
            StringBuilder tags = new StringBuilder();
            // Null and empty tags are skipped, and a comma goes only between tags that are
            // present.
            for (String tag : new String[]{item.album, item.artist, item.year}) {
                if (tag != null && tag.length() > 0) {
                    tags.append(tags.length() > 0 ? ", " : "").append(tag);
                }
            }
            if (text.length() > 0 && tags.length() > 0) {
                text += " (" + tags + ")";
            }
            // When the title is empty, the text becomes just the uri, or "" if the uri is null,
            // and the tags are never used.
            if (item.isUrlShareable() || text.length() == 0) {
                text = (text.length() > 0 ? text + " " : "") + (item.uri != null ? item.uri : "");
            }
        }
        return getString(R.string.listening_to, text);
    }

    private void share(String text) {
        // When nothing could be described, the app's display name from ColorResolver takes the
        // place of the track text.
        if (text.length() == 0) {
            text = getString(R.string.listening_to,
                    ColorResolver.getDisplayName(this, ColorResolver.resolveColor(this)));
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(intent);
    }

    // --- Ringtone, notification and alarm sound ---

    /** Request codes 1, 2 and 3 stand for ringtone, notification and alarm sound. */
    private static int ringtoneType(int requestCode) {
        // Any request code other than 1 or 2 maps to the alarm type.
        return requestCode == 1 ? RingtoneManager.TYPE_RINGTONE
                : requestCode == 2 ? RingtoneManager.TYPE_NOTIFICATION : RingtoneManager.TYPE_ALARM;
    }

    private boolean canWriteSettings() {
        // Below API level M, no runtime write-settings grant is needed.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A device with no TelephonyManager counts as having a phone. Only PHONE_TYPE_NONE counts
        // as no phone.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void clearPendingRequest() {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /** First step: the system write-settings grant, asked for after a confirmation. */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The package: uri opens this app's own entry on the write-settings screen.
                    intent.setData(Uri.parse("package:com.zenritec.ringtone.dj.gagak.salahapaaku"));
                    // The user's choice comes back through onActivityResult, which checks the
                    // grant again.
                    startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                } else {
                    clearPendingRequest();
                }
            }
        });
    }

    /** Second step: the storage permission, explained first when the system asks for it. */
    private void startRingtoneSet(final int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        final String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // When storage permission is already granted, the sound is set right away and the pending
        // request is cleared.
        if (ContextCompat.checkSelfPermission(this, permissions[0]) == PackageManager.PERMISSION_GRANTED) {
            startSetRingtone(trackIndex, ringtoneType(requestCode));
            clearPendingRequest();
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {
            showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        // The request code 1, 2 or 3 doubles as the permission request code, so
                        // onRequestPermissionsResult can recover the sound type from it.
                        ActivityCompat.requestPermissions(Audio591479.this, permissions, requestCode);
                    } else {
                        clearPendingRequest();
                    }
                }
            });
        } else {
            // onRequestPermissionsResult reads the pending track.
            ActivityCompat.requestPermissions(this, permissions, requestCode);
        }
    }

    /** Last step: SetRingtoneService copies the track and points the setting at it. */
    private void startSetRingtone(int trackIndex, int type) {
        String typeName = getString(type == RingtoneManager.TYPE_RINGTONE ? R.string.ringtone
                : type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound : R.string.alarm_sound);
        AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
        // The checks run in order, and the first one that fails shows its toast and stops.
        // SetRingtoneService starts only when every check passes.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            longToast(getString(R.string.unable_to_set_no_external_storage, typeName));
        } else if (playlist == null) {
            longToast(getString(R.string.error_no_playlist));
        } else if (item == null) {
            longToast(getString(R.string.error_could_not_get_selected_item));
        } else if (item.source.isLive()) {
            longToast(getString(R.string.unable_to_set_live_stream, typeName));
        } else if (type == RingtoneManager.TYPE_RINGTONE && !hasPhoneService()) {
            longToast(getString(R.string.unable_to_set_ringtone_on_wifi));
        } else {
            Intent intent = new Intent(this, SetRingtoneService.class);
            // The item travels as a Parcelable extra, and the playlist folder goes with it.
            intent.putExtra("com.zenritec.ringtone.dj.gagak.salahapaaku.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.zenritec.ringtone.dj.gagak.salahapaaku.SetRingtoneService.AUDIO_FOLDER",
                    playlist.folder);
            intent.putExtra("com.zenritec.ringtone.dj.gagak.salahapaaku.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
        }
    }

    /** OK and Cancel both go to listener; back or an outside tap drops the pending request. */
    private void showConfirmDialog(String prompt, DialogInterface.OnClickListener listener) {
        // The listener is called with BUTTON_POSITIVE or BUTTON_NEGATIVE, and callers treat
        // anything except positive as a refusal.
        new AlertDialog.Builder(this)
                .setMessage(prompt)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        clearPendingRequest();
                    }
                })
                .show();
    }

    // --- Track info ---

    /** Shows each section of dialog 2 with its heading and divider, or hides it when empty. */
    private void fillTrackInfoView() {
        // Before dialog 2 is first created there is no view to fill, so the fields only wait in
        // memory.
        if (trackInfoView == null) {
            return;
        }
        ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(
                trackInfoTitle != null && trackInfoTitle.length() > 0
                        ? trackInfoTitle : getString(R.string.track_has_no_title));
        showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
        showSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
        showSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
        showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
        showSection(R.id.description_heading, R.id.description_line, R.id.description_text,
                trackInfoDescription);
        // The scroll target is read when the posted runnable runs, so it is the value current at
        // that moment.
        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
        // Posted, so the scroll runs once the new text is laid out.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.scrollTo(0, trackInfoScrollY);
            }
        });
    }

    private void showSection(int headingId, int lineId, int textId, String text) {
        // A section shows only when its text is non-null and non-empty, and its heading, divider
        // and text share one visibility.
        int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView textView = (TextView) trackInfoView.findViewById(textId);
        textView.setText(text);
        textView.setVisibility(visibility);
    }

    /**
     * Starts the fetch for trackInfoItem while dialog 3 shows: a live stream's stats through
     * AudioItemCallback (or only its title and description when its page failed last time), an
     * asset's or file's tags through AudioInfoCallback. An asset that cannot be opened ends in
     * the error toast.
     */
    private void startTrackInfoTask() {
        // Runs from onPrepareDialog(3), so each showing of dialog 3 starts one fetch, including
        // the re-show after recreation when trackInfoItem was restored.
        final AudioItem item = trackInfoItem;
        if (item == null) {
            // Nothing to fetch, as after a cancel: only the leftover dialog goes.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Posted, so the dialog is removed after the showDialog(3) call that prepared
                    // it has finished.
                    removeDialog(3);
                }
            });
        } else if (item.source.isLive()) {
            // Once a stream's stats page has failed, later requests for that uri skip the network
            // and show only what the item holds. A null uri takes the same path.
            if (item.uri != null && !item.uri.equals(lastBadHtml)) {
                RemoteInfoTask task = new RemoteInfoTask(new AudioItemCallback(this, item));
                trackInfoTask = task;
                task.execute(item.uri);
            } else {
                // AudioItemRunnable runs on the main thread after this call returns.
                handler.post(new AudioItemRunnable(this, item));
            }
        } else if (item.isAsset()) {
            AssetInfoTask task = new AssetInfoTask(new AudioInfoCallback(this, item));
            trackInfoTask = task;
            // Asset uris are relative to the playlist's folder, when it has one.
            String path = playlist.folder != null && playlist.folder.length() > 0
                    ? playlist.folder + "/" + item.uri : item.uri;
            try {
                // For example, folder audio and uri a.mp3 give audio/a.mp3. openFd throws for a
                // missing asset and also for one stored compressed in the package.
                task.execute(getAssets().openFd(path));
            } catch (IOException e) {
                // The task never ran, so the fetch is dropped and the error toast is posted for
                // after this callback.
                stopTrackInfoLoader();
                handler.post(new TrackInfoErrorRunnable(this));
            }
        } else {
            // Tracks that are neither live nor assets are read from their uri string.
            LocalInfoTask task = new LocalInfoTask(new AudioInfoCallback(this, item));
            trackInfoTask = task;
            task.execute(item.uri);
        }
    }

    // --- Activity ---

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate already runs setContentView() and sets up the action bar, so the views
        // below exist from here on.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio591479_activity_title);

        // Later code looks up R.id.music_controls for the background colour. After inflation, that
        // finds the inflated root only if the layout's root has that id.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        controlsStub.setLayoutResource(R.layout.music_controls);
        // NO_ID keeps the id of the inflated layout's root.
        controlsStub.setInflatedId(View.NO_ID);
        controlsStub.inflate();
        for (int id : new int[]{R.id.play, R.id.pause, R.id.prev, R.id.next,
                R.id.indicator_shuffle, R.id.indicator_repeat}) {
            // One click handler serves all six controls and tells them apart by view id in
            // onClick.
            findViewById(id).setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize lets the RecyclerView skip a full relayout of itself when its contents
        // change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The dialog state comes back here, so dialogs 2 and 3 can be rebuilt after recreation.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // These keys must match onSaveInstanceState exactly, including the spelling
            // LastBad7Html.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // Only present when a fetch was running at save time. The fetch restarts when dialog 3
            // is prepared again.
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Shows a saved error or status text at once, before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The extra counts only on a fresh launch, so recreating the screen does not play the
        // track again.
        autoPlayTrack = savedInstanceState == null
                ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
        // Only a fresh launch, not one from the player notification, starts playing by itself.
        autoStart = savedInstanceState == null && !intent.getBooleanExtra("fromNotification", false);

        // When the manager is busy, the result comes later through PlaylistManagerReceiver, which
        // onStart registers.
        if (!Audio591479_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio591479_track_types,
                    R.array.Audio591479_track_files);
            if (playlistExpandable) {
                // The list arrives through the manager's broadcasts. A restored info dialog takes
                // the saved list at any age.
                needRefresh = true;
                boolean restoringTrackInfo = showingTrackInfo || trackInfoItem != null;
                // 86400000 ms is 24 hours. If the manager reports PLAYLIST_NOT_LOADED, the
                // receiver expands the list afresh.
                loadPlaylist(restoringTrackInfo ? 0L : 86400000L);
            } else {
                // A non-expandable list is built and shown right away. needRefresh stays false, so
                // the refresh item is removed from the menu.
                playlist = newBuilder().fromResources(this, R.array.Audio591479_track_files,
                        R.array.Audio591479_track_titles, R.array.Audio591479_track_descriptions,
                        R.array.Audio591479_track_types).build();
                refreshList();
            }
        } else {
            // The manager is still at work; its result arrives through the receiver.
            if (savedInstanceState == null) {
                // On a recreation these two flags were already restored from the saved state, so
                // only a fresh launch works them out here.
                needRefresh = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio591479_track_types, R.array.Audio591479_track_files);
            }
            if (Audio591479_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys on this screen change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The content ad is requested here and again from onDelayedAdLoad.
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Binding with BIND_AUTO_CREATE creates the service if needed but does not start it; only
        // playTrack and the buttons send start commands.
        if (!serviceBound && !serviceBindPending) {
            serviceBindPending = true;
            Intent intent = new Intent("com.zenritec.ringtone.dj.gagak.salahapaaku.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra(EXTRA + "PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when it is absent, and onStop unregisters it and sets
        // it to null. LocalBroadcastManager delivers only within this process.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST + "STATE_CHANGED");
            filter.addAction(BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
            filter.addAction(BROADCAST + "POSITION_CHANGED");
            filter.addAction(BROADCAST + "ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(PM + "broadcast.PLAYLIST_LOADED");
            filter.addAction(PM + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(PM + "broadcast.PLAYLIST_EXPANDED");
            filter.addAction(PM + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistReceiver, filter);
        }
        // This may run before onServiceConnected, and then it shows idle controls until the
        // connection updates them.
        updatePlayerUi();
    }

    /** Back on the screen, an expandable list is expanded again or reloaded from its file. */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable list is reloaded. A non-expandable list built in onCreate stays as it
        // is.
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistManagerStatus status = Audio591479_PlaylistManager.getStatus(this);
            // EXPANDED triggers a new expansion and SAVED reloads the file with the 24-hour limit.
            // Any other status does nothing.
            if (status == PlaylistManagerStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistManagerStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saved on every pause, so refreshList and a refreshed list come back to the same row.
        saveListPosition();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Skipped while the manager is saving or expanding. An expansion already saves, because
        // SAVE_AFTER_EXPANDING is set.
        if (playlistExpandable && !Audio591479_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (serviceBound || serviceBindPending) {
            // Unbinds even when only a bind is pending, because bindService was called either way.
            // Clearing both flags lets the next onStart bind again.
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindPending = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressRunnable);
        }
        // The cached views are dropped, so the next onStart looks them up afresh.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // Stopping the fetch means no info result is delivered to a destroyed activity.
        stopTrackInfoLoader();
        audioService = null;
        blinker.stop();
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The track is saved only while a fetch is pending, and its presence sends onCreate down
        // the any-age load path.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll is saved only while dialog 2 shows and has a view. Otherwise onCreate
        // restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            outState.putInt("TrackInfoScrollY", trackInfoView.findViewById(R.id.scrollview).getScrollY());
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

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int textColor) {
        // Called from the base onPostCreate, after onCreate has inflated the controls. A
        // primaryColor of -1 leaves the controls' background as it is.
        if (primaryColor != -1) {
            findViewById(R.id.music_controls).setBackgroundColor(primaryColor);
        }
        applyThemeColors(textColor);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio591479_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent screens come from a resource array, and the base findParent tries them in
        // order.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // isReachable ignores the theme string and checks only whether a parent class loads.
        return parentLookup.isReachable(this, "material");
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Runs once per instance, after the first onStart, and fills the same ad slot as onCreate.
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play always gives this screen's list to the service, even while the service
                // holds another screen's list. With no service, nothing happens.
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Plays from the list's current index, or from 0 when there is no list.
                intent.putExtra(EXTRA + "TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra(EXTRA + "PLAYER_TYPE", 0);
                startService(intent);
            }
        } else if (id == R.id.pause) {
            // With no service, the null action is ignored by sendToService.
            sendToService(audioService != null ? audioService.getPauseAction() : null);
        } else if (id == R.id.prev || id == R.id.next) {
            // The service moves only while it plays this playlist; otherwise the list's cursor.
            if (isPlayingPlaylist()) {
                sendToService(id == R.id.prev ? audioService.getPreviousAction() : audioService.getNextAction());
            } else if (playlist != null) {
                if (id == R.id.prev) {
                    // Only the list's cursor moves and the rows are redrawn. Nothing plays until
                    // play is pressed.
                    playlist.previous();
                } else {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                }
                notifyListChanged();
            } else {
                longToast(getString(R.string.error_no_playlist));
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between its two modes, with a toast saying which one is now set.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // OFF, ONE_TRACK, ALL_TRACKS, and round again.
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                default:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as the -1 RecyclerView uses for no position, are ignored.
        if (position >= 0) {
            playTrack(position);
        }
    }

    /** The group is the action (6 info, 1-3 sounds, 4 share) and the id is the track index. */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int itemIndex) {
        // A tap on a row with no item gets no menu.
        AudioItem item = playlist != null ? playlist.getItem(itemIndex) : null;
        if (item == null) {
            return;
        }
        contextMenu.setHeaderTitle(item.title);
        contextMenu.add(6, itemIndex, Menu.NONE, R.string.audio_context_menu_track_info);
        // The ringtone entry appears only on devices with a phone. Notification and alarm entries
        // always appear.
        if (hasPhoneService()) {
            contextMenu.add(1, itemIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        contextMenu.add(2, itemIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
        contextMenu.add(3, itemIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        contextMenu.add(4, itemIndex, Menu.NONE, R.string.audio_context_menu_share);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the track index, so the same index reaches the sound, share and info
        // paths.
        int trackIndex = menuItem.getItemId();
        AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
        switch (menuItem.getGroupId()) {
            case 1:
            case 2:
            case 3:
                // The write-settings grant is checked before the storage permission. Without it,
                // the storage step waits until onActivityResult.
                if (canWriteSettings()) {
                    startRingtoneSet(menuItem.getGroupId(), trackIndex);
                } else {
                    requestWriteSettings(menuItem.getGroupId(), trackIndex);
                }
                return true;
            case 4:
                if (item != null) {
                    share(describeItem(item));
                } else {
                    longToast(getString(playlist == null ? R.string.error_no_playlist
                            : R.string.error_could_not_get_selected_item));
                }
                return true;
            case 6:
                if (item != null) {
                    trackInfoItem = item;
                    // trackInfoItem must be set before showDialog(3), because preparing that
                    // dialog starts the fetch for it.
                    showDialog(3);
                }
                return true;
            default:
                // Groups 1 to 6 except 5 are handled here, and any other group goes to the
                // framework.
                return super.onContextItemSelected(menuItem);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen: the grant is checked again, not the result code.
        if (requestCode == WRITE_SETTINGS_REQUEST) {
            // Both pending values are needed to carry on. If either is missing, or the grant was
            // not given, the request is dropped.
            if (canWriteSettings() && pendingRequestCode != -1 && pendingTrackIndex != -1) {
                startRingtoneSet(pendingRequestCode, pendingTrackIndex);
            } else {
                clearPendingRequest();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only codes 1 to 3 come from the sound requests. The track comes from pendingTrackIndex
        // and the type from the code.
        if (requestCode >= 1 && requestCode <= 3) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startSetRingtone(pendingTrackIndex, ringtoneType(requestCode));
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending request is cleared in every case, including a refusal and codes passed to
        // super.
        clearPendingRequest();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            // This is the view the track-info fields are written into. A managed dialog is created
            // once and reused by later showDialog(2) calls.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int button) {
                            // Pressing OK and cancelling both clear the flag, so a closed dialog
                            // is not refilled or restored after recreation.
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
        } else if (id == 3) {
            // The indeterminate dialog stays up until onItemDownloaded, the info helpers, a cancel
            // or the empty-item path removes it.
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling stops the fetch; the dialog is made afresh next time.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    stopTrackInfoLoader();
                    removeDialog(3);
                }
            });
            return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    /** Dialog 2 shows the trackInfo fields; preparing dialog 3 starts the fetch. */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is refilled only while showingTrackInfo is true, so the view keeps its old text
        // otherwise.
        if (id == 2 && showingTrackInfo) {
            fillTrackInfoView();
        } else if (id == 3) {
            startTrackInfoTask();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
        // Refresh exists only for an expandable list; a spinner asked for earlier starts now.
        if (needRefresh) {
            // The item is kept so startRefreshAnimation can swap in the spinner, including one
            // requested before the menu existed.
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(getMenuInflater(), menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The checked entries are read from the preferences each time the menu opens, so they
        // follow changes made with the indicator buttons.
        SubMenu shuffle = menu.findItem(R.id.shuffle_mode).getSubMenu();
        shuffle.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                ? R.id.shuffle_mode_off : R.id.shuffle_mode_on).setChecked(true);
        Playlist.RepeatMode repeatMode = getRepeatMode();
        menu.findItem(R.id.repeat_mode).getSubMenu().findItem(
                repeatMode == Playlist.RepeatMode.ONE_TRACK ? R.id.repeat_mode_single
                        : repeatMode == Playlist.RepeatMode.ALL_TRACKS ? R.id.repeat_mode_all
                        : R.id.repeat_mode_off).setChecked(true);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.refresh) {
            // Back at this position when the expanded list arrives.
            saveListPosition();
            expandPlaylist();
        } else if (id == R.id.goto_current_track) {
            // This entry always shows no_current_track and never moves the list.
            longToast(getString(R.string.no_current_track));
        } else if (id == R.id.shuffle_mode_on || id == R.id.shuffle_mode_off) {
            // A null message changes the mode without a toast; the menu's check marks are enough.
            setShuffleMode(id == R.id.shuffle_mode_on ? Playlist.ShuffleMode.SHUFFLE
                    : Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.repeat_mode_off || id == R.id.repeat_mode_single || id == R.id.repeat_mode_all) {
            setRepeatMode(id == R.id.repeat_mode_single ? Playlist.RepeatMode.ONE_TRACK
                    : id == R.id.repeat_mode_all ? Playlist.RepeatMode.ALL_TRACKS : Playlist.RepeatMode.OFF, null);
        } else if (id == R.id.share) {
            // The track playing, even another screen's; else this list's current track.
            String text = "";
            // The service's track wins. For example, with a title and a shareable uri the text is
            // listening_to of the title, then a space and the uri.
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, title);
                }
                AudioItem current = audioService.getCurrentItem();
                if (current != null && current.isUrlShareable()) {
                    // When the title is empty or is no_track, only the uri is shared, without the
                    // listening_to wording.
                    text += (text.length() > 0 ? " " : "") + current.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                // With no service track and no current index on the list, text stays empty and
                // share falls back to the app name.
                text = describeItem(playlist.getCurrentItem());
            }
            share(text);
        } else if (id == R.id.stop) {
            // Stop goes to the service, and with no service the null action is ignored.
            sendToService(audioService != null ? audioService.getStopAction() : null);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /** The service's broadcasts, heeded only while it plays this playlist. */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored while the service plays another screen's list, so its
            // progress never moves these controls.
            if (!isPlayingPlaylist()) {
                return;
            }
            if ((BROADCAST + "STATE_CHANGED").equals(action)) {
                // The STATE extra must name a PlaybackState, because valueOf throws otherwise.
                switch (AudioService.PlaybackState.valueOf(intent.getStringExtra(EXTRA + "STATE"))) {
                    case Preparing:
                        setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        // These receivers are registered from onStart to onStop, and onStart ends
                        // with updatePlayerUi, which sets seekBar whenever the layout has one.
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        updatePlayerUi();
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // While paused, the elapsed time blinks until a Preparing, Playing or
                        // Stopped state stops it.
                        blinker.start();
                        break;
                    case Stopped:
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // When playback stops, the title is blanked unless it already shows
                        // no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                notifyListChanged();
            } else if ((BROADCAST + "POSITION_CHANGED").equals(action)) {
                int position = intent.getIntExtra(EXTRA + "SEEK_POSITION", 0);
                seekBar.setProgress(position);
                setCurrentTime(TimeFormat.format(position));
            } else if ((BROADCAST + "NOW_PLAYING_TEXT_CHANGED").equals(action)) {
                String text = intent.getStringExtra(EXTRA + "NOW_PLAYING_TEXT");
                // An empty text shows no_track. After a stop, a title other than no_track is
                // blanked instead.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ((BROADCAST + "ERROR").equals(action)) {
                String errorMsg = intent.getStringExtra(EXTRA + "ERROR_MESSAGE");
                // An error broadcast without a message leaves the title as it is.
                if (errorMsg != null) {
                    setTrackTitle(errorMsg);
                }
            }
        }
    }

    /** The manager's results: a loaded list is shown and saved again; a missing one is expanded. */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ((PM + "broadcast.PLAYLIST_LOADED").equals(action)) {
                // The loaded list is taken with the preference modes and saved again, so the file
                // keeps those modes.
                takeManagerPlaylist();
                // The file keeps the modes just applied.
                savePlaylist();
                updatePlayerUi();
                if (isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    blinker.start();
                }
            } else if ((PM + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                // With no usable saved file, the list is expanded from the resource arrays and the
                // spinner starts.
                expandPlaylist();
            } else if ((PM + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
                takeManagerPlaylist();
                stopRefreshAnimation();
            } else if ((PM + "broadcast.ERROR").equals(action)) {
                String status = intent.getStringExtra(PM_EXTRA + "STATUS");
                // Only the ERROR_EXPANDING status stops the spinner. Other errors, or a missing
                // status, are ignored here.
                if (status != null && PlaylistManagerStatus.valueOf(status) == PlaylistManagerStatus.ERROR_EXPANDING) {
                    stopRefreshAnimation();
                }
            }
        }
    }
}
