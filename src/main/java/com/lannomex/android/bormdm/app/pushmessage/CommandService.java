/*
 * Synchronous Retrofit GET that loads one server command by its id.
 */
package com.lannomex.android.bormdm.app.pushmessage;

import retrofit.http.GET;
import retrofit.http.Path;

public interface CommandService {
    @GET("/commands/{commandId}")
    Command getCommand(@Path("commandId") String commandId);
}
