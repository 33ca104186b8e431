/*
 * Declares the Retrofit REST endpoints the enrollment flow calls: server version, password and
 * QR-code sign-in, device enrollment and logout, app-install reports, push and Play id updates,
 * and default settings. Methods that take a Callback run asynchronously.
 */
package com.lannomex.android.bormdm.app.enrollment;

import com.lannomex.android.bormdm.app.RestResult;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;
import retrofit.http.Query;

public interface EnrollmentApi {

    @GET("/mdmVersion")
    void getMdmVersion(Callback<Response> callback);

    /**
     * Synchronous: returns the result on the calling thread and signals failure by throwing
     * RetrofitError, unlike the methods that take a Callback.
     */
    @POST("/auth/signin")
    AuthenticationResult signIn(@Body AuthenticationRequest body);

    @POST("/qrcode/signin")
    AuthenticationResult signInWithQrCode(@Body QrCodeAuthenticationRequest body);
    @POST("/devices/logout")
    void logout(@Body LogoutRequest body, Callback<RestResult> callback);

    @POST("/devices")
    void enroll(@Body EnrollmentRequest body, Callback<RestResult> callback);

    @POST("/devices/{udid}/appInstalled/{packageName}")
    void reportAppInstalled(@Path("udid") String identifier, @Path("packageName") String packageName,
                            @Body AppInstalledUpdatedRequest body, Callback<RestResult> callback);

    @PUT("/devices/{udid}/androidPushId")
    RestResult updateGcmRegId(@Path("udid") String identifier, @Body GcmRegIdUpdateRequest body);

    @PUT("/devices/{udid}/enterpriseDeviceId")
    RestResult updateGooglePlayDeviceId(@Path("udid") String identifier, @Body GooglePlayDeviceIdUpdateRequest body);

    /**
     * sendApps goes into the query string; the settings come back as a JSON string in the
     * RestResult data.
     */
    @GET("/devices/{udid}/defaultsettings")
    RestResult getDefaultSettings(@Path("udid") String identifier, @Query("sendApps") boolean sendApps);
}
