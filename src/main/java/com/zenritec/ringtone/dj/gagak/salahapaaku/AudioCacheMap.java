/*
 * Keeps CacheItem entries by key under the map's own lock. Every setter goes through entry(),
 * which creates a missing key. After releasing the lock, a setter runs evict(), and changes to
 * state or pinning also notify statusListener. writeTo and readFrom store and restore the entries
 * in a fixed binary layout, which AudioCacheSaver and AudioCacheLoader use.
 */
package com.zenritec.ringtone.dj.gagak.salahapaaku;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The offline cache's entries by track URI. Thread-safe: the service and its saver, loader and
 * updater share one map through AudioCacheService's registry. Past maxSize entries, the least
 * recently used one is dropped and its cached file deleted (reported to the deleteListener).
 */
public final class AudioCacheMap {
	public interface DeleteListener {
		void onDeleted(String key, String path, boolean success);
	}

	/** Holds nothing (maxSize 0); AudioCacheService replaces it before use. */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	/**
	 * The listeners are read once into a local before use, so a listener set to null by another
	 * thread cannot vanish between the check and the call.
	 */
	public volatile StatusListener statusListener;
	public volatile DeleteListener deleteListener;

	private final int maxSize;
	/**
	 * The third argument true makes iteration follow access order. Each get or put moves the entry
	 * to the end, so the iterator starts at the least recently used entry. Reads through get, such
	 * as isCached, getState and getPath, count as use; hasEntry's containsKey does not.
	 */
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true);

	public AudioCacheMap(int maxSize, DeleteListener deleteListener) {
		this.maxSize = maxSize;
		this.deleteListener = deleteListener;
	}

	/** The cached tracks' folder, in the app's cache directory (Android makes it java.io.tmpdir). */
	public String getDirectory() {
		return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getAbsolutePath();
	}

	/** The file a key's download goes to: a name made from the key, in getDirectory(). */
	public String createFileName(String key) {
		// nameUUIDFromBytes derives the same name-based UUID from the same UTF-8 bytes, so a key
		// always maps to the same file, across runs too.
		return new File(getDirectory(), UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString()).getAbsolutePath();
	}

	public synchronized boolean hasEntry(String key) {
		return items.containsKey(key);
	}

	/** A copy of the key's entry, or CacheItem.empty() if there is none. */
	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		return item != null ? new CacheItem(item) : CacheItem.empty();
	}

	public synchronized boolean isCached(String key) {
		CacheItem item = items.get(key);
		return item != null && item.pinned;
	}

	public synchronized CacheItem.CacheState getState(String key) {
		CacheItem item = items.get(key);
		return item != null ? item.state : CacheItem.CacheState.NONE;
	}

	/** The key's file, or "" if the key has none. */
	public synchronized String getPath(String key) {
		CacheItem item = items.get(key);
		return item != null ? item.path : "";
	}

	/** The file a download of the key is being written to: its path while not yet cached, else "". */
	public synchronized String getTempPath(String key) {
		CacheItem item = items.get(key);
		// A pinned entry's path is its finished file. Only an unpinned entry's path is reported
		// here.
		return item != null && !item.pinned ? item.path : "";
	}

	public void setPath(String key, String path) {
		// The lock covers only the update. evict() takes the lock again for itself and deletes
		// files and calls the listener outside it.
		synchronized (this) {
			entry(key).path = path;
		}
		evict();
	}

	public void setValue(String key, int value) {
		synchronized (this) {
			entry(key).value = value;
		}
		evict();
	}

	public void setState(String key, CacheItem.CacheState state) {
		synchronized (this) {
			entry(key).state = state;
		}
		changed(key, state);
	}

	public void setValueAndState(String key, int value, CacheItem.CacheState state) {
		synchronized (this) {
			CacheItem item = entry(key);
			item.value = value;
			item.state = state;
		}
		changed(key, state);
	}

	public void setCached(String key, boolean cached) {
		CacheItem.CacheState state;
		synchronized (this) {
			CacheItem item = entry(key);
			item.pinned = cached;
			// The state is read under the lock, so the listener gets the value as it was after
			// this very update.
			state = item.state;
		}
		changed(key, state);
	}

	/** Puts copies of all of other's entries here, replacing entries of the same key. */
	public void mergeFrom(AudioCacheMap other) {
		List<CacheItem> copies = new ArrayList<CacheItem>();
		// Copies are taken under other's lock and inserted under this lock, and the two locks are
		// never held together. Two maps merging into each other at once therefore cannot deadlock.
		synchronized (other) {
			for (CacheItem item : other.items.values()) {
				copies.add(new CacheItem(item));
			}
		}
		synchronized (this) {
			for (CacheItem item : copies) {
				// Each put also makes the entry the most recent. For example, with maxSize 3, this
				// map holding A, B and other holding C, D gives the order A, B, C, D, and evict()
				// then drops A.
				items.put(item.key, item);
			}
		}
		evict();
	}

	private CacheItem entry(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem(key);
			items.put(key, item);
		}
		return item;
	}

	private void changed(String key, CacheItem.CacheState state) {
		evict();
		StatusListener listener = statusListener;
		if (listener != null) {
			listener.onStatusChanged(key, state);
		}
	}

	/** Drops the least recently used entries past maxSize, deleting their cached files. */
	private void evict() {
		List<CacheItem> dropped = new ArrayList<CacheItem>();
		synchronized (this) {
			Iterator<CacheItem> eldest = items.values().iterator();
			// Entries are removed from the eldest end until size is at most maxSize. The hasNext
			// check ends the loop once the map is empty.
			while (items.size() > maxSize && eldest.hasNext()) {
				dropped.add(eldest.next());
				eldest.remove();
			}
		}
		for (CacheItem item : dropped) {
			// Only pinned entries with a nonempty path have their file deleted and reported.
			// Dropping any other entry only removes it from the map.
			if (item.pinned && item.path.length() > 0) {
				// A failed delete is still reported, with success false.
				boolean success = new File(item.path).delete();
				DeleteListener listener = deleteListener;
				if (listener != null) {
					listener.onDeleted(item.key, item.path, success);
				}
			}
		}
	}

	/** Writes the entries to out (which stays open), eldest first. */
	public void writeTo(OutputStream out) throws IOException {
		DataOutputStream data = new DataOutputStream(out);
		synchronized (this) {
			// Layout: an int count, then for each entry its key, state name, pinned flag, path and
			// value. maxSize and the listeners are not written. writeUTF throws
			// UTFDataFormatException for a string longer than 65535 encoded bytes.
			data.writeInt(items.size());
			for (CacheItem item : items.values()) {
				data.writeUTF(item.key);
				data.writeUTF(item.state.name());
				data.writeBoolean(item.pinned);
				data.writeUTF(item.path);
				data.writeInt(item.value);
			}
		}
		// The stream is flushed but not closed, because closing the DataOutputStream would also
		// close out.
		data.flush();
	}

	/** Reads a map written by writeTo. */
	public static AudioCacheMap readFrom(InputStream in, int maxSize) throws IOException {
		DataInputStream data = new DataInputStream(in);
		AudioCacheMap map = new AudioCacheMap(maxSize, null);
		// Entries go straight into items without evict(). A file with more entries than maxSize
		// loads all of them until the next setter evicts. The returned map has no deleteListener.
		for (int count = data.readInt(); count > 0; count--) {
			CacheItem item = new CacheItem(data.readUTF());
			item.state = CacheItem.CacheState.valueOf(data.readUTF());
			item.pinned = data.readBoolean();
			item.path = data.readUTF();
			item.value = data.readInt();
			map.items.put(item.key, item);
		}
		return map;
	}
}
