/*
 * Maps GATT service UUIDs to device handler classes in four registration kinds (default, pair,
 * burn code and upgrade), so one service can use a different class in each connection mode and one
 * class can serve several services. register() only fills the factory's tables and builds nothing
 * itself. Two different classes are both named WeightScaleProtocol (packages a6 and handshake), so
 * each use spells out the full package. Apart from the ordering rule already noted beside the last
 * entries, each line is independent of the others.
 */
package com.calrovia.plugin.ble.device.logic;

import com.calrovia.plugin.ble.device.proto.BloodPressureUuids;
import com.calrovia.plugin.ble.device.proto.GattUuids;
import com.calrovia.plugin.ble.device.proto.a6.ScaleA6Protocol;
import com.calrovia.plugin.ble.device.proto.bgm.BloodGlucoseProtocol;
import com.calrovia.plugin.ble.device.proto.blufi.BlufiConfigWorker;
import com.calrovia.plugin.ble.device.proto.bpm.BpmProtocol;
import com.calrovia.plugin.ble.device.proto.bpm.TimeSyncProtocol;
import com.calrovia.plugin.ble.device.proto.cavo.CavoSyncProtocol;
import com.calrovia.plugin.ble.device.proto.cavo.CavoSyncWorker;
import com.calrovia.plugin.ble.device.proto.cavo.OtaProtocol;
import com.calrovia.plugin.ble.device.proto.crypto.HWScaleProtocol;
import com.calrovia.plugin.ble.device.proto.ecg.EcgProtocol;
import com.calrovia.plugin.ble.device.proto.handshake.PairingDevice;
import com.calrovia.plugin.ble.device.proto.ota.ApolloDeviceProtocol;
import com.calrovia.plugin.ble.device.proto.ota2.FirmwareUpgradeDevice;
import com.calrovia.plugin.ble.device.proto.sync.A5DeviceProtocol;
import com.calrovia.plugin.ble.device.proto.sync.A5PairWorker;
import com.calrovia.plugin.ble.device.proto.sync.A5SyncWorker;
import com.calrovia.plugin.ble.link.gatt.GattHandlerFactory;

/**
 * The device handler classes of each service, per connection mode, registered with the factory
 * that builds one per connection.
 */
public final class DeviceHandlers {

    /**
     * Registers the device handler classes by service UUID, per connection mode; the factory builds
     * one per connection when the device's services are discovered. Runs once at start.
     */
    public static void register() {
        // The A5 pedometer service is the only one given all three of default, pair and burn-code
        // handlers, each a separate class: A5SyncWorker, A5PairWorker and A5DeviceProtocol.
        GattHandlerFactory.registerDefaultHandler(GattUuids.PEDOMETER_SERVICE_UUID_A5, A5SyncWorker.class);
        GattHandlerFactory.registerPairHandler(GattUuids.PEDOMETER_SERVICE_UUID_A5, A5PairWorker.class);
        GattHandlerFactory.registerBurnCodeHandler(GattUuids.PEDOMETER_SERVICE_UUID_A5, A5DeviceProtocol.class);
        // The A6 and GG scale services share the a6 WeightScaleProtocol as their default handler,
        // while only A6 gets a pair handler (ScaleA6Protocol).
        GattHandlerFactory.registerDefaultHandler(GattUuids.SERVICE_UUID_SCALE_A6, com.calrovia.plugin.ble.device.proto.a6.WeightScaleProtocol.class);
        GattHandlerFactory.registerDefaultHandler(GattUuids.SERVICE_UUID_SCALE_GG, com.calrovia.plugin.ble.device.proto.a6.WeightScaleProtocol.class);
        GattHandlerFactory.registerPairHandler(GattUuids.SERVICE_UUID_SCALE_A6, ScaleA6Protocol.class);
        // The generic DFU service upgrades through the same a6 WeightScaleProtocol class that
        // handles the A6 and GG scales by default.
        GattHandlerFactory.registerUpgradeHandler(GattUuids.DEVICE_DFU_SERVICE_UUID, com.calrovia.plugin.ble.device.proto.a6.WeightScaleProtocol.class);
        GattHandlerFactory.registerDefaultHandler(GattUuids.SERVICE_UUID_M6_ALERT, CavoSyncWorker.class);
        GattHandlerFactory.registerPairHandler(GattUuids.SERVICE_UUID_M6_ALERT, CavoSyncProtocol.class);
        // Both the M6 DFU and M6 OTA services upgrade through OtaProtocol, and CavoSyncWorker and
        // CavoSyncProtocol cover the M6 alert service's default and pair modes.
        GattHandlerFactory.registerUpgradeHandler(GattUuids.SERVICE_UUID_M6_DFU, OtaProtocol.class);
        GattHandlerFactory.registerUpgradeHandler(GattUuids.SERVICE_UUID_M6_OTA, OtaProtocol.class);
        // A3 scale and A2 pedometer share the handshake package's WeightScaleProtocol by default
        // and PairingDevice for pairing.
        GattHandlerFactory.registerDefaultHandler(GattUuids.SERVICE_UUID_A3_SCALE, com.calrovia.plugin.ble.device.proto.handshake.WeightScaleProtocol.class);
        GattHandlerFactory.registerDefaultHandler(GattUuids.SERVICE_UUID_A2_PEDOMETER, com.calrovia.plugin.ble.device.proto.handshake.WeightScaleProtocol.class);
        GattHandlerFactory.registerPairHandler(GattUuids.SERVICE_UUID_A3_SCALE, PairingDevice.class);
        GattHandlerFactory.registerPairHandler(GattUuids.SERVICE_UUID_A2_PEDOMETER, PairingDevice.class);
        // Blood pressure syncs through BpmProtocol, and its pair mode uses TimeSyncProtocol.
        GattHandlerFactory.registerDefaultHandler(BloodPressureUuids.SERVICE, BpmProtocol.class);
        GattHandlerFactory.registerPairHandler(BloodPressureUuids.SERVICE, TimeSyncProtocol.class);
        // ApolloDeviceProtocol is registered twice: here as the default handler of the test
        // service, and below as the upgrade handler of the Apollo DFU service.
        GattHandlerFactory.registerDefaultHandler(GattUuids.SERVICE_UUID_TEST, ApolloDeviceProtocol.class);
        GattHandlerFactory.registerDefaultHandler(GattUuids.SERVICE_UUID_BLOOD_GLUCOSE_METER, BloodGlucoseProtocol.class);
        GattHandlerFactory.registerDefaultHandler(GattUuids.SERVICE_UUID_BLUFI, BlufiConfigWorker.class);
        GattHandlerFactory.registerDefaultHandler(GattUuids.SERVICE_UUID_ECG, EcgProtocol.class);
        GattHandlerFactory.registerDefaultHandler(GattUuids.SERVICE_UUID_HW_SCALE, HWScaleProtocol.class);
        // A700 last: GattService takes the first registered service a device serves as its main one, so a
        // device's own service (FF10, FFA0, ...) wins over the DFU service it also serves
        GattHandlerFactory.registerUpgradeHandler(GattUuids.APOLLO_DEVICE_DFU_SERVICE_UUID, ApolloDeviceProtocol.class);
        // The same Apollo DFU service maps to FirmwareUpgradeDevice in default mode and to
        // ApolloDeviceProtocol in upgrade mode, so the mode requested for a connection picks the
        // class.
        GattHandlerFactory.registerDefaultHandler(GattUuids.APOLLO_DEVICE_DFU_SERVICE_UUID, FirmwareUpgradeDevice.class);
    }
    
}
