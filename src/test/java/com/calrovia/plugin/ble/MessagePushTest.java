package com.calrovia.plugin.ble;

import static com.calrovia.plugin.ble.BleTestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.calrovia.plugin.ble.data.LSErrorCode;
import com.calrovia.plugin.ble.data.tracker.msg.ATCustomMessage;
import com.calrovia.plugin.ble.data.tracker.setting.ATMusicControlSetting;
import com.calrovia.plugin.ble.device.proto.GattUuids;
import com.calrovia.plugin.ble.stubs.DeviceStandIn;
import com.calrovia.plugin.ble.utils.WatchFaceUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Message and watch-face push to a connected A5 tracker. Packets on A501/A502 are A5 packets:
 * serial (2) | length of the rest (2) | AA01 | command | payload | crc (computeChecksum16, low,
 * high, 00, 00). File-transfer payloads are little-endian.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // file session ids count on across the tests of the class
public class MessagePushTest {

    /**
     * The file characteristic is added to every tracker in connectTracker; the message test checks
     * the file body written to it.
     */
    static final UUID A5_FILE = GattUuids.PEDOMETER_A5_WRITE_FILE_CHARACTERISTIC_UUID;
    static final UUID DFU = GattUuids.APOLLO_DEVICE_DFU_SERVICE_UUID;
    static final UUID DFU_CONTROL = GattUuids.APOLLO_DFU_CONTROL_CHARACTERISTIC_UUID;
    static final UUID DFU_DATA = GattUuids.APOLLO_DFU_DATA_CHARACTERISTIC_UUID;

    /**
     * Stops the data sync after every test, so the next test connects its tracker afresh.
     */
    @After
    public void stop() { stopSync(); }

    /** An A5 tracker (with the Apollo DFU service when dfu is set), connected through the data sync. */
    static DeviceStandIn connectTracker(String mac, boolean dfu) {
        // Only the dfu variant serves the Apollo DFU service with its control and data
        // characteristics, which the watch-face transfer writes to.
        DeviceStandIn tracker = dfu ? a5Tracker(mac, DFU).characteristic(DFU, DFU_CONTROL).characteristic(DFU, DFU_DATA) : a5Tracker(mac);
        tracker.characteristic(A5, A5_FILE);
        connectA5(tracker, startSync(measured(mac, "A5")));
        // Writes made while connecting are dropped, so the counts awaited in the tests start from
        // the push alone.
        tracker.clearWrites();
        return tracker;
    }

    /** Message 7 at utc 1700000000, title "Hello", content "World". */
    static ATCustomMessage hello() {
        ATCustomMessage message = new ATCustomMessage();
        message.setMsgId(7);
        message.setUtc(1700000000L);
        message.setTitle("Hello");
        message.setContent("World");
        return message;
    }

    static String joined(List<byte[]> writes) {
        return hex(concat(writes));
    }

    @Test
    public void messageIsSentAsAFileAndTheQueueMovesOn() {
        LSBluetoothManager manager = start();
        String mac = "A1:B2:C3:D4:E5:11";
        DeviceStandIn tracker = connectTracker(mac, false);
        ATCustomMessage message = hello();
        SettingRecorder result = new SettingRecorder();
        manager.pushDeviceMessage(mac, message, result);
        await("the file summary", () -> tracker.getWrites(A5_WRITE).size() == 2);
        // 42 (app push), session 1, category 0A (message), control F43C (mtu 244, 15 frames), no id,
        // file crc E2CFC7BB, size 96, name "0007.bin\0" (9)
        assertEquals("80000021AA0142010000000AF43C00E2CFC7BB60000000093030303" + "72E62696E0039B50000", joined(tracker.getWrites(A5_WRITE)));
        // 42, status 00, control F43C, from offset 0
        tracker.notify(A5_NOTIFY, hex("0003000EAA014200F43C000000004C2A0000"));
        // The two summary writes plus two for the block confirm. The 96 bytes are 40 of crc and
        // head (six ints and 16 zero bytes), then 16 of body (1 + 2 + 5 for each element), then
        // the 40 again. The utc 1700000000 is 0x6553F100, written 00F15365.
        await("the block confirm", () -> tracker.getWrites(A5_WRITE).size() == 4);
        // the file, one frame: crc of the head, head (utc 1700000000, type 1 custom, id 7, body length 16,
        // body crc, 4 zero ints), body (element 0 title "Hello", element 3 content "World"), crc and head again
        assertEquals("0CACDD7200F153650100000007000000100000003FA81497" + "00".repeat(16)
                + "00050048656C6C6F030500576F726C64"
                + "0CACDD7200F153650100000007000000100000003FA81497" + "00".repeat(16), joined(tracker.getWrites(A5_FILE)));
        // 43 (block confirm) of the app: session 1, block size 96, block crc, offset 0
        assertEquals("80000015AA0143010000006000E2CFC7BB000000009F4B0000", joined(tracker.getWrites(A5_WRITE).subList(2, 4)));
        // 43, status 00, next offset 96 (the end)
        tracker.notify(A5_NOTIFY, hex("0004000CAA01430060000000E8630000"));
        // The tracker's next offset 96 equals the file size, so no further block goes out and the
        // completed notice follows as writes five and six.
        await("the completed notice", () -> tracker.getWrites(A5_WRITE).size() == 6);
        // 45 (completed) of the app: session 1, size 96, file crc
        assertEquals("80000013AA01450100000060000000E2CFC7BBDCF80000", joined(tracker.getWrites(A5_WRITE).subList(4, 6)));
        // 45, status 00
        tracker.notify(A5_NOTIFY, hex("00050008AA01450014C30000"));
        await("the result", () -> result.last().startsWith("state"));
        // Progress is reported once at the start and once at the end, since the 96-byte file is a
        // single block.
        assertEquals(List.of("progress 0", "progress 100"), result.events.subList(0, 2));
        assertEquals("state 2/0", result.last()); // UpgradeSuccess

        // the transfer no longer holds the device's setting queue
        SettingRecorder next = new SettingRecorder();
        // This setting is answered only if the finished transfer released the device's queue.
        manager.pushSyncSetting(mac, new ATMusicControlSetting(true), next);
        await("the next setting", () -> !next.events.isEmpty());
        assertEquals(List.of("ok " + mac), next.events);
    }

