package com.calrovia.plugin.ble;

import static com.calrovia.plugin.ble.BleTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.calrovia.plugin.ble.data.LSConnectState;
import com.calrovia.plugin.ble.data.LSDeviceInfo;
import com.calrovia.plugin.ble.data.LSManagerStatus;
import com.calrovia.plugin.ble.data.tracker.ATDeviceData;
import com.calrovia.plugin.ble.data.tracker.ATHeartRateData;
import com.calrovia.plugin.ble.device.logic.LSScanController;
import com.calrovia.plugin.ble.device.proto.GattUuids;
import com.calrovia.plugin.ble.stubs.DeviceStandIn;
import com.calrovia.plugin.ble.utils.ByteUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A5 tracker data sync through the facade: the stand-in plays the tracker and the test hands it
 * the tracker's packets on A501. A packet, as A5ProtoDecoder reads it (big-endian): serial number
 * (2) | length of the rest (2) | command version AA01 | command (1) | payload | crc (4), the crc
 * being ByteUtils.computeChecksum16 over version, command and payload (low, high, 00, 00).
 */
@RunWith(RobolectricTestRunner.class)
public class TrackerSyncTest {

    private static final UUID A5_DATA = UUID.fromString("0000A501-0000-1000-8000-00805f9b34fb");
    private static final UUID A5_WRITE = GattUuids.PEDOMETER_A5_WRITE_CHARACTERISTIC_UUID;

    /** sn 0001, len 7, AA01, login request A0, crc 1A30. */
    private static final String LOGIN = "00010007AA01A01A300000";
    /** sn 0002, len 11, AA01, device info 50, model "438A" (34 33 38 41), crc 2939. */
    private static final String INFO = "0002000BAA01503433384129390000";
    /** sn 0003, len 19, AA01, heart rate 53: utc 60FE29B7, offset 5 min, remain 0000, size 0003, rates 48 4B 50, crc EECD. */
    private static final String HEART_RATE = "00030013AA015360FE29B70500000003484B50EECD0000";
    /** The same record as sn 0004 with a wrong crc (EECE instead of EECD). */
    private static final String BAD_CRC = "00040013AA015360FE29B70500000003484B50EECE0000";
    /** The library's answer to it: sn 0004, len 8, AA01, command 53, status 00 (rejected), crc C16A. */
    private static final String BAD_CRC_REPLY = "00040008AA015300C16A0000";

    private final List<LSConnectState> states = new CopyOnWriteArrayList<>();
    private final List<ATDeviceData> records = new CopyOnWriteArrayList<>();
    private final List<Integer> eventCodes = new CopyOnWriteArrayList<>();

    private final OnSyncingListener listener = new OnSyncingListener() {
        @Override
        public void onStateChanged(String mac, LSConnectState state) {
            states.add(state);
        }

        @Override
        public void onActivityTrackerDataUpdate(String mac, int eventCode, ATDeviceData data) {
            eventCodes.add(eventCode);
            records.add(data);
        }
    };

    @After
    public void stopSync() {
        LSBluetoothManager.getInstance().stopDeviceSync();
        // the scan thread ends the scan window; Robolectric drops what is still queued when the test ends
        await("the scan to stop", () -> !scanning() && !LSScanController.getInstance().isScanning());
    }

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

    private static boolean scanning() {
        return !shadowOf(DeviceStandIn.adapter().getBluetoothLeScanner()).getActiveScans().isEmpty();
    }

    /**
     * Starts sync of the tracker (and of an absent one, when given), lets the scan see a stranger
     * (when given) and then the tracker, and logs the tracker in; the library reports it connected.
     */
    private DeviceStandIn syncedTracker(String mac, String absentMac, DeviceStandIn stranger) {
        LSBluetoothManager manager = BleTestSupport.start();
        DeviceStandIn device = tracker(mac);
        manager.setMeasureDevices(Collections.singletonList(measured(mac)));
        if (absentMac != null) {
            assertTrue(manager.addMeasureDevice(measured(absentMac)));
        }
        assertTrue(manager.startDeviceSync(listener));
        await("the sync scan", TrackerSyncTest::scanning);
        if (stranger != null) {
            stranger.advertise(-50);
        }
        device.advertise(-60);
        await("the connection", device::isConnected);
        device.notify(A5_DATA, ByteUtils.hexStringToBytes(LOGIN));
        await("the auth response", () -> !device.getWrites(A5_WRITE).isEmpty());
        device.notify(A5_DATA, ByteUtils.hexStringToBytes(INFO));
        await("the connected state", () -> states.contains(LSConnectState.ConnectSuccess));
        return device;
    }

