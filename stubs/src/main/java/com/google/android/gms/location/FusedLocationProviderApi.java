// Stand-in for the Play services fused location provider: hands requests on to the platform LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

public class FusedLocationProviderApi {
    /**
     * Listens on the first enabled platform provider (network first for balanced power, else GPS
     * first, passive last) and forwards each fix until the client disconnects. A last known fix
     * of that provider is handed over at once. With no provider enabled nothing is reported.
     */
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
        if (!client.isConnected()) {
            throw new IllegalStateException("client is not connected");
        }
        final LocationManager manager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        String[] order = request.getPriority() == LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY
                ? new String[] {LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER, LocationManager.PASSIVE_PROVIDER}
                : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER};
        String provider = null;
        for (String name : order) {
            if (manager.isProviderEnabled(name)) {
                provider = name;
                break;
            }
        }
        if (provider == null) {
            return;
        }

        final android.location.LocationListener forward = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }
        };
        manager.requestLocationUpdates(provider, request.getInterval(), 0f, forward, Looper.getMainLooper());
        client.addDisconnectAction(new Runnable() {
            @Override
            public void run() {
                manager.removeUpdates(forward);
            }
        });

        Location last = manager.getLastKnownLocation(provider);
        if (last != null) {
            listener.onLocationChanged(last);
        }
    }
}
