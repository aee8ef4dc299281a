/*
 * Holds an audio section's tracks with a current index, a play order and shuffle and repeat modes;
 * advance and previous move through them. Item indexes name tracks. In SHUFFLE a position in the
 * order array maps to an item index; in SEQUENTIAL the position is the index itself.
 * PlaylistBuilder gathers tracks from resource arrays or folder scans, and build() makes the
 * playlist, shuffling it when asked. PlaylistLoader writes the fields to JSON and rebuilds a
 * playlist from it. isEqualTo compares track signatures, cached per prepareComparison round.
 */
package com.zenritec.ringtone.dj.gagak.salahapaaku;

import android.content.Context;
import android.content.res.Resources;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Random;

/**
 * An audio section's list of tracks: a current track, a shuffle order and a repeat mode. Built from
 * the section's string-array resources by {@link PlaylistBuilder}, which also expands folder
 * entries into their files; saved to and read from a JSON file in the app's files by
 * {@link PlaylistLoader}.
 */
public class Playlist {
    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    /** ONE_TRACK repeats the current track when it ends; ALL_TRACKS starts over after the last. */
    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    /** AUTOMATIC: the asset folder is the one all asset tracks share. */
    public enum FolderMode {AUTOMATIC}

    /** MANUAL for the user's next; COMPLETED when a track has played to its end. */
    public enum AdvanceReason {MANUAL, COMPLETED}

    /** The track type of an entry naming a folder whose audio files become tracks. */
    static final String FOLDER_TYPE = "folder";

    /**
     * Matched against the lowercased text from the last dot on, so "Song.MP3" counts but
     * "tune.mp3.zip" does not.
     */
    private static final String[] AUDIO_EXTENSIONS = {".flac", ".mp3", ".ogg", ".wav", ".m4a", ".aac"};

    /**
     * Raised by prepareComparison; a signature built under an older value is rebuilt on next use.
     * Guarded by the Playlist.class lock, which getSignature also takes.
     */
    private static int comparisonGeneration;

    /** The playlist's id: the class name of the screen it belongs to. */
    public String id;
    public String name;
    /** Sub-folder of the assets holding the asset tracks; null or "" for the assets root. */
    public String folder;
    public String description;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items = new ArrayList<>();
    /** Play order: positions in play order map to item indexes. */
    private int[] order = new int[0];
    /**
     * -1 when no track is current.
     */
    private int currentIndex = -1;
    private String signature;
    /**
     * The comparisonGeneration value that signature was built under.
     */
    private int signatureGeneration = -1;

    /**
     * Starts a new round of comparisons: isEqualTo works out each playlist's contents again
     * instead of using what it found in an earlier round.
     */
    public static synchronized void prepareComparison() {
        comparisonGeneration++;
    }

