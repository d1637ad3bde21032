package com.calrovia.plugin.ble;

import static com.calrovia.plugin.ble.BleTestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.calrovia.plugin.ble.data.LSErrorCode;
import com.calrovia.plugin.ble.data.LSUpgradeState;
import com.calrovia.plugin.ble.device.proto.GattUuids;
import com.calrovia.plugin.ble.stubs.DeviceStandIn;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Firmware upgrade of a device that serves the Apollo DFU service (registered to
 * FirmwareUpgradeDevice, which runs the upgrade through OtaWorker).
 */
@RunWith(RobolectricTestRunner.class)
public class ApolloUpgradeTest {

    private static final UUID DFU = GattUuids.APOLLO_DEVICE_DFU_SERVICE_UUID;
    private static final UUID CONTROL = GattUuids.APOLLO_DFU_CONTROL_CHARACTERISTIC_UUID;
    private static final UUID DATA = GattUuids.APOLLO_DFU_DATA_CHARACTERISTIC_UUID;
    /** The firmware image: the 30 bytes 00..1D (its crc32 as the device takes it, from 0 with no final inversion: C56261ED). */
    private static final byte[] IMAGE = hex("000102030405060708090A0B0C0D0E0F101112131415161718191A1B1C1D");

    private static DeviceStandIn connected(String mac) {
        DeviceStandIn device = new DeviceStandIn(mac, "OTA", DFU).characteristic(DFU, CONTROL).characteristic(DFU, DATA);
        connect(device, measured(mac, null));
        await("the control notifications", () -> device.isNotifying(CONTROL));
        return device;
    }

    private static File file(String name, byte[] content) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.write(file.toPath(), content);
        return file;
    }

    /** Waits for the command, then the device answers it: tag 00, the command, state 01 (success), payload. */
    private static void answer(DeviceStandIn device, int count, String command, String reply) {
        await("command " + command, () -> device.getWrites(CONTROL).size() >= count);
        assertEquals(command, hex(device.getWrites(CONTROL).get(count - 1)));
        if (reply != null) {
            device.notify(CONTROL, hex(reply));
        }
    }

    @Test
    public void firmwareIsSentThroughTheApolloCommandsWithProgressAndSuccess() throws IOException {
        LSBluetoothManager manager = start();
        String mac = "A1:B2:C3:D4:E6:01";
        DeviceStandIn device = connected(mac);
        UpgradeRecorder upgrade = new UpgradeRecorder();
        manager.upgradeDeviceFirmware(mac, file("fw.bin", IMAGE), upgrade);
        answer(device, 1, "01", "000101");                   // upgrade notice
        answer(device, 2, "021E000000ED6162C5", "000201");   // header: length 30, crc32 (little-endian)
        // block confirm: offset 0, size 30, crc32; the device wants offset 30 next (the end)
        answer(device, 3, "03000000001E00ED6162C5", "0003011E000000");
        assertArrayEquals(IMAGE, concat(device.getWrites(DATA)));
        answer(device, 4, "04", "000401");                   // verify
        answer(device, 5, "05", "000501");                   // download complete
        answer(device, 6, "06", null);                       // start upgrading: not answered
        await("the end of the upgrade", () -> upgrade.events.size() >= 3);
        assertEquals(List.of("Upgrading 0", "100%", "UpgradeSuccess 0"), upgrade.events);
    }

    @Test
    public void cancelEndsTheUpgradeAndAnEmptyFileOrAnAbsentDeviceIsRefused() throws IOException {
        LSBluetoothManager manager = start();
        UpgradeRecorder empty = new UpgradeRecorder();
        manager.upgradeDeviceFirmware("A1:B2:C3:D4:E6:09", file("empty.bin", new byte[0]), empty);
        assertEquals(List.of(LSUpgradeState.UpgradeFailure + " " + LSErrorCode.FileNotFound.getCode()), empty.events);
        UpgradeRecorder absent = new UpgradeRecorder();
        manager.upgradeDeviceFirmware("A1:B2:C3:D4:E6:09", file("fw0.bin", IMAGE), absent);
        assertEquals(List.of(LSUpgradeState.UpgradeFailure + " " + LSErrorCode.DeviceNotConnected.getCode()), absent.events);

        String mac = "A1:B2:C3:D4:E6:02";
        DeviceStandIn device = connected(mac);
        UpgradeRecorder upgrade = new UpgradeRecorder();
        manager.upgradeDeviceFirmware(mac, file("fw2.bin", IMAGE), upgrade);
        answer(device, 1, "01", null);
        manager.cancelDeviceUpgrading(mac);
        await("the cancel", () -> upgrade.events.size() >= 2);
        device.notify(CONTROL, hex("000101"));
        assertEquals(List.of("Upgrading 0", LSUpgradeState.UpgradeFailure + " " + LSErrorCode.UserCancel.getCode()), upgrade.events);
        assertEquals(1, device.getWrites(CONTROL).size());
    }
}
