/*
 * Drives FlashlightActivity end to end under Robolectric: camera permission, the switch and strobe
 * buttons, camera mode with preview, zoom and shutter, settings, sharing, leaving with the flash
 * off or on, the HTC screen-lock path, the banner ad and the rate prompt. The JpegCamera shadow
 * answers takePicture with whatever pictureData holds, and setUp registers the click sound and
 * captures its player's shadow. launch grants the camera permission, stores prefAutoStart, sets
 * the activity up and drains the main looper, so each test starts from a resumed activity.
 */
package com.pelritec.reliable.flashlight2.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

import com.pelritec.reliable.flashlight2.CameraPreview;
import com.pelritec.reliable.flashlight2.FlashlightApp;
import com.pelritec.reliable.flashlight2.FlashlightService;
import com.pelritec.reliable.flashlight2.FlashlightServiceTest;
import com.pelritec.reliable.flashlight2.R;

import hotchemi.android.rate.AppRate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * JpegCamera replaces Robolectric's camera shadow for every test in this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FlashlightActivityTest.JpegCamera.class)
public class FlashlightActivityTest {

    /**
     * The phone's camera: a real one stops its preview and hands over a JPEG.
     */
    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        /**
         * The preview stops before the callback runs, so a test sees the camera idle during the
         * save. The shutter and raw callbacks never fire, and the camera argument is null.
         */
        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                                   Camera.PictureCallback jpeg) {
            stopPreview();
            jpeg.onPictureTaken(pictureData, null);
        }
    }

    /**
     * Static because the shadow has no reference to the test. Only
     * shutterSavesThePictureAndNotifies assigns it, and the value stays for later tests in the
     * same JVM.
     */
    static byte[] pictureData;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the last MediaPlayer created, caught by the listener in setUp; the toggle sound's
     * state is read through it.
     */
    private ShadowMediaPlayer clickSound;

    @Before
    public void setUp() {
        FlashlightApp.setFlashOn(false);
        // Robolectric's MediaPlayer needs media info for a data source before it can be prepared.
        // The toggle sound is registered under its android.resource URI as 40 ms long with no
        // preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://"
                + app.getPackageName() + "/" + R.raw.toggle), new ShadowMediaPlayer.MediaInfo(40, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> clickSound = shadow);
    }

    private ActivityController<FlashlightActivity> launch(boolean autoStart) {
        // Granted before setup so the activity opens the camera at once instead of asking.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // prefAutoStart decides whether the flash comes on at launch; true leaves the flag set, as
        // launchWithCameraGrantedSetsUpTheCamera checks.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("prefAutoStart", autoStart).commit();
        ActivityController<FlashlightActivity> controller =
                Robolectric.buildActivity(FlashlightActivity.class).setup();
        // Runs what the activity posted while starting, so tests begin with that work done.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static void touchCentre(View v) {
        long now = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN,
                v.getWidth() / 2f, v.getHeight() / 2f, 0));
    }

    private static int icon(ImageButton b) {
        return shadowOf(b.getDrawable()).getCreatedFromResId();
    }

    private static String flashMode(FlashlightActivity a) {
        return a.camera.getParameters().getFlashMode();
    }

    @Test
    public void launchWithCameraGrantedSetsUpTheCamera() {
        assertTrue(app instanceof FlashlightApp);
        FlashlightActivity activity = launch(true).get();

        assertNotNull(activity.camera);
        assertNotNull(activity.cameraPreview);
        assertTrue(FlashlightApp.getFlashOn());
        assertEquals(Camera.Parameters.FLASH_MODE_ON, flashMode(activity));
    }

    @Test
    public void launchWithCameraRefusedStaysWithoutCamera() {
        // The permission is left ungranted and a rationale is wanted, so setup both requests it
        // under code 124 and shows the explaining toast.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        ActivityController<FlashlightActivity> controller = Robolectric.buildActivity(FlashlightActivity.class).setup();
        FlashlightActivity activity = controller.get();
        assertEquals(124, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals("Camera permission is needed to turn on flash (LED)", ShadowToast.getTextOfLatestToast());

        // Robolectric does not answer the request, so the denial is delivered by hand. The whole
        // lifecycle then runs with no camera and must leave the flag off.
        activity.onRequestPermissionsResult(124, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        controller.pause().stop().destroy();

        assertNull(activity.camera);
        assertFalse(FlashlightApp.getFlashOn());
    }

    @Test
    public void switchButtonTogglesTheTorch() {
        FlashlightActivity activity = launch(false).get();
        Camera.Parameters params = activity.camera.getParameters();
        // Listing torch as supported makes the switch use FLASH_MODE_TORCH. With the plain test
        // camera, autostart sets FLASH_MODE_ON instead.
        shadowOf(params).setSupportedFlashModes("off", "torch");
        activity.camera.setParameters(params);
        ImageButton switchBtn = activity.findViewById(R.id.switchBtn);

        switchBtn.performClick();
        assertTrue(FlashlightApp.getFlashOn());
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, flashMode(activity));
        assertEquals(R.drawable.switch_on, icon(switchBtn));
        assertEquals(ShadowMediaPlayer.State.STARTED, clickSound.getState());

        switchBtn.performClick();
        assertFalse(FlashlightApp.getFlashOn());
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, flashMode(activity));
        assertEquals(R.drawable.switch_off, icon(switchBtn));
    }

    @Test
    public void strobeStepsThroughItsSpeedsAndBlinks() {
        FlashlightActivity activity = launch(true).get();
        ImageButton strobeBtn = activity.findViewById(R.id.strobeBtn);

        // Each touch advances the icon digit by two, from 0 through 2, 4, 6 and 8 and back to 0,
        // which stops the strobe.
        touchCentre(strobeBtn);
        assertEquals(R.drawable.strobe_2, icon(strobeBtn));
        // Idling runs the first blink, which turns the flash on. A third of a second later it is
        // off, so the first step's on phase lasts at most 1000 / 3 ms.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Camera.Parameters.FLASH_MODE_ON, flashMode(activity));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000 / 3));
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, flashMode(activity));

        int[] icons = {R.drawable.strobe_4, R.drawable.strobe_6, R.drawable.strobe_8, R.drawable.strobe_0};
        for (int expected : icons) {
            touchCentre(strobeBtn);
            assertEquals(expected, icon(strobeBtn));
        }
        // stopped in the off phase with the flag on: the torch is back on and stays on
        assertEquals(Camera.Parameters.FLASH_MODE_ON, flashMode(activity));
        // Two more seconds change nothing, so no blink outlives the stop.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(Camera.Parameters.FLASH_MODE_ON, flashMode(activity));

        // a touch on the button's edge is outside its circle
        long now = SystemClock.uptimeMillis();
        // The x is a third of the width right of centre: inside the button's bounds yet outside
        // the circle it answers, so the icon stays strobe_0.
        MotionEvent edge = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN,
                strobeBtn.getWidth() / 2f + strobeBtn.getWidth() / 3, strobeBtn.getHeight() / 2f, 0);
        strobeBtn.dispatchTouchEvent(edge);
        assertEquals(R.drawable.strobe_0, icon(strobeBtn));
    }

    @Test
    public void cameraModeShowsThePreviewTogglesTorchAndZooms() {
        FlashlightActivity activity = launch(false).get();
        View cameraView = activity.findViewById(R.id.cameraview);
        View shotBtn = activity.findViewById(R.id.shotBtn);
        CameraPreview preview = activity.cameraPreview;
        assertEquals(cameraView, preview.getParent());

        activity.findViewById(R.id.cameraBtn).performClick();
        assertEquals(View.VISIBLE, cameraView.getVisibility());
        assertEquals(View.VISIBLE, shotBtn.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.switchBtn).getVisibility());

        // a 400x300 surface: of the two 4:3 sizes, the one nearest its height
        shadowOf(preview).getFakeSurfaceHolder().getCallbacks().iterator().next()
                .surfaceCreated(preview.getHolder());
        // 400x300 is 4:3, and height 300 is 60 from 240 but 180 from 480, hence a width of 320.
        shadowOf(preview).getFakeSurfaceHolder().emitSurfaceChanged(0, 400, 300);
        assertTrue(shadowOf(activity.camera).isPreviewing());
        assertEquals(320, activity.camera.getParameters().getPreviewSize().width);

        // Laying the view out by hand gives it a size so touchCentre lands in its middle; in
        // camera mode a touch there turns the flash on.
        cameraView.layout(0, 0, 300, 300);
        touchCentre(cameraView);
        assertTrue(FlashlightApp.getFlashOn());

        Camera.Parameters params = activity.camera.getParameters();
        // Zoom support is switched on through the raw keys. With max-zoom 5, two volume-up presses
        // reach 2 and one volume-down returns to 1.
        params.set("zoom-supported", "true");
        params.set("max-zoom", "5");
        activity.camera.setParameters(params);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(2, activity.camera.getParameters().getZoom());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(1, activity.camera.getParameters().getZoom());

        // Leaving camera mode hides the view GONE but the shutter only INVISIBLE, so the shutter
        // keeps its layout space.
        activity.findViewById(R.id.cameraBtn).performClick();
        assertEquals(View.GONE, cameraView.getVisibility());
        assertEquals(View.INVISIBLE, shotBtn.getVisibility());
    }

    @Test
    public void shutterSavesThePictureAndNotifies() throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A real 640x480 JPEG, so the saver can decode it and write EXIF; JpegCamera hands these
        // bytes to the activity's callback.
        ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        pictureData = jpeg.toByteArray();
        // Background work runs inline, so the save and its notification are done by the next idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        FlashlightActivity activity = launch(true).get();
        activity.findViewById(R.id.cameraBtn).performClick();

        activity.findViewById(R.id.shotBtn).performClick();
        // While the picture is saved, the progress dialog is up and JpegCamera has stopped the
        // preview. Idling then runs the steps after the save, which close the dialog.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(shadowOf(activity.camera).isPreviewing());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        File[] saved = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "ReliableFlashlight").listFiles();
        assertEquals(1, saved.length);
        assertEquals("6", new ExifInterface(saved[0].getAbsolutePath())
                .getAttribute(ExifInterface.TAG_ORIENTATION));
        ShadowNotificationManager notifications = shadowOf(activity.getSystemService(
                android.app.NotificationManager.class));
        // Id 12 is the notification the save posts; PictureSaverTest checks it is absent after a
        // failed save.
        assertNotNull(notifications.getNotification(12));
        // The test's first broadcast asks the media scanner to scan the saved file.
        Intent scan = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());

        // After 1.5 s the preview runs again, the autostarted flash is back on and the shutter is
        // enabled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(shadowOf(activity.camera).isPreviewing());
        assertEquals(Camera.Parameters.FLASH_MODE_ON, flashMode(activity));
        assertTrue(activity.findViewById(R.id.shotBtn).isEnabled());
    }

    @Test
    public void settingsPanelOpensAndItsChoicesApplyOnClose() {
        FlashlightActivity activity = launch(true).get();
        activity.findViewById(R.id.settings).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) activity
                .getSupportFragmentManager().findFragmentById(R.id.settings_frame);
        assertEquals(6, fragment.getPreferenceScreen().getPreferenceCount());

        // Written straight to the fragment's preferences; the checks after onBackPressed show they
        // are applied once back closes the panel.
        fragment.getPreferenceManager().getSharedPreferences().edit()
                .putBoolean("prefCameraMode", false).putBoolean("prefStrobe", false)
                .putBoolean("prefWhiteMode", true).commit();
        // Back removes the settings fragment rather than finishing, so isFinishing stays false
        // below.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.settings_frame));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.cameraBtn).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.strobeBtn).getVisibility());
        // White mode swaps each icon for its _wm form. The strobe icon also names whether the
        // flash is on, here on from autostart.
        assertEquals(R.drawable.switch_on_wm, icon(activity.findViewById(R.id.switchBtn)));
        assertEquals(R.drawable.strobe_0_on_wm, icon(activity.findViewById(R.id.strobeBtn)));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void preferencesAtLaunchApply() {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("prefTransparent", true).putBoolean("prefWhiteMode", true)
                .putBoolean("prefSound", false).commit();
        FlashlightActivity activity = launch(false).get();

        assertFalse(FlashlightApp.getFlashOn());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cameraview).getVisibility());
        assertEquals(R.drawable.switch_off_wm, icon(activity.findViewById(R.id.switchBtn)));
        assertEquals(R.drawable.strobe_0_off_wm, icon(activity.findViewById(R.id.strobeBtn)));

        touchCentre(activity.findViewById(R.id.strobeBtn));
        // The strobe icon tracks the flash flag: off_wm at step 2, then on_wm once the switch
        // click turns the flash on.
        assertEquals(R.drawable.strobe_2_off_wm, icon(activity.findViewById(R.id.strobeBtn)));
        activity.findViewById(R.id.switchBtn).performClick();
        assertEquals(R.drawable.strobe_2_on_wm, icon(activity.findViewById(R.id.strobeBtn)));
        assertEquals(ShadowMediaPlayer.State.PREPARED, clickSound.getState());
    }

    @Test
    public void shareOpensAChooserWithTheStoreLink() {
        FlashlightActivity activity = launch(true).get();
        activity.findViewById(R.id.share).performClick();

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://play.google.com/store/apps/details?id=com.pelritec.reliable.flashlight2",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void leavingWithTheTorchOffReleasesTheCameraAndFinishes() {
        ActivityController<FlashlightActivity> controller = launch(false);
        Camera camera = controller.get().camera;
        touchCentre(controller.get().findViewById(R.id.strobeBtn));
        // Pausing with the flash off releases the camera at once and finishes the activity instead
        // of staying in the background.
        controller.pause();

        assertTrue(shadowOf(camera).isReleased());
        assertTrue(controller.get().isFinishing());
        // the running strobe ends with the activity
        controller.stop().destroy();
        // The strobe was started above. Six seconds of idling leave nothing scheduled on the main
        // looper, so its blinks end with destroy.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void leavingWithTheTorchOnHoldsAWakeLockAndAsksForTheNotification() {
        ActivityController<FlashlightActivity> controller = launch(true);
        shadowOf(app).clearStartedServices();
        // With the flash on, pausing keeps the activity, takes a wake lock and asks the service
        // for SHOW_NOTIFICATION.
        controller.pause();

        PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
        assertTrue(first.isHeld());
        assertFalse(controller.get().isFinishing());
        // Resume stops the notification, the second pause shows it again, and destroy stops it,
        // turns the flash off and stops the service. These are the six actions checked below, in
        // order.
        controller.resume().pause().stop().destroy();

        // The first pause's lock and the second's are both released by the end.
        assertFalse(first.isHeld());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertFalse(FlashlightApp.getFlashOn());
        List<String> actions = new ArrayList<>();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            actions.add(i.getAction().substring(FlashlightServiceTest.PREFIX.length()));
        }
        assertEquals(Arrays.asList("SHOW_NOTIFICATION", "STOP_NOTIFICATION", "SHOW_NOTIFICATION",
                "STOP_NOTIFICATION", "TURN_OFF_FLASH", "STOP_SERVICE"), actions);
    }

    @Test
    public void screenLockOnHtcTurnsTheFlashOffAndOnThroughTheReceiver() {
        FlashlightActivity activity = launch(true).get();
        // TURN_ON_FLASH arms the service's screen receiver; the activity's preview is not running
        // at this point.
        ServiceController<FlashlightService> service = FlashlightServiceTest.start("TURN_ON_FLASH");
        assertFalse(shadowOf(activity.camera).isPreviewing());

        assertEquals(List.of("TURN_OFF_FLASH", "TURN_ON_FLASH"),
                FlashlightServiceTest.screen(false, "HTC", "HTC One", true));
        // The off-then-on pair reaches the activity, which turns the flash back on and restarts
        // the preview.
        assertTrue(FlashlightApp.getFlashOn());
        assertEquals(Camera.Parameters.FLASH_MODE_ON, flashMode(activity));
        assertTrue(shadowOf(activity.camera).isPreviewing());

        // TURN_OFF_FLASH disarms the receiver, so the same locked HTC screen-off broadcasts
        // nothing.
        service.get().onStartCommand(new Intent(FlashlightServiceTest.PREFIX + "TURN_OFF_FLASH"), 0, 2);
        assertEquals(List.of(), FlashlightServiceTest.screen(false, "HTC", "HTC One", true));
    }

    @Test
    public void bannerAdLoadsAfterFiveSecondsAndHidesWithoutAnAd() {
        FlashlightActivity activity = launch(true).get();
        View adView = activity.findViewById(R.id.adView);
        // The ad loads at five seconds. At 4.9 s the view still shows; by 5.1 s AdView has
        // reported no fill and the activity has hidden the view.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertEquals(View.VISIBLE, adView.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(View.INVISIBLE, adView.getVisibility());
    }

    @Test
    public void ratePromptShowsFromTheThirdLaunch() throws Exception {
        // AppRate keeps one instance, and so the context, of the first launch in this JVM
        Field singleton = AppRate.class.getDeclaredField("singleton");
        // Cleared so AppRate is built afresh with this test's application.
        singleton.setAccessible(true);
        singleton.set(null, null);
        launch(true).pause().stop().destroy();
        launch(true).pause().stop().destroy();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        launch(true);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void computePreviewSizeFillsTheDisplayKeepingTheRatio() {
        FlashlightActivity activity = launch(true).get();
        Camera.Size size = activity.camera.new Size(640, 480);

        // An 800x480 display with a 640x480 (4:3) size: width fills at 800 and height follows, 800
        // * 3 / 4 = 600, past the 480 display. For 320x480, the height fixes the width at 640.
        Point tall = activity.computePreviewSize(new Point(800, 480), size);
        assertEquals(new Point(800, 600), tall);
        Point wide = activity.computePreviewSize(new Point(320, 480), size);
        assertEquals(new Point(640, 480), wide);
        // A 320x240 display, already 4:3 like the size, gives null.
        assertNull(activity.computePreviewSize(new Point(320, 240), size));
    }
}
