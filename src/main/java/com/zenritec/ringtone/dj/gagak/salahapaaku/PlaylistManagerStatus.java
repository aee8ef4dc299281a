/*
 * Because the name is what gets stored, renaming or removing a constant leaves earlier stored
 * names matching no constant.
 */
package com.zenritec.ringtone.dj.gagak.salahapaaku;

/**
 * Where a section's playlist manager is with its playlist. The managers store the name under
 * "STATUS" in their preferences and send it with their ERROR and PLAYLIST_NOT_LOADED broadcasts.
 */
public enum PlaylistManagerStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
