/*
 * onHandleIntent handles each request on the IntentService worker thread: it maps the type to a
 * folder, label and media store flag, opens the source, creates the media store row and its
 * output, copies the bytes, then sets the system default and sends the result as a local
 * broadcast. Toasts are posted to the main looper because the worker thread has none. Any
 * IOException or RuntimeException in that chain, including a missing item, becomes the ERROR
 * broadcast.
 */
package com.zenritec.ringtone.dj.gagak.salahapaaku;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification sound or alarm sound: copies it (an asset, a file, or
 * a remote track from its cached file or its URL) into the public Ringtones, Notifications or
 * Alarms folder, adds the copy to the media store and points the system setting at it. Broadcasts
 * RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    private static final String P = "com.zenritec.ringtone.dj.gagak.salahapaaku.SetRingtoneService.";
    static final String EXTRA_AUDIO_ITEM = P + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = P + "AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = P + "RINGTONE_TYPE";
    static final String BROADCAST_RINGTONE_SET = P + "RINGTONE_SET";
    static final String BROADCAST_ERROR = P + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing extra means ringtone; any value other than notification or alarm takes the
        // ringtone folder, label and flag.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String directory;
        int typeName;
        String flag;
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
            typeName = R.string.notification_sound;
            flag = MediaStore.Audio.Media.IS_NOTIFICATION;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
            typeName = R.string.alarm_sound;
            flag = MediaStore.Audio.Media.IS_ALARM;
        } else {
            directory = Environment.DIRECTORY_RINGTONES;
            typeName = R.string.ringtone;
            flag = MediaStore.Audio.Media.IS_RINGTONE;
        }
        Intent result;
        try {
            String source = item.uri;
            // The last path segment, so "tones/bell.mp3" gives "bell.mp3"; with no slash,
            // lastIndexOf returns -1 and the whole uri is kept.
            String fileName = source.substring(source.lastIndexOf('/') + 1);
            InputStream in;
            if (item.isAsset()) {
                in = getAssets().open(folder != null && !folder.isEmpty() ? folder + "/" + source : source);
            } else if (item.source == AudioItem.Source.URL) {
                // A cached copy is read in preference to downloading the track again.
                String cached = AudioCacheService.findCachedFile(source);
                in = cached != null ? new FileInputStream(cached) : new URL(source).openStream();
            } else {
                in = new FileInputStream(source);
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType(fileName));
            // Not music, so the copy stays out of music listings and shows only in the picker for
            // its own flag.
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            values.put(flag, true);
            ContentResolver resolver = getContentResolver();
            Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            Uri uri;
            OutputStream out;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The media store writes the copy into the public folder.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = resolver.insert(contentUri, values);
                // insert can return null; the check inside the copy block turns that into an
                // IOException.
                out = uri != null ? resolver.openOutputStream(uri) : null;
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                dir.mkdirs();
                File target = new File(dir, fileName);
                out = new FileOutputStream(target);
                values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
                // Any earlier row for the same path is removed first, so setting the same track
                // again leaves one row while FileOutputStream overwrites the file.
                resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?",
                        new String[]{target.getAbsolutePath()});
                uri = resolver.insert(contentUri, values);
            }
            // Null resources are allowed here and skipped on close, so the input is still closed
            // when the row or output is missing.
            try (InputStream input = in; OutputStream output = out) {
                if (uri == null || output == null) {
                    throw new IOException("The media store did not take " + fileName);
                }
                byte[] buffer = new byte[8192];
                for (int n; (n = input.read(buffer)) != -1; ) {
                    output.write(buffer, 0, n);
                }
            }
            // The system setting points at the media store row, not at the file path.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = new Intent(BROADCAST_RINGTONE_SET);
            toast(getString(R.string.ringtone_set, item.title, getString(typeName)));
        } catch (IOException | RuntimeException e) {
            result = new Intent(BROADCAST_ERROR);
            toast(getString(R.string.unable_to_set_ringtone, getString(typeName)));
        }
        // Every category on an intent must appear in a receiver's filter, so receivers must list
        // CATEGORY_DEFAULT to get these broadcasts.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_AUDIO_ITEM, item);
        result.putExtra(EXTRA_RINGTONE_TYPE, type);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private static String mimeType(String fileName) {
        // The text after the last dot is lowercased: "Song.MP3" gives audio/mpeg and "tone.flac"
        // gives "audio/flac"; a name with no dot uses the whole name, so "beep" gives
        // "audio/beep".
        String extension = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase();
        switch (extension) {
            case "mp3":
                return "audio/mpeg";
            case "wav":
                return "audio/x-wav";
            case "ogg":
                return "audio/ogg";
            default:
                return "audio/" + extension;
        }
    }

    private void toast(final String text) {
        // The toast has to be shown on a thread with a looper, and the main looper is the only one
        // available here.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
            }
        });
    }
}
