/*
 * Hosts the main screen: a FragmentTabHost with ten tabs whose positions match the Tabs enum
 * ordinals, plus a custom row of image buttons that drive tab selection. onCreate builds the tabs.
 * It then picks a starting tab from a deep-link host or the first-run flag and requests any
 * runtime permissions not yet granted. onResume may override that choice with a notification
 * "type" extra, or it re-applies the remembered tab. A QR scan flows from QRReaderActivity into
 * onActivityResult, which stores the text, then to onPostResume, which shows a confirmation or
 * error dialog, and back through onClickCallbacks. mCurrentTabIndex is the shared state that
 * reselection, back navigation, resume and saved state all read.
 */
package jp.co.ralmevia.pcdepotapp.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TabHost;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTabHost;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.ralmevia.pcdepotapp.EnvironmentProvider;
import jp.co.ralmevia.pcdepotapp.R;
import jp.co.ralmevia.pcdepotapp.ui.catalog.CatalogFragment;
import jp.co.ralmevia.pcdepotapp.ui.home.HomeFragment;
import jp.co.ralmevia.pcdepotapp.ui.news.NewsFragment;
import jp.co.ralmevia.pcdepotapp.ui.setting.SettingsActivity;
import jp.co.ralmevia.pcdepotapp.ui.setting.SettingsFragment;
import jp.co.ralmevia.pcdepotapp.ui.store.TopFragment;
import jp.co.ralmevia.pcdepotapp.util.MyPreferenceManager;
import jp.co.ralmevia.pcdepotapp.util.Utility;

/**
 * Implements RalmeViaDialogCallbacks so the QR dialogs shown in onPostResume report their button
 * presses to onClickCallbacks.
 */
public class RalmeVia extends FragmentActivity implements RalmeViaDialogFragment.RalmeViaDialogCallbacks {

	/**
	 * Tab positions in this host must stay in step with Tabs, because selectTab passes an enum
	 * ordinal straight to setCurrentTab.
	 */
	private FragmentTabHost mTabHost;

	private static final String BUNDLE_TAG_CURRENT_TAB = "current_tab";

	/**
	 * Written as true on every save; onCreate reads it to decide whether tab changes should reset
	 * the back stack.
	 */
	private static final String BUNDLE_TAG_IS_ROTATION = "is_rotation";

	private static final String BUNDLE_TAG_IS_RETURN = "is_return";

	private static final String BUNDLE_TAG_IS_PARSE = "is_parse";

	public static final String ADD_MYDEPOT_OPEN_AREA_LIST = "jp.co.ralmevia.addmydepotopenarealist";

	/**
	 * Broadcast by tabButtonPressed when the shop search tab is tapped while it is already
	 * showing.
	 */
	public static final String STORE_TAB_RESELECTED_ACTION = "jp.co.ralmevia.storetabreselected";

	private static final String BUNDLE_TAG_URL = "url";

	/**
	 * Set by the exit dialog's Yes button so that the second finish() call closes the activity
	 * instead of asking again.
	 */
	private boolean shouldCloseOnFinish = false;

	/**
	 * The tab bar button currently drawn as selected; null until selectTab first runs.
	 */
	private ImageButton mCurrentTab = null;

	/**
	 * Order matters: each constant's ordinal is the position of its tab in mTabHost, so HOME is 0,
	 * SETTINGS is 5 and OUTLINE is 9, matching the order of the addTab calls in onCreate.
	 */
	public enum Tabs {
		HOME, CATALOG, SHOP_SEARCH, NEWS, WEB_SHOP, SETTINGS, ASSESS, REPAIR, RECRUIT, OUTLINE
	}

	private Tabs mCurrentTabIndex = Tabs.HOME;

	private static final int PERMISSION_REQUEST_CODE = 10;

	/**
	 * Set by onUserLeaveHint and by a confirmed finish; once set, onResume calls
	 * AppRater.app_launched again.
	 */
	private boolean isHomeKeyPressed = false;
	/**
	 *** Google Analytics ***
	 */
	GoogleAnalyticsTracker tracker;
	/**
	 * Text from the last QR scan; it is saved and restored across recreation.
	 */
	private String mUrl = "";
	/**
	 * True between a successful scan result and the onPostResume that shows a dialog for it.
	 */
	private boolean mReturnWithResult = false;
	/**
	 * True while a dialog offering to open an http or https scan result is pending;
	 * onClickCallbacks reads it and clears it.
	 */
	private boolean mParseUrlResult = false;
    private Uri mUri = null;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Runs on every creation of the activity; onResume may run it again after the user has
        // left.
        AppRater.app_launched(this);

