/*
 * Shows the settings list built from SettingsData and acts on row taps. A row with a URL opens it
 * in the in-app browser inside listview_container, row 1 asks before applying Wi-Fi configurations
 * on a background task, and row 5 pushes LicenseFragment. Row 0 carries a toggle saved straight to
 * preferences. While resumed, the fragment is registered with GCMIntentService through
 * setActiveSettings and cleared again in onPause. setPushCheckBox ends the progress dialog,
 * cancels any pending TIME_OUT and sets the push toggle; a TIME_OUT handled by mHandler instead
 * shows an error dialog and resets the toggle from preferences.
 */
package jp.co.ralmevia.pcdepotapp.ui.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.FragmentTransaction;

import java.util.List;

import jp.co.ralmevia.pcdepotapp.R;
import jp.co.ralmevia.pcdepotapp.c2dm.GCMIntentService;
import jp.co.ralmevia.pcdepotapp.datamodel.WifiConfig;
import jp.co.ralmevia.pcdepotapp.ui.BaseFragment;
import jp.co.ralmevia.pcdepotapp.ui.BrowserFragment;
import jp.co.ralmevia.pcdepotapp.ui.ClickEventController;
import jp.co.ralmevia.pcdepotapp.ui.RalmeVia;
import jp.co.ralmevia.pcdepotapp.ui.RalmeViaProxy;
import jp.co.ralmevia.pcdepotapp.util.MyPreferenceManager;

public class SettingsFragment extends BaseFragment implements OnItemClickListener {
	public static final String SHOULD_SHOW_CLOSE = "should_show_close";
	public static final String PUSH_NOTIFICATIONS_SETTING = "push_enabled";
	public static final String PREF_TAG_DIALOG_SETTING = "dialog_enabled";

	/**
	 * The only code mHandler acts on; other message codes are ignored.
	 */
	private static final int TIME_OUT = -1;

	private ProgressDialog mProgressDialog = null;
	/**
	 * No Looper argument, so it binds to the looper of the thread that builds the fragment, and
	 * handleError runs there.
	 */
	private volatile Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case TIME_OUT:
				handleError();
				break;

