package com.calrovia.plugin.ble;

import static com.calrovia.plugin.ble.BleTestSupport.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.calrovia.plugin.ble.data.IDeviceData;
import com.calrovia.plugin.ble.data.LSConnectState;
import com.calrovia.plugin.ble.data.LSDeviceInfo;
import com.calrovia.plugin.ble.data.bgm.BGDataSummary;
import com.calrovia.plugin.ble.data.bgm.BGErrorCode;
import com.calrovia.plugin.ble.data.bgm.BGStatus;
import com.calrovia.plugin.ble.data.bgm.BGStatusInfo;
import com.calrovia.plugin.ble.data.bgm.BloodGlucose;
import com.calrovia.plugin.ble.data.bpm.LSBloodPressure;
import com.calrovia.plugin.ble.data.ecg.BTEcgData;
import com.calrovia.plugin.ble.data.ecg.BTEcgDataType;
import com.calrovia.plugin.ble.device.proto.BatteryUuids;
import com.calrovia.plugin.ble.device.proto.BloodPressureUuids;
import com.calrovia.plugin.ble.device.proto.GattUuids;
import com.calrovia.plugin.ble.device.proto.TimeUuids;
import com.calrovia.plugin.ble.device.proto.ecg.EcgPacingSignal;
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
 * Measurement sync of the medical families (standard blood pressure, glucose, ECG) from the facade:
 * the stand-in plays the meter, the test hands it the meter's notification bytes.
 */
@RunWith(RobolectricTestRunner.class)
public class MedicalSyncTest {

    /** What reaches the app's sync listener. */
    static class Received extends OnSyncingListener {
        final List<LSConnectState> states = new CopyOnWriteArrayList<>();
        final List<IDeviceData> data = new CopyOnWriteArrayList<>();
        final List<LSDeviceInfo> infos = new CopyOnWriteArrayList<>();

        @Override
        public void onStateChanged(String mac, LSConnectState state) {
            states.add(state);
        }

        @Override
        public void onDeviceInfoUpdate(LSDeviceInfo device) {
            infos.add(device);
        }

        @Override
        public void onDeviceDataUpdate(String mac, IDeviceData value) {
            data.add(value);
        }

        <T> List<T> of(Class<T> type) {
            List<T> found = new CopyOnWriteArrayList<>();
            data.stream().filter(type::isInstance).map(type::cast).forEach(found::add);
            return found;
        }
    }

    /** Measures this device only, syncs as an app does and waits until the meter is connected. */
    private static Received syncWith(DeviceStandIn meter) {
        LSBluetoothManager manager = BleTestSupport.start();
        LSDeviceInfo device = new LSDeviceInfo();
        device.setMacAddress(meter.getMac());
        device.setBroadcastID(meter.getMac().replace(":", ""));
        manager.setMeasureDevices(Collections.singletonList(device));
        Received received = new Received();
        assertTrue(manager.startDeviceSync(received));
        await("the sync scan", () -> !shadowOf(DeviceStandIn.adapter().getBluetoothLeScanner()).getActiveScans().isEmpty());
        meter.advertise(-55);
        await("the meter to connect", () -> received.states.contains(LSConnectState.ConnectSuccess));
        assertEquals(LSConnectState.ConnectSuccess, manager.checkDeviceConnectState(meter.getMac()));
        return received;
    }

    /** Waits for the library's n-th write to the characteristic, then the meter answers with this notification. */
    private static void answer(DeviceStandIn meter, UUID characteristic, int n, String frame) {
        await("write " + n, () -> meter.getWrites(characteristic).size() >= n);
        meter.notify(characteristic, hex(frame));
    }

    private static byte[] hex(String text) {
        return ByteUtils.hexToBytes(text.replace(" ", ""));
    }

