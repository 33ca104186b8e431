package com.lannomex.android.bormdm.app.crypto;

import android.content.Context;

import com.squareup.okhttp.OkHttpClient;

import java.util.concurrent.TimeUnit;

import retrofit.client.Client;
import retrofit.client.OkClient;

/**
 * The HTTP client of the Retrofit adapters: OkHttp with the platform's TLS checks and the given
 * timeouts. It keeps the body of an error reply (a 401 to a POST included), which a streaming
 * HttpURLConnection drops.
 */
public class HttpClientFactory {

    private static final int DEFAULT_TIMEOUT_SECONDS = 30;

    /**
     * The context is not needed by the client itself; callers pass theirs.
     */
    public HttpClientFactory(Context context) {
    }

    public Client createClient() {
        return createClient(DEFAULT_TIMEOUT_SECONDS);
    }

    /**
     * Connect and read timeout in seconds.
     */
    public Client createClient(final int timeoutSeconds) {
        OkHttpClient client = new OkHttpClient();
        client.setConnectTimeout(timeoutSeconds, TimeUnit.SECONDS);
        client.setReadTimeout(timeoutSeconds, TimeUnit.SECONDS);
        return new OkClient(client);
    }
}
