package com.zenritec.ringtone.dj.gagak.salahapaaku;

/**
 * Listener statistics of a live stream. Minimal: only the type, which Downloader.DownloadListener
 * names; the audio-core part of the app gives it its members.
 */
public class ListenerStats {
}
