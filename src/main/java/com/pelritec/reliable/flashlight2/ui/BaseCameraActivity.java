/*
 * Holds the camera state shared by the flashlight screens. It opens the camera and wraps it in a
 * CameraPreview, and it switches the flash between torch and off through Camera.Parameters and the
 * static TorchController helpers. It also runs a strobe loop on a Handler. cycleStrobe, the strobe
 * task and the torch methods share strobeOn, strobeStep and strobePhase, and they read
 * FlashlightApp.getFlashOn(), so the light only blinks while the flash is meant to be on.
 * initCamera must run before the zoom and picture methods, which use camera without a null check.
 * The torch methods do nothing while camera is null.
 */
package com.pelritec.reliable.flashlight2.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.Display;
import android.widget.Toast;

import com.pelritec.reliable.flashlight2.CameraPreview;
import com.pelritec.reliable.flashlight2.FlashlightApp;
import com.pelritec.reliable.flashlight2.PictureSaver;

public class BaseCameraActivity extends AppCompatActivity {
    /**
     * Set by initCamera. If the first open fails it stays null, so the torch methods do nothing.
     */
    protected Camera camera;
    protected CameraPreview cameraPreview;
    /**
     * Set by cycleStrobe when the loop starts and cleared when the speed cycle wraps round.
     */
    private boolean strobeOn;
    /**
     * Sets the length of each phase, which is 1000 / strobeStep ms. A step of 3 gives 333 ms, 5
     * gives 200 ms, 7 gives 142 ms and 9 gives 111 ms. It is 1 only while the strobe is off.
     */
    private int strobeStep = 1;
    private Handler strobeHandler = new Handler();
    /**
     * True after the loop last turned the torch on and false after it last turned it off.
     * cycleStrobe reads it when stopping so it can restore the light.
     */
    private boolean strobePhase;

    /**
     * Each run flips the torch and reposts itself. The torch is touched only while the flash flag
     * is on, but the phase flips either way, so the rhythm keeps going. If a torch call throws,
     * the task returns without reposting and the loop stops.
     */
    private final Runnable strobeTask = new Runnable() {
        @Override
        public void run() {
            if (strobeOn) {
                if (strobePhase) {
                    if (FlashlightApp.getFlashOn()) {
                        try {
                            turnOffTorch();
                        } catch (Exception e) {
                            return;
                        }
                    }
                    strobePhase = false;
                    strobeHandler.postDelayed(strobeTask, 1000 / strobeStep);
                } else {
                    if (FlashlightApp.getFlashOn()) {
                        try {
                            turnOnTorch();
                        } catch (Exception e) {
                            return;
                        }
                    }
                    strobePhase = true;
                    strobeHandler.postDelayed(strobeTask, 1000 / strobeStep);
                }
            }
        }
    };

    /**
     * Synchronized on the class so that two callers cannot open the camera at the same time.
     * Camera.open() throws a RuntimeException when the camera is busy or unavailable, and
     * initCamera catches it.
     */
    public static synchronized Camera openCamera() {
        return Camera.open();
    }

