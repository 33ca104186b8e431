/*
 * Full-screen notice for a blocked application; the application's name arrives in the
 * "application" extra. The OK button and the back key both send the user to the home screen and
 * finish this activity. onStop finishes it too, so the notice does not stay in the back stack once
 * it is hidden.
 */
package com.lannomex.android.bormdm.app.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import de.iotiq.android.gbs.R;

public class AppBlockActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        setContentView(R.layout.activity_app_block);

        Button button = (Button)findViewById(R.id.appBlockOkButton);
        button.setOnClickListener(this);

        Bundle extra = getIntent().getExtras();
        TextView text = (TextView)findViewById(R.id.applicationNameTextView);
        // Expects the launching intent to carry the "application" string extra.
        text.setText(extra.getString("application"));
    }

    @Override
    protected void onStop() {
        finish();
        super.onStop();
    }

    @Override
    public void onClick(View v) {
        goHome();
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goHome();
            finish();
            // The home intent has already moved the user away, so the key is reported as not
            // handled after finishing.
            return false;
        }

        return super.onKeyDown(keyCode, event);
    }

    private void goHome() {
        Intent homeIntent = new Intent(Intent.ACTION_MAIN);
        homeIntent.addCategory( Intent.CATEGORY_HOME );
        // ACTION_MAIN with CATEGORY_HOME opens the launcher, not the app that was blocked.
        homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(homeIntent);
    }
}
