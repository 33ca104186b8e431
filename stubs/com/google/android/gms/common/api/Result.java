// Stand-in for Google Play services' Result (the real one comes with the Play services client library): the outcome of a PendingResult.
package com.google.android.gms.common.api;

public interface Result {
}
