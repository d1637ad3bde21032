/*
 * Singleton wrapper around the default BluetoothAdapter. Each plugin scan callback is mapped to
 * the system ScanCallback made for it, so that stopScan can hand the same object back to the
 * scanner. connect records each gatt it opens, keyed by device address, and closeGatt removes it;
 * refresh works over that set. The context for system-service look-ups comes from the last worker
 * passed to connect, or else from LogManager.
 */
package com.calrovia.plugin.ble.link;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.ParcelUuid;

import com.calrovia.plugin.ble.data.other.BleScanResults;
import com.calrovia.plugin.ble.link.event.LogManager;
import com.calrovia.plugin.ble.link.event.LogType;
import com.calrovia.plugin.ble.link.event.Logger;
import com.calrovia.plugin.ble.link.gatt.GattConnectionWorker;
import com.calrovia.plugin.ble.link.gatt.GattManager;
import com.calrovia.plugin.ble.utils.ByteUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The one wrapper round the system BluetoothAdapter: state, LE scan, device look-ups and the gatt
 * calls of a connection.
 */
@SuppressLint("MissingPermission")
public class BluetoothController {

    private static BluetoothController instance;

    private Context context;
    /**
     * startScan adds an entry only after the system scan has started; stopScan and onScanFailed
     * remove it.
     */
    private final Map<BleScanCallback, ScanCallback> scanCallbacks = new ConcurrentHashMap<BleScanCallback, ScanCallback>();
    /**
     * Entries are added in connect and removed in closeGatt; disconnect leaves them in place.
     */
    private final Map<String, BluetoothGatt> openGatts = new ConcurrentHashMap<String, BluetoothGatt>();

    public static synchronized BluetoothController getInstance() {
        if (instance == null) {
            instance = new BluetoothController();
        }
        return instance;
    }

    private BluetoothController() {
    }

    private BluetoothAdapter getAdapter() {
        // Not stored, so adapter state is read fresh on every call.
        return BluetoothAdapter.getDefaultAdapter();
    }

    private Context getContext() {
        // Null until connect has seen a worker with a context.
        if (context != null) {
            return context;
        }
        return LogManager.getInstance().getContext();
    }

    public boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = getAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /**
     * isEnabled, isAvailable and isBluetoothAvailable all return exactly what isBluetoothEnabled
     * returns.
     */
    public boolean isEnabled() {
        return isBluetoothEnabled();
    }

    public boolean isAvailable() {
        return isBluetoothEnabled();
    }

    public boolean isBluetoothAvailable() {
        return isBluetoothEnabled();
    }

    // ------------------------------------------------------------
    // LE scan
    // ------------------------------------------------------------

