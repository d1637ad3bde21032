package com.calrovia.plugin.ble;

import static com.calrovia.plugin.ble.BleTestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothGattCharacteristic;

import com.calrovia.plugin.ble.data.LSErrorCode;
import com.calrovia.plugin.ble.data.tracker.ATBatteryInfo;
import com.calrovia.plugin.ble.data.tracker.ATImageInfo;
import com.calrovia.plugin.ble.data.tracker.setting.ATMusicControlSetting;
import com.calrovia.plugin.ble.device.proto.BatteryUuids;
import com.calrovia.plugin.ble.device.proto.GattUuids;
import com.calrovia.plugin.ble.stubs.DeviceStandIn;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Settings pushed to, and the battery read from, an A5 tracker connected through the data sync.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsBatteryTest {

    /** An A5 tracker connected through the data sync; its battery value (2A19) is in its message service, where A5SyncWorker reads it. */
    private static DeviceStandIn connectTracker(String mac) {
        // The battery characteristic is added to the ANCS service, not to a battery service,
        // because that is where the worker reads it.
        DeviceStandIn tracker = a5Tracker(mac, GattUuids.SERVICE_UUID_ANCS)
                .characteristic(GattUuids.SERVICE_UUID_ANCS, BatteryUuids.BATTERY_LEVEL);
        connectA5(tracker, startSync(measured(mac, "A5")));
        // Clears the login frames, so the first A5_WRITE afterwards is the frame the test pushes.
        tracker.clearWrites();
        return tracker;
    }

    @Test
    public void settingIsWrittenAndTheTrackersAcknowledgementGivesSuccess() {
        LSBluetoothManager manager = BleTestSupport.start();
        String mac = "A1:B2:C3:D4:E5:01";
        DeviceStandIn tracker = connectTracker(mac);
        SettingRecorder result = new SettingRecorder();
        manager.pushSyncSetting(mac, new ATMusicControlSetting(true), result);
        await("the setting result", () -> !result.events.isEmpty());
        // serial 8000, length 11, AA01, cmd FB, 1 item, code 34 (music control), length 1, on, crc
        assertArrayEquals(hex("8000000BAA01FB0122010184EC0000"), tracker.getWrites(A5_WRITE).get(0));
        assertEquals(List.of("ok " + mac), result.events);
    }

    @Test
    public void anUnansweredSettingTimesOutAndOneForAnUnconnectedDeviceFailsAtOnce() {
        LSBluetoothManager manager = BleTestSupport.start();
        SettingRecorder offline = new SettingRecorder();
        manager.pushSyncSetting("A1:B2:C3:D4:E5:09", new ATMusicControlSetting(true), offline);
        // There is no await here, so the DeviceNotConnected failure must reach the recorder before
        // pushSyncSetting returns.
        assertEquals(List.of("fail " + LSErrorCode.DeviceNotConnected.getCode()), offline.events);

        String mac = "A1:B2:C3:D4:E5:02";
        DeviceStandIn tracker = connectTracker(mac);
        tracker.setAnswerWrites(false); // records the setting's write but never acknowledges it
        SettingRecorder result = new SettingRecorder();
        manager.pushSyncSetting(mac, new ATMusicControlSetting(true), result);
        // The test waits for the write first, so the clock moves on only after the setting is
        // sent.
        await("the setting write", () -> !tracker.getWrites(A5_WRITE).isEmpty());
        advance(29_000);
        advance(0); // runs what was due at 29 s: not yet the time-out (30 s)
        assertEquals(List.of(), result.events);
        // 29 000 + 2 000 = 31 000 ms puts the clock past the 30 s time-out, so only now may
        // SettingTimeout arrive.
        advance(2_000);
        await("the time-out", () -> !result.events.isEmpty());
        assertEquals(List.of("fail " + LSErrorCode.SettingTimeout.getCode()), result.events);
    }

    @Test
    public void batteryReadReachesTheListenerAndAFailedReadGivesTheDefault() {
        LSBluetoothManager manager = BleTestSupport.start();
        String mac = "A1:B2:C3:D4:E5:03";
        DeviceStandIn tracker = connectTracker(mac);
        // flag 02 (level given by the device), level 85, voltage byte B4
        tracker.readValue(BatteryUuids.BATTERY_LEVEL, hex("0255B4"));
        List<String> batteries = new CopyOnWriteArrayList<>();
        OnReadingListener listener = new OnReadingListener() {
            @Override
            public void onDeviceBatteryInfoUpdate(String m, ATBatteryInfo info) {
                batteries.add(m + " " + info.getBattery() + " " + info.getFlag());
            }
        };
        manager.readDeviceBattery(mac, listener);
        await("the battery", () -> !batteries.isEmpty());
        // The level comes through as 85 (0x55) and the flag as 2, the first byte.
        assertEquals(List.of(mac + " 85 2"), batteries);
        manager.readDeviceBattery("A1:B2:C3:D4:E5:09", listener);
        // A MAC that was never connected gets the default ATBatteryInfo (0 and 0) on the spot;
        // there is no await between the call and the check.
        assertEquals(List.of(mac + " 85 2", "A1:B2:C3:D4:E5:09 0 0"), batteries);
    }

    @Test
    public void imageInfoReachesTheListenerAndATrackerWithoutItGivesTheDefault() {
        LSBluetoothManager manager = BleTestSupport.start();
        String plain = "A1:B2:C3:D4:E5:04";
        String mac = "A1:B2:C3:D4:E5:05";
        // Only this tracker has the readable image characteristic; the plain one lacks it.
        DeviceStandIn tracker = a5Tracker(mac, GattUuids.SERVICE_UUID_ANCS).characteristic(GattUuids.SERVICE_UUID_ANCS,
                GattUuids.CHARACTERISTIC_UUID_ANCS_IMAGE_READ, BluetoothGattCharacteristic.PROPERTY_READ);
        tracker.readValue(GattUuids.CHARACTERISTIC_UUID_ANCS_IMAGE_READ, hex("0168 01C2")); // 360 x 450
        // Both MACs are measured in one sync, so both trackers are connected before either read.
        SyncRecorder sync = startSync(measured(plain, "A5"), measured(mac, "A5"));
        connectA5(a5Tracker(plain, GattUuids.SERVICE_UUID_ANCS), sync);
        connectA5(tracker, sync);
        List<String> images = new CopyOnWriteArrayList<>();
        OnReadingListener listener = new OnReadingListener() {
            @Override
            public void onDeviceImageInfoUpdate(String m, ATImageInfo info) {
                images.add(m + " " + info.getWidth() + "x" + info.getHeight());
            }
        };
        manager.readDeviceImageInfo(plain, listener);
        await("the default info", () -> images.size() == 1);
        // The second read starts only after the first answer arrives, so the order in the list is
        // fixed.
        manager.readDeviceImageInfo(mac, listener);
        await("the image info", () -> images.size() == 2);
        assertEquals(List.of(plain + " 0x0", mac + " 360x450"), images);
    }
}
