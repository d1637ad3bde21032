package com.calrovia.plugin.ble;

import static com.calrovia.plugin.ble.BleTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothGattCharacteristic;

import com.calrovia.plugin.ble.data.LSConnectState;
import com.calrovia.plugin.ble.data.LSErrorCode;
import com.calrovia.plugin.ble.data.LSUpgradeState;
import com.calrovia.plugin.ble.data.tracker.ATHeartRateData;
import com.calrovia.plugin.ble.data.tracker.ATStepItem;
import com.calrovia.plugin.ble.data.tracker.ATStepSummary;
import com.calrovia.plugin.ble.data.tracker.config.ATReminderSwitch;
import com.calrovia.plugin.ble.data.tracker.m6.ATCavoSwitchSummary;
import com.calrovia.plugin.ble.data.tracker.setting.ATSettingTag;
import com.calrovia.plugin.ble.device.proto.GattUuids;
import com.calrovia.plugin.ble.stubs.DeviceStandIn;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Measurement sync and firmware upgrade of a Cavo (M6) tracker through the facade; the stand-in plays the tracker. */
@RunWith(RobolectricTestRunner.class)
public class CavoSyncTest {

    private static final UUID WRITE = GattUuids.CHARACTERISTIC_UUID_WRITE_M6;
    private static final UUID NOTIFY = GattUuids.CHARACTERISTIC_UUID_NOTIFY_M6;
    private static final UUID OTA = GattUuids.SERVICE_UUID_M6_OTA;
    private static final UUID MODE = GattUuids.CHARACTERISTIC_UUID_M6_OTA_MODE_CONTROL;
    private static final UUID DFU = GattUuids.SERVICE_UUID_M6_DFU;
    private static final UUID CONTROL = GattUuids.CHARACTERISTIC_UUID_M6_OTA_CONTROL_WRITE;
    private static final UUID FILE = GattUuids.CHARACTERISTIC_UUID_M6_OTA_FILE_WRITE;

    /**
     * Set by connectTracker at the start of each test.
     */
    private SyncRecorder sync;

    @After
    public void stop() { stopSync(); }

