package com.calrovia.plugin.ble;

import static com.calrovia.plugin.ble.BleTestSupport.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Intent;

import com.calrovia.plugin.ble.data.LSConnectState;
import com.calrovia.plugin.ble.device.proto.BloodPressureUuids;
import com.calrovia.plugin.ble.stubs.DeviceStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Bluetooth going off and on while syncing. Alone in its class: the library registers its state
 * receiver once, with the application of the first test that starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothStateTest {

    @After
    public void stop() {
        stopSync();
    }

    /** Turns the adapter off (its scans end, as on a phone) or on, and tells the app of it, as the system does. */
    private static void bluetooth(boolean on) {
        if (on) {
            DeviceStandIn.adapter().enable();
        } else {
            BluetoothLeScanner scanner = DeviceStandIn.adapter().getBluetoothLeScanner();
            // Every registered scan is stopped before the adapter goes off, so scanning() reads
            // false while Bluetooth is off.
            shadowOf(scanner).getScanCallbacks().forEach(scanner::stopScan);
            DeviceStandIn.adapter().disable();
        }
        // The adapter's state is set before the broadcast, so a receiver querying the adapter sees
        // the same state as the extra.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
    }

    @Test
    public void aSyncReconnectsItsDeviceAtOnceWhenBluetoothComesBackOn() {
        start();
        DeviceStandIn meter = new DeviceStandIn("B1:00:00:00:00:20", "BPM", BloodPressureUuids.SERVICE)
                .characteristic(BloodPressureUuids.SERVICE, BloodPressureUuids.MEASUREMENT);
        // a second measured meter never shows up, so the sync keeps scanning
        SyncRecorder sync = startSync(measured(meter.getMac(), null), measured("B1:00:00:00:00:21", null));
        meter.advertise(-60);
        awaitConnected(sync, meter);
        bluetooth(false);
        // The drop is awaited before Bluetooth comes back, so the reconnect starts from a known
        // state.
        await("the link to drop", () -> !meter.isConnected());
        // The number of states so far. A ConnectSuccess at or after this index was recorded after
        // Bluetooth came back on.
        int before = sync.states.size();
        bluetooth(true);
        // the fake clock stands still: no later scan window comes, the scan must start at once
        await("the connection again", () -> sync.states.lastIndexOf(LSConnectState.ConnectSuccess) >= before);
    }
}
