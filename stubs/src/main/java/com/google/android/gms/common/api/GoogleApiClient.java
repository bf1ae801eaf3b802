// Stand-in for the Play services API client: connects when the services package is installed and stops its location updates on disconnect.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {
    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private final Context mContext;
        private final List<ConnectionCallbacks> mCallbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> mFailedListeners = new ArrayList<>();

        public Builder(Context context) {
            mContext = context.getApplicationContext();
        }

        /** Every service here runs through the same client, so there is nothing to record. */
        public Builder addApi(Api api) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            mCallbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            mFailedListeners.add(listener);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }

    private final Context mContext;
    private final List<ConnectionCallbacks> mCallbacks;
    private final List<OnConnectionFailedListener> mFailedListeners;
    private final List<Runnable> mOnDisconnect = new ArrayList<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mConnecting;
    private boolean mConnected;

    private GoogleApiClient(Builder builder) {
        mContext = builder.mContext;
        mCallbacks = builder.mCallbacks;
        mFailedListeners = builder.mFailedListeners;
    }

    /**
     * Reports the result on the main looper, as a real connection would. Calling it again while
     * connecting or connected does nothing; a disconnect before the report cancels it.
     */
    public void connect() {
        if (mConnecting || mConnected) {
            return;
        }
        mConnecting = true;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mConnecting) {
                    return;
                }
                mConnecting = false;
                int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext);
                if (status == ConnectionResult.SUCCESS) {
                    mConnected = true;
                    for (ConnectionCallbacks callbacks : new ArrayList<>(mCallbacks)) {
                        callbacks.onConnected(null);
                    }
                } else {
                    ConnectionResult result = new ConnectionResult(status);
                    for (OnConnectionFailedListener listener : new ArrayList<>(mFailedListeners)) {
                        listener.onConnectionFailed(result);
                    }
                }
            }
        });
    }

    public void disconnect() {
        mConnecting = false;
        mConnected = false;
        for (Runnable action : mOnDisconnect) {
            action.run();
        }
        mOnDisconnect.clear();
    }

    public boolean isConnected() {
        return mConnected;
    }

    /** For the services that run on this client (the fused location provider). */
    public Context getContext() {
        return mContext;
    }

    /** Runs once at the next disconnect; the location provider removes its updates this way. */
    public void addDisconnectAction(Runnable action) {
        mOnDisconnect.add(action);
    }
}
