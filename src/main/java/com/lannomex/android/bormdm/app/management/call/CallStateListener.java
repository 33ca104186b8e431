package com.lannomex.android.bormdm.app.management.call;

import android.content.Context;
import android.database.Cursor;
import android.provider.CallLog;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.ManagementFactory;
import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.management.log.DeviceStateReporter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * When a call ends and the log_call policy is on, writes the call log rows not logged yet to the
 * device log and remembers the last row id.
 */
public class CallStateListener extends PhoneStateListener {

    private static final String TAG = "CallStateListener";

    private final Context context;
    private final PrefManager prefs;
    private int lastState = TelephonyManager.CALL_STATE_IDLE;

    public CallStateListener(Context context) {
        this.context = context;
        this.prefs = new PrefManager(context);
    }

    @Override
    public void onCallStateChanged(int state, String number) {
        if (state == TelephonyManager.CALL_STATE_IDLE && lastState != TelephonyManager.CALL_STATE_IDLE
                && prefs.isLogCall()) {
            logNewCalls();
        }
        lastState = state;
    }

    private void logNewCalls() {
        String[] projection = {CallLog.Calls._ID, CallLog.Calls.NUMBER, CallLog.Calls.TYPE,
                CallLog.Calls.DATE, CallLog.Calls.DURATION};
        int lastId = prefs.getLastCallLogId();
        DeviceStateReporter reporter = ManagementFactory.getInstance().getLogManager(context);
        try (Cursor cursor = context.getContentResolver().query(CallLog.Calls.CONTENT_URI, projection,
                CallLog.Calls._ID + " > ?", new String[]{String.valueOf(lastId)}, CallLog.Calls._ID + " ASC")) {
            if (cursor == null) {
                return;
            }
            while (cursor.moveToNext()) {
                int id = cursor.getInt(0);
                JSONObject call = new JSONObject();
                call.put("number", cursor.getString(1));
                call.put("type", cursor.getInt(2));
                call.put("date", cursor.getLong(3));
                call.put("duration", cursor.getLong(4));
                reporter.logEvent("call", call.toString());
                lastId = Math.max(lastId, id);
            }
            prefs.setLastCallLogId(lastId);
        } catch (SecurityException e) {
            AppLogger.warn(TAG, "No permission to read the call log");
        } catch (JSONException e) {
            AppLogger.error(TAG, "JSONException", e);
        }
    }
}
