/*
 * Shows a titled list of stores taken from the fragment arguments and lets the user open either a
 * store's details or its catalog page. onCreate reads the arguments and builds mFilteredStoreList,
 * onCreateView binds that list to an ArrayAdapter, and filterSettingChanged rebuilds the same list
 * in place and tells the adapter to redraw. When the filter button is off, the filtered list is
 * the argument list itself. A tap looks up full store data by id, then either opens a browser on
 * its catalog URL or pushes a StoreDetailsFragment onto the back stack.
 */
package jp.co.ralmevia.pcdepotapp.ui.store;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;

import jp.co.ralmevia.pcdepotapp.R;
import jp.co.ralmevia.pcdepotapp.datamodel.FilterSetting;
import jp.co.ralmevia.pcdepotapp.datamodel.StoreData;
import jp.co.ralmevia.pcdepotapp.ui.BaseFragment;
import jp.co.ralmevia.pcdepotapp.ui.BrowserFragment;
import jp.co.ralmevia.pcdepotapp.ui.ClickEventController;
import jp.co.ralmevia.pcdepotapp.ui.RalmeVia;
import jp.co.ralmevia.pcdepotapp.ui.RalmeViaProxy;

/**
 * Fragment which shows a list of stores.
 */
public class StoreListFragment extends BaseFragment implements FilterSetting.OnFilterSettingChangedListener {
    /** Key used to pass in a list of StoreData through the arguments bundle */
    public static final String STORE_LIST_ARG = "store_list";

    /** Key used to pass in a fragment's title through the arguments bundle */
    public static final String TITLE_ARG = "title";

    /** Key used to pass in whether this fragment should have a filter button */
    public static final String SHOW_FILTER_ARG = "show_filter";

    /**
     * Argument key: when true, a tap opens the store's catalog URL in a browser instead of the
     * details screen.
     */
    public static final String LAUNCH_CATALOG_INSTEAD_OF_DETAILS = "launch_catalog";

    /** List of store data to be displayed */
    private ArrayList<StoreData> mStoreList = null;

    /** List of store data which is filtered based on current user filter settings */
    private ArrayList<StoreData> mFilteredStoreList = null;

    /** Title of this fragment */
    private String mTitle = null;

    /** Whether this fragment should show the filter button */
    private boolean mShouldShowFilterButton = false;

    /**
     * Read from LAUNCH_CATALOG_INSTEAD_OF_DETAILS; chooses the tap action in onCreateView.
     */
    private boolean mShouldLaunchCatalogInsteadOfDetails = false;

    /**
     * Held so filterStoreList can reach the adapter; it is null until onCreateView runs, and
     * filtering before then only fills the list.
     */
    private ListView mListView = null;

