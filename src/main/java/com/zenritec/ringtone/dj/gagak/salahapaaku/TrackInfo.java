/*
 * Plain holder of four tag strings, each null until set.
 */
package com.zenritec.ringtone.dj.gagak.salahapaaku;

/**
 * The tags read from a track.
 */
public class TrackInfo {
    public String title;
    public String artist;
    public String album;
    public String year;
}
