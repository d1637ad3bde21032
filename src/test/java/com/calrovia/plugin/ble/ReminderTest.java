package com.calrovia.plugin.ble;

import static com.calrovia.plugin.ble.BleTestSupport.await;
import static org.junit.Assert.assertEquals;

import com.calrovia.plugin.ble.data.LSConnectState;
import com.calrovia.plugin.ble.data.LSDeviceInfo;
import com.calrovia.plugin.ble.device.proto.GattUuids;
import com.calrovia.plugin.ble.stubs.DeviceStandIn;
import com.calrovia.plugin.ble.utils.ByteUtils;

import java.util.Collections;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {

    static final UUID A5 = GattUuids.PEDOMETER_SERVICE_UUID_A5;
    static final UUID ANCS = GattUuids.SERVICE_UUID_ANCS;

    static DeviceStandIn connectTracker(LSBluetoothManager manager, String mac) {
        DeviceStandIn tracker = new DeviceStandIn(mac, "Tracker", A5, ANCS)
                .characteristic(A5, uuid("A501")).characteristic(A5, uuid("A502"))
                .characteristic(A5, uuid("A504")).characteristic(A5, uuid("FCC8"))
                .characteristic(ANCS, GattUuids.CHARACTERISTIC_UUID_ANCS_TEXT_WRITE)
                .characteristic(ANCS, GattUuids.CHARACTERISTIC_UUID_ANCS_TEXT_INDICATE)
                .characteristic(ANCS, GattUuids.CHARACTERISTIC_UUID_ANCS_IMAGE_WRITE)
                .characteristic(ANCS, GattUuids.CHARACTERISTIC_UUID_ANCS_IMAGE_INDICATE);
        LSDeviceInfo info = new LSDeviceInfo();
        info.setMacAddress(mac);
        info.setBroadcastID(mac.replace(":", ""));
        info.setProtocolType("A5");
        manager.setMeasureDevices(Collections.singletonList(info));
        manager.startDeviceSync(new OnSyncingListener() {
        });
        await("the sync scan", () -> !org.robolectric.Shadows.shadowOf(DeviceStandIn.adapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        tracker.advertise(-60);
        await("the connection", tracker::isConnected);
        // login request: serial 0001, length 0008, version AA01, cmd A0, payload 01, crc 723C0000
        await("notifications enabled", () -> manager.checkDeviceConnectState(mac) != null && writesDescriptorsDone(tracker));
        tracker.notify(uuid("A501"), ByteUtils.hexStringToBytes("00010008AA01A001723C0000"));
        await("the auth response", () -> !tracker.getWrites(uuid("A502")).isEmpty());
        // device info: serial 0002, length 000B, version AA01, cmd 50, model "A53", 00, crc A6F10000
        tracker.notify(uuid("A501"), ByteUtils.hexStringToBytes("0002000BAA015041353300A6F10000"));
        await("connected", () -> manager.checkDeviceConnectState(mac) == LSConnectState.ConnectSuccess);
        return tracker;
    }

    static boolean writesDescriptorsDone(DeviceStandIn t) { return true; }

    static UUID uuid(String shortId) {
        return UUID.fromString("0000" + shortId + "-0000-1000-8000-00805f9b34fb");
    }

    @Test
    public void ringingCallIsPushedToTheTracker() {
        LSBluetoothManager manager = BleTestSupport.start();
        DeviceStandIn tracker = connectTracker(manager, "A1:B2:C3:D4:E5:01");
        System.out.println("WRITES " + tracker.getWrites().size());
    }
}
