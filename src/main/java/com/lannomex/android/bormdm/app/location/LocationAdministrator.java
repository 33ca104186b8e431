package com.lannomex.android.bormdm.app.location;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.telephony.NeighboringCellInfo;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.AppUtils;
import com.lannomex.android.bormdm.app.NotificationHelper;
import com.lannomex.android.bormdm.app.activities.GpsInfoActivity;

import de.iotiq.android.gbs.R;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Default location handling. With changeGpsState doing nothing and canForceGps returning false, a
 * GPS-off state leads to the settings screen instead of switching GPS on.
 */
public class LocationAdministrator {

	protected Context context;
    private final NotificationHelper notificationHelper;

    public LocationAdministrator(Context context) {
		this.context = context;
		notificationHelper = new NotificationHelper(context,
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	public boolean changeGpsState(boolean isEnable) {
        AppLogger.warn("LocationAdministrator", "changeGpsState not implemented for this device");
		return true;
	}

    /**
     * GPS off and auto-enable permitted: force GPS on if possible, else open settings. GPS off and
     * not permitted: nothing, and notification 26 is left in place. GPS on but network off with
     * the warning set: open settings. Otherwise notification 26 is cancelled.
     */
    public void handleLocationState(boolean isGpsEnabled, boolean isNetworkEnabled, boolean openPermittedUseGps,
			boolean warnNetworkLocationOff) {
		if (!isGpsEnabled) {
			if (openPermittedUseGps)
				if (canForceGps() && changeGpsState(true)) {
					AppUtils.showMessage(context, context.getString(R.string.gps_force_open_message));
					if (warnNetworkLocationOff)
						if (!isNetworkEnabled)
							openGpsSettings();
				} else {
					openGpsSettings();
				}
		} else if (warnNetworkLocationOff && !isNetworkEnabled)
			openGpsSettings();
		else
			notificationHelper.cancelNotification(26);
	}

    public boolean isProviderEnabled(String provider) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(provider);
    }

	public void openGpsSettings() {
		Intent intent = new Intent(context, GpsInfoActivity.class);
		// NEW_TASK is needed because the context may not be an Activity. SINGLE_TOP avoids
		// stacking a second copy when the screen is already on top.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		context.startActivity(intent);
	}

    public GsmCellInfo getCellInfo() {
		try {
			TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// A non-GSM cell location makes this cast throw. The outer catch then returns null, as
			// it does for a missing location.
			GsmCellLocation gsmCellLoc = (GsmCellLocation) telephonyManager.getCellLocation();
			if (gsmCellLoc == null)
				return null;
            int cid = gsmCellLoc.getCid();
			int lac = gsmCellLoc.getLac();
            // The -1 values remain when the operator string is empty or not numeric.
            int mcc = -1;
			int mnc = -1;
            String networkOperator = telephonyManager.getNetworkOperator();
            try {
                if (networkOperator != null && networkOperator.length() > 0) {
                    // The first three digits are the MCC and the rest are the MNC, e.g. "310260"
                    // gives 310 and 260. A string shorter than three characters throws here and
                    // ends in the outer catch.
                    mcc = Integer.parseInt(networkOperator.substring(0, 3));
                    mnc = Integer.parseInt(networkOperator.substring(3));
                }
            } catch (NumberFormatException e) {
                AppLogger.error("LocationAdministrator", "NumberFormatException at getCellInfo");
            }
            List<NeighboringCellInfo> neighbors = telephonyManager.getNeighboringCellInfo();
			JSONArray neighborJsonArray = new JSONArray();
            if (neighbors != null)
                for (NeighboringCellInfo cell : neighbors) {
                    JSONObject neighbor = new JSONObject();
                    int rssi = cell.getRssi();
                    if (rssi != NeighboringCellInfo.UNKNOWN_RSSI) {
                        // convert ASU to dBm
                        int asu = rssi;
                        // For example, ASU 15 gives -113 + 2*15 = -83 dBm. The field is omitted
                        // when the RSSI is unknown.
                        int dBm = -113 + 2 * asu;
                        neighbor.put("dBm", dBm);
                    }
                    neighbor.put("lac", cell.getLac());
                    neighbor.put("cid", cell.getCid());
                    neighbor.put("psc", cell.getPsc());
                    neighbor.put("networkType", cell.getNetworkType());
                    neighborJsonArray.put(neighbor);
                }
            return new GsmCellInfo(cid, mcc, mnc, lac, neighborJsonArray.toString());
		} catch (Exception e) {
            AppLogger.error("LocationAdministrator", "Exception at getCellInfo", e);
        }
        return null;
	}

    public boolean canForceGps() {
        return false;
    }

}
