package jp.co.ralmevia.pcdepotapp.ui.store;

import jp.co.ralmevia.pcdepotapp.datamodel.StoreData;

/**
 * Interface for handling what happens when a store marker in a map is selected
 */
public interface StoreSelectedListener {
    /**
     * Handles event to show the selected store's details
     */
    public void storeSelected(StoreData store);
}
