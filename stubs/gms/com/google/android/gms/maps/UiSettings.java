// Stand-in for Google Play services (a host program on the device that these machines lack):
// which of the map's own buttons are shown.
package com.google.android.gms.maps;

/**
 * The flags are only stored here, with no getters, and change nothing on screen, unlike the Maps
 * SDK, where they show or hide the map's buttons.
 */
public class UiSettings {
    private boolean myLocationButtonEnabled;
    private boolean mapToolbarEnabled = true;

    UiSettings() {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbarEnabled = enabled;
    }
}
