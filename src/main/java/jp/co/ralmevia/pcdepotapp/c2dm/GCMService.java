/*
 * Receives push-messaging callbacks using a fixed sender id, in the same way as GCMIntentService.
 * It registers the device with the push server and stores "device_id", "device_token" and
 * "push_enabled" according to the server result, and it turns messages into notifications. Unlike
 * GCMIntentService, it updates no settings screen, and its unregistration and error callbacks do
 * nothing.
 */
package jp.co.ralmevia.pcdepotapp.c2dm;

import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

import jp.co.ralmevia.pcdepotapp.util.MyPreferenceManager;
import jp.co.ralmevia.pcdepotapp.util.Notifier;
import jp.co.ralmevia.pcdepotapp.util.Utility;

public class GCMService extends GCMBaseIntentService {
    private static final String TAG = "GCM";
    public static final String EXTRA_REGISTRATION_ID = "registration_id";
    public static final String EXTRA_REGISTRATION_ERROR = "error";
    public static final String ACTION_REGISTER = "com.google.android.c2dm.intent.REGISTRATION";
    public static final String ACTION_UNREGISTER = "com.google.android.c2dm.intent.UNREGISTER";

    public static final String SENDER_ID = "YOUR_LEGACY_PUSH_SENDER_ID";

    protected GCMService() {
        super(SENDER_ID);
    }

    @Override
    protected void onRegistered(final Context ctx, final String regId) {
        ServerDeviceRegisterTask task = new ServerDeviceRegisterTask();
        final String devId = Utility.generateHexID(ctx, regId);
        task.setServerDeviceRegistrationResultListener(new ServerDeviceRegisterTask.ServerDeviceRegistrationResultListener() {
            @Override
            public void registerReturnedWithResult(boolean result) {
                if (result) {
                    MyPreferenceManager.getInstance().setValue(ctx,
                            "device_id", devId);
                    MyPreferenceManager.getInstance().setValue(ctx,
                            "device_token", regId);
                }
                // Written on failure too, so a failed server registration records push as
                // disabled.
                MyPreferenceManager.getInstance().setValue(ctx,
                        "push_enabled", result);
            }
        });
        task.execute(regId, devId);

    }

    /**
     * Unregistration sends nothing to the server and leaves the stored preferences as they are.
     */
    @Override
    protected void onUnregistered(Context ctx, String regId) {
    }

    @Override
    protected void onMessage(Context ctx, Intent msg) {
        String message = msg.getStringExtra("message");
        String type = msg.getStringExtra("type");
        // Messages lacking a "message" extra are dropped without a notification.
        if (message != null) {
            Notifier.notify(ctx, message, type);
        }
    }

    @Override
    protected void onError(Context context, String errorId) {
    }

    public static boolean register(Context ctx) {
        // Read outside the try block, so an exception from this call reaches the caller instead of
        // turning into false.
        String id = GCMRegistrar.getRegistrationId(ctx);
        try {
            GCMRegistrar.checkDevice(ctx);
            GCMRegistrar.checkManifest(ctx);
            // A registration request is made only when no id exists yet; the return value does not
            // say whether the server accepted the device.
            if (id == null || id.length() <= 0) {
                GCMRegistrar.register(ctx, SENDER_ID);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static void unregist(Context ctx) {
        GCMRegistrar.unregister(ctx);
    }
}