    @Test
    public void messagesPushedBackToBackEachHearTheirOwnEnd() {
        LSBluetoothManager manager = start();
        String mac = "A1:B2:C3:D4:E5:14";
        DeviceStandIn tracker = connectTracker(mac, false);
        ATCustomMessage message = hello();
        SettingRecorder first = new SettingRecorder();
        SettingRecorder second = new SettingRecorder();
        manager.pushDeviceMessage(mac, message, first);
        manager.pushDeviceMessage(mac, message, second);
        // the tracker's answers, as in messageIsSentAsAFileAndTheQueueMovesOn: 42 go ahead, 43 next offset 96 (the end), 45 done
        String[] answers = {"000EAA014200F43C000000004C2A0000", "000CAA01430060000000E8630000", "0008AA01450014C30000"};
        // Two messages take three exchanges each, so i runs 0..5. Every app packet is two writes,
        // so before answer i the count is 2i + 2 (2, 4, ..., 12).
        for (int i = 0; i < 6; i++) {
            int writes = 2 * i + 2;
            await("the app's packet " + writes, () -> tracker.getWrites(A5_WRITE).size() == writes);
            // The tracker's serials count on from 0003, and the answers cycle 42, 43, 45, so
            // answers 3..5 serve the second message.
            tracker.notify(A5_NOTIFY, hex(String.format("%04X", 3 + i) + answers[i % 3]));
        }
        await("the second end", () -> second.last().startsWith("state"));
        // progress, then UpgradeSuccess
        assertEquals(List.of("progress 0", "progress 100", "state 2/0"), first.events);
        // Equal lists show each listener heard its own message's end, not the first end twice.
        assertEquals(first.events, second.events);
    }

    @Test
    public void refusalsAndAMissingDeviceReachTheListener() {
        LSBluetoothManager manager = start();
        SettingRecorder absent = new SettingRecorder();
        manager.pushDeviceMessage("A1:B2:C3:D4:E5:19", new ATCustomMessage(), absent);
        // This is checked without awaiting, so the failure must be reported by the time
        // pushDeviceMessage returns.
        assertEquals(List.of("fail " + LSErrorCode.DeviceNotConnected.getCode()), absent.events);

        String mac = "A1:B2:C3:D4:E5:13";
        DeviceStandIn tracker = connectTracker(mac, false);
        ATCustomMessage message = new ATCustomMessage();
        message.setTitle("Hello");
        SettingRecorder busy = new SettingRecorder();
        manager.pushDeviceMessage(mac, message, busy);
        await("the file summary", () -> tracker.getWrites(A5_WRITE).size() == 2);
        // 42, status 02 (system busy), control F43C, offset 0
        tracker.notify(A5_NOTIFY, hex("0003000EAA014202F43C00000000AF4A0000"));
        await("the refusal", () -> busy.last().startsWith("state"));
        // Status 02 in the 42 reply ends the push as UpgradeFailure carrying FileSystemBusy.
        assertEquals("state 3/" + LSErrorCode.FileSystemBusy.getCode(), busy.last()); // UpgradeFailure

        SettingRecorder face = new SettingRecorder();
        manager.pushWatchFace(mac, new File("unused.bin"), face);
        // The F9 request is the third write, after the two of the refused summary.
        await("the watch-face request", () -> tracker.getWrites(A5_WRITE).size() == 3);
        // F9, status 01 (refused)
        tracker.notify(A5_NOTIFY, hex("00040008AA01F90155880000"));
        await("the refusal", () -> face.last().startsWith("state"));
        // A refused F9 request is reported as DeviceUnsupported.
        assertEquals("state 3/" + LSErrorCode.DeviceUnsupported.getCode(), face.last());
    }

