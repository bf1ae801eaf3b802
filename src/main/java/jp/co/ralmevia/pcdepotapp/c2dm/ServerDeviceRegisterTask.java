/*
 * Posts a device's push token and id to the push server's "/register_android" endpoint on a
 * background thread. It then hands the true or false outcome to an optional listener from
 * onPostExecute. The caller sets the listener first and then calls execute(token, id).
 */
package jp.co.ralmevia.pcdepotapp.c2dm;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import jp.co.ralmevia.pcdepotapp.EnvironmentProvider;
import jp.co.ralmevia.pcdepotapp.util.Utility;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ServerDeviceRegisterTask extends AsyncTask<String, Void, Boolean> {
    ServerDeviceRegistrationResultListener mListener = null;

    public interface ServerDeviceRegistrationResultListener {
        void registerReturnedWithResult(boolean result);
    }

    public void setServerDeviceRegistrationResultListener(
            ServerDeviceRegistrationResultListener listener) {
        mListener = listener;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        List<NameValuePair> postData = new ArrayList<NameValuePair>();
        postData.add(new BasicNameValuePair("device_token", params[0]));
        postData.add(new BasicNameValuePair("device_id", params[1]));
        String url = EnvironmentProvider.getPushUrl() + "/register_android";
        try {
            // Success here means only that Utility.post returned a non-null value; a null value or
            // any exception counts as failure.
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
        // Without a listener, the result is discarded.
        if (mListener != null) {
            mListener.registerReturnedWithResult(result);
        }
        super.onPostExecute(result);
    }
}
