/*
 * Stand-in for a Bluetooth LE health device (tracker, scale, meter), for the tests and the example only:
 * no real peripheral can be had here. It plays the device through Robolectric's Bluetooth shadows: it shows up
 * in an LE scan, serves its GATT services when the library connects, records every characteristic write, answers
 * reads with the values it is given, and sends the notification bytes that its caller hands it. As on a phone, every
 * callback reaches the library on one radio thread, after the call that caused it has returned. It decodes and
 * computes nothing of the devices' protocols: all bytes come from the caller.
 */
package com.calrovia.plugin.ble.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.util.ReflectionHelpers;

public class DeviceStandIn {

    public static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final int PROPERTIES = BluetoothGattCharacteristic.PROPERTY_READ
            | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
            | BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE;

    /** One write of the library to a characteristic. */
    public static class Write {
        public final UUID characteristic;
        public final byte[] value;

        Write(UUID characteristic, byte[] value) {
            this.characteristic = characteristic;
            this.value = value;
        }
    }

    private final String name;
    private final BluetoothDevice device;
    private final Map<UUID, BluetoothGattService> services = new LinkedHashMap<>();
    private final List<Write> writes = new CopyOnWriteArrayList<>();
    private volatile BluetoothGatt gatt;
    private volatile BluetoothGattCallback library;
    private volatile boolean acceptConnections = true;
    private volatile boolean answerWrites = true;
    private volatile int mtu;
    private volatile ScanResult advertised;
    private final Handler radio;

