package com.calrovia.plugin.ble;

import static com.calrovia.plugin.ble.BleTestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calrovia.plugin.ble.data.LSErrorCode;
import com.calrovia.plugin.ble.data.LSUpgradeState;
import com.calrovia.plugin.ble.device.proto.GattUuids;
import com.calrovia.plugin.ble.stubs.DeviceStandIn;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A6 scale firmware upgrade through the facade: a6/WeightScaleProtocol hands the file to
 * DfuUpgradeTask, which runs the legacy Nordic DFU steps on the scale's DFU service (1530). The
 * stand-in plays the scale's DFU side; the test answers on the control point (1531): 10 xx 01 is
 * "step xx done" (01 start, 03 receive, 04 validate), 11 + bytes received asks for six more frames.
 */
@RunWith(RobolectricTestRunner.class)
public class ScaleUpgradeTest {

    static final UUID DFU = GattUuids.DEVICE_DFU_SERVICE_UUID;
    static final UUID CONTROL = GattUuids.DEVICE_DFU_CONTROL_POINT_UUID;
    static final UUID PACKET = GattUuids.DEVICE_DFU_PACKET_UUID;

    /**
     * JUnit makes a new instance for each test, so every test gets its own recorder and events
     * never mix.
     */
    final UpgradeRecorder upgrade = new UpgradeRecorder();

    /** A scale with the DFU service, connected and logged in through the facade's data sync. */
    static DeviceStandIn connectedScale(String mac) {
        DeviceStandIn device = ScaleSyncTest.scale(mac, DFU).characteristic(DFU, CONTROL).characteristic(DFU, PACKET);
        connect(device, measured(mac, "A6"));
        ScaleSyncTest.login(device);
        // the sync request's write completes before the app asks for the upgrade; the scale
        // protocol moves its queue on only 500 ms later, so a request queued behind that write waits
        advance(0);
        return device;
    }

    static File firmware(int size) throws Exception {
        byte[] bytes = new byte[size];
        // Byte i holds i mod 256, so a frame sent out of order changes the image compared below.
        for (int i = 0; i < size; i++) {
            bytes[i] = (byte) i;
        }
        File file = File.createTempFile("scale", ".bin");
        file.deleteOnExit();
        Files.write(file.toPath(), bytes);
        return file;
    }

    /**
     * Upgrades with the file and plays the scale through the image: start, image size, a receipt
     * every 6 frames, receive done; returns once the validate command (04) is written.
     */
    private void sendImage(LSBluetoothManager manager, DeviceStandIn device, File file) throws Exception {
        int size = (int) file.length();
        // The division rounds up: 1996 + 4 = 2000 gives (2000 + 19) / 20 = 100 frames. A 1997-byte
        // file would need 101 frames, the last one short.
        int frames = (size + 4 + 19) / 20; // the file and the worker's 4-byte checksum, in frames of 20
        manager.upgradeDeviceFirmware(device.getMac(), file, upgrade);

        // start DFU for an application image (04), then the image size (LE) and the model
        await("the start command", () -> device.getWrites(CONTROL).size() == 1);
        assertEquals("0104", hex(device.getWrites(CONTROL).get(0)));
        await("the image size", () -> device.getWrites(PACKET).size() == 1);
        // 1996 = 0x07CC goes out as CC070000, followed by the model bytes.
        assertEquals(String.format("%08X", Integer.reverseBytes(size)) + hex("LS202".getBytes()), hex(device.getWrites(PACKET).get(0)));
        device.notify(CONTROL, hex("100101"));
        // a receipt every 6 frames (08 0600), then receive firmware (03)
        await("the receive command", () -> device.getWrites(CONTROL).size() == 3);
        assertEquals("080600", hex(device.getWrites(CONTROL).get(1)));
        assertEquals("03", hex(device.getWrites(CONTROL).get(2)));

        // One receipt for every six frames sent, and none after the last frame. With 100 frames
        // the receipts fall at 6, 12, … 96.
        for (int sent = 6; sent < frames; sent += 6) {
            int count = sent;
            // Minus one for the image-size write that opens the packet list.
            await("frame " + count, () -> device.getWrites(PACKET).size() - 1 == count);
            // The byte count is little endian in two bytes: 96 frames × 20 = 1920 = 0x0780, sent
            // as 11 80 07 00 00.
            device.notify(CONTROL, hex("11" + String.format("%02X%02X0000", (count * 20) & 0xFF, (count * 20) >> 8)));
        }
        await("the last frame", () -> device.getWrites(PACKET).size() - 1 == frames);
        List<byte[]> packets = device.getWrites(PACKET);
        byte[] image = concat(packets.subList(1, packets.size())); // after the image size
        // The checksum's 4 bytes follow the file; only their count is checked, not their value.
        assertEquals(size + 4, image.length);
        assertArrayEquals(Files.readAllBytes(file.toPath()), Arrays.copyOf(image, size));

        device.notify(CONTROL, hex("100301"));
        await("the validate command", () -> device.getWrites(CONTROL).size() == 4);
        assertEquals("04", hex(device.getWrites(CONTROL).get(3)));
    }