    @Test
    public void bloodPressureMeasurementReachesTheApp() {
        DeviceStandIn meter = new DeviceStandIn("B1:00:00:00:00:01", "BPM", BloodPressureUuids.SERVICE,
                TimeUuids.SERVICE, BatteryUuids.SERVICE)
                .characteristic(BloodPressureUuids.SERVICE, BloodPressureUuids.MEASUREMENT)
                .characteristic(TimeUuids.SERVICE, TimeUuids.CURRENT_TIME)
                .characteristic(BatteryUuids.SERVICE, BatteryUuids.BATTERY_LEVEL)
                .readValue(BatteryUuids.BATTERY_LEVEL, hex("55")); // 85 %
        Received received = syncWith(meter);
        await("the time write", () -> !meter.getWrites(TimeUuids.CURRENT_TIME).isEmpty());
        await("the measurement indications on", () -> meter.isNotifying(BloodPressureUuids.MEASUREMENT));
        // 0x2A35: flags 1E (mmHg, time stamp, pulse, user id, status); systolic 120, diastolic 80, MAP 93
        // (SFLOAT LE); time 2026-12-13 08:30:15; pulse 72; user 1; status 0000
        meter.notify(BloodPressureUuids.MEASUREMENT, hex("1E 7800 5000 5D00 EA07 0C 0D 08 1E 0F 4800 01 0000"));
        await("the blood pressure", () -> !received.of(LSBloodPressure.class).isEmpty());
        LSBloodPressure bp = received.of(LSBloodPressure.class).get(0);
        assertEquals(120, bp.getSystolic());
        assertEquals(80, bp.getDiastolic());
        assertEquals(93, bp.getMeanPressure());
        assertEquals(72, bp.getPulseRate());
        assertEquals(1, bp.getUserNumber());
        assertEquals("mmHg", bp.getUnit());
        assertEquals("2026-12-13 08:30:15", bp.getMeasureTime());
        assertEquals(85, bp.getBattery());
        assertEquals("B10000000001", bp.getBroadcastId());
    }

    @Test
    public void bloodPressureVendorTailAndDisconnect() {
        DeviceStandIn meter = new DeviceStandIn("B1:00:00:00:00:02", "BPM", BloodPressureUuids.SERVICE,
                BatteryUuids.SERVICE)
                .characteristic(BloodPressureUuids.SERVICE, BloodPressureUuids.MEASUREMENT)
                .characteristic(BatteryUuids.SERVICE, BatteryUuids.BATTERY_LEVEL)
                .readValue(BatteryUuids.BATTERY_LEVEL, hex("55")); // 85 %
        Received received = syncWith(meter);
        await("the measurement indications on", () -> meter.isNotifying(BloodPressureUuids.MEASUREMENT));
        // flags 00 (mmHg, no optional field); 130/85, MAP 100; vendor tail: status 00, battery 80 %, RSSI 60
        meter.notify(BloodPressureUuids.MEASUREMENT, hex("00 8200 5500 6400 00 50 3C"));
        await("the blood pressure", () -> !received.of(LSBloodPressure.class).isEmpty());
        LSBloodPressure bp = received.of(LSBloodPressure.class).get(0);
        assertEquals(130, bp.getSystolic());
        assertEquals(-60, bp.getBleRssi());
        assertEquals(80, bp.getBattery()); // the record's own level, not the one read at connect
        meter.disconnect();
        await("the disconnect state", () -> received.states.contains(LSConnectState.Disconnect));
    }

