// Stand-in for Google Play services (a host program on the device that these machines lack):
// a result that is handed to its callback later, on the main looper.
package com.google.android.gms.common.api;

public abstract class PendingResult<R> {
    public abstract void setResultCallback(ResultCallback<R> callback);
}
