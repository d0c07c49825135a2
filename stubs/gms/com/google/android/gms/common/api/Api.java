// Stand-in for Google Play services (a host program on the device that these machines lack):
// names a service a GoogleApiClient is built for.
package com.google.android.gms.common.api;

public class Api {
}
