/*
 * Drives the signature screen under Robolectric. Each test builds and lays out the screen, draws a
 * stroke on the signature pad with synthetic touches, and then checks the save button, the
 * returned result and whether the screen is finishing. A result goes back to the caller only when
 * a signature exists and the trimmed name is accepted. Clearing the pad returns the screen to its
 * unsigned state.
 */
package com.lannomex.android.bormdm.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.EditText;

import com.github.gcacace.signaturepad.views.SignaturePad;

import de.iotiq.android.gbs.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CustomerSignActivityTest {

    /**
     * Creates, starts and resumes the activity. It then gives the pad an 800 by 400 size, so the
     * strokes from sign, which reach at most x 600 and y 300, fall inside it.
     */
    private CustomerSignActivity open() {
        ActivityController<CustomerSignActivity> controller = Robolectric.buildActivity(CustomerSignActivity.class);
        CustomerSignActivity activity = controller.setup().get();
        SignaturePad pad = activity.findViewById(R.id.signature_pad);
        pad.layout(0, 0, 800, 400);
        return activity;
    }

    /**
     * Sends one down, two moves and one up that share the same down time t and are 50 ms apart,
     * tracing a single continuous stroke across the pad.
     */
    private void sign(SignaturePad pad) {
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 300, 200, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 500, 250, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 600, 300, 0));
    }

    @Test
    public void signatureComesBackToTheCaller() {
        CustomerSignActivity activity = open();
        Button save = activity.findViewById(R.id.saveButton);
        // Save stays disabled until something has been drawn on the pad.
        assertFalse(save.isEnabled());

        sign(activity.findViewById(R.id.signature_pad));
        assertTrue(save.isEnabled());
        ((EditText) activity.findViewById(R.id.authorizedCustomerName)).setText("  Jane Roe ");
        save.performClick();

        ShadowActivity shadow = shadowOf(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        Intent result = shadow.getResultIntent();
        // The entered name has spaces on both sides, and the extra must hold it trimmed: "  Jane
        // Roe " comes back as "Jane Roe".
        assertEquals("Jane Roe", result.getStringExtra("AUTHORIZED_PERSON_DATA"));
        assertNotNull(result.getStringExtra("BITMAP_BASE64_DATA"));
    }

    @Test
    public void shortNameIsRefused() {
        CustomerSignActivity activity = open();
        sign(activity.findViewById(R.id.signature_pad));
        ((EditText) activity.findViewById(R.id.authorizedCustomerName)).setText(" Jo ");
        ((Button) activity.findViewById(R.id.saveButton)).performClick();

        // " Jo " trims to two letters, which the screen turns down: it keeps running and sets no
        // result intent.
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getResultIntent());
    }

    @Test
    public void clearDisablesSaving() {
        CustomerSignActivity activity = open();
        sign(activity.findViewById(R.id.signature_pad));
        ((Button) activity.findViewById(R.id.clearButton)).performClick();
        // Clearing the drawn stroke disables save again, just as before anything was drawn.
        assertFalse(((Button) activity.findViewById(R.id.saveButton)).isEnabled());
    }
}
