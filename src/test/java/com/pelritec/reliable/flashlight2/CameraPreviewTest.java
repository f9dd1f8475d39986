/*
 * Checks CameraPreview's size choice on three lists of sizes built with Camera's inner Size
 * constructor.
 */
package com.pelritec.reliable.flashlight2;

import static org.junit.Assert.assertEquals;

import android.hardware.Camera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CameraPreviewTest {

    /**
     * Worked numbers: 800x600 is 1.33 like 320x240 and 640x480, and 480 is 120 from 600 against
     * 360. 900x500 is 1.8 and neither size is within 0.1, so the fallback takes height 480, which
     * is 20 away rather than 260.
     */
    @Test
    public void optimalSizeHasTheNearestRatioThenTheNearestHeight() {
        Camera camera = Camera.open();
        CameraPreview preview = new CameraPreview(RuntimeEnvironment.getApplication(), camera);
        Camera.Size small = camera.new Size(320, 240);
        Camera.Size medium = camera.new Size(640, 480);
        Camera.Size wide = camera.new Size(1280, 720);

        // the display's ratio wins over a nearer height
        assertEquals(wide, preview.getOptimalPreviewSize(Arrays.asList(small, medium, wide), 960, 540));
        // among sizes of that ratio, the nearest height
        assertEquals(medium, preview.getOptimalPreviewSize(Arrays.asList(small, medium, wide), 800, 600));
        // no size of that ratio: the nearest height
        assertEquals(medium, preview.getOptimalPreviewSize(Arrays.asList(small, medium), 900, 500));
    }
}