			default:
				break;
			}
		}
	};

	private ListView mListView;
	ToggleButton mPushTb = null;
	/**
	 * Set by the adapter each time row 0 is drawn, so the click listener reads the most recently
	 * drawn toggle.
	 */
	ToggleButton mStoreRegistTb = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		// Each resume tracks the page and registers the fragment again, because onPause clears the
		// registration.
		RalmeVia.trackPage("settings");
		startNetworkService();
		super.onResume();
	}

	public void startNetworkService() {
		GCMIntentService.setActiveSettings(this);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onPause() {
		GCMIntentService.setActiveSettings(null);
		super.onPause();
	}

	@Override
	public void onDestroy() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
		super.onDestroy();
	}

	public void setPushCheckBox(boolean checked) {
		// The pending TIME_OUT is removed so its error dialog does not follow a result that
		// already arrived.
		mProgressDialog.dismiss();
		mHandler.removeMessages(TIME_OUT);
		mPushTb.setChecked(checked);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Not attached here; the fragment manager attaches the returned root.
		View root = inflater.inflate(R.layout.fragment_settings_list, container, false);
		mListView = (ListView) root.findViewById(R.id.settings_list);
		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// These names and the URLs read in moveFragment come from the same ordered map, so one
		// list position indexes both.
		List<String> names = SettingsData.getSettingNameList(getActivity());
		mListView.setAdapter(new SettingsAdapter(getActivity(), R.layout.settings_list_item, names));
		mListView.setOnItemClickListener(this);
		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (ClickEventController.isClickEvent()) {
			moveFragment(position);
		}
	}

	private void moveFragment(int position) {
		String url = SettingsData.getSettingUrlList(getActivity()).get(position);
		
		// The contact row is tracked before its page opens.
		if (position == SettingsData.CONTACT_ROW) {
			RalmeVia.trackPage("settings/contact");
		}
		
		// Any non-empty URL wins over the position checks below, so rows 1 and 5 reach their
		// branches only because their URLs are empty. Row 0 also has an empty URL and matches no
		// branch, so a tap on it does nothing here; its toggle handles input.
		if (url.length() != 0) {
			BrowserFragment.launchWebViewForUrl(getFragmentManager(), url, R.id.listview_container);
			
		} else if (position == 1) {
			// フリースポットの場合
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(getResources().getString(R.string.dialog_message_free_spot));
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setPositiveButton(getResources().getString(R.string.dialog_button_yes), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					RalmeVia.trackPage("settings/wifi");
					// Each confirmation starts a new task, since an AsyncTask instance cannot be
					// executed twice.
					new WifiConfigUpdateTask().execute();
				}
			});
			builder.setNegativeButton(getResources().getString(R.string.dialog_button_no), null);
			builder.show();
			
		} else if (position == 5) {
			LicenseFragment licenseFragment = new LicenseFragment();
			
			// Added on top of the list in the activity's fragment manager with a back stack entry,
			// so back removes it; the last two animations play when it is popped.
			FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
			ft.setCustomAnimations(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit,
					R.anim.fragment_slide_right_enter, R.anim.fragment_slide_right_exit);
			ft.add(R.id.listview_container, licenseFragment);
			ft.addToBackStack(null);
			ft.commit();
		}

	}

	/**
	 * Acts only when a progress dialog exists, so a timeout without one shows nothing.
	 */
	private void handleError() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setNegativeButton(getActivity().getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					SettingsFragment fragment = new SettingsFragment();
					fragment.startNetworkService();
				}
			});
			builder.setMessage(getResources().getString(R.string.dialog_message_timeout));
			builder.show();

			// Returns the push toggle to the stored preference so it matches the saved value after
			// the timeout.
			mPushTb.setChecked(MyPreferenceManager.getInstance().getBooleanValue(getActivity(), PUSH_NOTIFICATIONS_SETTING));
		}
	}

	public class SettingsAdapter extends ArrayAdapter<String> {

		public SettingsAdapter(Context context, int textViewResourceId, List<String> objects) {
			super(context, textViewResourceId, objects);
		}

		// Rows 0 and 1 each have a type of their own, so their views are never recycled into the
		// plain rows.
		@Override
		public int getViewTypeCount() {
			return 3;
		}

		@Override
		public int getItemViewType(int position) {
			// Position 0 gives type 0, position 1 gives type 1, and every later row gets type 2;
			// for example, position 4 maps to min(4, 2) = 2.
			return Math.min(position, 2);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Row 0 is inflated anew on every call, and its toggle is read from the preference,
			// defaulting to on when nothing is stored.
			if (position == 0) {
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.switch_list_item, null);
				mStoreRegistTb = (ToggleButton) convertView.findViewById(R.id.toggleButton);
				mStoreRegistTb.setChecked(MyPreferenceManager.getInstance().getBooleanValue(this.getContext(), PREF_TAG_DIALOG_SETTING, true));
				mStoreRegistTb.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if (ClickEventController.isClickEvent()) {
							// Saves the toggle's current checked state as the dialog preference.
							if (mStoreRegistTb.isChecked()) {
								MyPreferenceManager.getInstance().setValue(getActivity(), PREF_TAG_DIALOG_SETTING, true);
							} else {
								MyPreferenceManager.getInstance().setValue(getActivity(), PREF_TAG_DIALOG_SETTING, false);
							}
						}
						
					}
				});
			} else if (position == 1) {
				LayoutInflater inflater = LayoutInflater.from(getActivity());
				// Reads the flag that WifiConfigUpdateTask clears; while it is set, row 1 uses the
				// layout carrying the update indicator. Inflating on every call keeps the row in
				// step with the flag.
				SharedPreferences preferences = this.getContext().getSharedPreferences("ralmevia", Activity.MODE_PRIVATE);
				if (preferences.getBoolean("wifi_update", false)) {
					convertView = inflater.inflate(R.layout.settings_list_wifi_update_item, null);
				} else {
					convertView = inflater.inflate(R.layout.settings_list_item, null);
				}
			} else if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.settings_list_item, null);
			}
			TextView textView = (TextView) convertView.findViewById(R.id.text1);
			textView.setText(this.getItem(position));
			return convertView;
		}
	}

	/**
	 * Applies the pending Wi-Fi configurations on a background thread and reports true on success,
	 * false on any exception.
	 */
	private class WifiConfigUpdateTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Void... arg0) {
			try {
				WifiManager wm = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);

				List<WifiConfiguration> configs = wm.getConfiguredNetworks();
				for (WifiConfiguration config : configs) {
					// Existing networks are matched by SSID against the pending configurations.
					if (RalmeViaProxy.getHashMapOfNewWifiConfigs().containsKey(config.SSID)) {
						WifiConfig newWifiConfig = RalmeViaProxy.getHashMapOfNewWifiConfigs().get(config.SSID);
						// A matched config with del_flag removes the network; otherwise the
						// existing networkId is reused so the network is updated in place.
						if (newWifiConfig.del_flag) {
							// Deletion
							wm.removeNetwork(config.networkId);
						} else {
							// SSID Updated
							wm.updateNetwork(newWifiConfig.asWifiConfiguration(config.networkId));
						}

						// Drops the matched config from the pending list, so the next loop only
						// sees configurations with no existing network.
						RalmeViaProxy.getNewWifiConfigs().remove(newWifiConfig);
					}
				}
				for (WifiConfig config : RalmeViaProxy.getNewWifiConfigs()) {
					// A deletion with no matching network has nothing to remove.
					if (config.del_flag) {
						// Deletion(nothing)
					} else {
						// NEW
						int networkId = wm.addNetwork(config.asWifiConfiguration(-1));
						// The -1 above marks a new network; passing false enables it without
						// disabling other networks.
						wm.enableNetwork(networkId, false);
					}
				}

				// Records the newest date and clears the update flag. Any exception above skips
				// this, so the flag stays set and the task reports failure.
				SharedPreferences sharedPref = getActivity().getSharedPreferences("ralmevia", Activity.MODE_PRIVATE);
				Editor editor = sharedPref.edit();
				editor.putLong("latest_update", RalmeViaProxy.getNewestDate().getTime());
				editor.putBoolean("wifi_update", false);
				// commit writes synchronously, which is done here off the main thread.
				editor.commit();
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}

			return true;
		}

		@Override
		protected void onPostExecute(Boolean applied) {
			// The user may have left the settings screen before the update finished.
			if (getView() == null) {
				return;
			}
			// Hides the update indicator, which is present only in the wifi-update row layout, once
			// the update is applied.
			View view = getView().findViewById(R.id.text2);
			if (view != null && applied) {
				view.setVisibility(View.GONE);
			}

			// One dialog reports either outcome, choosing the applied or the failed message.
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setNegativeButton(getResources().getString(R.string.dialog_button_ok), null);
			builder.setMessage(getResources().getString(applied
					? R.string.dialog_message_setting_applied : R.string.dialog_message_setting_failed));
			builder.show();

			super.onPostExecute(applied);
		}
	}
}
