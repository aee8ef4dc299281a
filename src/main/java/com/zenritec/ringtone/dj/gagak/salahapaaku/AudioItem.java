/*
 * Parcelable description of one playlist track. uri plus source identify the track, and isSameAs
 * compares them to tell whether two items are the same one. Source.of decides the source from a
 * track-type name or, failing that, from the uri's shape. writeToParcel and CREATOR must keep the
 * same field order.
 */
package com.zenritec.ringtone.dj.gagak.salahapaaku;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: its texts and where it is played from.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from, named as in the sections' track-type arrays: a file in the app's
     * assets, a file on the device, a file at a URL, or a live stream.
     */
    public enum Source {
        ASSET, FILE, URL, STREAM;

        public boolean isLive() {
            return this == STREAM;
        }

        /** The source a track-type name stands for; without one, the uri tells. */
        static Source of(String type, String uri) {
            // The type is matched case-insensitively against the constant names, so "stream" gives
            // STREAM. A null type matches nothing, because equalsIgnoreCase(null) is false.
            for (Source source : values()) {
                if (source.name().equalsIgnoreCase(type)) {
                    return source;
                }
            }
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                return URL;
            }
            return uri.startsWith("/") ? FILE : ASSET;
        }
    }

    public String title;
    public String artist;
    public String album;
    public String year;
    /** Asset path (under the playlist's folder), file path or URL. */
    public String uri;
    public String description;
    public Source source;

    public AudioItem(String title, String uri, String description, Source source) {
        this.title = title;
        this.uri = uri;
        this.description = description;
        this.source = source;
    }

    /** An item that is the same track as no other. */
    public static AudioItem empty() {
        // The null uri makes isSameAs false in both directions: empty().isSameAs(x) fails its uri
        // != null check, and x.isSameAs(empty()) fails uri.equals(null).
        return new AudioItem("", null, "", Source.ASSET);
    }

    /** Null-safe isSameAs. */
    public static boolean matches(AudioItem a, AudioItem b) {
        return a != null && a.isSameAs(b);
    }

    public boolean isSameAs(AudioItem other) {
        // Texts are ignored. The same uri counts as a different track under another source, for
        // example ASSET versus FILE.
        return other != null && uri != null && uri.equals(other.uri) && source == other.source;
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    /** Played from the network, so it can be downloaded into the cache (unless live). */
    public boolean isCacheable() {
        // STREAM counts as cacheable here too. Live status is tested separately through
        // Source.isLive.
        return source == Source.URL || source == Source.STREAM;
    }

    /** Its URL means something to others, so a share names it. */
    public boolean isUrlShareable() {
        return isCacheable();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(uri);
        out.writeString(description);
        out.writeString(source.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String title = in.readString();
            String artist = in.readString();
            String album = in.readString();
            String year = in.readString();
            // Java evaluates arguments left to right, so the three readString calls take uri,
            // description and source name in the order writeToParcel wrote them.
            AudioItem item = new AudioItem(title, in.readString(), in.readString(), Source.valueOf(in.readString()));
            item.artist = artist;
            item.album = album;
            item.year = year;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
