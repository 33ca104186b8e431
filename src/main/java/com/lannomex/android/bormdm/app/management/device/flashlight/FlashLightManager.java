/*
 * Blinks the camera flash with the legacy Camera API by alternating openTorch and closeTorch on
 * the main looper every 100 ms while the static torchOn flag is set. enableTorch sets the flag and
 * starts the cycle; disableTorch clears it and closes. The camera and torchOn are static, so all
 * instances share one open camera and one on/off state, while each instance has its own handlers
 * and tasks.
 */
package com.lannomex.android.bormdm.app.management.device.flashlight;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import com.lannomex.android.bormdm.app.AppLogger;

public class FlashLightManager {

    protected final Context context;

    private static Camera camera;


    protected static boolean torchOn;

    public FlashLightManager(Context context) {
        this.context = context;
    }

    protected final Handler openHandler = new Handler(Looper.getMainLooper());
    Runnable openTask = new Runnable() {
        @Override
        public void run() {
            openTorch();
        }
    };



    public void openTorch() {
        Camera opened = null;
        try {
            openHandler.removeCallbacks(openTask);
            // A pending open that fires after disableTorch returns here, because torchOn is false.
            if(!torchOn) return;

            // Without the flash feature nothing is opened, yet the close is still posted, so the
            // timers keep alternating while torchOn is set.
            if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
                opened = Camera.open();
                camera = opened;
                Camera.Parameters p = camera.getParameters();

                p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                camera.setParameters(p);
                camera.startPreview();
            }
        } catch (Exception e) {
            AppLogger.warn("FlashLightManager", "Exception in openFlashLight: " + e.getMessage());
            // A camera opened before the failure is released, and the early return stops the blink
            // cycle.
            if (opened != null) {
                opened.release();
                camera = null;
            }
            return;
        }
        if(torchOn) {
            closeHandler.postDelayed(closeTask, 100);
        }
    }

    Runnable closeTask = new Runnable() {
        @Override
        public void run() {
            closeTorch();
        }
    };

    protected final Handler closeHandler = new Handler(Looper.getMainLooper());

    public void closeTorch() {
        try {

            closeHandler.removeCallbacks(closeTask);
            if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
                // Relies on openTorch having stored a camera. A null camera throws here, the
                // exception is caught below, and the return ends the cycle.
                camera.stopPreview();
                camera.release();
                camera = null;
            }
        } catch (Exception e) {
            AppLogger.warn("FlashLightManager", "Exception in closeFlashLight: " + e.getMessage());
            return;
        }
        if(torchOn) {
            openHandler.postDelayed(openTask, 100);
        }
    }

    // Open and close alternate every 100 ms while enabled, so the torch blinks.
    public void enableTorch() {
        torchOn = true;
        openTorch();
    }

    public void disableTorch() {
        torchOn = false;
        openHandler.removeCallbacks(closeTask);
        closeHandler.removeCallbacks(openTask);
        closeTorch();
    }

}
