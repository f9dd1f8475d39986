/*
 * Looks up the hidden hardware service and its setFlashlightEnabled method once, in the
 * constructor, so each setTorchState is a single reflective call on the kept pair.
 */
package com.pelritec.reliable.flashlight2.ui;

import android.os.IBinder;

import java.lang.reflect.Method;

/**
 * The device's own flashlight switch, beside the camera's flash mode, which some older phones
 * have. Its classes are hidden, so they are reached by reflection; on a device without that
 * service the constructor throws.
 */
class TorchController {
    private final Object hardwareService;
    private final Method setFlashlightEnabled;

    TorchController() throws Exception {
        Class<?> serviceManager = Class.forName("android.os.ServiceManager");
        // getService is static, hence the null target; the binder registered under "hardware" is
        // then wrapped by the stub's static asInterface.
        IBinder binder = (IBinder) serviceManager.getMethod("getService", String.class)
                .invoke(null, "hardware");
        Class<?> stub = Class.forName("android.os.IHardwareService$Stub");
        hardwareService = stub.getMethod("asInterface", IBinder.class).invoke(null, binder);
        setFlashlightEnabled = Class.forName("android.os.IHardwareService")
                .getMethod("setFlashlightEnabled", boolean.class);
    }

    void setTorchState(boolean on) throws Exception {
        // Failures inside the service arrive wrapped in an InvocationTargetException.
        setFlashlightEnabled.invoke(hardwareService, on);
    }
}
