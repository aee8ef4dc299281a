/*
 * Answers the audio screens' network switches with fixed values. isAvailable is always true, and
 * the cache and queue switches return it, so all three are true.
 */
package com.zenritec.ringtone.dj.gagak.salahapaaku;

/** The app's settings for using the network for audio. */
public final class NetworkPrefs {
	private NetworkPrefs() {
	}

	/** Whether the offline cache may download and delete tracks; this app is built with it on. */
	public static boolean isAvailable() {
		return true;
	}

	/** Whether tracks already downloaded are played from the cache. */
	public static boolean isCacheEnabled() {
		return isAvailable();
	}

	/** Whether downloads left queued are queued again. */
	public static boolean isQueueEnabled() {
		return isAvailable();
	}
}
