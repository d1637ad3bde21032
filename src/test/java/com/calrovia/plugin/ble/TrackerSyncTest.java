package com.calrovia.plugin.ble;

import static com.calrovia.plugin.ble.BleTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothGattCharacteristic;

import com.calrovia.plugin.ble.data.LSConnectState;
import com.calrovia.plugin.ble.data.LSManagerStatus;
import com.calrovia.plugin.ble.data.tracker.ATBurnCodeData;
import com.calrovia.plugin.ble.data.tracker.ATHeartRateData;
import com.calrovia.plugin.ble.data.tracker.ATTemperatureData;
import com.calrovia.plugin.ble.data.tracker.ATWorkStateData;
import com.calrovia.plugin.ble.data.tracker.setting.ATBurnCodeSetting;
import com.calrovia.plugin.ble.device.proto.GattUuids;
import com.calrovia.plugin.ble.stubs.DeviceStandIn;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A5 tracker data sync through the facade: the stand-in plays the tracker and the test hands it
 * the tracker's packets on A501 (layout: BleTestSupport.connectA5).
 */
@RunWith(RobolectricTestRunner.class)
public class TrackerSyncTest {

    /** sn 0003, len 19, AA01, heart rate 53: utc 60FE29B7, offset 5 min, remain 0000, size 0003, rates 48 4B 50, crc EECD. */
    private static final String HEART_RATE = "00030013AA015360FE29B70500000003484B50EECD0000";
    /** sn 0003, len 16, AA01, temperature batch 54: utc 60FE29B7, offset 5 min, remain 0000, size 0000, no readings, crc 73B0. */
    private static final String EMPTY_TEMPERATURE = "00030010AA015460FE29B7050000000073B00000";
    /** sn 0004, len 16, AA01, work state 1A: type 01, state 02, one item: action 03, utc 60FE29B7, flag 01, crc 873C. */
    private static final String WORK_STATE = "00040010AA011A0102010360FE29B701873C0000";
    /** The same record as sn 0004 with a wrong crc (EECE instead of EECD). */
    private static final String BAD_CRC = "00040013AA015360FE29B70500000003484B50EECE0000";
    /** The library's answer to it: sn 0004, len 8, AA01, command 53, status 00 (rejected), crc C16A. */
    private static final String BAD_CRC_REPLY = "00040008AA015300C16A0000";
    /**
     * The tracker's burn code echo, sn 0005, len 49, AA01, 62, TLVs: battery 00 01 50, type 01 0F "gh_000000000000",
     * id 02 0C "000000000000", manufacture data 03 06 000000000000 (the factory code), crc 42BF.
     */
    private static final String FACTORY_CODE = "00050031AA0162000150010F67685F303030303030303030303030"
            + "020C30303030303030303030303003060000000000000042BF0000";
    /** The same as sn 0006 with id "0102030405AB" and manufacture data 112233445566, crc 066A. */
    private static final String NEW_CODE = "00060031AA0162000150010F67685F303030303030303030303030"
            + "020C3031303230333034303541420306112233445566066A0000";

    private SyncRecorder sync;

    /**
     * Ends the sync each test started, so no link or scan carries into the next test.
     */
    @After
    public void stop() {
        stopSync();
    }

    /**
     * Starts sync of the tracker (and of an absent one, when given), lets the scan see a stranger
     * (when given) and then the tracker, and logs the tracker in; the library reports it connected.
     */
    private DeviceStandIn syncedTracker(String mac, String absentMac, DeviceStandIn stranger) {
        start();
        DeviceStandIn device = a5Tracker(mac);
        // With absentMac, both devices are measured, but only the tracker ever advertises.
        sync = absentMac == null ? startSync(measured(mac, "A5")) : startSync(measured(mac, "A5"), measured(absentMac, "A5"));
        if (stranger != null) {
            // The stranger advertises before the tracker, so the scan meets it first.
            stranger.advertise(-50);
        }
        connectA5(device, sync);
        return device;
    }