    /**
     * Starts an LE scan whose hits go to the callback as BleScanResults; false when Bluetooth is
     * off or has no LE scanner.
     */
    public synchronized boolean startScan(final BleScanCallback callback) {
        if (callback == null || !isBluetoothEnabled()) {
            return false;
        }
        // The adapter is not null here, because isBluetoothEnabled has just checked it.
        BluetoothLeScanner scanner = getAdapter().getBluetoothLeScanner();
        if (scanner == null) {
            return false;
        }
        // Stops any scan this callback already owns, so a second start replaces the first instead
        // of running beside it.
        stopScan(callback);
        ScanCallback scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                callback.onScanResults(toScanResults(result));
            }

            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                // Batch hits are handed on one at a time, in the same form as single hits.
                for (ScanResult result : results) {
                    callback.onScanResults(toScanResults(result));
                }
            }

            @Override
            public void onScanFailed(int errorCode) {
                log("#ScanFailed=" + errorCode, LogType.Stop_Scan);
                // The system scan has already ended, so the mapping is dropped and a later
                // stopScan does nothing.
                scanCallbacks.remove(callback);
                callback.onScanFinished();
            }
        };
        try {
            // No filters are passed, so every advertiser is reported, in the low-latency scan
            // mode.
            ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
            scanner.startScan(null, settings, scanCallback);
        } catch (Exception e) {
            log("failed to start scan," + e, LogType.Start_Scan);
            return false;
        }
        scanCallbacks.put(callback, scanCallback);
        log("#StartScan", LogType.Start_Scan);
        return true;
    }

    public synchronized void stopScan(BleScanCallback callback) {
        // The mapping is removed before the checks below, so it is dropped even when Bluetooth is
        // off and the system stop is never called.
        ScanCallback scanCallback = callback != null ? scanCallbacks.remove(callback) : null;
        if (scanCallback == null || !isBluetoothEnabled() || getAdapter().getBluetoothLeScanner() == null) {
            return;
        }
        try {
            getAdapter().getBluetoothLeScanner().stopScan(scanCallback);
            log("#StopScan", LogType.Stop_Scan);
        } catch (Exception e) {
            log("failed to stop scan," + e, LogType.Stop_Scan);
        }
    }

    private BleScanResults toScanResults(ScanResult result) {
        BluetoothDevice device = result.getDevice();
        BleScanResults scanResults = new BleScanResults();
        scanResults.setDevice(device);
        scanResults.setAddress(device.getAddress());
        String name = device.getName();
        List<UUID> uuids = new ArrayList<UUID>();
        // The advertised name in the scan record wins over the device's cached name; the UUID list
        // is empty when nothing is advertised.
        if (result.getScanRecord() != null) {
            if (result.getScanRecord().getDeviceName() != null) {
                name = result.getScanRecord().getDeviceName();
            }
            if (result.getScanRecord().getServiceUuids() != null) {
                for (ParcelUuid uuid : result.getScanRecord().getServiceUuids()) {
                    uuids.add(uuid.getUuid());
                }
            }
        }
        scanResults.setName(name);
        scanResults.setServiceUuids(uuids);
        return scanResults;
    }

    // ------------------------------------------------------------
    // device look-ups
    // ------------------------------------------------------------

    /**
     * The device with this MAC that the system already holds a gatt connection to, or null.
     */
    public BluetoothDevice getCachedDevice(String mac) {
        for (BluetoothDevice device : getConnectedDevices()) {
            // Both sides are compared in normalised form, so "aabbccddeeff" and
            // "AA:BB:CC:DD:EE:FF" can match as long as formatMacAddress yields the colon form. A
            // null mac matches nothing.
            if (device.getAddress() != null && device.getAddress().equalsIgnoreCase(toAddress(mac))) {
                return device;
            }
        }
        return null;
    }

    public BluetoothDevice getBondedDevice(String mac) {
        for (BluetoothDevice device : getBondedDevices()) {
            if (device.getAddress() != null && device.getAddress().equalsIgnoreCase(toAddress(mac))) {
                return device;
            }
        }
        return null;
    }

    public BluetoothDevice getRemoteDevice(String mac) {
        BluetoothAdapter adapter = getAdapter();
        String address = toAddress(mac);
        // The system accepts only upper-case, colon-separated addresses, which is why toAddress
        // upper-cases first.
        if (adapter == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            return null;
        }
        return adapter.getRemoteDevice(address);
    }

    /**
     * Never returns null: without a context, with Bluetooth off, or when the look-up throws, the
     * result is an empty list.
     */
    public List<BluetoothDevice> getConnectedDevices() {
        Context ctx = getContext();
        try {
            if (ctx != null && isBluetoothEnabled()) {
                BluetoothManager manager = (BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE);
                if (manager != null) {
                    return manager.getConnectedDevices(BluetoothProfile.GATT);
                }
            }
        } catch (Exception e) {
            log("failed to get connected devices," + e, LogType.Check_Connected);
        }
        return new ArrayList<BluetoothDevice>();
    }

    /**
     * Returns an empty set under the same conditions, never null.
     */
    public Set<BluetoothDevice> getBondedDevices() {
        try {
            if (isBluetoothEnabled() && getAdapter().getBondedDevices() != null) {
                return getAdapter().getBondedDevices();
            }
        } catch (Exception e) {
            log("failed to get bonded devices," + e, LogType.Check_Connected);
        }
        return new HashSet<BluetoothDevice>();
    }

    private static String toAddress(String mac) {
        if (mac == null) {
            return null;
        }
        return ByteUtils.formatMacAddress(mac.toUpperCase());
    }

    // ------------------------------------------------------------
    // gatt connection
    // ------------------------------------------------------------

    /**
     * Opens an LE gatt to the worker's device with the manager as gatt callback, and tells the
     * manager whether a gatt was made.
     */
    public void connect(GattConnectionWorker worker, GattManager manager) {
        String mac = worker.getDeviceMac();
        BluetoothGatt gatt = null;
        if (worker.getContext() != null) {
            // The application context is preferred over the worker's own, and it is kept for later
            // getConnectedDevices calls.
            this.context = worker.getContext().getApplicationContext() != null
                    ? worker.getContext().getApplicationContext() : worker.getContext();
        }
        try {
            if (isBluetoothEnabled() && worker.getDevice() != null) {
                // Passing autoConnect false makes this a direct connect; the manager receives
                // every gatt callback of this connection.
                gatt = worker.getDevice().connectGatt(worker.getContext(), false, manager, BluetoothDevice.TRANSPORT_LE);
            }
        } catch (Exception e) {
            log("failed to connect gatt," + e, LogType.Connect_Device);
        }
        if (gatt != null) {
            // Keyed by the address the gatt reports, not by the worker's mac string.
            openGatts.put(gatt.getDevice().getAddress(), gatt);
        }
        log("#ConnectGatt=" + mac + "; gatt=" + (gatt != null), LogType.Connect_Device);
        // A true value only means a gatt object exists; whether the link came up is reported later
        // through the gatt callbacks.
        manager.onGattStateChanged(mac, gatt, gatt != null);
    }

    public boolean discoverServices(BluetoothGatt gatt, String mac) {
        boolean started = false;
        try {
            // True only means discovery was started; its outcome comes back through the gatt
            // callback.
            started = gatt != null && gatt.discoverServices();
        } catch (Exception e) {
            log("failed to discover services," + e, LogType.Gatt_Services);
        }
        log("#DiscoverServices=" + mac + "; " + started, LogType.Gatt_Services);
        return started;
    }

    public void disconnect(BluetoothGatt gatt, String mac) {
        log("#Disconnect=" + mac, LogType.Request_Disconnect);
        try {
            if (gatt != null) {
                // Only drops the link; the gatt stays open and recorded until closeGatt is called.
                gatt.disconnect();
            }
        } catch (Exception e) {
            log("failed to disconnect gatt," + e, LogType.Request_Disconnect);
        }
    }

    /**
     * Closes the gatt, then tells the manager the device's slot is free.
     */
    public void closeGatt(BluetoothGatt gatt, String mac, GattManager manager) {
        log("#CloseGatt=" + mac, LogType.Close_Gatt);
        try {
            if (gatt != null) {
                // The gatt is removed before close, so refresh never touches a closed gatt.
                openGatts.remove(gatt.getDevice().getAddress());
                gatt.close();
            }
        } catch (Exception e) {
            log("failed to close gatt," + e, LogType.Close_Gatt);
        }
        if (manager != null) {
            // Called even when the gatt is null or close threw, so the manager always frees the
            // device's slot.
            manager.onDeviceStateChanged(mac, true);
        }
    }

    /**
     * Clears the system's cached services of every open gatt (hidden BluetoothGatt.refresh).
     */
    public void refresh() {
        for (BluetoothGatt gatt : openGatts.values()) {
            try {
                // refresh is not public API, so it is looked up by reflection; a failure is logged
                // and the loop goes on to the remaining gatts.
                Method method = gatt.getClass().getMethod("refresh");
                method.invoke(gatt);
            } catch (Exception e) {
                log("failed to refresh gatt," + e, LogType.Refresh_Service);
            }
        }
    }

    private void log(String msg, LogType type) {
        // Each message goes both to the local logger and to LogManager with its log type.
        Logger.log(this, msg, 3);
        LogManager.getInstance().sendMessage(null, type, true, msg, null);
    }
}
