package com.lannomex.android.bormdm.app.quicksupport;

import android.app.Instrumentation;
import android.content.Context;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.lannomex.android.bormdm.app.AppLogger;

/**
 * Remote control for a system app: injects touches, keys and text through Instrumentation, which
 * needs the INJECT_EVENTS permission. Must not be called on the main thread.
 */
public class SystemRemoteController extends QuickSupportManager {

    private static final String TAG = "SystemRemoteController";
    private static final int SWIPE_STEPS = 10;

    @Override
    public boolean execute(Context context, QuickSupportCommandParams command) {
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(metrics);
        Instrumentation instrumentation = new Instrumentation();
        try {
            switch (command.getAction()) {
                case QuickSupportCommandParams.ACTION_TAP: {
                    float x = command.getX() * metrics.widthPixels;
                    float y = command.getY() * metrics.heightPixels;
                    long downTime = SystemClock.uptimeMillis();
                    touch(instrumentation, downTime, downTime, MotionEvent.ACTION_DOWN, x, y);
                    touch(instrumentation, downTime, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y);
                    break;
                }
                case QuickSupportCommandParams.ACTION_SWIPE: {
                    float fromX = command.getX() * metrics.widthPixels;
                    float fromY = command.getY() * metrics.heightPixels;
                    float toX = command.getToX() * metrics.widthPixels;
                    float toY = command.getToY() * metrics.heightPixels;
                    long downTime = SystemClock.uptimeMillis();
                    touch(instrumentation, downTime, downTime, MotionEvent.ACTION_DOWN, fromX, fromY);
                    for (int i = 1; i <= SWIPE_STEPS; i++) {
                        SystemClock.sleep(command.getDuration() / SWIPE_STEPS);
                        float part = (float) i / SWIPE_STEPS;
                        touch(instrumentation, downTime, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                                fromX + (toX - fromX) * part, fromY + (toY - fromY) * part);
                    }
                    touch(instrumentation, downTime, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, toX, toY);
                    break;
                }
                case QuickSupportCommandParams.ACTION_KEY:
                    instrumentation.sendKeyDownUpSync(command.getKeyCode());
                    break;
                case QuickSupportCommandParams.ACTION_TEXT:
                    instrumentation.sendStringSync(command.getText());
                    break;
                default:
                    return false;
            }
            return true;
        } catch (SecurityException e) {
            AppLogger.error(TAG, "Cannot inject input: " + e.getMessage());
            return false;
        }
    }

    private static void touch(Instrumentation instrumentation, long downTime, long eventTime, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(downTime, eventTime, action, x, y, 0);
        event.setSource(InputDevice.SOURCE_TOUCHSCREEN);
        try {
            instrumentation.sendPointerSync(event);
        } finally {
            event.recycle();
        }
    }
}
