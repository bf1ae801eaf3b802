/*
 * Shows the user's saved stores as one button and the catalog areas as a list, and each leads to a
 * store list or a catalog page. onResume reloads the saved stores from PersistData and sets the
 * button's text and state by how many of them have catalogs. On the first resume it also fetches
 * the area list on a worker thread, and mHandler moves the result into the ListView on the main
 * thread. Taps on an area, or on the button when there are several stores, push a
 * StoreListFragment through launchStoreList. A single store opens its catalog_url directly in
 * BrowserFragment. ClickEventController.isClickEvent gates both kinds of tap.
 */
package jp.co.ralmevia.pcdepotapp.ui.catalog;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.net.SocketTimeoutException;
import java.util.ArrayList;

import jp.co.ralmevia.pcdepotapp.R;
import jp.co.ralmevia.pcdepotapp.datamodel.AreaData;
import jp.co.ralmevia.pcdepotapp.datamodel.StoreData;
import jp.co.ralmevia.pcdepotapp.ui.BaseFragment;
import jp.co.ralmevia.pcdepotapp.ui.BrowserFragment;
import jp.co.ralmevia.pcdepotapp.ui.ClickEventController;
import jp.co.ralmevia.pcdepotapp.ui.NetworkDialogFragment;
import jp.co.ralmevia.pcdepotapp.ui.RalmeVia;
import jp.co.ralmevia.pcdepotapp.ui.RalmeViaProxy;
import jp.co.ralmevia.pcdepotapp.ui.store.StoreListFragment;
import jp.co.ralmevia.pcdepotapp.util.PersistData;

