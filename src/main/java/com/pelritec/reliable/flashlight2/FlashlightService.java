/*
 * Runs as a started service that takes commands through intents: each static request method builds
 * an intent carrying one action string and calls startService, and onStartCommand matches that
 * string to a private method. Turning on registers a receiver for screen-on and screen-off
 * broadcasts, and turning off unregisters it. Showing the notification acquires a partial wake
 * lock held in a field and puts the service in the foreground. Hiding it releases the lock and
 * leaves the foreground, and onDestroy performs both cleanups. If registering the receiver fails,
 * the service sends itself a show-notification request instead.
 */
package com.pelritec.reliable.flashlight2;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.pelritec.reliable.flashlight2.ui.FlashlightActivity;

public class FlashlightService extends Service {

    /**
     * Created on the first showNotification call and reused after that; it stays null until then,
     * which is why hideNotification checks for null.
     */
    private PowerManager.WakeLock wakeLock;
    private Notification notification;
    /**
     * The currently registered screen receiver, replaced on every turn-on; it is never cleared, so
     * later unregister calls can target a receiver that is already unregistered.
     */
    private ScreenReceiver receiver;

    public FlashlightService() {

    }

    private void turnOn() {
        // A repeated turn-on replaces the registered receiver rather than adding a second one.
        turnOff();
        registerScreenReceiver();
    }

    /**
     * startService creates the service if it is not running, then delivers the intent to
     * onStartCommand, where the action string selects turnOn.
     */
    public static void requestTurnOn(Context context) {
        Intent i = new Intent(context, FlashlightService.class);
        i.setAction("com.pelritec.reliable.flashlight2.action.TURN_ON_FLASH");
        context.startService(i);
    }

    /**
     * Unregistering a receiver that is not registered throws, so the catch makes this a no-op
     * before the first turn-on or after an earlier turn-off.
     */
    private void turnOff() {
        try {
            unregisterReceiver(receiver);
        } catch (Exception e) {
        }
    }

    public static void requestTurnOff(Context context) {
        Intent i = new Intent(context, FlashlightService.class);
        i.setAction("com.pelritec.reliable.flashlight2.action.TURN_OFF_FLASH");
        context.startService(i);
    }

    private void registerScreenReceiver() {
        receiver = new ScreenReceiver();

        // Both screen transitions are filtered so the receiver sees the screen turning off as well
        // as on.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        try {
            registerReceiver(receiver, filter);
        } catch (Exception e) {
            // The fallback goes through startService, so the notification is shown in a later
            // onStartCommand call, not inside this method.
            requestShowNotification(getApplicationContext());
        }

    }

    //show a persistent notification
    public static void requestShowNotification(Context context) {
        Intent i = new Intent(context, FlashlightService.class);
        i.setAction("com.pelritec.reliable.flashlight2.action.SHOW_NOTIFICATION");
        context.startService(i);
    }

    //hold a wake lock and show a foreground notification that returns to the main activity
    private void showNotification() {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // The lock is built only once, so repeated show requests reuse the same lock object.
        if (wakeLock == null) {
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "FSWakelockTag");
        }
        // Without reference counting, several acquire calls followed by a single release still
        // free the lock.
        wakeLock.setReferenceCounted(false);
        // Acquired with no timeout, so the lock is held until hideNotification runs, either on
        // request or from onDestroy.
        wakeLock.acquire();

        Context context = getApplicationContext();
        Intent notificationIntent = new Intent(context, FlashlightActivity.class);
        // SINGLE_TOP reuses the activity if it is already on top instead of stacking a new copy
        // when the notification is tapped.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

        notification = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.notification)
                .setAutoCancel(true)
                .setContentTitle("Flashlight")
                .setSubText("Flashlight")
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .setContentText("click to return")
                .build();

        // Foreground id 3251 ties this notification to the service; stopForeground(true) in
        // hideNotification removes it.
        startForeground(3251, notification);
    }

    public static void requestHideNotification(Context context) {
        Intent i = new Intent(context, FlashlightService.class);
        i.setAction("com.pelritec.reliable.flashlight2.action.STOP_NOTIFICATION");
        context.startService(i);
    }

    private void hideNotification() {
        if (wakeLock != null) {
            wakeLock.release();
        }
        // Passing true also removes the foreground notification from the status bar.
        stopForeground(true);
    }

    public static void requestStopService(Context context) {
        Intent i = new Intent(context, FlashlightService.class);
        i.setAction("com.pelritec.reliable.flashlight2.action.STOP_SERVICE");
        context.startService(i);
    }

    private void stopService() {
        // Stopping the service leads to onDestroy, which unregisters the receiver and releases the
        // wake lock.
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is reachable only through the
        // request methods.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            unregisterReceiver(receiver);
        } catch (Exception e) {

        }
        // A wake lock still held from a notification is released with the service.
        hideNotification();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // After the system restarts a sticky service it can deliver a null intent, and in that
        // case no action is taken.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.pelritec.reliable.flashlight2.action.TURN_ON_FLASH".equals(action)) {
                turnOn();
            } else if ("com.pelritec.reliable.flashlight2.action.TURN_OFF_FLASH".equals(action)) {
                turnOff();
            } else if ("com.pelritec.reliable.flashlight2.action.SHOW_NOTIFICATION".equals(action)) {
                showNotification();
            } else if ("com.pelritec.reliable.flashlight2.action.STOP_NOTIFICATION".equals(action)) {
                hideNotification();
            } else if ("com.pelritec.reliable.flashlight2.action.STOP_SERVICE".equals(action)) {
                stopService();
            }
        }
        // START_STICKY asks the system to recreate the service if it is killed; the recreated
        // service receives a null intent, so the receiver is not registered again.
        return START_STICKY;
    }

    /**
     * As an inner class, the receiver calls the enclosing service's getSystemService and
     * sendBroadcast.
     */
    public class ScreenReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("receiver", "lock message received");

            boolean phoneLock = false;
            KeyguardManager myKM = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            PowerManager myPM = (PowerManager) context.getSystemService(Context.POWER_SERVICE);


            if (myKM.inKeyguardRestrictedInputMode()) {
                //it is locked
                phoneLock = true;
            } else {
                //it is not locked
                phoneLock = false;
            }

            // The flash is cycled only when the screen is off and the keyguard is also active.
            if (!myPM.isScreenOn() && phoneLock) {
                String manufacturer = Build.MANUFACTURER;
                String modelType = Build.MODEL;

                // on HTC devices other than the One M8, switch the flash off and on again when locked
                if (manufacturer.equals("HTC") && !modelType.contains("One_M8")) {
                    // These are sent as plain broadcasts, not through requestTurnOff or
                    // requestTurnOn, with off sent before on.
                    Intent i = new Intent("com.pelritec.reliable.flashlight2.action.TURN_OFF_FLASH");
                    sendBroadcast(i);

                    Intent j = new Intent("com.pelritec.reliable.flashlight2.action.TURN_ON_FLASH");
                    sendBroadcast(j);

                }
            }
        }
    }
}
