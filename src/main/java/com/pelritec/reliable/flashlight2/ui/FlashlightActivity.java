/*
 * Runs the main flashlight screen on top of BaseCameraActivity. onCreate binds the views and, on
 * API 23 and up, asks for the camera permission first. setupCamera then opens the camera, applies
 * the saved preferences, attaches the preview and registers the broadcast receiver.
 * toggleFlashlight, the receiver and the lifecycle methods read or write the FlashlightApp flash
 * flag, and every icon redraw follows it. Leaving with the flash off releases the camera and
 * finishes the activity; leaving with it on takes a wake lock and asks FlashlightService for a
 * notification. A settings fragment overlays the screen, and closing it reapplies the preferences.
 */
package com.pelritec.reliable.flashlight2.ui;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.pelritec.reliable.flashlight2.FlashlightApp;
import com.pelritec.reliable.flashlight2.FlashlightService;
import com.pelritec.reliable.flashlight2.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import hotchemi.android.rate.AppRate;

public class FlashlightActivity extends BaseCameraActivity {

    /**
     * shotBtn takes pictures in camera mode. strobeBtn steps through the strobe speeds via
     * strobeTouchListener.
     */
    private ImageButton shotBtn, strobeBtn;
    // switch icon between on and off
    private ImageButton switchBtn;
    /**
     * Loaded from prefWhiteMode in applyPreferences. It selects the _wm drawables in updateTheme
     * and updateStrobeIcon.
     */
    private boolean whiteMode;
    // mode shows camera preview
    private boolean cameraMode;
    /**
     * Its visibility follows prefCameraMode in applyPreferences, and applyPreferences passes it to
     * toggleCamera.
     */
    private ImageButton cameraBtn;
    /**
     * Frame that holds the CameraPreview. It starts hidden and is shown only while toggleCamera
     * has camera mode on.
     */
    private FrameLayout cameraView;
    // count hit for strobe
    private int strobeIndex;
    // stroe the mediaplayer we set for sound when clicked
    private MediaPlayer clickSound;
    // root layout, its background follows the theme
    private RelativeLayout rootLayout;
    // get wakelock to make sure Cpu is running
    private PowerManager.WakeLock wakeLock;
    // handler that retries turning the torch on for N900 devices
    private Handler n900Handler;
    // preferences state
    private boolean autoStart, soundOn;

    /**
     * for handle open config and close it
     */
    private boolean settingsOpen;
    /**
     * Non-null only while the overlay is added. closeSettings removes it and clears the field.
     */
    private Fragment settingsFragment;
    /**
     * Darkened while settings are open and made transparent by closeSettings.
     */
    private FrameLayout settingsFrame;

