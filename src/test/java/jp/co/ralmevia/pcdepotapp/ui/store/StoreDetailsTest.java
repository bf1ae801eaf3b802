/*
 * Robolectric tests of StoreDetailsFragment inside RalmeVia, reached through StoreSearchTest's
 * launchOnMap and openStore. They check that each field of a store is shown and that its buttons
 * and links open a map, a route, mail, browser pages, a phone call after confirmation, or a
 * voice-call app or its install page. find() searches whichever fragment currently fills the
 * container, so it follows the screen as tests move between details and browser. The last test
 * checks that empty fields and a device without telephony hide their views.
 */
package jp.co.ralmevia.pcdepotapp.ui.store;

import static jp.co.ralmevia.pcdepotapp.ui.store.StoreSearchTest.launchOnMap;
import static jp.co.ralmevia.pcdepotapp.ui.store.StoreSearchTest.openStore;
import static jp.co.ralmevia.pcdepotapp.ui.HomeTest.shown;
import static jp.co.ralmevia.pcdepotapp.ui.store.StoreSearchTest.visible;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.util.Arrays;
import java.util.List;

import jp.co.ralmevia.pcdepotapp.R;
import jp.co.ralmevia.pcdepotapp.TestSupport;
import jp.co.ralmevia.pcdepotapp.ui.BrowserFragment;
import jp.co.ralmevia.pcdepotapp.ui.ClickEventController;
import jp.co.ralmevia.pcdepotapp.ui.RalmeVia;
import jp.co.ralmevia.pcdepotapp.util.PersistData;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StoreDetailsTest {

	@After
	public void close() {
		TestSupport.close();
	}
	private Application app;
	private RalmeVia activity;
	private String server;

	@Before
	public void setUp() {
		app = TestSupport.device();
		server = TestSupport.server.url();
	}

	private View find(int id) {
		return shown(activity).getView().findViewById(id);
	}

	private Intent started() {
		return shadowOf(activity).getNextStartedActivity();
	}

	/** Checks the browser shows the URL, then goes back to the details. */
	private void assertBrowserOpens(String url) {
		BrowserFragment browser = (BrowserFragment) shown(activity);
		assertEquals(url, shadowOf((WebView) browser.getView().findViewById(R.id.webView)).getLastLoadedUrl());
		activity.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void clickLink(int container) {
		TextView text = (TextView) ((ViewGroup) find(container)).getChildAt(0);
		ClickableSpan[] spans = ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class);
		// ClickEventController's static mOldClickTime is reset to 0 before each call, so no
		// earlier click's time carries over; the first ClickableSpan is then invoked directly.
		TestSupport.setStatic(ClickEventController.class, "mOldClickTime", 0L);
		spans[0].onClick(text);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void answerYes() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void detailsShowEveryFieldAndOpenMapRouteMailWebCatalogAndLinks() {
		activity = launchOnMap(TestSupport.launch());
		openStore(activity, "横浜本店");
		List<String> texts = visible(shown(activity));
		// Compares visible texts rather than single views; the full list is the failure message.
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("横浜本店", "神奈川県横浜市西区1-1-1",
				"10:00～21:00", "年中無休", "045-000-0001", "045-000-0002", server + "/stores/1.html",
				"年末の営業時間が変わります。詳しくはこちらをご覧ください。", "販売スタッフを募集しています。採用ページからご応募ください。\n\n採用ページ",
				"駐車場あり", "修理受付", "今週のチラシ（12月1日～12月7日）")));

		TestSupport.tap(find(R.id.showMap));
		// Map and route intents carry the store's coordinates as the q and daddr parameters.
		assertEquals("http://maps.google.com/maps?q=35.4601,139.6242", started().getDataString());
		TestSupport.tap(find(R.id.showRoute));
		assertEquals("http://maps.google.com/maps?daddr=35.4601,139.6242", started().getDataString());
		TestSupport.tap(find(R.id.sendMail));
		// The started intent wraps the mail intent in EXTRA_INTENT, which must be ACTION_SEND to
		// the store's address.
		Intent mail = started().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals(Arrays.asList("yokohama@shop.example"), Arrays.asList(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));

		TestSupport.tap(find(R.id.webAddress));
		assertBrowserOpens(server + "/stores/1.html");
		TestSupport.tap(find(R.id.openCatalog));
		// The catalog opens with the browser toolbar hidden.
		assertFalse(shown(activity).getView().findViewById(R.id.webview_toolbar).isShown());
		assertBrowserOpens(server + "/catalog/1.html");
		clickLink(R.id.informationDetail);
		assertBrowserOpens(server + "/info/1.html");
		clickLink(R.id.recruitmentDetail);
		assertBrowserOpens(server + "/recruit/1.html");
		assertTrue(shown(activity) instanceof StoreDetailsFragment);
	}

	@Test
	public void phoneAsksThenCallsOrExplainsThePermissionAndSkypeCallsOrOffersTheInstall() {
		// Telephony is turned on so the call button is offered.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		activity = launchOnMap(TestSupport.launch());
		openStore(activity, "横浜本店");
		TestSupport.tap(find(R.id.phoneCall));
		answerYes();
		Intent call = started();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:045-000-0001", call.getDataString());

		// With CALL_PHONE denied, answering yes starts nothing, and a dialog tagged ralmevia
		// explains the permission setting.
		shadowOf(app).denyPermissions(Manifest.permission.CALL_PHONE);
		TestSupport.tap(find(R.id.phoneCall));
		answerYes();
		assertNull(started());
		DialogFragment notice = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ralmevia");
		assertEquals(app.getString(R.string.dialog_message_call_phone_permission_setting),
				((TextView) notice.getDialog().findViewById(android.R.id.message)).getText().toString());

		// Without the voice-call package installed, yes opens its install page; once it is
		// installed, the same tap opens the store's own call URI.
		TestSupport.tap(find(R.id.skypeCall));
		answerYes();
		assertEquals("https://play.google.com/store/apps/details?id=com.skype.raider", started().getDataString());
		PackageInfo skype = new PackageInfo();
		skype.packageName = "com.skype.raider";
		shadowOf(app.getPackageManager()).installPackage(skype);
		TestSupport.tap(find(R.id.skypeCall));
		answerYes();
		assertEquals("skype:yokohama.honten", started().getDataString());
	}

	@Test
	public void emptyFieldsAreHiddenAndNoTelephonyHidesTheCallButton() {
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, false);
		// Stores a store with id 99 and every text field empty in the saved-store list, to be
		// opened from that list later.
		new PersistData(app).addStoreToMyDepot("{\"store_id\":99,\"name\":\"空の店\",\"area_id\":1,"
				+ "\"type_store\":false,\"type_clinic\":false,\"type_ks\":false,\"type_smartlife\":false,"
				+ "\"store_hours\":\"\",\"holidays\":\"\",\"telephone\":\"\",\"skype\":\"\",\"fax\":\"\",\"address\":\"\","
				+ "\"picture_url\":\"\",\"catalog_url\":\"\",\"catalog_info\":\"\",\"email\":\"\",\"web\":\"\"}", 99);
		activity = launchOnMap(TestSupport.launch());
		openStore(activity, "横浜クリニック");
		// Without telephony the telephone number stays visible while the call button is hidden.
		assertTrue(find(R.id.telephoneNumberContainer).isShown());
		assertFalse(find(R.id.phoneCall).isShown());
		for (int id : new int[] {R.id.holidayInfoContainer, R.id.skypeCall, R.id.faxNumberContainer,
				R.id.webAddressContainer, R.id.catalogInfoContainer, R.id.sendMail, R.id.informationContainer,
				R.id.recruitmentContainer, R.id.typeShop}) {
			assertFalse(find(id).isShown());
		}
		assertTrue(find(R.id.typeClinic).isShown());

		activity.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		// Opening the empty store from the saved list hides even the address, hours and telephone
		// containers.
		TestSupport.tap(activity.findViewById(R.id.showMyDepot));
		TestSupport.tap(activity.findViewById(R.id.showStoreDetails));
		assertTrue(visible(shown(activity)).contains("空の店"));
		for (int id : new int[] {R.id.storeAddressContainer, R.id.storeHoursContainer, R.id.telephoneNumberContainer}) {
			assertFalse(find(id).isShown());
		}
	}
}
