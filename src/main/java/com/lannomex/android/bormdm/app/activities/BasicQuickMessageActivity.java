/*
 * Shows a screen of quick-message buttons built from the stored quick-message list, plus a
 * free-text field, and sends whichever text the user picks to the admin. Every send goes through
 * sendMessage, which shows a toast and calls broadcastMessage. broadcastMessage sends a
 * permission-guarded broadcast and then starts a background thread that processes the outgoing
 * queue. After any click, each quick button whose text is still in the stored list is disabled for
 * two seconds. On each resume the screen asks at most once for fine-location permission and has
 * the location poll scheduler report the provider state.
 */
package com.lannomex.android.bormdm.app.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.Toast;

import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.basicmdm.BasicMdmHelper;
import com.lannomex.android.bormdm.app.basicmdm.BasicMdmQueueProcessor;
import com.lannomex.android.bormdm.app.location.LocationPollScheduler;

import de.iotiq.android.gbs.R;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class BasicQuickMessageActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Maps each quick-message text to its button; onClick uses it to find the text a tapped button
     * sends, and refreshButtons uses it to find buttons to disable.
     */
    private Map<String, Button> quickButtons = new HashMap<>();
    private PrefManager settings;
    private TableLayout buttonsLayout;
    private EditText messageInput;
    private Button sendButton;
    /**
     * Set once the permission dialog has been shown, so later resumes of the same instance do not
     * prompt again.
     */
    private boolean locationPermissionRequested = false;

    // Icon names resides in res/drawable/ folder
    private static final String[] iconNames = {
            "ic_access_time_black_24dp",
            "ic_sick",
            "ic_location_question",
            "ic_people_black_24dp",
            "ic_cleaning_utils",
            "ic_returning_black"
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_basic_sms_sending);
        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/dosis-medium.otf");
        Typeface boldTypeface = Typeface.createFromAsset(getAssets(), "fonts/dosis-bold.otf");
        buttonsLayout = (TableLayout)findViewById(R.id.buttonsLayout);
        messageInput = (EditText) findViewById(R.id.newMessageText);
        sendButton = (Button)findViewById(R.id.sendNewMessageButton);
        sendButton.setOnClickListener(this);
        sendButton.setTypeface(boldTypeface);
        messageInput.setTypeface(typeface);
        messageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Keeps the send button enabled only while the field holds text, so clearing the
                // field after a send disables it again.
                sendButton.setEnabled(editable.length() != 0);
            }
        });
        settings = new PrefManager(this);
        Map<String, Integer> qm = settings.getQuickMessagesList(this);
        // Button order follows the iteration order of the map returned by the preference manager.
        addButtons(qm, typeface);
        // Keeps the soft keyboard hidden when the window gains focus until the user taps the text
        // field.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, but asks at most once per screen instance. The user's answer is
        // handled in onRequestPermissionsResult.
        requestLocationPermission();
        final LocationPollScheduler locHelper = new LocationPollScheduler(this);
        locHelper.notifyProviderState();
    }

    /**
     * Adds one table row per quick message, each holding one button styled by its priority and
     * given an icon by its position. All buttons share one LayoutParams, 200 pixels wide with the
     * margins from the dimension resources.
     */
    private void addButtons(Map<String, Integer> qm, final Typeface typeface) {
        int btnMarginTopBottom = (int) getResources().getDimension(R.dimen.quick_message_button_margin);
        int mrgSide = (int) getResources().getDimension(R.dimen.quick_message_button_margin_side);
        int counter = 0;
        TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(200, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.topMargin = btnMarginTopBottom;
        layoutParams.rightMargin = mrgSide;
        layoutParams.leftMargin = mrgSide;
        TableRow row = new TableRow(this);
        for (Map.Entry<String, Integer> entry : qm.entrySet()) {
            String key = entry.getKey();
            int priority = entry.getValue();
            ContextThemeWrapper ctw = new ContextThemeWrapper(this, R.style.QuickMessageBtn);
            Button btn = new Button(ctw);
            btn.setText(key);
            btn.setTypeface(typeface);
            // View.setBackground exists only from API 16, so older devices keep the style's
            // background; priority 2 gives blue, 1 gives red and any other value green.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                int resId;
                if (priority == 2) {
                    resId = R.drawable.oval_background_left_blue;
                } else if (priority == 1) {
                    resId = R.drawable.oval_background_left_red;
                } else {
                    resId = R.drawable.oval_background_left_green;
                }
                btn.setBackground(ContextCompat.getDrawable(getApplicationContext(), resId));
            }

            // Draw icon drawable on left side of the Button
            btn.setCompoundDrawablesWithIntrinsicBounds(counter < iconNames.length ? getIconId(iconNames[counter]) : 0, 0, 0, 0);

            btn.setOnClickListener(this);
            // Each button is placed in its own table row
            TableRow subTableRow = new TableRow(this);
            buttonsLayout.addView(subTableRow);
            subTableRow.addView(btn, layoutParams);
            counter++;
            quickButtons.put(key, btn);
        }
    }

    /**
     * Get resource id of an icon
     * that resides on res/drawable/ folder
     * @param iconName Icon name
     * @return  Resource Id
     */
    private int getIconId(String iconName) {
        // Looks up the drawable by name at run time and returns 0 when no such drawable exists.
        return getResources().getIdentifier(iconName, "drawable", getPackageName());
    }

    @Override
    public void onClick(View view) {
        // The send button sends the typed text and clears the field; any other view is matched
        // against the quick buttons by a linear scan of the map.
        if (view.equals(sendButton)) {
            if (messageInput.getText() != null  && !messageInput.getText().toString().isEmpty()) {
                sendMessage(messageInput.getText().toString());
                messageInput.setText("");
            }
        } else {
            String message;
            for (Map.Entry<String, Button> entry : quickButtons.entrySet()) {
                message = entry.getKey();
                if (view.equals(entry.getValue())) {
                    sendMessage(message);
                    break;
                }
            }
        }
        // Runs for every click, including the send button, so the quick buttons are briefly locked
        // after any send.
        refreshButtons();
    }

    private void refreshButtons() {
        if (settings == null) {
            settings = new PrefManager(this);
        }
        // Re-reads the stored list, so a text removed from it since onCreate keeps its button
        // enabled.
        Map<String, Integer> qm = settings.getQuickMessagesList(this);
        String msg;
        for (Map.Entry<String, Integer> entry : qm.entrySet()) {
            msg = entry.getKey();
            Button btn = quickButtons.get(msg);
            if (btn != null) {
                disableTemporarily(btn);
            }
        }
    }

    private void disableTemporarily(final Button btn) {
        btn.setEnabled(false);
        final int DELAY = 2000; // 2 seconds
        // The runnable is posted to the button's own queue and re-enables it on the main thread
        // after 2000 ms; taps in between are ignored because the button is disabled.
        btn.postDelayed(new Runnable() {
            @Override
            public void run() {
                btn.setEnabled(true);
            }
        }, DELAY);
    }

    private void sendMessage(String message) {
        // Skips empty text, e.g. a quick message stored with an empty key, so no blank broadcast
        // is sent.
        if (message == null || message.isEmpty()) {
            return;
        }
        Toast.makeText(this, R.string.sending_message, Toast.LENGTH_SHORT).show();
        broadcastMessage(message);
    }

    private void requestLocationPermission() {
        // Asks only when the permission is missing and this instance has not asked yet; request
        // code 1 is the code onRequestPermissionsResult checks.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && !locationPermissionRequested) {
            locationPermissionRequested = true;
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // An empty grantResults array, as when the request is interrupted, is treated as a
                // denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, R.string.gps_permission_granted, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, R.string.gps_permission_not_granted, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Sends message to admin with broadcast
     * @param message message content
     */
    private void broadcastMessage(String message) {
        if (message == null) {
            return;
        }
        // The intent carries the receiver, the send time in epoch milliseconds, the text, an empty
        // attachment path, an unencrypted flag and metadata built by BasicMdmHelper.
        Intent msgIntent = new Intent("com.lannomex.android.action.SEND_MESSAGE");
        msgIntent.putExtra("receiver", "admin");
        msgIntent.putExtra("fromBasicMdm", true);
        msgIntent.putExtra("date_sent", new Date().getTime());
        msgIntent.putExtra("content", message);
        msgIntent.putExtra("attachment_path", "");
        msgIntent.putExtra("encrypted", false);
        BasicMdmHelper listener = new BasicMdmHelper(this);
        msgIntent.putExtra("meta", listener.createMeta("Text Message", null));

        // Only receivers holding this permission get the broadcast, and the queue sync starts
        // right after without waiting for any receiver.
        this.sendBroadcast(msgIntent, "com.lannomex.android.bormdm.BROADCASTER");
        syncInBackground();
    }

    /**
     * Requests sync queues to send a message
     */
    private void syncInBackground() {
        if (settings == null) {
            settings = new PrefManager(this);
        }

        // The user name is read on the main thread, and processQueue then runs on a new thread for
        // each sent message so it does not block the UI.
        final BasicMdmQueueProcessor queueProcessor = new BasicMdmQueueProcessor(getApplicationContext(), settings.getUserName());
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                queueProcessor.processQueue();
            }
        });
        t.start();
    }
}
