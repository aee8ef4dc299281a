/*
 * Holds one cache entry: a fixed key plus mutable state, completeness flag, file path and stored
 * position. The copy constructor builds the snapshots the cache hands out, and empty() stands for
 * any key the cache lacks.
 */
package com.zenritec.ringtone.dj.gagak.salahapaaku;

/**
 * One entry of an {@link AudioCacheMap}: the state of a track and, once downloaded, its cached
 * file. The map hands out copies, so a reader never sees an entry change under it.
 */
public final class CacheItem {
	public enum CacheState {
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, STOPPED, STREAMING, PLAYING, PAUSED
	}

	private static final CacheItem EMPTY = new CacheItem("");

	/** The track's URI, which keys the entry; AudioCacheService.getCachedPath(key) finds its file. */
	public final String key;
	public CacheState state = CacheState.NONE;
	/** True while the file at path holds the whole track. */
	public boolean pinned;
	/** Where the track is (being) downloaded to; "" before a download. */
	public String path = "";
	/** The playback position the screens store with setCacheValue. */
	public int value;

	CacheItem(String key) {
		this.key = key;
	}

	/**
	 * Copies every mutable field along with the key; a field added later must be copied here too,
	 * or snapshots will show its default.
	 */
	CacheItem(CacheItem other) {
		this(other.key);
		state = other.state;
		pinned = other.pinned;
		path = other.path;
		value = other.value;
	}

	/** The entry of a key the cache does not hold. */
	public static CacheItem empty() {
		// Returns the same instance on every call.
		return EMPTY;
	}
}
