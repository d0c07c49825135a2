// Stand-in for Google Play services (a host program on the device that these machines lack):
// where the map's camera looks, and how close.
package com.google.android.gms.maps.model;

public class CameraPosition {
    public final LatLng target;
    public final float zoom;

    /**
     * A null target is kept here, where the Maps SDK's constructor throws, and there is no tilt or
     * bearing.
     */
    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
