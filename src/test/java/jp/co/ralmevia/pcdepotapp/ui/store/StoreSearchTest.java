/*
 * Robolectric tests that drive the store search tab of the RalmeVia activity against the test
 * server run by TestSupport. They cover the store map's markers, camera and filter dialog, the
 * area and store lists, store details, the saved-store (My Depot) list and the registration
 * dialog. Each test starts the activity with TestSupport.launch; most then go through launchOnMap,
 * which waits until marker labels exist. The static helpers find TopFragment and the marker labels
 * inside its map view, and HomeTest.shown gives the fragment now on screen. setUp and resetStatics
 * clear the shared FilterSetting singleton and put TopFragment's static user location back on the
 * default centre, so no test sees the filter or location left by another.
 */
package jp.co.ralmevia.pcdepotapp.ui.store;

import static jp.co.ralmevia.pcdepotapp.ui.HomeTest.shown;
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
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.ralmevia.pcdepotapp.R;
import jp.co.ralmevia.pcdepotapp.TestSupport;
import jp.co.ralmevia.pcdepotapp.datamodel.FilterSetting;
import jp.co.ralmevia.pcdepotapp.ui.RalmeVia;
import jp.co.ralmevia.pcdepotapp.util.MyPreferenceManager;
import jp.co.ralmevia.pcdepotapp.util.PersistData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowViewGroup;

@RunWith(RobolectricTestRunner.class)
public class StoreSearchTest {

	@After
	public void close() {
		TestSupport.close();
	}
	/**
	 * Store names in the order their markers are added to the map; the tests compare whole lists,
	 * so this order matters as much as the names.
	 */
	static final List<String> ALL = Arrays.asList("横浜本店", "横浜クリニック", "川崎駅前店", "川崎サポートセンター", "蒲田スマートライフ店", "大田店");
	private Application app;
	private RalmeVia activity;

	@Before
	public void setUp() {
		app = TestSupport.device();
		// Run before each test as well as after it, so every test starts with no FilterSetting
		// instance and the user at the default centre, whatever ran earlier in the same JVM.
		resetStatics();
	}

	@After
	public void resetStatics() {
		// Clears the static field named instance by reflection, so a filter chosen in one test
		// does not carry into the next.
		TestSupport.setStatic(FilterSetting.class, "instance", null);
		Location home = new Location("passive");
		home.setLatitude(TopFragment.mDefaultCenterLat);
		home.setLongitude(TopFragment.mDefaultCenterLong);
		// The camera assertions that expect the default centre at zoom 11 depend on the user
		// starting exactly here.
		TopFragment.mUserLocation = home;
	}

	/** First run: the app opens on the store search tab; waits for the markers. */
	static RalmeVia launchOnMap(ActivityController<RalmeVia> controller) {
		RalmeVia activity = controller.get();
		// The markers are built only after the store list has loaded from the server, so reading
		// them any earlier would find an empty group.
		TestSupport.waitFor(() -> markers(activity).getChildCount() > 0);
		return activity;
	}

	static TopFragment top(RalmeVia activity) {
		// Relies on TopFragment being the first fragment in the activity's manager; fragments
		// pushed later (lists, details) come after it.
		return (TopFragment) activity.getSupportFragmentManager().getFragments().get(0);
	}

	static ViewGroup markers(RalmeVia activity) {
		ViewGroup map = (ViewGroup) top(activity).mMapFragment.getView();
		// The labels are read from the first child of the first child of the map fragment's view,
		// which ties this helper to the view tree of the map used in these tests.
		return (ViewGroup) ((ViewGroup) map.getChildAt(0)).getChildAt(0);
	}