    @Test
    public void heartRateRecordReachesTheListener() {
        String mac = "A5:00:00:00:00:01";
        DeviceStandIn device = syncedTracker(mac, null, null);
        // auth response: sn of the login, AA01, result 01, then utc, time zone and platform
        String auth = ByteUtils.bytesToHexString(device.getWrites(A5_WRITE).get(0)).toUpperCase();
        assertTrue(auth, auth.startsWith("0001000DAA0101"));
        assertEquals(LSConnectState.ConnectSuccess, LSBluetoothManager.getInstance().checkDeviceConnectState(mac));

        device.notify(A5_DATA, ByteUtils.hexStringToBytes(HEART_RATE));
        await("the heart-rate record", () -> records.stream().anyMatch(r -> r instanceof ATHeartRateData));
        ATHeartRateData data = (ATHeartRateData) records.get(records.size() - 1);
        assertEquals(0x53, (int) eventCodes.get(eventCodes.size() - 1));
        assertEquals(0x60FE29B7L, data.getUtc());
        assertEquals(300, data.getOffset());
        assertEquals(3, data.getDataSize());
        assertEquals(Arrays.asList(72, 75, 80), data.getHeartRates());
        assertEquals("A50000000001", data.getBroadcastId());
        assertEquals("438A", data.getDeviceModel());
    }

    @Test
    public void frameWithWrongCrcIsAnsweredAsRejectedAndGivesNoData() {
        DeviceStandIn device = syncedTracker("A5:00:00:00:00:02", null, null);
        device.notify(A5_DATA, ByteUtils.hexStringToBytes(BAD_CRC));
        await("the reject answer", () -> device.getWrites(A5_WRITE).stream()
                .anyMatch(w -> ByteUtils.bytesToHexString(w).equalsIgnoreCase(BAD_CRC_REPLY)));
        device.notify(A5_DATA, ByteUtils.hexStringToBytes(HEART_RATE));
        await("the next good record", () -> records.stream().anyMatch(r -> r instanceof ATHeartRateData));
        assertEquals(1, records.stream().filter(r -> r instanceof ATHeartRateData).count());
    }

    @Test
    public void trackerThatDropsTheLinkIsReportedDisconnected() {
        String mac = "A5:00:00:00:00:03";
        DeviceStandIn device = syncedTracker(mac, null, null);
        device.disconnect();
        await("the disconnect state", () -> states.contains(LSConnectState.Disconnect));
        assertFalse(LSConnectState.ConnectSuccess == LSBluetoothManager.getInstance().checkDeviceConnectState(mac));
    }

    @Test
    public void onlyMeasuredDevicesAreConnectedAndStopDeviceSyncLeavesNothingOpen() {
        String mac = "A5:00:00:00:00:04";
        DeviceStandIn stranger = tracker("A5:00:00:00:00:99");
        // the stranger is seen before the tracker, the measured A5:..:98 never shows up
        DeviceStandIn device = syncedTracker(mac, "A5:00:00:00:00:98", stranger);
        assertFalse(stranger.isConnected());
        assertEquals(LSConnectState.Unknown, LSBluetoothManager.getInstance().checkDeviceConnectState(stranger.getMac()));
        assertTrue("scanning on for the absent device", scanning());

        LSBluetoothManager.getInstance().stopDeviceSync();
        assertEquals(LSManagerStatus.Free, LSBluetoothManager.getInstance().getManagerStatus());
        await("the link to close", () -> !device.isConnected());
        await("the scan to stop", () -> !scanning());
        assertEquals(LSConnectState.Unknown, LSBluetoothManager.getInstance().checkDeviceConnectState(mac));
    }
}
