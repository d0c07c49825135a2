// Stand-in for Google Play services (a host program on the device that these machines lack):
// a client that connects at once, reporting onConnected on the main looper.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private final Context context;
        private final ConnectionCallbacks callbacks;

        /**
         * failedListener is not kept; nothing here ever reports a failure.
         */
        public Builder(Context context, ConnectionCallbacks callbacks,
                       OnConnectionFailedListener failedListener) {
            this.context = context;
            this.callbacks = callbacks;
        }

        /**
         * The api is dropped, and build accepts a client with none, where the library throws
         * unless addApi was called.
         */
        public Builder addApi(Api api) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(context, callbacks);
        }
    }

    private final Context context;
    private final ConnectionCallbacks callbacks;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean connected;
    private boolean connecting;

    private final Runnable connectedReport = new Runnable() {
        @Override
        public void run() {
            connecting = false;
            connected = true;
            callbacks.onConnected(null);
        }
    };

    private GoogleApiClient(Context context, ConnectionCallbacks callbacks) {
        this.context = context;
        this.callbacks = callbacks;
    }

    /** The context the client was built with; the location stand-ins reach the device through it. */
    public Context getContext() {
        return context;
    }

    public void connect() {
        if (connected || connecting) {
            return;
        }
        connecting = true;
        handler.post(connectedReport);
    }

    public void disconnect() {
        handler.removeCallbacks(connectedReport);
        connecting = false;
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }
}
