/*
 * Robolectric tests of the RalmeVia home screen. They cover the looping banner pager with its page
 * dots and links, banner image loading, the server error dialog, home buttons that switch tabs,
 * links and notification extras that select a tab, back handling, and the launch-count rating
 * dialog. Most tests start from home(). The static helpers read back the current tab, the fragment
 * in the container, the browser's WebView and dialog messages, and StoreDetailsTest reuses
 * shown(). The @After hook brings the server back up and closes the launched activity, so a down
 * server doesn't carry into the next test.
 */
package jp.co.ralmevia.pcdepotapp.ui;

import static jp.co.ralmevia.pcdepotapp.TestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTabHost;
import androidx.viewpager.widget.ViewPager;

import com.fedorvlasov.lazylist.LoaderImageView;

import jp.co.ralmevia.pcdepotapp.R;
import jp.co.ralmevia.pcdepotapp.TestSupport;
import jp.co.ralmevia.pcdepotapp.ui.RalmeVia.Tabs;
import jp.co.ralmevia.pcdepotapp.ui.home.HomeFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	/**
	 * Sets the returning-user state on the test device before launching, so RalmeVia starts with
	 * it already in place; get() returns the launched activity.
	 */
	static RalmeVia home() {
		TestSupport.returningUser(TestSupport.device());
		return TestSupport.launch().get();
	}

	/**
	 * Index of the selected tab in the tab host, which the tests compare with Tabs ordinals.
	 */
	public static int tab(RalmeVia a) {
		return ((FragmentTabHost) a.findViewById(android.R.id.tabhost)).getCurrentTab();
	}

	/**
	 * Public because StoreDetailsTest imports it to find whichever fragment currently fills the
	 * container.
	 */
	public static Fragment shown(RalmeVia a) {
		return a.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
	}

	/**
	 * Fails unless the container holds a BrowserFragment, then returns its WebView so callers can
	 * read the last loaded URL.
	 */
	static WebView web(RalmeVia a) {
		assertTrue(shown(a) instanceof BrowserFragment);
		return shown(a).getView().findViewById(R.id.webView);
	}

	/**
	 * The click only posts work to the main looper; idling it runs that work before the caller
	 * asserts.
	 */
	static void yes(Dialog dialog) {
		((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static CharSequence message(RalmeVia a, String tag) {
		Fragment f = a.getSupportFragmentManager().findFragmentByTag(tag);
		// Names the tag in the failure message when no fragment was added under it.
		assertNotNull(tag, f);
		return shadowOf((AlertDialog) ((DialogFragment) f).getDialog()).getMessage();
	}

	static ViewPager banners(RalmeVia a) {
		ViewPager pager = a.findViewById(R.id.view_pager);
		// Waits until the adapter is set, because callers read its count and page views straight
		// afterwards.
		TestSupport.waitFor(() -> pager.getAdapter() != null);
		return pager;
	}

	private static int dot(RalmeVia a, int i) {
		ViewGroup dots = a.findViewById(R.id.page_control_layout);
		// A dot's state is read from the drawable resource the ImageView was created from, which
		// Robolectric's drawable shadow records.
		return shadowOf(((ImageView) dots.getChildAt(i)).getDrawable()).getCreatedFromResId();
	}

	@After
	public void serverUp() {
		// Restores the server that serverDownShowsTheServerErrorDialog took down, before closing
		// the activity.
		TestSupport.server.setDown(false);
		TestSupport.close();
	}

	@Test
	public void bannersLoopWithTheirDotAndOpenTheirLink() {
		RalmeVia a = home();
		ViewPager pager = banners(a);
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals(R.drawable.banner_control_dot_active, dot(a, 0));
		pager.setCurrentItem(1);
		assertEquals(R.drawable.banner_control_dot, dot(a, 0));
		assertEquals(R.drawable.banner_control_dot_active, dot(a, 1));
		// From the last page (2), asking for item 3 must wrap to page 0, with the first dot active
		// again and the third inactive.
		pager.setCurrentItem(2);
		pager.setCurrentItem(pager.getCurrentItem() + 1);
		assertEquals(0, pager.getCurrentItem());
		assertEquals(R.drawable.banner_control_dot_active, dot(a, 0));
		assertEquals(R.drawable.banner_control_dot, dot(a, 2));

		// Page views carry their position as id, so id 1 is the second banner, whose link is
		// /campaign/2.html.
		tap(pager.findViewById(1));
		assertEquals(TestSupport.server.url() + "/campaign/2.html", shadowOf(web(a)).getLastLoadedUrl());
	}

	@Test
	public void bannerImageShowsAndAFailedImageKeepsThePlaceholder() {
		RalmeVia a = home();
		ViewGroup banner = banners(a).findViewById(0);
		// Child 2 is hidden once loading ends; on success child 1 shows the image and child 0, the
		// placeholder, goes invisible.
		TestSupport.waitFor(() -> banner.getChildAt(2).getVisibility() == View.GONE);
		assertEquals(View.VISIBLE, banner.getChildAt(1).getVisibility());
		assertNotNull(((ImageView) banner.getChildAt(1)).getDrawable());
		assertEquals(View.INVISIBLE, banner.getChildAt(0).getVisibility());

		// A standalone loader for an image the server lacks: once loading ends the placeholder
		// stays visible and the image view invisible.
		ViewGroup missing = new LoaderImageView(a, TestSupport.server.url() + "/images/none.png");
		TestSupport.waitFor(() -> missing.getChildAt(2).getVisibility() == View.GONE);
		assertEquals(View.VISIBLE, missing.getChildAt(0).getVisibility());
		assertEquals(View.INVISIBLE, missing.getChildAt(1).getVisibility());
	}

	@Test
	public void serverDownShowsTheServerErrorDialog() {
		TestSupport.returningUser(TestSupport.device());
		// The server is taken down before launch, so the first request fails and the dialog tagged
		// network_dialog appears later, hence the wait.
		TestSupport.server.setDown(true);
		RalmeVia a = TestSupport.launch().get();
		TestSupport.waitFor(() -> a.getSupportFragmentManager().findFragmentByTag("network_dialog") != null);
		assertEquals(a.getString(R.string.dialog_message_server_error), message(a, "network_dialog").toString());
	}

	@Test
	public void homeButtonsSwitchTabsOrOpenTheQrReader() {
		RalmeVia a = home();
		// Each pair is a home button id and the tab ordinal it must select; going back to home
		// before each tap makes every button start from the home fragment.
		int[][] cases = {{R.id.button_buyback, Tabs.ASSESS.ordinal()}, {R.id.button_net_shop, Tabs.WEB_SHOP.ordinal()},
				{R.id.button_new_catalog, Tabs.CATALOG.ordinal()}, {R.id.button_news, Tabs.NEWS.ordinal()},
				{R.id.button_outline, Tabs.OUTLINE.ordinal()}, {R.id.button_recruit, Tabs.RECRUIT.ordinal()},
				{R.id.button_repair, Tabs.REPAIR.ordinal()}, {R.id.button_search_store, Tabs.SHOP_SEARCH.ordinal()}};
		for (int[] c : cases) {
			tap(a.findViewById(R.id.tab_home_button));
			assertTrue(shown(a) instanceof HomeFragment);
			tap(a.findViewById(c[0]));
			// The button's resource entry name labels any failure.
			assertEquals(a.getResources().getResourceEntryName(c[0]), c[1], tab(a));
		}
		tap(a.findViewById(R.id.tab_home_button));
		// The QR button starts QRReaderActivity for a result (request code 1234) rather than
		// switching tab.
		tap(a.findViewById(R.id.button_qr_code));
		org.robolectric.shadows.ShadowActivity.IntentForResult qr = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(QRReaderActivity.class.getName(), qr.intent.getComponent().getClassName());
		assertEquals(1234, qr.requestCode);
	}

	@Test
	public void linksAndNotificationsSelectTheirTab() {
		TestSupport.returningUser(TestSupport.device());
		String[] hosts = {"flier", "mydepot", "netshop", "news"};
		Tabs[] tabs = {Tabs.CATALOG, Tabs.HOME, Tabs.WEB_SHOP, Tabs.NEWS};
		for (int i = 0; i < hosts.length; i++) {
			Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("pcdepotapp://" + hosts[i]));
			assertEquals(hosts[i], tabs[i].ordinal(), tab(TestSupport.open(link).get()));
		}
		// Notifications name their target in a "type" extra; a second one sent through newIntent
		// to the paused activity must switch the tab too.
		ActivityController<RalmeVia> c = TestSupport.open(new Intent().putExtra("type", "news"));
		assertEquals(Tabs.NEWS.ordinal(), tab(c.get()));
		c.pause().newIntent(new Intent().putExtra("type", "catalog")).resume();
		assertEquals(Tabs.CATALOG.ordinal(), tab(c.get()));
	}

	@Test
	public void backPopsThenGoesHomeThenAsksBeforeClosing() {
		RalmeVia a = home();
		tap(banners(a).findViewById(0));
		web(a);
		// Back first pops the browser opened from a banner and returns to the home fragment.
		a.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shown(a) instanceof HomeFragment);

		tap(a.findViewById(R.id.tab_announcements_button));
		a.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Tabs.HOME.ordinal(), tab(a));

		// On home, back only asks; the activity is finishing only after the positive answer.
		a.onBackPressed();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.dialog_message_application_finish), shadowOf(ask).getMessage().toString());
		assertFalse(a.isFinishing());
		yes(ask);
		assertTrue(a.isFinishing());
	}

	/**
	 * Returns the showing dialog that contains a view with the rate label, or null when no rating
	 * dialog is up.
	 */
	private static Dialog rater() {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing() && button(d.getWindow().getDecorView(), "評価する") != null) {
				return d;
			}
		}
		return null;
	}

	/**
	 * Depth-first search of the view tree for a TextView, buttons included, whose text equals the
	 * label; returns the first match or null.
	 */
	private static View button(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = button(((ViewGroup) v).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static RalmeVia launchWithCount(SharedPreferences prefs, long launches) {
		// Written with commit, which is synchronous, so the launch right after reads the new
		// count; open(null) launches without an intent.
		prefs.edit().putLong("LaunchCount", launches).commit();
		return TestSupport.open(null).get();
	}

	@Test
	public void rateDialogFromTheTenthLaunchLaterNoAndRate() {
		Application app = TestSupport.device();
		TestSupport.returningUser(app);
		SharedPreferences prefs = app.getSharedPreferences("appRater", 0);
		// A stored count of 8 shows nothing and 9 shows the dialog, which matches the tenth launch
		// being the first to ask.
		launchWithCount(prefs, 8);
		assertNull(rater());
		launchWithCount(prefs, 9);
		Dialog d = rater();
		tap(button(d.getWindow().getDecorView(), "後で見る"));
		assertFalse(d.isShowing());
		TestSupport.open(null);
		assertNull(rater());
		// Choosing later resets the count: the following launch leaves it at 1.
		assertEquals(1, prefs.getLong("LaunchCount", 0));

		launchWithCount(prefs, 9);
		// Choosing no sets dontShowAgain, so even a count of 20 shows nothing until the flag is
		// cleared below.
		tap(button(rater().getWindow().getDecorView(), "いいえ"));
		launchWithCount(prefs, 20);
		assertNull(rater());

		prefs.edit().putBoolean("dontShowAgain", false).commit();
		RalmeVia a = launchWithCount(prefs, 9);
		tap(button(rater().getWindow().getDecorView(), "評価する"));
		// Rate opens the app's store page and finishes the activity.
		assertEquals(Uri.parse("market://details?id=jp.co.ralmevia.pcdepotapp"), shadowOf(a).getNextStartedActivity().getData());
		assertTrue(a.isFinishing());
	}
}
