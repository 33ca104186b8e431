package com.lannomex.android.bormdm.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import de.iotiq.android.gbs.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppBlockActivityTest {

    @Test
    public void blockedAppIsCoveredUntilThePersonGoesHome() {
        Intent intent = new Intent().putExtra("application", "Games");
        AppBlockActivity activity = Robolectric.buildActivity(AppBlockActivity.class, intent).setup().get();
        assertEquals("Games", ((TextView) activity.findViewById(R.id.applicationNameTextView)).getText().toString());

        activity.findViewById(R.id.appBlockOkButton).performClick();

        Intent home = shadowOf(activity).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertTrue(activity.isFinishing());
    }
}
