/*
 * Blinks the torch on Android M and above through CameraManager.setTorchMode on the first listed
 * camera id. It reuses the static torchOn flag and the open and close handlers inherited from
 * FlashLightManager. openTorch and closeTorch each cancel their own pending task, switch the
 * torch, and, while torchOn is set, post the other task 100 ms later, so the two alternate until
 * disableTorch clears the flag.
 */
package com.lannomex.android.bormdm.app.management.device.flashlight;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.os.Build;

import com.lannomex.android.bormdm.app.AppLogger;

@TargetApi(value = Build.VERSION_CODES.M)
public class Camera2FlashLightManager extends FlashLightManager {

    private CameraManager cameraManager;

    public Camera2FlashLightManager(Context context) {
        super(context);
        cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);

    }

    @Override
    public void openTorch() {
        try {
            openHandler.removeCallbacks(openTask);
            if(!torchOn) return;

            String cameraId = null;
            // An empty camera id list throws here, and the generic handler below catches it.
            cameraId = cameraManager.getCameraIdList()[0];
            cameraManager.setTorchMode(cameraId, true);
        } catch (CameraAccessException e) {
            AppLogger.error("FlashLightManagerMt22", "CameraAccessException in openFlashLight: " + e.getMessage());
        } catch (Exception e) {
            AppLogger.error("FlashLightManagerMt22", "Exception in openFlashLight: " + e.getMessage());
        }
        // The close is still posted when the torch call failed. This differs from closeTorch,
        // where a failure returns early and ends the cycle.
        if(torchOn) {
            closeHandler.postDelayed(closeTask, 100);
        }
    }

    @Override
    public void closeTorch() {
        try {
            closeHandler.removeCallbacks(closeTask);
            String cameraId = null;
            cameraId = cameraManager.getCameraIdList()[0];
            cameraManager.setTorchMode(cameraId, false);

        } catch (CameraAccessException e) {
            AppLogger.error("FlashLightManagerMt22", "CameraAccessException in openFlashLight: " + e.getMessage());
            return;
        } catch (Exception e) {
            AppLogger.error("FlashLightManagerMt22", "Exception in openFlashLight: " + e.getMessage());
            return;
        }
        if(torchOn) {
            openHandler.postDelayed(openTask, 100);
        }
    }

}
