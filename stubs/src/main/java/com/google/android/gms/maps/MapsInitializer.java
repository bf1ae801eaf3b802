// Stand-in for the Play services maps initialiser: there is one plain renderer here, so it only reports back.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    public enum Renderer {
        LEGACY, LATEST
    }

    /** Returns 0 (success); the callback, if any, hears the renderer that was asked for. */
    public static synchronized int initialize(Context context, Renderer preferredRenderer, OnMapsSdkInitializedCallback callback) {
        if (callback != null) {
            callback.onMapsSdkInitialized(preferredRenderer);
        }
        return 0;
    }
}