    /**
     * Creates a fresh TorchController for each call. Any exception is printed and swallowed, so
     * turnOnTorch always reaches its end.
     */
    static void enableDeviceTorch() {
        try {
            TorchController controller = new TorchController();
            controller.setTorchState(true);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    static void disableDeviceTorch() {
        try {
            TorchController controller = new TorchController();
            controller.setTorchState(false);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Scales the preview size to fill the display while keeping its aspect ratio.
     *
     * @param displaySize The size of the display
     * @param previewSize The size of the camera preview
     * @return The size of our preview, or null if the aspect ratios already match
     */
    protected Point computePreviewSize(Point displaySize, Camera.Size previewSize) {
        // Compares how far the display exceeds the preview on each axis and scales the preview by
        // the larger factor. One side then matches the display and the other side overflows it.
        // For example, a 1080x1920 display with a 1280x720 preview gives ratios of 0.84 and 2.67,
        // so the height becomes 1920 and the width 1920 * 1280 / 720 = 3413 after integer
        // division.
        double displayRatio = (double) displaySize.x / previewSize.width;
        double previewRatio = (double) displaySize.y / previewSize.height;
        Point newSize = null;
        if (displayRatio > previewRatio) {
            // too tall
            newSize = new Point();
            newSize.x = displaySize.x;
            newSize.y = newSize.x * previewSize.height / previewSize.width;
        } else if (displayRatio < previewRatio) {
            // too wide
            newSize = new Point();
            newSize.y = displaySize.y;
            newSize.x = newSize.y * previewSize.width / previewSize.height;
        }

        return newSize;
    }

    protected void initCamera() {
        try {
            // A failed open only shows a toast. camera keeps its previous value, and the preview
            // below is still built from it.
            camera = openCamera();
        } catch (Exception e) {
            Toast.makeText(this,
                    "Unable to connect Camera Hardware, there might be another app using it",
                    Toast.LENGTH_SHORT).show();
        }

        try {
            cameraPreview = new CameraPreview(this, camera);
        } catch (Exception e) {
            Toast.makeText(this, "Unable to display Camera View",
                    Toast.LENGTH_SHORT).show();
        }
    }

    @SuppressLint("NewApi")
    protected Point getDisplaySize() {
        Display display = getWindowManager().getDefaultDisplay();
        Point displaySize = new Point();
        // The NewApi lint suppression covers getSize, which is only reached from HONEYCOMB_MR2
        // onward.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            display.getSize(displaySize);
        } else {
            int w = display.getWidth();
            int h = display.getHeight();
            displaySize.set(w, h);
        }
        return displaySize;
    }

    protected void zoomIn() {
        // Steps one zoom index toward getMaxZoom. It uses smooth zoom when the camera supports it
        // and otherwise writes the new zoom through setParameters. At the maximum it does nothing.
        Camera.Parameters params = camera.getParameters();
        int maxZoom = params.getMaxZoom();
        int currentZoom = params.getZoom();
        if (params.isZoomSupported() && params.isSmoothZoomSupported()) {
            if (currentZoom < maxZoom) {
                camera.startSmoothZoom(currentZoom + 1);
            }
        } else if (params.isZoomSupported()) {
            if (currentZoom < maxZoom) {
                params.setZoom(currentZoom + 1);
                camera.setParameters(params);
            }
        }
    }

    protected void zoomOut() {
        // Works like zoomIn, stepping one index down and stopping at zero.
        Camera.Parameters params = camera.getParameters();
        int currentZoom = params.getZoom();
        if (params.isZoomSupported() && params.isSmoothZoomSupported()) {
            if (currentZoom > 0) {
                camera.startSmoothZoom(currentZoom - 1);
            }
        } else if (params.isZoomSupported()) {
            if (currentZoom > 0) {
                params.setZoom(currentZoom - 1);
                camera.setParameters(params);
            }
        }
    }

    /**
     * Each call adds 2 to strobeStep. When the strobe is off, the first call starts the loop at
     * step 3. Later calls raise the step to 5, 7 and 9, and the running task picks up the new step
     * when it reposts. The call that reaches 11 stops the loop, clears queued runs and resets the
     * step to 1. The return values therefore cycle 3, 5, 7, 9, 1.
     */
    protected int cycleStrobe() {
        strobeStep += 2;
        if (!strobeOn) {
            strobeOn = true;
            strobeHandler.post(strobeTask);
        } else {
            if (strobeStep == 11) {
                strobeOn = false;
                strobeHandler.removeCallbacksAndMessages(null);
                strobeStep = 1;
                // If the loop last switched the torch off and the flash flag is on, the torch is
                // turned back on so the light stays lit after stopping.
                if (!strobePhase) {
                    if (FlashlightApp.getFlashOn()) {
                        turnOnTorch();
                    }
                }
            }
        }

        return strobeStep;
    }

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops any queued strobe run so the task cannot touch the camera after the activity is
        // gone.
        strobeHandler.removeCallbacksAndMessages(null);
    }

    /**
     * This does nothing without a camera or when no flash modes are reported. Torch mode is
     * preferred; otherwise FLASH_MODE_ON plus an autofocus call is the fallback. enableDeviceTorch
     * runs even when the torch was already on.
     */
    protected void turnOnTorch() {
        if (camera != null) {
            Camera.Parameters params = camera.getParameters();
            if (params.getSupportedFlashModes() != null) {
                if (!Camera.Parameters.FLASH_MODE_TORCH.equals(params.getFlashMode())) {
                    if (params.getSupportedFlashModes()
                            .contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                        params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                        // Autofocus is preferred over continuous-picture focus. If neither is
                        // supported, the focus mode is left unchanged.
                        if (params.getSupportedFocusModes()
                                .contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                            params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                        } else if (params.getSupportedFocusModes().
                                contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                        }
                        camera.setParameters(params);
                    } else {
                        params.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
                        camera.setParameters(params);
                        try {
                            camera.autoFocus(new Camera.AutoFocusCallback() {
                                @Override
                                public void onAutoFocus(boolean success, Camera camera) {
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                enableDeviceTorch();
            }
        }
    }

    /**
     * Sets FLASH_MODE_OFF without checking the supported modes, then calls the device-level torch
     * helper.
     */
    protected void turnOffTorch() {
        if (camera != null) {
            Camera.Parameters params = camera.getParameters();
            params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(params);
            disableDeviceTorch();
        }
    }

    protected void takePicture(Context context) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
            camera.enableShutterSound(true);
        }
        // The PictureSaver is passed as the JPEG callback. The shutter and raw callbacks are null.
        camera.takePicture(null, null, new PictureSaver(context));

        // Taking a picture stops the preview. After 1500 ms the preview is restarted on the UI
        // thread, and the torch is turned back on if the flash flag is set. This matches the 1500
        // ms button lock in FlashlightActivity.takePicture.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        camera.startPreview();
                        if (FlashlightApp.getFlashOn()) {
                            turnOnTorch();
                        }
                    }
                });
            }
        }, 1500);
    }
}
