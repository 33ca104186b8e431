package com.lannomex.android.bormdm.app.activities;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.tasks.OnSuccessListener;
import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.basicmdm.ActionLocationManager;
import com.lannomex.android.bormdm.app.basicmdm.BasicMdmHelper;
import com.lannomex.android.bormdm.app.basicmdm.InstantLocationClient;
import com.lannomex.android.bormdm.app.basicmdm.InstantLocationRequest;

import de.iotiq.android.gbs.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

/**
 * Last step of a check-out (request 6 of BasicDashboardActivity, extras metaData, startTimeStrData,
 * endTimeStr, durationData): shows the work times, takes a description and optionally the
 * customer's signature (CustomerSignActivity), and sends the check-out to the server. Returns
 * RESULT_OK once the report is handed over; it is queued when the server cannot be reached.
 */
public class GetDetailActivity extends BaseActivity {

    private static final int REQUEST_SIGNATURE = 1;

    private EditText descriptionEditText;
    private TextView signedByTextView;
    private String signature;
    private String authorizedPerson;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_detail);

        Intent intent = getIntent();
        ((TextView) findViewById(R.id.detailStartTimeTextView)).setText(intent.getStringExtra("startTimeStrData"));
        ((TextView) findViewById(R.id.detailEndTimeTextView)).setText(intent.getStringExtra("endTimeStr"));
        ((TextView) findViewById(R.id.detailDurationTextView)).setText(intent.getStringExtra("durationData"));
        descriptionEditText = (EditText) findViewById(R.id.detailDescriptionEditText);
        signedByTextView = (TextView) findViewById(R.id.detailSignedByTextView);

        if (savedInstanceState != null) {
            signature = savedInstanceState.getString("signature");
            authorizedPerson = savedInstanceState.getString("authorizedPerson");
        }
        showSignedBy();

        Button signButton = (Button) findViewById(R.id.detailSignButton);
        signButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivityForResult(new Intent(GetDetailActivity.this, CustomerSignActivity.class), REQUEST_SIGNATURE);
            }
        });

        Button sendButton = (Button) findViewById(R.id.detailSendButton);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendCheckout();
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("signature", signature);
        outState.putString("authorizedPerson", authorizedPerson);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SIGNATURE && resultCode == RESULT_OK && data != null) {
            signature = data.getStringExtra("BITMAP_BASE64_DATA");
            authorizedPerson = data.getStringExtra("AUTHORIZED_PERSON_DATA");
            showSignedBy();
        }
    }

    private void showSignedBy() {
        if (authorizedPerson != null) {
            signedByTextView.setText(getString(R.string.detail_signed_by, authorizedPerson));
            signedByTextView.setVisibility(View.VISIBLE);
        } else {
            signedByTextView.setVisibility(View.GONE);
        }
    }

    /**
     * The check-out meta built by the dashboard gets the description, the work times and the
     * signature, and goes out with the device's current location.
     */
    private void sendCheckout() {
        JSONObject meta;
        try {
            String metaData = getIntent().getStringExtra("metaData");
            meta = metaData != null ? new JSONObject(metaData) : new JSONObject();
            meta.put("description", descriptionEditText.getText().toString());
            meta.put("startTime", getIntent().getStringExtra("startTimeStrData"));
            meta.put("endTime", getIntent().getStringExtra("endTimeStr"));
            meta.put("duration", getIntent().getStringExtra("durationData"));
            if (signature != null) {
                meta.put("signature", signature);
                meta.put("authorizedPerson", authorizedPerson);
            }
        } catch (JSONException e) {
            AppLogger.error("GetDetailActivity", "Cannot build check-out meta", e);
            return;
        }

        final Context appContext = getApplicationContext();
        final String checkoutMeta = meta.toString();
        // The device's current fix, as check-in and travel take it.
        new ActionLocationManager(appContext, null, 0.0f).requestLastLocation(new OnSuccessListener<Location>() {
            @Override
            public void onSuccess(Location location) {
                final InstantLocationRequest request = new InstantLocationRequest(UUID.randomUUID().toString(),
                        new BasicMdmHelper(appContext).createLocationItem(location), "Check-out", checkoutMeta);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        new InstantLocationClient(appContext).sendInstantLocation(request, true);
                    }
                }).start();
            }
        });

        setResult(RESULT_OK);
        finish();
    }
}
