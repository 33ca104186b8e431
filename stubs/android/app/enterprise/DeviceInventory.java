// Stand-in for Samsung's Knox SDK (not served by any registry): keeps what is set, no device behind it.
package android.app.enterprise;

public class DeviceInventory {

    private boolean wifiStatisticEnabled;
    private boolean dataCallStatisticsEnabled;

    DeviceInventory() {
    }

    public synchronized boolean getWifiStatisticEnabled() {
        return wifiStatisticEnabled;
    }

    public synchronized boolean setWifiStatisticEnabled(boolean enable) {
        wifiStatisticEnabled = enable;
        return true;
    }

    public synchronized boolean setDataCallStatisticsEnabled(boolean enable) {
        dataCallStatisticsEnabled = enable;
        return true;
    }

    public long getBytesReceivedWiFi() {
        return 0;
    }

    public long getBytesSentWiFi() {
        return 0;
    }

    public long getBytesReceivedNetwork() {
        return 0;
    }

    public long getBytesSentNetwork() {
        return 0;
    }
}
