/*
 * Holds one process-wide Boolean flag, read and written through static accessors, recording
 * whether the flash is on.
 */
package com.pelritec.reliable.flashlight2;

import android.app.Application;

public class FlashlightApp extends Application {

    static Boolean flashOn = false;

    public FlashlightApp() {
    }

    public static Boolean getFlashOn() {
        return flashOn;
    }

    public static void setFlashOn(Boolean flashOn) {
        FlashlightApp.flashOn = flashOn;
    }

}