    /** Starts sync of one Cavo tracker and answers its start-up until the library reports it connected. */
    DeviceStandIn connectTracker(String mac) {
        start();
        DeviceStandIn tracker = new DeviceStandIn(mac, "Cavo", GattUuids.SERVICE_UUID_M6_ALERT, GattUuids.DEVICEINFO_SERVICE_UUID, OTA)
                .characteristic(GattUuids.SERVICE_UUID_M6_ALERT, WRITE)
                .characteristic(GattUuids.SERVICE_UUID_M6_ALERT, NOTIFY)
                .characteristic(GattUuids.SERVICE_UUID_M6_ALERT, GattUuids.CHARACTERISTIC_UUID_M6_ALERT_CONTROL_WRITE)
                .characteristic(OTA, MODE, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
        // All five device-information characteristics return the same text.
        for (String id : new String[]{"2A24", "2A25", "2A26", "2A27", "2A29"}) {
            tracker.characteristic(GattUuids.DEVICEINFO_SERVICE_UUID, uuid16(id)).readValue(uuid16(id), "M6".getBytes());
        }
        sync = startSync(measured(mac, "Cavo"));
        tracker.advertise(-55);
        // login: the library writes a Bind/Login frame; the tracker answers LoginResp (state 0 = ok)
        await("the login frame", () -> tracker.getWrites(WRITE).size() >= 1);
        // header ab, flag 00, len 0006, crc 0000, seq 0001 | Bind 03, 00, LoginResp 04, len 0001, state 00
        tracker.notify(NOTIFY, hex("ab00 0006 0000 0001 0300 04 0001 00"));
        // UTC time, then platform init: each goes on when the tracker acks its sequence number
        for (int n = 2; n <= 3; n++) {
            // The lambda needs an effectively final copy of n.
            int count = n;
            await("setting frame " + n, () -> commands(tracker).size() >= count);
            // The n-th non-ack frame. Bytes 6 and 7 are its sequence number, after header, flag,
            // two length bytes and two crc bytes.
            byte[] frame = commands(tracker).get(n - 1);
            // ack: header ab, flag 10 (ack), len 0000, crc 0000, the frame's seq
            tracker.notify(NOTIFY, new byte[]{(byte) 0xab, 0x10, 0, 0, 0, 0, frame[6], frame[7]});
        }
        awaitConnected(sync, tracker);
        return tracker;
    }

    @Test
    public void stepSummaryFrameReachesTheListenerAfterConnect() {
        DeviceStandIn tracker = connectTracker("C0:A1:B2:C3:D4:01");
        assertEquals(LSConnectState.ConnectSuccess, sync.states.get(sync.states.size() - 1));
        // header ab, flag 00, len 0015, crc 0000, seq 0009 | Exercise 05, 00, StepSummary 0C, len 0010,
        // body: slot 25, steps 001388 (5000), calories 0030D4 (12.5 kcal), distance 000FA0 (4000),
        // speeds avg 0064, max 00C8, min 0032
        tracker.notify(NOTIFY, hex("ab00 0015 0000 0009 0500 0C 0010 25 001388 0030D4 000FA0 0064 00C8 0032"));
        await("step data", () -> !sync.of(ATStepSummary.class).isEmpty());
        ATStepSummary summary = sync.of(ATStepSummary.class).get(0);
        ATStepItem item = summary.getSteps().get(0);
        assertEquals(5000, item.getStep());
        assertEquals(12.5f, item.getCalories(), 0.001f);
        assertEquals(4000, item.getDistance());
        // the library acks the data frame with its sequence number
        assertTrue(tracker.getWrites(WRITE).stream().anyMatch(w -> Arrays.equals(w, hex("ab10 0000 0000 0009"))));
    }

    @Test
    public void frameWhoseBodyIsShorterThanItsLengthGivesNoData() {
        DeviceStandIn tracker = connectTracker("C0:A1:B2:C3:D4:02");
        // StepSummary whose length field says 0x10 body bytes but only 4 follow: CavoPayload keeps no body
        tracker.notify(NOTIFY, hex("ab00 0009 0000 0007 0500 0C 0010 25 001388"));
        // then a whole StepSummary (steps 000064 = 100)
        tracker.notify(NOTIFY, hex("ab00 0015 0000 0008 0500 0C 0010 25 000064 0030D4 000FA0 0064 00C8 0032"));
        await("step data", () -> !sync.of(ATStepSummary.class).isEmpty());
        // Exactly one summary means the truncated frame produced none, and this one is from the
        // second frame.
        assertEquals(1, sync.of(ATStepSummary.class).size());
        assertEquals(100, sync.of(ATStepSummary.class).get(0).getSteps().get(0).getStep());
    }

    @Test
    public void heartRateRunsComeBackWithTheirItemsSpacing() {
        DeviceStandIn tracker = connectTracker("C0:A1:B2:C3:D4:03");
        // HeartRateSummary 1B, 6 records of 8 bytes: date 306F (2024-03-15), 00, one item: minute offset, second, rate;
        // minutes 100, 105, 110 (5 apart), then 200, 210, 220 (10 apart): two runs
        tracker.notify(NOTIFY, hex("ab00 0035 0000 000A 0500 1B 0030"
                + "306F0001 0064 00 48  306F0001 0069 00 4A  306F0001 006E 00 4C"
                + "306F0001 00C8 00 50  306F0001 00D2 00 52  306F0001 00DC 00 54"));
        // The runs split where the spacing changes.
        await("two heart-rate runs", () -> sync.of(ATHeartRateData.class).size() == 2);
        List<ATHeartRateData> runs = sync.of(ATHeartRateData.class);
        assertEquals(List.of(72, 74, 76), runs.get(0).getHeartRates());
        // Offset 300 is the 5-minute spacing in seconds; 600 below is 10 minutes.
        assertEquals(300, runs.get(0).getOffset());
        assertEquals(List.of(80, 82, 84), runs.get(1).getHeartRates());
        assertEquals(600, runs.get(1).getOffset());
    }

    @Test
    public void switchSummaryKeepsItsLastPair() {
        DeviceStandIn tracker = connectTracker("C0:A1:B2:C3:D4:06");
        // ControlNotify 07, 00, switch summary 1D, len 0006, pairs of id and state: time format 1, heart rate on, blood oxygen on
        tracker.notify(NOTIFY, hex("ab00 000B 0000 0009 0700 1D 0006 0001 0201 0401"));
        await("the switch summary", () -> !sync.of(ATCavoSwitchSummary.class).isEmpty());
        List<ATReminderSwitch> items = sync.of(ATCavoSwitchSummary.class).get(0).getItems();
        assertEquals(List.of(ATSettingTag.TimeFormat, ATSettingTag.HeartRateEnable, ATSettingTag.BloodOxygen),
                items.stream().map(ATReminderSwitch::getTag).collect(Collectors.toList()));
        // The third pair, blood oxygen, has state 01.
        assertTrue(items.get(2).isState());
    }

    @Test
    public void firmwareGoesToTheTrackerInDfuModeBlockByBlockAndSuccessReachesTheListener() throws Exception {
        DeviceStandIn tracker = connectTracker("C0:A1:B2:C3:D4:04");
        LSBluetoothManager manager = LSBluetoothManager.getInstance();
        UpgradeRecorder upgrade = new UpgradeRecorder();
        manager.upgradeDeviceFirmware(tracker.getMac(), firmware(), upgrade);
        DeviceStandIn dfu = startDfu(tracker, "C0:A1:B2:C3:D4:14");
        // init (01): the OTA header and 4 zero bytes, AES/ECB under the default (blank) key
        answer(dfu, 3, "0103F93499A4AB1687EDEEE1AA4BC7918E", "000101");
        // start (02): version, the image's offset 12; each block of 20 bytes is confirmed (0A: length, crc16)
        answer(dfu, 4, "0202010C000000", null);
        // 0x14 is a 20-byte block from offset 12, so the next offset is 12 + 20 = 32.
        answer(dfu, 5, "0A1400DA35", "000A01 20000000");      // next offset 32
        // 0x0A is 10 bytes, and 32 + 10 = 42 is 12 plus the 30-byte image.
        answer(dfu, 6, "0A0A001491", "000A01 2A000000");      // next offset 42, the end
        // full 16-byte chunks go out encrypted, the rest as is
        assertEquals(List.of("7ACA0FD9BCD6EC7C9F97466616E6A282" + "10111213", "1415161718191A1B1C1D"),
                dfu.getWrites(FILE).stream().map(BleTestSupport::hex).collect(Collectors.toList()));
        answer(dfu, 7, "030201", "000301");                   // verify
        answer(dfu, 8, "04", null);                           // download complete
        await("the end of the upgrade", () -> upgrade.states().size() == 2);
        // 76% is 32 of the 42 bytes.
        assertEquals(List.of("Upgrading 0", "76%", "100%", "UpgradeSuccess " + LSErrorCode.Unknown.getCode()), upgrade.events);
    }

    @Test
    public void cancelDuringTheTransferEndsTheUpgradeAndNothingMoreGoesOut() throws Exception {
        DeviceStandIn tracker = connectTracker("C0:A1:B2:C3:D4:05");
        LSBluetoothManager manager = LSBluetoothManager.getInstance();
        UpgradeRecorder upgrade = new UpgradeRecorder();
        manager.upgradeDeviceFirmware(tracker.getMac(), firmware(), upgrade);
        DeviceStandIn dfu = startDfu(tracker, "C0:A1:B2:C3:D4:15");
        answer(dfu, 3, null, "000101");
        // The fourth command, start, goes out unanswered here. The fifth is the first block's
        // confirmation request.
        answer(dfu, 5, "0A1400DA35", null);
        manager.cancelDeviceUpgrading(tracker.getMac());
        String cancelled = LSUpgradeState.UpgradeFailure + " " + LSErrorCode.UserCancel.getCode();
        await("the cancel", () -> upgrade.events.contains(cancelled));
        // A late confirmation after the cancel must not send the next block.
        dfu.notify(CONTROL, hex("000A01 20000000"));
        // Runs pending tasks so that any reaction to the late notification would have happened
        // before the counts are checked.
        advance(0);
        assertEquals(List.of("Upgrading 0", cancelled), upgrade.events);
        // Five control commands and a single file write show that only the first block went out.
        assertEquals(5, dfu.getWrites(CONTROL).size());
        assertEquals(1, dfu.getWrites(FILE).size());
    }

    /** A Cavo firmware file: 512 bytes, the 12-byte OTA header (version 0x0102, little-endian), then a 30-byte image. */
    private static File firmware() throws Exception {
        // 512 + 12 + 30 = 554 bytes. The header sits at 512 and the image at 524, with bytes 0 to
        // 29 in order.
        byte[] bytes = new byte[512 + 12 + 30];
        System.arraycopy(hex("0000 0000 0201 0000 1E00 00 00"), 0, bytes, 512, 12);
        for (int i = 0; i < 30; i++) {
            bytes[524 + i] = (byte) i;
        }
        File file = File.createTempFile("cavo", ".bin");
        file.deleteOnExit();
        Files.write(file.toPath(), bytes);
        return file;
    }

    /**
     * The tracker takes the DFU-mode command (01 on the mode control), goes away and comes back in DFU mode under
     * another address; the library connects it and the device answers buffer size (09: 20 bytes, MTU 247) and
     * image version (06: 0x0102).
     */
    private static DeviceStandIn startDfu(DeviceStandIn tracker, String dfuMac) {
        await("the DFU-mode command", () -> tracker.getWrites(MODE).size() == 1);
        // 01 on the mode control asks the tracker to enter DFU mode.
        assertEquals("01", hex(tracker.getWrites(MODE).get(0)));
        tracker.stopAdvertising();
        tracker.disconnect();
        // The DFU-mode device has only the DFU service, and it advertises under its own address.
        DeviceStandIn dfu = new DeviceStandIn(dfuMac, "Cavo", DFU).characteristic(DFU, CONTROL)
                .characteristic(DFU, FILE, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
        dfu.advertise(-55);
        await("the DFU notifications", () -> dfu.isNotifying(CONTROL));
        answer(dfu, 1, "09", "000901 1400 F700");
        answer(dfu, 2, "060201", "000601");
        return dfu;
    }

    /** Waits for the n-th control command (checked when given), then the device answers it (if given): tag 00, command, state 01, payload. */
    private static void answer(DeviceStandIn dfu, int n, String command, String reply) {
        await("control command " + n, () -> dfu.getWrites(CONTROL).size() >= n);
        if (command != null) {
            assertEquals(command, hex(dfu.getWrites(CONTROL).get(n - 1)));
        }
        if (reply != null) {
            dfu.notify(CONTROL, hex(reply));
        }
    }

    /** The library's frames to the tracker that are not acks (flag bit 4 clear). */
    private static List<byte[]> commands(DeviceStandIn tracker) {
        // Acks have bit 4 (0x10) of the flag byte set.
        return tracker.getWrites(WRITE).stream().filter(w -> (w[1] & 0x10) == 0).collect(Collectors.toList());
    }
}
