// Stand-in for Google Play services (a host program on the device that these machines lack):
// the status codes of a location settings check.
package com.google.android.gms.location;

public final class LocationSettingsStatusCodes {
    /** The settings are satisfied. */
    public static final int SUCCESS = 0;
    /** The user must change the settings, through the status's resolution. */
    public static final int RESOLUTION_REQUIRED = 6;

    private LocationSettingsStatusCodes() {
    }
}
