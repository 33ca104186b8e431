/*
 * Retrofit calls that create (POST) or replace (PUT, by uuid) a manual device command carrying an
 * instant location request.
 */
package com.lannomex.android.bormdm.app.basicmdm;

import com.lannomex.android.bormdm.app.RestResult;

import retrofit.http.Body;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;

public interface InstantLocationApi {

    @POST("/devicescommands/manual")
    RestResult postCommand(@Body InstantLocationRequest request);

    @PUT("/devicescommands/manual/{uuid}")
    RestResult putCommand(@Path("uuid")String uuid, @Body InstantLocationRequest request);
}
