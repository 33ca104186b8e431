/*
 * Starts a connection test against the configured server. Each call reads the server URL, looks up
 * the system ConnectivityManager, and passes both to a new NetworkTimeCheckTask, which it then
 * executes. The task also receives the listener and the user-action flag, and results reach
 * callers only through the ConnectionListener given to the constructor.
 */
package com.lannomex.android.bormdm.app.management.connectivity;

import android.content.Context;
import android.net.ConnectivityManager;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.AppUtils;

public class ConnectionHealthCheckManager {

    private ConnectionListener listener;
    private Context context;

    public ConnectionHealthCheckManager(Context context, ConnectionListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void checkConnection(boolean isUserAction) {
        try {
            String url = AppUtils.getServerUrl(this.context);
            ConnectivityManager connectivityManager = ((ConnectivityManager) this.context
                    .getSystemService(Context.CONNECTIVITY_SERVICE));
            NetworkTimeCheckTask connectionTestAsyncTask = new NetworkTimeCheckTask(
                    url, connectivityManager, this.listener, isUserAction);
            connectionTestAsyncTask.execute();
        } catch (Exception e) {
            // A failure while building or starting the task is only logged, so the listener gets
            // no call for that attempt.
            AppLogger.error("ConnectionHealthCheckMan", "Unexpected error: " + e.getMessage());
        }
    }

    public interface ConnectionListener {

        public void onConnectionChecked(ConnectionStatus connectionStatus, boolean isUserAction);
    }
}
