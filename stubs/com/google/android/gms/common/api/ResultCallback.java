// Stand-in for Google Play services' ResultCallback (the real one comes with the Play services client library): receives a PendingResult's outcome.
package com.google.android.gms.common.api;

public interface ResultCallback<R extends Result> {

    void onResult(R result);
}
