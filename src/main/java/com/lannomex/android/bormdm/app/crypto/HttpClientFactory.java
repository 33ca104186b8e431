package com.lannomex.android.bormdm.app.crypto;

import android.content.Context;

import java.io.IOException;
import java.net.HttpURLConnection;

import retrofit.client.Client;
import retrofit.client.Request;
import retrofit.client.UrlConnectionClient;

/**
 * The HTTP client of the Retrofit adapters: HttpURLConnection with the platform's TLS checks and
 * the given timeouts.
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
        return new UrlConnectionClient() {
            @Override
            protected HttpURLConnection openConnection(Request request) throws IOException {
                HttpURLConnection connection = super.openConnection(request);
                connection.setConnectTimeout(timeoutSeconds * 1000);
                connection.setReadTimeout(timeoutSeconds * 1000);
                return connection;
            }
        };
    }
}