	static List<String> texts(ViewGroup group) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < group.getChildCount(); i++) {
			// Each child must be a TextView, or the cast throws ClassCastException.
			names.add(((TextView) group.getChildAt(i)).getText().toString());
		}
		return names;
	}

	/** Taps the store's marker label (its info window) and returns the details shown. */
	static StoreDetailsFragment openStore(RalmeVia activity, String name) {
		// A name that is not among the labels gives index -1, for which getChildAt returns null.
		TestSupport.tap(markers(activity).getChildAt(texts(markers(activity)).indexOf(name)));
		// The cast fails if tapping the label did not put a StoreDetailsFragment on screen.
		return (StoreDetailsFragment) shown(activity);
	}

	static List<String> visible(Fragment fragment) {
		List<String> texts = new ArrayList<>();
		TestSupport.visibleTexts(fragment.getView(), texts);
		return texts;
	}

	static List<String> items(ListView list) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// The item's toString is taken as the shown name, for both area and store rows.
			names.add(list.getAdapter().getItem(i).toString());
		}
		return names;
	}

	/**
	 * The GoogleMap is read as soon as getMapAsync returns, so this relies on the callback running
	 * synchronously; otherwise map[0] would still be null.
	 */
	private GoogleMap map() {
		GoogleMap[] map = new GoogleMap[1];
		top(activity).mMapFragment.getMapAsync(m -> map[0] = m);
		return map[0];
	}

	private void assertCamera(double lat, double lng, float zoom) {
		assertEquals(lat, map().getCameraPosition().target.latitude, 1e-9);
		assertEquals(lng, map().getCameraPosition().target.longitude, 1e-9);
		// Latitude and longitude must match within 1e-9 degrees, but the zoom must match exactly.
		assertEquals(zoom, map().getCameraPosition().zoom, 0f);
	}

	private void chooseFilter(View button, int choice) {
		TestSupport.tap(button);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The FilterSetting constant is used as the row index in the dialog, so the constants must
		// match the order of the dialog's items.
		shadowOf(dialog).clickOnItem(choice);
		shadowOf(Looper.getMainLooper()).idle();
		// Choosing an item must also close the dialog.
		assertFalse(dialog.isShowing());
	}

	private void feedLocation(double lat, double lng) {
		Location fix = new Location("gps");
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		fix.setTime(System.currentTimeMillis());
		// Hands the fix to the location listeners registered with the shadow LocationManager;
		// idling the main looper then runs whatever the app posts in response.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private int icon(View marker) {
		// Index 0 of the compound drawables is the left one; its creating resource id is compared
		// with R.drawable ids.
		return shadowOf(((TextView) marker).getCompoundDrawables()[0]).getCreatedFromResId();
	}

	@Test
	public void mapShowsAMarkerPerStoreZoomsAroundTheUserAndOpensDetails() {
		ActivityController<RalmeVia> controller = TestSupport.launch();
		activity = launchOnMap(controller);
		ViewGroup markers = markers(activity);
		assertEquals(ALL, texts(markers));
		// Icons in ALL order: the two shops get store_marker, the clinic and the support centre
		// clinic_marker, and the two smart-life stores smartlife_marker.
		int[] icons = {R.drawable.store_marker, R.drawable.clinic_marker, R.drawable.smartlife_marker,
				R.drawable.clinic_marker, R.drawable.smartlife_marker, R.drawable.store_marker};
		for (int i = 0; i < icons.length; i++) {
			assertEquals(ALL.get(i), icons[i], icon(markers.getChildAt(i)));
		}
		// The three nearest stores (up to ~10 km) fit the 320 px wide screen at zoom 11.
		assertCamera(TopFragment.mDefaultCenterLat, TopFragment.mDefaultCenterLong, 11);

		feedLocation(35.56, 139.71);
		// The first fix moves the camera onto the user at zoom 12.
		assertCamera(35.56, 139.71, 12);
		feedLocation(35.60, 139.80);
		// A second fix at 35.60, 139.80 leaves the camera at 35.56, 139.71, so only the first fix
		// re-centres the map.
		assertCamera(35.56, 139.71, 12);

		controller.recreate();
		activity = launchOnMap(controller);
		// Recreation must not add a second map fragment under TopFragment.
		assertEquals("one map after recreation", 1, top(activity).getChildFragmentManager().getFragments().size());
		StoreDetailsFragment details = openStore(activity, "川崎駅前店");
		assertTrue(visible(details).contains("川崎駅前店"));
	}

	@Test
	public void filterChoicesChangeMarkersAndAreasAndTheCurrentChoiceChangesNothing() {
		activity = launchOnMap(TestSupport.launch());
		View filter = activity.findViewById(R.id.showFilter);
		ListView areas = activity.findViewById(R.id.areaList);
		chooseFilter(filter, FilterSetting.SHOW_SHOPS);
		assertEquals(Arrays.asList("横浜本店", "大田店"), texts(markers(activity)));
		// The area list holds only the areas of the stores left by the filter, in the order 横浜市,
		// 川崎市, 東京都; for example, SHOW_SHOPS keeps 横浜本店 and 大田店, so 横浜市 and 東京都 remain.
		assertEquals(Arrays.asList("横浜市", "東京都"), items(areas));
		chooseFilter(filter, FilterSetting.SHOW_SMART_LIFE);
		assertEquals(Arrays.asList("川崎駅前店", "蒲田スマートライフ店"), texts(markers(activity)));
		assertEquals(Arrays.asList("川崎市", "東京都"), items(areas));
		chooseFilter(filter, FilterSetting.SHOW_KS_OR_CLINICS);
		assertEquals(Arrays.asList("横浜クリニック", "川崎サポートセンター"), texts(markers(activity)));
		assertEquals(Arrays.asList("横浜市", "川崎市"), items(areas));
		chooseFilter(filter, FilterSetting.SHOW_ALL);
		assertEquals(ALL, texts(markers(activity)));
		assertEquals(Arrays.asList("横浜市", "川崎市", "東京都"), items(areas));
		FilterSetting.getInstance().setValue(FilterSetting.SHOW_KS_OR_CLINICS);
		// Changing the setting directly and then calling filterSettingChanged must redraw the
		// markers just as the dialog does.
		top(activity).filterSettingChanged();
		assertEquals(Arrays.asList("横浜クリニック", "川崎サポートセンター"), texts(markers(activity)));
		chooseFilter(filter, FilterSetting.SHOW_ALL);

		View first = markers(activity).getChildAt(0);
		map().animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(1, 2), 3));
		// Choosing SHOW_ALL while it is already in effect must keep the same marker view and leave
		// the camera where animateCamera put it, at 1, 2 and zoom 3.
		chooseFilter(filter, FilterSetting.SHOW_ALL);
		assertSame(first, markers(activity).getChildAt(0));
		assertCamera(1, 2, 3);
	}

	@Test
	public void fewerThanFiveStoresKeepTheCameraAndWithNoStoreWithin100KmTheWholeMapShows() {
		activity = launchOnMap(TestSupport.launch());
		View filter = activity.findViewById(R.id.showFilter);
		chooseFilter(filter, FilterSetting.SHOW_SHOPS);
		feedLocation(34.69, 135.50);
		// Only the two shops remain, so a fix in 34.69, 135.50 leaves the camera on the default
		// centre at zoom 11.
		assertCamera(TopFragment.mDefaultCenterLat, TopFragment.mDefaultCenterLong, 11);
		chooseFilter(filter, FilterSetting.SHOW_ALL);
		// With all six stores shown, the camera moves to the fix but zooms out to 1, since no
		// store is within 100 km of it.
		assertCamera(34.69, 135.50, 1);
	}

	@Test
	public void aFailedLoadShowsTheNetworkDialogAndTheNextVisitLoadsAgain() {
		// The launch happens while the server is down, so the store load fails.
		TestSupport.server.setDown(true);
		ActivityController<RalmeVia> controller = TestSupport.launch();
		activity = controller.get();
		FragmentManager fm = activity.getSupportFragmentManager();
		TestSupport.waitFor(() -> fm.findFragmentByTag("network_dialog") != null);
		DialogFragment dialog = (DialogFragment) fm.findFragmentByTag("network_dialog");
		assertEquals(app.getString(R.string.dialog_message_server_error),
				((TextView) dialog.getDialog().findViewById(android.R.id.message)).getText().toString());
		// After the failed load the map has no markers.
		assertEquals(0, markers(activity).getChildCount());

		TestSupport.server.setDown(false);
		// Pause and resume count as the next visit, and it must load again now that the server is
		// back.
		controller.pause().resume();
		TestSupport.waitFor(() -> markers(activity).getChildCount() == ALL.size());
	}

	@Test
	public void areaListOpensTheAreasStoresWithTheirOwnFilterAndThenDetails() {
		activity = launchOnMap(TestSupport.launch());
		TestSupport.tap(activity.findViewById(R.id.showAreas));
		ListView areas = activity.findViewById(R.id.areaList);
		assertTrue(areas.isShown());
		// Row 1 is 川崎市 in the full area order.
		TestSupport.tapRow(areas, 1);

		StoreListFragment list = (StoreListFragment) shown(activity);
		assertTrue(visible(list).contains("川崎市"));
		ListView stores = list.getView().findViewById(R.id.list);
		assertEquals(Arrays.asList("川崎駅前店", "川崎サポートセンター"), items(stores));
		// The store list's own filter button narrows its rows: of the two Kawasaki stores, only
		// 川崎サポートセンター passes SHOW_KS_OR_CLINICS.
		chooseFilter(list.getView().findViewById(R.id.rightButton), FilterSetting.SHOW_KS_OR_CLINICS);
		assertEquals(Arrays.asList("川崎サポートセンター"), items(stores));

		TestSupport.tapRow(stores, 0);
		assertTrue(visible(shown(activity)).contains("川崎サポートセンター"));
	}

	@Test
	public void savedStoreIsListedOpensItsDetailsAndCanBeRemoved() {
		activity = launchOnMap(TestSupport.launch());
		StoreDetailsFragment details = openStore(activity, "横浜本店");
		View add = details.getView().findViewById(R.id.addToMyDepot);
		View remove = details.getView().findViewById(R.id.removeFromMyDepot);
		TestSupport.tap(add);
		assertFalse(add.isEnabled());
		assertTrue(remove.isShown());
		// 横浜本店 is saved under store id 1.
		assertTrue(new PersistData(app).isStoreInMyDepot(1));

		activity.onBackPressed();
		// Idling lets the pop back to the map finish before the My Depot button is tapped.
		shadowOf(Looper.getMainLooper()).idle();
		TestSupport.tap(activity.findViewById(R.id.showMyDepot));
		ViewGroup rows = activity.findViewById(R.id.my_stores_container);
		assertEquals(1, rows.getChildCount());
		View row = rows.getChildAt(0);
		assertEquals("横浜本店", ((TextView) row.findViewById(R.id.storeName)).getText().toString());
		assertTrue(row.findViewById(R.id.typeShop).isShown());
		assertFalse(row.findViewById(R.id.typeSmartLife).isShown());
		// The store picture is the second child of the thumbnail group; it loads asynchronously,
		// so the test waits until it is shown with a drawable.
		ImageView picture = (ImageView) ((ViewGroup) row.findViewById(R.id.storeThumb)).getChildAt(1);
		TestSupport.waitFor(() -> picture.isShown() && picture.getDrawable() != null);

		TestSupport.tap(row.findViewById(R.id.showStoreDetails));
		details = (StoreDetailsFragment) shown(activity);
		assertTrue(visible(details).contains("横浜本店"));
		add = details.getView().findViewById(R.id.addToMyDepot);
		remove = details.getView().findViewById(R.id.removeFromMyDepot);
		assertFalse(add.isEnabled());
		TestSupport.tap(remove);
		// Removal asks for confirmation, and only the positive button removes the store.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(new PersistData(app).isStoreInMyDepot(1));
		assertTrue(add.isEnabled());
		assertFalse(remove.isShown());
	}

	@Test
	public void savedStoreRecordIsRefreshedFromTheServerOnTheNextLoad() {
		// Saves a stale record for store 6 (大田店) with an old name and no address.
		new PersistData(app).addStoreToMyDepot("{\"store_id\":6,\"name\":\"旧店名\",\"area_id\":3}", 6);
		activity = launchOnMap(TestSupport.launch());
		List<String> names = new ArrayList<>();
		new PersistData(app).getMyDepotStores(false).forEach(s -> names.add(s.name + "/" + s.address));
		// After the load, the saved record carries the server's name and address.
		assertEquals(Arrays.asList("大田店/東京都大田区南六郷6-6-6"), names);
	}

	@Test
	public void registerDialogShowsOnTheFirstVisitThenEverySixthUnlessAStoreIsSavedOrItIsOff() {
		ActivityController<RalmeVia> controller = TestSupport.launch();
		activity = launchOnMap(controller);
		FragmentManager fm = activity.getSupportFragmentManager();
		List<Boolean> shown = new ArrayList<>();
		// Visits 1 to 13: the dialog tagged "ralmevia" must appear on visits 1, 7 and 13, that is,
		// on the first visit and then on every sixth.
		for (int visit = 1; visit <= 13; visit++) {
			if (visit > 1) {
				controller.pause().resume();
				shadowOf(Looper.getMainLooper()).idle();
			}
			DialogFragment dialog = (DialogFragment) fm.findFragmentByTag("ralmevia");
			shown.add(dialog != null);
			if (dialog != null) {
				// Each dialog is dismissed, so its tag is free before the next visit is checked.
				dialog.dismiss();
				shadowOf(Looper.getMainLooper()).idle();
			}
		}
		assertEquals(Arrays.asList(true, false, false, false, false, false, true,
				false, false, false, false, false, true), shown);

		// Fixes the run_count preference at 5 before the last three visits, so their outcome
		// depends on the saved store and on dialog_enabled rather than on where the loop left the
		// counter.
		MyPreferenceManager.getInstance().setValue(app, "run_count", 5);
		new PersistData(app).addStoreToMyDepot("{\"store_id\":1}", 1);
		controller.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(fm.findFragmentByTag("ralmevia"));
		new PersistData(app).removeStoreFromMyDepot(1);
		MyPreferenceManager.getInstance().setValue(app, "dialog_enabled", false);
		controller.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(fm.findFragmentByTag("ralmevia"));
		MyPreferenceManager.getInstance().setValue(app, "dialog_enabled", true);
		controller.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(fm.findFragmentByTag("ralmevia"));
	}

	/** The platform's tab host: Robolectric's stand-in reports a change even for the shown tab. */
	@Implements(TabHost.class)
	public static class PlatformTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class PlatformTabSpec {
	}

	@Test
	@Config(shadows = {PlatformTabHost.class, PlatformTabSpec.class})
	public void storeTabReselectGoesBackToTheMapOrZoomsAgainAndAddMoreShowsTheAreas() {
		activity = launchOnMap(TestSupport.launch());
		View tab = activity.findViewById(R.id.tab_shop_search_button);
		TestSupport.tap(activity.findViewById(R.id.showAreas));
		TestSupport.tapRow(activity.findViewById(R.id.areaList), 0);
		TestSupport.tapRow(((StoreListFragment) shown(activity)).getView().findViewById(R.id.list), 0);
		// The area row and then the store row each push one back stack entry.
		assertEquals(2, activity.getSupportFragmentManager().getBackStackEntryCount());

		TestSupport.tap(tab);
		// Tapping the store tab while it is already selected pops the whole back stack back to the
		// map.
		assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
		assertTrue(shown(activity) instanceof TopFragment);
		assertTrue(activity.findViewById(R.id.mapContainer).isShown());

		map().animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(1, 2), 3));
		TestSupport.tap(tab);
		// A second tap while the map is on screen zooms back to the default centre at zoom 11.
		assertCamera(TopFragment.mDefaultCenterLat, TopFragment.mDefaultCenterLong, 11);

		TestSupport.tap(activity.findViewById(R.id.showMyDepot));
		TestSupport.tap(activity.findViewById(R.id.addMoreButton));
		// The My Depot tab's add-more button opens the store tab's area list.
		assertTrue(activity.findViewById(R.id.areaList).isShown());
	}
}
