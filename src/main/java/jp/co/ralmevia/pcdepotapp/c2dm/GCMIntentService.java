/*
 * Handles push-messaging callbacks and keeps the push server and local preferences in step with
 * them. When a registration token arrives, it derives a device id, posts both to the server with
 * ServerDeviceRegisterTask, and stores them only on success. Unregistration posts the stored
 * device id with ServerDeviceUnRegisterTask. Both results write the "push_enabled" preference and,
 * when one is attached through setActiveSettings, the checkbox of a settings fragment. Incoming
 * messages that have a "message" extra become notifications. The static register and unregist
 * methods start these flows, and their results arrive later through the callbacks.
 */
package jp.co.ralmevia.pcdepotapp.c2dm;

import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

import jp.co.ralmevia.pcdepotapp.EnvironmentProvider;
import jp.co.ralmevia.pcdepotapp.ui.setting.SettingsFragment;
import jp.co.ralmevia.pcdepotapp.util.MyPreferenceManager;
import jp.co.ralmevia.pcdepotapp.util.Notifier;
import jp.co.ralmevia.pcdepotapp.util.Utility;

public class GCMIntentService extends GCMBaseIntentService {
    private static final String TAG = "GCM";
    public static final String EXTRA_REGISTRATION_ID = "registration_id";
    public static final String EXTRA_REGISTRATION_ERROR = "error";
    public static final String ACTION_REGISTER = "com.google.android.c2dm.intent.REGISTRATION";
    public static final String ACTION_UNREGISTER = "com.google.android.c2dm.intent.UNREGISTER";

    /**
     * Read once when the class loads. Both the constructor and register use it, so the id used to
     * register matches the one the service is built with.
     */
    public static final String SENDER_ID = EnvironmentProvider.getPushSenderId();

    public GCMIntentService() {
        super(SENDER_ID);
    }

    @Override
    protected void onRegistered(final Context ctx, final String regId) {
        ServerDeviceRegisterTask task = new ServerDeviceRegisterTask();
        // Computed before the task starts, so the value posted to the server is the same one
        // stored on success.
        final String devId = Utility.generateHexID(ctx, regId);
        task.setServerDeviceRegistrationResultListener(new ServerDeviceRegisterTask.ServerDeviceRegistrationResultListener() {
            @Override
            public void registerReturnedWithResult(boolean result) {
                // The device is stored, and push marked enabled, only when the server registered it.
                if (result) {
                    MyPreferenceManager.getInstance().setValue(ctx,
                            "device_id", devId);
                    MyPreferenceManager.getInstance().setValue(ctx,
                            "device_token", regId);
                }
                // Written on failure as well, so a failed server registration leaves push marked
                // disabled.
                MyPreferenceManager.getInstance().setValue(ctx,
                        "push_enabled", result);
                // Null unless a settings fragment was passed to setActiveSettings; in that case
                // only the preference is updated.
                if (mActiveSettings != null) {
                    mActiveSettings.setPushCheckBox(result);
                }
            }
        });
        task.execute(regId, devId);
    }

    @Override
    protected void onUnregistered(final Context ctx, String regId) {
        // "device_id" is stored only after a successful server registration. If it is absent,
        // nothing is sent and "push_enabled" is left unchanged.
        String devId = MyPreferenceManager.getInstance().getStringValue(ctx,
                "device_id");
        if (devId != null) {
            ServerDeviceUnRegisterTask task = new ServerDeviceUnRegisterTask();
            task.setServerDeviceUnRegisterResultListener(new ServerDeviceUnRegisterTask.ServerDeviceUnRegisterResultListener() {
                @Override
                public void unregisterReturnedWithResult(boolean result) {
                    // The flag is the inverse of the result: a successful server unregistration
                    // stores false, while a failed one keeps push marked enabled (true).
                    MyPreferenceManager.getInstance().setValue(ctx,
                            "push_enabled", result ? false : true);
                    if (mActiveSettings != null) {
                        mActiveSettings.setPushCheckBox(result ? false : true);
                    }
                }
            });
            task.execute(devId);
        }
    }

    @Override
    protected void onMessage(final Context ctx, Intent msg) {
        String message = msg.getStringExtra("message");
        // The "type" extra may be null and is passed on as is.
        String type = msg.getStringExtra("type");
        // Messages without a "message" extra produce no notification.
        if (message != null) {
            Notifier.notify(ctx, message, type);
        }
    }

    /**
     * Errors change neither the preferences nor the settings checkbox.
     */
    @Override
    protected void onError(Context context, String errorId) {
    }

    /**
     * Returns true once the device and manifest checks pass, whether or not a new registration was
     * requested; the server outcome comes later through onRegistered. Any exception, such as from
     * an unsupported device, gives false.
     */
    public static boolean register(Context ctx) {
        try {
            GCMRegistrar.checkDevice(ctx);
            GCMRegistrar.checkManifest(ctx);
            String regId = GCMRegistrar.getRegistrationId(ctx);
            // An existing non-empty registration id means no new request is made, so onRegistered
            // does not run again.
            if (regId == null || regId.length() <= 0) {
                GCMRegistrar.register(ctx, SENDER_ID);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static void unregist(Context ctx) {
        // The outcome is delivered later through onUnregistered.
        GCMRegistrar.unregister(ctx);
    }

    /**
     * Static, so it is shared by every service instance and holds whichever fragment was last
     * passed in, including null.
     */
    private static SettingsFragment mActiveSettings = null;

    public static void setActiveSettings(SettingsFragment setting) {
        GCMIntentService.mActiveSettings = setting;
    }
}