    /**
     * True when one of the tracks is a folder entry, so the list is only known once the folder has
     * been read.
     */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        // Only walks as far as the shorter array. The type is trimmed and matched
        // case-insensitively, and a blank file name does not count.
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesArrayRes);
        String[] files = resources.getStringArray(filesArrayRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (FOLDER_TYPE.equalsIgnoreCase(types[i].trim()) && files[i].trim().length() > 0) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    /** The same playlist: same id and name, whatever its tracks. */
    public boolean matches(Playlist other) {
        // Objects.equals counts two null ids, or two null names, as equal.
        return other != null && Objects.equals(id, other.id) && Objects.equals(name, other.name);
    }

    /** The same playlist holding the same tracks in the same order. */
    public boolean isEqualTo(Playlist other) {
        // matches is checked first, so a signature is only built for playlists with the same id
        // and name.
        return other != null && matches(other) && getSignature().equals(other.getSignature());
    }

    public boolean sharesShuffleOrder(Playlist other) {
        // Compares the order arrays even in SEQUENTIAL mode, where play does not use them.
        return other != null && Arrays.equals(order, other.order);
    }

    /** Draws a new play order; the current track stays current. */
    public void shuffle() {
        // E.g. three tracks might give order {2, 0, 1}. currentIndex is an item index and is left
        // alone, but its position in the order changes.
        List<Integer> positions = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            positions.add(i);
        }
        Collections.shuffle(positions, new Random());
        // order has the same length as items because setItems sized it, so every item index lands
        // in it exactly once.
        for (int i = 0; i < order.length; i++) {
            order[i] = positions.get(i);
        }
    }

    public AudioItem getItem(int index) {
        // Out-of-range indexes, -1 included, give null instead of throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // An invalid index clears the current track instead of being kept, e.g. 5 in a three-track
        // list gives -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        // The -1 check keeps "no track" from matching when nothing is current.
        return index != -1 && index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Compares by identity, so an equal but distinct AudioItem is not found; indexOfUri
            // matches by uri instead.
            if (items.get(i) == item) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Returns the first match; a null argument never matches, since equals(null) is false.
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The track's uri, which is also its key in the audio cache; null for no track. */
    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** Moves to the track before the current one in play order. */
    public void previous() {
        // An empty list has no current track.
        if (items.isEmpty()) {
            currentIndex = -1;
            return;
        }
        // With nothing current, positionOf gives -1 in both modes, so position is -2 and the
        // bounds rule below applies.
        int position = positionOf(currentIndex) - 1;
        if (position < 0) {
            // At the start, ALL_TRACKS wraps to the last position and any other mode stays at the
            // first; with four tracks, -1 becomes 3 or 0.
            position = repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0;
        }
        currentIndex = indexAt(position);
    }

    /**
     * Moves to the next track in play order. A track that ended is played again under ONE_TRACK;
     * past the last track the list starts over under ALL_TRACKS and otherwise has no current track.
     */
    public void advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            currentIndex = -1;
            return;
        }
        // Only a natural end repeats under ONE_TRACK; a MANUAL next still moves on.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return;
        }
        // With nothing current, play starts at position 0.
        int position = currentIndex == -1 ? 0 : positionOf(currentIndex) + 1;
        // Trace: three tracks in SEQUENTIAL with current 2 gives position 3, which is past the
        // end, so ALL_TRACKS picks the track at position 0 and any other mode leaves -1.
        if (position >= items.size()) {
            currentIndex = repeatMode == RepeatMode.ALL_TRACKS ? indexAt(0) : -1;
        } else {
            currentIndex = indexAt(position);
        }
    }

    private int indexAt(int position) {
        // Callers keep position within 0..size-1 before calling.
        return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
    }

    private int positionOf(int index) {
        // SHUFFLE needs a linear search of order and gives -1 when the index is absent; in
        // SEQUENTIAL the position is the index.
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            for (int i = 0; i < order.length; i++) {
                if (order[i] == index) {
                    return i;
                }
            }
            return -1;
        }
        return index;
    }

    private String getSignature() {
        // Takes the same lock as the static synchronized prepareComparison, so the generation is
        // read and recorded consistently.
        synchronized (Playlist.class) {
            if (signature == null || signatureGeneration != comparisonGeneration) {
                StringBuilder text = new StringBuilder();
                for (AudioItem item : items) {
                    // One line per track of source name, a colon and the uri; titles and
                    // descriptions do not affect equality.
                    text.append(item.source).append(':').append(item.uri).append('\n');
                }
                signature = text.toString();
                signatureGeneration = comparisonGeneration;
            }
            return signature;
        }
    }

    private void setItems(List<AudioItem> tracks, int[] playOrder) {
        items.clear();
        items.addAll(tracks);
        // order is resized to the new item count. A saved order is used only when its length
        // matches; otherwise the identity order is used, e.g. a two-entry order for three tracks
        // gives {0, 1, 2}.
        order = new int[items.size()];
        boolean valid = playOrder != null && playOrder.length == order.length;
        for (int i = 0; i < order.length; i++) {
            order[i] = valid ? playOrder[i] : i;
        }
    }

    /**
     * Builds a playlist from the four track arrays: files, titles, descriptions and track types.
     * expand also reads the folder entries, which can take a while; it runs on a worker thread
     * and stops early once cancel is called.
     */
    public static class PlaylistBuilder {
        /**
         * NEW until expand starts; STARTED on entry; RUNNING once an entry is handled; DONE when
         * expand finishes without a cancel; CANCELLED after cancel().
         */
        private static final int NEW = 0;
        private static final int STARTED = 1;
        private static final int RUNNING = 2;
        private static final int DONE = 3;
        private static final int CANCELLED = 4;

        public String id;
        public String name;
        public FolderMode folderMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String description;

        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * Volatile because cancel may be called from another thread while expand runs on its
         * worker.
         */
        private volatile int state = NEW;

        /** A builder for the given screen, whose class name becomes the playlist's id. */
        public PlaylistBuilder(Context context) {
            // Uses the runtime class of the context, so a subclassed screen gives its own name.
            id = context.getClass().getName();
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Adds the tracks the resources name; folder entries are left for expand. */
        public PlaylistBuilder fromResources(Context context, int files, int titles, int descriptions,
                                             int types) {
            Resources resources = context.getResources();
            String[] fileNames = resources.getStringArray(files);
            String[] titleTexts = resources.getStringArray(titles);
            String[] descriptionTexts = resources.getStringArray(descriptions);
            String[] typeNames = resources.getStringArray(types);
            // fileNames drives the loop; a shorter title, description or type array reads as empty
            // strings through entry.
            for (int i = 0; i < fileNames.length; i++) {
                String type = entry(typeNames, i);
                // Folder entries are only read by expand; an entry without a type counts as a
                // plain track.
                if (!FOLDER_TYPE.equalsIgnoreCase(type)) {
                    // The file name is used untrimmed, while entry trims title, description and
                    // type.
                    tracks.add(new AudioItem(entry(titleTexts, i), fileNames[i], entry(descriptionTexts, i),
                            AudioItem.Source.of(type, fileNames[i])));
                }
            }
            return this;
        }

        /**
         * Adds the tracks, reading each folder entry's audio files (in name order) as tracks. A
         * relative folder is taken under the external storage, e.g. "Ringtones".
         */
        public PlaylistBuilder expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Tracks already added by fromResources are kept, and expand adds plain entries too.
            state = STARTED;
            // Checked before each entry; tracks added before a cancel stay in the list.
            for (int i = 0; i < files.length && state != CANCELLED; i++) {
                state = RUNNING;
                String type = entry(types, i);
                if (FOLDER_TYPE.equalsIgnoreCase(type)) {
                    File dir = new File(files[i]);
                    if (!dir.isAbsolute()) {
                        // A relative name is passed as the directory type, giving a folder of that
                        // name under external storage.
                        dir = Environment.getExternalStoragePublicDirectory(files[i]);
                    }
                    File[] found = dir.listFiles();
                    // listFiles gives null when the path is not a readable directory; that entry
                    // then adds nothing.
                    if (found == null) {
                        continue;
                    }
                    // File compares path names case-sensitively on Android, so "b.mp3" sorts after
                    // "Z.mp3".
                    Arrays.sort(found);
                    for (File file : found) {
                        // Checked per file as well, so a large folder stops promptly.
                        if (state == CANCELLED) {
                            break;
                        }
                        String fileName = file.getName();
                        int dot = fileName.lastIndexOf('.');
                        // dot > 0 skips names without a dot and names starting with one;
                        // subfolders are not entered. E.g. "Intro.MP3" becomes a FILE track titled
                        // "Intro".
                        if (file.isFile() && dot > 0 && Arrays.asList(AUDIO_EXTENSIONS)
                                .contains(fileName.substring(dot).toLowerCase())) {
                            tracks.add(new AudioItem(fileName.substring(0, dot), file.getPath(),
                                    entry(descriptions, i), AudioItem.Source.FILE));
                        }
                    }
                } else {
                    tracks.add(new AudioItem(entry(titles, i), files[i], entry(descriptions, i),
                            AudioItem.Source.of(type, files[i])));
                }
            }
            // A cancelled run keeps CANCELLED; an empty files array goes from STARTED straight to
            // DONE.
            if (state != CANCELLED) {
                state = DONE;
            }
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.description = description;
            // Copies the list, but the AudioItems themselves are shared with the builder, so the
            // uri change below shows in its list too.
            List<AudioItem> items = new ArrayList<>(tracks);
            if (folderMode == FolderMode.AUTOMATIC) {
                // E.g. asset uris "music/a.mp3" and "music/b.mp3" give folder "music". The +1
                // below also drops the slash, leaving "a.mp3" and "b.mp3"; with mixed folders,
                // folder is null and uris stay whole.
                playlist.folder = commonAssetFolder(items);
                if (playlist.folder != null) {
                    for (AudioItem item : items) {
                        if (item.isAsset()) {
                            item.uri = item.uri.substring(playlist.folder.length() + 1);
                        }
                    }
                }
            }
            // A null order gives the identity order, which shuffle then replaces in SHUFFLE mode.
            playlist.setItems(items, null);
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        public boolean isStarted() {
            // Each of these reports one exact state, so isRunning is false once expand is DONE or
            // CANCELLED.
            return state == STARTED;
        }

        public boolean isRunning() {
            return state == RUNNING;
        }

        public boolean isCancelled() {
            return state == CANCELLED;
        }

        public void cancel() {
            // Only sets the flag; expand notices it at its next check.
            state = CANCELLED;
        }

        /**
         * Returns the folder part shared by every asset track; null when they differ, when there
         * are none or when all sit at the assets root.
         */
        private static String commonAssetFolder(List<AudioItem> items) {
            String common = null;
            for (AudioItem item : items) {
                if (item.isAsset()) {
                    int slash = item.uri.lastIndexOf('/');
                    // A uri without a slash, or with only a leading one, counts as the assets
                    // root.
                    String dir = slash > 0 ? item.uri.substring(0, slash) : "";
                    if (common == null) {
                        common = dir;
                    } else if (!common.equals(dir)) {
                        return null;
                    }
                }
            }
            return common == null || common.isEmpty() ? null : common;
        }

        private static String entry(String[] texts, int index) {
            // A missing array or entry gives an empty string; entries that exist are trimmed.
            return texts != null && index < texts.length ? texts[index].trim() : "";
        }
    }

    /**
     * Saves a playlist to a JSON file in the app's files, with the time it was saved, and reads it
     * back.
     */
    public static class PlaylistLoader {
        public enum LoaderState {IDLE, STARTED, RUNNING, DONE, FAILED, CANCELLED}

        /**
         * Public and volatile: another thread can set CANCELLED, and open stops at its next chunk.
         */
        public volatile LoaderState state = LoaderState.IDLE;
        /** When the file that was opened was saved, in ms since the epoch. */
        public long timestamp;

        private Playlist playlist;
        /**
         * Set by an open that succeeds; readPlaylist builds from it.
         */
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; FileNotFoundException when there is none. */
        public void open(Context context, String file) throws IOException {
            // STARTED while the file is being opened, RUNNING once it is open.
            state = LoaderState.STARTED;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(file)) {
                state = LoaderState.RUNNING;
                byte[] buffer = new byte[8192];
                // The state is checked after each read of up to 8 KB, so a cancel drops that chunk
                // and stops.
                for (int n; (n = in.read(buffer)) != -1 && state != LoaderState.CANCELLED; ) {
                    bytes.write(buffer, 0, n);
                }
            }
            // A cancelled read does not throw; json keeps whatever an earlier open set.
            if (state == LoaderState.CANCELLED) {
                return;
            }
            try {
                // The bytes must decode as UTF-8 JSON with a numeric "saved" key; a missing key or
                // malformed text gives FAILED and an IOException wrapping the JSONException.
                json = new JSONObject(bytes.toString("UTF-8"));
                timestamp = json.getLong("saved");
                state = LoaderState.DONE;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException("Not a playlist file: " + file, e);
            }
        }

        /** The playlist of the file opened, or null if none was read. */
        public Playlist readPlaylist(Context context) {
            if (json == null) {
                return null;
            }
            Playlist result = new Playlist();
            // write leaves out keys whose value is null, since put with a null value removes the
            // key, and the null fallbacks here restore them.
            result.id = json.optString("id", null);
            result.name = json.optString("name", null);
            result.folder = json.optString("folder", null);
            result.description = json.optString("description", null);
            // Missing modes default to SEQUENTIAL and OFF; an unknown name makes valueOf throw
            // IllegalArgumentException.
            result.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", "SEQUENTIAL"));
            result.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", "OFF"));
            List<AudioItem> tracks = new ArrayList<>();
            JSONArray array = json.optJSONArray("tracks");
            for (int i = 0; array != null && i < array.length(); i++) {
                JSONObject track = array.optJSONObject(i);
                // Missing title, uri or description read as empty strings; the source must name an
                // AudioItem.Source constant, or valueOf throws.
                AudioItem item = new AudioItem(track.optString("title"), track.optString("uri"),
                        track.optString("description"), AudioItem.Source.valueOf(track.optString("source")));
                item.artist = track.optString("artist", null);
                item.album = track.optString("album", null);
                item.year = track.optString("year", null);
                tracks.add(item);
            }
            JSONArray orderArray = json.optJSONArray("order");
            // No order array gives a zero-length order, which setItems replaces with the identity
            // order whenever there are tracks.
            int[] playOrder = new int[orderArray != null ? orderArray.length() : 0];
            for (int i = 0; i < playOrder.length; i++) {
                // A value that is not a number reads as 0.
                playOrder[i] = orderArray.optInt(i);
            }
            result.setItems(tracks, playOrder);
            // A saved index outside the tracks becomes -1 through setCurrentIndex.
            result.setCurrentIndex(json.optInt("currentIndex", -1));
            return result;
        }

        /** Writes the playlist given to the constructor, stamped with the time now. */
        public void write(Context context, String file) throws IOException {
            // Goes straight to RUNNING; STARTED is only used by open.
            state = LoaderState.RUNNING;
            try {
                JSONObject out = new JSONObject();
                // The write time, which open later reads back into timestamp.
                out.put("saved", System.currentTimeMillis());
                out.put("id", playlist.id);
                out.put("name", playlist.name);
                out.put("folder", playlist.folder);
                out.put("description", playlist.description);
                out.put("shuffleMode", playlist.shuffleMode.name());
                out.put("repeatMode", playlist.repeatMode.name());
                // Saved as an item index, not a play position.
                out.put("currentIndex", playlist.currentIndex);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    // Null artist, album or year leave their keys out, so the reader's null
                    // fallbacks restore them.
                    tracks.put(new JSONObject().put("title", item.title).put("uri", item.uri)
                            .put("description", item.description).put("source", item.source.name())
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                out.put("tracks", tracks);
                JSONArray orderArray = new JSONArray();
                // The order array is saved whatever the shuffle mode.
                for (int index : playlist.order) {
                    orderArray.put(index);
                }
                out.put("order", orderArray);
                // MODE_PRIVATE replaces any existing file of that name in the app's internal
                // files.
                try (OutputStream stream = context.openFileOutput(file, Context.MODE_PRIVATE)) {
                    stream.write(out.toString().getBytes(StandardCharsets.UTF_8));
                }
                state = LoaderState.DONE;
            } catch (JSONException e) {
                // A JSONException while building the object becomes FAILED and an IOException.
                state = LoaderState.FAILED;
                throw new IOException("Cannot write playlist " + file, e);
            }
        }

        public boolean isStarted() {
            return state == LoaderState.STARTED;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }
    }
}
