// Stand-in for Google Play services (a host program on the device that these machines lack):
// the reason a client failed to connect. This stand-in never fails to connect.
package com.google.android.gms.common;

public class ConnectionResult {
}
