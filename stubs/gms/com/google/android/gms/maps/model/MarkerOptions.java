// Stand-in for Google Play services (a host program on the device that these machines lack):
// what a new marker looks like and where it goes.
package com.google.android.gms.maps.model;

/**
 * Marker in this package reads these fields directly; the Maps SDK's MarkerOptions exposes them
 * through getters such as getPosition.
 */
public class MarkerOptions {
    LatLng position;
    BitmapDescriptor icon;
    float anchorU = 0.5f;
    float anchorV = 1f;
    String title;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public MarkerOptions anchor(float u, float v) {
        anchorU = u;
        anchorV = v;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }
}
