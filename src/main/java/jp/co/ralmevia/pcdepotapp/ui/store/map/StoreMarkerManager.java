/*
 * Places one Google Maps marker per store and turns an info-window tap back into the StoreData
 * behind it. setStoreList adds the markers and records each in mMarkerMap; onInfoWindowClick looks
 * up the tapped marker there and hands the store to the listener set by setStoreSelectedListener.
 * sortStoreListAround reorders the stored list by distance without touching any marker.
 */
package jp.co.ralmevia.pcdepotapp.ui.store.map;

import android.location.Location;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import jp.co.ralmevia.pcdepotapp.R;
import jp.co.ralmevia.pcdepotapp.datamodel.StoreData;
import jp.co.ralmevia.pcdepotapp.ui.ClickEventController;
import jp.co.ralmevia.pcdepotapp.ui.store.StoreSelectedListener;

/**
 * Handles marker-specific functionality for stores
 */
public class StoreMarkerManager implements GoogleMap.OnInfoWindowClickListener {
    /** GoogleMaps object on which markers will be added */
    private GoogleMap mMap = null;

    /** List of stores associated with all markers placed */
    private ArrayList<StoreData> mStoreList = new ArrayList<StoreData>();

    /** Mapping between all markers placed and their associated store data */
    private HashMap<Marker, StoreData> mMarkerMap = new HashMap<Marker, StoreData>();

    /** Listener to handle event for showing details of a store */
    private StoreSelectedListener mListener = null;

    /**
     * Registers this object as the map's info-window click listener, so taps reach
     * onInfoWindowClick.
     */
    public StoreMarkerManager(GoogleMap map) {
        mMap = map;
        mMap.setOnInfoWindowClickListener(this);
    }

    /**
     * Keeps the caller's list object, not a copy, and adds markers on top of whatever is already
     * on the map and in mMarkerMap.
     */
    public void setStoreList(ArrayList<StoreData> storeList) {
        mStoreList = storeList;

        for (StoreData storeData : mStoreList) {
            MarkerOptions options = new MarkerOptions()
                .position(new LatLng(storeData.latitude, storeData.longitude))
                .title(storeData.name);
            // Icon choice: a store gets the store marker, a non-store clinic or KS gets the clinic
            // marker, and smartlife overrides both; a store with none of these flags keeps the
            // default marker.
            if (storeData.type_store) {
                options.icon(BitmapDescriptorFactory.fromResource(R.drawable.store_marker));
            } else if (!storeData.type_store && (storeData.type_clinic || storeData.type_ks)) {
                options.icon(BitmapDescriptorFactory.fromResource(R.drawable.clinic_marker));
            }

            if (storeData.type_smartlife) {
                options.icon(BitmapDescriptorFactory.fromResource(R.drawable.smartlife_marker));
            }

            Marker marker = mMap.addMarker(options);
            mMarkerMap.put(marker, storeData);
        }
    }

    public void setStoreSelectedListener(StoreSelectedListener listener) {
        mListener = listener;
    }

    /**
     * Sorts mStoreList in place, nearest first, by straight-line distance from loc; since this is
     * the list passed to setStoreList, the caller sees the new order too.
     */
    public void sortStoreListAround(final Location loc) {
        Collections.sort(mStoreList, new Comparator<StoreData>() {
            @Override
            public int compare(StoreData lhs, StoreData rhs) {
                return Float.compare(loc.distanceTo(lhs.getLocation()), loc.distanceTo(rhs.getLocation()));
            }
        });
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        if (ClickEventController.isClickEvent()) {
            if (mListener != null) {
                // A marker not added through setStoreList maps to null, and that null is what the
                // listener receives.
                mListener.storeSelected(mMarkerMap.get(marker));
            }
        }
    }
}
