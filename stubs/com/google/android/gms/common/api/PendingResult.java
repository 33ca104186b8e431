// Stand-in for Google Play services' PendingResult (the real one waits on the Play services app): the stand-in APIs finish at once, so the callback gets the result straight away.
package com.google.android.gms.common.api;

public class PendingResult<R extends Result> {

    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(ResultCallback<? super R> callback) {
        callback.onResult(result);
    }
}
