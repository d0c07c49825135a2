// Stand-in for Google Play services (a host program on the device that these machines lack):
// receives a PendingResult's answer.
package com.google.android.gms.common.api;

public interface ResultCallback<R> {
    void onResult(R result);
}
