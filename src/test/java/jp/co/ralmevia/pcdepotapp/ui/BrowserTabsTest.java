/*
 * Checks the tabs that show a web page: each tab loads its own URL. For the repair tab it also
 * checks that the toolbar's back, forward, reload and open-in-browser act on the page, and that
 * tapping the tab again returns to its first URL with no history left.
 */
package jp.co.ralmevia.pcdepotapp.ui;

import static jp.co.ralmevia.pcdepotapp.ui.HomeTest.home;
import static jp.co.ralmevia.pcdepotapp.ui.HomeTest.tab;
import static jp.co.ralmevia.pcdepotapp.TestSupport.tap;
import static jp.co.ralmevia.pcdepotapp.ui.HomeTest.web;
import static jp.co.ralmevia.pcdepotapp.ui.HomeTest.yes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import jp.co.ralmevia.pcdepotapp.R;
import jp.co.ralmevia.pcdepotapp.TestSupport;
import jp.co.ralmevia.pcdepotapp.ui.RalmeVia.Tabs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class BrowserTabsTest {

	@After
	public void close() {
		TestSupport.close();
	}

	/**
	 * The repair tab's top page; the test builds its history entries from this URL.
	 */
	private static final String REPAIR = "http://www.shop-app.example/sp/cl/";

	@Test
	public void browserTabsLoadTheirPage() {
		RalmeVia a = home();
		// Each row holds a tab button id, the tab it should select, and the URL it should load.
		Object[][] cases = {{R.id.tab_assess_button, Tabs.ASSESS, "http://www.shop-app.example/sp/assess/"},
				{R.id.tab_repair_button, Tabs.REPAIR, REPAIR},
				{R.id.tab_recruit_button, Tabs.RECRUIT, "http://www.shop-app.example/sp/recruit/"},
				{R.id.tab_outline_button, Tabs.OUTLINE, "https://www.shop-app.example/co_ir/outline.html"}};
		for (Object[] c : cases) {
			tap(a.findViewById((Integer) c[0]));
			assertEquals(((Tabs) c[1]).ordinal(), tab(a));
			assertEquals(c[2], shadowOf(web(a)).getLastLoadedUrl());
		}
	}

	@Test
	public void toolbarActsOnThePageAndTheTabButtonGoesBackToTheTop() {
		RalmeVia a = home();
		tap(a.findViewById(R.id.tab_repair_button));
		WebView page = web(a);
		ShadowWebView history = shadowOf(page);
		// The test web view loads nothing by itself, so the history is built by hand; the current
		// entry ends up at b.html.
		history.pushEntryToHistory(REPAIR);
		history.pushEntryToHistory(REPAIR + "a.html");
		history.pushEntryToHistory(REPAIR + "b.html");

		tap(a.findViewById(R.id.previous));
		assertEquals(REPAIR + "a.html", page.getUrl());
		tap(a.findViewById(R.id.next));
		assertEquals(REPAIR + "b.html", page.getUrl());
		tap(a.findViewById(R.id.refresh));
		assertEquals(1, history.getReloadInvocations());
		// Opening in the browser asks first; confirming it starts ACTION_VIEW with the page's
		// current URL, which is b.html after the forward step.
		tap(a.findViewById(R.id.open_in_browser));
		yes(ShadowAlertDialog.getLatestAlertDialog());
		Intent out = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, out.getAction());
		assertEquals(REPAIR + "b.html", out.getDataString());

		// Tapping the current tab's button again reloads its top page and clears the history, so
		// back is no longer possible.
		tap(a.findViewById(R.id.tab_repair_button));
		assertEquals(REPAIR, page.getUrl());
		assertFalse(page.canGoBack());
	}
}
