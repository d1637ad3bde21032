package com.calrovia.plugin.ble;

import static com.calrovia.plugin.ble.BleTestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothGattCharacteristic;

import com.calrovia.plugin.ble.data.LSConnectState;
import com.calrovia.plugin.ble.data.LSErrorCode;
import com.calrovia.plugin.ble.data.LSUpgradeState;
import com.calrovia.plugin.ble.data.bpm.BPMTestSetting;
import com.calrovia.plugin.ble.data.bpm.BPMTestType;
import com.calrovia.plugin.ble.device.proto.GattUuids;
import com.calrovia.plugin.ble.stubs.DeviceStandIn;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Firmware upgrade through the Apollo DFU service (A700), which OtaWorker runs for the worker of the
 * device: FirmwareUpgradeDevice for a device serving A700 alone, the worker of the device's own
 * service (EcgProtocol, ApolloDeviceProtocol) for one that also serves it.
 */
@RunWith(RobolectricTestRunner.class)
public class ApolloUpgradeTest {

    /**
     * Control carries the commands and the device's answers; data carries only the image bytes.
     */
    static final UUID DFU = GattUuids.APOLLO_DEVICE_DFU_SERVICE_UUID;
    static final UUID CONTROL = GattUuids.APOLLO_DFU_CONTROL_CHARACTERISTIC_UUID;
    static final UUID DATA = GattUuids.APOLLO_DFU_DATA_CHARACTERISTIC_UUID;
    /** The firmware image: the 30 bytes 00..1D (its crc32 as the device takes it, from 0 with no final inversion: C56261ED). */
    private static final byte[] IMAGE = hex("000102030405060708090A0B0C0D0E0F101112131415161718191A1B1C1D");

    @After
    public void stop() {
        stopSync();
    }

    /** A device serving the Apollo DFU service alone. */
    private static DeviceStandIn dfuDevice(String mac) {
        return new DeviceStandIn(mac, "OTA", DFU).characteristic(DFU, CONTROL).characteristic(DFU, DATA);
    }

    /** Connects the device through the data sync and waits until the library has its control notifications on. */
    private static DeviceStandIn connected(DeviceStandIn device) {
        connect(device, measured(device.getMac(), null));
        await("the control notifications", () -> device.isNotifying(CONTROL));
        // Zero moves no fake time, so this drains the worker loopers without letting any delayed
        // timeout come due.
        advance(0);   // the library takes the device's answer to the enable
        return device;
    }

    private static File file(String name, byte[] content) throws IOException {
        // Files.write truncates an existing file, so a name reused by a later loop pass or test
        // gets only the new content.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.write(file.toPath(), content);
        return file;
    }

    /** Waits for the command, then the device answers it: tag 00, the command, state 01 (success), payload. */
    private static void answer(DeviceStandIn device, int count, String command, String reply) {
        // Count is 1-based. The wait is for at least that many writes, so earlier answered
        // commands stay in the list and are not checked again.
        await("command " + command, () -> device.getWrites(CONTROL).size() >= count);
        assertEquals(command, hex(device.getWrites(CONTROL).get(count - 1)));
        // A null reply leaves the command unanswered.
        if (reply != null) {
            device.notify(CONTROL, hex(reply));
        }
    }

    /** Plays the device's side of the upgrade to IMAGE, then checks what the app heard. */
    private static void upgrade(DeviceStandIn device, UpgradeRecorder upgrade) {
        answer(device, 1, "01", "000101");                   // upgrade notice
        // 1E000000 is 30 in four little-endian bytes, and ED6162C5 is C56261ED with its bytes
        // reversed.
        answer(device, 2, "021E000000ED6162C5", "000201");   // header: length 30, crc32 (little-endian)
        // block confirm: offset 0, size 30, crc32; the device wants offset 30 next (the end)
        answer(device, 3, "03000000001E00ED6162C5", "0003011E000000");
        // Only the joined data frames are compared, so however the library splits the image into
        // writes, the test passes as long as all 30 bytes arrive before command 03.
        assertArrayEquals(IMAGE, concat(device.getWrites(DATA)));
        answer(device, 4, "04", "000401");                   // verify
        answer(device, 5, "05", "000501");                   // download complete
        // Success has to be reported without any answer to 06.
        answer(device, 6, "06", null);                       // start upgrading: not answered
        // The whole image is one block, so the only progress report is 100%.
        await("the end of the upgrade", () -> upgrade.events.size() >= 3);
        assertEquals(List.of("Upgrading 0", "100%", "UpgradeSuccess 0"), upgrade.events);
    }

    @Test
    public void firmwareIsSentThroughTheApolloCommandsWithProgressAndSuccess() throws IOException {
        LSBluetoothManager manager = start();
        // a device serving A700 alone, then an ECG recorder that serves A700 besides its FFA0
        for (DeviceStandIn device : List.of(dfuDevice("A1:B2:C3:D4:E6:01"), MedicalSyncTest.ecgDevice("B3:00:00:00:00:03"))) {
            UpgradeRecorder upgrade = new UpgradeRecorder();
            manager.upgradeDeviceFirmware(connected(device).getMac(), file("fw.bin", IMAGE), upgrade);
            upgrade(device, upgrade);
        }
    }

