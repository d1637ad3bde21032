package com.calrovia.plugin.ble;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.HandlerThread;
import android.os.Looper;

import com.calrovia.plugin.ble.stubs.DeviceStandIn;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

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

    /** Lets the library's threads finish what they hold, then moves the fake clock on. */
    static void advance(long millis) {
        for (int pass = 0; pass < 2; pass++) {   // twice: a callback may hop from one thread to another
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                Looper looper = thread instanceof HandlerThread ? ((HandlerThread) thread).getLooper() : null;
                if (looper != null && thread.isAlive()) {
                    shadowOf(looper).idle();
                }
            }
        }
        ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
    }
}
