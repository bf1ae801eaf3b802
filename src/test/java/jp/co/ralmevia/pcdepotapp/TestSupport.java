package jp.co.ralmevia.pcdepotapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;

import jp.co.ralmevia.pcdepotapp.ui.ClickEventController;
import jp.co.ralmevia.pcdepotapp.ui.RalmeViaProxy;
import jp.co.ralmevia.pcdepotapp.ui.Splash;
import jp.co.ralmevia.pcdepotapp.util.MyPreferenceManager;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import stubserver.ShopApiServer;

/**
 * The device the app runs on in tests: the stand-in shop server, Play services installed, the
 * runtime permissions granted, and a fresh state of the app's process-wide caches.
 */
public final class TestSupport {

	public static ShopApiServer server;
	private static final List<ActivityController<?>> opened = new java.util.ArrayList<>();

	public static Application device() {
		try {
			server = ShopApiServer.start();
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
		server.setDown(false);
		server.setEmpty(false);
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo gms = new PackageInfo();
		gms.packageName = "com.google.android.gms";
		shadowOf(app.getPackageManager()).installPackage(gms);
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA,
				Manifest.permission.CALL_PHONE);
		// The process outlives a test here: clear what the app keeps in static fields.
		setStatic(ClickEventController.class, "mOldClickTime", 0L);
		for (String cache : new String[] {"mAreaList", "mStoresList", "mNewWifiConfigs", "mNewestDate"}) {
			setStatic(RalmeViaProxy.class, cache, null);
		}
		return app;
	}

	/** A user who has opened the app before (no first-run store search). */
	public static void returningUser(Application app) {
		MyPreferenceManager.getInstance().setValue(app, "first_run", true);
	}

	/** Runs Splash and returns RalmeVia started from the intent Splash hands over. */
	public static ActivityController<jp.co.ralmevia.pcdepotapp.ui.RalmeVia> launch() {
		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		assertTrue(splash.isFinishing());
		Intent next = shadowOf(splash).getNextStartedActivity();
		return open(next);
	}

	/** RalmeVia started with the intent; close() ends it after the test. */
	public static ActivityController<jp.co.ralmevia.pcdepotapp.ui.RalmeVia> open(Intent intent) {
		ActivityController<jp.co.ralmevia.pcdepotapp.ui.RalmeVia> controller =
				Robolectric.buildActivity(jp.co.ralmevia.pcdepotapp.ui.RalmeVia.class, intent).setup();
		opened.add(controller);
		return controller;
	}

	/**
	 * After a test: the app's loader threads deliver and its opened screens are paused and
	 * destroyed (that stops the home banner timer), so nothing reaches the next test.
	 */
	public static void close() {
		settle();
		for (ActivityController<?> controller : opened) {
			try {
				controller.pause().stop().destroy();
			} catch (RuntimeException alreadyEnded) {
				// finished by the test itself
			}
		}
		opened.clear();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds (background loads post back to it). */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.nanoTime() + 10_000_000_000L;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.nanoTime() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Waits until the app's loader threads have ended and delivered their results. */
	public static void settle() {
		waitFor(() -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> t.getName().startsWith("Thread-")));
	}

	/** A tap: past the app's one-second double-tap guard (it reads the real clock), then a click. */
	public static void tap(View view) {
		setStatic(ClickEventController.class, "mOldClickTime", 0L);
		assertTrue(view.performClick());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A tap on a list row, past the double-tap guard. */
	public static void tapRow(android.widget.ListView list, int position) {
		setStatic(ClickEventController.class, "mOldClickTime", 0L);
		shadowOf(list).performItemClick(position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The texts a person sees: every shown TextView (buttons included) below the view. */
	public static void visibleTexts(View view, List<String> out) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				visibleTexts(group.getChildAt(i), out);
			}
		}
	}

	public static void setStatic(Class<?> type, String name, Object value) {
		try {
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, value);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
