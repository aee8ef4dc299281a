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
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio591484 extends AndromoActivity implements android.view.View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean sAllowAutoPlay = true;
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
    int themeColor = -1;
    private String statusText;
    private int toolbarColor;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private LocalBroadcastManager broadcastManager;
    private Audio591484.CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem pendingTrackItem;
    ItemInfoTask trackInfoTask;
    /**
     * volatile, so a read from any thread sees the latest write.
     */
    volatile String lastFailedUrl;
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    private boolean progressWhenReady;
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheLoader cacheLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    // Pending permission request code, -1 means no pending request
    private int pendingRingtoneType = -1;
    // Track index of the pending ringtone request
    private int pendingTrackIndex = -1;
    // player type
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created on first use and reused by showToast.
     */
    private Toast toast = null;
    // theme colors
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    // service binding/playlist tracking
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    // control which menu options are offered
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareAction = true;
    // current visibility state of the blinking time display
    private boolean timeVisible = false;
    // handler for main ui tasks
    private final Handler handler = new Handler();
    // The current rotation of the display
    private int displayRotation = -1;
    // Track to be played when playlist is loaded/refreshed
    private int autoPlayTrack = -1;
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast without a check, so the bound service must return a ServiceBinder
            // whose service reference holds an AudioService. audioService is assigned before
            // serviceBound so that the refresh below can read it.
            audioService = (AudioService) ((ServiceBinder) binder).service.get();
            serviceBound = true;

            // display current state
            refreshPlaybackUi();

            // if playback is paused, update the time blinker
            if ((audioService != null) && isCurrentPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                // When the service holds this list and is paused, blinkTask.start is called, just
                // as the Paused broadcast does. refreshPlaybackUi above has already set the rest
                // of the UI.
                if (blinkTask != null) {
                    blinkTask.start();
                }
            }

            // make sure service has current settings
            if (playlist != null && audioService != null) {
                // A missing or empty service playlist is replaced by the activity's list with
                // autoplay off, so binding alone never starts playback.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // Playlist exists in the Service - if it matches the activity's
                    // playlist, update the activity and the adapter to reflect this.
                    if (playlist.matches(servicePlaylist)) {
                        // When both sides describe the same playlist, the activity adopts the
                        // service's instance so the adapter shows the service's current track and
                        // state. A service holding a different playlist is left alone.
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                }

                // A specific track from the AutoPlayTrack extra takes priority over the plain
                // autoplay flag, which starts track 0. Both are cleared so a later rebind does not
                // start playback again. A playing service, or one paused on this list, is not
                // interrupted.
                boolean mayStart = audioService.isIdle()
                        || (audioService.isPaused() && !playlist.matches(servicePlaylist));
                if (autoPlayTrack >= 0) {
                    if (mayStart) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (mayStart) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }

            // The icons are refreshed last because the effective modes can fall back to the
            // playlist settled above.
            updateShuffleIcon(getEffectiveShuffleMode());
            updateRepeatIcon(getEffectiveRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // audioService stays set here; only onDestroy clears it.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The same binder rule applies: the cache service must return a ServiceBinder holding
            // an AudioCacheService.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
            cacheBound = true;

            // This selects the shared cache file, then queues this activity's own cache file to be
            // merged into it.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.queueMerge("Audio591484_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // cacheLoader is dropped together with the cache binding.
            cacheLoader = null;
        }
    };

    // Blinker task to blink play time label
    private Blinker blinkTask = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // Each run flips visibility, so the time label alternates between shown and hidden on
            // every tick.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    // thread for updating progress, should be run in the UI thread
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Runs on the UI thread through seekBar.postDelayed. It reschedules itself every 1000
            // ms only while the service plays, so pausing or stopping ends the loop.
            if (audioService != null) {
                // update seek bar if present
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    // -1 means no position is known. ProgressBar clamps the -1 to 0, and the label
                    // shows "0:00".
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormat.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTime("0:00");
                    }

                    // update again in a second while playing
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };


    /**
     * Formats the way track information is displayed in the short description of an item
     *
     * @param audioItem the AudioItem to format
     * @return the formatted description
     */
    private String formatTrackLabel(AudioItem audioItem) {
        // Examples: title "Song", album "Live", artist "Band" gives "Song (Live, Band)". Title
        // "Song" with only an artist gives "Song (Band)". No title but a uri gives the uri alone,
        // and a null item gives "". The result is always wrapped in R.string.listening_to.
        String trackTitle = "";

        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                trackTitle = title;
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    trackTitle += " (";
                    if (hasAlbum) {
                        trackTitle += album;
                        if (hasArtist) {
                            trackTitle += ", " + artist;
                        }

                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasArtist) {
                        trackTitle += artist;

                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        trackTitle += year;
                    }
                    trackTitle += ")";
                }

                // Shareable items also get their uri appended.
                if (audioItem.isUrlShareable()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += audioItem.uri;
                }
            } else {
                // With an empty title, album, artist and year are ignored, and the shareable uri
                // is not appended a second time.
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    trackTitle = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, trackTitle);
    }

    /**
     * Checks the permission to write external storage and either sets the ringtone or makes a
     * request for the permission.
     *
     * @param type the request type (1 ringtone, 2 notification, 3 alarm)
     * @param index the track index to set
     */
    private void setRingtoneOrRequestPermission(int type, int index) {
        // Save the information about what to do so we can complete all steps when we get a
        // permission grant.
        pendingRingtoneType = type;
        // The type doubles as the permission request code: 1, 2 and 3 match the cases in
        // onRequestPermissionsResult. A value of -1 in either pending field means nothing is
        // pending.
        pendingTrackIndex = index;

        // This is reached only after canWriteSettings has passed, from onContextItemSelected or
        // onActivityResult. Storage is therefore the second of two permission steps.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener =
                        new DialogInterface.OnClickListener(){
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        // The request code is read from the field at click time. A
                                        // negative choice or a cancelled dialog clears both
                                        // fields, so a later result cannot act on stale values.
                                        ActivityCompat.requestPermissions(
                                                Audio591484.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;
                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                // Show a dialog explaining why the permission is being requested.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        listener, cancelListener);
            } else {
                // Request the permission - type and index are kept for onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Set the ringtone
            switch (type) {
                // A type other than 1, 2 or 3 sets nothing, but the pending fields are still
                // cleared below.
                case 1:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }


    /**
     * Starts a playlist loading operation, possibly loading a saved playlist if it is not too old.
     *
     * @param maxAgeMillisecs the age of the playlist to load
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        // The result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. The file name
        // must match the one used by savePlaylist, expandPlaylist and the load intent in
        // onContextItemSelected.
        Intent intent = new Intent("com.zenritec.ringtone.dj.gagak.salahapaaku.Audio591484.PlaylistManager.action.LOAD",
                null, this, Audio591484_PlaylistManager.class);
        intent.putExtra("com.zenritec.ringtone.dj.gagak.salahapaaku.PlaylistManager.extra.FILENAME",
                "Audio591484_playlist.json");
        intent.putExtra("com.zenritec.ringtone.dj.gagak.salahapaaku.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillisecs);

        startService(intent);
    }


    /**
     * Shows the track information dialog for an item, including the listener stats if available.
     * It's OK for the listenerStats to be null.
     *
     * @param item the item to show information for
     * @param listenerStats the ListenerStats of the item
     */
    void showTrackInfo(final AudioItem item, final ListenerStats listenerStats) {
        // Called from task callbacks, so the dialog work is posted to the UI thread. Clearing
        // trackInfoTask and pendingTrackItem first means the progress dialog's cancel listener and
        // onSaveInstanceState no longer see a fetch in progress.
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(
                    new Runnable() {
                        @Override
                        public final void run() {
                            // Any old dialog needs to be removed before the new one is created.
                            removeDialog(3);

                            // Dialog 3 was removed just above, before dialog 2 is shown.
                            String shoutcast = "";
                            // ListenerStats.empty() is compared by reference. Null stats, or that
                            // shared instance, show only the title. Otherwise the text lists
                            // online status, current and unique listeners, peak, maximum and
                            // bitrate, one per line.
                            if (listenerStats != null && listenerStats != ListenerStats.empty()) {
                                String separator = System.getProperty("line.separator");

                                if (listenerStats.getDescription().length() > 0) {
                                    trackInfoTitle = item.title + separator + separator + listenerStats.getDescription();
                                } else {
                                    trackInfoTitle = item.title;
                                }
                                shoutcast = getString(listenerStats.online != 0 ?
                                        R.string.metadata_status_online : R.string.metadata_status_offline);
                                shoutcast += separator;
                                shoutcast += getString(R.string.metadata_current_listeners,
                                        listenerStats.currentListeners, listenerStats.uniqueListeners);
                                shoutcast += separator;
                                shoutcast += getString(R.string.metadata_peak_listeners, listenerStats.peakListeners);
                                shoutcast += separator;
                                shoutcast += getString(R.string.metadata_max_listeners, listenerStats.maxListeners);
                                shoutcast += separator;
                                shoutcast += getString(R.string.metadata_bitrate, listenerStats.bitrate);
                            } else {
                                // just show the display name
                                trackInfoTitle = item.title;
                            }

                            trackInfoShoutcast = shoutcast;
                            // Artist, album and year are always cleared on this path, so those
                            // sections of dialog 2 are hidden.
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);

                            isNewFailedUrl(item.uri);
                        }
                    }
            );
        }
    }


    /**
     * Ends a track info fetch: with no task and no pending item, the progress dialog's cancel
     * listener and onSaveInstanceState no longer see a fetch in progress.
     */
    static void resetTrackInfoState(Audio591484 audio) {
        audio.trackInfoTask = null;
        audio.pendingTrackItem = null;
    }


    /**
     * Shows the track info fields in the views of the info dialog, if it has been made. A section
     * whose value is empty is hidden with its heading and divider.
     */
    static void updateTrackInfoViews(Audio591484 audio) {
        if (audio.trackInfoView != null) {
            audio.showTrackInfoFields();
        }
    }

    /**
     * Shows the track info fields in the views of the info dialog. For each section, the heading,
     * divider and text are hidden together when the value is empty.
     */
    private void showTrackInfoFields() {
        TextView textView;
        // Title
        textView = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (textView != null) {
            // An empty or missing title shows track_has_no_title.
            textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                    trackInfoTitle : getString(R.string.track_has_no_title));
        }

        // Artist
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
                textView.setText(trackInfoArtist);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.GONE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.GONE);
            }
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }

        // Album
        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (albumHeading != null) {
                albumHeading.setVisibility(View.VISIBLE);
            }
            if (albumLine != null) {
                albumLine.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
                textView.setText(trackInfoAlbum);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (albumHeading != null) {
                albumHeading.setVisibility(View.GONE);
            }
            if (albumLine != null) {
                albumLine.setVisibility(View.GONE);
            }
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }

        // Year
        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (yearHeading != null) {
                yearHeading.setVisibility(View.VISIBLE);
            }
            if (yearLine != null) {
                yearLine.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
                textView.setText(trackInfoYear);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (yearHeading != null) {
                yearHeading.setVisibility(View.GONE);
            }
            if (yearLine != null) {
                yearLine.setVisibility(View.GONE);
            }
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }

        // Shoutcast
        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (shoutcastHeading != null) {
                shoutcastHeading.setVisibility(View.VISIBLE);
            }
            if (shoutcastLine != null) {
                shoutcastLine.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
                textView.setText(trackInfoShoutcast);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (shoutcastHeading != null) {
                shoutcastHeading.setVisibility(View.GONE);
            }
            if (shoutcastLine != null) {
                shoutcastLine.setVisibility(View.GONE);
            }
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }

        // Description
        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (descriptionHeading != null) {
                descriptionHeading.setVisibility(View.VISIBLE);
            }
            if (descriptionLine != null) {
                descriptionLine.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
                textView.setText(trackInfoDescription);
                textView.setVisibility(View.VISIBLE);

                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    // The scroll is posted so it runs after layout, once the content
                    // is tall enough for trackInfoScrollY.
                    scrollView.post(new Runnable() {
                        @Override
                        public final void run() {
                            scrollView.scrollTo(0, trackInfoScrollY);
                        }
                    });
                }
            }
        } else {
            if (descriptionHeading != null) {
                descriptionHeading.setVisibility(View.GONE);
            }
            if (descriptionLine != null) {
                descriptionLine.setVisibility(View.GONE);
            }
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Readies the info dialog for a new track: it opens scrolled to the top.
     */
    static void prepareTrackInfoDialog(Audio591484 audio) {
        audio.trackInfoScrollY = 0;
    }


    /**
     * Updates the shuffle mode icon based on the value passed. Does nothing if the icon is not in
     * the UI.
     *
     * @param mode the shuffle mode to set
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        // Update shuffle mode icon if available
        ImageButton shuffleIcon = ((ImageButton) findViewById(R.id.indicator_shuffle));
        // Only SEQUENTIAL resets the drawable; both modes are recolored.
        if (shuffleIcon != null) {
            int color;
            switch (mode) {
                case SHUFFLE:
                    color = activeColor;
                    break;
                case SEQUENTIAL:
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
            }

            shuffleIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }


    /**
     * Shows a permission dialog
     *
     * @param msg the message to show
     * @param listener the OnClickListener to process option selection
     * @param cancelListener the OnCancelListener to process the cancel
     */
    private void showPermissionDialog(String msg, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }


    /**
     * Sets the shuffle mode in the service, the playlist, and in persistence. If a message is
     * passed it is displayed in a toast.
     *
     * @param mode the mode to set
     * @param message the message to display, if any
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // update playlist if available
        if (playlist != null) {
            // The activity's list is shuffled every time SHUFFLE is chosen, even when it already
            // was.
            playlist.shuffleMode = mode;

            // shuffle if necessary
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // update service playlist if available, shuffling it only if necessary
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            // The service's list is shuffled only when it does not match the activity's, so a list
            // shuffled just above is not shuffled again. Switching to SEQUENTIAL only changes the
            // mode; no order is restored here.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.sharesShuffleOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);

        // save for recreate
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Stored under "PLAYLIST_MODE", the key loadSavedShuffleMode reads. commit writes
                // synchronously, so getEffectiveShuffleMode sees the value at once.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }


    /**
     * Updates the repeat icon based on the value passed. Does nothing if the icon is not in
     * the UI.
     *
     * @param mode the mode to set
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        // Update repeat mode icon if available
        ImageView repeatIcon = ((ImageView) findViewById(R.id.indicator_repeat));
        if (repeatIcon != null) {
            int color;
            switch (mode) {
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                case OFF:
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
            }

            repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }


    /**
     * Sets the repeat mode in the service, the playlist, and in persistence. If a message is
     * passed it is displayed in a toast.
     *
     * @param mode the mode to set
     * @param message the message to display, if any
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // update service if available
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        // update playlist if available
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        // save for recreate
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Stored under "REPEAT_MODE", the key loadSavedRepeatMode reads.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }


    /**
     * Updates the play/pause buttons to reflect the playing state.
     *
     * @param playing true if playing, false otherwise
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Forced to false while the service plays another playlist, so this screen shows its play
        // button then. Exactly one of the two buttons is visible.
        playing = playing && isCurrentPlaylistPlaying();

        // update playButton
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // update pauseButton
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Checks if the url is different from the last failed resource.
     *
     * @param url a string to check
     *
     * @return true if url is not null and not the last failed url
     */
    private boolean isNewFailedUrl(String url) {
        // Null counts as not new, so an item without a uri never starts a stream stats fetch.
        if (url == null || url.equals(lastFailedUrl)) {
            return false;
        } else {
            return true;
        }
    }


    /**
     * Shows a dialog prompting the user to load Settings to grant write settings permission.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        // Both values are kept so onActivityResult, on request code 50, can continue the request
        // after the Settings screen returns.
        pendingRingtoneType = type;
        pendingTrackIndex = position;

        DialogInterface.OnClickListener listener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI must name this app's package so the Settings
                                // screen opens on its entry.
                                intent.setData(Uri.parse("package:com.zenritec.ringtone.dj.gagak.salahapaaku"));
                                startActivityForResult(intent, 50);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        };

        // Show a dialog explaining why the permission is being requested. The type and index are
        // kept so the setting can be completed in onActivityResult.
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                listener, cancelListener);
    }


    /**
     * Hands a newly loaded playlist to the service. If the service holds a matching playlist, its
     * current track and playback state are carried over to the new playlist.
     *
     * @param newPlaylist the loaded playlist
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens unless both a service and a new list exist. With no service playlist,
        // the new list is handed over directly. With one, its position and playback state may be
        // carried over first.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepareComparison();
                // When the service already holds a list equal to playlist, the index search is
                // skipped and newPlaylist takes the service's index.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A service holding a different playlist is left untouched. This return also
                    // skips setPlaylist, so the service keeps its own list.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // Worked case: the service list has index 2 selected, but newPlaylist's item
                    // there is not the service's current item. The current item is then found in
                    // newPlaylist, first as an item, then by uri, giving -1 if neither lookup
                    // finds it. A null current item also gives -1.
                    int index = servicePlaylist.getCurrentIndex();

                    // Look the playing item up in the new list if there isn't a selected track or it isn't a match.
                    if ((index == -1) || !AudioItem.matches(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            // Try for an item match, then for a uri match.
                            index = newPlaylist.indexOf(audioItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1 or one past the end leaves newPlaylist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                } else {
                    newPlaylist.setCurrentIndex(servicePlaylist.getCurrentIndex());
                }

                // The state is copied even when no index was carried over, so a UI built from
                // newPlaylist shows the service's Playing or Paused state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // reset the player's list
            audioService.setPlaylist(newPlaylist);
            // Every setPlaylist call in this class is followed by resetting retryCount to 0.
            audioService.retryCount = 0;
        }
    }


    /**
     * Shows a toast, creating it if necessary.
     *
     * @param message the message to display
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is reused, so a new message replaces the text of the current one instead
            // of queueing another toast.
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
     * Gets an active color based on the value passed in, or from the toolbar theme, and computes an
     * inactive color. Applies them to the control icons if present.
     *
     * @param textColor color value for the active color, -1 means resolve from the theme.
     */
    private void applyThemeColors(int textColor) {
        // With -1 and no toolbar_theme attribute, activeColor keeps its earlier value, initially
        // 0xDFFFFFFF: white with alpha 0xDF, 223 of 255.
        if (textColor == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, themeId));
                activeColor = textColor;
            }
        } else {
            activeColor = textColor;
        }

        // Generate a dimmer color to show the icon is inactive for shuffle and repeat.
        inactiveColor = activeColor;
        // Without a toolbar theme, inactiveColor equals activeColor, so shuffle and repeat look
        // the same on and off.
        int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, toolbarThemeId), activeColor);
        }

        // update the colors of control icons if they're there
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            // Shuffle and repeat start in the inactive color. updateShuffleIcon and
            // updateRepeatIcon recolor them by mode afterwards.
            shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }


    /**
     * Sets a ringtone by starting the SetRingtoneService.
     *
     * @param index the position in the playlist to set
     * @param ringtoneType the type of ringtone to set, RingtoneManager.TYPE_RINGTONE,
     *                     TYPE_NOTIFICATION or TYPE_ALARM
     */
    private void setRingtone(int index, int ringtoneType) {
        // Checks run in order: mounted storage, a playlist, a valid index, a non-live item, then
        // phone service. Phone service is required only for TYPE_RINGTONE; notification and alarm
        // sounds can be set without it.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;

                if (audioItem != null) {
                    if (!audioItem.source.isLive()) {
                        if (hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            // The work happens in SetRingtoneService; its outcome comes back as a
                            // RINGTONE_SET or ERROR broadcast to SetRingtoneReceiver.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.zenritec.ringtone.dj.gagak.salahapaaku.SetRingtoneService.AUDIO_ITEM",
                                    audioItem);
                            intent.putExtra("com.zenritec.ringtone.dj.gagak.salahapaaku.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.zenritec.ringtone.dj.gagak.salahapaaku.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);

                            startService(intent);
                        } else {
                            // Tell the user ringtone cannot be set on a device without phone service
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Updates the total time view
     *
     * @param time the string to show in it
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }


    /**
     * Starts playback of the track at the given index, binding to the service if necessary.
     *
     * @param index the index of the track to start in the playlist
     */
    private void playTrack(int index) {
        // The current index is set even when the adapter has no item there. Nothing starts unless
        // audioService is set.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;

        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoPlay(false);

                // Start playback and make sure the activity is bound to the service
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                // The service's list is replaced first, so this index refers to the activity's
                // list.
                intent.putExtra("com.zenritec.ringtone.dj.gagak.salahapaaku.extra.TRACK_INDEX", index);

                startService(intent);

                // the title view is looked up again on the next update
                trackTitleView = null;

                // audioService stays set after onServiceDisconnected, so this can run with
                // serviceBound false. Binding again with the play intent reattaches, and
                // onServiceConnected refreshes the UI.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }


    /**
     * Updates the current time view
     *
     * @param time the string to show in it
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }


    /**
     * Gets a string representing the analytics event for these items, constructed from the activity
     * type.
     *
     * @return a string suitable for use as the event name
     */
    private static String getAnalyticsEvent() {
        // Yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }


    /**
     * Gets a string describing an individual ringtone type
     *
     * @param type the type identifier of the ringtone
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                // Only the three RingtoneManager types have names. setRingtone reaches this only
                // in its error toasts, with the type it was given.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }


    /**
     * Updates the track title view
     *
     * @param trackTitle the string to show in it
     */
    private void setTrackTitle(String trackTitle) {
        // statusText keeps the last text even when the view is missing. It is compared with the
        // no_track text elsewhere and saved across recreation.
        statusText = trackTitle;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }


    /**
     * Sets up an intent to expand the built playlist and passes it to the service for processing.
     */
    private void expandPlaylist() {
        // The built list travels through setLoadedPlaylist rather than through the intent.
        // PlaylistManagerReceiver takes it back with getLoadedPlaylist after PLAYLIST_EXPANDED.
        // The name, folder mode and id are the same as those used in onCreate.
        Intent intent = new Intent("com.zenritec.ringtone.dj.gagak.salahapaaku.Audio591484.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio591484_PlaylistManager.class);

        // Set up a playlist with the current shuffle and repeat mode.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio591484/playlist_5";
        builder.folderMode = Playlist.FolderMode.AUTOMATIC;
        builder.shuffleMode = getEffectiveShuffleMode();
        builder.repeatMode = getEffectiveRepeatMode();
        builder.id = getClass().getName();

        Audio591484_PlaylistManager.setLoadedPlaylist(builder.build());

        intent.putExtra("com.zenritec.ringtone.dj.gagak.salahapaaku.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio591484_track_files);
        intent.putExtra("com.zenritec.ringtone.dj.gagak.salahapaaku.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio591484_track_titles);
        intent.putExtra("com.zenritec.ringtone.dj.gagak.salahapaaku.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio591484_track_descriptions);
        intent.putExtra("com.zenritec.ringtone.dj.gagak.salahapaaku.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio591484_track_types);
        intent.putExtra("com.zenritec.ringtone.dj.gagak.salahapaaku.PlaylistManager.extra.FILENAME",
                "Audio591484_playlist.json");
        intent.putExtra("com.zenritec.ringtone.dj.gagak.salahapaaku.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);
        // The spinner stops on PLAYLIST_EXPANDED, or on an ERROR broadcast whose status is
        // ERROR_EXPANDING.
        startRefreshSpinner();
    }


    /**
     * Sets up the playlist display and starts any pending auto play.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once and then given each new playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio591484)
            );
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();

        // Autoplay proceeds only once both a playlist and a service exist. Until then the flags
        // stay set for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.matches(audioService.getPlaylist());
                // A service paused on this same list is not restarted. A service that is idle,
                // or paused on a different list, is.
                if (audioService.isIdle() || (audioService.isPaused() && !sameList)) {
                    playTrack(autoPlayTrack);
                }

                // Cleared even when nothing was played, so autoplay is tried here at most once.
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean sameList = playlist.matches(audioService.getPlaylist());
                if (audioService.isIdle() || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }

                autoPlayPending = false;
            }
        }
    }


    /**
     * Gets the shared preferences for this activity type
     *
     * @return the preferences
     */
    private SharedPreferences getPrefs() {
        // Any caller using the same name shares this file. getPreferences, used for the list
        // position, is private to this activity class.
        return getSharedPreferences("com.zenritec.ringtone.dj.gagak.salahapaaku.AudioActivity", Context.MODE_PRIVATE);
    }


    /**
     * Gets the repeat mode currently employed. The value is determined by which of these sources
     * has a non-null value first:
     *   - the saved preference
     *   - the playlist
     *   - the service
     *   - OFF
     *
     * @return the repeat mode
     */
    private Playlist.RepeatMode getEffectiveRepeatMode() {
        // loadSavedRepeatMode returns null only if getPrefs does, and an unset preference yields
        // OFF. The playlist and service are therefore consulted only when no preferences are
        // available.
        Playlist.RepeatMode effectiveMode = loadSavedRepeatMode();
        if (effectiveMode != null) {
            return effectiveMode;
        }

        if (playlist != null) {
            effectiveMode = playlist.repeatMode;
        } else if (audioService != null) {
            effectiveMode = audioService.getRepeatMode();
        } else {
            effectiveMode = Playlist.RepeatMode.OFF;
        }

        return effectiveMode;
    }


    /**
     * Gets the shuffle mode currently employed. The value is determined by which of these sources
     * has a non-null value first:
     *   - the saved preference
     *   - the playlist
     *   - the service
     *   - SEQUENTIAL
     *
     * @return the shuffle mode
     */
    private Playlist.ShuffleMode getEffectiveShuffleMode() {
        // As with repeat: an unset preference yields SEQUENTIAL, so the later sources are reached
        // only without preferences.
        Playlist.ShuffleMode effectiveMode = loadSavedShuffleMode();
        if (effectiveMode != null) {
            return effectiveMode;
        }

        if (playlist != null) {
            effectiveMode = playlist.shuffleMode;
        } else if (audioService != null) {
            effectiveMode = audioService.getShuffleMode();
        } else {
            effectiveMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return effectiveMode;
    }


    /**
     * Loads the currently saved repeat mode.
     *
     * @return the saved mode, or null if the preferences are not available
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            String repeat = preferences.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name.
            mode = Playlist.RepeatMode.valueOf(repeat);
        }

        return mode;
    }


    /**
     * Loads the currently saved shuffle mode.
     *
     * @return the saved mode, or null if the preferences are not available
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            String shuffle = preferences.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            // valueOf throws IllegalArgumentException if the stored text is not a ShuffleMode
            // name.
            mode = Playlist.ShuffleMode.valueOf(shuffle);
        }

        return mode;
    }


    /**
     * Scrolls the list to the saved position or to the top if it is not set.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            // Defaults to 0, the top, when nothing was saved.
            int position = preferences.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }


    /**
     * Saves the list's scroll position as well as the current playlist info (state and track). Does
     * nothing if the list has not been created yet.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION (-1) is returned when no row is fully visible. 0 is stored instead, so
            // restoreListPosition scrolls to the top.
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {
                    editor.putInt("listIndex", position);

                    if (playlist != null) {
                        // playerState and currentTrack are written only when a playlist exists;
                        // otherwise the earlier values stay.
                        String playerState = playlist.playbackState.name();
                        editor.putString("playerState", playerState);

                        int currentTrack = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentTrack);
                    }

                    // commit rather than apply, so the write finishes before onPause returns.
                    editor.commit();
                }
            }
        }
    }


    /**
     * Checks the service to see if it's playing the same playlist as the activity.
     *
     * @return true if they match, false otherwise
     */
    private boolean isCurrentPlaylistPlaying() {
        // Compares playlists only: this is true for a paused or stopped service still holding this
        // list, and false when either side is missing.
        if ((audioService != null) && (playlist != null))
        {
            return playlist.matches(audioService.getPlaylist());
        }

        return false;
    }


    /**
     * Checks on the permission to write system settings, returns true if permission is allowed or
     * the system is before M, false otherwise.
     */
    private boolean canWriteSettings() {
        // Before M there is no runtime write-settings permission, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }


    /**
     * Checks for phone service presence, used before setting a ringtone.
     *
     * @return true if the device has phone service, false otherwise
     */
    private boolean hasPhoneService() {
        // Defaults to true when no TelephonyManager is available; only PHONE_TYPE_NONE counts as
        // having no phone service.
        boolean hasPhoneService = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if ((telephonyManager != null) && (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)) {
            hasPhoneService = false;
        }

        return hasPhoneService;
    }


    /**
     * Gets whether external storage is mounted
     *
     * @return true if is, false otherwise
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }


    /**
     * Starts the spinner in the refresh action view if it can be found.
     */
    private void startRefreshSpinner() {
        // If called before the menu item exists, track that it needs to be started if
        // and when it is created.
        boolean started = false;
        // progressWhenReady records a spinner request made before the menu existed.
        // onCreateOptionsMenu checks it and calls back here. It is also kept across recreation.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            started = true;
        }
        progressWhenReady = !started;
    }


    /**
     * Stops the spinner in the refresh action view if it can be found.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }

        // Cleared even without the menu item, so a later onCreateOptionsMenu does not restart the
        // spinner.
        progressWhenReady = false;
    }


    /**
     * Sets player UI state from the active track, if any, or to default state if none. Does nothing
     * if the seek bar cannot be found.
     */
    private void refreshPlaybackUi() {
        // seekBar is looked up on every call, since onStop nulls it. Without a seek bar in the
        // layout nothing else here runs.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service title is applied only when no title is set or the no_track text
                    // is showing. Text from NOW_PLAYING_TEXT_CHANGED is therefore not overwritten
                    // on each refresh.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int progress = audioService.getPosition();
                    String displayString;
                    // -1 means no position is known; the bar goes to 0 and the label to "0:00".
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        displayString = TimeFormat.format(progress);
                    } else {
                        seekBar.setProgress(0);
                        displayString = "0:00";
                    }

                    setCurrentTime(displayString);
                    progress = audioService.getDuration();
                    displayString = progress != -1 ? TimeFormat.format(progress) : "0:00";
                    setTotalTime(displayString);

                    if (audioService.isPlaying()) {
                        // This starts the one-second progressUpdater loop, but only while playing.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on every refresh.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user act. When the service is not on this list, the
                        // label moves but no seek is sent.
                        if (fromUser && (audioService != null)) {
                            // If active, update the service. If not just update the text.
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // With no service, or a service on another list, the bar is disabled, the labels
                // show defaults and the rows are redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                // reset the play/pause buttons
                updatePlayPauseButtons(false);

                // show the default time
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTimeBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }


    /**
     * Sets up an intent to save the built playlist and passes it to the service for processing.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.zenritec.ringtone.dj.gagak.salahapaaku.Audio591484.PlaylistManager.action.SAVE",
                null, this, Audio591484_PlaylistManager.class);
        intent.putExtra("com.zenritec.ringtone.dj.gagak.salahapaaku.PlaylistManager.extra.FILENAME",
                "Audio591484_playlist.json");

        // The list goes through the static pending slot, not the intent. The PLAYLIST_SAVED reply
        // needs no action here.
        Audio591484_PlaylistManager.setLoadedPlaylist(playlist);

        startService(intent);
    }


    /**
     * Resets the time blinker and makes the current time visible
     */
    private void resetTimeBlink() {
        // Acts only when both the blinker and the label exist; the label is left visible.
        if ((blinkTask != null) && (currentTimeView != null)) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts playback of the clicked track.
     *
     * @param position the index of the track to start in the playlist
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the context menu for a row of the list.
     *
     * @param menu the menu being constructed
     * @param index the index selected
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if ((playlist != null) && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Each entry is added with the row index as item id and the action as group: 1
                // ringtone, 2 notification, 3 alarm, 4 share, 6 track info.
                menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                // With a null item the info entry is left out, but the other entries are still
                // offered.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // This follows the same phone-service rule as setRingtone, so the ringtone entry is
            // hidden on devices where setting it would be refused.
            if (showRingtoneOption && hasPhoneService()) {
                menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (showNotificationOption) {
                menu.add(2, index, Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }

            if (showAlarmOption) {
                menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (showShareOption) {
                menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }


    /**
     * Gets the title of the activity for logging purposes
     *
     * @return the activity title for logging
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio591484_activity_title);
    }


    /**
     * Gets the type of the activity for logging purposes
     *
     * @return the activity type for logging
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }


    /**
     * Indicates whether this activity handles the custom window color itself.
     *
     * @return false
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }


    /**
     * Gets the array of class names for this activity's parent hierarchy
     *
     * @return the array of class names for the activity
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    /**
     * Indicates that this activity is not a detail activity.
     *
     * @return false
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }


    /**
     * Gets a value indicating if the parent activity can be reached.
     *
     * @return true if the parent is reachable, false otherwise
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }


    /**
     * Indicates whether to use the toolbar for this activity.
     *
     * @return true for toolbar support, false otherwise
     */
    @Override
    protected boolean isToolbarEnabled() {
        return  true;
    }


    /**
     * Handles the return from the write settings screen, completing a pending ringtone request if
     * the permission was granted. Then hands off to the base implementation.
     *
     * @param requestCode the code of the request being completed
     * @param resultCode the result code
     * @param data the returned data
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // 50 is the code used by requestWriteSettingsPermission. If writing settings is now
            // allowed and a request is still pending, the storage-permission step follows.
            // Otherwise the pending request is dropped. super is called for every code.
            case 50:
                if (canWriteSettings()) {
                    if ((pendingRingtoneType != -1) && (pendingTrackIndex != -1)) {
                        setRingtoneOrRequestPermission(pendingRingtoneType, pendingTrackIndex);
                    }
                } else {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Hands off to the base implementation.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    /**
     * Used with the control buttons
     *
     * @param view a view
     */
    @Override
    public void onClick(View view) {
        Intent intent;

        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        // The service is given this activity's list before play, so pressing play
                        // always switches it to this playlist. The track comes from the list's
                        // current index, or 0 when there is no list.
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;

                        // Start playback
                        intent = new Intent(audioService.getPlayAction(),
                                null, this, audioService.getClass());

                        int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                        intent.putExtra("com.zenritec.ringtone.dj.gagak.salahapaaku.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.zenritec.ringtone.dj.gagak.salahapaaku.extra.PLAYER_TYPE", 0);

                        startService(intent);
                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());

                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());

                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    // When the service is on another list, prev and next only move this list's
                    // selection and redraw the rows, without starting playback.
                    if (isCurrentPlaylistPlaying()) {
                        intent = new Intent(audioService.getPreviousAction(),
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
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.next:
                    if (isCurrentPlaylistPlaying()) {
                        intent = new Intent(audioService.getNextAction(),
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
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.indicator_shuffle:
                    // Shuffle toggles between its two modes.
                    if (getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF.
                    Playlist.RepeatMode currentRepeat = getEffectiveRepeatMode();
                    switch (currentRepeat) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                    }

                    break;
            }
        }
    }

    /**
     * Handles context item selection in the list, sending the appropriate messages.
     *
     * @param item an item being selected
     *
     * @return true if the item was handled
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent = null;

        // The item id is the row index set in onCreateItemContextMenu, and the group id picks the
        // action. INVALID_POSITION (-1) goes to the base class. Every known group returns true,
        // even when a check below stopped the action.
        int index = item.getItemId();
        if (index != AdapterView.INVALID_POSITION) {
            switch (item.getGroupId()) {
                case 1:
                    if (showRingtoneOption) {
                        // Write-settings permission is checked first; storage permission is
                        // handled inside setRingtoneOrRequestPermission.
                        if (canWriteSettings()) {
                            setRingtoneOrRequestPermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                case 2:
                    if (showNotificationOption) {
                        if (canWriteSettings()) {
                            setRingtoneOrRequestPermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                case 3:
                    if (showAlarmOption) {
                        if (canWriteSettings()) {
                            setRingtoneOrRequestPermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                case 4:
                    if (showShareOption) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);

                            if (audioItem != null) {
                                String trackTitle = formatTrackLabel(audioItem);

                                if (trackTitle.length() == 0) {
                                    trackTitle = getString(R.string.listening_to, ColorResolver.getDisplayName(
                                            this, themeColor));
                                }

                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, trackTitle);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null) {
                            pendingTrackItem = audioItem;

                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    // download and play when the download is done
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                            // Two distinct request codes from PendingIdGenerator keep the two
                            // PendingIntents apart. PendingIntent treats intents that differ only
                            // in extras as equal, so a reused code would hand one intent the
                            // other's extras.
                            int requestCode = PendingIdGenerator.next();

                            String title = audioItem.title;

                            Intent playIntent = new Intent("com.zenritec.ringtone.dj.gagak.salahapaaku.audio.action.PLAY",
                                    null, this, AudioService.class);

                            playIntent.putExtra("com.zenritec.ringtone.dj.gagak.salahapaaku.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.zenritec.ringtone.dj.gagak.salahapaaku.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                playIntent.putExtra("com.zenritec.ringtone.dj.gagak.salahapaaku.extra.PLAYLIST_ID",
                                        playlist.id);
                            }
                            playIntent.putExtra("com.zenritec.ringtone.dj.gagak.salahapaaku.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio591484_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.zenritec.ringtone.dj.gagak.salahapaaku.extra.TITLE", title);
                            }

                            // The play intent carries a PendingIntent that reloads the saved
                            // playlist. It uses the same file name as loadPlaylist and
                            // savePlaylist.
                            Intent loadIntent = Audio591484_PlaylistManager.createLoadIntent(this, "Audio591484_playlist.json");
                            playIntent.putExtra("com.zenritec.ringtone.dj.gagak.salahapaaku.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, PendingIdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));

                            PendingIntent queuedPlayIntent = PendingIntent.getService(this,
                                    requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);

                            if (queuedPlayIntent != null) {
                                // With a bound cache service the download starts directly.
                                // Otherwise a DOWNLOAD intent starts the service with the same uri
                                // and the same autoplay intent.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri,
                                            false, true, queuedPlayIntent);
                                } else {
                                    intent = new Intent("com.zenritec.ringtone.dj.gagak.salahapaaku.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.zenritec.ringtone.dj.gagak.salahapaaku.extra.FROM_URI",
                                            audioItem.uri);
                                    intent.putExtra("com.zenritec.ringtone.dj.gagak.salahapaaku.extra.AUTOPLAY", true);
                                    intent.putExtra("com.zenritec.ringtone.dj.gagak.salahapaaku.extra.AUTOPLAY_INTENT",
                                            queuedPlayIntent);

                                    startService(intent);
                                }

                                getAnalyticsEvent();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    // download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                            if (audioCacheService == null) {
                                intent = new Intent("com.zenritec.ringtone.dj.gagak.salahapaaku.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.zenritec.ringtone.dj.gagak.salahapaaku.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra("com.zenritec.ringtone.dj.gagak.salahapaaku.extra.AUTOPLAY", false);

                                startService(intent);
                            } else {
                                audioCacheService.enqueueDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                case 13:
                    // cancel download
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrack(index);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // pause
                    if ((audioService != null) && (playlist != null) && isCurrentPlaylistPlaying() &&
                            playlist.isCurrentIndex(index)) {
                        // Pause and stop only act when the service holds this list and the row is
                        // the current track.
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);

                        intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());

                        startService(intent);
                    }
                    break;
                case 17:
                    // stop
                    if ((audioService != null) && (playlist != null) && isCurrentPlaylistPlaying() &&
                            playlist.isCurrentIndex(index)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);

                        intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());

                        startService(intent);
                    }
                    break;
                case 18:
                    // reset the position
                    if ((audioService != null) && (playlist != null)) {
                        // The service seeks to 0 only when it plays this list and the row is
                        // selectable. The cached value for the uri is set to 0 whenever the cache
                        // service is bound. Rows are redrawn only if one of these happened.
                        boolean needRefresh = false;
                        if (isCurrentPlaylistPlaying() && playlist.isCurrentIndex(index)) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setCacheValue(playlist.getUri(index), 0);
                            }
                            needRefresh = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setCacheValue(playlist.getUri(index), 0);
                                needRefresh = true;
                            }
                        }

                        if (needRefresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    // delete the cached file
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null) {
                            // Same split as for downloads: a direct call while bound, a service
                            // intent otherwise.
                            if (audioCacheService == null) {
                                intent = new Intent("com.zenritec.ringtone.dj.gagak.salahapaaku.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.zenritec.ringtone.dj.gagak.salahapaaku.extra.FROM_URI",
                                        audioItem.uri);

                                startService(intent);
                            } else {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }


    /**
     * Sets up the UI for playback and initializes the playlist if needed. Also restores state
     * saved before a configuration change.
     *
     * @param savedInstanceState the saved object state, if any
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio591484_activity_title);

        // Music controls are inflated from a stub in the content layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID, the inflated root keeps the id from its own layout.
            // onToolbarSwatchReady looks up R.id.music_controls as a LinearLayout.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // audio_main must contain R.id.recycler. recyclerView is used without null checks here and
        // in playTrack, refreshPlaybackUi, onClick and AudioServiceReceiver.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // initialize color scheme as needed
        if (themeColor == -1) {
            themeColor = ColorResolver.resolveColor(this);
        }

        // Set initial state if available, and update dependent objects
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            // The track info dialog counts as being restored if it was showing, or if a fetch was
            // in progress (a saved pendingTrackItem).
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                restoringTrackInfo = true;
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
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Turn on autoplay if this isn't a restored instance and the activity wasn't started from a notification.
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            autoPlayTrack = savedInstanceState == null
                    ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Autoplay applies only to a fresh start that was not launched from a notification.
        // AutoPlayTrack picks a specific track, with -1 meaning none.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // Load or create the playlist if the manager doesn't have it.
        if (!Audio591484_PlaylistManager.isLoadingOrExpanding(this)) {
            // An expandable list is loaded asynchronously and shown when PLAYLIST_LOADED arrives.
            // Otherwise it is built from the resource arrays at once.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio591484_track_types, R.array.Audio591484_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // 86400000 ms = 24 × 60 × 60 × 1000, one day. 0 is passed while the track info
                // dialog is being restored.
                long maxAge = !showingTrackInfo && !restoringTrackInfo ?
                        86400000L : 0L;
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio591484/playlist_5";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Audio591484_track_files,
                        R.array.Audio591484_track_titles,
                        R.array.Audio591484_track_descriptions,
                        R.array.Audio591484_track_types);
                resourceBuilder.folderMode = Playlist.FolderMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getEffectiveShuffleMode();
                resourceBuilder.repeatMode = getEffectiveRepeatMode();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();

                // Refresh the playlist view since we have a playlist.
                refreshPlaylistView();
            }
        } else {
            // On a fresh instance whose playlist the manager already has, the expandable flags are
            // recomputed. A restored instance keeps the saved flags.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio591484_track_types, R.array.Audio591484_track_files);
            }

            // If the playlist manager is busy expanding the playlist, show the spinner.
            if (Audio591484_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Set the volume stream to music
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Store the display rotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // set active color and apply it to the icons
        applyThemeColors(-1);
    }


    /**
     * Creates dialogs used in this activity.
     *
     * @param id the dialog ID desired
     * @return the instantiated Dialog, if any
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // Dialog 3 is the progress shown while track info is fetched, and dialog 2 is the info
            // itself. onPrepareDialog starts a new fetch each time dialog 3 is shown.
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling only acts while a task exists. removeDialog drops the dialog,
                        // so the next showDialog(3) builds a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            case 2:
                // trackInfoView is inflated each time dialog 2 is created; onPrepareDialog and
                // onSaveInstanceState read from it.
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Clearing showingTrackInfo keeps a closed dialog from being
                                // reopened after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }


    /**
     * Creates the options menu
     *
     * @param menu a menu
     *
     * @return true if handled, false otherwise
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable lists. A spinner requested earlier is
        // started now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }


    /**
     * Loads the activity's content ad.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }


    /**
     * Cancels any dialog tasks still running and resets dialog data
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        // audioService is cleared so later code finds no service; unbinding already happened in
        // onStop.
        pendingTrackItem = null;

        // Reset the service
        audioService = null;
        blinkTask.stop();

        super.onDestroy();
    }


    /**
     * Handles item select for menu items
     *
     * @param item the menu entry that is selected
     *
     * @return true if handled, false otherwise
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.share:
                String trackTitle = "";

                // The share text comes from the service's current track when it has one: the
                // listening_to text with the title, plus the uri if shareable. Otherwise it comes
                // from this list's current item, and if still empty, from the color scheme name.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        trackTitle = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isUrlShareable()) {
                        if (trackTitle.length() > 0) {
                            trackTitle += " ";
                        }
                        trackTitle += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackTitle = formatTrackLabel(playlist.getCurrentItem());
                }

                if (trackTitle.length() == 0) {
                    trackTitle = getString(R.string.listening_to, ColorResolver.getDisplayName(
                            this, themeColor));
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, trackTitle);
                startActivity(intent);
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());

                    startService(serviceIntent);
                }
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // The shuffle entries return false, so the base class receives them as well.
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                // The repeat entries need a playlist; without one they fall through to the base
                // class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
                // The scroll position is saved before expanding so the list can return to it.
                saveListState();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;

            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }


    /**
     * Saves the list state.
     */
    @Override
    public void onPause() {
        super.onPause();

        // The list position and playlist state are saved on every pause.
        saveListState();

        // Reset on every pause. onRetainCustomNonConfigurationInstance sets it again when a
        // configuration change retains the instance.
        retainingInstance = false;
    }


    /**
     * Prepares dialogs for display. The track info dialog is filled from the current track info;
     * the progress dialog starts the task that gets the track info.
     *
     * @param dialogId the ID of the dialog to prepare
     * @param dialog the dialog to prepare
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        switch (dialogId)  {
            case 2:
                // Filled only while showingTrackInfo is set. For each section, the heading,
                // divider and text are hidden together when the value is empty.
                if (showingTrackInfo && trackInfoView != null) {
                    showTrackInfoFields();
                }
                break;

            case 3:
                // With no pending item, for example after restore, an error runnable is posted
                // instead of a fetch.
                if ((pendingTrackItem != null)) {
                    AudioItem audioItem = pendingTrackItem;

                    if (audioItem.source.isLive()) {
                        // Get the stream info unless this url is the last one that failed.
                        if (isNewFailedUrl(audioItem.uri)) {
                            // Live streams fetch listener stats unless this uri is the last one
                            // that failed. In that case the dialog shows without stats.
                            pendingTrackItem = audioItem;
                            PlaylistListenerAdapter listener = new PlaylistListenerAdapter(this, audioItem);

                            RemoteInfoTask statsTask = new RemoteInfoTask(listener);
                            trackInfoTask = statsTask;
                            statsTask.execute(new String[]{audioItem.uri});
                        } else {
                            showTrackInfo(audioItem, ListenerStats.empty());
                        }
                    } else {
                        pendingTrackItem = audioItem;
                        PlaylistLoadedCallback callback = new PlaylistLoadedCallback(this, audioItem);

                        if (audioItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            trackInfoTask = assetTask;
                            try {
                                // Example: folder "tracks" and uri "a.mp3" open "tracks/a.mp3". A
                                // null or empty folder opens the uri alone.
                                String filename = audioItem.uri;
                                String folder = playlist.folder;
                                if ((folder != null) && !"".equals(folder)) {
                                    filename = folder + "/" + filename;
                                }

                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                            } catch (IOException e) {
                                // On IOException the task and pending item are dropped, and the
                                // fallback runnable is posted to show what is known.
                                e.printStackTrace();

                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new PlaylistFallbackRunnable(this, audioItem));
                                }
                            }
                        } else {
                            LocalInfoTask uriTask = new LocalInfoTask(callback);
                            trackInfoTask = uriTask;
                            uriTask.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new TrackInfoErrorRunnable(this));
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Prepares the options menu for display, checking the current shuffle and repeat modes.
     *
     * @param menu the menu that is being prepared
     *
     * @return true if handled, false otherwise
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                // The submenu checks follow the effective modes, so they match the saved
                // preferences.
                int selectionId = getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(selectionId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode effectiveMode = getEffectiveRepeatMode();
                int selectionId = R.id.repeat_mode_off;
                switch (effectiveMode) {
                    case ONE_TRACK:
                        selectionId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        selectionId = R.id.repeat_mode_all;
                        break;

                    case OFF:
                    default:
                        selectionId = R.id.repeat_mode_off;
                        break;
                }

                item = subMenu.findItem(selectionId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }


    /**
     * Receives the result of a permission request call and, if the result is grant, sets the ringtone.
     *
     * @param requestCode the request type (1 ringtone, 2 notification, 3 alarm)
     * @param permissions the permissions requested
     * @param grantResults the grant results for the permissions
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // The request code selects the ringtone type, and the track comes from
                // pendingTrackIndex. A denied or empty result sets nothing.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending fields are cleared after every result, including codes passed to the base
        // class.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }


    /**
     * Expands or reloads an expandable playlist depending on the playlist manager's status.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists react: EXPANDED expands again, and SAVED reloads a list saved
        // within one day. Other statuses leave the list as it is.
        if (playlistExpandable) {
            AdLoader.refresh();

            PlaylistManagerStatus status = Audio591484_PlaylistManager.readStatus(this);

            if (status == PlaylistManagerStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistManagerStatus.SAVED){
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


    /**
     * Flags the instance as being retained.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }


    /**
     * Saves instance state, including the track info being displayed and status.
     *
     * @param outState the bundle to save data to
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        // Read back in onCreate under the same key.
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the view only while the dialog is showing. Otherwise none
        // is stored and onCreate falls back to 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }


    /**
     * Binds to the audio service as needed, and registers to receive internal messages.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested prevents a second bindService before onServiceConnected arrives. Both
        // flags are reset in onStop after unbinding.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent intent = new Intent("com.zenritec.ringtone.dj.gagak.salahapaaku.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.zenritec.ringtone.dj.gagak.salahapaaku.extra.PLAYER_TYPE", 0);

            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is registered once per start. onStop unregisters and nulls them, so the
        // next onStart registers them again.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.zenritec.ringtone.dj.gagak.salahapaaku.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.zenritec.ringtone.dj.gagak.salahapaaku.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.zenritec.ringtone.dj.gagak.salahapaaku.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.zenritec.ringtone.dj.gagak.salahapaaku.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.zenritec.ringtone.dj.gagak.salahapaaku.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.zenritec.ringtone.dj.gagak.salahapaaku.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.zenritec.ringtone.dj.gagak.salahapaaku.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.zenritec.ringtone.dj.gagak.salahapaaku.Audio591484.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.zenritec.ringtone.dj.gagak.salahapaaku.Audio591484.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.zenritec.ringtone.dj.gagak.salahapaaku.Audio591484.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.zenritec.ringtone.dj.gagak.salahapaaku.Audio591484.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.zenritec.ringtone.dj.gagak.salahapaaku.Audio591484.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.zenritec.ringtone.dj.gagak.salahapaaku.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.zenritec.ringtone.dj.gagak.salahapaaku.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.zenritec.ringtone.dj.gagak.salahapaaku.AudioCache.broadcast.LOADED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, intentFilter);
        }

        // Until onServiceConnected arrives this shows the defaults, because audioService is still
        // null on a first start.
        refreshPlaybackUi();
    }


    /**
     * Unbinds from the audio service and unregisters from receiving messages
     */
    @Override
    public void onStop() {
        super.onStop();

        // If the list is expandable and wasn't saved, save it now.
        if (playlistExpandable && !Audio591484_PlaylistManager.isSavingOrExpanding(this)) {
            // An expandable list the manager has not yet saved is handed over for saving.
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            // cancel(true) lets doInBackground stop between items via isCancelled, and
            // onPostExecute then skips the redraw.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || bindRequested) {
            unbindService(audioConnection);

            serviceBound = false;
            bindRequested = false;
        }
        unbindService(cacheConnection);

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // These views are dropped so the next refresh looks them up again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }


    /**
     * Paints the controls background color and notes it for use elsewhere
     *
     * @param toolbarColor the toolbar color, -1 if not set
     * @param textColor the color for the control icons
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        // -1 means no toolbar color; the background is left as is, but the icons are still
        // recolored.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }


    @Override
    protected void onUserLeaveHint() {
    }


    /**
     * Sets the content view for this activity
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }


    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Receives broadcasts from the SetRingtoneService.
         *
         * @param context the current context
         * @param intent the intent that triggered the response
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.zenritec.ringtone.dj.gagak.salahapaaku.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // nothing to do
            } else if ("com.zenritec.ringtone.dj.gagak.salahapaaku.SetRingtoneService.ERROR".equals(action)) {
                // nothing to do
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Define the response to a broadcast received from the PlaylistManager, processing the
         * notification as appropriate.
         *
         * @param context the current context
         * @param intent the intent that triggered the response
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zenritec.ringtone.dj.gagak.salahapaaku.Audio591484.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // If the service has no playlist or the same one, keep it synced to the new list.
                boolean fromService = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));

                // Keep the current repeat and shuffle modes on the new playlist.
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();

                // fromService and both modes are read before playlist is replaced. So fromService
                // compares the service's list with the old activity list, and the modes come from
                // the saved preferences rather than from the incoming list. When
                // getLoadedPlaylist returns null, nothing in this branch changes.
                Playlist loadedPlaylist = Audio591484_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // At this point playlist already refers to the new list, so
                    // syncServicePlaylist compares the service's list with the new one. When
                    // fromService is true, the service is handed the same list again below and
                    // retryCount is reset to 0 a second time.
                    syncServicePlaylist(playlist);

                    // Refresh the playlist view and shuffle and repeat views
                    refreshPlaylistView();
                    updateShuffleIcon(getEffectiveShuffleMode());
                    updateRepeatIcon(getEffectiveRepeatMode());

                    // Save the merged playlist
                    savePlaylist();

                    if (fromService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    refreshPlaybackUi();

                    // Update the time blinker if paused
                    if ((audioService != null) && isCurrentPlaylistPlaying() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                    }
                }
            } else if ("com.zenritec.ringtone.dj.gagak.salahapaaku.Audio591484.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Trigger an update.
                expandPlaylist();
            } else if ("com.zenritec.ringtone.dj.gagak.salahapaaku.Audio591484.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // If the service has no playlist or the same one, keep it synced to the new list.
                boolean fromService = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));

                // Keep the current repeat and shuffle modes on the new playlist.
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();

                Playlist loadedPlaylist = Audio591484_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    // Refresh the playlist and shuffle and repeat views
                    refreshPlaylistView();
                    updateShuffleIcon(getEffectiveShuffleMode());
                    updateRepeatIcon(getEffectiveRepeatMode());

                    if (fromService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // This runs whether or not a pending playlist was taken, so the spinner started by
                // expandPlaylist always ends on this broadcast.
                stopRefreshSpinner();
            } else if ("com.zenritec.ringtone.dj.gagak.salahapaaku.Audio591484.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing is required once the saved playlist exists.
            } else if ("com.zenritec.ringtone.dj.gagak.salahapaaku.Audio591484.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusValue =
                        intent.getStringExtra("com.zenritec.ringtone.dj.gagak.salahapaaku.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    // valueOf throws IllegalArgumentException for a status string that is not a
                    // PlaylistManagerStatus name. Only ERROR_EXPANDING changes the UI, by stopping
                    // the spinner.
                    PlaylistManagerStatus status = PlaylistManagerStatus.valueOf(statusValue);

                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Updates the player UI from broadcasts of the AudioService while it plays this playlist.
         *
         * @param context the current context
         * @param intent the intent that triggered the response
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored while the service holds another playlist, so playback of a
            // different list never changes this screen.
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.zenritec.ringtone.dj.gagak.salahapaaku.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.zenritec.ringtone.dj.gagak.salahapaaku.extra.STATE");
                intent.getIntExtra("com.zenritec.ringtone.dj.gagak.salahapaaku.extra.PLAYER_TYPE", 0);
                // valueOf throws for a null or unknown state string, so the service must always
                // send a PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // reset the seek bar and time
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);
                        resetTimeBlink();
                        // On stop the title is blanked, unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                        break;
                    default:
                        break;
                }

                // The rows are redrawn after every state change, whichever state arrived.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.zenritec.ringtone.dj.gagak.salahapaaku.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.zenritec.ringtone.dj.gagak.salahapaaku.extra.SEEK_POSITION",
                            0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            } else if ("com.zenritec.ringtone.dj.gagak.salahapaaku.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.zenritec.ringtone.dj.gagak.salahapaaku.extra.NOW_PLAYING_TEXT");
                // Empty or missing text shows the no_track string. While the service is stopped,
                // incoming text is replaced by "" unless the no_track text is showing.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
            } else if ("com.zenritec.ringtone.dj.gagak.salahapaaku.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.zenritec.ringtone.dj.gagak.salahapaaku.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles the cache entries of this playlist with the files on disk and with the service's
     * playback state. It runs off the UI thread and reads activity fields from there. activity
     * must be set before execute, and the result tells onPostExecute whether rows need redrawing.
     */
    final class CacheSyncTask extends AsyncTask<Object, String, Boolean> {
        Audio591484 activity;

        /**
         * Checks whether a cached file exists for the key.
         */
        private boolean hasCachedFile(String key) {
            // False when the cache service is unbound or the key is null or empty, so an entry
            // without a key never counts as cached.
            return activity.audioCacheService != null && key != null && key.length() > 0 &&
                    new File(activity.audioCacheService.getCachedPath(key)).exists();
        }

        @Override
        protected final Boolean doInBackground(Object... params) {
            boolean needRefresh = false;

            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                boolean autoCache = NetworkPrefs.isCacheEnabled();
                boolean manualCache = NetworkPrefs.isQueueEnabled();

                if (activity.audioService != null) {
                    boolean servicePlaying = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service is not on this list, isCurrentItem is tested against
                    // AudioItem.empty(). The current-item updates below are then skipped, because
                    // servicePlaying is false.
                    AudioItem currentItem = servicePlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int len = activity.playlist.size();
                    for (int i = 0; (i < len) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            boolean isCurrentItem = item.isSameAs(currentItem);

                            if (activity.audioCacheService.hasEntry(uri)) {
                                CacheItem current = activity.audioCacheService.getCacheItem(uri);

                                // A pinned entry loses its pin when automatic caching is off or
                                // its file is gone. A DOWNLOADED entry gains the pin when the file
                                // exists and caching is on; otherwise it goes back to NONE.
                                if (current.pinned) {
                                    // make sure the cache file is there
                                    if (!(autoCache && hasCachedFile(current.key))) {
                                        activity.audioCacheService.setCacheFlag(uri, false);
                                        needRefresh = true;
                                    }
                                } else if (current.state == CacheItem.CacheState.DOWNLOADED) {
                                    // make sure the cache file is there
                                    if (autoCache && hasCachedFile(current.key)) {
                                        activity.audioCacheService.setCacheFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setCacheState(uri, CacheItem.CacheState.NONE);
                                    }
                                    needRefresh = true;
                                }

                                CacheItem.CacheState queueState = current.state;
                                // QUEUED entries are queued again only when manual queueing is
                                // allowed. A PLAYING or STREAMING state on any item other than the
                                // service's current one becomes STOPPED.
                                if (manualCache && (queueState == CacheItem.CacheState.QUEUED)) {
                                    // push queued downloads back into the queue
                                    if (item.isCacheable() && !item.source.isLive()) {
                                        activity.audioCacheService.enqueueDownload(item.uri);
                                    }
                                } else if (((queueState == CacheItem.CacheState.PLAYING) ||
                                        (queueState == CacheItem.CacheState.STREAMING)) && (!servicePlaying || !isCurrentItem)) {
                                    // reset the state if this item isn't the one being played
                                    activity.audioCacheService.setCacheState(uri, CacheItem.CacheState.STOPPED);
                                    needRefresh = true;
                                }
                            }

                            // The current item gets STREAMING, PLAYING or PAUSED from the service.
                            // A stopped service leaves its state as set above.
                            if (servicePlaying && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    // set the state back to streaming or playing
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setCacheState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setCacheState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    needRefresh = true;
                                } else if (activity.audioService.isPaused()) {
                                    // set state back to paused
                                    activity.audioCacheService.setCacheState(uri, CacheItem.CacheState.PAUSED);
                                    needRefresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the pin and download checks run; no playback state
                    // changes.
                    int len = activity.playlist.size();
                    for (int i = 0; (i < len) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            if (!activity.audioCacheService.hasEntry(uri)) {
                                continue;
                            }

                            CacheItem current = activity.audioCacheService.getCacheItem(uri);

                            if (current.pinned) {
                                // make sure the cache file is there
                                if (!(autoCache && hasCachedFile(current.key))) {
                                    activity.audioCacheService.setCacheFlag(uri, false);
                                    needRefresh = true;
                                }
                            } else if (current.state == CacheItem.CacheState.DOWNLOADED) {
                                // make sure the cache file is there
                                if (autoCache && hasCachedFile(current.key)) {
                                    activity.audioCacheService.setCacheFlag(uri, true);
                                } else {
                                    activity.audioCacheService.setCacheState(uri, CacheItem.CacheState.NONE);
                                }
                                needRefresh = true;
                            }
                        }
                    }
                }
            }

            return needRefresh;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean needRefresh) {
            // Skipped after cancel. Only the adapter is redrawn; the cache changes were already
            // made in the background.
            if (!isCancelled() && needRefresh) {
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