public class CatalogFragment extends BaseFragment implements AdapterView.OnItemClickListener 
{
	private ListView mAreaListView = null;
	/**
	 * Starts empty so that the first onResume triggers a fetch; the worker thread replaces it with
	 * the fetched list.
	 */
	private ArrayList<AreaData> mAreaList = new ArrayList<AreaData>();
	private Button mMyCatalogsButton = null;
	/**
	 * Set in onResume and read by the button's click handler, so a click always uses the list from
	 * the latest resume.
	 */
	private ArrayList<StoreData> mMyStores = null;
    /**
     * Created on the first fetch and then shown again on later fetches instead of being rebuilt.
     */
    ProgressDialog progressDialog = null;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.catalog_tab_home, null) ;

		mMyCatalogsButton = (Button) view.findViewById(R.id.myCatalogsButton) ;
		mMyCatalogsButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(ClickEventController.isClickEvent()) {
					// The button is disabled when the list is empty, so the else branch normally
					// receives two or more stores and shows them as a list to choose from.
					if (mMyStores.size() == 1) {
                        RalmeVia.trackPage("flier/mydepot_btn");

						StoreData store = mMyStores.get(0);
						BrowserFragment.launchWebViewForUrl(getActivity(), store.catalog_url, true);
					} else {
						launchStoreList(mMyStores, "よく行くお店のチラシを見る");
					}
				}
			}
		});
		
		mAreaListView = (ListView)view.findViewById(R.id.areaList) ;
		mAreaListView.setOnItemClickListener(this) ;
		
		return view ;
	}
	
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) 
	{
		if(ClickEventController.isClickEvent()) {

			AreaData area = mAreaList.get(position);

			// The store list is fetched inside the click handler, and the result is passed
			// straight to the new fragment.
			ArrayList<StoreData> stores = RalmeViaProxy.getStoreList(area.area_id, true, getActivity());
			launchStoreList(stores, area.area_name);
		}
	}
	
	private void launchStoreList(ArrayList<StoreData> stores, String areaName)
	{
		StoreListFragment newFragment = new StoreListFragment();
		
		Bundle bundle = new Bundle();
		// The new fragment reads these arguments: the store list, the title, no filter, and
		// catalog-launch mode.
		bundle.putParcelableArrayList("store_list", stores);
		bundle.putString("title", areaName);
		bundle.putBoolean("show_filter", false);
		bundle.putBoolean("launch_catalog", true);			
		newFragment.setArguments(bundle);

		FragmentManager fm = getActivity().getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// The four animations are enter and exit for the push, then enter and exit for the
		// back-stack pop.
		ft.setCustomAnimations(R.anim.fragment_slide_left_enter,
								R.anim.fragment_slide_left_exit,
								R.anim.fragment_slide_right_enter,
								R.anim.fragment_slide_right_exit);
		// Hiding rather than replacing keeps this fragment and its loaded area list alive, so a
		// back press shows it again without a new fetch.
		ft.hide(this);
		ft.add(R.id.fragment_container, newFragment);
		ft.addToBackStack(null);
		ft.commit();
	}

	@Override
	public void onResume() 
	{
        RalmeVia.trackPage("flier");

		//マイデポが未設定の場合はselectorを無効，文字変更
		mMyStores = new PersistData(getActivity()).getMyDepotStores(false);
		if(mMyStores.isEmpty()){
			mMyCatalogsButton.setEnabled(false);

			mMyCatalogsButton.setTextColor(0xff4f5fac);
			mMyCatalogsButton.setText("現在登録されている店舗はありません");
			mMyCatalogsButton.setTextSize(13);
		} else {
			//カタログの無い店舗は除き，残った店舗数に応じて表記を変える（1：店舗名，2～：店舗を選択する）
			mMyStores = new PersistData(getActivity()).getMyDepotStores(true);
			if(mMyStores.isEmpty()) {
                mMyCatalogsButton.setEnabled(false);

                mMyCatalogsButton.setTextColor(0xff4f5fac);
                mMyCatalogsButton.setText("登録されている店舗はチラシがありません");
                mMyCatalogsButton.setTextSize(13);
			} else if(mMyStores.size() == 1) {
				StoreData store = mMyStores.get(0);

				mMyCatalogsButton.setEnabled(true);
				mMyCatalogsButton.setText(store.name);
				mMyCatalogsButton.setTextSize(16);
				mMyCatalogsButton.setTextColor(0xffffffff) ;
            } else {
				mMyCatalogsButton.setEnabled(true);
				mMyCatalogsButton.setText("店舗を選択する");
				mMyCatalogsButton.setTextSize(16);
				mMyCatalogsButton.setTextColor(0xffffffff) ;
            }
		}

		//初回のみ，エリア一覧をAPI通信により取得
		if(mAreaList == null || mAreaList.isEmpty()) {
			startNetworkService();
		} else {
			// On later resumes the cached list is rebound because the view may have been
			// recreated.
			mAreaListView.setAdapter(new ArrayAdapter<AreaData>(getActivity(), R.layout.list_item, mAreaList));
		}
		
		super.onResume() ;
	}
    /**
     * Shows the progress dialog on the main thread, then fetches on a new thread. A
     * SocketTimeoutException is reported as TIME_OUT and any other exception as NET_ERROR, all
     * through mHandler.
     */
    public void startNetworkService() {
        if(progressDialog == null) {
            progressDialog = ProgressDialog.show(getActivity(), "", "読込中...", true);
        } else {
            progressDialog.show();
        }

        Thread thread = new Thread(new Runnable() {
            public void run() {
                try {
                    // If an exception is thrown here, mAreaList keeps its previous value.
                    mAreaList = RalmeViaProxy.getAreaListOfStoresWithCatalogs(getActivity());
                    mHandler.sendEmptyMessage(API_SUCCESS);
                } catch (SocketTimeoutException e) {
                    mHandler.sendEmptyMessage(TIME_OUT);
                } catch (Exception e) {
                    mHandler.sendEmptyMessage(NET_ERROR);
                }
            }
        });
        thread.start();
    }

    protected static final int API_SUCCESS = 0;
    protected static final int TIME_OUT = 1;
    protected static final int NET_ERROR = 2;

    /**
     * Created with the no-argument constructor, so it is bound to the looper of the thread that
     * built the fragment, and messages from the worker thread are handled there.
     */
    private volatile Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            // Once the fragment is detached there is no activity for dialogs or adapters, so the
            // message is dropped.
            if(getActivity() == null) {
                return;
            }
            switch (msg.what) {
                case TIME_OUT:
                    NetworkDialogFragment newFragment = NetworkDialogFragment
                            .newInstance(getActivity().getResources().getString(R.string.dialog_message_timeout));
                    newFragment.setCancelable(false);
                    newFragment.show(getFragmentManager(), "network_dialog");
                    break;
                case NET_ERROR:
                    NetworkDialogFragment newFragment1 = NetworkDialogFragment
                            .newInstance(getActivity().getResources().getString(R.string.dialog_message_server_error));
                    newFragment1.setCancelable(false);
                    newFragment1.show(getFragmentManager(), "network_dialog");
                    break;
            }

            // This runs after every code, including errors, so the list is rebound to whatever
            // mAreaList holds at that point and the dialog is closed in each case.
            mAreaListView.setAdapter(new ArrayAdapter<>(getActivity(), R.layout.list_item, mAreaList));
            progressDialog.dismiss() ;

        }
    };

    @Override
    public void onDestroy() {
        // Closes a dialog that is still showing if the fragment is destroyed before the fetch
        // answers.
        if(progressDialog != null){
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

}