    @Test
    public void heartRateRecordReachesTheListener() {
        String mac = "A5:00:00:00:00:01";
        DeviceStandIn device = syncedTracker(mac, null, null);
        // auth response: sn of the login, AA01, result 01, then utc, time zone and platform
        String auth = hex(device.getWrites(A5_WRITE).get(0));
        // 0001 is the login's serial; 000D = 13 bytes follow the length.
        assertTrue(auth, auth.startsWith("0001000DAA0101"));

        device.notify(A5_NOTIFY, hex(HEART_RATE));
        await("the heart-rate record", () -> !sync.of(ATHeartRateData.class).isEmpty());
        ATHeartRateData data = sync.of(ATHeartRateData.class).get(0);
        assertEquals(0x53, (int) sync.eventCodes.get(sync.eventCodes.size() - 1));
        assertEquals(0x60FE29B7L, data.getUtc());
        // The offset byte 05 is in minutes: 5 × 60 = 300 seconds.
        assertEquals(300, data.getOffset());
        assertEquals(3, data.getDataSize());
        // 0x48, 0x4B and 0x50 are 72, 75 and 80.
        assertEquals(Arrays.asList(72, 75, 80), data.getHeartRates());
        // The broadcast id is the MAC without colons.
        assertEquals("A50000000001", data.getBroadcastId());
        assertEquals("A53", data.getDeviceModel());
    }

    @Test
    public void emptyTemperatureBatchAndWorkStateRecordReachTheListener() {
        DeviceStandIn device = syncedTracker("A5:00:00:00:00:06", null, null);
        device.notify(A5_NOTIFY, hex(EMPTY_TEMPERATURE));
        device.notify(A5_NOTIFY, hex(WORK_STATE));
        // the records reach the listener in order, so the work state also shows that delivery goes on
        await("the work-state record", () -> !sync.of(ATWorkStateData.class).isEmpty());
        // An empty batch (size 0000) is still delivered, with no items.
        assertTrue(sync.of(ATTemperatureData.class).get(0).getItems().isEmpty());
        ATWorkStateData state = sync.of(ATWorkStateData.class).get(0);
        assertEquals(1, state.getItems().size());
        assertEquals(0x60FE29B7L, state.getItems().get(0).getUtc());
    }

    @Test
    public void burnCodeIsCheckedInBurnCodeModeWrittenWhenItDiffersAndTheTrackerThenSyncsNormally() {
        String mac = "A5:00:00:00:00:05";
        start();
        UUID config = uuid16("A503");
        // Burn-code mode needs the A503 notify characteristic and the read characteristic on top
        // of the usual tracker.
        DeviceStandIn device = a5Tracker(mac).characteristic(A5, config, BluetoothGattCharacteristic.PROPERTY_NOTIFY)
                .characteristic(A5, GattUuids.PEDOMETER_A5_READ_CHARACTERISTIC_UUID, BluetoothGattCharacteristic.PROPERTY_READ);
        sync = startSync(measured(mac, "A5"));
        connectA5(device, sync);
        ATBurnCodeSetting code = new ATBurnCodeSetting();
        code.setDeviceId("0102030405AB");
        code.setManufactureData("112233445566");
        SettingRecorder app = new SettingRecorder();
        // Cleared so the write counts below start after the login writes.
        device.clearWrites();
        LSBluetoothManager.getInstance().pushSyncSetting(mac, code, app);
        // Pushing a burn code drops the link, so the tracker can return in burn-code mode.
        await("the link to drop", () -> !device.isConnected());
        assertEquals(List.of("ok " + mac), app.events);

        advance(5000);   // connected again in burn-code mode: FCC8 read, A503 on, the working mode written (sn 8001)
        await("the working mode (two frames)", () -> device.getWrites(A5_WRITE).size() == 2);
        // 0012 = 18 bytes: AA01 (2), "factory mode" (12), CRC (2) and 00 00 (2). With the 4-byte
        // header that is 22 bytes, hence two frames.
        assertEquals("80010012AA01" + hex("factory mode".getBytes()) + "14E10000", hex(concat(device.getWrites(A5_WRITE))));
        device.clearWrites();
        device.notify(config, hex(FACTORY_CODE));
        // 0028 = 40 bytes: AA01 (2), 62 (1), the type, id and data (15 + 12 + 6), CRC (2) and 00
        // 00 (2). With the header that is 44 bytes, hence three frames.
        await("the burn code (three frames)", () -> device.getWrites(A5_WRITE).size() == 3);
        // in the echo's sn: 62, type (15 bytes), id (12), manufacture data, crc B1B9
        assertEquals("00050028AA0162" + hex("gh_0000000000000102030405AB".getBytes()) + "112233445566B1B90000",
                hex(concat(device.getWrites(A5_WRITE))));
        device.notify(config, hex(NEW_CODE));
        await("the burn code data", () -> !sync.of(ATBurnCodeData.class).isEmpty());
        ATBurnCodeData data = sync.of(ATBurnCodeData.class).get(0);
        assertTrue(data.isState());
        // The battery TLV 00 01 50 gives 0x50 = 80.
        assertEquals(Arrays.asList("gh_000000000000", "0102030405AB", "112233445566", 0x50),
                Arrays.asList(data.getDeviceType(), data.getDeviceId(), data.getManufactureData(), data.getBattery()));

        // the link drops again; the tracker comes back in sync mode and is logged in as usual
        await("the link to drop", () -> !device.isConnected());
        device.clearWrites();
        advance(5000);
        await("the sync connection", device::isConnected);
        advance(0);   // its services are found
        // A login with serial 0001. Its length 0008 covers AA01, A0, 01, the CRC and 00 00.
        device.notify(A5_NOTIFY, hex("0001 0008 AA01 A0 01 723C0000"));
        await("the auth response", () -> !device.getWrites(A5_WRITE).isEmpty());
        assertTrue(hex(device.getWrites(A5_WRITE).get(0)).startsWith("0001000DAA0101"));
    }

