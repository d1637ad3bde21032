package com.calrovia.plugin.ble;

import static com.calrovia.plugin.ble.BleTestSupport.*;
import static com.calrovia.plugin.ble.device.proto.GattUuids.CHARACTERISTIC_UUID_BGM_WRITE;
import static com.calrovia.plugin.ble.device.proto.GattUuids.CHARACTERISTIC_UUID_NOTIFY_ECG_DATA;
import static com.calrovia.plugin.ble.device.proto.GattUuids.CHARACTERISTIC_UUID_NOTIFY_ECG_HISTORY_DATA;
import static com.calrovia.plugin.ble.device.proto.GattUuids.CHARACTERISTIC_UUID_WRITE_ECG;
import static com.calrovia.plugin.ble.device.proto.GattUuids.DEVICEINFO_SERVICE_MANUFACTURER_CHARACTERISTIC_UUID;
import static com.calrovia.plugin.ble.device.proto.GattUuids.DEVICEINFO_SERVICE_UUID;
import static com.calrovia.plugin.ble.device.proto.GattUuids.SERVICE_UUID_BLOOD_GLUCOSE_METER;
import static com.calrovia.plugin.ble.device.proto.GattUuids.SERVICE_UUID_ECG;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calrovia.plugin.ble.data.bgm.BGDataSummary;
import com.calrovia.plugin.ble.data.bgm.BGErrorCode;
import com.calrovia.plugin.ble.data.bgm.BGStatus;
import com.calrovia.plugin.ble.data.bgm.BGStatusInfo;
import com.calrovia.plugin.ble.data.bgm.BloodGlucose;
import com.calrovia.plugin.ble.data.bpm.LSBloodPressure;
import com.calrovia.plugin.ble.data.ecg.BTEcgConfigCmd;
import com.calrovia.plugin.ble.data.ecg.BTEcgConfigSetting;
import com.calrovia.plugin.ble.data.ecg.BTEcgData;
import com.calrovia.plugin.ble.data.ecg.BTEcgDataType;
import com.calrovia.plugin.ble.data.ecg.BTEcgStateInfo;
import com.calrovia.plugin.ble.device.proto.BatteryUuids;
import com.calrovia.plugin.ble.device.proto.BloodPressureUuids;
import com.calrovia.plugin.ble.device.proto.TimeUuids;
import com.calrovia.plugin.ble.device.proto.ecg.EcgPacingSignal;
import com.calrovia.plugin.ble.stubs.DeviceStandIn;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Measurement sync of standard blood pressure, glucose and ECG meters from the facade. */
@RunWith(RobolectricTestRunner.class)
public class MedicalSyncTest {

    /**
     * Runs after every test so the next one starts without this sync.
     */
    @After
    public void stop() {
        stopSync();
    }

    /** Measures this meter only, syncs as an app does and waits until the meter is connected. */
    private static SyncRecorder syncWith(DeviceStandIn meter) {
        start();
        // A null protocol.
        return connect(meter, measured(meter.getMac(), null));
    }

    private static DeviceStandIn bloodPressureMeter(String mac) {
        // Battery level 0x55 = 85.
        return new DeviceStandIn(mac, "BPM", BloodPressureUuids.SERVICE, TimeUuids.SERVICE, BatteryUuids.SERVICE)
                .characteristic(BloodPressureUuids.SERVICE, BloodPressureUuids.MEASUREMENT)
                .characteristic(TimeUuids.SERVICE, TimeUuids.CURRENT_TIME)
                .characteristic(BatteryUuids.SERVICE, BatteryUuids.BATTERY_LEVEL)
                .readValue(BatteryUuids.BATTERY_LEVEL, hex("55")); // 85 %
    }

    @Test
    public void bloodPressureMeasurementReachesTheApp() {
        DeviceStandIn meter = bloodPressureMeter("B1:00:00:00:00:01");
        SyncRecorder received = syncWith(meter);
        await("the time write", () -> !meter.getWrites(TimeUuids.CURRENT_TIME).isEmpty());
        // The measurement is sent only once indications are on.
        await("the indications on", () -> meter.isNotifying(BloodPressureUuids.MEASUREMENT));
        // 0x2A35: flags 1E (mmHg, time stamp, pulse, user id, status); systolic 120, diastolic 80, MAP 93
        // (SFLOAT LE); time 2026-12-13 08:30:15; pulse 72; user 1; status 0000
        meter.notify(BloodPressureUuids.MEASUREMENT, hex("1E 7800 5000 5D00 EA07 0C 0D 08 1E 0F 4800 01 0000"));
        await("the blood pressure", () -> !received.of(LSBloodPressure.class).isEmpty());
        LSBloodPressure bp = received.of(LSBloodPressure.class).get(0);
        assertEquals(Arrays.asList(120, 80, 93, 72, 1), Arrays.asList(bp.getSystolic(), bp.getDiastolic(),
                bp.getMeanPressure(), bp.getPulseRate(), bp.getUserNumber()));
        assertEquals("mmHg", bp.getUnit());
        assertEquals("2026-12-13 08:30:15", bp.getMeasureTime());
        assertEquals(85, bp.getBattery()); // read at connect
        // The broadcast id is the MAC without colons.
        assertEquals("B10000000001", bp.getBroadcastId());
    }

