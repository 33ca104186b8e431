// Stand-in for Google Play services' Tasks OnSuccessListener (the real one comes with play-services-tasks): receives a Task's result.
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {

    void onSuccess(TResult result);
}
