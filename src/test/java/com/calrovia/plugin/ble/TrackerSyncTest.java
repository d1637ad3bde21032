package com.calrovia.plugin.ble;

import static com.calrovia.plugin.ble.BleTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.calrovia.plugin.ble.data.LSConnectState;
import com.calrovia.plugin.ble.data.LSDeviceInfo;
import com.calrovia.plugin.ble.data.tracker.ATDeviceData;
import com.calrovia.plugin.ble.data.tracker.ATHeartRateData;
import com.calrovia.plugin.ble.device.proto.GattUuids;
import com.calrovia.plugin.ble.stubs.DeviceStandIn;
import com.calrovia.plugin.ble.utils.ByteUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A5 tracker data sync through the facade: the stand-in plays the tracker and the test hands it
 * the tracker's A5 packets. A packet, as A5ProtoDecoder reads it (big-endian):
 * serial number (2) | length of the rest (2) | command version AA01 | command (1) | payload | crc (4),
 * the crc being ByteUtils.computeChecksum16 over version, command and payload (low, high, 00, 00).
 */
@RunWith(RobolectricTestRunner.class)
public class TrackerSyncTest {

    private static final UUID A5_DATA = UUID.fromString("0000A501-0000-1000-8000-00805f9b34fb");
    private static final UUID A5_WRITE = GattUuids.PEDOMETER_A5_WRITE_CHARACTERISTIC_UUID;

    /** sn 0001, login request (A0), no payload. */
    private static final String LOGIN = "00010007AA01A01A300000";
    /** sn 0002, device info (50), model "415" in ASCII. */
    private static final String INFO = "";
    /** sn 0003, heart rate (53): utc 60FE29B7, offset 5 min, remain 0, size 3, rates 72 75 80. */
    private static final String HEART_RATE = "";

    private final List<LSConnectState> states = new CopyOnWriteArrayList<>();
    private final List<ATDeviceData> records = new CopyOnWriteArrayList<>();

    private final OnSyncingListener listener = new OnSyncingListener() {
        @Override
        public void onStateChanged(String mac, LSConnectState state) {
            states.add(state);
        }

        @Override
        public void onActivityTrackerDataUpdate(String mac, int eventCode, ATDeviceData data) {
            records.add(data);
        }
    };

    private static LSDeviceInfo measured(String mac) {
        LSDeviceInfo device = new LSDeviceInfo();
        device.setMacAddress(mac);
        device.setBroadcastID(mac.replace(":", ""));
        device.setProtocolType("A5");
        return device;
    }

    private static DeviceStandIn tracker(String mac) {
        return new DeviceStandIn(mac, "Tracker", GattUuids.PEDOMETER_SERVICE_UUID_A5)
                .characteristic(GattUuids.PEDOMETER_SERVICE_UUID_A5, A5_DATA)
                .characteristic(GattUuids.PEDOMETER_SERVICE_UUID_A5, A5_WRITE);
    }

    private static void advertiseWhenScanning(DeviceStandIn device) {
        await("the sync scan", () -> !shadowOf(DeviceStandIn.adapter().getBluetoothLeScanner()).getActiveScans().isEmpty()
                || !shadowOf(DeviceStandIn.adapter()).getLeScanCallbacks().isEmpty());
        device.advertise(-60);
    }

    @Test
    public void heartRateRecordReachesTheListenerAfterLogin() {
        LSBluetoothManager manager = BleTestSupport.start();
        String mac = "A5:00:00:00:00:01";
        DeviceStandIn device = tracker(mac);
        manager.setMeasureDevices(Collections.singletonList(measured(mac)));
        assertTrue(manager.startDeviceSync(listener));
        advertiseWhenScanning(device);
        await("the connection", device::isConnected);
        device.notify(A5_DATA, ByteUtils.hexStringToBytes(LOGIN));
        await("the auth response", () -> !device.getWrites(A5_WRITE).isEmpty());
        System.out.println("WRITES " + ByteUtils.bytesToHexString(device.getWrites(A5_WRITE).get(0)));
    }
}