    @Test
    public void bloodPressureVendorTailGivesTheRecordsBatteryAndRssi() {
        DeviceStandIn meter = bloodPressureMeter("B1:00:00:00:00:02");
        SyncRecorder received = syncWith(meter);
        await("the indications on", () -> meter.isNotifying(BloodPressureUuids.MEASUREMENT));
        // flags 00 (mmHg, no optional field); 130/85, MAP 100; vendor tail: status 00, battery 80 %, RSSI 60
        meter.notify(BloodPressureUuids.MEASUREMENT, hex("00 8200 5500 6400 00 50 3C"));
        await("the blood pressure", () -> !received.of(LSBloodPressure.class).isEmpty());
        LSBloodPressure bp = received.of(LSBloodPressure.class).get(0);
        assertEquals(130, bp.getSystolic());
        // Tail byte 3C = 60 is reported negated.
        assertEquals(-60, bp.getBleRssi());
        assertEquals(80, bp.getBattery()); // the record's own level, not the one read at connect
    }

    /** Waits for the library's n-th command to the glucose meter, which answers with this frame. */
    private static void answer(DeviceStandIn meter, int n, String frame) {
        // n counts all writes to the characteristic, so the n-th reply goes out only after the
        // n-th command.
        await("command " + n, () -> meter.getWrites(CHARACTERISTIC_UUID_BGM_WRITE).size() >= n);
        meter.notify(CHARACTERISTIC_UUID_BGM_WRITE, hex(frame));
    }

    @Test
    public void glucoseHistoryReachesTheApp() {
        DeviceStandIn meter = new DeviceStandIn("B2:00:00:00:00:01", "BGM", SERVICE_UUID_BLOOD_GLUCOSE_METER,
                DEVICEINFO_SERVICE_UUID)
                .characteristic(SERVICE_UUID_BLOOD_GLUCOSE_METER, CHARACTERISTIC_UUID_BGM_WRITE)
                .characteristic(DEVICEINFO_SERVICE_UUID, DEVICEINFO_SERVICE_MANUFACTURER_CHARACTERISTIC_UUID)
                .readValue(DEVICEINFO_SERVICE_MANUFACTURER_CHARACTERISTIC_UUID, "Maker".getBytes());
        SyncRecorder received = syncWith(meter);
        // Frames: 7B, address 01100120, command, extension, length (u16 BE), content, checksum (4, not checked), 7D
        answer(meter, 1, "7B 01100120 77 55 000B 000000 4247313233343536 00000000 7D"); // SN: 3 bytes, "BG123456"
        answer(meter, 2, "7B 01100120 AA 55 0001 22 00000000 7D"); // unit 22 = mmol/L
        answer(meter, 3, "7B 01100120 66 55 0004 56312E30 00000000 7D"); // version "V1.0"
        answer(meter, 4, "7B 01100120 44 66 0000 00000000 7D"); // time set
        await("the history request", () -> meter.getWrites(CHARACTERISTIC_UUID_BGM_WRITE).size() >= 5);
        // Length 0000, so the request has no content. The four bytes before 7D are the checksum
        // the library writes.
        assertArrayEquals(hex("7B01100120DD550000030A060C7D"), meter.getWrites(CHARACTERISTIC_UUID_BGM_WRITE).get(4));
        // record: 2026-12-13 07:45 (year - 2000), value 00 37 (0 * 100 + 55 tenths), status 00, type 01
        meter.notify(CHARACTERISTIC_UUID_BGM_WRITE, hex("7B 01100120 DD 55 0009 1A0C0D072D 0037 00 01 00000000 7D"));
        meter.notify(CHARACTERISTIC_UUID_BGM_WRITE, hex("7B 01100120 D1 55 0000 00000000 7D")); // end of history
        // The summary follows the D1 end frame and holds the one record.
        await("the glucose history", () -> !received.of(BGDataSummary.class).isEmpty());
        BGDataSummary summary = received.of(BGDataSummary.class).get(0);
        assertEquals(1, summary.getSize());
        assertEquals("B20000000001", summary.getBroadcastId());
        BloodGlucose glucose = summary.getItems().get(0);
        // mmol/L comes from the unit answer 22 given earlier.
        assertEquals(5.5f, glucose.getValue(), 0.001f);
        assertEquals("mmol/L", glucose.getUnit());
        assertEquals("2026-12-13 07:45:00", glucose.getMeasureTime());
        assertEquals("BG123456", received.info.getDeviceSn());
        assertEquals("V1.0", received.info.getSoftwareVersion());
    }

