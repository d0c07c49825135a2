// Stand-in for Google Play services (a host program on the device that these machines lack):
// location updates, handed on to the device's LocationManager (GPS provider).
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderApi {
    private final Map<LocationListener, android.location.LocationListener> registered = new HashMap<>();

    FusedLocationProviderApi() {
    }

    /**
     * Returns void, where the library returns a PendingResult<Status>.
     */
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                       final LocationListener listener) {
        android.location.LocationListener deviceListener = registered.get(listener);
        if (deviceListener == null) {
            deviceListener = new android.location.LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    listener.onLocationChanged(location);
                }
            };
            registered.put(listener, deviceListener);
        }
        // GPS only, and interval only: the fastest interval and the priority have no effect here,
        // unlike with the fused provider.
        locationManager(client).requestLocationUpdates(LocationManager.GPS_PROVIDER,
                request.interval, 0f, deviceListener, Looper.getMainLooper());
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener deviceListener = registered.remove(listener);
        if (deviceListener != null) {
            locationManager(client).removeUpdates(deviceListener);
        }
    }

    private static LocationManager locationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }
}
