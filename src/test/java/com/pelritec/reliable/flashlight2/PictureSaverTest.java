/*
 * Tests PictureSaver's sample-size arithmetic on its own, and its handling of bytes that are not a
 * JPEG, with AsyncTask work run inline.
 */
package com.pelritec.reliable.flashlight2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class PictureSaverTest {

    private static int sample(int width, int height, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = width;
        options.outHeight = height;
        return PictureSaver.calculateInSampleSize(options, reqWidth, reqHeight);
    }

    @Test
    public void sampleSizeIsThePowerOfTwoThatKeepsBothSidesAboveTheRequest() {
        // For 4000x3000 against 512x256, a sample of 4 gives 1000x750, still at or above the
        // request, while 8 would give only 500 wide. 4000x300 stays at 1, as 300 halved is below
        // 256.
        assertEquals(1, sample(400, 200, 512, 256));
        assertEquals(4, sample(4000, 3000, 512, 256));
        assertEquals(1, sample(4000, 300, 512, 256));
    }

    @Test
    public void dataThatIsNotAJpegPostsNothingAndClosesTheDialog() {
        // Background work runs on the calling thread, so one idle of the main looper completes the
        // whole save.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        new PictureSaver(activity).onPictureTaken(new byte[0], Camera.open());
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Id 12 is where a successful save notifies, as FlashlightActivityTest shows; nothing is
        // posted here.
        assertNull(shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(12));
    }
}
