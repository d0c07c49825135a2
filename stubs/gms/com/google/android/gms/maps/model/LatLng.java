// Stand-in for Google Play services (a host program on the device that these machines lack):
// a point on the map, in degrees.
package com.google.android.gms.maps.model;

public class LatLng {
    public final double latitude;
    public final double longitude;

    /**
     * Values are kept as given, where the Maps SDK clamps latitude to -90..90 and wraps longitude
     * into -180..180, and equality here is by identity, not by coordinates.
     */
    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
