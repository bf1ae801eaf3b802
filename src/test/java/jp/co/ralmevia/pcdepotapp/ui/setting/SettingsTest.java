/*
 * Robolectric tests of SettingsActivity opened from RalmeVia. They cover the six rows, the dialog
 * toggle kept in preferences, and the Wi-Fi row, which fetches networks from the test server and
 * writes them to WifiManager. They also cover the page rows that open a browser fragment and the
 * licence row. openSettings() launches RalmeVia, waits for its start-up Wi-Fi check, taps a button
 * and builds SettingsActivity from the intent that was sent. tearDown clears GCMIntentService's
 * static mActiveSettings so no settings instance from one test stays in it for the next.
 */
package jp.co.ralmevia.pcdepotapp.ui.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;

import com.ixvabex.bootstrap.widget.view.LicenseViewLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.ralmevia.pcdepotapp.R;
import jp.co.ralmevia.pcdepotapp.TestSupport;
import jp.co.ralmevia.pcdepotapp.c2dm.GCMIntentService;
import jp.co.ralmevia.pcdepotapp.ui.BrowserFragment;
import jp.co.ralmevia.pcdepotapp.ui.RalmeVia;
import jp.co.ralmevia.pcdepotapp.util.MyPreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private Application app;

	@Before
	public void setUp() {
		app = TestSupport.device();
		TestSupport.returningUser(app);
	}

	@After
	public void tearDown() {
		TestSupport.close();
		TestSupport.setStatic(GCMIntentService.class, "mActiveSettings", null);
	}

	/** RalmeVia (after its start-up Wi-Fi check) opens settings through the given button. */
	private SettingsActivity openSettings(int button) {
		RalmeVia ralmeVia = TestSupport.launch().get();
		// With latest_update at 0 the wait ends at once; when a test stores a timestamp, it waits
		// for wifi_update, so the check has finished before the row marker is read.
		TestSupport.waitFor(() -> app.getSharedPreferences("ralmevia", 0).getBoolean("wifi_update", false)
				|| app.getSharedPreferences("ralmevia", 0).getLong("latest_update", 0) == 0);
		TestSupport.tap(ralmeVia.findViewById(button));
		Intent started = shadowOf(ralmeVia).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, started).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return settings;
	}

	private static View row(SettingsActivity settings, int position) {
		ListView list = settings.findViewById(R.id.settings_list);
		// ListView only has children for visible rows, so the adapter position is shifted by the
		// first visible position.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	private static boolean markerShown(SettingsActivity settings) {
		// Row 1 is the Wi-Fi row, and text2 is its update marker; a missing or hidden marker both
		// count as not shown.
		View marker = row(settings, 1).findViewById(R.id.text2);
		return marker != null && marker.isShown();
	}

	@Test
	public void settingsShowSixRowsTheDialogToggleAndClose() {
		SettingsActivity settings = openSettings(R.id.settingsButton);
		ListView list = settings.findViewById(R.id.settings_list);
		assertEquals(6, list.getAdapter().getCount());
		List<String> names = new ArrayList<>();
		for (int i = 0; i < 6; i++) {
			names.add(((TextView) row(settings, i).findViewById(R.id.text1)).getText().toString());
		}
		// Labels must match SettingsData's list in the same order.
		assertEquals(SettingsData.getSettingNameList(settings), names);

		assertTrue(((ToggleButton) row(settings, 0).findViewById(R.id.toggleButton)).isChecked());
		TestSupport.tap(row(settings, 0).findViewById(R.id.toggleButton));
		// Each read uses the opposite default from the expected value, so the assertion passes
		// only if the tap really stored the value.
		assertFalse(MyPreferenceManager.getInstance().getBooleanValue(app, SettingsFragment.PREF_TAG_DIALOG_SETTING, true));
		TestSupport.tap(row(settings, 0).findViewById(R.id.toggleButton));
		assertTrue(MyPreferenceManager.getInstance().getBooleanValue(app, SettingsFragment.PREF_TAG_DIALOG_SETTING, false));

		TestSupport.tap(settings.findViewById(R.id.closeButton));
		assertTrue(settings.isFinishing());

		// Opened from the tab button, back finishes the activity directly.
		SettingsActivity fromTab = openSettings(R.id.tab_settings_button);
		fromTab.onBackPressed();
		assertTrue(fromTab.isFinishing());
	}

	@Test
	public void wifiRowAppliesTheServerNetworksAndClearsItsUpdateMarker() throws Exception {
		// Stored before launch, so the Wi-Fi row opens with its update marker shown.
		app.getSharedPreferences("ralmevia", 0).edit().putLong("latest_update", 1L).commit();
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		// One unrelated network and one old spot that applying the server's list must remove.
		wifi.addNetwork(network("home"));
		wifi.addNetwork(network("shop_old_spot"));

		SettingsActivity settings = openSettings(R.id.settingsButton);
		assertTrue(markerShown(settings));

		TestSupport.tapRow(settings.findViewById(R.id.settings_list), 1);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(settings.getString(R.string.dialog_message_free_spot), shadowOf(ask).getMessage().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The apply runs in the background; the wait ends when a new dialog replaces the question.
		TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != ask);
		assertEquals(settings.getString(R.string.dialog_message_setting_applied),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		Map<String, WifiConfiguration> saved = networks(wifi);
		// Only home and the new spot remain, so the old spot was removed; SSIDs and keys are kept
		// in double quotes.
		assertEquals(2, saved.size());
		assertNotNull(saved.get("\"home\""));
		WifiConfiguration added = saved.get("\"shop_free_spot\"");
		assertEquals("\"freespot2026\"", added.preSharedKey);
		assertTrue(shadowOf(wifi).isNetworkEnabled(added.networkId));
		assertFalse(markerShown(settings));
		// latest_update must become the newest entry time, parsed with this pattern in the default
		// time zone to epoch milliseconds.
		long newest = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2026-11-21 09:00").getTime();
		assertEquals(newest, app.getSharedPreferences("ralmevia", 0).getLong("latest_update", 0));

		// Applied again, the saved free spot is updated in place, not added twice.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		TestSupport.tapRow(settings.findViewById(R.id.settings_list), 1);
		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != again);
		saved = networks(wifi);
		assertEquals(2, saved.size());
		// The same networkId shows that the existing entry was updated, not replaced.
		assertEquals(added.networkId, saved.get("\"shop_free_spot\"").networkId);
	}

	@Test
	public void wifiUpdateThatFailsSaysSoAndOneEndingAfterSettingsClosedShowsNothing() {
		// With the server down, the apply ends with the failure message.
		TestSupport.server.setDown(true);
		SettingsActivity settings = openSettings(R.id.settingsButton);
		TestSupport.tapRow(settings.findViewById(R.id.settings_list), 1);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != ask);
		assertEquals(settings.getString(R.string.dialog_message_setting_failed),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// A paused executor holds the AsyncTask so the activity can be destroyed first; running
		// the task afterwards must show nothing, leaving the question as the latest dialog.
		PausedExecutorService tasks = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		ActivityController<SettingsActivity> closing = Robolectric.buildActivity(SettingsActivity.class).setup();
		TestSupport.tapRow(closing.get().findViewById(R.id.settings_list), 1);
		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		closing.pause().stop().destroy();
		tasks.runAll();
		tasks.shutdown();
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(again, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void pageRowsOpenTheirPagesAndTheLicenceRowShowsEachLicenceFile() throws Exception {
		SettingsActivity settings = openSettings(R.id.settingsButton);
		List<String> urls = SettingsData.getSettingUrlList(settings);
		assertEquals("file:///android_asset/freespot_html/afreespot.html", urls.get(2));
		// Rows 2 to 4 open their SettingsData URL in a BrowserFragment in the list container, and
		// back returns to SettingsFragment each time.
		for (int position = 2; position <= 4; position++) {
			TestSupport.tapRow(settings.findViewById(R.id.settings_list), position);
			Fragment shown = settings.getSupportFragmentManager().findFragmentById(R.id.listview_container);
			assertTrue(shown instanceof BrowserFragment);
			WebView web = shown.getView().findViewById(R.id.webView);
			assertEquals(urls.get(position), shadowOf(web).getLastLoadedUrl());
			settings.onBackPressed();
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(settings.getSupportFragmentManager().findFragmentById(R.id.listview_container) instanceof SettingsFragment);
		}

		TestSupport.tapRow(settings.findViewById(R.id.settings_list), 5);
		Fragment licence = settings.getSupportFragmentManager().findFragmentById(R.id.listview_container);
		assertTrue(licence instanceof LicenseFragment);
		// The licence layout's first child holds TextViews in pairs: the name at an even index and
		// its text right after.
		ViewGroup texts = (ViewGroup) ((LicenseViewLayout) licence.getView()).getChildAt(0);
		Map<String, String> shown = new HashMap<>();
		for (int i = 0; i < texts.getChildCount(); i += 2) {
			shown.put(((TextView) texts.getChildAt(i)).getText().toString(),
					((TextView) texts.getChildAt(i + 1)).getText().toString().trim());
		}
		Map<String, String> files = new HashMap<>();
		for (String file : settings.getAssets().list("")) {
			if (file.startsWith("license.")) {
				// substring(8, length - 4) drops the 8-character "license." prefix and a
				// 4-character extension, so license.abc.txt maps to abc.
				files.put(file.substring(8, file.length() - 4), new String(
						settings.getAssets().open(file).readAllBytes(), "UTF-8").trim());
			}
		}
		// Stops the check passing with two empty maps.
		assertFalse(files.isEmpty());
		assertEquals(files, shown);

		// The first back leaves the licence page without finishing; the second finishes the
		// activity.
		settings.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(settings.isFinishing());
		settings.onBackPressed();
		assertTrue(settings.isFinishing());
	}

	private static WifiConfiguration network(String ssid) {
		WifiConfiguration config = new WifiConfiguration();
		config.SSID = "\"" + ssid + "\"";
		return config;
	}

	private static Map<String, WifiConfiguration> networks(WifiManager wifi) {
		Map<String, WifiConfiguration> map = new HashMap<>();
		for (WifiConfiguration config : wifi.getConfiguredNetworks()) {
			// Fails when an SSID appears twice, which catches a network added again instead of
			// updated.
			assertNull("one network per SSID", map.put(config.SSID, config));
		}
		return map;
	}
}