    /** Plays a passed validation and checks that activate and reset (05) and success follow, with progress rising to 100. */
    private void activatesAndSucceeds(DeviceStandIn device) {
        device.notify(CONTROL, hex("100401"));
        await("activate and reset", () -> device.getWrites(CONTROL).size() == 5);
        assertEquals("05", hex(device.getWrites(CONTROL).get(4)));

        await("the final state", () -> upgrade.events.contains("UpgradeSuccess 0"));
        // Exactly these two states: no state is reported between the start and success.
        assertEquals(List.of("Upgrading 0", "UpgradeSuccess 0"), upgrade.states());
        List<Integer> progress = upgrade.progress();
        assertEquals(100, (int) progress.get(progress.size() - 1));
        // Progress must rise strictly, so even at 50 frames no percentage may repeat.
        for (int i = 1; i < progress.size(); i++) {
            assertTrue(progress.get(i) > progress.get(i - 1));
        }
    }

    @Test
    public void firmwareGoesOutFrameByFrameAndSuccessReachesTheListener() throws Exception {
        LSBluetoothManager manager = start();
        DeviceStandIn device = connectedScale("A6:00:00:00:01:01");
        // 1996 bytes and the worker's 4-byte checksum: 100 frames of 20
        sendImage(manager, device, firmware(1996));
        activatesAndSucceeds(device);
    }

    @Test
    public void firmwareOfFewerThanAHundredFramesAlsoReachesSuccess() throws Exception {
        LSBluetoothManager manager = start();
        DeviceStandIn device = connectedScale("A6:00:00:00:01:03");
        // 996 bytes and the checksum: 50 frames, so progress climbs by more than one percent a frame
        sendImage(manager, device, firmware(996));
        activatesAndSucceeds(device);
    }

    @Test
    public void failedValidationEndsInFailureWithoutActivating() throws Exception {
        LSBluetoothManager manager = start();
        DeviceStandIn device = connectedScale("A6:00:00:00:01:04");
        sendImage(manager, device, firmware(1996));
        // step 04 (validate) answered with status 05 (CRC error)
        device.notify(CONTROL, hex("100405"));
        await("the final state", () -> upgrade.states().size() == 2);
        // A failed validation reports the Unknown code.
        assertEquals(List.of("Upgrading 0", "UpgradeFailure " + LSErrorCode.Unknown.getCode()), upgrade.states());
        // no activate and reset (05)
        assertEquals(4, device.getWrites(CONTROL).size());
    }

    @Test
    public void refusedFileAndCancelEndInFailureAndANewUpgradeStartsOver() throws Exception {
        LSBluetoothManager manager = start();
        DeviceStandIn device = connectedScale("A6:00:00:00:01:02");
        // the parser takes .bin files only
        File bin = firmware(1996);
        // Same content, only the extension differs.
        File other = new File(bin.getParent(), bin.getName().replace(".bin", ".hex"));
        assertTrue(bin.renameTo(other));
        other.deleteOnExit();
        manager.upgradeDeviceFirmware(device.getMac(), other, upgrade);
        String refused = LSUpgradeState.UpgradeFailure + " " + LSErrorCode.FileFormatError.getCode();
        await("the refusal", () -> upgrade.events.contains(refused));
        // A refused file reports only the failure, with no Upgrading state before it.
        assertEquals(List.of(refused), upgrade.states());

        File file = firmware(1996);
        manager.upgradeDeviceFirmware(device.getMac(), file, upgrade);
        await("the image size", () -> device.getWrites(PACKET).size() == 1);
        // The cancel comes after the image size is written but before the scale answers the start.
        manager.cancelDeviceUpgrading(device.getMac());
        String cancelled = LSUpgradeState.UpgradeFailure + " " + LSErrorCode.UserCancel.getCode();
        await("the cancel", () -> upgrade.events.contains(cancelled));
        assertEquals(List.of(refused, cancelled), upgrade.states());
        // the scale's answer to the cancelled step is dropped; a new upgrade starts over
        device.notify(CONTROL, hex("100101"));
        manager.upgradeDeviceFirmware(device.getMac(), file, upgrade);
        await("the second start", () -> device.getWrites(CONTROL).size() == 2);
        assertEquals(Arrays.asList("0104", "0104"), Arrays.asList(hex(device.getWrites(CONTROL).get(0)), hex(device.getWrites(CONTROL).get(1))));
    }
}
