/*
 * Runs the app once on Robolectric against the test server and prints the visible texts of each
 * screen it reaches. The run goes from the first launch, through any dialog shown on it, to the
 * home tab once the first banner image has loaded. Screenshots are written under target/.
 */
package jp.co.ralmevia.pcdepotapp;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import jp.co.ralmevia.pcdepotapp.ui.RalmeVia;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start (README: mvn -B test -Dtest=Start): launches the app on Robolectric, the device here,
 * against the stand-in server, prints what the screen shows and saves target/screen-*.png.
 * Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		// This must come before launch: it starts the server and resets the app's static caches.
		TestSupport.device();
		System.out.println("stand-in server: " + TestSupport.server.url());
		RalmeVia activity = TestSupport.launch().get();
		TestSupport.settle();
		show("first launch", activity, "screen-first-launch");
		// A first launch may open a dialog; dismissing it lets the tap on the home tab reach the
		// activity.
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			show("dialog", dialog.getWindow().getDecorView(), null);
			dialog.dismiss();
		}
		TestSupport.tap(activity.findViewById(R.id.tab_home_button));
		ViewPager pager = activity.findViewById(R.id.view_pager);
		// the first banner's image (LoaderImageView: placeholder, image, spinner) has arrived
		TestSupport.waitFor(() -> pager.getAdapter() != null
				&& ((ViewGroup) pager.findViewById(0)).getChildAt(1).isShown());
		show("home", activity, "screen-home");
	}

	private static void show(String title, RalmeVia activity, String png) throws Exception {
		show(title, activity.getWindow().getDecorView(), png);
	}

	/**
	 * Prints the shown TextView texts joined with " | ". When png is given, it also draws the view
	 * into a bitmap of the view's laid-out size and saves it as PNG.
	 */
	private static void show(String title, View root, String png) throws Exception {
		List<String> texts = new ArrayList<>();
		TestSupport.visibleTexts(root, texts);
		System.out.println("== " + title + ": " + String.join(" | ", texts));
		if (png != null) {
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			try (FileOutputStream out = new FileOutputStream("target/" + png + ".png")) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("   saved target/" + png + ".png");
		}
	}
}
