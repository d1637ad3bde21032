package com.calrovia.plugin.ble;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.HandlerThread;
import android.os.Looper;

import com.calrovia.plugin.ble.data.IDeviceData;
import com.calrovia.plugin.ble.data.LSConnectState;
import com.calrovia.plugin.ble.data.LSDeviceInfo;
import com.calrovia.plugin.ble.data.LSUpgradeState;
import com.calrovia.plugin.ble.data.tracker.ATDeviceData;
import com.calrovia.plugin.ble.device.logic.LSScanController;
import com.calrovia.plugin.ble.device.proto.GattUuids;
import com.calrovia.plugin.ble.stubs.DeviceStandIn;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Starts the library as an app does, waits for results that arrive on its worker threads, and
 * holds what several test classes share: hex, the sync start-up, an A5 tracker's log-in, and the
 * listeners that record what the app hears.
 */
final class BleTestSupport {

    /** The A5 tracker service, its notify (A501) and write characteristics. */
    static final UUID A5 = GattUuids.PEDOMETER_SERVICE_UUID_A5;
    /**
     * A501 is built from the base UUID because the notify characteristic has no GattUuids constant
     * here.
     */
    static final UUID A5_NOTIFY = uuid16("A501");
    static final UUID A5_WRITE = GattUuids.PEDOMETER_A5_WRITE_CHARACTERISTIC_UUID;

    private BleTestSupport() {
    }

    /** Enables the adapter and starts the library (initManager), as an app does. */
    static LSBluetoothManager start() {
        // The adapter is enabled before initManager, so the library starts with Bluetooth on.
        DeviceStandIn.adapter().enable();
        LSBluetoothManager manager = LSBluetoothManager.getInstance();
        manager.initManager(RuntimeEnvironment.getApplication());
        return manager;
    }

