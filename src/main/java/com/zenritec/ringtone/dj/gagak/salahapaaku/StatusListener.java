/*
 * Single-method callback, so a lambda can receive each cache entry's new state.
 */
package com.zenritec.ringtone.dj.gagak.salahapaaku;

/** Told by an {@link AudioCacheMap} when an entry changes; file is the entry's key. */
public interface StatusListener {
	void onStatusChanged(String file, CacheItem.CacheState status);
}
