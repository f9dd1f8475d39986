/*
 * Binds an open Camera's preview to this SurfaceView through the holder callbacks. The preview
 * starts once the surface exists. On each size change it is stopped, given the supported size
 * chosen for the new width and height, and restarted. Supported sizes are read once, in the
 * constructor, and nothing here releases the camera.
 */
package com.pelritec.reliable.flashlight2;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.util.List;

/**
 * Shows the camera's preview on its surface, at the supported size that best fits the surface.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private final Camera camera;
    /**
     * Read only in surfaceChanged, so a list assigned later applies at the next size change.
     */
    public List<Camera.Size> supportedPreviewSizes;

    public CameraPreview(Context context, Camera camera) {
        super(context);
        this.camera = camera;
        supportedPreviewSizes = camera.getParameters().getSupportedPreviewSizes();
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            Log.d("CameraPreview", "Error setting camera preview: " + e.getMessage());
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        try {
            // The preview is stopped first, as its size may not change while it runs. Any failure
            // below, including a null size from an empty list, is only logged.
            camera.stopPreview();
            Camera.Size size = getOptimalPreviewSize(supportedPreviewSizes, width, height);
            Camera.Parameters params = camera.getParameters();
            params.setPreviewSize(size.width, size.height);
            camera.setParameters(params);
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (Exception e) {
            Log.d("CameraPreview", "Error starting camera preview: " + e.getMessage());
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    /**
     * The size nearest the given aspect ratio (within 0.1), and among those the one nearest the
     * height; with none that close, the one nearest the height.
     */
    public Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int w, int h) {
        Camera.Size optimalSize = nearestHeight(sizes, (double) w / h, 0.1, h);
        // The fallback's ratio 0 with unbounded tolerance admits every size, so height alone
        // decides. For example, a 960x540 surface (ratio 1.78) takes 1280x720 over 640x480, whose
        // 1.33 is off by more than 0.1.
        return optimalSize != null ? optimalSize : nearestHeight(sizes, 0, Double.MAX_VALUE, h);
    }

    private static Camera.Size nearestHeight(List<Camera.Size> sizes, double ratio, double tolerance, int h) {
        Camera.Size nearest = null;
        for (Camera.Size size : sizes) {
            // Strict < keeps the first of two sizes that are equally far from h.
            if (Math.abs((double) size.width / size.height - ratio) <= tolerance
                    && (nearest == null || Math.abs(size.height - h) < Math.abs(nearest.height - h))) {
                nearest = size;
            }
        }
        return nearest;
    }
}
