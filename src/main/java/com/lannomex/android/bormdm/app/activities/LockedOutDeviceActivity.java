/*
 * Shows a full-screen lock screen with the app's label. When the intent's "hasPassword" extra is
 * true, it also shows a password field, a show-password checkbox and an unlock button. The back
 * key is swallowed, and the screen finishes itself once any change in the user preferences shows
 * the device is no longer locked out. A typed password is checked against the stored value, and a
 * match asks the device manager to unlock.
 */
package com.lannomex.android.bormdm.app.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lannomex.android.bormdm.app.AndroidHelper;
import com.lannomex.android.bormdm.app.ManagementFactory;
import com.lannomex.android.bormdm.app.PrefManager;

import de.iotiq.android.gbs.R;

/**
 * An activity to be shown when the device is locked.
 */
public class LockedOutDeviceActivity extends BaseActivity
{
    private EditText passwordField;

    /**
     * Closes the screen once the device is unlocked, by the password or by the server. Kept in a
     * field, as the preferences hold their listeners weakly.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener unlockListener =
            new SharedPreferences.OnSharedPreferenceChangeListener()
    {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
        {
            // The lock flag is read again on every preference change, so changes to other keys
            // leave the screen open unless the flag is cleared.
            if (!new PrefManager(LockedOutDeviceActivity.this).isLockedOutDevice())
            {
                finish();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        android.support.v7.app.ActionBar bar = getSupportActionBar();
        if (bar != null)
            bar.hide();

        // Defaults to false, so the unlock controls stay hidden when the extra is missing.
        boolean hasPassword = getIntent().getBooleanExtra("hasPassword", false);
        setContentView(R.layout.activity_locked_out_device);
        setupUnlockViews(hasPassword);

        TextView appNameTextView = (TextView) findViewById(R.id.applicationNameTextView);
        appNameTextView.setText(new AndroidHelper(this).getAppLabel(getPackageName()));
        // This same field instance is unregistered in onDestroy; registering a new object here
        // would leave nothing matching to unregister.
        new PrefManager(this).registerUserPrefsListener(unlockListener);
    }

    @Override
    protected void onDestroy()
    {
        new PrefManager(this).unregisterUserPrefsListener(unlockListener);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Returning false for back skips the default handling that would finish the activity; all
        // other keys go to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void setupUnlockViews(boolean hasPassword)
    {
        passwordField = (EditText) findViewById(R.id.unlockPasswordEditText);
        final CheckBox showPassword = (CheckBox) findViewById(R.id.unlockShowPassCheckBox);
        Button unlockButton = (Button) findViewById(R.id.unlockButton);

        if (hasPassword)
        {
            passwordField.setVisibility(View.VISIBLE);
            showPassword.setVisibility(View.VISIBLE);
            unlockButton.setVisibility(View.VISIBLE);
        }
        else
        {
            passwordField.setVisibility(View.GONE);
            showPassword.setVisibility(View.GONE);
            unlockButton.setVisibility(View.GONE);
        }

        // Attached even when the controls are hidden; checking the box switches the input type
        // between visible and masked text.
        showPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if (isChecked)
                {
                    passwordField.setInputType(InputType.TYPE_CLASS_TEXT |
                            InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                }
                else
                {
                    passwordField.setInputType(InputType.TYPE_CLASS_TEXT |
                            InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
            }
        });

        unlockButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                checkPassword(passwordField.getText().toString());
            }
        });
    }

    /**
     * Empty input gets its own message and is never compared. Otherwise the String hashCode of the
     * input is compared with the stored int. This method does not finish the screen itself; the
     * screen closes through unlockListener when the stored lock flag clears.
     */
    private void checkPassword(String password)
    {
        PrefManager settings = new PrefManager(this);
        int passwordHash = settings.getUnlockPassword();
        if (password == null || password.isEmpty())
        {
            Toast.makeText(this, R.string.unlock_empty_password, Toast.LENGTH_LONG).show();
        }
        else if (passwordHash == password.hashCode())
        {
            ManagementFactory.getInstance().getDeviceManager(this).unlockDevice();
        }
        else
        {
            Toast.makeText(this, R.string.unlock_invalid_password, Toast.LENGTH_LONG).show();
        }
    }
}
