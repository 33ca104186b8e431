package com.lannomex.android.bormdm.app.management.data.bluetooth;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.ManagementFactory;
import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.management.NotSupportedException;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Logs the Wi-Fi and mobile traffic of the listed apps once per period from NetworkStatsManager
 * (API 23; needs usage access) into the device log.
 */
@TargetApi(Build.VERSION_CODES.M)
public class MarshmallowBluetoothController extends BluetoothController {

    private static final String TAG = "AppNetworkUsageLogger";

    private final Context context;
    private final PrefManager prefs;

    public MarshmallowBluetoothController(Context context) {
        this.context = context;
        this.prefs = new PrefManager(context);
    }

    @Override
    public void logAppNetworkUsage(List<String> packages, Integer periodMinutes) throws NotSupportedException {
        if (packages == null || packages.isEmpty() || periodMinutes == null || periodMinutes <= 0) {
            return;
        }
        long now = System.currentTimeMillis();
        long period = periodMinutes * 60000L;
        long last = prefs.getLastAppNetworkLogTime();
        if (last > 0 && now - last < period) {
            return;
        }
        long start = last > 0 ? last : now - period;

        NetworkStatsManager statsManager = (NetworkStatsManager) context.getSystemService(Context.NETWORK_STATS_SERVICE);
        if (statsManager == null) {
            throw new NotSupportedException();
        }
        String subscriberId = getSubscriberId();
        PackageManager packageManager = context.getPackageManager();
        for (String packageName : packages) {
            try {
                int uid = packageManager.getApplicationInfo(packageName, 0).uid;
                long[] wifi = sumBytes(statsManager, ConnectivityManager.TYPE_WIFI, null, start, now, uid);
                long[] mobile = sumBytes(statsManager, ConnectivityManager.TYPE_MOBILE, subscriberId, start, now, uid);
                JSONObject usage = new JSONObject();
                usage.put("packageName", packageName);
                usage.put("from", start);
                usage.put("to", now);
                usage.put("wifiR", wifi[0]);
                usage.put("wifiS", wifi[1]);
                usage.put("mobileR", mobile[0]);
                usage.put("mobileS", mobile[1]);
                ManagementFactory.getInstance().getLogManager(context).logEvent("app_network_usage", usage.toString());
            } catch (PackageManager.NameNotFoundException e) {
                AppLogger.debugOnly(TAG, "Not installed: " + packageName);
            } catch (SecurityException e) {
                AppLogger.warn(TAG, "No usage access for network statistics");
                return;
            } catch (JSONException e) {
                AppLogger.error(TAG, "JSONException", e);
            }
        }
        prefs.setLastAppNetworkLogTime(now);
    }

    /**
     * Received and sent bytes of uid on the network type.
     */
    private long[] sumBytes(NetworkStatsManager statsManager, int networkType, String subscriberId,
                            long start, long end, int uid) {
        long[] total = new long[2];
        NetworkStats stats = statsManager.queryDetailsForUid(networkType, subscriberId, start, end, uid);
        NetworkStats.Bucket bucket = new NetworkStats.Bucket();
        while (stats.hasNextBucket()) {
            stats.getNextBucket(bucket);
            total[0] += bucket.getRxBytes();
            total[1] += bucket.getTxBytes();
        }
        stats.close();
        return total;
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    private String getSubscriberId() {
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return telephonyManager == null ? null : telephonyManager.getSubscriberId();
        } catch (SecurityException e) {
            return null;
        }
    }
}
