/*
 * Covers the catalog tab, the news tab and the web shop tab against the test server. The catalog
 * checks run from the area list, through the store list, to the store's catalog page. A
 * static-data check tests the proxy's area and store filtering directly. The "my catalogs" button
 * follows the stores saved on the device. News rows open in the app or outside it, and
 * pull-to-refresh reloads the list.
 */
package jp.co.ralmevia.pcdepotapp.ui;

import static jp.co.ralmevia.pcdepotapp.TestSupport.tapRow;
import static jp.co.ralmevia.pcdepotapp.ui.HomeTest.home;
import static jp.co.ralmevia.pcdepotapp.ui.HomeTest.shown;
import static jp.co.ralmevia.pcdepotapp.TestSupport.tap;
import static jp.co.ralmevia.pcdepotapp.ui.HomeTest.web;
import static jp.co.ralmevia.pcdepotapp.ui.HomeTest.yes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimeZone;

import jp.co.ralmevia.pcdepotapp.R;
import jp.co.ralmevia.pcdepotapp.TestSupport;
import jp.co.ralmevia.pcdepotapp.datamodel.AreaData;
import jp.co.ralmevia.pcdepotapp.datamodel.StoreData;
import jp.co.ralmevia.pcdepotapp.ui.news.NewsFragment;
import jp.co.ralmevia.pcdepotapp.ui.store.StoreListFragment;
import jp.co.ralmevia.pcdepotapp.util.PersistData;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CatalogNewsTest {

	@After
	public void close() {
		TestSupport.close();
	}

	/**
	 * Looks the id up in the fragment currently shown, so it always reads the current screen's
	 * list.
	 */
	private static ListView list(RalmeVia a, int id) {
		return shown(a).getView().findViewById(id);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Shows the catalog tab (from home) and returns its "my catalogs" button once the areas are in. */
	private static Button catalogs(RalmeVia a) {
		tap(a.findViewById(R.id.tab_home_button));
		tap(a.findViewById(R.id.tab_catalog_button));
		ListView areas = list(a, R.id.areaList);
		TestSupport.waitFor(() -> areas.getAdapter() != null);
		return shown(a).getView().findViewById(R.id.myCatalogsButton);
	}

	/**
	 * Saves the store's details as JSON to the device's list of stores, as a user adding that
	 * store would.
	 */
	private static void save(RalmeVia a, int storeId) {
		new PersistData(a).addStoreToMyDepot(new Gson().toJson(RalmeViaProxy.getStoreDetails(storeId)), storeId);
	}

	@Test
	public void areaThenStoreOpensItsCatalogWithoutToolbar() {
		RalmeVia a = home();
		catalogs(a);
		ListView areas = list(a, R.id.areaList);
		// The server's three areas appear; the second row holds one store, and that store's
		// catalog is catalog/3.
		assertEquals(3, areas.getAdapter().getCount());
		assertEquals("川崎市", areas.getAdapter().getItem(1).toString());
		tapRow(areas, 1);
		assertTrue(shown(a) instanceof StoreListFragment);
		ListView stores = list(a, R.id.list);
		assertEquals(1, stores.getAdapter().getCount());
		assertEquals("川崎駅前店", stores.getAdapter().getItem(0).toString());
		tapRow(stores, 0);
		assertEquals(TestSupport.server.url() + "/catalog/3.html", shadowOf(web(a)).getLastLoadedUrl());
		// Catalog pages are shown without the web toolbar.
		assertEquals(View.GONE, shown(a).getView().findViewById(R.id.webview_toolbar).getVisibility());
	}

	@Test
	public void areaListServerErrorShowsDialogAndTheNextVisitRetries() {
		RalmeVia a = home();
		// With the server down, opening the tab shows the network dialog and an empty area list.
		// The finally block brings the server back even if an assertion fails.
		TestSupport.server.setDown(true);
		try {
			catalogs(a);
			assertEquals(a.getString(R.string.dialog_message_server_error), HomeTest.message(a, "network_dialog").toString());
			assertEquals(0, list(a, R.id.areaList).getAdapter().getCount());
		} finally {
			TestSupport.server.setDown(false);
		}
		// The next visit asks again and gets all three areas.
		catalogs(a);
		ListView areas = list(a, R.id.areaList);
		TestSupport.waitFor(() -> areas.getAdapter().getCount() == 3);
	}

	/**
	 * Checks the filtering on data placed straight into the proxy's static fields, with no server
	 * involved. Areas A, B and C have ids 1, 2 and 3. A keeps store s3 and C keeps s1 and s4, but
	 * B's only store, s2, does not count as having a catalog, so the list is [A, C]. With false,
	 * the store list for area 2 includes s2 anyway.
	 */
	@Test
	public void areasAreThoseWithCatalogStoresByAreaId() throws Exception {
		Application app = TestSupport.device();
		Gson gson = new Gson();
		ArrayList<AreaData> areas = gson.fromJson("[{area_id:1,area_name:A},{area_id:2,area_name:B},{area_id:3,area_name:C}]",
				new TypeToken<ArrayList<AreaData>>() {}.getType());
		HashMap<Integer, AreaData> byId = new HashMap<>();
		for (AreaData area : areas) {
			byId.put(area.area_id, area);
		}
		ArrayList<StoreData> stores = gson.fromJson("[{store_id:1,name:s1,area_id:3,catalog_url:u1},"
				+ "{store_id:2,name:s2,area_id:2,catalog_url:''},{store_id:3,name:s3,area_id:1,catalog_url:u3},"
				+ "{store_id:4,name:s4,area_id:3,catalog_url:u4}]", new TypeToken<ArrayList<StoreData>>() {}.getType());
		TestSupport.setStatic(RalmeViaProxy.class, "mMapOfAreas", byId);
		TestSupport.setStatic(RalmeViaProxy.class, "mAreaList", areas);
		TestSupport.setStatic(RalmeViaProxy.class, "mStoresList", stores);
		try {
			assertEquals("[A, C]", RalmeViaProxy.getAreaListOfStoresWithCatalogs(app).toString());
			assertEquals("[s1, s4]", RalmeViaProxy.getStoreList(3, true, app).toString());
			assertEquals("[]", RalmeViaProxy.getStoreList(2, true, app).toString());
			assertEquals("[s2]", RalmeViaProxy.getStoreList(2, false, app).toString());
		} finally {
			// device() resets only the other three static fields, so the area map is replaced here
			// by an empty one.
			TestSupport.setStatic(RalmeViaProxy.class, "mMapOfAreas", new HashMap<Integer, AreaData>());
			TestSupport.device();
		}
	}

	@Test
	public void myCatalogsButtonFollowsTheSavedStores() {
		// No saved stores leaves the button disabled. Store 2 alone keeps it disabled, with the
		// text for stores without catalogs. Store 1 enables it with that store's name and opens
		// its catalog. Two stores with catalogs change it to ask for a choice, and a tap then
		// lists those two stores.
		RalmeVia a = home();
		Button mine = catalogs(a);
		assertFalse(mine.isEnabled());
		assertEquals("現在登録されている店舗はありません", mine.getText().toString());

		save(a, 2);
		mine = catalogs(a);
		assertFalse(mine.isEnabled());
		assertEquals("登録されている店舗はチラシがありません", mine.getText().toString());

		save(a, 1);
		mine = catalogs(a);
		assertTrue(mine.isEnabled());
		assertEquals("横浜本店", mine.getText().toString());
		tap(mine);
		assertEquals(TestSupport.server.url() + "/catalog/1.html", shadowOf(web(a)).getLastLoadedUrl());
		assertEquals(View.GONE, shown(a).getView().findViewById(R.id.webview_toolbar).getVisibility());

		save(a, 3);
		mine = catalogs(a);
		assertEquals("店舗を選択する", mine.getText().toString());
		tap(mine);
		assertEquals(2, list(a, R.id.list).getAdapter().getCount());
	}

	@Test
	public void newsListsDatedItemsOpensThemAndReloadsOnPull() throws Exception {
		// Dates are formatted in the default time zone, so the zone is fixed here for the expected
		// text and restored in finally.
		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
		try {
			RalmeVia a = home();
			tap(a.findViewById(R.id.tab_announcements_button));
			ListView news = list(a, R.id.banner_listview);
			TestSupport.waitFor(() -> news.getAdapter().getCount() == 3);
			View row = news.getAdapter().getView(0, null, news);
			assertEquals("年末年始の営業時間のお知らせ", text(row, R.id.banner_textview));
			// The date is shown as year.month.day with dots.
			assertEquals("2026.12.01", text(row, R.id.news_date_textview));

			// Row 0 opens in the app's web view; row 2 first asks, and confirming opens news/1
			// outside the app.
			tapRow(news, 0);
			assertEquals(TestSupport.server.url() + "/news/3.html", shadowOf(web(a)).getLastLoadedUrl());
			a.onBackPressed();
			tapRow(news, 2);
			assertEquals(a.getString(R.string.dialog_message_browser), HomeTest.message(a, "ralmevia").toString());
			yes(((RalmeViaDialogFragment) a.getSupportFragmentManager().findFragmentByTag("ralmevia")).getDialog());
			Intent out = shadowOf(a).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, out.getAction());
			assertEquals(TestSupport.server.url() + "/news/1.html", out.getDataString());

			// SwipeRefreshLayout keeps its listener in a private field; reading it lets the test
			// trigger a refresh without a swipe gesture.
			Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
			listener.setAccessible(true);
			SwipeRefreshLayout pull = shown(a).getView().findViewById(R.id.refresh);
			assertTrue(shown(a) instanceof NewsFragment);
			// An empty answer from the server empties the list; a failed request then shows the
			// network dialog.
			TestSupport.server.setEmpty(true);
			((SwipeRefreshLayout.OnRefreshListener) listener.get(pull)).onRefresh();
			TestSupport.waitFor(() -> news.getCount() == 0);
			TestSupport.server.setDown(true);
			((SwipeRefreshLayout.OnRefreshListener) listener.get(pull)).onRefresh();
			TestSupport.waitFor(() -> a.getSupportFragmentManager().findFragmentByTag("network_dialog") != null);
		} finally {
			TestSupport.server.setDown(false);
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void webShopAsksThenOpensTheShopOutside() {
		// The web shop button asks first, then opens WebShopFragment.SHOP_URL with ACTION_VIEW.
		RalmeVia a = home();
		tap(a.findViewById(R.id.tab_web_shop_button));
		tap(shown(a).getView().findViewById(R.id.shopButton));
		yes(ShadowAlertDialog.getLatestAlertDialog());
		Intent out = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, out.getAction());
		assertEquals(WebShopFragment.SHOP_URL, out.getDataString());
	}
}
