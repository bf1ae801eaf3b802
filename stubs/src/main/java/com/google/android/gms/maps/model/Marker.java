// Stand-in for the Play services map marker: one placed marker; equality is identity, so it can key a map.
package com.google.android.gms.maps.model;

public final class Marker {
    private final String mTitle;
    private final LatLng mPosition;

    public Marker(String title, LatLng position) {
        mTitle = title;
        mPosition = position;
    }

    public String getTitle() {
        return mTitle;
    }

    public LatLng getPosition() {
        return mPosition;
    }
}
