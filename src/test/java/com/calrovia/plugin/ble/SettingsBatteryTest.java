package com.calrovia.plugin.ble;

import static com.calrovia.plugin.ble.BleTestSupport.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.calrovia.plugin.ble.data.LSConnectState;
import com.calrovia.plugin.ble.data.LSDeviceInfo;
import com.calrovia.plugin.ble.data.LSDeviceType;
import com.calrovia.plugin.ble.data.LSErrorCode;
import com.calrovia.plugin.ble.data.tracker.ATBatteryInfo;
import com.calrovia.plugin.ble.data.tracker.setting.ATMusicControlSetting;
import com.calrovia.plugin.ble.device.proto.BatteryUuids;
import com.calrovia.plugin.ble.device.proto.GattUuids;
import com.calrovia.plugin.ble.stubs.DeviceStandIn;
import com.calrovia.plugin.ble.utils.ByteUtils;

import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Settings pushed to, and the battery read from, an A5 tracker connected through the data sync.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsBatteryTest {

    private static final UUID A5 = GattUuids.PEDOMETER_SERVICE_UUID_A5;
    private static final UUID NOTIFY = UUID.fromString("0000A501-0000-1000-8000-00805f9b34fb");
    private static final UUID WRITE = GattUuids.PEDOMETER_A5_WRITE_CHARACTERISTIC_UUID;

    /** Result of one setting push. */
    private static class Result extends OnSettingListener {
        final List<String> events = new CopyOnWriteArrayList<>();

        @Override
        public void onSuccess(String mac) {
            events.add("ok " + mac);
        }

        @Override
        public void onFailure(int errorCode) {
            events.add("fail " + errorCode);
        }
    }

    /** A5 tracker connected through the data sync: login and device info answered. */
    private DeviceStandIn connectTracker(LSBluetoothManager manager, String mac) {
        // the tracker serves its battery value (2A19) in its message service, where A5SyncWorker reads it
        DeviceStandIn tracker = new DeviceStandIn(mac, "Tracker", A5, GattUuids.SERVICE_UUID_ANCS)
                .characteristic(A5, NOTIFY).characteristic(A5, WRITE)
                .characteristic(GattUuids.SERVICE_UUID_ANCS, BatteryUuids.BATTERY_LEVEL);
        LSDeviceInfo device = new LSDeviceInfo();
        device.setMacAddress(mac);
        device.setBroadcastID(mac.replace(":", ""));
        device.setProtocolType("A5");
        device.setDeviceType(LSDeviceType.ActivityTracker.toString());
        manager.setMeasureDevices(Collections.singletonList(device));
        manager.startDeviceSync(new OnSyncingListener() {
        });
        await("the sync scan", () -> !shadowOf(DeviceStandIn.adapter().getBluetoothLeScanner()).getActiveScans().isEmpty());
        tracker.advertise(-60);
        await("the notifications", () -> tracker.isConnected() && tracker.isNotifying(NOTIFY));
        // login: serial 0001, length 8, version AA01, cmd A0, 01, crc
        tracker.notify(NOTIFY, ByteUtils.hexStringToBytes("00010008AA01A001723C0000"));
        await("the login answer", () -> !tracker.getWrites(WRITE).isEmpty());
        // device info: serial 0002, length 10, AA01, cmd 50, model "A5" and a zero byte, crc
        tracker.notify(NOTIFY, ByteUtils.hexStringToBytes("0002000AAA0150413500AD660000"));
        await("the connection", () -> manager.checkDeviceConnectState(mac) == LSConnectState.ConnectSuccess);
        tracker.clearWrites();
        return tracker;
    }

    @Test
    public void settingIsWrittenAndTheTrackersAcknowledgementGivesSuccess() {
        LSBluetoothManager manager = BleTestSupport.start();
        String mac = "A1:B2:C3:D4:E5:01";
        DeviceStandIn tracker = connectTracker(manager, mac);
        Result result = new Result();
        manager.pushSyncSetting(mac, new ATMusicControlSetting(true), result);
        await("the setting result", () -> !result.events.isEmpty());
        // serial 8000, length 11, AA01, cmd FB, 1 item, code 34 (music control), length 1, on, crc
        assertArrayEquals(ByteUtils.hexStringToBytes("8000000BAA01FB0122010184EC0000"), tracker.getWrites(WRITE).get(0));
        assertEquals(List.of("ok " + mac), result.events);
    }

    @Test
    public void anUnansweredSettingTimesOutAndOneForAnUnconnectedDeviceFailsAtOnce() {
        LSBluetoothManager manager = BleTestSupport.start();
        Result offline = new Result();
        manager.pushSyncSetting("A1:B2:C3:D4:E5:09", new ATMusicControlSetting(true), offline);
        assertEquals(List.of("fail " + LSErrorCode.DeviceNotConnected.getCode()), offline.events);

        String mac = "A1:B2:C3:D4:E5:02";
        DeviceStandIn tracker = connectTracker(manager, mac);
        tracker.setAnswerWrites(false); // records the setting's write but never acknowledges it
        Result result = new Result();
        manager.pushSyncSetting(mac, new ATMusicControlSetting(true), result);
        await("the setting write", () -> !tracker.getWrites(WRITE).isEmpty());
        BleTestSupport.advance(29_000);
        BleTestSupport.advance(0); // runs what was due at 29 s: not yet the time-out (30 s)
        assertEquals(List.of(), result.events);
        BleTestSupport.advance(2_000);
        await("the time-out", () -> !result.events.isEmpty());
        assertEquals(List.of("fail " + LSErrorCode.SettingTimeout.getCode()), result.events);
    }

    @Test
    public void batteryReadReachesTheListenerAndAFailedReadGivesTheDefault() {
        LSBluetoothManager manager = BleTestSupport.start();
        String mac = "A1:B2:C3:D4:E5:03";
        DeviceStandIn tracker = connectTracker(manager, mac);
        // flag 02 (level given by the device), level 85, voltage byte B4
        tracker.readValue(BatteryUuids.BATTERY_LEVEL, ByteUtils.hexStringToBytes("0255B4"));
        List<String> batteries = new CopyOnWriteArrayList<>();
        OnReadingListener listener = new OnReadingListener() {
            @Override
            public void onDeviceBatteryInfoUpdate(String m, ATBatteryInfo info) {
                batteries.add(m + " " + info.getBattery() + " " + info.getFlag());
            }
        };
        manager.readDeviceBattery(mac, listener);
        await("the battery", () -> !batteries.isEmpty());
        assertEquals(List.of(mac + " 85 2"), batteries);
        manager.readDeviceBattery("A1:B2:C3:D4:E5:09", listener);
        assertEquals(List.of(mac + " 85 2", "A1:B2:C3:D4:E5:09 0 0"), batteries);
    }
}
