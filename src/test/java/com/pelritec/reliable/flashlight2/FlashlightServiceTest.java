/*
 * Drives FlashlightService through action intents under Robolectric, checking its foreground
 * notification and wake locks, self-stop, the sticky restart and the screen receiver. start builds
 * and starts the service for one bare action name. screen replays a screen event for a given
 * maker, model and lock state and returns the flash actions broadcast in reply;
 * FlashlightActivityTest reuses both. setUp clears the app-wide flash flag so no test inherits
 * another's.
 */
package com.pelritec.reliable.flashlight2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;

import com.pelritec.reliable.flashlight2.ui.FlashlightActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FlashlightServiceTest {
    /**
     * Action names are appended to this prefix and screen strips it, so tests use bare names such
     * as TURN_ON_FLASH.
     */
    public static final String PREFIX = "com.pelritec.reliable.flashlight2.action.";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        FlashlightApp.setFlashOn(false);
    }

    public static ServiceController<FlashlightService> start(String action) {
        Application app = RuntimeEnvironment.getApplication();
        // create() runs onCreate before the command, as the system would.
        ServiceController<FlashlightService> controller = Robolectric.buildService(FlashlightService.class,
                new Intent(app, FlashlightService.class).setAction(PREFIX + action)).create();
        controller.startCommand(0, 1);
        return controller;
    }

    /** Turns the screen on or off in the given state; returns the flash actions the service broadcast. */
    public static List<String> screen(boolean on, String manufacturer, String model, boolean locked) {
        Application app = RuntimeEnvironment.getApplication();
        ShadowBuild.setManufacturer(manufacturer);
        ShadowBuild.setModel(model);
        // Maker, model and restricted input mode are the conditions the last test varies one at a
        // time.
        shadowOf(app.getSystemService(KeyguardManager.class)).setinRestrictedInputMode(locked);
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(on);
        // Cleared so only broadcasts caused by this event count; the screen intent itself lacks
        // the prefix and is filtered out below.
        shadowOf(app).clearBroadcastIntents();
        app.sendBroadcast(new Intent(on ? Intent.ACTION_SCREEN_ON : Intent.ACTION_SCREEN_OFF));
        // Broadcasts are delivered on the main looper, so idling runs the receiver and whatever it
        // sends before the list is read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> actions = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (i.getAction().startsWith(PREFIX)) {
                actions.add(i.getAction().substring(PREFIX.length()));
            }
        }
        return actions;
    }

    @Test
    public void notificationShowsWhileInTheBackgroundAndHides() {
        FlashlightService service = start("SHOW_NOTIFICATION").get();

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(3251, shadowOf(service).getLastForegroundNotificationId());
        Intent back = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(FlashlightActivity.class.getName(), back.getComponent().getClassName());
        PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
        assertTrue(first.isHeld());
        // A second SHOW_NOTIFICATION while the notification is shown. One STOP_NOTIFICATION must
        // then release both the first lock and the latest.
        service.onStartCommand(new Intent(PREFIX + "SHOW_NOTIFICATION"), 0, 2);

        service.onStartCommand(new Intent(PREFIX + "STOP_NOTIFICATION"), 0, 2);
        assertTrue(shadowOf(service).isForegroundStopped());
        assertFalse(first.isHeld());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        service.onStartCommand(new Intent(PREFIX + "STOP_SERVICE"), 0, 3);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void unknownActionsAndTheStickyRestartDoNothing() {
        FlashlightService service = start("SOMETHING_ELSE").get();
        // A null intent is what a sticky service gets when the system restarts it; the answer
        // stays START_STICKY and nothing else happens.
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 2));

        assertNull(shadowOf(service).getLastForegroundNotification());
        assertFalse(shadowOf(service).isStoppedBySelf());
        assertEquals(0, shadowOf(app).getRegisteredReceivers().size());
    }

    @Test
    public void screenReceiverActsOnlyOnLockedHtcOtherThanOneM8() {
        start("TURN_ON_FLASH");

        // Only the locked HTC One screen-off case gets the off-then-on pair; each later line
        // changes one condition.
        assertEquals(List.of("TURN_OFF_FLASH", "TURN_ON_FLASH"), screen(false, "HTC", "HTC One", true));
        assertEquals(List.of(), screen(false, "HTC", "HTC One_M8", true));
        assertEquals(List.of(), screen(false, "HTC", "HTC One", false));
        assertEquals(List.of(), screen(true, "HTC", "HTC One", true));
        assertEquals(List.of(), screen(false, "samsung", "SM-G900F", true));
    }
}
