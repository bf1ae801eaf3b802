// Stand-in for the old analytics tracker: writes each call to the device log instead of sending it.
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

public class GoogleAnalyticsTracker {
    private static final String TAG = "GoogleAnalytics";
    private static GoogleAnalyticsTracker instance;

    public static synchronized GoogleAnalyticsTracker getInstance() {
        if (instance == null) {
            instance = new GoogleAnalyticsTracker();
        }
        return instance;
    }

    public void setCustomVar(int index, String name, String value) {
        Log.i(TAG, "customVar " + index + " " + name + "=" + value);
    }

    /**
     * The context is ignored and the dispatch period is only logged, while the library's tracker
     * sends stored hits every dispatchPeriod seconds.
     */
    public void startNewSession(String accountId, int dispatchPeriod, Context context) {
        Log.i(TAG, "startNewSession " + accountId + " every " + dispatchPeriod + " s");
    }

    public void trackPageView(String page) {
        Log.i(TAG, "pageView " + page);
    }

    public void stopSession() {
        Log.i(TAG, "stopSession");
    }
}