    @Test
    public void glucoseHistoryReachesTheApp() {
        UUID command = GattUuids.CHARACTERISTIC_UUID_BGM_WRITE;
        DeviceStandIn meter = new DeviceStandIn("B2:00:00:00:00:01", "BGM", GattUuids.SERVICE_UUID_BLOOD_GLUCOSE_METER,
                GattUuids.DEVICEINFO_SERVICE_UUID)
                .characteristic(GattUuids.SERVICE_UUID_BLOOD_GLUCOSE_METER, command)
                .characteristic(GattUuids.DEVICEINFO_SERVICE_UUID, GattUuids.DEVICEINFO_SERVICE_MANUFACTURER_CHARACTERISTIC_UUID)
                .readValue(GattUuids.DEVICEINFO_SERVICE_MANUFACTURER_CHARACTERISTIC_UUID, "Maker".getBytes());
        Received received = syncWith(meter);
        // Frames: 7B, address 01100120, command, extension, length (u16 BE), content, checksum (4, not checked), 7D
        answer(meter, command, 1, "7B 01100120 77 55 000B 000000 4247313233343536 00000000 7D"); // SN: 3 bytes, "BG123456"
        answer(meter, command, 2, "7B 01100120 AA 55 0001 22 00000000 7D"); // unit 22 = mmol/L
        answer(meter, command, 3, "7B 01100120 66 55 0004 56312E30 00000000 7D"); // version "V1.0"
        answer(meter, command, 4, "7B 01100120 44 66 0000 00000000 7D"); // time set
        await("the history request", () -> meter.getWrites(command).size() >= 5);
        assertArrayEquals(hex("7B01100120DD550000030A060C7D"), meter.getWrites(command).get(4));
        // record: 2026-12-13 07:45 (year - 2000), value 00 37 (0 * 100 + 55 tenths), status 00, type 01
        meter.notify(command, hex("7B 01100120 DD 55 0009 1A0C0D072D 0037 00 01 00000000 7D"));
        meter.notify(command, hex("7B 01100120 D1 55 0000 00000000 7D")); // end of history
        await("the glucose history", () -> !received.of(BGDataSummary.class).isEmpty());
        BGDataSummary summary = received.of(BGDataSummary.class).get(0);
        assertEquals(1, summary.getSize());
        BloodGlucose glucose = summary.getItems().get(0);
        assertEquals(5.5f, glucose.getValue(), 0.001f);
        assertEquals("mmol/L", glucose.getUnit());
        assertEquals("2026-12-13 07:45:00", glucose.getMeasureTime());
        assertTrue(glucose.isHistoricalData());
        assertEquals("B20000000001", summary.getBroadcastId());
        LSDeviceInfo info = received.infos.get(received.infos.size() - 1);
        assertEquals("BG123456", info.getDeviceSn());
        assertEquals("V1.0", info.getSoftwareVersion());
    }

    @Test
    public void glucoseMeterAlarmIsReportedAndABrokenFrameIsDropped() {
        UUID command = GattUuids.CHARACTERISTIC_UUID_BGM_WRITE;
        DeviceStandIn meter = new DeviceStandIn("B2:00:00:00:00:02", "BGM", GattUuids.SERVICE_UUID_BLOOD_GLUCOSE_METER)
                .characteristic(GattUuids.SERVICE_UUID_BLOOD_GLUCOSE_METER, command);
        Received received = syncWith(meter);
        await("the notifications on", () -> meter.isNotifying(command));
        // device status with length 0 whose last byte is not 7D: not a frame, nothing is reported
        meter.notify(command, hex("7B 01100120 12 99 0000 00000000 00"));
        // device status: 55 = alarm, error code 03 (strip does not match)
        meter.notify(command, hex("7B 01100120 12 99 0002 55 03 00000000 7D"));
        await("the alarm", () -> !received.of(BGStatusInfo.class).isEmpty());
        assertEquals(1, received.of(BGStatusInfo.class).size());
        BGStatusInfo status = received.of(BGStatusInfo.class).get(0);
        assertEquals(BGStatus.Alarm, status.getStatus());
        assertEquals(BGErrorCode.E3, status.getErrorCode());
        await("the status acknowledged", () -> meter.getWrites(command).stream()
                .anyMatch(w -> Arrays.equals(w, hex("7B01100120129900000C0504077D"))));
    }