    /** Runs the main looper and waits (up to twenty seconds, for a loaded machine) until the condition holds. */
    static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            // Only the main looper is idled here; the short sleep gives the library's own threads
            // time to run.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set; the loop still runs until the condition holds or
                // the deadline passes.
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Lets the library's threads finish what they hold, then moves the fake clock on. */
    static void advance(long millis) {
        for (int pass = 0; pass < 2; pass++) {   // twice: a callback may hop from one thread to another
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                // Only HandlerThread loopers are driven here, and a thread that has ended is
                // skipped.
                Looper looper = thread instanceof HandlerThread ? ((HandlerThread) thread).getLooper() : null;
                if (looper != null && thread.isAlive()) {
                    shadowOf(looper).idle();
                }
            }
        }
        // The clock moves only after the queues are drained, so messages delayed within millis
        // become due at the next idle.
        ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
    }

    /** The bytes of a hex literal; spaces between the fields are left out. */
    static byte[] hex(String text) {
        // HexFormat throws IllegalArgumentException on an odd digit count or a non-hex character.
        return HexFormat.of().parseHex(text.replace(" ", ""));
    }

    /** The bytes as upper-case hex, without spaces. */
    static String hex(byte[] bytes) {
        // Upper case so that results compare equal to the upper-case literals in the tests.
        return HexFormat.of().withUpperCase().formatHex(bytes);
    }

    /** The parts one after another (e.g. the frames a device was written). */
    static byte[] concat(List<byte[]> parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Parts keep their order; an empty list gives an empty array.
        parts.forEach(out::writeBytes);
        return out.toByteArray();
    }

    /** The parts one after another. */
    static byte[] concat(byte[]... parts) {
        return concat(Arrays.asList(parts));
    }

    /** The Bluetooth base UUID with this 16-bit id (e.g. "2A24"). */
    static UUID uuid16(String id) {
        // For example, "2A24" gives 00002a24-0000-1000-8000-00805f9b34fb. The id must be exactly
        // four hex digits.
        return UUID.fromString("0000" + id + "-0000-1000-8000-00805f9b34fb");
    }

    /** Whether the library's scan runs. */
    static boolean scanning() {
        return !shadowOf(DeviceStandIn.adapter().getBluetoothLeScanner()).getActiveScans().isEmpty();
    }

    /** A device as the app hands it to the library: MAC, broadcast id (the MAC without colons), protocol (if not null). */
    static LSDeviceInfo measured(String mac, String protocol) {
        LSDeviceInfo device = new LSDeviceInfo();
        device.setMacAddress(mac);
        // For example, "A1:B2:C3:D4:E6:01" gives the broadcast id "A1B2C3D4E601".
        device.setBroadcastID(mac.replace(":", ""));
        if (protocol != null) {
            device.setProtocolType(protocol);
        }
        return device;
    }

    /** Measures these devices only, starts the data sync and waits until its scan runs. */
    static SyncRecorder startSync(LSDeviceInfo... devices) {
        SyncRecorder sync = new SyncRecorder();
        LSBluetoothManager manager = LSBluetoothManager.getInstance();
        manager.setMeasureDevices(Arrays.asList(devices));
        assertTrue(manager.startDeviceSync(sync));
        // Callers let a device advertise only after this wait, so the running scan can see it.
        await("the sync scan", BleTestSupport::scanning);
        return sync;
    }

    /** Measures the device only, starts the sync, lets the device advertise and waits until it is connected. */
    static SyncRecorder connect(DeviceStandIn device, LSDeviceInfo measured) {
        SyncRecorder sync = startSync(measured);
        device.advertise(-60);
        awaitConnected(sync, device);
        return sync;
    }

    /** Waits until the library reports the device connected (ConnectSuccess) to the listener and the app. */
    static void awaitConnected(SyncRecorder sync, DeviceStandIn device) {
        // Both are required because the recorded states carry no MAC and cannot by themselves show
        // which device connected.
        await("the connection", () -> sync.states.contains(LSConnectState.ConnectSuccess)
                && LSBluetoothManager.getInstance().checkDeviceConnectState(device.getMac()) == LSConnectState.ConnectSuccess);
    }

    /** An A5 tracker with A501 and the write characteristic (other services are the caller's to fill). */
    static DeviceStandIn a5Tracker(String mac, UUID... otherServices) {
        // copyOf leaves the extra slots null, and arraycopy then fills them, so A5 always comes
        // first.
        UUID[] services = Arrays.copyOf(new UUID[] {A5}, 1 + otherServices.length);
        System.arraycopy(otherServices, 0, services, 1, otherServices.length);
        return new DeviceStandIn(mac, "Tracker", services).characteristic(A5, A5_NOTIFY).characteristic(A5, A5_WRITE);
    }

    /**
     * Lets the A5 tracker advertise to the running sync and plays its log-in until it is connected.
     * A5 packet (big-endian): serial (2) | length of the rest (2) | AA01 | command | payload | crc
     * (ByteUtils.computeChecksum16 over AA01..payload: low, high, 00, 00).
     */
    static void connectA5(DeviceStandIn tracker, SyncRecorder sync) {
        tracker.advertise(-60);
        await("the notifications", () -> tracker.isConnected() && tracker.isNotifying(A5_NOTIFY));
        // login: serial 0001, length 8, AA01, A0, 01, crc 723C
        tracker.notify(A5_NOTIFY, hex("0001 0008 AA01 A0 01 723C0000"));
        await("the login answer", () -> !tracker.getWrites(A5_WRITE).isEmpty());
        // device info: serial 0002, length 11, AA01, 50, model "A53" and 00, crc A6F1
        tracker.notify(A5_NOTIFY, hex("0002 000B AA01 50 41353300 A6F10000"));
        awaitConnected(sync, tracker);
        // At least three writes: the login answer plus the two frames of the device-info answer.
        await("the device info answer (two frames)", () -> tracker.getWrites(A5_WRITE).size() >= 3);
    }

    /** Stops the sync and waits until the scan thread has ended the scan (Robolectric drops what is queued at the end). */
    static void stopSync() {
        LSBluetoothManager.getInstance().stopDeviceSync();
        // Both the shadow scanner and LSScanController must report the scan stopped.
        await("the scan to stop", () -> !scanning() && !LSScanController.getInstance().isScanning());
    }

    /** What the app's sync listener hears: connect states, device info, data (tracker data with its event code). */
    static class SyncRecorder extends OnSyncingListener {
        /**
         * The lists are copy-on-write because the library's threads add to them while the test
         * reads them.
         */
        final List<LSConnectState> states = new CopyOnWriteArrayList<>();
        final List<IDeviceData> data = new CopyOnWriteArrayList<>();
        final List<Integer> eventCodes = new CopyOnWriteArrayList<>();
        /**
         * Holds only the latest info, read across threads.
         */
        volatile LSDeviceInfo info;

        @Override public void onStateChanged(String mac, LSConnectState state) { states.add(state); }
        @Override public void onDeviceInfoUpdate(LSDeviceInfo device) { info = device; }
        @Override public void onDeviceDataUpdate(String mac, IDeviceData value) { data.add(value); }

        @Override
        public void onActivityTrackerDataUpdate(String mac, int eventCode, ATDeviceData value) {
            eventCodes.add(eventCode);
            data.add(value);
        }

        /** The data of this type, in order. */
        <T> List<T> of(Class<T> type) {
            return data.stream().filter(type::isInstance).map(type::cast).collect(Collectors.toList());
        }
    }

    /** What a setting or file push listener hears, in order: "ok MAC", "fail code", "progress n", "state s/code". */
    static class SettingRecorder extends OnSettingListener {
        final List<String> events = new CopyOnWriteArrayList<>();

        @Override public void onSuccess(String mac) { events.add("ok " + mac); }
        @Override public void onFailure(int errorCode) { events.add("fail " + errorCode); }
        @Override public void onProgressUpdate(String mac, int progress) { events.add("progress " + progress); }
        @Override public void onStateChanged(String mac, int state, int errorCode) { events.add("state " + state + "/" + errorCode); }

        String last() { return events.isEmpty() ? "" : events.get(events.size() - 1); }
    }

    /** What an upgrade listener hears, in order: "n%" for progress, "State code" for a state. */
    static class UpgradeRecorder implements OnUpgradingListener {
        final List<String> events = new CopyOnWriteArrayList<>();

        @Override public void onProgressUpdate(String mac, int progress) { events.add(progress + "%"); }
        @Override public void onStateChanged(String mac, LSUpgradeState state, int errorCode) { events.add(state + " " + errorCode); }

        /** The states only, without the progress. */
        List<String> states() {
            // A state entry ends with its int code, never with '%', so this split is exact.
            return events.stream().filter(e -> !e.endsWith("%")).collect(Collectors.toList());
        }

        /** The progress values only. */
        List<Integer> progress() {
            // For example, "76%" gives 76.
            return events.stream().filter(e -> e.endsWith("%")).map(e -> Integer.valueOf(e.replace("%", ""))).collect(Collectors.toList());
        }
    }
}