		/** *** Set up Google Analytics Tracking *** */
		// GAのインスタンスを取得して...
		tracker = GoogleAnalyticsTracker.getInstance();
		// Custom variable slot 1 carries the app version with each tracked session.
		tracker.setCustomVar(1, "androidRalmeVia", EnvironmentProvider.getAppVersion(RalmeVia.this));
		// Start the tracker, dispatching every 20 seconds...
		tracker.startNewSession(
				EnvironmentProvider.getGoogleAnalyticsTrackingCode(), 20, this);
		
        /** *** 初回起動時 *** **/
				WifiConfigUpdateTask wifictask = new WifiConfigUpdateTask();
				// Runs off the main thread. Its result only appears as a preference flag, so
				// nothing here waits for it.
				wifictask.execute();

		// Phones are locked to portrait, while tablets may rotate, which is why tab and QR state
		// are saved for recreation.
		if (Utility.isDeviceATablet(this) == false) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		setContentView(R.layout.main);

		mTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
		// The support fragment manager places every tab's fragment into R.id.fragment_container.
		mTabHost.setup(this, getSupportFragmentManager(), R.id.fragment_container);
		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				// The listener keeps the bundle from this onCreate. In an instance recreated from
				// saved state, tab changes therefore never clear the back stack, while in a fresh
				// instance every tab change empties it.
				if (savedInstanceState == null
						|| savedInstanceState.getBoolean(BUNDLE_TAG_IS_ROTATION,
								false) == false) {
					resetBackStack();
				}
			}
		});

		// Create the home tab
		TabHost.TabSpec homeTab = mTabHost.newTabSpec("one");
		homeTab.setIndicator("First");
		mTabHost.addTab(homeTab, HomeFragment.class, null);

		// Create the catalog tab
		TabHost.TabSpec searchByAreaTab = mTabHost.newTabSpec("two");
		searchByAreaTab.setIndicator("Second");
		mTabHost.addTab(searchByAreaTab, CatalogFragment.class, null);

		// Create the store search tab
		TabHost.TabSpec topTab = mTabHost.newTabSpec("three");
		topTab.setIndicator("Third");
		mTabHost.addTab(topTab, TopFragment.class, null);

		// Create the news tab
		TabHost.TabSpec announcementsTab = mTabHost.newTabSpec("four");
		announcementsTab.setIndicator("Fourth");
		mTabHost.addTab(announcementsTab, NewsFragment.class, null);
		
		TabHost.TabSpec webShopTab = mTabHost.newTabSpec("five");
		webShopTab.setIndicator("Fifth");
		mTabHost.addTab(webShopTab, WebShopFragment.class, null);
		

		// The saved ordinal indexes back into Tabs here; a later deep-link or first-run selection
		// can still override it.
		if (savedInstanceState != null) {
			mCurrentTabIndex = Tabs.values()[savedInstanceState
					.getInt(BUNDLE_TAG_CURRENT_TAB)];
		}

		// Create the settings tab
		Bundle settingsTabArguments = new Bundle();
		settingsTabArguments.putBoolean(
				"should_show_close", false);
		TabHost.TabSpec settingsTab = mTabHost.newTabSpec("six");
		settingsTab.setIndicator("Sixth");
		mTabHost.addTab(settingsTab, SettingsFragment.class,
				settingsTabArguments);
		
		// Create the assess tab
		Bundle assessTabArguments = new Bundle();
		// All four browser tabs share BrowserFragment and differ only in the url argument stored
		// under BUNDLE_TAG_URL.
		assessTabArguments.putString(BUNDLE_TAG_URL,
				"http://www.shop-app.example/sp/assess/");
		TabHost.TabSpec assessTab = mTabHost.newTabSpec("seven");
		assessTab.setIndicator("Seventh");
		mTabHost.addTab(assessTab, BrowserFragment.class,
				assessTabArguments);

		// Create the repair tab
		Bundle clTabArguments = new Bundle();
		clTabArguments.putString(BUNDLE_TAG_URL,
				"http://www.shop-app.example/sp/cl/");
		// The tag skips "eight", but only the order of the addTab calls decides the index: this is
		// position 7, which is REPAIR.
		TabHost.TabSpec clTab = mTabHost.newTabSpec("nine");
		clTab.setIndicator("Ninth");
		mTabHost.addTab(clTab, BrowserFragment.class,
				clTabArguments);
		
		// Create the recruit tab
		Bundle recruitTabArguments = new Bundle();
		recruitTabArguments.putString(BUNDLE_TAG_URL,
				"http://www.shop-app.example/sp/recruit/");
		TabHost.TabSpec recruitTab = mTabHost.newTabSpec("ten");
		recruitTab.setIndicator("Tenth");
		mTabHost.addTab(recruitTab, BrowserFragment.class,
				recruitTabArguments);
		
		// Create the outline tab
		Bundle outlineTabArguments = new Bundle();
		outlineTabArguments.putString(BUNDLE_TAG_URL,
				"https://www.shop-app.example/co_ir/outline.html");
		TabHost.TabSpec outlineTab = mTabHost.newTabSpec("eleven");
		outlineTab.setIndicator("Eleventh");
		mTabHost.addTab(outlineTab, BrowserFragment.class,
				outlineTabArguments);

		// On a landscape tablet the settings button is not wired here; anywhere else it opens
		// SettingsActivity if the layout contains it.
		if (Utility.isDeviceATablet(this) == false
				|| Utility.isLaunchedInLandscape(this) == false) {
			View settingsButton = findViewById(R.id.settingsButton);
			if (settingsButton != null) {
				settingsButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent i = new Intent(RalmeVia.this,
								SettingsActivity.class);
						startActivity(i);
					}
				});
			}
		}

		Intent launchIntent = getIntent();
		if (launchIntent != null) {
			Uri uri = launchIntent.getData();
			// The deep-link host picks the starting tab; for example, a URI with host news selects
			// NEWS. Any other host leaves the tab unchanged.
			if (uri != null) {
				String host = uri.getHost();
				if (host.equals("flier")) {
					selectTab(Tabs.CATALOG);
				} else if (host.equals("mydepot")) {
					selectTab(Tabs.HOME);
				} else if (host.equals("netshop")) {
					selectTab(Tabs.WEB_SHOP);
				} else if (host.equals("news")) {
					selectTab(Tabs.NEWS);
				}
			}
		}

		// This check comes after the deep link, so on a first run the shop search tab wins over
		// the deep link.
		if (isFirstRun()) {
			selectTab(Tabs.SHOP_SEARCH);
		}
			
		// Pending QR state survives recreation, so onPostResume can still show its dialog
		// afterwards.
		if (savedInstanceState != null) {
			mReturnWithResult = savedInstanceState.getBoolean(BUNDLE_TAG_IS_RETURN, false);
			mParseUrlResult = savedInstanceState.getBoolean(BUNDLE_TAG_IS_PARSE, false);
			mUrl = savedInstanceState.getString(BUNDLE_TAG_URL, null);
		}

		List<String> permissionList = new ArrayList<String>(
				Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION,
						Manifest.permission.ACCESS_COARSE_LOCATION,
						Manifest.permission.CAMERA,
						Manifest.permission.CALL_PHONE));

		// Only permissions not yet granted are requested; if all four are already granted, no
		// request is made.
		List<String> permissionRequestList = new ArrayList<String>();
		for (String permission : permissionList) {
			if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
				permissionRequestList.add(permission);
			}
		}
		if (permissionRequestList.size() > 0) {
			requestPermissions(
					permissionRequestList.toArray(new String[0]),
					PERMISSION_REQUEST_CODE);
		}
	}

	/**
	 * Pops every back-stack entry at once. The static flag is raised only around the pop, so
	 * fragments skip their animations for this reset and animate normally afterwards.
	 */
	private void resetBackStack() {
		BaseFragment.sDisableFragmentAnimations = true;
		getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		BaseFragment.sDisableFragmentAnimations = false;
	}

	/**
	 * A first run means the first_run preference is not true; if it is unset, the default is
	 * false.
	 */
	private boolean isFirstRun() {
		return !MyPreferenceManager.getInstance().getBooleanValue(this,
				"first_run");
	}

	/**
	 * Tapping the tab that is already shown resets it, but only when both the remembered index and
	 * the host's current position match. Tapping Home on HOME (position 0), News or Catalog pops
	 * the whole back stack. On SHOP_SEARCH it broadcasts STORE_TAB_RESELECTED_ACTION, and on the
	 * four browser tabs it calls BrowserFragment.goBackForTop. After that, the button id chooses
	 * the tab.
	 */
	public void tabButtonPressed(View view) {
		final int current = mTabHost.getCurrentTab();

		if (mCurrentTabIndex == Tabs.HOME
				&& current == Tabs.HOME.ordinal()) {
			getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		} else if (mCurrentTabIndex == Tabs.SHOP_SEARCH
				&& current == Tabs.SHOP_SEARCH.ordinal()) {
			Intent intent = new Intent();
			intent.setAction(RalmeVia.STORE_TAB_RESELECTED_ACTION);
			this.sendBroadcast(intent);
		} else if (mCurrentTabIndex == Tabs.NEWS
				&& current == Tabs.NEWS.ordinal()) {
			getSupportFragmentManager()
					.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		} else if (mCurrentTabIndex == Tabs.CATALOG
				&& current == Tabs.CATALOG.ordinal()) {
			getSupportFragmentManager()
					.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		} else if (mCurrentTabIndex == Tabs.ASSESS
				&& current == Tabs.ASSESS.ordinal()) {
			BrowserFragment.goBackForTop();
		} else if (mCurrentTabIndex == Tabs.REPAIR
				&& current == Tabs.REPAIR.ordinal()) {
			BrowserFragment.goBackForTop();
		} else if (mCurrentTabIndex == Tabs.RECRUIT
				&& current == Tabs.RECRUIT.ordinal()) {
			BrowserFragment.goBackForTop();
		} else if (mCurrentTabIndex == Tabs.OUTLINE
				&& current == Tabs.OUTLINE.ordinal()) {
			BrowserFragment.goBackForTop();
		}
		
		if (view.getId() == R.id.tab_home_button) {
			selectTab(Tabs.HOME);
		} else if (view.getId() == R.id.tab_catalog_button) {
			selectTab(Tabs.CATALOG);
		} else if (view.getId() == R.id.tab_shop_search_button) {
			selectTab(Tabs.SHOP_SEARCH);
		} else if (view.getId() == R.id.tab_announcements_button) {
			selectTab(Tabs.NEWS);
		} else if (view.getId() == R.id.tab_web_shop_button) {
			selectTab(Tabs.WEB_SHOP);
		} else if (view.getId() == R.id.tab_settings_button) {
			// Settings opens as a separate activity instead of moving mTabHost to the SETTINGS
			// position.
			Intent nextScreen = new Intent();
			nextScreen.setClassName(this.getPackageName(),
					SettingsActivity.class.getName());
			startActivity(nextScreen);
		} else if (view.getId() == R.id.tab_assess_button) {
			selectTab(Tabs.ASSESS);
		} else if (view.getId() == R.id.tab_qr_code_button) {
			Intent intent = new Intent(RalmeVia.this, QRReaderActivity.class);
			// onActivityResult takes only this request code as a scan result.
			startActivityForResult(intent, QRReaderActivity.QR_CODE_READER_REQUEST);
		} else if (view.getId() == R.id.tab_repair_button) {
			selectTab(Tabs.REPAIR);
		} else if (view.getId() == R.id.tab_recruit_button) {
			selectTab(Tabs.RECRUIT);
		} else if (view.getId() == R.id.tab_outline_button) {
			selectTab(Tabs.OUTLINE);
		}
	}

	/**
	 * Switches the host to the ordinal's position, then moves the highlight from the previous
	 * button to the button for the new tab. Before any selection has been made, the home button
	 * stands in as the previous one.
	 */
	public void selectTab(Tabs tabIndex) {
		mTabHost.setCurrentTab(tabIndex.ordinal());
		if (mCurrentTab != null) {
			mCurrentTab.setSelected(false);
		} else {
			findViewById(R.id.tab_home_button).setSelected(false);
		}

		switch (tabIndex) {
		case HOME:
			mCurrentTab = (ImageButton) findViewById(R.id.tab_home_button);
			break;
		case CATALOG:
			mCurrentTab = (ImageButton) findViewById(R.id.tab_catalog_button);
			break;
		case SHOP_SEARCH:
			mCurrentTab = (ImageButton) findViewById(R.id.tab_shop_search_button);
			break;
		case NEWS:
			mCurrentTab = (ImageButton) findViewById(R.id.tab_announcements_button);
			break;
		case WEB_SHOP:
			mCurrentTab = (ImageButton) findViewById(R.id.tab_web_shop_button);
			break;
		case SETTINGS:
			mCurrentTab = (ImageButton) findViewById(R.id.tab_settings_button);
			break;
		case ASSESS:
			mCurrentTab = (ImageButton) findViewById(R.id.tab_assess_button);
			break;
		case REPAIR:
			mCurrentTab = (ImageButton) findViewById(R.id.tab_repair_button);
			break;
		case RECRUIT:
			mCurrentTab = (ImageButton) findViewById(R.id.tab_recruit_button);
			break;
		case OUTLINE:
			mCurrentTab = (ImageButton) findViewById(R.id.tab_outline_button);
			break;
		}

		// If the layout has no button for this tab, findViewById returns null and the home button
		// is highlighted instead.
		if (mCurrentTab != null) {
			mCurrentTab.setSelected(true);
		} else {
			findViewById(R.id.tab_home_button).setSelected(true);
		}

		// Recorded last, so reselection checks, back handling and saved state all see the tab that
		// was just shown.
		mCurrentTabIndex = tabIndex;
	}

	/**
	 * Checks for a Wi-Fi settings update in the background and, if there is
	 * one, sets the update flag in the preferences.
	 */
	private class WifiConfigUpdateTask extends AsyncTask<Void, Void, Void> {

		/**
		 * Any exception is printed and dropped, which leaves the flag unchanged. commit writes
		 * synchronously, which is acceptable on this background thread.
		 */
		@Override
		protected Void doInBackground(Void... params) {
			try {
				boolean isUpdated = RalmeViaProxy
						.checkWifiSettingsUpdate(RalmeVia.this);
				if (isUpdated) {
					// update task status
					SharedPreferences preferences = RalmeVia.this
							.getSharedPreferences("ralmevia",
									Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = preferences.edit();
					editor.putBoolean("wifi_update", true);
					editor.commit();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful scan counts; the dialog is not shown here but deferred to
		// onPostResume.
		if (resultCode == RESULT_OK && requestCode == QRReaderActivity.QR_CODE_READER_REQUEST) {
			mUrl = data.getStringExtra("QR_TEXT");
			mReturnWithResult = true;
		}
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();

		// Each pending result is handled once, because the flag is cleared before the dialog is
		// built. Text without a scheme, or with a scheme other than http or https (for example a
		// tel: URI), gets an error dialog. An http or https URL gets a titled confirmation and
		// sets mParseUrlResult.
		if (mReturnWithResult) {
			RalmeViaDialogFragment dialog = null;
			mReturnWithResult = false;
			mUri = Uri.parse(mUrl);

			if (mUri.getScheme() != null) {
				if (!mUri.getScheme().equals("http") && !mUri.getScheme().equals("https")) {
					dialog = RalmeViaDialogFragment.newInstance(
							"", getResources().getString(R.string.dialog_message_qr_error));
				} else {
					dialog = RalmeViaDialogFragment.newInstance(
							getResources().getString(R.string.dialog_title_qr), mUrl, true);
					mParseUrlResult = true;
				}
			} else {
				dialog = RalmeViaDialogFragment.newInstance(
						"", getResources().getString(R.string.dialog_message_qr_error));
			}
			// Not cancelable, so the dialog can only be dismissed through one of its buttons,
			// which reach onClickCallbacks.
			dialog.setCancelable(false);
			dialog.setRalmeViaDialogCallbacks(this);
			dialog.show(getSupportFragmentManager(), "ralmevia");
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Everything below depends on Play services being available; when they are not, only their
		// error dialog is shown and no tab is selected.
		int available = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(this);

		if (available == ConnectionResult.SUCCESS) {

			trackPage("AppLaunch");

            // Clears the rating flag on each resume, so finish() shows its exit confirmation again
            // unless the flag is set anew.
            SharedPreferences preferences = getSharedPreferences("appRater", MODE_PRIVATE);
            if(preferences.getBoolean("isRate", false)) {
            	SharedPreferences.Editor edit = preferences.edit();
            	if (edit != null) {
            		edit.putBoolean("isRate", false);
            		edit.commit();
				}
            	
            }

			if (isHomeKeyPressed) {
				AppRater.app_launched(this);
			}
        
			// Easy way to handle notification - news and catalog
			if (getIntent().hasExtra("type")) {
				Bundle extras = getIntent().getExtras();
				String type = extras.getString("type");
				// Read once, so a later resume keeps the tab the user chose since.
				getIntent().removeExtra("type");
				if (type.equalsIgnoreCase("news")) {
					selectTab(Tabs.NEWS);
				} else if (type.equalsIgnoreCase("catalog")) {
					selectTab(Tabs.CATALOG);
				} else {
					selectTab(Tabs.HOME);
				}
			} else if (Utility.isDeviceATablet(this)
					&& Utility.isLaunchedInLandscape(this)) {
				// Landscape tablets re-apply the remembered tab even when it is SETTINGS;
				// elsewhere SETTINGS falls back to HOME below.
				selectTab(mCurrentTabIndex);
			} else if (mCurrentTabIndex == Tabs.SETTINGS) {
				selectTab(Tabs.HOME);
			} else {
				selectTab(mCurrentTabIndex);
			}
		} else {
			Dialog dialog = GooglePlayServicesUtil.getErrorDialog(available,
					this, 777);
			dialog.show();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// onResume reads getIntent(), so it must see this intent, not the one that started RalmeVia.
		setIntent(intent);
		// Easy way to handle notification - news and catalog
		if (intent.hasExtra("type")) {
			// Switches the tab at once for news or catalog and ignores other types. The onResume
			// that follows sees the same extra through getIntent, selects again and removes the
			// extra, so an unknown type ends on HOME.
			Bundle extras = intent.getExtras();
			String type = extras.getString("type");
			if (type.equalsIgnoreCase("news")) {
				selectTab(Tabs.NEWS);
			} else if (type.equalsIgnoreCase("catalog")) {
				selectTab(Tabs.CATALOG);
			} 
		}
		super.onNewIntent(intent);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Stores the ordinal, which onCreate turns back into a Tabs value. The rotation flag tells
		// the recreated instance not to reset its back stack on tab changes.
		outState.putInt(BUNDLE_TAG_CURRENT_TAB, mCurrentTabIndex.ordinal());
		outState.putBoolean(BUNDLE_TAG_IS_ROTATION, true);
		outState.putBoolean(BUNDLE_TAG_IS_RETURN, mReturnWithResult);
		outState.putBoolean(BUNDLE_TAG_IS_PARSE, mParseUrlResult);
		outState.putString(BUNDLE_TAG_URL, mUrl);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void finish() {
        // When isRate is true the activity closes at once; otherwise it asks for confirmation
        // first, unless shouldCloseOnFinish is already set.
        SharedPreferences preferences = getSharedPreferences("appRater", MODE_PRIVATE);
        if(!preferences.getBoolean("isRate", false)) {
			if (shouldCloseOnFinish) {
				isHomeKeyPressed = true;
				super.finish();
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						RalmeVia.this);
				builder.setMessage(getResources().getString(
						R.string.dialog_message_application_finish));
				builder.setIcon(android.R.drawable.ic_dialog_alert);
				builder.setPositiveButton(
						getResources().getString(R.string.dialog_button_yes),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// The flag is set before finish() is called again, so the second
								// call takes the closing branch.
								shouldCloseOnFinish = true;
								finish();
							}
						});
				// No listener is given, so No only dismisses the dialog and the activity stays
				// open.
				builder.setNegativeButton(
						getResources().getString(R.string.dialog_button_no),
						null);
				builder.show();
			}
        } else {
        	super.finish();
        }
	}


	@Override
	public void onBackPressed() {
		// On the settings tab, back first pops the SettingsFragment's child back stack; only when
		// that stack is empty does the default handling run.
		if (mCurrentTabIndex == Tabs.SETTINGS) {
			// Check if the active tab has a fragment manager with a back stack
			// entry
			Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
			if (fragment != null
					&& fragment instanceof SettingsFragment
					&& fragment.getChildFragmentManager()
							.getBackStackEntryCount() > 0) {
				fragment.getChildFragmentManager().popBackStack();
			} else {
				super.onBackPressed();
			}
		} else {
			// check if the active tab has a fragment manager with a back stack
			// entry
			if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
				// With an empty back stack, back from any other tab returns to HOME; from HOME it
				// goes through finish() and its confirmation.
				if (mCurrentTabIndex != Tabs.HOME) {
					selectTab(Tabs.HOME);
				} else {
					finish();
				}
			} else {
				//...So we popup the back stack and return
				super.onBackPressed();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
			stopGASession();
	}

	/**
	 * Static so that other screens can log a page. Every Throwable from the tracker is printed and
	 * swallowed, so callers never see a failure.
	 */
	public static void trackPage(String pageName) {
		try {
			GoogleAnalyticsTracker.getInstance().trackPageView(pageName);
		} catch (NullPointerException ex) {
			ex.printStackTrace();
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Ends the session started in onCreate; any error is printed and swallowed.
	 */
	private static void stopGASession() {
		try {
			GoogleAnalyticsTracker.getInstance().stopSession();
		} catch (NullPointerException ex) {
			ex.printStackTrace();
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void onUserLeaveHint() {
		// Called when the user leaves the activity, for example with the Home key; the next
		// onResume then re-runs AppRater.app_launched.
		isHomeKeyPressed = true;
		super.onUserLeaveHint();
	}

	/**
	 * Handles the home screen's shortcut buttons. It acts only when
	 * ClickEventController.isClickEvent() returns true, and unknown ids do nothing.
	 */
	public void onClick(View view) {
		if (ClickEventController.isClickEvent()) {
			switch (view.getId()) {
			case R.id.button_buyback:
				selectTab(Tabs.ASSESS);
				break;
			case R.id.button_net_shop:
				selectTab(Tabs.WEB_SHOP);
				break;
			case R.id.button_new_catalog:
				selectTab(Tabs.CATALOG);
				break;
			case R.id.button_news:
				selectTab(Tabs.NEWS);
				break;
			case R.id.button_outline:
				selectTab(Tabs.OUTLINE);
				break;
			case R.id.button_qr_code:
				startActivityForResult(new Intent(RalmeVia.this, QRReaderActivity.class), QRReaderActivity.QR_CODE_READER_REQUEST);
				break;
			case R.id.button_recruit:
				selectTab(Tabs.RECRUIT);
				break;
			case R.id.button_repair:
				selectTab(Tabs.REPAIR);
				break;
			case R.id.button_search_store:
				selectTab(Tabs.SHOP_SEARCH);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Positive on a confirmed URL logs the page as "qr/" plus the URL and opens it with
	 * ACTION_VIEW. Positive after an error dialog, or negative on either dialog, relaunches the
	 * scanner.
	 */
	@Override
	public void onClickCallbacks(DialogInterface dialog, int which) {
        switch (which) {
		case DialogInterface.BUTTON_POSITIVE:
            if (mParseUrlResult) {
                mParseUrlResult = false;
                trackPage("qr/" + mUrl);
                startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse(mUrl)), QRReaderActivity.QR_CODE_READER_REQUEST);
            } else {
                startActivityForResult(new Intent(RalmeVia.this, QRReaderActivity.class), QRReaderActivity.QR_CODE_READER_REQUEST);
            }
			break;
		case DialogInterface.BUTTON_NEGATIVE:
			startActivityForResult(new Intent(RalmeVia.this, QRReaderActivity.class), QRReaderActivity.QR_CODE_READER_REQUEST);
			break;
		default:
			break;
		}
	}
}
