/*
 * Checks that Splash hands over to RalmeVia and that the home tab shows one pager page and one
 * page-control dot per banner.
 */
package jp.co.ralmevia.pcdepotapp;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import jp.co.ralmevia.pcdepotapp.ui.RalmeVia;
import jp.co.ralmevia.pcdepotapp.ui.home.HomeFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@After
	public void close() {
		TestSupport.close();
	}

	@Test
	public void splashHandsOverToTheHomeTabWithOnePageAndDotPerBanner() {
		Application app = TestSupport.device();
		// A returning user skips the first-run store search, so the launch lands on the home tab.
		TestSupport.returningUser(app);
		RalmeVia activity = TestSupport.launch().get();

		ViewPager pager = activity.findViewById(R.id.view_pager);
		TestSupport.waitFor(() -> pager.getAdapter() != null);
		assertEquals(HomeFragment.class, activity.getSupportFragmentManager()
				.findFragmentById(R.id.fragment_container).getClass());
		// The server answers with three banners; the dot row must match the page count.
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals(3, ((ViewGroup) activity.findViewById(R.id.page_control_layout)).getChildCount());
	}
}
