/*
 * Collects a customer's name and address, prefilled from the launching intent together with fixed
 * coordinates, and posts them to the server through BasicMdmClient. onCreate reads the extras and
 * fills the form. The save button's listener checks the name and the coordinate ranges before
 * calling submitCustomer. On success the server's response is turned back into JSON and returned
 * to the caller as the "NewCustomerData" extra with RESULT_OK. On failure a toast appears and the
 * screen finishes with RESULT_CANCELED.
 */
package com.lannomex.android.bormdm.app.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.lannomex.android.bormdm.app.basicmdm.BasicMdmClient;
import com.lannomex.android.bormdm.app.basicmdm.Customer;
import com.lannomex.android.bormdm.app.basicmdm.DateTypeAdapter;
import com.google.gson.GsonBuilder;

import de.iotiq.android.gbs.R;

import java.util.Date;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class AddNewCustomerActivity extends Activity {
    private Context context;

    private EditText nameEditText;
    private EditText addressEditText;
    private Button saveButton;

    private String customerName;
    private String customerAddress;
    /**
     * Latitude and longitude come only from the intent; the form has no fields for them, so they
     * stay fixed for the life of this screen.
     */
    private Float latitude;
    private Float longitude;

    private BasicMdmClient customerService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_new_customer);
        context = this;

        nameEditText = (EditText) findViewById(R.id.customerName);
        addressEditText = (EditText) findViewById(R.id.customerAddress);
        saveButton = (Button) findViewById(R.id.saveButton);

        customerService = new BasicMdmClient(this);

        Intent intent = getIntent();
        customerName = intent.getStringExtra("NewCustomerName");
        customerAddress = intent.getStringExtra("NewCustomerAddress");
        // The defaults -91 and -181 lie just outside the accepted ranges, so a missing extra makes
        // the save check reject the coordinates instead of sending 0,0.
        latitude = ((float) intent.getDoubleExtra("NewCustomerLatitude", -91.0));
        // The longitude key includes a leading space and must match the key the sender writes
        // character for character.
        longitude = ((float) intent.getDoubleExtra(" NewCustomerLongitude", -181.0));

        populateFields();
        setupSaveButton();
    }

    private void setupSaveButton() {
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The field contents are read at click time and overwrite the intent values, so
                // the user's edits win over the prefilled text.
                customerName = nameEditText.getText().toString();
                customerAddress = addressEditText.getText().toString();

                // Trimming rejects a name made only of spaces; the address is not checked and may
                // be empty.
                if (customerName.trim().equals("")) {
                    Toast.makeText(context, R.string.customer_name_warn_text, Toast.LENGTH_LONG).show();
                } else {
                    // The bounds are inclusive: a latitude of 90.0 passes, while the missing-extra
                    // default of -91.0 fails and shows the coordinate toast.
                    if (latitude >= -90.0F && longitude >= -180.0F && latitude <= 90.0F && longitude <= 180.0F) {
                        AddNewCustomerActivity.this.submitCustomer();
                    } else {
                        Toast.makeText(context, R.string.coordinate_error_text, Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
    }

    private void submitCustomer() {
        Customer customer = new Customer(this.customerName, this.latitude, this.longitude, this.customerAddress);

        this.customerService.sendCustomer(customer, new Callback<Object>() {
            @Override
            public void success(Object o, Response response) {
                // The response object is serialized again so the caller receives plain JSON text;
                // any Date fields are written through DateTypeAdapter.
                String json = new GsonBuilder().registerTypeAdapter(Date.class, new DateTypeAdapter()).create().toJson(o);

                Intent intent = new Intent();
                intent.putExtra("NewCustomerData", json);
                // Also stores 1 in the extras, the same request code the map screen passes to
                // startActivityForResult.
                intent.putExtra("requestCode", 1);
                setResult(RESULT_OK, intent);
                finish();
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                Toast.makeText(context, R.string.customer_response_error_text, Toast.LENGTH_LONG).show();
                // The map screen forwards this cancel result to its own caller and then finishes
                // as well.
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    private void populateFields() {
        // An empty string leaves the field with whatever the layout gives it.
        if (!customerName.equals("")) {
            nameEditText.setText(customerName);
        }
        if (!customerAddress.equals("")) {
            addressEditText.setText(customerAddress);
        }
    }
}
