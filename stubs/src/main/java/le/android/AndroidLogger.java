// Stand-in for the hosted-log client: writes each line to the device log at its level instead of uploading it.
package le.android;

import android.content.Context;
import android.util.Log;

public class AndroidLogger {
    private final String tag;

    private AndroidLogger(String tag) {
        this.tag = tag;
    }

    public static AndroidLogger getLogger(Context context, String userKey, String hostname, String logname) {
        return new AndroidLogger(logname);
    }

    /** Nothing is uploaded here, so there is nothing to hold back or hurry. */
    public void setImmediateUpload(boolean immediate) {
    }

    public void verbose(String message) {
        Log.v(tag, message);
    }

    public void debug(String message) {
        Log.d(tag, message);
    }

    public void info(String message) {
        Log.i(tag, message);
    }

    public void warn(String message) {
        Log.w(tag, message);
    }

    public void error(String message) {
        Log.e(tag, message);
    }
}
