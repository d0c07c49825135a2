// Stand-in for Google Play services (a host program on the device that these machines lack):
// a marker the map holds.
package com.google.android.gms.maps.model;

/**
 * The setters only record values and nothing is drawn; the Maps SDK's getters, such as
 * getPosition, are absent here.
 */
public class Marker {
    private final LatLng position;
    private final BitmapDescriptor icon;
    private final float anchorU;
    private final float anchorV;
    private final String title;
    private float alpha = 1f;
    private Object tag;
    private boolean infoWindowShown;

    /** Made by GoogleMap.addMarker from the options as they are then. */
    public Marker(MarkerOptions options) {
        position = options.position;
        icon = options.icon;
        anchorU = options.anchorU;
        anchorV = options.anchorV;
        title = options.title;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    public void showInfoWindow() {
        infoWindowShown = true;
    }
}
