// Stand-in for Google Play services (a host program on the device that these machines lack):
// receives the map once it is ready.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
