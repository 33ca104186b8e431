/*
 * Tests in the background whether the internet is reachable and reads network time, then hands
 * both results to a ConnectionListener on the UI thread. Reachability is tried first against the
 * configured test URL and then against two fixed fallback sites. The NTP request runs afterwards
 * whatever the reachability outcome.
 */
package com.lannomex.android.bormdm.app.management.connectivity;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.SystemClock;

import com.lannomex.android.bormdm.app.AppLogger;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

public class NetworkTimeCheckTask extends AsyncTask<Void, Void, Void> {

    private final String testUrl;
    private final ConnectivityManager connectivityManager;
    private final boolean retryOnFailure;
    private final ConnectionHealthCheckManager.ConnectionListener resultCallback;

    private Date checkedTime;
    /**
     * True only when the configured test URL itself answers. httpReachable is also set when a
     * fallback answers.
     */
    private boolean pingResult = false;
    private boolean httpReachable = false;

    public NetworkTimeCheckTask(String testUrl, ConnectivityManager connectivityManager, ConnectionHealthCheckManager.ConnectionListener resultCallback, boolean retryOnFailure) {
        this.testUrl = testUrl;
        this.connectivityManager = connectivityManager;
        this.resultCallback = resultCallback;
        this.retryOnFailure = retryOnFailure;
    }

    private void checkInternetConnectivity() {
        // Stops at the first success. The worst case is three attempts of 10, 6 and 6 seconds, and
        // each limit applies separately to connect and to read.
        pingResult = isUrlReachable(testUrl, 10000);
        if (pingResult) {
            httpReachable = true;
            return;
        }

        if (isUrlReachable("http://www.google.com/", 6000)) {
            httpReachable = true;
            return;
        }

        if (isUrlReachable("https://www.turkiye.gov.tr/", 6000)) {
            httpReachable = true;
            return;
        }
    }

    private void syncNtpTime() {
        NtpClient client = new NtpClient();
        // Uses a 30-second timeout. On failure checkedTime stays null, and the callback receives a
        // null time.
        boolean success = client.requestTime("pool.ntp.org", 30000);

        if (success) {
            // The NTP time was taken at the reference moment, so the elapsed time since then is
            // added. For example, an NTP time of 1,000,000 ms read when elapsedRealtime was 5,000
            // gives 1,002,000 when elapsedRealtime is now 7,000.
            long ntpTimestamp = client.getNtpTime() + SystemClock.elapsedRealtime() - client.getNtpReferenceTime();

            checkedTime = new Date(ntpTimestamp);
        }
    }

    private boolean isUrlReachable(String urlStr, int timeout) {
        boolean urlReachable = false;

        try {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

            // Without an active connected network, no request is made and the URL counts as
            // unreachable.
            if (networkInfo != null && networkInfo.isConnected()) {
                URL url = new URL(urlStr);
                HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
                try {
                    urlc.setConnectTimeout(timeout);
                    urlc.setReadTimeout(timeout);
                    urlc.connect();

                    // Only an exact 200 counts. Redirects and other codes such as 204 are treated
                    // as unreachable.
                    if (urlc.getResponseCode() == 200) {
                        urlReachable = true;
                    }
                } finally {
                    // Disconnecting in finally releases the connection even when reading the
                    // response code throws.
                    urlc.disconnect();
                }
            }
        }
        catch (MalformedURLException e) {
            urlReachable = false;
        }
        catch (IOException e) {
            urlReachable = false;
        }
        catch (NullPointerException npe) {
            urlReachable = false;
        }
        catch (Exception e) {
            urlReachable = false;
            AppLogger.error("ConHealthDateCheckerTask", "Unexpected error: " + e.getMessage());
        }
        return urlReachable;
    }

    @Override
    protected Void doInBackground(Void... params) {
        checkInternetConnectivity();
        syncNtpTime();

        return null;
    }

    @Override
    protected void onPostExecute(Void t) {
        // Runs on the UI thread after doInBackground. retryOnFailure is passed through unchanged
        // for the listener to act on.
        resultCallback.onConnectionChecked(new ConnectionStatus(pingResult, httpReachable, checkedTime), retryOnFailure);
    }
}
