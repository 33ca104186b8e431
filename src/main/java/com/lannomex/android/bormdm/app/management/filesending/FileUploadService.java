/*
 * Retrofit interface for the three multipart upload endpoints; each request carries the user name,
 * device id and time zone offset beside the file.
 */
package com.lannomex.android.bormdm.app.management.filesending;

import com.lannomex.android.bormdm.app.RestResult;

import retrofit.Callback;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.mime.TypedFile;

public interface FileUploadService {
    /**
     * Synchronous: returns the parsed result and throws RetrofitError on failure, which
     * LogFileUploader catches.
     */
    @Multipart
    @POST("/deviceslogs")
    RestResult uploadDeviceLogs(@Part("userName") String username, @Part("udid") String deviceId, @Part("timeZone") int timeZone, @Part("file") TypedFile file);

    /**
     * Asynchronous: returns immediately and reports through the callback.
     */
    @Multipart
    @POST("/debuglogs")
    void uploadDebugLogs(@Part("userName") String username, @Part("udid") String deviceId, @Part("timeZone") int timeZone, @Part("debugLogs") TypedFile file, Callback<RestResult> callback);

    @Multipart
    @POST("/applicationbackupfiles")
    void uploadAppBackup(@Part("userName") String username, @Part("udid") String deviceId, @Part("createdAt") long createdAt, @Part("timeZone") int timeZone, @Part("file") TypedFile file, Callback<RestResult> callback);
}
