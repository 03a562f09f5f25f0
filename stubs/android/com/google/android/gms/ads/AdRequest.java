/*
 * Stand-in for Google Mobile Ads' AdRequest: it keeps the network extras a request is built with.
 */
package com.google.android.gms.ads;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class AdRequest {
    /** No ad network can fill a request here. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private final Map<Class<?>, Bundle> networkExtras;

    private AdRequest(Map<Class<?>, Bundle> networkExtras) {
        this.networkExtras = networkExtras;
    }

    public Bundle getNetworkExtrasBundle(Class<?> adapterClass) {
        return networkExtras.get(adapterClass);
    }

    /** The request builder. */
    public static class a {
        private final Map<Class<?>, Bundle> networkExtras = new HashMap<>();

        /** Adds the extras of one ad network adapter. */
        public a a(Class<?> adapterClass, Bundle extras) {
            networkExtras.put(adapterClass, extras);
            return this;
        }

        /** Builds the request. */
        public AdRequest a() {
            return new AdRequest(networkExtras);
        }
    }
}
