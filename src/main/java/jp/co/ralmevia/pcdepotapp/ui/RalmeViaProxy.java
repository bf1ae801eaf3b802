/*
 * Loads app data as JSON over HTTP from endpoints under one API host and keeps much of it in
 * static fields shared by the whole process. Area and store lists are fetched lazily, on first
 * need, and then kept, along with maps keyed by area_id and store_id for direct lookup. News and
 * banners are fetched again on every call and not cached. The Wi-Fi check parses configs, tracks
 * the newest update time among them and compares it with a time saved in preferences. Each fetch
 * blocks the calling thread, with 5-second connect and read timeouts.
 */
package jp.co.ralmevia.pcdepotapp.ui;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import jp.co.ralmevia.pcdepotapp.EnvironmentProvider;
import jp.co.ralmevia.pcdepotapp.datamodel.AreaData;
import jp.co.ralmevia.pcdepotapp.datamodel.BannerData;
import jp.co.ralmevia.pcdepotapp.datamodel.NewsItem;
import jp.co.ralmevia.pcdepotapp.datamodel.StoreData;
import jp.co.ralmevia.pcdepotapp.datamodel.WifiConfig;
import jp.co.ralmevia.pcdepotapp.util.PersistData;
import jp.co.ralmevia.pcdepotapp.util.Utility;

/**
 * Fetches data from the server and caches it.
 */
public class RalmeViaProxy {


    /**
     * Read once when the class loads, so every endpoint URL below stays fixed for the life of the
     * process.
     */
    private final static String host = EnvironmentProvider.getApiUrl();
    private final static String STORES_URL = host + "/store.php";
    private final static String AREAS_URL = host + "/area.php";
    private final static String NEWS_URL = host + "/news.php";
    private final static String SETTINGS_URL = host + "/setting_android";
    private final static String BANNER_URL = host + "/banner.php";
    private final static String COUPON_URL = host + "/coupon.php";
    /**
     * Fetches fill these maps; an entry with an ID that is already present replaces the older one,
     * and nothing in this class removes entries.
     */
    private static HashMap<Integer, AreaData> mMapOfAreas = new HashMap<Integer, AreaData>();
    private static HashMap<Integer, StoreData> mMapOfStores = new HashMap<Integer, StoreData>();
    static HashMap<String, WifiConfig> mHashMapOfNewWifiConfigs = new HashMap<String, WifiConfig>();
    /**
     * Null means not loaded yet; the getters use that null test to decide whether to fetch.
     */
    private static ArrayList<AreaData> mAreaList;
    private static ArrayList<StoreData> mStoresList = null;
    static ArrayList<WifiConfig> mNewWifiConfigs = null;
    /**
     * Starts at the epoch for each check and stays there when the server returns no configs; it is
     * null before the first check.
     */
    static Date mNewestDate;

    /**
     * Simple method to return cached details of a store.
     *
     * @param storeID
     * @return StoreData, or null if the store is not cached
     */
    public static StoreData getStoreDetails(int storeID) {
        // Only stores from an earlier fetch can be found; before any store fetch, or for an
        // unknown ID, the result is null.
        return mMapOfStores.get(new Integer(storeID));
    }

    /**
     * Returns a list of areas where RalmeVia stores are located. Internet access
     * required.
     *
     * @param context
     * @return ArrayList of AreaData
     * @throws Exception
     */
    public static ArrayList<AreaData> getAreaList(Context context) throws Exception {

        // The cache test looks only at the area list, but stores are fetched as well so that store
        // lookups work after this call. An exception from either fetch reaches the caller.
        if (mAreaList == null) {
            fetchAreaList(context);
            fetchStoreList(context);
        }
        return mAreaList;
    }

    /**
     * Returns a list of areas having stores where online catalog is available.
     *
     * @param context
     * @throws Exception
     */
    public static ArrayList<AreaData> getAreaListOfStoresWithCatalogs(Context context) throws Exception {

        // Both lists are fetched again if either one is missing, because the filter below reads
        // both stores and areas.
        if (mStoresList == null || mAreaList == null) {
            fetchAreaList(context);
            fetchStoreList(context);
        }

        ArrayList<AreaData> list = new ArrayList<AreaData>();

        Iterator<StoreData> it = mStoresList.iterator();
        while (it.hasNext()) {
            StoreData storeData = it.next();
            // An empty catalog_url means the store has no online catalog.
            if (storeData.catalog_url.length() != 0) {
                AreaData areaData = mMapOfAreas.get(new Integer(storeData.area_id));
                // Each area is stored once in mMapOfAreas, so three catalog stores in area 2 yield
                // the same object three times, and contains keeps only one.
                if (!list.contains(areaData)) {
                    list.add(areaData);
                }
            }
        }
        // Sorts by area_id in ascending order, so areas found as 5, 2 come back as 2, 5.
        Collections.sort(list, new Comparator<AreaData>() {

            @Override
            public int compare(AreaData arg0, AreaData arg1) {
                if (arg0.area_id < arg1.area_id) {
                    return -1;
                }
                return 1;
            }
        });
        return list;
    }

