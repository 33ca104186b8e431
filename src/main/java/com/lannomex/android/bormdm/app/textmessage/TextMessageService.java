/*
 * Declares the message endpoints in Retrofit 1 style. The two send methods take a Callback and
 * return nothing, so Retrofit runs them asynchronously and delivers the RestResult on the
 * callback. The three fetch methods return their result directly and block the calling thread, so
 * they must not be called on the main thread. Plain messages go as a JSON body; a message with a
 * file goes as a multipart form.
 */
package com.lannomex.android.bormdm.app.textmessage;

import com.google.gson.JsonArray;
import com.lannomex.android.bormdm.app.RestResult;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.http.Path;
import retrofit.http.Query;
import retrofit.mime.TypedFile;

/**
 * Server calls for text messages. The attachment parts carry the same names as the fields of TextMessageRequest.
 */
public interface TextMessageService {

    /**
     * The request object is serialized by the adapter's converter into the request body.
     */
    @POST("/textmessages")
    void sendMessage(@Body TextMessageRequest message, Callback<RestResult> callback);

    /**
     * Each argument becomes one named form part; the file travels as its own part beside the
     * message fields.
     */
    @Multipart
    @POST("/textmessages/attachment")
    void sendMessageWithAttachment(@Part("toUserName") String toUserName,
                                   @Part("dateSent") long dateSent,
                                   @Part("content") String content,
                                   @Part("fromUserName") String fromUserName,
                                   @Part("fromUDID") String fromUdid,
                                   @Part("encrypted") boolean encrypted,
                                   @Part("uuid") String uuid,
                                   @Part("meta") String meta,
                                   @Part("file") TypedFile attachment,
                                   @Part("deviceUDID") String deviceUdid,
                                   Callback<RestResult> callback);

    /**
     * Same path as fetchMessages; the server tells the two apart only by their query parameters.
     */
    @GET("/textmessages")
    JsonArray fetchMessagesByUser(@Query("userName") String userName, @Query("secure") boolean secure);

    @GET("/textmessages")
    JsonArray fetchMessages(@Query("secure") boolean secure, @Query("page") int page);

    /**
     * Returns the raw Response, so the caller reads the file bytes from its body and must handle
     * status and headers itself.
     */
    @GET("/textmessages/{messageId}/files/{fileId}")
    Response fetchMessageFile(@Path("messageId") String messageId, @Path("fileId") String fileId,
                              @Query("deviceUDID") String deviceUdid);
}
