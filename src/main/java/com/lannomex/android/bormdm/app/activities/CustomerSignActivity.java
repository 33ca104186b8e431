/*
 * Collects a customer's signature and the authorized person's name and returns both to the caller.
 * The name goes under AUTHORIZED_PERSON_DATA, and the signature, scaled to 200 pixels wide and
 * JPEG-encoded, goes under BITMAP_BASE64_DATA as a Base64 string. The save and clear buttons stay
 * disabled and half transparent until a stroke is completed on the pad, and the clear button
 * empties the pad again.
 */
package com.lannomex.android.bormdm.app.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.github.gcacace.signaturepad.views.SignaturePad;

import de.iotiq.android.gbs.R;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CustomerSignActivity extends AppCompatActivity implements View.OnClickListener {

    private EditText authorizedNameField;
    private TextView dateField;

    private Button saveButton;
    private Button clearButton;
    /**
     * Set as soon as a stroke starts, and save refuses to finish while it is false.
     */
    private boolean hasSigned = false;
    private Context context;
    private final float outputSize = 200f;
    SignaturePad signaturePad;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_sign);

        context = this;

        clearButton = (Button) findViewById(R.id.clearButton);
        saveButton = (Button) findViewById(R.id.saveButton);
        dateField = (TextView) findViewById(R.id.dateField);
        authorizedNameField = (EditText) findViewById(R.id.authorizedCustomerName);

        clearButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);

        SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy", Locale.GERMAN);
        String currentDate = df.format(new Date());
        // Today's date is only displayed, as day-month-year, and is not part of the result.
        dateField.setText(currentDate);

        signaturePad = (SignaturePad) findViewById(R.id.signature_pad);
        setupSignaturePad();
    }

    private void setupSignaturePad() {
        this.setButtonEnabled(saveButton, false);
        this.setButtonEnabled(clearButton, false);

        signaturePad.setOnSignedListener(new SignaturePad.OnSignedListener() {
            @Override
            public void onStartSigning() {
                hasSigned = true;
            }

            @Override
            public void onSigned() {
                setButtonEnabled(saveButton, true);
                setButtonEnabled(clearButton, true);

            }

            @Override
            public void onClear() {
                setButtonEnabled(saveButton, false);
                setButtonEnabled(clearButton, false);
            }
        });
    }

    @Override
    public void onClick(View view) {
        if (view.equals(clearButton)) {
            signaturePad.clear();
        } else if (view.equals(saveButton)) {
            String authorizedPerson = authorizedNameField.getText().toString().trim();
            // The trimmed name needs at least three characters, so " Al " is rejected.
            if (authorizedPerson.length() < 3) {
                Toast.makeText(this.context, R.string.authorized_person_name_warning, Toast.LENGTH_LONG).show();
                return;
            }
            if (!hasSigned) {
                Toast.makeText(this.context, R.string.sign_warning, Toast.LENGTH_LONG).show();
                return;
            }
            Bitmap scaledSignature = scaleBitmap(signaturePad.getSignatureBitmap());
            Intent backIntent = new Intent();
            backIntent.putExtra("BITMAP_BASE64_DATA", encodeToBase64(scaledSignature));
            backIntent.putExtra("AUTHORIZED_PERSON_DATA", authorizedPerson);
            setResult(Activity.RESULT_OK, backIntent);
            finish();

        }
    }

    private String encodeToBase64(Bitmap image) {
        Bitmap immagex = image;

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Quality 100 is the highest JPEG quality, and Base64.DEFAULT inserts line breaks into the
        // returned string.
        immagex.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
    }

    public void setButtonEnabled(Button button, boolean state) {
        button.setEnabled(state);
        // Disabled buttons are drawn at half opacity.
        button.setAlpha(state ? 1f : 0.5f);
    }

    public Bitmap scaleBitmap(Bitmap bitmap) {
        int width =  (int) outputSize;
        // The height keeps the aspect ratio through float division, so an 800 by 400 bitmap
        // becomes 200 by 100, and filtering is off.
        int height = Math.round(outputSize / bitmap.getWidth() * bitmap.getHeight());
        Bitmap output= Bitmap.createScaledBitmap(bitmap, width, height, false);

        return output;
    }
}
