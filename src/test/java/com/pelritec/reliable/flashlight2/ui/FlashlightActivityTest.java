package com.pelritec.reliable.flashlight2.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.hardware.Camera;

import com.pelritec.reliable.flashlight2.FlashlightApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FlashlightActivityTest {

    @Before
    public void setUp() {
        FlashlightApp.setFlashOn(false);
    }

    @Test
    public void launchWithCameraGrantedSetsUpTheCamera() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof FlashlightApp);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);

        FlashlightActivity activity = Robolectric.buildActivity(FlashlightActivity.class).setup().get();

        assertNotNull(activity.camera);
        assertNotNull(activity.cameraPreview);
        assertTrue(FlashlightApp.getFlashOn());
        assertEquals(Camera.Parameters.FLASH_MODE_ON, activity.camera.getParameters().getFlashMode());
    }

    @Test
    public void launchWithCameraRefusedStaysWithoutCamera() {
        ActivityController<FlashlightActivity> controller = Robolectric.buildActivity(FlashlightActivity.class).setup();
        FlashlightActivity activity = controller.get();
        assertEquals(124, shadowOf(activity).getLastRequestedPermission().requestCode);

        activity.onRequestPermissionsResult(124, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        controller.pause().stop().destroy();

        assertNull(activity.camera);
        assertFalse(FlashlightApp.getFlashOn());
    }
}