    @Test
    public void frameWithWrongCrcIsAnsweredAsRejectedAndGivesNoData() {
        DeviceStandIn device = syncedTracker("A5:00:00:00:00:02", null, null);
        // This frame differs from HEART_RATE only in its serial and CRC. The reply echoes serial
        // 0004 with status 00.
        device.notify(A5_NOTIFY, hex(BAD_CRC));
        await("the reject answer", () -> device.getWrites(A5_WRITE).stream()
                .anyMatch(w -> hex(w).equals(BAD_CRC_REPLY)));
        device.notify(A5_NOTIFY, hex(HEART_RATE));
        await("the next good record", () -> !sync.of(ATHeartRateData.class).isEmpty());
        // Exactly one record, so the rejected frame gave no data.
        assertEquals(1, sync.of(ATHeartRateData.class).size());
    }

    @Test
    public void trackerThatDropsTheLinkIsReportedDisconnected() {
        String mac = "A5:00:00:00:00:03";
        DeviceStandIn device = syncedTracker(mac, null, null);
        device.disconnect();
        await("the disconnect state", () -> sync.states.contains(LSConnectState.Disconnect));
        assertFalse(LSConnectState.ConnectSuccess == LSBluetoothManager.getInstance().checkDeviceConnectState(mac));
    }

    @Test
    public void onlyMeasuredDevicesAreConnectedAndStopDeviceSyncLeavesNothingOpen() {
        String mac = "A5:00:00:00:00:04";
        DeviceStandIn stranger = a5Tracker("A5:00:00:00:00:99");
        // the stranger is seen before the tracker, the measured A5:..:98 never shows up
        DeviceStandIn device = syncedTracker(mac, "A5:00:00:00:00:98", stranger);
        assertFalse(stranger.isConnected());
        // A device that was never connected reports Unknown.
        assertEquals(LSConnectState.Unknown, LSBluetoothManager.getInstance().checkDeviceConnectState(stranger.getMac()));
        // Scanning stays on while a measured device is still missing.
        assertTrue("scanning on for the absent device", scanning());

        LSBluetoothManager.getInstance().stopDeviceSync();
        // The manager is Free as soon as stopDeviceSync returns, while the link and the scan close
        // later, hence the awaits.
        assertEquals(LSManagerStatus.Free, LSBluetoothManager.getInstance().getManagerStatus());
        await("the link to close", () -> !device.isConnected());
        await("the scan to stop", () -> !scanning());
        assertEquals(LSConnectState.Unknown, LSBluetoothManager.getInstance().checkDeviceConnectState(mac));
    }
}