    // ECG packet, 8 channels at 500 Hz: header FF 23, id 1 (u32 LE), length 35 (u16 LE, with the header);
    // samples 64888C 000880 x3 (12-bit pairs: I = 2148, II = 2248, V1..V6 = 2048); pacing bits 01 00.. (7);
    // lead-off word 0201 LE (L and N off); battery 55; key event 0 (u32); checksum AF (sum of all, low byte)
    private static final String ECG_PACKET = "FF23 01000000 2300 64888C 000880 000880 000880 01000000000000 0102 55 00000000 AF";

    @Test
    public void ecgPacketReachesTheAppAsEcgData() {
        DeviceStandIn ecg = ecgDevice("B3:00:00:00:00:01");
        Received received = syncWith(ecg);
        ecg.notify(GattUuids.CHARACTERISTIC_UUID_NOTIFY_ECG_DATA, hex(ECG_PACKET));
        await("the ECG data", () -> !received.of(BTEcgData.class).isEmpty());
        BTEcgData data = received.of(BTEcgData.class).get(0);
        assertEquals(100, data.getItems().get(BTEcgDataType.I).get(0).getValue());
        assertEquals(200, data.getItems().get(BTEcgDataType.II).get(0).getValue());
        assertEquals(0, data.getItems().get(BTEcgDataType.V6).get(0).getValue());
        assertEquals(100, data.getItems().get(BTEcgDataType.III).get(0).getValue()); // II - I
        assertEquals(-150, data.getItems().get(BTEcgDataType.AVR).get(0).getValue()); // -(I + II) / 2
        assertEquals(85, data.getBattery());
        assertTrue(data.getStates().get(0).isLeadOff()); // L
        assertFalse(data.getStates().get(1).isLeadOff()); // F
        assertTrue(data.getStates().get(9).isLeadOff()); // N
        assertTrue(((EcgPacingSignal) data.getPacingSignal().get(0)).isFlag());
        assertFalse(((EcgPacingSignal) data.getPacingSignal().get(1)).isFlag());
        assertEquals(1, data.getEcgPacket().getId());
    }

    @Test
    public void ecgParserSkipsABadHeaderAndJoinsASplitPacket() {
        DeviceStandIn ecg = ecgDevice("B3:00:00:00:00:02");
        Received received = syncWith(ecg);
        byte[] packet = hex(ECG_PACKET);
        // a header announcing length 4 (shorter than itself) is skipped, then the packet comes in two parts
        byte[] first = new byte[8 + 20];
        System.arraycopy(hex("FF23 02000000 0400"), 0, first, 0, 8);
        System.arraycopy(packet, 0, first, 8, 20);
        ecg.notify(GattUuids.CHARACTERISTIC_UUID_NOTIFY_ECG_DATA, first);
        ecg.notify(GattUuids.CHARACTERISTIC_UUID_NOTIFY_ECG_DATA, Arrays.copyOfRange(packet, 20, packet.length));
        await("the ECG data", () -> !received.of(BTEcgData.class).isEmpty());
        assertEquals(1, received.of(BTEcgData.class).size());
        BTEcgData data = received.of(BTEcgData.class).get(0);
        assertEquals(1, data.getEcgPacket().getId());
        assertEquals(200, data.getItems().get(BTEcgDataType.II).get(0).getValue());
    }

    private static DeviceStandIn ecgDevice(String mac) {
        return new DeviceStandIn(mac, "ECG", GattUuids.SERVICE_UUID_ECG)
                .characteristic(GattUuids.SERVICE_UUID_ECG, GattUuids.CHARACTERISTIC_UUID_WRITE_ECG)
                .characteristic(GattUuids.SERVICE_UUID_ECG, GattUuids.CHARACTERISTIC_UUID_NOTIFY_ECG_DATA)
                .characteristic(GattUuids.SERVICE_UUID_ECG, GattUuids.CHARACTERISTIC_UUID_NOTIFY_ECG_HISTORY_DATA);
    }
}
