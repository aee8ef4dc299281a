/*
 * Lists the player types; STREAM is the only one defined.
 */
package com.zenritec.ringtone.dj.gagak.salahapaaku;

/**
 * How the audio screens play tracks: STREAM plays them from where they are.
 */
public enum PlayerType {
    STREAM
}