    /**
     * Returns a list of StoreData, given a valid area ID.
     *
     * @param areaID
     * @param onlyWithCatalog true for showing only store with catalog
     * @param context
     * @return ArrayList of StoreData
     */
    public static ArrayList<StoreData> getStoreList(int areaID, boolean onlyWithCatalog, Context context) {

        // Errors are caught and printed, so this method never throws; if the fetch fails the
        // caller gets whatever was collected, often an empty list.
        ArrayList<StoreData> list = new ArrayList<StoreData>();
        try {
            if (mStoresList == null) {
                fetchStoreList(context);
            }
            for (int i = 0; i < mStoresList.size(); i++) {
                StoreData store = mStoresList.get(i);
                // With onlyWithCatalog false, every store in the area is kept; with true, only
                // stores whose catalog_url is not empty are kept.
                if (store.area_id == areaID) {
                    if (onlyWithCatalog) {
                        if (store.catalog_url.length() != 0) {
                            list.add(store);
                        }
                    } else {
                        list.add(store);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    public static ArrayList<StoreData> getAllStores(Context context) throws Exception {
        if (mStoresList == null) {
            fetchStoreList(context);
        }
        // The cached list itself is returned, so callers and later calls share the same object.
        return mStoresList;
    }

    /**
     * Not cached: every call makes a new request to the news endpoint.
     */
    public static ArrayList<NewsItem> getNews(Context context) throws Exception {

        URL u = new URL(NEWS_URL);
        HttpURLConnection urlConnection = (HttpURLConnection) u.openConnection();
        urlConnection.setConnectTimeout(5 * 1000);
        urlConnection.setReadTimeout(5 * 1000);
        // HttpURLConnection throws an IOException here for HTTP error statuses, and that exception
        // reaches the caller.
        InputStream in = urlConnection.getInputStream();
        String content = Utility.convertStreamToString(in);
        in.close();

        // The anonymous TypeToken subclass keeps the generic type, so Gson builds NewsItem objects
        // instead of generic maps.
        java.lang.reflect.Type collectionType = new TypeToken<ArrayList<NewsItem>>() {
        }.getType();
        ArrayList<NewsItem> newsList = new Gson().fromJson(content, collectionType);

        return newsList;
    }

    /**
     * Works the same way as getNews, against the banner endpoint; it also fetches again on every
     * call.
     */
    public static ArrayList<BannerData> getBanner(Context context) throws Exception {
        URL u = new URL(BANNER_URL);
        HttpURLConnection urlConnection = (HttpURLConnection) u.openConnection();
        urlConnection.setConnectTimeout(5 * 1000);
        urlConnection.setReadTimeout(5 * 1000);
        InputStream in = urlConnection.getInputStream();
        String content = Utility.convertStreamToString(in);
        in.close();

        java.lang.reflect.Type collectionType = new TypeToken<ArrayList<BannerData>>() {
        }.getType();
        ArrayList<BannerData> bannerList = new Gson().fromJson(content, collectionType);

        return bannerList;
    }

    /**
     * Populates mStoresList.
     *
     * @throws Exception
     */
    private static void fetchStoreList(Context context) throws Exception {

        URL u = new URL(STORES_URL);
        HttpURLConnection urlConnection = (HttpURLConnection) u.openConnection();
        urlConnection.setConnectTimeout(5 * 1000);
        urlConnection.setReadTimeout(5 * 1000);
        InputStream in = urlConnection.getInputStream();
        String content = Utility.convertStreamToString(in);
        in.close();

        java.lang.reflect.Type collectionType = new TypeToken<ArrayList<StoreData>>() {
        }.getType();
        // Replaces the cached list outright; map entries for stores missing from the new response
        // stay behind.
        mStoresList = new Gson().fromJson(content, collectionType);

        // Add each of the fetched stores to a map, which is used for quick
        // lookups.
        Iterator<StoreData> it = mStoresList.iterator();
        while (it.hasNext()) {
            StoreData storeData = it.next();
            // Keyed by store_id, which is the key getStoreDetails uses for its lookup.
            mMapOfStores.put(new Integer(storeData.store_id), storeData);
        }

        // Update the saved My Depot stores with these details
        PersistData persistData = new PersistData(context);
        // Runs after every successful store fetch, with the map holding every store loaded so far.
        persistData.updateMyDepotStores(mMapOfStores);
    }

    /**
     * Populates mAreaList.
     *
     * @param context
     * @throws Exception
     */
    private static void fetchAreaList(Context context) throws Exception {

        URL u = new URL(AREAS_URL);
        HttpURLConnection urlConnection = (HttpURLConnection) u.openConnection();
        urlConnection.setConnectTimeout(5 * 1000);
        urlConnection.setReadTimeout(5 * 1000);
        InputStream in = urlConnection.getInputStream();
        String content = Utility.convertStreamToString(in);
        in.close();

        Type collectionType = new TypeToken<ArrayList<AreaData>>() {
        }.getType();
        // Replaces the cached area list, which also ends the null test in the getters.
        mAreaList = new Gson().fromJson(content, collectionType);

        // Add each of the fetched areas to a map, which is used for quick
        // lookups.

        Iterator<AreaData> it = mAreaList.iterator();

        while (it.hasNext()) {

            AreaData areaData = it.next();
            mMapOfAreas.put(new Integer(areaData.area_id), areaData);

        }

    }

    /**
     * Check if any new wifi information added to server recently
     *
     * @param context
     * @throws Exception
     */
    public static boolean checkWifiSettingsUpdate(Context context) throws Exception {
        // Load Json
        URL u = new URL(SETTINGS_URL);
        // The connection, timeouts and stream handling are the same as in the other fetch methods.
        HttpURLConnection urlConnection = (HttpURLConnection) u.openConnection();
        urlConnection.setConnectTimeout(5 * 1000);
        urlConnection.setReadTimeout(5 * 1000);
        InputStream in = urlConnection.getInputStream();
        String content = Utility.convertStreamToString(in);
        in.close();
        // Convert Json
        Type collectionType = new TypeToken<ArrayList<WifiConfig>>() {
        }.getType();
        // Overwrites the configs from any earlier check on each call.
        mNewWifiConfigs = new Gson().fromJson(content, collectionType);

        Iterator<WifiConfig> it = mNewWifiConfigs.iterator();
        // Initialize mNewestDate with the epoch
        mNewestDate = new Date(0);
        while (it.hasNext()) {
            WifiConfig wifiConfig = it.next();
            // Must run before mUpdatedAt is read in the comparison below.
            wifiConfig.parseDate();
            // Keep updating mNewestDate with newest date
            if (wifiConfig.mUpdatedAt.compareTo(mNewestDate) > 0)
                mNewestDate = wifiConfig.mUpdatedAt;
            // Keyed by SSID, so a later config with the same SSID replaces the earlier one.
            mHashMapOfNewWifiConfigs.put(wifiConfig.getSSID(), wifiConfig);
        }
        // To get previous setting's date
        // string : "ralmevia" unique key for registering preference file
        SharedPreferences settings = context.getSharedPreferences("ralmevia", 0);
        // Defaults to 0 when no time has been saved; this method only reads latest_update and
        // never writes it.
        long lastSettings = settings.getLong("latest_update", 0);
        // Convert into date
        Date dateOldWifiConfigs = new Date(lastSettings);
        // True only when a saved time exists and the newest config is strictly later. For example,
        // saved 1000 ms and newest 2000 ms gives true; with nothing saved (0) the result is false,
        // however many configs arrive.
        if (dateOldWifiConfigs.getTime() > 0 && mNewestDate.compareTo(dateOldWifiConfigs) > 0)
            return true;
        return false;
    }

    /**
     * Holds the result of the last checkWifiSettingsUpdate call, or null if that method has not
     * yet run.
     */
    public static Date getNewestDate() {
        return mNewestDate;
    }

    public static ArrayList<WifiConfig> getNewWifiConfigs() {
        return mNewWifiConfigs;
    }

    public static HashMap<String, WifiConfig> getHashMapOfNewWifiConfigs() {
        return mHashMapOfNewWifiConfigs;
    }

}
