/*
 * Bound and started service that owns one MediaPlayer and the current Playlist. onStartCommand
 * turns actions into play(), pause(), resume() and stop(). play() builds a new player per track
 * and prepares it asynchronously, and onPrepared starts it. Completion and errors advance the
 * playlist and call play() again. Every state change goes through setState, which mirrors it into
 * the playlist, broadcasts it and refreshes the foreground notification. A PLAY request for a
 * playlist that is not loaded waits in the pending fields until deliverPlaylist posts the loaded
 * playlist to takePendingPlaylist on the main thread.
 */
package com.zenritec.ringtone.dj.gagak.salahapaaku;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.Objects;

/**
 * Plays a playlist with MediaPlayer: asset tracks through their file descriptor, files and URLs by
 * path (a URL from its file in the offline cache once downloaded). Screens bind to it for its
 * state and start it with the play, pause, stop, previous and next actions; it reports through
 * local broadcasts and keeps a notification that reopens the playlist's screen while a track is
 * loaded.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /** The names are sent as the STATE extra and parsed back with valueOf. */
    public enum PlaybackState {Preparing, Playing, Paused, Stopped}

    /**
     * Every action, broadcast and extra name shares this prefix.
     */
    private static final String P = "com.zenritec.ringtone.dj.gagak.salahapaaku.";
    static final String ACTION_START = P + "audio.action.START";
    static final String ACTION_PLAY = P + "audio.action.PLAY";
    static final String ACTION_PAUSE = P + "audio.action.PAUSE";
    static final String ACTION_STOP = P + "audio.action.STOP";
    static final String ACTION_PREVIOUS = P + "audio.action.PREVIOUS";
    static final String ACTION_NEXT = P + "audio.action.NEXT";
    static final String ACTION_PAUSE_IF_PLAYING = P + "audio.action.PAUSE_IF_PLAYING";
    static final String ACTION_PLAY_IF_PAUSED = P + "audio.action.PLAY_IF_PAUSED";
    static final String BROADCAST_STATE_CHANGED = P + "broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = P + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = P + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = P + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = P + "broadcast.ERROR";
    static final String EXTRA_STATE = P + "extra.STATE";
    static final String EXTRA_PLAYER_TYPE = P + "extra.PLAYER_TYPE";
    static final String EXTRA_SEEK_POSITION = P + "extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = P + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = P + "extra.ERROR_MESSAGE";
    static final String EXTRA_AUDIO_ITEM = P + "extra.AUDIO_ITEM";
    static final String EXTRA_TRACK_INDEX = P + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYLIST_ID = P + "extra.PLAYLIST_ID";
    static final String EXTRA_TITLE = P + "extra.TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = P + "extra.PLAYLIST_LOAD_INTENT";

    private static final int NOTIFICATION_ID = 4781;
    private static final String CHANNEL_ID = "audio_player";

    /** The running service, for the playlist managers' hooks. */
    private static volatile AudioService instance;

    /** Tracks that failed to play in a row; playback gives up once every track has failed. */
    public int retryCount;

    /**
     * Bound to the main looper: deliverPlaylist posts here, so takePendingPlaylist changes the
     * pending fields on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private Playlist playlist;
    private MediaPlayer player;
    /** The track the player was started with. */
    private AudioItem playerItem;
    private PlaybackState state = PlaybackState.Stopped;
    private boolean autoPlay;
    /** A play request waiting for its playlist to be loaded: playlist id, track index and title. */
    private String pendingPlaylistId;
    private int pendingIndex;
    private String pendingTitle;

    /** A playlist manager loaded a playlist; a play request waiting for it starts now. */
    static void onPlaylistLoaded(Playlist playlist) {
        deliverPlaylist(playlist);
    }

    /** A playlist manager expanded a playlist; a play request waiting for it starts now. */
    static void onPlaylistExpanded(Playlist playlist) {
        deliverPlaylist(playlist);
    }

    /**
     * Does nothing when no service is running or loaded is null.
     */
    private static void deliverPlaylist(final Playlist loaded) {
        final AudioService service = instance;
        if (service != null && loaded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.takePendingPlaylist(loaded);
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is treated as no action, so only START_NOT_STICKY is returned.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // -1 when absent. play() then falls back to the current track.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // Waits only when a load intent came and the playlist held here is missing or has
            // another id. A request for the loaded playlist plays at once.
            if (loadIntent != null && (playlist == null || !Objects.equals(playlist.id, playlistId))) {
                // The screen is gone: its playlist manager loads the playlist, then it plays.
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                pendingTitle = intent.getStringExtra(EXTRA_TITLE);
                // takePendingPlaylist needs autoPlay. A screen calling setAutoPlay(false) before
                // the load finishes cancels the request.
                autoPlay = true;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // The pending id is cleared, so a later load of that playlist does not start
                    // it.
                    pendingPlaylistId = null;
                }
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action) || ACTION_PAUSE_IF_PLAYING.equals(action)) {
            // PAUSE_IF_PLAYING behaves like PAUSE, because pause() already does nothing unless
            // playing.
            pause();
        } else if (ACTION_PLAY_IF_PAUSED.equals(action)) {
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            // Resumes only when paused on the same track by uri and source. An item from another
            // playlist leaves playback alone.
            if (state == PlaybackState.Paused && item != null && item.isSameAs(getCurrentItem())) {
                resume();
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action) && playlist != null) {
            playlist.previous();
            play(playlist.getCurrentIndex());
        } else if (ACTION_NEXT.equals(action) && playlist != null) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            // An index of -1 after advance ends playback instead of playing.
            if (playlist.getCurrentIndex() == -1) {
                stop();
            } else {
                play(playlist.getCurrentIndex());
            }
        }
        // START_NOT_STICKY: the system does not recreate the service after it is killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** Whether a play request waiting for its playlist may still start it. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isIdle() {
        return state == PlaybackState.Stopped;
    }

    /** The current track comes over the network. */
    public boolean isStreaming() {
        AudioItem item = getCurrentItem();
        return item != null && item.isCacheable();
    }

    /** A track is prepared, playing or paused. */
    public boolean hasTrack() {
        // Preparing is excluded, so getDuration and getPosition return -1 until onPrepared.
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
    }

    /** In ms; -1 when unknown. */
    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    /** In ms; -1 when unknown. */
    public int getPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /** "Title - Artist" of the current track, its uri without a title, "" without a track. */
    public String getNowPlayingText() {
        AudioItem item = getCurrentItem();
        if (item == null) {
            return "";
        }
        if (item.title == null || item.title.isEmpty()) {
            return item.uri;
        }
        // For example, title "Song" with artist "Band" gives "Song - Band", and an empty artist
        // gives "Song".
        return item.artist != null && !item.artist.isEmpty() ? item.title + " - " + item.artist : item.title;
    }

    public void seekTo(int position) {
        if (hasTrack()) {
            player.seekTo(position);
            broadcastManager.sendBroadcast(broadcast(BROADCAST_POSITION_CHANGED)
                    .putExtra(EXTRA_SEEK_POSITION, position));
        }
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Callbacks from an earlier, released player are ignored by comparing against the current
        // one.
        if (mp == player) {
            retryCount = 0;
            player.start();
            setState(PlaybackState.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp == player && playlist != null) {
            playlist.advance(Playlist.AdvanceReason.COMPLETED);
            if (playlist.getCurrentIndex() == -1) {
                stop();
            } else {
                play(playlist.getCurrentIndex());
            }
        }
    }

    /** Reports the failed track and moves on to the next, until every track has failed. */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            failed();
        }
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion
        // afterwards.
        return true;
    }

    /**
     * Plays the track at index (the current track when it is not valid); a paused current track
     * is resumed.
     */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            // Falls back to the current index, or to 0 when the current index is -1. With 5
            // tracks, index 7 and current 2 play track 2.
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        AudioItem item = playlist.getItem(index);
        // A paused player on the same track is resumed and keeps its position, without reloading.
        if (state == PlaybackState.Paused && player != null && item.isSameAs(playerItem)) {
            playlist.setCurrentIndex(index);
            resume();
            return;
        }
        playlist.setCurrentIndex(index);
        playerItem = item;
        // The old player is released before the new one is made. Any late callback from it then
        // fails the mp == player checks.
        releasePlayer();
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // These go out before the data source is set, so screens show the new track even when
        // loading it fails.
        broadcastManager.sendBroadcast(broadcast(BROADCAST_TRACK_CHANGED));
        broadcastManager.sendBroadcast(broadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED)
                .putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
        try {
            if (item.isAsset()) {
                // Asset paths are relative to the playlist's folder: folder "tracks" and uri
                // "a.mp3" open "tracks/a.mp3".
                String path = playlist.folder != null && !playlist.folder.isEmpty()
                        ? playlist.folder + "/" + item.uri : item.uri;
                AssetFileDescriptor fd = getAssets().openFd(path);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // MediaPlayer keeps its own reference to the descriptor after setDataSource, so
                // the AssetFileDescriptor can be closed here.
                fd.close();
            } else {
                // The offline copy is used only when caching is enabled and a file is found.
                // Otherwise the uri itself (path or URL) is given to the player.
                String cached = NetworkPrefs.isCacheEnabled() ? AudioCacheService.findCachedFile(item.uri) : null;
                player.setDataSource(cached != null ? cached : item.uri);
            }
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            failed();
        }
    }

    private void failed() {
        // The message is built before advancing, so it names the track that failed.
        broadcastManager.sendBroadcast(broadcast(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE,
                getString(R.string.error_playing_track, getNowPlayingText())));
        retryCount++;
        // With 3 tracks all failing, retryCount goes 1 and 2 with an advance each time, then 3 is
        // not below 3 and playback stops.
        if (playlist != null && retryCount < playlist.size()) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            if (playlist.getCurrentIndex() != -1) {
                play(playlist.getCurrentIndex());
                return;
            }
        }
        stop();
    }

    private void pause() {
        // A pause during Preparing is ignored, and prepareAsync still goes on to start playback.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void resume() {
        player.start();
        setState(PlaybackState.Playing);
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        // stopForeground(true) removes the notification. stopSelf ends the service once no screen
        // is bound.
        stopForeground(true);
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The playlist keeps its own copy of the state, so screens reading the playlist see
            // the same value.
            playlist.playbackState = newState;
        }
        Intent intent = broadcast(BROADCAST_STATE_CHANGED)
                .putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, 0);
        if (getCurrentItem() != null) {
            intent.putExtra(EXTRA_AUDIO_ITEM, getCurrentItem());
        }
        broadcastManager.sendBroadcast(intent);
        // Each non-stopped state re-posts the foreground notification, so its icon and ongoing
        // flag follow play and pause.
        if (newState != PlaybackState.Stopped) {
            startForeground(NOTIFICATION_ID, buildNotification());
        }
    }

    /** Opens the playlist's screen, marked as coming from the notification. */
    private Notification buildNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(CHANNEL_ID) == null) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        // The playlist id is used as the class name of the activity that opens. SINGLE_TOP with
        // CLEAR_TOP brings back an existing screen instead of stacking a new one.
        Intent open = new Intent().setClassName(this, playlist.id)
                .putExtra("fromNotification", true)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent content = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(state == PlaybackState.Paused
                        ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setContentText(getString(R.string.app_name))
                .setContentIntent(content)
                .setOngoing(state == PlaybackState.Playing)
                .build();
    }

    private void takePendingPlaylist(Playlist loaded) {
        // Ignores loads of other playlists, empty lists and requests already taken or canceled.
        if (!autoPlay || pendingPlaylistId == null || !pendingPlaylistId.equals(loaded.id)
                || loaded.size() == 0) {
            return;
        }
        // The list may have changed since the request: the title finds the track again.
        int index = pendingIndex;
        AudioItem item = loaded.getItem(index);
        if (pendingTitle != null && (item == null || !pendingTitle.equals(item.title))) {
            // The loop does not break, so the last track with that title wins. If none matches,
            // pendingIndex stays, and play() falls back to the current track when it is out of
            // range.
            for (int i = 0; i < loaded.size(); i++) {
                if (pendingTitle.equals(loaded.getItem(i).title)) {
                    index = i;
                }
            }
        }
        // The request is cleared before playing, so a second load of the same playlist does not
        // restart it.
        pendingPlaylistId = null;
        autoPlay = false;
        setPlaylist(loaded);
        retryCount = 0;
        play(index);
    }

    private static Intent broadcast(String action) {
        // Receivers' filters must list CATEGORY_DEFAULT, since a filter matches only when it holds
        // every category of the intent.
        return new Intent(action).addCategory(Intent.CATEGORY_DEFAULT);
    }
}