    @Test
    public void testServiceSettingsAndAnUpgradeHandedOverInDfuModeGoThroughApolloDeviceProtocol() throws IOException {
        LSBluetoothManager manager = start();
        // a device of the test service FF10 (and A700): a setting goes to its control write FF11
        // (type 0A Bind, 08, no key: six zero bytes)
        DeviceStandIn tester = new DeviceStandIn("A1:B2:C3:D4:E6:03", "Test", GattUuids.SERVICE_UUID_TEST, DFU)
                .characteristic(GattUuids.SERVICE_UUID_TEST, GattUuids.CHARACTERISTIC_UUID_TEST_CONTROL_WRITE)
                .characteristic(DFU, CONTROL).characteristic(DFU, DATA, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
        manager.pushSyncSetting(connected(tester).getMac(), new BPMTestSetting(BPMTestType.Bind), null);
        await("the setting", () -> !tester.getWrites(GattUuids.CHARACTERISTIC_UUID_TEST_CONTROL_WRITE).isEmpty());
        assertEquals("0A08000000000000", hex(tester.getWrites(GattUuids.CHARACTERISTIC_UUID_TEST_CONTROL_WRITE).get(0)));

        // a Cavo tracker asked into DFU mode (01 to its mode control) comes back under another address serving A700
        String mac = "C0:A1:B2:C3:D4:21";
        DeviceStandIn tracker = new CavoSyncTest().connectTracker(mac);
        Set<String> macs = ConcurrentHashMap.newKeySet();
        // Records the MAC of every callback so that the final check can prove which address the
        // app was told.
        UpgradeRecorder upgrade = new UpgradeRecorder() {
            @Override public void onProgressUpdate(String m, int progress) { macs.add(m); super.onProgressUpdate(m, progress); }
            @Override public void onStateChanged(String m, LSUpgradeState state, int code) { macs.add(m); super.onStateChanged(m, state, code); }
        };
        manager.upgradeDeviceFirmware(mac, file("fw.bin", IMAGE), upgrade);
        await("the request into DFU mode", () -> !tracker.getWrites(GattUuids.CHARACTERISTIC_UUID_M6_OTA_MODE_CONTROL).isEmpty());
        assertEquals("01", hex(tracker.getWrites(GattUuids.CHARACTERISTIC_UUID_M6_OTA_MODE_CONTROL).get(0)));
        tracker.stopAdvertising();   // it reboots: gone from the scans, the link drops
        tracker.disconnect();
        // This is a different address from the tracker's, so the library has to take this device
        // up as the tracker in DFU mode.
        DeviceStandIn dfu = dfuDevice("C0:A1:B2:C3:D4:22");
        dfu.advertise(-60);
        upgrade(dfu, upgrade);
        // Every callback carries the address the app asked for, never the DFU-mode address.
        assertEquals(Set.of(mac), macs);
    }

    @Test
    public void cancelEndsTheUpgradeAndAnEmptyFileOrAnAbsentOrDroppedDeviceIsRefused() throws IOException {
        LSBluetoothManager manager = start();
        UpgradeRecorder empty = new UpgradeRecorder();
        // Device E6:09 was never connected, so a FileNotFound answer rather than
        // DeviceNotConnected shows the empty file is checked first.
        manager.upgradeDeviceFirmware("A1:B2:C3:D4:E6:09", file("empty.bin", new byte[0]), empty);
        // The refusal arrives before the call returns, so no await is needed.
        assertEquals(List.of(LSUpgradeState.UpgradeFailure + " " + LSErrorCode.FileNotFound.getCode()), empty.events);
        UpgradeRecorder absent = new UpgradeRecorder();
        manager.upgradeDeviceFirmware("A1:B2:C3:D4:E6:09", file("fw0.bin", IMAGE), absent);
        assertEquals(List.of(LSUpgradeState.UpgradeFailure + " " + LSErrorCode.DeviceNotConnected.getCode()), absent.events);

        String mac = "A1:B2:C3:D4:E6:02";
        DeviceStandIn device = connected(dfuDevice(mac));
        UpgradeRecorder upgrade = new UpgradeRecorder();
        manager.upgradeDeviceFirmware(mac, file("fw2.bin", IMAGE), upgrade);
        // The notice is left unanswered so that the cancel lands mid-upgrade.
        answer(device, 1, "01", null);
        manager.cancelDeviceUpgrading(mac);
        await("the cancel", () -> upgrade.events.size() >= 2);
        // A late answer after the cancel must add no event and send no second command.
        device.notify(CONTROL, hex("000101"));
        assertEquals(List.of("Upgrading 0", LSUpgradeState.UpgradeFailure + " " + LSErrorCode.UserCancel.getCode()), upgrade.events);
        assertEquals(1, device.getWrites(CONTROL).size());

        device.disconnect();   // the link drops; the library keeps the device's worker to connect it again
        await("the drop", () -> manager.checkDeviceConnectState(mac) != LSConnectState.ConnectSuccess);
        UpgradeRecorder dropped = new UpgradeRecorder();
        // A known device whose link dropped is refused with the same code as a device never seen.
        manager.upgradeDeviceFirmware(mac, file("fw3.bin", IMAGE), dropped);
        assertEquals(List.of(LSUpgradeState.UpgradeFailure + " " + LSErrorCode.DeviceNotConnected.getCode()), dropped.events);
    }
}