    /**
     * Reads the arguments once; with no arguments every field keeps its null or false default.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            mTitle = args.getString(TITLE_ARG);
            mShouldShowFilterButton = args.getBoolean(SHOW_FILTER_ARG);
            mStoreList = args.getParcelableArrayList(STORE_LIST_ARG);
            mShouldLaunchCatalogInsteadOfDetails = args.getBoolean(LAUNCH_CATALOG_INSTEAD_OF_DETAILS);

            // Only a fragment with a filter button applies FilterSetting; otherwise both list
            // fields point at the same list object.
            if (mShouldShowFilterButton) {
                filterStoreList();
            } else {
                mFilteredStoreList = mStoreList;
            }
        }
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.list_fragment, null);
        v.setBackgroundColor(Color.WHITE);

        TextView titleTextView = (TextView) v.findViewById(R.id.title);
        titleTextView.setText(mTitle);

        // The filter button stays hidden unless enabled; its dialog gets this fragment as
        // listener, so a changed setting reaches filterSettingChanged.
        if (mShouldShowFilterButton) {
            Button rightButton = (Button) v.findViewById(R.id.rightButton);
            rightButton.setVisibility(View.VISIBLE);
            rightButton.setBackgroundResource(R.drawable.filter_button);
            rightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ClickEventController.isClickEvent()) {
                        FilterSetting.getInstance().showFilterSettingDialog(getActivity(), StoreListFragment.this);
                    }
                }
            });
        }

        mListView = (ListView) v.findViewById(R.id.list);
        // The adapter wraps the mFilteredStoreList object itself, which is why filterStoreList
        // refills that object rather than making a new one.
        ArrayAdapter<StoreData> adapter = new ArrayAdapter<StoreData>(getActivity(), R.layout.list_item, mFilteredStoreList);
        mListView.setAdapter(adapter);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (ClickEventController.isClickEvent()) {
                    // position indexes the filtered list, which matches what the adapter shows.
                    StoreData store = mFilteredStoreList.get(position);
                    // The entry is looked up again by store_id, and this detailed copy supplies
                    // the catalog_url and the id passed on.
                    StoreData detailedStoreData = RalmeViaProxy.getStoreDetails(store.store_id);
                    if (mShouldLaunchCatalogInsteadOfDetails) {
                        RalmeVia.trackPage("flier/mydepot_btn");
                        BrowserFragment.launchWebViewForUrl(getActivity(), detailedStoreData.catalog_url, true);
                    } else {
                        Fragment f = new StoreDetailsFragment();
                        Bundle arguments = new Bundle();
                        arguments.putInt("store_id", detailedStoreData.store_id);
                        f.setArguments(arguments);

                        FragmentManager fm = getActivity().getSupportFragmentManager();
                        FragmentTransaction transaction = fm.beginTransaction();
                        // The four animations are for enter, exit, and the reverse pair used when
                        // the back stack pops.
                        transaction.setCustomAnimations(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit,
                                R.anim.fragment_slide_right_enter, R.anim.fragment_slide_right_exit);
                        Fragment currentTabFragment = fm.findFragmentById(R.id.fragment_container);
                        // The current fragment in the container is hidden, not replaced, so
                        // addToBackStack lets Back undo the add and show it again.
                        transaction.hide(currentTabFragment);
                        transaction.add(R.id.fragment_container, f);
                        transaction.addToBackStack(null);
                        transaction.commit();
                    }
                }
            }
        });

        return v;
    }

    /**
     * Rebuilds mFilteredStoreList from mStoreList using the current FilterSetting value, reusing
     * the same list object so the adapter sees the change.
     */
    private void filterStoreList() {
        if (mFilteredStoreList == null) {
            mFilteredStoreList = new ArrayList<StoreData>();
        } else {
            mFilteredStoreList.clear();
        }

        // 0: all, 1: depot stores only, 3: clinic / KS only, 2: smartlife only
        for (StoreData storeData : mStoreList) {
            // Example: a store flagged type_store and type_smartlife passes SHOW_ALL and
            // SHOW_SMART_LIFE but not SHOW_SHOPS; a clinic also flagged type_store counts as a
            // shop, not under SHOW_KS_OR_CLINICS. A value matching none of the four constants
            // leaves the list empty.
            if (FilterSetting.getInstance().getValue() == FilterSetting.SHOW_ALL) {
                mFilteredStoreList.add(storeData);
            } else if (FilterSetting.getInstance().getValue() == FilterSetting.SHOW_SHOPS) {
                if (!storeData.type_smartlife && storeData.type_store) {
                    mFilteredStoreList.add(storeData);
                }
            } else if (FilterSetting.getInstance().getValue() == FilterSetting.SHOW_KS_OR_CLINICS) {
                if ((storeData.type_clinic || storeData.type_ks) && !storeData.type_store) {
                    mFilteredStoreList.add(storeData);
                }
            } else if (FilterSetting.getInstance().getValue() == FilterSetting.SHOW_SMART_LIFE) {
                if (storeData.type_smartlife) {
                    mFilteredStoreList.add(storeData);
                }
            }
        }

        // Before onCreateView there is no list view; the adapter is created later over the already
        // filtered list.
        if (mListView != null) {
            ArrayAdapter<StoreData> adapter = (ArrayAdapter<StoreData>) mListView.getAdapter();
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void filterSettingChanged() {
        filterStoreList();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        // Records a page view each time the fragment resumes.
        RalmeVia.trackPage("store_info/store_list");
        super.onResume();
    }
}
