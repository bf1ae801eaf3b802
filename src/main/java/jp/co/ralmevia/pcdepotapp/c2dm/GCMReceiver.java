package jp.co.ralmevia.pcdepotapp.c2dm;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

public class GCMReceiver extends GCMBroadcastReceiver {
    /**
     * Gets the class name of the IntentService that will handle GCM messages.
     */
    @Override
    protected String getGCMIntentServiceClassName(Context context) {
        // GCM broadcasts are routed to GCMIntentService, not to GCMService.
        return GCMIntentService.class.getName();
    }
}