    @Test
    public void glucoseMeterAlarmIsReportedAndABrokenFrameIsDropped() {
        DeviceStandIn meter = new DeviceStandIn("B2:00:00:00:00:02", "BGM", SERVICE_UUID_BLOOD_GLUCOSE_METER)
                .characteristic(SERVICE_UUID_BLOOD_GLUCOSE_METER, CHARACTERISTIC_UUID_BGM_WRITE);
        SyncRecorder received = syncWith(meter);
        await("the notifications on", () -> meter.isNotifying(CHARACTERISTIC_UUID_BGM_WRITE));
        // device status of length 0 whose last byte is not 7D: no frame, nothing is reported
        meter.notify(CHARACTERISTIC_UUID_BGM_WRITE, hex("7B 01100120 12 99 0000 00000000 00"));
        // device status: 55 = alarm, error code 03 (strip does not match)
        meter.notify(CHARACTERISTIC_UUID_BGM_WRITE, hex("7B 01100120 12 99 0002 55 03 00000000 7D"));
        await("the alarm", () -> !received.of(BGStatusInfo.class).isEmpty());
        // One alarm only: the broken frame added nothing.
        assertEquals(1, received.of(BGStatusInfo.class).size());
        BGStatusInfo alarm = received.of(BGStatusInfo.class).get(0);
        assertEquals(Arrays.asList(BGStatus.Alarm, BGErrorCode.E3), Arrays.asList(alarm.getStatus(), alarm.getErrorCode()));
        // The status is answered with command 12, extension 99 and no content.
        await("the status acknowledged", () -> meter.getWrites(CHARACTERISTIC_UUID_BGM_WRITE).stream()
                .anyMatch(w -> Arrays.equals(w, hex("7B01100120129900000C0504077D"))));
    }

    // ECG packet, 8 channels at 500 Hz. First 20 bytes: header FF 23, id 1 (u32 LE), length 35 (u16 LE, with
    // the header); samples 64888C 000880 x3 (12-bit pairs: I = 2148, II = 2248, V1..V6 = 2048, centre 2048).
    private static final String ECG_START = "FF23 01000000 2300 64888C 000880 000880 000880";
    // Rest: pacing bits 01 00.. (7); lead-off word 0201 LE (L and N off); battery 55; key event 0 (u32);
    // checksum AF (low byte of the sum of all the bytes before it)
    private static final String ECG_END = "01000000000000 0102 55 00000000 AF";

    /** An ECG recorder: its service FFA0 and the Apollo DFU service A700 that its upgrade writes to. */
    static DeviceStandIn ecgDevice(String mac) {
        return new DeviceStandIn(mac, "ECG", SERVICE_UUID_ECG, ApolloUpgradeTest.DFU)
                .characteristic(ApolloUpgradeTest.DFU, ApolloUpgradeTest.CONTROL)
                .characteristic(ApolloUpgradeTest.DFU, ApolloUpgradeTest.DATA)
                .characteristic(SERVICE_UUID_ECG, CHARACTERISTIC_UUID_WRITE_ECG)
                .characteristic(SERVICE_UUID_ECG, CHARACTERISTIC_UUID_NOTIFY_ECG_DATA)
                .characteristic(SERVICE_UUID_ECG, CHARACTERISTIC_UUID_NOTIFY_ECG_HISTORY_DATA)
                // the worker reads every readable characteristic at connect: they answer empty
                .readValue(CHARACTERISTIC_UUID_WRITE_ECG, new byte[0])
                .readValue(CHARACTERISTIC_UUID_NOTIFY_ECG_DATA, new byte[0])
                .readValue(CHARACTERISTIC_UUID_NOTIFY_ECG_HISTORY_DATA, new byte[0]);
    }

