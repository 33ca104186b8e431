/*
 * Shows a screen whose only button stops the ringing through RingDeviceService.stopRinging and
 * then closes it.
 */
package com.lannomex.android.bormdm.app.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.lannomex.android.bormdm.app.services.RingDeviceService;

import de.iotiq.android.gbs.R;

/**
 * Opened from the ringing notification of RingDeviceService: the button stops the ringing.
 */
public class RingDeviceActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ring_device);
        setTitle(R.string.ring_device_service_title);

        Button stopButton = (Button) findViewById(R.id.stopRingingButton);
        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the activity as context; finish runs only after the stop call returns.
                RingDeviceService.stopRinging(RingDeviceActivity.this);
                finish();
            }
        });
    }
}
