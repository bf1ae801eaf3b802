/*
 * Shows the store-locator screen, which has three views that replace one another: a map of store
 * pins, a list of areas and the user's saved stores. Buttons switch the view, and a tab index
 * brings the same view back after a resume or a recreation. Area and store data are fetched once
 * on a background thread and handed back through a Handler. The data is then filtered by the
 * shared FilterSetting and drawn into the list and the map pins. The map arrives on its own
 * through onMapReady, so the data path and the map path both call updateUIWithData, and whichever
 * finishes second places the pins. Fused location updates replace a static user location that
 * drives the zoom toward nearby stores, and a receiver registered in onResume and removed in
 * onPause handles tab reselection and requests to open the area list.
 */
package jp.co.ralmevia.pcdepotapp.ui.store;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fedorvlasov.lazylist.LoaderImageView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import jp.co.ralmevia.pcdepotapp.EnvironmentProvider;
import jp.co.ralmevia.pcdepotapp.R;
import jp.co.ralmevia.pcdepotapp.datamodel.AreaData;
import jp.co.ralmevia.pcdepotapp.datamodel.FilterSetting;
import jp.co.ralmevia.pcdepotapp.datamodel.StoreData;
import jp.co.ralmevia.pcdepotapp.ui.BaseFragment;
import jp.co.ralmevia.pcdepotapp.ui.ClickEventController;
import jp.co.ralmevia.pcdepotapp.ui.NetworkDialogFragment;
import jp.co.ralmevia.pcdepotapp.ui.RalmeVia;
import jp.co.ralmevia.pcdepotapp.ui.RalmeViaDialogFragment;
import jp.co.ralmevia.pcdepotapp.ui.RalmeViaProxy;
import jp.co.ralmevia.pcdepotapp.ui.store.map.StoreMarkerManager;
import jp.co.ralmevia.pcdepotapp.util.MyPreferenceManager;
import jp.co.ralmevia.pcdepotapp.util.PersistData;

/**
 * The fragment is its own listener for marker taps, filter changes, map readiness, Play services
 * connection, location updates and dialog buttons, so all of these callbacks share the fields
 * below.
 */
