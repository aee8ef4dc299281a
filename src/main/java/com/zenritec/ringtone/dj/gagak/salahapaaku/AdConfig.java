/*
 * Holds one shared AdConfig: getInstance always returns the same object, and any caller can change
 * its public enabledNetworks map.
 */
package com.zenritec.ringtone.dj.gagak.salahapaaku;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's ad settings. A network missing from enabledNetworks counts as enabled.
 */
public final class AdConfig {
    private static final AdConfig INSTANCE = new AdConfig();

    public final Map<String, Boolean> enabledNetworks = new HashMap<>();

    public static AdConfig getInstance() {
        return INSTANCE;
    }
}