    /**
     * receiver receives flash on/off events
     */
    private BroadcastReceiver flashReceiver;
    /**
     * loads the banner ad, which is shown only once loaded
     */
    private Runnable adLoader = new Runnable() {
        @Override
        public void run() {
            // This runs 5000 ms after onCreate. The listener is attached after loadAd has been
            // called, and until it reports back the ad view keeps its layout visibility.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final AdView adView = findViewById(R.id.adView);
                    AdRequest adRequest = new AdRequest.Builder().build();
                    adView.loadAd(adRequest);
                    adView.setAdListener(new AdListener() {
                        @Override
                        public void onAdFailedToLoad(int errorCode) {
                            super.onAdFailedToLoad(errorCode);
                            adView.setVisibility(View.INVISIBLE);
                        }

                        @Override
                        public void onAdLoaded() {
                            super.onAdLoaded();
                            adView.setVisibility(View.VISIBLE);
                        }
                    });
                }
            });
        }
    };

    /**
     * consumes touches in circle, toggles flash on button release
     */
    private View.OnTouchListener switchTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean consumed = false;
            // A down event is consumed only inside a circle centred on the view, with a radius of
            // one third of the width minus 30 pixels. Toggling waits for a later event whose
            // action equals ACTION_BUTTON_RELEASE.
            if (event.getAction() == MotionEvent.ACTION_DOWN &&
                    (isTouchInCircle(event,
                            v.getWidth() / 3 - 30,
                            v.getWidth() / 2,
                            v.getHeight() / 2))) {
                consumed = true;
            } else if (event.getAction() == MotionEvent.ACTION_BUTTON_RELEASE) {
                toggleFlashlight(switchBtn);
            }
            return consumed;
        }
    };

    /**
     * touch circle to turn strobe mode on/off
     */
    private View.OnTouchListener strobeTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean consumed = false;
            // The radius is one third of the view width around its centre. A down touch inside it
            // advances the strobe speed. Touches outside return false and fall through to the
            // view.
            if ((event.getAction() == MotionEvent.ACTION_DOWN) &&
                    (isTouchInCircle(event,
                            v.getWidth() / 3,
                            v.getWidth() / 2,
                            v.getHeight() / 2))) {
                changeStrobe(strobeBtn);
                consumed = true;
            }
            return consumed;
        }
    };

    /**
     * touch center circle to toggle flash from camera view
     */
    private View.OnTouchListener cameraTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean consumed = false;
            // Uses the same circle test on the preview. Passing switchBtn instead of null lets
            // toggleFlashlight play the click sound.
            if (event.getAction() == MotionEvent.ACTION_DOWN &&
                    (isTouchInCircle(event,
                            v.getWidth() / 3,
                            v.getWidth() / 2,
                            v.getHeight() / 2))) {
                toggleFlashlight(switchBtn);
                consumed = true;
            }
            return consumed;
        }
    };

    // whether the N900 retry has already run
    private boolean n900Retried = false;

    /**
     * turn on flash
     */
    private void turnOn() {
        // The flag is set before the torch call, so the strobe task and the icon redraws see the
        // new state.
        FlashlightApp.setFlashOn(true);
        super.turnOnTorch();
        // on N900 the torch is switched off and on again once after a short delay
        if (Build.MODEL.contains("N900") && !n900Retried) {
            n900Handler = new Handler();
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The flag is set before turnOn runs again, so the nested call does
                            // not schedule another retry. onResume clears it, so each resume gets
                            // one retry.
                            n900Retried = true;
                            turnOff();
                            turnOn();
                        }
                    });
                }
            };
            n900Handler.postDelayed(r, 500);
        }
    }

    /**
     * turn off flash
     */
    private void turnOff() {
        // Clears the flag first, so the redraws that follow show the off state.
        FlashlightApp.setFlashOn(false);
        super.turnOffTorch();
    }

    private void registerFlashReceiver() {
        // Asks FlashlightService to turn on, then listens for the two action strings below for as
        // long as the receiver stays registered.
        FlashlightService.requestTurnOn(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.pelritec.reliable.flashlight2.action.TURN_OFF_FLASH");
        filter.addAction("com.pelritec.reliable.flashlight2.action.TURN_ON_FLASH");

        flashReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                // An intent carries one action, so at most one of the two branches runs. turnOff
                // and turnOn also set the flag themselves.
                if (action.equals("com.pelritec.reliable.flashlight2.action.TURN_OFF_FLASH")) {
                    Log.d("test", "actionOF");
                    FlashlightApp.setFlashOn(false);
                    turnOff();
                }
                if (action.equals("com.pelritec.reliable.flashlight2.action.TURN_ON_FLASH")) {
                    Log.d("test", "actionOn");
                    FlashlightApp.setFlashOn(true);
                    turnOn();
                    // restart the preview
                    try {
                        // Stop and start are in separate try blocks, so a failed stop still lets
                        // the start be attempted. Exceptions from either are dropped.
                        camera.stopPreview();
                    } catch (Exception ignore) {
                    }

                    try {
                        camera.startPreview();
                    } catch (Exception ignore) {
                    }
                }
            }
        };
        // Unregistered in onDestroy under the same permission check that lets setupCamera run.
        registerReceiver(flashReceiver, filter);
    }

    /**
     * Called from onBackPressed and openSettings with a new transaction. applyPreferences(false)
     * picks up edits made in the overlay without toggling camera mode again.
     */
    private void closeSettings(FragmentTransaction transaction) {
        // we need to close settings
        if (settingsFragment != null) {
            transaction.remove(settingsFragment);
            transaction.commit();
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
            settingsFragment = null;
        }

        settingsFrame.setBackgroundColor(Color.TRANSPARENT);
        settingsOpen = false;
        applyPreferences(false);
    }

    /**
     * Either asks the system for the permission, showing a toast first when a rationale is due,
     * and leaves the rest to onRequestPermissionsResult, or, when the permission is already
     * granted, continues at once. Codes 124 and 127 pair with the camera request in onCreate and
     * the storage request in takePicture.
     */
    private void requestPermission(String permission, int requestCode, String message) {
        if (ContextCompat.checkSelfPermission(this, permission)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {

                // Show an explanation to the user, then request the permission.
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                ActivityCompat.requestPermissions(this, new String[]{permission},
                        requestCode);
            } else {
                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this, new String[]{permission},
                        requestCode);
            }
        } else {
            // permission already granted
            if (requestCode == 124) {
                // Does the same follow-up as the grant branch of onRequestPermissionsResult.
                cameraPermitted = true;
                setupCamera();
            }

            if (requestCode == 127) {
                storagePermitted = true;
                try {
                    super.takePicture(this);
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Reads the default SharedPreferences with the defaults shown and applies them to the buttons
     * and the theme. autoStart and soundOn are loaded here, so setupCamera must call this before
     * it checks autoStart. startCam is true only from setupCamera, so prefTransparent opens the
     * camera view once at setup and not on every settings close.
     */
    private void applyPreferences(boolean startCam) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
        if (p.getBoolean("prefCameraMode", true)) {
            cameraBtn.setVisibility(View.VISIBLE);
        } else {
            cameraBtn.setVisibility(View.INVISIBLE);
        }
        if (p.getBoolean("prefTransparent", false) && startCam) {
            // Passing the button sets cameraMode, so the first tap on it hides the preview.
            toggleCamera(cameraBtn);
        }

        if (p.getBoolean("prefStrobe", true)) {
            strobeBtn.setVisibility(View.VISIBLE);
        } else {
            strobeBtn.setVisibility(View.INVISIBLE);
        }

        autoStart = p.getBoolean("prefAutoStart", true);
        soundOn = p.getBoolean("prefSound", true);
        if (p.getBoolean("prefWhiteMode", false)) {
            whiteMode = true;
        } else {
            whiteMode = false;
        }
        updateTheme(whiteMode);
        updateStrobeIcon();
    }

    /**
     * update theme of main activity controls
     */
    private void updateTheme(boolean whiteMode) {
        // In white mode, all four buttons switch between their _wm on and off drawables according
        // to the flash flag. In the dark theme only the switch follows the flag; share, camera and
        // settings keep their _on drawables, and the settings frame is cleared.
        if (whiteMode) {
            if (FlashlightApp.getFlashOn()) {
                switchBtn.setImageResource(R.drawable.switch_on_wm);
                shareBtn.setImageResource(R.drawable.share_on_wm);
                cameraBtn.setImageResource(R.drawable.camera_on_wm);
                settingsBtn.setImageResource(R.drawable.settings_on_wm);
            } else {
                switchBtn.setImageResource(R.drawable.switch_off_wm);
                shareBtn.setImageResource(R.drawable.share_off_wm);
                cameraBtn.setImageResource(R.drawable.camera_off_wm);
                settingsBtn.setImageResource(R.drawable.settings_off_wm);
            }
            rootLayout.setBackgroundColor(Color.parseColor("#fbfbfb"));
        } else {
            if (FlashlightApp.getFlashOn()) {
                switchBtn.setImageResource(R.drawable.switch_on);
                shareBtn.setImageResource(R.drawable.share_on);
                cameraBtn.setImageResource(R.drawable.camera_on);
                settingsBtn.setImageResource(R.drawable.settings_on);
            } else {
                switchBtn.setImageResource(R.drawable.switch_off);
                shareBtn.setImageResource(R.drawable.share_on);
                cameraBtn.setImageResource(R.drawable.camera_on);
                settingsBtn.setImageResource(R.drawable.settings_on);
            }
            rootLayout.setBackgroundColor(Color.parseColor("#080609"));
            settingsFrame.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    /**
     * The change listener is registered only between onResume and onPause, and
     * onSharedPreferenceChanged is empty. Edits therefore reach the activity when closeSettings
     * calls applyPreferences. The screen is loaded from R.xml.settings in onCreate, and
     * onCreatePreferences adds nothing.
     */
    public static class SettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.settings);
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        }

        @Override
        public void onPause() {
            getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
            super.onPause();
        }

        @Override
        public void onResume() {
            super.onResume();
            getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        }
    }

    /**
     * Does this app need runtime permissions
     */
    public static boolean needsRuntimePermissions() {
        // Decides whether onCreate and takePicture go through requestPermission, and whether
        // onPause, onResume and onDestroy wait for cameraPermitted.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * Set by requestPermission when the permission is already granted and by
     * onRequestPermissionsResult. On API 23 and up, cameraPermitted decides whether the lifecycle
     * methods touch the camera, receiver and service.
     */
    private boolean cameraPermitted, storagePermitted;

    /**
     * setup camera and listeners
     */
    private void setupCamera() {
        // initCamera comes first because attachPreview uses cameraPreview. applyPreferences comes
        // before the autoStart check because it loads autoStart. The autoStart toggle passes null,
        // so it plays no sound.
        initCamera();
        applyPreferences(true);
        clickSound = MediaPlayer.create(this, R.raw.toggle);
        if (autoStart) {
            toggleFlashlight(null);
        }
        try {
            attachPreview();
        } catch (Exception e) {
            // If attaching the preview throws, a new instance of this activity is started in a new
            // task, the flash flag is cleared and this instance finishes. The receiver and
            // listener steps below still run on the finishing instance.
            synchronized (this) {
                // restart the activity when the preview cannot be attached
                Intent intent = new Intent(this, FlashlightActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                this.startActivity(intent);
                FlashlightApp.setFlashOn(false);
                finish();
            }
        }
        registerFlashReceiver();
        bindListeners();

        // The rating dialog is configured for three launches, zero install days, a remind interval
        // of 2 and a later button. It appears only when those conditions hold.
        AppRate.with(this)
                .setInstallDays(0)
                .setLaunchTimes(3)
                .setRemindInterval(2)
                .setShowLaterButton(true)
                .setDebug(false)
                .monitor();

        AppRate.showRateDialogIfMeetsConditions(this);
    }

    /**
     * bind listeners to controls for ui interaction
     */
    private void bindListeners() {
        // Clicks pass switchBtn, so the click sound plays when soundOn is set.
        switchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFlashlight(switchBtn);
            }
        });
        strobeBtn.setOnTouchListener(strobeTouchListener);
    }

    /**
     * All steps share one try block, so a step that throws skips the ones after it and the
     * exception is dropped. The flash flag is cleared first, so the lifecycle checks and icon
     * redraws treat the light as off afterwards.
     */
    private void releaseCamera() {
        try {
            FlashlightApp.setFlashOn(false);
            camera.stopPreview();
            camera.release();
            camera = null;
            FlashlightService.requestHideNotification(this);
            // Release wakelock.
            wakeLock.release();
        } catch (Exception ignore) {
        }
    }

    private void bindViews() {
        shotBtn = findViewById(R.id.shotBtn);
        cameraBtn = findViewById(R.id.cameraBtn);
        strobeBtn = findViewById(R.id.strobeBtn);
        switchBtn = findViewById(R.id.switchBtn);
        settingsBtn = findViewById(R.id.settings);
        shareBtn = findViewById(R.id.share);

        cameraView = findViewById(R.id.cameraview);
        rootLayout = findViewById(R.id.relativeLayout);
        settingsFrame = findViewById(R.id.settings_frame);
        // The preview frame and the shot button start hidden. Only toggleCamera shows them.
        cameraView.setVisibility(View.INVISIBLE);
        shotBtn.setVisibility(View.INVISIBLE);
    }

    private void attachPreview() {
        // add preview
        Point size = getDisplaySize();
        // Asks CameraPreview for its best supported size for the display, then scales it with
        // computePreviewSize. A null result leaves the layout params unchanged. The cast requires
        // the frame to sit in a RelativeLayout.
        Camera.Size previewSize = cameraPreview.getOptimalPreviewSize(cameraPreview.supportedPreviewSizes, size.x, size.y);
        Point layoutSize = computePreviewSize(size, previewSize);
        if (layoutSize != null) {
            RelativeLayout.LayoutParams previewLayout
                    = (RelativeLayout.LayoutParams) cameraView.getLayoutParams();
            previewLayout.width = layoutSize.x;
            previewLayout.height = layoutSize.y;
            previewLayout.addRule(RelativeLayout.CENTER_IN_PARENT);
            cameraView.setLayoutParams(previewLayout);
        }

        cameraView.addView(cameraPreview);
    }

    /**
     * The circle has the given radius around (centerX, centerY). The test is strict, so a point
     * exactly on the edge is outside. For example, with centre (150, 200) and a touch at (190, 230), dx = 40 and dy =
     * 30, giving a distance of 50, which is inside a radius of 70.
     */
    public boolean isTouchInCircle(MotionEvent event, int radius, int centerX, int centerY) {
        float x = event.getX() - centerX;
        float y = event.getY() - centerY;
        return (Math.sqrt(x * x + y * y) < radius);
    }

    public void changeStrobe(View v) {
        // cycleStrobe returns 3, 5, 7, 9 and then 1 on successive calls, so strobeIndex steps
        // through 2, 4, 6, 8, 0. These values match the cases in updateStrobeIcon.
        strobeIndex = cycleStrobe() - 1; // we start with 1
        updateStrobeIcon();
    }

    /**
     * Volume keys zoom the camera in and out
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Both volume keys return true for down and up events, so they never reach the default
        // volume handling. Zoom happens on the down event only. In camera mode the shot button is
        // set GONE, then VISIBLE and enabled again, which also ends the 1500 ms lock set by
        // takePicture early.
        int action = event.getAction();
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (action == KeyEvent.ACTION_DOWN) {
                    super.zoomIn();
                    if (cameraMode) {
                        shotBtn.setVisibility(View.GONE);
                        shotBtn.setVisibility(View.VISIBLE);
                        shotBtn.setEnabled(true);
                    }
                }
                return true;

            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (action == KeyEvent.ACTION_DOWN) {
                    super.zoomOut();
                    if (cameraMode) {
                        shotBtn.setVisibility(View.GONE);
                        shotBtn.setVisibility(View.VISIBLE);
                        shotBtn.setEnabled(true);
                    }
                }
                return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 2352 reapplies the preferences without starting the camera view. Other
        // codes are ignored.
        switch (requestCode) {
            case 2352:
                applyPreferences(false);
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes an open settings overlay first. Only when the overlay is closed does back
        // release the camera and leave.
        if (settingsOpen) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            closeSettings(transaction);
        } else {
            releaseCamera();
            super.onBackPressed();
        }
    }

    /**
     * check runtime permission if device api is >= 23
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main);
        // keep the screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        bindViews();
        // On API 23 and up, setupCamera is reached through requestPermission or the permission
        // callback. Older releases set up directly.
        if (needsRuntimePermissions()) {
            requestPermission(Manifest.permission.CAMERA,
                    124,
                    "Camera permission is needed to turn on flash (LED)");
        } else {
            setupCamera();
        }

        // Requests the banner ad 5000 ms after creation.
        new Handler().postDelayed(adLoader, 5000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // On API 23 and up, this cleanup is skipped until the camera permission is granted,
        // because before then setupCamera has not registered the receiver. FlashlightService is
        // told to turn off and stop after the camera is released.
        if (!needsRuntimePermissions() || cameraPermitted) {
            unregisterReceiver(flashReceiver);
            releaseCamera();
            FlashlightService.requestTurnOff(this);
            FlashlightService.requestStopService(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (!needsRuntimePermissions() || cameraPermitted) {
            // Only one of the two branches runs. With the flash off, the camera is released and
            // the activity finishes. With it on, a partial wake lock keeps the CPU running and the
            // service shows a notification.
            if (!FlashlightApp.getFlashOn()) {
                releaseCamera();
                finish();
            }

            if (FlashlightApp.getFlashOn()) {
                // keep the cpu running while the flash stays on
                PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                if (wakeLock == null) {
                    wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "FAWakelockTag");
                }
                // The lock is not reference counted, so repeated onPause calls hold a single lock
                // that one release in releaseCamera frees.
                wakeLock.setReferenceCounted(false);
                wakeLock.acquire();
                FlashlightService.requestShowNotification(this);
            }
        }
    }

    /**
     * Handles Request permission callbacks here
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // 124 answers the camera request from onCreate and 127 the storage request from
        // takePicture. A grant runs the same follow-up as requestPermission does when already
        // granted. A denial only clears the flag.
        switch (requestCode) {
            case 124: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    cameraPermitted = true;
                    setupCamera();
                } else {
                    cameraPermitted = false;
                }
                break;
            }

            case 127: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    storagePermitted = true;
                    try {
                        super.takePicture(this);
                    } catch (Exception ignored) {
                    }
                } else {
                    storagePermitted = false;
                }
                break;
            }

            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!needsRuntimePermissions() || cameraPermitted) {
            // For the matched model, the retry flag is reset and, if the flash should be on,
            // turnOn runs again with its one delayed off-on retry. The notification shown in
            // onPause is then hidden.
            if (Build.MODEL.contains("N900")) {
                n900Retried = false;
                if (FlashlightApp.getFlashOn()) {
                    turnOn();
                }
            }
            FlashlightService.requestHideNotification(this);
        }
    }

    /**
     * Opening darkens settings_frame and adds a new SettingsFragment to it. Closing goes through
     * closeSettings with the same transaction.
     */
    public void openSettings(View v) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (settingsOpen) {
            closeSettings(transaction);
        } else {
            // we need to open settings
            this.settingsFrame.setBackgroundColor(Color.parseColor("#fa080609"));

            settingsFragment = new SettingsFragment();
            transaction.add(R.id.settings_frame, settingsFragment);
            transaction.commit();
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            settingsOpen = true;
        }
    }

    /**
     * Bound in bindViews. Here they are only restyled, in updateTheme.
     */
    private ImageButton settingsBtn;
    private ImageButton shareBtn;

    public void openSharer(View v) {
        // Offers the app's listing link as plain text through the system chooser.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, "Share Flashlight");
        intent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=com.pelritec.reliable.flashlight2");
        startActivity(Intent.createChooser(intent, "Share via"));
    }

    public void updateStrobeIcon() {
        int id;
        // White mode picks the on or off variant according to the flash flag, while the dark theme
        // uses one drawable per speed. Any value other than 0, 2, 4, 6 or 8 falls back to
        // strobe_0.
        switch (strobeIndex) {
            case 0:
                if (whiteMode) {
                    id = FlashlightApp.getFlashOn() ? R.drawable.strobe_0_on_wm : R.drawable.strobe_0_off_wm;
                } else {
                    id = R.drawable.strobe_0;
                }
                break;
            case 2:
                if (whiteMode) {
                    id = FlashlightApp.getFlashOn() ? R.drawable.strobe_2_on_wm : R.drawable.strobe_2_off_wm;
                } else {
                    id = R.drawable.strobe_2;
                }
                break;
            case 4:
                if (whiteMode) {
                    id = FlashlightApp.getFlashOn() ? R.drawable.strobe_4_on_wm : R.drawable.strobe_4_off_wm;
                } else {
                    id = R.drawable.strobe_4;
                }
                break;
            case 6:
                if (whiteMode) {
                    id = FlashlightApp.getFlashOn() ? R.drawable.strobe_6_on_wm : R.drawable.strobe_6_off_wm;
                } else {
                    id = R.drawable.strobe_6;
                }
                break;
            case 8:
                if (whiteMode) {
                    id = FlashlightApp.getFlashOn() ? R.drawable.strobe_8_on_wm : R.drawable.strobe_8_off_wm;
                } else {
                    id = R.drawable.strobe_8;
                }
                break;
            default:
                id = R.drawable.strobe_0;
                break;
        }
        strobeBtn.setImageResource(id);
    }

    /**
     * takePicture captures a pic and saves it then disable our button for 1.5 sec then enable again
     *
     * @param view button that invoked this click
     */
    public void takePicture(View view) {
        // Whatever view is passed, the shot button is re-enabled by id after 1500 ms, the same
        // delay after which the base takePicture restarts the preview. On API 23 and up, the
        // picture is taken by requestPermission if storage access is already granted, or by
        // onRequestPermissionsResult after a grant.
        view.setEnabled(false);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        findViewById(R.id.shotBtn).setEnabled(true);
                    }
                });
            }
        }, 1500);
        if (needsRuntimePermissions()) {
            requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    127,
                    "Write external storage permission is needed to save taken picture");
        } else {
            super.takePicture(this);
            Log.d("FlashlightAct", "takePicture clicked");
        }
    }

    /**
     * Toggles the camera preview
     *
     * @param v View that invoked this method
     */
    public void toggleCamera(View v) {
        // A null v shows or hides the preview without changing cameraMode, so a later tap still
        // sees the previous mode. Exceptions are ignored.
        try {
            // Entering camera mode hides the switch and shows the preview and shot button. A
            // centre tap on the preview then toggles the flash. Leaving camera mode restores the
            // switch and removes both listeners.
            if (cameraMode) {
                if (v != null) {
                    cameraMode = false;
                }
                cameraView.setVisibility(View.GONE);
                switchBtn.setVisibility(View.VISIBLE);
                shotBtn.setVisibility(View.INVISIBLE);
                shotBtn.setOnClickListener(null);
                cameraView.setOnTouchListener(null);
            } else {
                // hide torch switch for camera view, to show the controller
                // for camera
                switchBtn.setVisibility(View.GONE);
                if (v != null) {
                    cameraMode = true;
                }
                cameraView.setVisibility(View.VISIBLE);
                shotBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        takePicture(shotBtn);
                    }
                });
                shotBtn.setVisibility(View.VISIBLE);
                cameraView.setOnTouchListener(cameraTouchListener);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * toggle the state of flash light between on, off
     *
     * @param v View invoked this click
     */
    public void toggleFlashlight(View v) {
        // The flag decides the direction. The sound plays only for a non-null view with soundOn
        // set, so the autoStart call from setupCamera is silent. clickSound is created in
        // setupCamera before any toggle. The icons are redrawn afterwards because they depend on
        // the new flag.
        if (FlashlightApp.getFlashOn()) {
            turnOff();

            //launch sound
            if (v != null && soundOn) {
                clickSound.start();
            }
        } else {
            turnOn();

            //launch sound
            if (v != null && soundOn) {
                clickSound.start();
            }
        }
        updateTheme(whiteMode);
        updateStrobeIcon();
    }
}
