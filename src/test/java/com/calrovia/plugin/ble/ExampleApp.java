package com.calrovia.plugin.ble;

import static com.calrovia.plugin.ble.BleTestSupport.advance;
import static com.calrovia.plugin.ble.BleTestSupport.await;

import com.calrovia.plugin.ble.data.IDeviceData;
import com.calrovia.plugin.ble.data.LSConnectState;
import com.calrovia.plugin.ble.data.LSDeviceInfo;
import com.calrovia.plugin.ble.device.proto.BatteryUuids;
import com.calrovia.plugin.ble.device.proto.BloodPressureUuids;
import com.calrovia.plugin.ble.device.proto.GattUuids;
import com.calrovia.plugin.ble.device.proto.TimeUuids;
import com.calrovia.plugin.ble.stubs.DeviceStandIn;
import com.calrovia.plugin.ble.utils.ByteUtils;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * An app's use of the library, with the device stand-in playing a blood-pressure meter: start,
 * search, pair, then sync a measurement. Run it with `mvn -B test -Dtest=ExampleApp`; it prints
 * what comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    @Test
    public void run() {
        // The device-info manufacturer and the battery level get fixed read values, so any read of
        // them returns "Maker" and 90.
        DeviceStandIn meter = new DeviceStandIn("C0:FF:EE:00:00:01", "BPM", BloodPressureUuids.SERVICE,
                TimeUuids.SERVICE, BatteryUuids.SERVICE, GattUuids.DEVICEINFO_SERVICE_UUID)
                .characteristic(BloodPressureUuids.SERVICE, BloodPressureUuids.MEASUREMENT)
                .characteristic(TimeUuids.SERVICE, TimeUuids.CURRENT_TIME)
                .characteristic(BatteryUuids.SERVICE, BatteryUuids.BATTERY_LEVEL)
                .characteristic(GattUuids.DEVICEINFO_SERVICE_UUID, GattUuids.DEVICEINFO_SERVICE_MANUFACTURER_CHARACTERISTIC_UUID)
                .readValue(GattUuids.DEVICEINFO_SERVICE_MANUFACTURER_CHARACTERISTIC_UUID, "Maker".getBytes())
                .readValue(BatteryUuids.BATTERY_LEVEL, new byte[] {90});
        // Bluetooth is switched on before the manager starts.
        DeviceStandIn.adapter().enable();

        // start
        LSBluetoothManager manager = LSBluetoothManager.getInstance();
        // The status printed next is read right after this call.
        manager.initManager(RuntimeEnvironment.getApplication());
        System.out.println("started: " + manager.getManagerStatus());

        // search
        AtomicReference<LSDeviceInfo> found = new AtomicReference<>();
        manager.searchDevice(new OnSearchingListener() {
            @Override
            public void onSearchResults(LSDeviceInfo device) {
                found.set(device);
            }
        });
        // The meter advertises only after the search has begun, so its advertisement becomes the
        // search result.
        meter.advertise(-50);
        await("a search result", () -> found.get() != null);
        // The search is stopped before pairing, so that scan does not keep running into the later
        // phases.
        manager.stopSearch();
        LSDeviceInfo device = found.get();
        System.out.println("found: " + device.getMacAddress() + " " + device.getDeviceType() + " (" + device.getProtocolType() + ")");

        // pair: the meter takes the phone's time, then the pairing ends
        AtomicReference<Integer> pairState = new AtomicReference<>();
        manager.pairDevice(device, new OnPairingListener() {
            @Override
            public void onStateChanged(LSDeviceInfo info, int state) {
                pairState.set(state);
            }
        });
        // Pairing writes the phone's time to the meter's Current Time characteristic; this waits
        // for that write.
        await("the time write", () -> !meter.getWrites(TimeUuids.CURRENT_TIME).isEmpty());
        // The test clock does not move by itself, so it is advanced here to let the delayed steps
        // that end the pairing run.
        advance(600);
        await("the pairing result", () -> pairState.get() != null);
        System.out.println("paired: state " + pairState.get());

        // sync: the meter sends one measurement
        AtomicReference<IDeviceData> data = new AtomicReference<>();
        // The paired device becomes the only measured device, so the sync looks only for this
        // meter.
        manager.setMeasureDevices(Collections.singletonList(device));
        manager.startDeviceSync(new OnSyncingListener() {
            @Override
            public void onStateChanged(String mac, LSConnectState state) {
                System.out.println("sync: " + mac + " " + state);
            }

            @Override
            public void onDeviceDataUpdate(String mac, IDeviceData value) {
                data.set(value);
            }
        });
        // The meter advertises again so the sync's scan can find it and connect.
        meter.advertise(-50);
        // The measurement is sent only after the library has subscribed to it.
        await("the indications on", () -> meter.isNotifying(BloodPressureUuids.MEASUREMENT));
        // Blood Pressure Measurement: flags 00 (mmHg), systolic 118, diastolic 76, mean 90
        meter.notify(BloodPressureUuids.MEASUREMENT, ByteUtils.hexToBytes("007600" + "4C00" + "5A00"));
        await("the measurement", () -> data.get() != null);
        System.out.println("measured: " + data.get());
        // Sync is stopped at the end because this class has no @After that would do it.
        manager.stopDeviceSync();
    }
}
