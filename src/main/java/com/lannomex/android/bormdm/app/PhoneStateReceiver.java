/*
 * Reacts to phone-state broadcasts by reading the call state and number extras and asking
 * CallBlocker whether the call is allowed. A blocked ringing or off-hook call shows a toast, and
 * the idle state lets the blocker react to the call ending.
 */
package com.lannomex.android.bormdm.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.lannomex.android.bormdm.app.management.calls.CallBlocker;

import de.iotiq.android.gbs.R;

public class PhoneStateReceiver extends BroadcastReceiver {

    /**
     * Created lazily on the first broadcast and reused only for as long as this receiver instance
     * lives.
     */
    private CallBlocker callBlocker;

    @Override
    public void onReceive(Context context, Intent intent) {

        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        String incomingNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);

        if (callBlocker == null)
            callBlocker = new CallBlocker(context);

        // The constant's equals is called on the state, so a missing state extra (null) matches no
        // branch and does nothing.
        if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
            // Blocks incoming call
            if (!callBlocker.isIncomingCallAllowed(incomingNumber))
                Toast.makeText(context, R.string.call_block_message, Toast.LENGTH_LONG).show();
        } else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
            // Blocks outgoing call
            if (!callBlocker.isOutgoingCallAllowed(incomingNumber))
                Toast.makeText(context, R.string.call_block_message, Toast.LENGTH_LONG).show();
        } else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)){
            // Called when the call state returns to idle.
            callBlocker.onCallIdle();
        }
    }
}