public class TopFragment extends BaseFragment
        implements StoreSelectedListener, FilterSetting.OnFilterSettingChangedListener, OnMapReadyCallback,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener,
        RalmeViaDialogFragment.RalmeViaDialogCallbacks {
    /**
     * Preference keys: first_run is set on the first check, and run_count counts later resumes
     * until the register-dialog threshold is reached.
     */
    public static final String PREF_TAG_FIRST_RUN_FLAG = "first_run";
    public static final String PREF_TAG_RUN_COUNT = "run_count";
    protected static final int MAP_SCALE = 1000000;
    /**
     * Message codes that the network thread sends to mHandler; each one chooses between drawing
     * the data and showing a timeout dialog or a server error dialog.
     */
    protected static final int TIME_OUT = 1;
    protected static final int NET_ERROR = 2;
    protected static final int API_SUCCESS = 0;
    static final String SAVED_CENTER_LAT = "center_lat";
    static final String SAVED_CENTER_LONG = "center_long";
    static final String SAVED_ZOOM_LEVEL = "zoom_level";
    /**
     * Fallback centre used until a real fix arrives; onLocationChanged compares mUserLocation with
     * exactly these two values to tell that no fix has been received yet.
     */
    static final double mDefaultCenterLat = 35.458824;
    static final double mDefaultCenterLong = 139.626088;
    /**
     * Static, so it is shared by every instance and survives recreation of the fragment; a
     * location obtained once stays the reference point for distances and zoom.
     */
    static Location mUserLocation;

    private static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;
    /**
     * Number of non-first resumes before the register dialog shows again: with 6, the dialog
     * appears on the sixth counted resume, and the count then goes back to zero.
     */
    private static final int SHOW_DIALOG_RUN_COUNT = 6;

    static {
        mUserLocation = new Location("passive");
        mUserLocation.setLatitude(mDefaultCenterLat);
        mUserLocation.setLongitude(mDefaultCenterLong);
    }

    private static String SHOULD_SHOW_AREA_LIST_ON_RESUME = "shouldShowAreaList";

    private static String SHOW_TAB_INDEX = "saveTabIndex";
    /**
     * Asks for a fix about every 60 seconds at balanced power accuracy; onConnected uses it only
     * when both location permissions are granted.
     */
    private static final LocationRequest REQUEST = LocationRequest.create()
            .setInterval(60000)         // 1 minute, in milliseconds
            .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
    ViewGroup mMapViewContainer = null;
    StoreMarkerManager mStoreMarkerManager = null;
    // start with an empty list, incase some transient stuffs happen
    // mFullStoreList now stores all the data pulled from cms
    ArrayList<StoreData> mFullStoreList = new ArrayList<StoreData>();
    // mFilteredStoreList stores data after filter
    ArrayList<StoreData> mFilteredStoreList = new ArrayList<StoreData>();
    /**
     * Filled by startNetworkService with every area; while it is empty, checkAndStartDataRetrieval
     * treats the data as not yet loaded and fetches again.
     */
    ArrayList<AreaData> mFullAreaList = new ArrayList<AreaData>();
    /**
     * Backing list of the area ListView adapter; applyFilter clears and refills it in place and
     * never replaces it, so the adapter keeps seeing the current contents.
     */
    ArrayList<AreaData> mFilteredAreaList = new ArrayList<AreaData>();
    /**
     * Maps area_id to its AreaData, so applyFilter can find the area of each store without
     * scanning the area list.
     */
    HashMap<Integer, AreaData> mFullAreaData = new HashMap<Integer, AreaData>();
    SupportMapFragment mMapFragment = null;
    ListView mAreaListView = null;
    Button mShowMapButton = null;
    Button mShowMyDepot = null;
    Button mShowAreaListButton = null;
    /**
     * -1 marks that no camera was saved; restoreMapView uses the saved position only when the zoom
     * is above zero.
     */
    boolean mShouldShowAreaListUponResume = false;
    float mSavedZoomLevel = -1;
    double mSavedCenterLat = -1;
    double mSavedCenterLong = -1;
    /**
     * 0 is the map, 1 the area list and 2 the saved-stores list; onResume reopens the view that
     * matches this value.
     */
    int mShowTabIndex = 0;
    ProgressDialog mProgressDialog = null;
    /**
     * While true, zoomMapToClosestStores does nothing, so the automatic zoom happens once; the map
     * button and a tab reselection clear it briefly to force a new zoom.
     */
    boolean mInitialZoomDone = false;
    /**
     * A single receiver instance is registered for both intent filters in onResume and
     * unregistered in onPause.
     */
    private StoreTabReselectedListener mStoreTabReselectedListener = new StoreTabReselectedListener();
    private GoogleApiClient mGoogleApiClient;
    private RelativeLayout mMyDepotList;
    private ArrayList<StoreData> mData;
    private ViewGroup mMyStoresContainer = null;
    private GoogleMap mGoogleMap;
    /**
     * Created while the fragment is constructed, so handleMessage runs on that thread's looper and
     * may touch views when results come from the worker thread.
     */
    private volatile Handler
            mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The network thread can finish after the fragment has detached; with no activity
            // there are no resources or fragment manager to use, so the message is dropped.
            if (getActivity() == null) {
                return;
            }

            // Messages come from startNetworkService, which checkAndStartDataRetrieval starts only
            // after it has created or shown this dialog.
            mProgressDialog.dismiss();

            switch (msg.what) {
                case API_SUCCESS:
                    updateUIWithData();
                    break;

                case TIME_OUT:
                    // The network dialogs are not cancellable, so the user must close them through
                    // the dialog itself.
                    NetworkDialogFragment dialog1 = NetworkDialogFragment.newInstance(
                                    getActivity().getResources().getString(R.string.dialog_message_timeout));
                    dialog1.setCancelable(false);
                    dialog1.show(getFragmentManager(), "network_dialog");
                    break;

                case NET_ERROR:
                    NetworkDialogFragment dialog2 = NetworkDialogFragment.newInstance(
                                    getActivity().getResources().getString(R.string.dialog_message_server_error));
                    dialog2.setCancelable(false);
                    dialog2.show(getFragmentManager(), "network_dialog");

                default:
                    break;
            }
        }

    };

    @SuppressWarnings("deprecation")

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Client for fused location. onResume and the map button connect it; onPause, the area
        // list button and opening store details disconnect it.
        mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        // The map fragment is a child of this fragment and reports back through onMapReady. A
        // recreated fragment gets its map back from the child fragment manager. Instance retention
        // is set only on first creation.
        mMapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.mapContainer);
        if (mMapFragment == null) {
            mMapFragment = SupportMapFragment.newInstance();
            FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.mapContainer, mMapFragment);
            fragmentTransaction.commit();
        }
        // onMapReady is called later with the map; until then mGoogleMap is null and each map step
        // is skipped or deferred.
        mMapFragment.getMapAsync(this);

        if (savedInstanceState == null) {
            mMapFragment.setRetainInstance(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without a parent; the view is returned to the framework, which
        // attaches it.
        View v = inflater.inflate(R.layout.top, null);
        mMapViewContainer = (ViewGroup) v.findViewById(R.id.mapContainer);
        mAreaListView = (ListView) v.findViewById(R.id.areaList);
        // The adapter is bound to mFilteredAreaList, so calling notifyDataSetChanged after
        // applyFilter refreshes the rows.
        mAreaListView.setAdapter(new ArrayAdapter<AreaData>(getActivity(), R.layout.list_item, mFilteredAreaList));
        // Starts hidden; onResume chooses which of the three views becomes visible.
        mAreaListView.setVisibility(View.INVISIBLE);

        mMyDepotList = (RelativeLayout) v.findViewById(R.id.myDepotList);
        mShowMapButton = (Button) v.findViewById(R.id.showMap);
        mShowMapButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Restarts location updates, which the area list button and store selection stop.
                mGoogleApiClient.connect();
                if (mMapViewContainer.getVisibility() != View.VISIBLE) {
                    showMapView();
                } else {
                    mInitialZoomDone = false;
                    zoomMapToClosestStores();
                    mInitialZoomDone = true;
                }
            }

        });

        mShowAreaListButton = (Button) v.findViewById(R.id.showAreas);
        mShowAreaListButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The area list doesn't use location, so updates stop while it is shown.
                mGoogleApiClient.disconnect();
                showAreaList();
            }

        });

        Button showFilter = (Button) v.findViewById(R.id.showFilter);
        showFilter.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The FilterSetting singleton shows its dialog and reports back through
                // filterSettingChanged on this fragment.
                FilterSetting.getInstance().showFilterSettingDialog(getActivity(), TopFragment.this);
            }

        });

        mMyStoresContainer = (ViewGroup) mMyDepotList.findViewById(R.id.my_stores_container);
        View addMoreButton = mMyDepotList.findViewById(R.id.addMoreButton);
        // Adding more stores starts from the area list, where the user picks an area and then its
        // stores.
        addMoreButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showAreaList();
            }

        });

        mShowMyDepot = (Button) v.findViewById(R.id.showMyDepot);
        mShowMyDepot.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showMyDepotList();
            }

        });

        // Brings back the visible view and the camera from before recreation; onResume and
        // restoreMapView apply these values.
        if (savedInstanceState != null) {
            mShouldShowAreaListUponResume = savedInstanceState.getBoolean(SHOULD_SHOW_AREA_LIST_ON_RESUME);
            mShowTabIndex = savedInstanceState.getInt(SHOW_TAB_INDEX);
            mSavedZoomLevel = savedInstanceState.getFloat(SAVED_ZOOM_LEVEL);
            mSavedCenterLat = savedInstanceState.getDouble(SAVED_CENTER_LAT);
            mSavedCenterLong = savedInstanceState.getDouble(SAVED_CENTER_LONG);
        }

        return v;
    }

    /**
     * Each show method marks one of the three buttons as selected and makes one container visible,
     * hiding the other two.
     */
    protected void showMapView() {
        mShowAreaListButton.setSelected(false);
        mShowMapButton.setSelected(true);
        mShowMyDepot.setSelected(false);
        mMyDepotList.setVisibility(View.INVISIBLE);
        mAreaListView.setVisibility(View.INVISIBLE);
        mMapViewContainer.setVisibility(View.VISIBLE);

        mShouldShowAreaListUponResume = false;
        mShowTabIndex = 0;
    }

    protected void showAreaList() {
        // Logs the area-list page view through RalmeVia.trackPage each time the list is shown.
        RalmeVia.trackPage("store_info/area_list");
        mAreaListView.setVisibility(View.VISIBLE);
        mShowAreaListButton.setSelected(true);
        mShowMapButton.setSelected(false);
        mShowMyDepot.setSelected(false);
        mMyDepotList.setVisibility(View.INVISIBLE);
        mMapViewContainer.setVisibility(View.INVISIBLE);

        mShouldShowAreaListUponResume = true;
        mShowTabIndex = 1;

        // The click listener is set again on every call and replaces the previous one.
        mAreaListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
                // When ClickEventController.isClickEvent returns false, the tap is ignored.
                if (!ClickEventController.isClickEvent()) {
                    return;
                }

                // pos indexes mFilteredAreaList, the same list the adapter shows, so the tapped
                // row maps to the matching area.
                AreaData areaData = mFilteredAreaList.get(pos);

                // swapping the top fragment out with a new one showing the store
                // list
                FragmentManager manager = getActivity().getSupportFragmentManager();
                FragmentTransaction transaction = manager.beginTransaction();
                transaction.setCustomAnimations(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit,
                                R.anim.fragment_slide_right_enter, R.anim.fragment_slide_right_exit);
                StoreListFragment fragment = new StoreListFragment();
                Bundle b = new Bundle();
                // The stores for the tapped area come from RalmeViaProxy.getStoreList and go to
                // StoreListFragment as a parcelable list, together with the area name as the title
                // and the filter flag.
                b.putParcelableArrayList("store_list", RalmeViaProxy.getStoreList(areaData.area_id, false, getActivity()));
                b.putString("title", areaData.area_name);
                b.putBoolean("show_filter", true);//filter enabled
                fragment.setArguments(b);

                // The current fragment is hidden instead of replaced, so its view, map and state
                // stay alive; a back press removes the added fragment and shows this one again,
                // which triggers onHiddenChanged.
                transaction.hide(manager.findFragmentById(R.id.fragment_container));
                transaction.add(R.id.fragment_container, fragment);
                transaction.addToBackStack(null);
                transaction.commit();
            }

        });
    }

    protected void showMyDepotList() {
        // Rebuilds the rows from persisted data on every call, so stores added elsewhere appear.
        setupStoreList();
        mShowAreaListButton.setSelected(false);
        mShowMapButton.setSelected(false);
        mShowMyDepot.setSelected(true);
        mAreaListView.setVisibility(View.INVISIBLE);
        mMapViewContainer.setVisibility(View.INVISIBLE);
        mMyDepotList.setVisibility(View.VISIBLE);
        mShowTabIndex = 2;
    }

    /**
     * Called by StoreMarkerManager when a pin is tapped, because updateUIWithData registers this
     * fragment as its listener.
     */
    @Override
    public void storeSelected(final StoreData data) {
        // Location updates stop while the details screen covers the map; the back-stack listener
        // below starts them again.
        mGoogleApiClient.disconnect();

        Fragment newFragment = new StoreDetailsFragment();
        Bundle b = new Bundle();
        // Only the store id is passed here, while saved-store rows pass the whole store as JSON
        // under store_json.
        b.putInt("store_id", data.store_id);
        newFragment.setArguments(b);

        // swapping the top most fragment out with a new one showing the correct
        // data
        final FragmentManager fragManager = getActivity().getSupportFragmentManager();
        FragmentTransaction transaction = fragManager.beginTransaction();
        transaction.setCustomAnimations(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit,
                        R.anim.fragment_slide_right_enter, R.anim.fragment_slide_right_exit);
        transaction.hide(fragManager.findFragmentById(R.id.fragment_container));
        transaction.add(R.id.fragment_container, newFragment);
        transaction.addToBackStack(null);
        transaction.commit();

        // A new listener is added for each selection and removes itself once the back stack is
        // empty. It then reconnects only if the map view is visible and the client is not already
        // connected.
        fragManager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                if (fragManager.getBackStackEntryCount() == 0) {
                    // Done once the details are closed; the next store selected adds its own.
                    fragManager.removeOnBackStackChangedListener(this);
                    if (mMapViewContainer.getVisibility() == View.VISIBLE && !mGoogleApiClient.isConnected()) {
                        mGoogleApiClient.connect();
                    }
                }
            }
        });
    }

    /**
     * Requires mGoogleMap to be set. A saved zoom above zero brings back the saved camera and
     * marks the initial zoom as done, so zoomMapToClosestStores won't override it. Otherwise the
     * map centres on mUserLocation at zoom 10 and still allows the automatic zoom.
     */
    private void restoreMapView() {
        if (mSavedZoomLevel > 0) {
            mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                            new LatLng(mSavedCenterLat, mSavedCenterLong), mSavedZoomLevel));
            mInitialZoomDone = true;
        } else {
            mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                            new LatLng(mUserLocation.getLatitude(), mUserLocation.getLongitude()), 10));
        }
    }

    /**
     * An empty area list means no fetch has succeeded yet, so the data is fetched again; otherwise
     * the cached data is only filtered and redrawn.
     */
    private void checkAndStartDataRetrieval() {
        if (mFullAreaList == null || mFullAreaList.isEmpty()) {
            // The dialog is created once and shown again on later fetches; mHandler dismisses it
            // whatever the result.
            if (mProgressDialog == null) {
                mProgressDialog = ProgressDialog.show(this.getActivity(),
                                "", "読込中...", true);
            } else {
                // make the spinner visible again
                mProgressDialog.show();
            }

            startNetworkService();
        } else {
            // do not pull data off of the network. This makes sure that when a
            // store fragment pops up, and
            // you go back, the current data list does not get removed.
            updateUIWithData();
        }
    }

    /**
     * Runs the fetch on a new thread. The lists are assigned from that thread and read on the
     * handler's thread only after the message for the result is posted.
     */
    public void startNetworkService() {
        // now trigger network communication
        new Thread(new Runnable() {
            public void run() {
                try {
                    mFullAreaList = RalmeViaProxy.getAreaList(getActivity());

                    // Indexes each area by its id, so applyFilter can map each store's area_id to
                    // a row in the area list.
                    for (int i = 0; i < mFullAreaList.size(); i++) {
                        AreaData data = mFullAreaList.get(i);
                        mFullAreaData.put(new Integer(data.area_id), data);
                    }

                    // The area fetch and the store fetch run one after the other; if either
                    // throws, the catch blocks below report it and no success message is sent.
                    mFullStoreList = RalmeViaProxy.getAllStores(getActivity());
                    mHandler.sendEmptyMessage(API_SUCCESS);
                } catch (SocketTimeoutException e) {
                    e.printStackTrace();
                    mHandler.sendEmptyMessage(TIME_OUT);
                } catch (Exception e) {
                    e.printStackTrace();
                    mHandler.sendEmptyMessage(NET_ERROR);
                }
            }

        }).start();

    }

    /**
     * Order of steps: bring back the camera, load or redraw the data, reopen the saved view,
     * register the receivers, connect location, enable the my-location layer, and finally decide
     * about the register dialog.
     */
    @Override
    public void onResume() {
        RalmeVia.trackPage("store_info");
        if (mGoogleMap != null) {
            restoreMapView();
        }

        checkAndStartDataRetrieval();
        if (mShowTabIndex == 0) {
            showMapView();
        } else if (mShowTabIndex == 1) {
            showAreaList();
        } else if (mShowTabIndex == 2) {
            showMyDepotList();
        }

        // From API 26 the flags overload exists, and RECEIVER_NOT_EXPORTED limits delivery to
        // broadcasts from this app; older versions register without flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getActivity().registerReceiver(mStoreTabReselectedListener,
                            new IntentFilter(StoreTabReselectedListener.ACTION_STORE_TAB_RESELECTED),
                            Context.RECEIVER_NOT_EXPORTED);
            getActivity().registerReceiver(mStoreTabReselectedListener,
                            new IntentFilter("jp.co.ralmevia.addmydepotopenarealist"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(mStoreTabReselectedListener,
                            new IntentFilter(StoreTabReselectedListener.ACTION_STORE_TAB_RESELECTED));
            getActivity().registerReceiver(mStoreTabReselectedListener,
                            new IntentFilter("jp.co.ralmevia.addmydepotopenarealist"));
        }
        mGoogleApiClient.connect();

        requestMapConfig();

        // The last fragment in the manager's list is taken as the one on top; if it is a store
        // details screen, the register dialog is not offered.
        List<Fragment> fragmentList = getFragmentManager().getFragments();

        if (!(fragmentList.get(fragmentList.size() - 1) instanceof StoreDetailsFragment)) {
            shopRegistDialog();
        }

        super.onResume();
    }

    /**
     * Shows the dialog only while it is enabled and no store is saved. On the first ever check it
     * shows at once. After that, each resume raises run_count, and at 6 the dialog shows and the
     * count goes back to 0.
     */
    private void shopRegistDialog() {
        if (!isDialogEnabled()) {
            return;
        }

        PersistData persistData = new PersistData(getActivity());
        if (persistData.hasStoreInMyDepot()) {
            // user has stores in MyDepot. no need to show
            return;
        }

        if (isFirstRun()) {
            showRegisterMyDepotDialog();
        } else {
            incrementRunCount();

            if (isRunCountLimitReached()) {
                showRegisterMyDepotDialog();
            }
        }
    }

    private boolean isDialogEnabled() {
        // When no value has been stored, the dialog counts as enabled.
        return MyPreferenceManager.getInstance().getBooleanValue(getActivity(), "dialog_enabled", true);
    }

    /**
     * Reading and setting the flag in the same call means only the first call ever returns true;
     * every later call returns false.
     */
    private boolean isFirstRun() {
        boolean firstRun = false;
        if (!MyPreferenceManager.getInstance().getBooleanValue(getActivity(), PREF_TAG_FIRST_RUN_FLAG)) {
            // run first time!
            firstRun = true;
            MyPreferenceManager.getInstance().setValue(getActivity(), PREF_TAG_FIRST_RUN_FLAG, true);
        }

        return firstRun;
    }

    private void incrementRunCount() {
        int count = MyPreferenceManager.getInstance().getIntValue(getActivity(), PREF_TAG_RUN_COUNT);
        count++;
        MyPreferenceManager.getInstance().setValue(getActivity(), PREF_TAG_RUN_COUNT, count);
    }

    /**
     * Resetting to zero once the threshold is met means six more counted resumes are needed before
     * the dialog shows again.
     */
    private boolean isRunCountLimitReached() {
        boolean run = false;
        int count = MyPreferenceManager.getInstance().getIntValue(getActivity(), PREF_TAG_RUN_COUNT, 0);
        if (count >= SHOW_DIALOG_RUN_COUNT) {
            // we've met our goal. need to show the dialog
            run = true;

            // and reset the count
            MyPreferenceManager.getInstance().setValue(getActivity(), PREF_TAG_RUN_COUNT, 0);
        }

        return run;
    }

    private void showRegisterMyDepotDialog() {
        RalmeViaDialogFragment dialog = RalmeViaDialogFragment.newInstance(
                        getActivity().getResources().getString(R.string.dialog_title_regist_store),
                        getActivity().getResources().getString(R.string.dialog_message_regist_store));
        // Not cancellable, and its buttons report to onClickCallbacks, which does nothing in this
        // fragment.
        dialog.setCancelable(false);
        dialog.setRalmeViaDialogCallbacks(this);
        dialog.show(getFragmentManager(), "ralmevia");
    }

    @Override
    public void onClickCallbacks(DialogInterface dialog, int which) {
    }

    /**
     * Does nothing before the map is ready, which leaves the earlier saved values (or -1) in
     * place.
     */
    private void saveCamera() {
        if (mGoogleMap != null) {
            LatLng target = mGoogleMap.getCameraPosition().target;
            mSavedCenterLat = target.latitude;
            mSavedCenterLong = target.longitude;
            mSavedZoomLevel = mGoogleMap.getCameraPosition().zoom;
        }
    }

    @Override
    public void onPause() {
        saveCamera();
        // Pairs with the registration in onResume; the receiver is registered once for each of its
        // two filters.
        getActivity().unregisterReceiver(mStoreTabReselectedListener);
        mGoogleApiClient.disconnect();

        super.onPause();
    }

    /**
     * Hidden when a details or store-list fragment is added over this one with hide(). When shown
     * again, the camera is restored and the saved stores are rebuilt, because they may have
     * changed while the other screen was open.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        if (hidden) {
            saveCamera();
        } else {
            restoreMapView();
            setupStoreList();
        }
        super.onHiddenChanged(hidden);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(SHOULD_SHOW_AREA_LIST_ON_RESUME, mShouldShowAreaListUponResume);
        outState.putInt(SHOW_TAB_INDEX, mShowTabIndex);

        // If reading the camera fails, the error is caught so that the tab state above and the
        // call to the superclass still go ahead.
        try {
            saveCamera();
            outState.putDouble(SAVED_CENTER_LAT, mSavedCenterLat);
            outState.putDouble(SAVED_CENTER_LONG, mSavedCenterLong);
            outState.putFloat(SAVED_ZOOM_LEVEL, mSavedZoomLevel);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        super.onDestroy();

    }

    /**
     * Does nothing with fewer than 5 filtered stores, after the initial zoom is done, or before
     * the map exists. It zooms in until the screen width no longer exceeds twice the nearest
     * distance, then zooms out until up to three stores within 100 km fit, then goes one level
     * further out.
     */
    private synchronized void zoomMapToClosestStores() {
        if (mFilteredStoreList.size() < 5 || mInitialZoomDone || mGoogleMap == null) {
            return;
        }

        // Sorts a copy, so the order of the list held by the marker manager doesn't change.
        ArrayList<StoreData> dataList = (ArrayList<StoreData>) mFilteredStoreList.clone();
        Collections.sort(dataList, new Comparator<StoreData>() {
            @Override
            public int compare(StoreData data, StoreData data2) {
                Location l1 = data.getLocation();
                float dis1 = mUserLocation.distanceTo(l1);
                Location l2 = data2.getLocation();
                float dis2 = mUserLocation.distanceTo(l2);

                if (dis1 < dis2) {
                    return -1;
                } else if (dis1 > dis2) {
                    return 1;
                }

                return 0;
            }
        });

        int width = getActivity().getResources().getDisplayMetrics().widthPixels;
        double equator = 40075004; // in meters
        // Tile size in pixels at the device density; at zoom 0 one tile spans the equator, so
        // equator divided by this gives meters per pixel at that level.
        int scale = EnvironmentProvider.dipToPixel(getActivity(), 256); // tile
        // size
        double currentLevelZoom = equator / scale; // in meters per pixel, 2^0
        double currentLevelDisplayWidth = width * currentLevelZoom; // in meters
        // it starts from level 0 (no zoom)
        int okZoomLevel = 0;
        // dataList has at least 5 entries here, so index 0, the nearest store, always exists.
        double closestStore = dataList.get(0).getLocation().distanceTo(mUserLocation);

        // If even the nearest store is more than 100 km away, the map shows the user's position at
        // zoom 1 and skips the fitting below.
        if (closestStore > 100000) {
            mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                            new LatLng(mUserLocation.getLatitude(), mUserLocation.getLongitude()), 1));
            return;
        }

        okZoomLevel = 1;

        // Each level halves the meters per pixel. Example: at 768 px tile size and a 2000 m
        // nearest store, 14 halvings bring the screen width below 4000 m, which gives level 15.
        while (currentLevelDisplayWidth > (2 * closestStore) && okZoomLevel < 21) {
            okZoomLevel++;
            currentLevelZoom = currentLevelZoom / 2;
            currentLevelDisplayWidth = width * currentLevelZoom;
        }

        int count = 0;

        for (int i = 0; i < dataList.size(); i++) {
            double dist = dataList.get(i).getLocation().distanceTo(mUserLocation);

            // count stops the loop after three stores, and the distance check stops it at the
            // first store beyond 100 km, because the list is sorted by distance.
            if (dist > 100000 || count > 2) {
                // dist in meters as well
                // stores that fall within 100 kms will be shown
                break;
            }

            // Zooms back out while this store would fall off the screen. Continuing the example:
            // the nearest store moves it to 14, a second store at 5000 m moves it to 13, and a
            // third at 6000 m already fits.
            while ((currentLevelZoom * width) < (2 * dist) && okZoomLevel > 1) {
                // zoom all the way out if needs be
                currentLevelZoom = currentLevelZoom * 2;
                okZoomLevel--;
            }

            count++;
        }

        // Steps one level further out to leave a margin, so the example ends at zoom 12.
        okZoomLevel--;
        mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                        new LatLng(mUserLocation.getLatitude(), mUserLocation.getLongitude()), okZoomLevel));
    }

    /**
     * Refilters, refreshes the area list, then rebuilds the pins; onMapReady, mHandler and
     * filterSettingChanged all call it.
     */
    private void updateUIWithData() {
        applyFilter();
        ((ArrayAdapter<AreaData>) (mAreaListView.getAdapter())).notifyDataSetChanged();

        // The pins wait for the map when the data comes first; onMapReady places them.
        if (mGoogleMap == null) {
            return;
        }
        // remove all the items in the map so the pins are reflected correctly
        mGoogleMap.clear();
        // A new manager is created for every redraw, bound to the map that was just cleared, and
        // given the filtered stores.
        mStoreMarkerManager = new StoreMarkerManager(mGoogleMap);
        mStoreMarkerManager.setStoreSelectedListener(this);
        mStoreMarkerManager.setStoreList(mFilteredStoreList);
        zoomMapToClosestStores();
    }

    /**
     * Rebuilds both filtered lists from the full store list for the current filter. Shops excludes
     * smart-life entries; clinics and KS needs clinic or KS and no shop flag. For example, a store
     * with both shop and clinic flags appears only under shops and all.
     */
    private void applyFilter() {
        mFilteredStoreList.clear();
        mFilteredAreaList.clear();

        for (StoreData store : mFullStoreList) {
            boolean added = false;

            if (FilterSetting.getInstance().getValue() == FilterSetting.SHOW_ALL) {
                mFilteredStoreList.add(store);
                added = true;
            } else if (FilterSetting.getInstance().getValue() == FilterSetting.SHOW_SHOPS) {
                if (store.type_smartlife) {
                    continue;
                }

                if (store.type_store) {
                    Log.d("test", "type_store");
                    mFilteredStoreList.add(store);
                    added = true;
                }
            } else if (FilterSetting.getInstance().getValue() == FilterSetting.SHOW_KS_OR_CLINICS) {
                if ((store.type_clinic || store.type_ks) && !store.type_store) {
                    Log.d("test", "type_clinic_or_ks");
                    mFilteredStoreList.add(store);
                    added = true;
                }
            } else if (FilterSetting.getInstance().getValue() == FilterSetting.SHOW_SMART_LIFE) {
                if (store.type_smartlife) {
                    Log.d("test", "type_smart");
                    mFilteredStoreList.add(store);
                    added = true;
                }
            }

            // Each area is added at most once, whatever number of its stores pass the filter, so
            // the area list shows only areas that still have matching stores.
            if (added) {
                AreaData areaData = mFullAreaData.get(new Integer(store.area_id));

                if (!mFilteredAreaList.contains(areaData)) {
                    mFilteredAreaList.add(areaData);
                }
            }
        }

        // Orders the areas by ascending area_id for the list.
        Collections.sort(mFilteredAreaList, new Comparator<AreaData>() {
            @Override
            public int compare(AreaData o1, AreaData o2) {
                if (o1.area_id < o2.area_id) {
                    return -1;
                }

                return 1;
            }
        });
    }

    @Override
    public void filterSettingChanged() {
        updateUIWithData();
    }

    /**
     * Clears and rebuilds a row for each saved store. Each button's tag holds its index into
     * mData, which this rebuild replaces, so the indexes match the current rows.
     */
    private void setupStoreList() {
        mMyStoresContainer.removeAllViews();
        PersistData persistData = new PersistData(getActivity());
        mData = persistData.getMyDepotStores(false);

        for (int i = 0; i < mData.size(); i++) {
            final StoreData storeData = mData.get(i);
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.store_info, null);

            Button showStoreDetails = (Button) view.findViewById(R.id.showStoreDetails);
            showStoreDetails.setTag(new Integer(i));
            showStoreDetails.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!ClickEventController.isClickEvent()) {
                        return;
                    }

                    int position = (Integer) v.getTag();
                    StoreData data = mData.get(position);

                    Fragment newFragment = new StoreDetailsFragment();
                    Bundle b = new Bundle();
                    // The whole store is passed as JSON and not as an id, so the details screen
                    // gets the saved copy directly.
                    b.putString("store_json", new Gson().toJson(data));
                    newFragment.setArguments(b);

                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    transaction.setCustomAnimations(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit,
                                    R.anim.fragment_slide_right_enter, R.anim.fragment_slide_right_exit);
                    transaction.hide(TopFragment.this);
                    transaction.add(R.id.fragment_container, newFragment);
                    transaction.addToBackStack(null);
                    transaction.commit();
                }
            });

            TextView storeInfo = (TextView) view.findViewById(R.id.storeName);
            storeInfo.setText(storeData.name);

            // Badges: shops show both the shop and clinic marks, clinic or KS entries without the
            // shop flag show only the clinic mark, and smart-life entries then hide both and show
            // their own two marks.
            if (storeData.type_store) {
                view.findViewById(R.id.typeShop).setVisibility(View.VISIBLE);
                view.findViewById(R.id.typeClinic).setVisibility(View.VISIBLE);
            }

            if (!storeData.type_store && (storeData.type_clinic || storeData.type_ks)) {
                view.findViewById(R.id.typeClinic).setVisibility(View.VISIBLE);
            }

            if (storeData.type_smartlife) {
                view.findViewById(R.id.typeShop).setVisibility(View.GONE);
                view.findViewById(R.id.typeClinic).setVisibility(View.GONE);
                view.findViewById(R.id.typeSmartLife).setVisibility(View.VISIBLE);
                view.findViewById(R.id.typeDrSmart).setVisibility(View.VISIBLE);
            }

            LoaderImageView image = (LoaderImageView) view.findViewById(R.id.storeThumb);
            image.setImageDrawable(storeData.picture_url);
            mMyStoresContainer.addView(view);
        }
        Log.d("TOP Fragment", "TOP Fragment");
    }

    /**
     * Order: keep the map, enable the my-location layer if permitted, hide its button, bring back
     * the camera, and draw any data that has already loaded; if none has loaded, the filtered
     * lists are empty and no pins are drawn.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.mGoogleMap = googleMap;
        requestMapConfig();
        mGoogleMap.getUiSettings().setMyLocationButtonEnabled(false);
        restoreMapView();
        updateUIWithData();
    }

    /**
     * Only acts once the map exists and its my-location layer is off; either the fine or the
     * coarse permission is enough to turn the layer on.
     */
    private void requestMapConfig() {
        if (this.mGoogleMap != null && (!mGoogleMap.isMyLocationEnabled())) {
            final Context context = getContext();
            // The fragment can be detached when onResume or onMapReady runs late; without a
            // context the permissions can't be checked.
            if (context == null) return;

            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                            || ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                mGoogleMap.setMyLocationEnabled(true);
            }
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.e("TopFragment", "Google API Services onConnectionFailed");
        // Google Play services can resolve some errors it detects.
        // If the error has a resolution, try sending an Intent to
        // start a Google Play services activity that can resolve
        // error.
        if (connectionResult.hasResolution()) {
            try {
                // Start an Activity that tries to resolve the error
                connectionResult.startResolutionForResult(getActivity(), CONNECTION_FAILURE_RESOLUTION_REQUEST);
                // Thrown if Google Play services canceled the original
                // PendingIntent
            } catch (IntentSender.SendIntentException e) {
                // Log the error
                e.printStackTrace();
            }
        } else {
            // If no resolution is available, log the error code.
            Log.i("TopFragment", "Location services connection failed with code "
                            + connectionResult.getErrorCode());
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.e("TopFragment", "Google API Services connected");
        // Unlike requestMapConfig, updates are requested only when both the coarse and the fine
        // permission are granted; otherwise mUserLocation stays at its current value.
        int permissionCheckCoarse = getActivity().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
        int permissionCheckFine = getActivity().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
        if ((permissionCheckCoarse == PackageManager.PERMISSION_GRANTED)
                        && (permissionCheckFine == PackageManager.PERMISSION_GRANTED)) {
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, REQUEST, this);
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.e("TopFragment", "Google API Services onConnectionSuspended");
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.e("TopFragment", "Google Location Services onLocationChanged");
        // While the location still equals the default centre, the first real fix triggers a zoom
        // toward nearby stores; later fixes only update the reference point. The zoom is still
        // skipped if mInitialZoomDone is already set.
        if (mUserLocation.getLatitude() == mDefaultCenterLat
                        && mUserLocation.getLongitude() == mDefaultCenterLong) {
            mUserLocation = location;
            zoomMapToClosestStores();
        } else {
            mUserLocation = location;
        }
    }

    /**
     * Handles two actions: reselecting the store tab returns to this fragment's map or re-zooms,
     * and the add-to-saved-stores request opens the area list.
     */
    protected class StoreTabReselectedListener extends BroadcastReceiver {
        public static final String ACTION_STORE_TAB_RESELECTED = "jp.co.ralmevia.storetabreselected";

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ACTION_STORE_TAB_RESELECTED)) {
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                if (fragmentManager.getBackStackEntryCount() > 0) {
                    // Popping the first entry inclusively clears the whole back stack and returns to
                    // this fragment on the map tab.
                    fragmentManager.popBackStack(fragmentManager.getBackStackEntryAt(0).getId(),
                            FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    showMapView();
                } else {
                    // With nothing on the back stack, the same forced re-zoom as the map button
                    // runs.
                    mInitialZoomDone = false;
                    zoomMapToClosestStores();
                    mInitialZoomDone = true;
                }
            } else if (intent.getAction().equals("jp.co.ralmevia.addmydepotopenarealist")) {
                Log.d("RalmeVia", "add to my depot selected");
                showAreaList();
            }
        }

    }

}
