// Stand-in for Google Play services (a host program on the device that these machines lack):
// checks whether the device's GPS provider is on.
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

public class SettingsApi {
    SettingsApi() {
    }

    public PendingResult<LocationSettingsResult> checkLocationSettings(final GoogleApiClient client,
                                                                       LocationSettingsRequest request) {
        return new PendingResult<LocationSettingsResult>() {
            @Override
            public void setResultCallback(final ResultCallback<LocationSettingsResult> callback) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        LocationManager manager = (LocationManager) client.getContext()
                                .getSystemService(Context.LOCATION_SERVICE);
                        // Only GPS counts and the request is ignored; the library weighs the
                        // requested accuracy and can also answer SETTINGS_CHANGE_UNAVAILABLE.
                        boolean gpsOn = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                        callback.onResult(new LocationSettingsResult(
                                new Status(gpsOn ? LocationSettingsStatusCodes.SUCCESS
                                        : LocationSettingsStatusCodes.RESOLUTION_REQUIRED)));
                    }
                });
            }
        };
    }
}
