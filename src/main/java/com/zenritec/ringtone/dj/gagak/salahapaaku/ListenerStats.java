/*
 * Holds a stream's listener figures parsed from a status page. parse strips HTML tags, splits the
 * text on commas and reads six integers and an optional song title. It returns null on any
 * mismatch.
 */
package com.zenritec.ringtone.dj.gagak.salahapaaku;

/**
 * Listener statistics of a live stream, as its server's 7.html status page gives them: current
 * listeners, status (non-zero when the source is online), peak, maximum, unique listeners, bitrate
 * and the song playing.
 */
public class ListenerStats {
    private static final ListenerStats EMPTY = new ListenerStats();

    public int currentListeners;
    public int online;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private String songTitle = "";

    /** The one "no stats" value; compare with ==. */
    public static ListenerStats empty() {
        // Returns one shared instance every time.
        return EMPTY;
    }

    /** The song playing; "" when none. */
    public String getDescription() {
        return songTitle;
    }

    /**
     * Reads a 7.html page, e.g. {@code <html><body>5,1,12,100,4,128,Artist - Song</body></html>};
     * null when it is not one. The song title may itself hold commas.
     */
    static ListenerStats parse(String page) {
        // Removes every tag, leaving e.g. "5,1,12,100,4,128,Artist - Song".
        String body = page.replaceAll("(?s)<[^>]*>", "").trim();
        // A limit of 7 keeps later commas in the title: "...,128,Live, Loud" gives a seventh field
        // of "Live, Loud".
        String[] fields = body.split(",", 7);
        // Six fields are enough; the title is then empty.
        if (fields.length < 6) {
            return null;
        }
        ListenerStats stats = new ListenerStats();
        try {
            stats.currentListeners = Integer.parseInt(fields[0].trim());
            stats.online = Integer.parseInt(fields[1].trim());
            stats.peakListeners = Integer.parseInt(fields[2].trim());
            stats.maxListeners = Integer.parseInt(fields[3].trim());
            stats.uniqueListeners = Integer.parseInt(fields[4].trim());
            stats.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        stats.songTitle = fields.length > 6 ? fields[6].trim() : "";
        return stats;
    }
}
