package com.lannomex.android.bormdm.app.pushmessage.result;

import com.lannomex.android.bormdm.app.RestResult;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.POST;
import retrofit.http.Path;

public interface PushResultApi {
    @POST("/commands/{messageId}/result")
    void submitResult(@Path("messageId") String messageId, @Body PushResult result, Callback<RestResult> callback);
}
