// Stand-in for Google Play services (a host program on the device that these machines lack):
// makes marker images.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * Works at any time here, whereas the Maps SDK's factory throws until the maps library has been
 * initialized.
 */
public class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId, null);
    }

    public static BitmapDescriptor fromBitmap(Bitmap bitmap) {
        return new BitmapDescriptor(0, bitmap);
    }
}