    @Test
    public void ecgPacketReachesTheAppAsEcgData() {
        DeviceStandIn ecg = ecgDevice("B3:00:00:00:00:01");
        SyncRecorder received = syncWith(ecg);
        // ECG_START is 20 bytes (2 + 4 + 2 + 3 x 4) and ECG_END is 15 (7 + 2 + 1 + 4 + 1), making
        // the 35 of length 2300.
        ecg.notify(CHARACTERISTIC_UUID_NOTIFY_ECG_DATA, hex(ECG_START + ECG_END));
        await("the ECG data", () -> !received.of(BTEcgData.class).isEmpty());
        BTEcgData data = received.of(BTEcgData.class).get(0);
        assertEquals(1, data.getEcgPacket().getId());
        // 64 88 8C hold I = 0x864 = 2148 and II = 0x8C8 = 2248. Minus the centre 2048 they give
        // 100 and 200.
        assertEquals(100, data.getItems().get(BTEcgDataType.I).get(0).getValue());
        assertEquals(200, data.getItems().get(BTEcgDataType.II).get(0).getValue());
        assertEquals(100, data.getItems().get(BTEcgDataType.III).get(0).getValue()); // II - I
        // -(100 + 200) / 2 = -150.
        assertEquals(-150, data.getItems().get(BTEcgDataType.AVR).get(0).getValue()); // -(I + II) / 2
        assertEquals(85, data.getBattery());
        assertTrue(data.getStates().get(0).isLeadOff()); // L
        assertFalse(data.getStates().get(1).isLeadOff()); // F
        assertTrue(((EcgPacingSignal) data.getPacingSignal().get(0)).isFlag());
        assertFalse(((EcgPacingSignal) data.getPacingSignal().get(1)).isFlag());
    }

    @Test
    public void ecgParserSkipsABadHeaderAndJoinsASplitPacket() {
        DeviceStandIn ecg = ecgDevice("B3:00:00:00:00:02");
        SyncRecorder received = syncWith(ecg);
        // a header of id 2 announcing length 4 (less than itself) is skipped; the packet comes in two parts
        ecg.notify(CHARACTERISTIC_UUID_NOTIFY_ECG_DATA, hex("FF23 02000000 0400" + ECG_START));
        ecg.notify(CHARACTERISTIC_UUID_NOTIFY_ECG_DATA, hex(ECG_END));
        await("the ECG data", () -> !received.of(BTEcgData.class).isEmpty());
        // Only packet 1 is reported, joined from two notifications.
        assertEquals(1, received.of(BTEcgData.class).size());
        assertEquals(1, received.of(BTEcgData.class).get(0).getEcgPacket().getId());
        assertEquals(200, received.of(BTEcgData.class).get(0).getItems().get(BTEcgDataType.II).get(0).getValue());
    }

    @Test
    public void ecgStateReplySpreadOverThreeNotificationsAnswersTheQuery() {
        DeviceStandIn ecg = ecgDevice("B3:00:00:00:00:03");
        SyncRecorder received = syncWith(ecg);
        SettingRecorder result = new SettingRecorder();
        LSBluetoothManager.getInstance().pushSyncSetting(ecg.getMac(), new BTEcgConfigSetting(BTEcgConfigCmd.QueryState), result);
        await("the state query", () -> !ecg.getWrites(CHARACTERISTIC_UUID_WRITE_ECG).isEmpty());
        // reply FF 50, length 38 (LE); payload: command 34, version 7B (1.23), flag 00, time "0000000000000",
        // user id (14 x 00), record size 1, last record 5 (u32 LE); checksum 9A (low byte of the sum before it)
        byte[] reply = hex("FF50 2600 34 7B 00 30303030303030303030303030 0000000000000000000000000000 01000000 05000000 9A");
        ecg.notify(CHARACTERISTIC_UUID_WRITE_ECG, Arrays.copyOfRange(reply, 0, 20));   // 20-byte notifications
        ecg.notify(CHARACTERISTIC_UUID_WRITE_ECG, Arrays.copyOfRange(reply, 20, 40));
        // 20 + 20 + 3 = 43.
        ecg.notify(CHARACTERISTIC_UUID_WRITE_ECG, Arrays.copyOfRange(reply, 40, 43));
        // The result comes only once all 43 bytes are joined.
        await("the query result", () -> !result.events.isEmpty());
        assertEquals(List.of("ok " + ecg.getMac()), result.events);
        assertEquals(1, received.of(BTEcgStateInfo.class).size());
        BTEcgStateInfo state = received.of(BTEcgStateInfo.class).get(0);
        // Version byte 7B = 123, shown as "1.23".
        assertEquals("1.23", state.getVersion());
        assertEquals(5, state.getLastRecord());
    }
}