    @Test
    public void watchFaceIsSentOverTheDfuService() throws Exception {
        LSBluetoothManager manager = start();
        String mac = "A1:B2:C3:D4:E5:12";
        DeviceStandIn tracker = connectTracker(mac, true);
        Bitmap background = Bitmap.createBitmap(120, 240, Bitmap.Config.ARGB_8888);
        background.eraseColor(Color.BLUE);
        File file = WatchFaceUtils.packingWatchFace("456B0", background,
                new File(RuntimeEnvironment.getApplication().getCacheDir(), "face.bin").getPath());
        byte[] face = Files.readAllBytes(file.toPath());
        // 11379 bytes is 0x2C73: the length in the 02 header (732C0000, little-endian) and the
        // last offset the tracker reports.
        assertEquals(11379, face.length);
        SettingRecorder result = new SettingRecorder();
        manager.pushWatchFace(mac, file, result);
        await("the request", () -> !tracker.getWrites(A5_WRITE).isEmpty());
        // serial 8000, length 7, AA01, F9 (watch-face push), crc
        assertEquals("80000007AA01F9C6FB0000", joined(tracker.getWrites(A5_WRITE)));
        // F9, status 00 (go ahead)
        tracker.notify(A5_NOTIFY, hex("00030008AA01F90074980000"));
        await("the upgrade notice", () -> tracker.getWrites(DFU_CONTROL).size() == 1);
        // replies on A701: tag, command, state 01 (ok)[, next offset]
        String[] replies = {"000101", "000201", "000301400F0000", "000301801E0000", "000301732C0000", "000401"};
        // Each ok reply draws the next command, and command 01 is already written, so the count
        // after reply i is i + 2. The 03 replies carry the next offsets 3904, 7808 and 11379 (the
        // end).
        for (int i = 0; i < replies.length; i++) {
            tracker.notify(DFU_CONTROL, hex(replies[i]));
            int count = i + 2;
            await("command " + count, () -> tracker.getWrites(DFU_CONTROL).size() == count);
        }
        tracker.notify(DFU_CONTROL, hex("000501"));
        // (the tracker's F9 packet was acknowledged on A502 in between)
        await("the watch-face status", () -> tracker.getWrites(A5_WRITE).size() == 3);
        // 01 notice; 02 header: length 11379, crc; 03 block confirms: offset, size 3904 (16 frames of
        // 244), crc; 04 verify; 05 complete; 06 start
        List<String> commands = tracker.getWrites(DFU_CONTROL).stream().map(BleTestSupport::hex).collect(Collectors.toList());
        assertEquals(List.of("01", "02732C0000106A99E8"), commands.subList(0, 2));
        // Blocks of 3904 (0x0F40) go at offsets 0 and 3904, then the rest, 11379 - 7808 = 3571
        // (0x0DF3). Only the first 14 hex digits are compared, the part before the block crc.
        assertEquals(List.of("0300000000400F", "03400F0000400F", "03801E0000F30D"),
                List.of(commands.get(2).substring(0, 14), commands.get(3).substring(0, 14), commands.get(4).substring(0, 14)));
        assertEquals(List.of("04", "05", "06"), commands.subList(5, 8));
        // The data characteristic carries the file exactly, in order.
        assertArrayEquals(face, hex(joined(tracker.getWrites(DFU_DATA))));
        // B9 (watch-face status) 00: sent
        assertEquals("80000008AA01B900B8950000", hex(tracker.getWrites(A5_WRITE).get(2)));
        // B9, 03: installed; the listener gets the watch-face state as it is (ATDialSyncStatus.InstallSuccess)
        tracker.notify(A5_NOTIFY, hex("00040008AA01B903DBA50000"));
        await("the installed state", () -> result.last().equals("state 3/0"));
        assertEquals("state 1/0", result.events.get(0)); // Upgrading
        // The final progress 100 comes just before the installed state.
        assertEquals("progress 100", result.events.get(result.events.size() - 2));
    }
}
