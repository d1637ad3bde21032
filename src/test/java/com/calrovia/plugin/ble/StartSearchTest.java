package com.calrovia.plugin.ble;

import static com.calrovia.plugin.ble.BleTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calrovia.plugin.ble.data.LSDeviceInfo;
import com.calrovia.plugin.ble.data.LSManagerStatus;
import com.calrovia.plugin.ble.device.proto.GattUuids;
import com.calrovia.plugin.ble.stubs.DeviceStandIn;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartSearchTest {

    @Test
    public void searchReportsAnAdvertisedTrackerWithItsMacAndProtocol() {
        LSBluetoothManager manager = BleTestSupport.start();
        assertEquals(LSManagerStatus.Free, manager.getManagerStatus());
        List<LSDeviceInfo> found = new CopyOnWriteArrayList<>();
        assertTrue(manager.searchDevice(new OnSearchingListener() {
            @Override
            public void onSearchResults(LSDeviceInfo device) {
                found.add(device);
            }
        }));
        assertEquals(LSManagerStatus.Scanning, manager.getManagerStatus());
        DeviceStandIn tracker = new DeviceStandIn("A1:B2:C3:D4:E5:F6", "Tracker", GattUuids.PEDOMETER_SERVICE_UUID_A5);
        // The tracker advertises only after the scan is on, so its advertisement reaches a running
        // scan.
        await("the scan to start", BleTestSupport::scanning);
        tracker.advertise(-60);
        await("a search result", () -> !found.isEmpty());
        assertEquals("A1:B2:C3:D4:E5:F6", found.get(0).getMacAddress());
        assertEquals("A5", found.get(0).getProtocolType());
        assertEquals("ActivityTracker", found.get(0).getDeviceType());
        manager.stopSearch();
        // The status is checked with no await, so stopSearch must set Free before it returns.
        assertEquals(LSManagerStatus.Free, manager.getManagerStatus());
    }

    @Test
    public void searchIsRefusedWhileBluetoothIsOff() {
        LSBluetoothManager manager = BleTestSupport.start();
        DeviceStandIn.adapter().disable();
        // The listener overrides nothing: with Bluetooth off, only the return value is checked.
        assertFalse(manager.searchDevice(new OnSearchingListener() {
        }));
    }
}
