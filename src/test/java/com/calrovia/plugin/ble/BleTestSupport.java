package com.calrovia.plugin.ble;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.calrovia.plugin.ble.stubs.DeviceStandIn;

import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/**
 * Starts the library as an app does and waits for results that arrive on its worker threads.
 */
final class BleTestSupport {

    private BleTestSupport() {
    }

    static LSBluetoothManager start() {
        DeviceStandIn.adapter().enable();
        LSBluetoothManager manager = LSBluetoothManager.getInstance();
        manager.initManager(RuntimeEnvironment.getApplication());
        return manager;
    }

    /** Runs the main looper and waits (up to five seconds) until the condition holds. */
    static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
