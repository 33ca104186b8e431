/*
 * Turns one connection check result into display values. The constructor stores the connection
 * flag, the server-reached flag and the server date, then evaluate picks a background colour,
 * message and text colour. It also records a status code in a static field shared by all
 * instances. The date check takes priority over both connection flags, and the static getters
 * return the connected-state values without needing an instance.
 */
package com.lannomex.android.bormdm.app.management.connectivity;

import de.iotiq.android.gbs.R;

import java.util.Calendar;
import java.util.Date;

public class ConnectionStatus {

    /**
     * Code of the most recently built status: -1 until any instance exists, then 4 for a bad
     * device date, 2 when hasConnection is set, 3 when only serverConnected is set, and 1
     * otherwise.
     */
    private static int lastStatus = -1;

    private final boolean hasConnection;
    private final boolean serverConnected;
    private final Date serverDate;
    private int backgroundColor;
    private int messageRes;
    private int textColor;

    public ConnectionStatus(boolean hasConnection, boolean serverConnected, Date serverDate) {
        this.hasConnection = hasConnection;
        this.serverConnected = serverConnected;
        this.serverDate = serverDate;
        evaluate();
    }

    public static int getLastStatus() {
        return lastStatus;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public int getMessageRes() {
        return messageRes;
    }

    public int getTextColor() {
        return textColor;
    }

    private void evaluate() {
        if (!this.isDateValid()) {
            this.backgroundColor = R.color.date_wrong_yellow;
            this.messageRes = R.string.date_wrong;
            this.textColor = R.color.black;
            lastStatus = 4;

        } else if (this.hasConnection) {
            this.backgroundColor = R.color.connection_green;
            this.messageRes = R.string.connection_available;
            this.textColor = R.color.white;
            lastStatus = 2;

        } else if (this.serverConnected) {
            this.backgroundColor = R.color.connection_orange;
            this.messageRes = R.string.connection_to_server_lost;
            this.textColor = R.color.white;
            lastStatus = 3;

        } else {
            this.backgroundColor = R.color.connection_red;
            this.messageRes = R.string.connection_lost;
            this.textColor = R.color.white;
            lastStatus = 1;
        }
    }

    private boolean isDateValid() {
        if (this.serverDate == null) {
            return true;
        }

        // test if the device date is valid:
        // - 24 hours before the server date
        // - 24 hours after the server date
        Date nowDate = Calendar.getInstance().getTime();
        // Valid only when the device clock is less than 86400000 ms (24 hours) from the server
        // date in either direction. For a server time of 10:00, a device time of 09:00 the next
        // day gives 23 hours and passes, while 11:00 the next day gives 25 hours and fails.
        if (this.serverDate.getTime() - nowDate.getTime() < 86400000L && nowDate
                .getTime() - this.serverDate.getTime() < 86400000L) {
            return true;
        }

        return false;
    }

    // Return Green for no alert
    public static int getConnectedBackgroundColor() {
        return R.color.connection_green;
    }

    public static int getConnectedMessageRes() {
        return R.string.connection_available;
    }

    public static int getConnectedTextColor() {
        return R.color.white;
    }
}
