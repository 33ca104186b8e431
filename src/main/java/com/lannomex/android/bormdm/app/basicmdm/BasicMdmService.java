/*
 * Retrofit endpoint definitions for manual device commands and location records. sendCommand
 * blocks and returns the server's RestResult. The two location calls return immediately and
 * deliver their outcome through the supplied Callback.
 */
package com.lannomex.android.bormdm.app.basicmdm;

import com.lannomex.android.bormdm.app.RestResult;

import java.util.List;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;
import retrofit.http.Query;

public interface BasicMdmService {

    /**
     * The uuid path segment selects which command record the PUT replaces.
     */
    @PUT("/devicescommands/manual/{uuid}")
    RestResult sendCommand(@Path("uuid")String key, @Body BasicMdmMessageRequest command);

    @GET("/locations")
    void getLocations(@Query("latitude") double latitude,
                      @Query("longitude") double longitude,
                      Callback<List<Customer>> callback);

    @POST("/locations")
    void postLocation(@Body Customer customer, Callback<Object> callback);
}
