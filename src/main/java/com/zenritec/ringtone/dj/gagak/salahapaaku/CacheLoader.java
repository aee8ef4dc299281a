package com.zenritec.ringtone.dj.gagak.salahapaaku;

/**
 * Marks the service that loads and keeps the audio cache ({@link AudioCacheService}); the screens
 * hold one while bound to it. No member is called through this type.
 */
public interface CacheLoader {
}