    /** A device with this address and advertised name, serving the given primary services. */
    public DeviceStandIn(String mac, String name, UUID... serviceUuids) {
        this.name = name;
        this.device = adapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        for (UUID uuid : serviceUuids) {
            services.put(uuid, new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY));
        }
        shadowOf(device).setGattConnectionInterceptor(this::onNewConnection);
        HandlerThread thread = new HandlerThread("radio " + mac);
        thread.start();
        radio = new Handler(thread.getLooper());
    }

    public static BluetoothAdapter adapter() {
        Context context = RuntimeEnvironment.getApplication();
        return ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /** Adds a characteristic (read, write, notify) with its client configuration descriptor to a service. */
    public DeviceStandIn characteristic(UUID service, UUID characteristic) {
        return characteristic(service, characteristic, PROPERTIES);
    }

    /**
     * Adds a characteristic with these properties (BluetoothGattCharacteristic.PROPERTY_...) to a service, with a
     * client configuration descriptor when it notifies or indicates; a readable one answers a read with an empty value
     * until it is given one.
     */
    public DeviceStandIn characteristic(UUID service, UUID characteristic, int properties) {
        BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(characteristic, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((properties & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0) {
            ch.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        if ((properties & BluetoothGattCharacteristic.PROPERTY_READ) != 0) {
            ch.setValue(new byte[0]);
        }
        services.get(service).addCharacteristic(ch);
        return this;
    }

    /** The value a read of this characteristic returns. */
    public DeviceStandIn readValue(UUID characteristic, byte[] value) {
        find(characteristic).setValue(value);
        return this;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public String getMac() {
        return device.getAddress();
    }

    /** Whether the device answers a connection (an absent device does not). */
    public void setAcceptConnections(boolean accept) {
        this.acceptConnections = accept;
    }

    /** Whether the device acknowledges the writes it receives (a silent device records them only). */
    public void setAnswerWrites(boolean answer) {
        this.answerWrites = answer;
    }

    /** Shows the device in the running LE scans, and in the ones started later, with its name and services. */
    public void advertise(int rssi) {
        byte[] record = scanRecord();
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record), rssi,
                SystemClock.elapsedRealtimeNanos());
        if (adapter().getBluetoothLeScanner() != null) {
            ShadowBluetoothLeScanner scanner = shadowOf(adapter().getBluetoothLeScanner());
            stopAdvertising();
            scanner.addScanResult(result);
            advertised = result;
            for (ShadowBluetoothLeScanner.ScanParams scan : scanner.getActiveScans()) {
                List<ScanFilter> filters = scan.scanFilters();
                if (scan.scanCallback() != null && (filters == null || filters.isEmpty()
                        || filters.stream().anyMatch(filter -> filter.matches(result)))) {
                    scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                }
            }
        }
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter()).getLeScanCallbacks()) {
            callback.onLeScan(device, rssi, record);
        }
    }

    /** The device no longer shows up in the LE scans started from now on (it went away, or under another address). */
    public void stopAdvertising() {
        ScanResult result = advertised;
        if (result != null && adapter().getBluetoothLeScanner() != null) {
            ShadowBluetoothLeScanner scanner = shadowOf(adapter().getBluetoothLeScanner());
            ReflectionHelpers.<java.util.Set<ScanResult>>getField(scanner, "scanResults").remove(result);
            advertised = null;
        }
    }

    /** The device sends these bytes as a notification of the characteristic. */
    public void notify(UUID characteristic, byte[] value) {
        // The bytes are delivered whether or not the library has switched notifications on for
        // this characteristic; a phone hands a notification on only for a characteristic enabled
        // with setCharacteristicNotification.
        BluetoothGattCharacteristic ch = find(characteristic);
        BluetoothGatt current = gatt;
        if (current != null) {
            radio.post(() -> {
                ch.setValue(value);
                library.onCharacteristicChanged(current, ch, value);
            });
        }
    }

    /** The device drops the link. */
    public void disconnect() {
        BluetoothGatt current = gatt;
        if (current != null) {
            shadowOf(current).notifyDisconnection(getMac());
        }
    }

    public boolean isConnected() {
        BluetoothGatt current = gatt;
        return current != null && shadowOf(current).isConnected();
    }

    /** Every write of the library, in order. */
    public List<Write> getWrites() {
        return new ArrayList<>(writes);
    }

    /** The writes to one characteristic, in order. */
    public List<byte[]> getWrites(UUID characteristic) {
        List<byte[]> values = new ArrayList<>();
        for (Write write : writes) {
            if (write.characteristic.equals(characteristic)) {
                values.add(write.value);
            }
        }
        return values;
    }

    /** The MTU last agreed with the library (0 before any), set once the library has handled it. */
    public int getMtu() {
        return mtu;
    }

    /** Whether the library has last switched notifications or indications of this characteristic on. */
    public boolean isNotifying(UUID characteristic) {
        byte[] value = find(characteristic).getDescriptor(CLIENT_CONFIG).getValue();
        return value != null && value.length > 0 && value[0] != 0;
    }

    public void clearWrites() {
        writes.clear();
    }

    private BluetoothGattCharacteristic find(UUID characteristic) {
        for (BluetoothGattService service : services.values()) {
            BluetoothGattCharacteristic ch = service.getCharacteristic(characteristic);
            if (ch != null) {
                return ch;
            }
        }
        throw new IllegalArgumentException("no characteristic " + characteristic);
    }

    private void onNewConnection(BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        for (BluetoothGattService service : services.values()) {
            shadow.addDiscoverableService(service);
            for (BluetoothGattCharacteristic ch : service.getCharacteristics()) {
                shadow.allowCharacteristicNotification(ch);
            }
        }
        library = shadow.getGattCallback();
        shadow.setGattCallback(new Recorder(library));
        gatt = newGatt;
        if (acceptConnections) {
            radio.post(() -> shadow.notifyConnection(getMac()));
        }
    }

    /**
     * Each service goes in as a full 128-bit UUID, and nothing caps the record's length. One
     * service plus the ten-letter name "WiFi-Scale" already makes 3 + 18 + 12 = 33 bytes, while a
     * legacy advertisement holds at most 31.
     */
    private byte[] scanRecord() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(2);
        out.write(ScanRecord.DATA_TYPE_FLAGS);
        out.write(0x06);
        for (UUID uuid : services.keySet()) {
            ByteBuffer buffer = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
            buffer.putLong(uuid.getLeastSignificantBits()).putLong(uuid.getMostSignificantBits());
            out.write(17);
            out.write(ScanRecord.DATA_TYPE_SERVICE_UUIDS_128_BIT_COMPLETE);
            out.write(buffer.array(), 0, 16);
        }
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        out.write(nameBytes.length + 1);
        out.write(ScanRecord.DATA_TYPE_LOCAL_NAME_COMPLETE);
        out.write(nameBytes, 0, nameBytes.length);
        return out.toByteArray();
    }

    /** Records the writes and hands every callback on to the library's callback, on the radio thread. */
    private class Recorder extends BluetoothGattCallback {
        private final BluetoothGattCallback target;

        Recorder(BluetoothGattCallback target) {
            this.target = target;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            radio.post(() -> target.onConnectionStateChange(g, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            radio.post(() -> target.onServicesDiscovered(g, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic ch, byte[] value, int status) {
            radio.post(() -> target.onCharacteristicRead(g, ch, value, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
            radio.post(() -> target.onCharacteristicRead(g, ch, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
            byte[] value = ch.getValue();
            if (answerWrites) {   // the answer is on its way before the test sees the write and plays the device's reply
                radio.post(() -> target.onCharacteristicWrite(g, ch, status));
            }
            writes.add(new Write(ch.getUuid(), value == null ? new byte[0] : value.clone()));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic ch, byte[] value) {
            radio.post(() -> target.onCharacteristicChanged(g, ch, value));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic ch) {
            radio.post(() -> target.onCharacteristicChanged(g, ch));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            radio.post(() -> target.onDescriptorWrite(g, descriptor, status));
        }

        @Override
        public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status, byte[] value) {
            radio.post(() -> target.onDescriptorRead(g, descriptor, status, value));
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            radio.post(() -> {
                target.onMtuChanged(g, mtu, status);
                DeviceStandIn.this.mtu = mtu;
            });
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            radio.post(() -> target.onReadRemoteRssi(g, rssi, status));
        }
    }
}
