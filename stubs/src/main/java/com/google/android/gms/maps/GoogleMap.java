// Stand-in for the Play services map: keeps markers and camera in memory and shows each marker as a tappable label.
package com.google.android.gms.maps;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public final class GoogleMap {
    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    private final ViewGroup mLabels;
    private final UiSettings mUiSettings = new UiSettings();
    private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), 0);
    private boolean mMyLocationEnabled;
    private OnInfoWindowClickListener mInfoWindowClickListener;

    /** labels: the view group of the map view that holds one label per marker. */
    GoogleMap(ViewGroup labels) {
        mLabels = labels;
    }

    /**
     * Adds the marker's label: its title with its icon on the left. Tapping the label is the
     * info-window click. The label's tag is the marker.
     */
    public Marker addMarker(MarkerOptions options) {
        final Marker marker = new Marker(options.getTitle(), options.getPosition());
        TextView label = new TextView(mLabels.getContext());
        label.setText(marker.getTitle());
        label.setTextColor(0xFF202020);
        label.setBackgroundColor(0xFFFFFFFF);
        int pad = (int) (8 * mLabels.getResources().getDisplayMetrics().density);
        label.setPadding(pad, pad, pad, pad);
        label.setCompoundDrawablePadding(pad);
        if (options.getIcon() != null) {
            label.setCompoundDrawablesWithIntrinsicBounds(options.getIcon().getResourceId(), 0, 0, 0);
        }
        label.setTag(marker);
        label.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mInfoWindowClickListener != null) {
                    mInfoWindowClickListener.onInfoWindowClick(marker);
                }
            }
        });
        ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = pad / 4;
        mLabels.addView(label, params);
        return marker;
    }

    /** Removes all markers and their labels. */
    public void clear() {
        mLabels.removeAllViews();
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        mInfoWindowClickListener = listener;
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    /** Moves the camera at once; there is no animation here. */
    public void animateCamera(CameraUpdate update) {
        mCamera = new CameraPosition(update.target, update.zoom);
    }

    public CameraPosition getCameraPosition() {
        return mCamera;
    }

    public boolean isMyLocationEnabled() {
        return mMyLocationEnabled;
    }

    public void setMyLocationEnabled(boolean enabled) {
        mMyLocationEnabled = enabled;
    }
}
