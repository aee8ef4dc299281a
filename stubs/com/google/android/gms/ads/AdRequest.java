/*
 * Stand-in for the Google Mobile Ads SDK's ad request. There is no ad network here, so what the
 * app asks for (test devices, network extras) goes nowhere.
 */
package com.google.android.gms.ads;

import android.os.Bundle;

public final class AdRequest {
    public static final class Builder {
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
