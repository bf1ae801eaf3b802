/*
 * Posts a stored device id to the push server's "/unregister_android" endpoint on a background
 * thread. It then reports success or failure to an optional listener in onPostExecute. The caller
 * sets the listener before calling execute(deviceId).
 */
package jp.co.ralmevia.pcdepotapp.c2dm;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import jp.co.ralmevia.pcdepotapp.EnvironmentProvider;
import jp.co.ralmevia.pcdepotapp.util.Utility;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ServerDeviceUnRegisterTask extends AsyncTask<String, Void, Boolean> {
    ServerDeviceUnRegisterResultListener mListener = null;

    public interface ServerDeviceUnRegisterResultListener {
        void unregisterReturnedWithResult(boolean result);
    }

    public void setServerDeviceUnRegisterResultListener(
            ServerDeviceUnRegisterResultListener listener) {
        mListener = listener;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        List<NameValuePair> postData = new ArrayList<NameValuePair>();
        // Only params[0], the device id, is sent; the registration token is not part of the
        // request.
        postData.add(new BasicNameValuePair("device_id", params[0]));
        String url = EnvironmentProvider.getPushUrl() + "/unregister_android";
        try {
            // A non-null response counts as success; a null response or a thrown exception gives
            // false.
            if (Utility.post(postData, url) != null) {
                return Boolean.TRUE;
            } else {
                return Boolean.FALSE;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return Boolean.FALSE;
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // The listener is optional; with none set, the outcome is dropped.
        if (mListener != null) {
            mListener.unregisterReturnedWithResult(result);
        }
        super.onPostExecute(result);
    }
}
