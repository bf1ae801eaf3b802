/*
 * Drives the app's push flow against the test server, with GCM faked by broadcasts and by starting
 * the service by hand. It covers registration and its failure, unregistration, and a notification
 * whose tap opens the tab named by the message type. Each test starts from TestSupport.device()
 * with the push settings cleared.
 */
package jp.co.ralmevia.pcdepotapp.c2dm;

import static jp.co.ralmevia.pcdepotapp.ui.HomeTest.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import jp.co.ralmevia.pcdepotapp.R;
import jp.co.ralmevia.pcdepotapp.TestSupport;
import jp.co.ralmevia.pcdepotapp.ui.RalmeVia;
import jp.co.ralmevia.pcdepotapp.util.MyPreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

	private Application app;
	private final MyPreferenceManager prefs = MyPreferenceManager.getInstance();

	@Before
	public void setUp() {
		app = TestSupport.device();
		TestSupport.returningUser(app);
		// This clears the push settings left over from an earlier test in the same process.
		GCMIntentService.setActiveSettings(null);
	}

	@After
	public void settle() {
		TestSupport.close();
	}

	/** What GCM's broadcast started: the app's push service handles it on its worker thread. */
	private void runStartedService() {
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());
		ServiceController<GCMIntentService> service =
				Robolectric.buildService(GCMIntentService.class, started).create().startCommand(0, 1);
		shadowOf((Looper) ReflectionHelpers.getField(service.get(), "mServiceLooper")).idle();
		service.destroy();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void register() {
		assertTrue(GCMIntentService.register(app));
		runStartedService();
		// push_enabled becoming true is the sign that registration finished and was stored.
		TestSupport.waitFor(() -> prefs.getBooleanValue(app, "push_enabled"));
	}

	private void gcmMessage(String text, String type) {
		// This mimics a GCM delivery: the message extra becomes the notification text and the type
		// extra names the tab to open.
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE");
		message.setPackage(app.getPackageName());
		message.putExtra("message", text);
		message.putExtra("type", type);
		app.sendBroadcast(message);
		runStartedService();
	}

	private Intent tapNotification(String text) {
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is posted with the id R.string.app_name, so it can be found by that id.
		Notification notification = shadowOf(manager).getNotification(R.string.app_name);
		assertEquals(app.getString(R.string.app_name), shadowOf(notification).getContentTitle().toString());
		assertEquals(text, shadowOf(notification).getContentText().toString());
		return shadowOf(notification.contentIntent).getSavedIntent();
	}

	@Test
	public void registrationPostsTheDeviceAndStoresIt() {
		register();
		String id = prefs.getStringValue(app, "device_id");
		String token = prefs.getStringValue(app, "device_token");
		assertNotNull(id);
		assertEquals(token, TestSupport.server.devices().get(id));

		// register still returns true, but for a device that is already stored no service is
		// started.
		assertTrue(GCMIntentService.register(app));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull("a registered device asks no more", shadowOf(app).getNextStartedService());
	}

	@Test
	public void registrationThePushServerRefusesLeavesPushOff() {
		TestSupport.server.setDown(true);
		assertTrue(GCMIntentService.register(app));
		runStartedService();
		// Waits for the key to exist rather than for a value, because a refusal writes
		// push_enabled as false.
		TestSupport.waitFor(() -> app.getSharedPreferences("PREFERENCE_RCE", 0).contains("push_enabled"));
		assertFalse(prefs.getBooleanValue(app, "push_enabled"));
		assertNull(prefs.getStringValue(app, "device_id"));
	}

	@Test
	public void unregistrationFollowsThePushServersAnswer() {
		GCMIntentService.unregist(app);
		runStartedService();
		// Unregistering a device that never registered writes nothing, so the key stays absent.
		assertFalse("never registered: nothing to tell", app.getSharedPreferences("PREFERENCE_RCE", 0).contains("push_enabled"));

		register();
		String id = prefs.getStringValue(app, "device_id");
		GCMIntentService.unregist(app);
		runStartedService();
		TestSupport.waitFor(() -> !prefs.getBooleanValue(app, "push_enabled", true));
		assertFalse(TestSupport.server.devices().containsKey(id));

		// The server does not know the device (404): push stays on.
		register();
		// An id the server does not know gives a 404. push_enabled is set to false first, so that
		// the wait below sees it turn back to true.
		prefs.setValue(app, "device_id", "unknown-device");
		prefs.setValue(app, "push_enabled", false);
		GCMIntentService.unregist(app);
		runStartedService();
		TestSupport.waitFor(() -> prefs.getBooleanValue(app, "push_enabled"));
	}

	@Test
	public void messageNotifiesAndItsTapOpensTheTabItsTypeNames() {
		gcmMessage("New fliers are out", "news");
		Intent open = tapNotification("New fliers are out");
		ActivityController<RalmeVia> fresh = TestSupport.open(open);
		// A fresh activity opened from the notification starts on the NEWS tab. After the user
		// picks another tab, pause and resume must not apply the notification's tab again.
		assertEquals(RalmeVia.Tabs.NEWS.ordinal(), tab(fresh.get()));
		TestSupport.tap(fresh.get().findViewById(R.id.tab_catalog_button));
		fresh.pause().resume();
		assertEquals("the user's tab stays", RalmeVia.Tabs.CATALOG.ordinal(), tab(fresh.get()));

		// An already running activity gets the notification's intent through newIntent and
		// switches to CATALOG.
		ActivityController<RalmeVia> running = TestSupport.launch();
		assertEquals(RalmeVia.Tabs.HOME.ordinal(), tab(running.get()));
		gcmMessage("This week's catalog", "catalog");
		running.newIntent(tapNotification("This week's catalog"));
		assertEquals(RalmeVia.Tabs.CATALOG.ordinal(), tab(running.get()));
	}
}
