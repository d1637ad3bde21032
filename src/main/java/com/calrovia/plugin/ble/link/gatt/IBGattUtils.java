/*
 * Static helpers for the gatt layer. They match ids in several forms against characteristics, turn
 * UUIDs into short ids through UuidUtils, and build comma-joined log text from gatt objects,
 * services and characteristics. They also report app version and phone model strings for logs.
 */
package com.calrovia.plugin.ble.link.gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import com.calrovia.plugin.ble.data.IDeviceCmdSetting;
import com.calrovia.plugin.ble.utils.UuidUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

/**
 * Helpers of the gatt layer: MAC keys, short ("logogram") UUID ids, characteristic look-ups and
 * log text.
 */
public final class IBGattUtils {

    private IBGattUtils() {
    }

    /**
     * The MAC in the colon form used as map key, e.g. "a1b2c3d4e5f6" gives "A1:B2:C3:D4:E5:F6".
     */
    public static String formatMapKey(String mac) {
        return UuidUtils.formatMacAddress(mac);
    }

    /**
     * The 16-bit id of a UUID in upper-case hex, e.g. 00002a24-0000-1000-8000-00805f9b34fb gives
     * "2A24"; null for null.
     */
    public static String getLogogram(UUID uuid) {
        return UuidUtils.formatUuid(uuid);
    }

    /**
     * Whether the id (a UUID, a characteristic, full UUID text or a short id) names the
     * characteristic.
     */
    static boolean isCharacteristic(Object id, BluetoothGattCharacteristic characteristic) {
        // A null id or characteristic never matches.
        if (id == null || characteristic == null) {
            return false;
        }
        UUID uuid = characteristic.getUuid();
        // UUIDs and characteristics are matched by UUID equality; anything else is matched through
        // its toString text.
        if (id instanceof UUID) {
            return uuid.equals(id);
        }
        if (id instanceof BluetoothGattCharacteristic) {
            return uuid.equals(((BluetoothGattCharacteristic) id).getUuid());
        }
        String text = id.toString();
        // Text matches either the full UUID or the short id, ignoring case, so "2a24" and the full
        // lower-case UUID text both name characteristic 2A24.
        return text.equalsIgnoreCase(uuid.toString()) || text.equalsIgnoreCase(getLogogram(uuid));
    }

    /**
     * The short ids of the characteristics whose service has the given short id.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static List findServiceCharacteristics(String serviceLogogram, Collection<BluetoothGattCharacteristic> characteristics) {
        // A raw list of String short ids, empty when either argument is null.
        List list = new ArrayList();
        if (serviceLogogram == null || characteristics == null) {
            return list;
        }
        for (BluetoothGattCharacteristic c : characteristics) {
            BluetoothGattService service = c.getService();
            // Characteristics with no parent service are skipped.
            if (service != null && serviceLogogram.equalsIgnoreCase(getLogogram(service.getUuid()))) {
                list.add(getLogogram(c.getUuid()));
            }
        }
        return list;
    }

    /**
     * The characteristic named by the setting's position (short id or full UUID text), or null.
     */
    public static BluetoothGattCharacteristic checkCustomSetting(IDeviceCmdSetting setting, Collection<BluetoothGattCharacteristic> characteristics) {
        if (setting == null || setting.getPosition() == null || characteristics == null) {
            return null;
        }
        // The first match in the collection's iteration order wins.
        for (BluetoothGattCharacteristic c : characteristics) {
            if (isCharacteristic(setting.getPosition(), c)) {
                return c;
            }
        }
        return null;
    }

    public static String getBluetoothDeviceMac(BluetoothGatt gatt) {
        if (gatt == null || gatt.getDevice() == null) {
            return null;
        }
        return gatt.getDevice().getAddress();
    }

    public static String getBluetoothGattObjectId(BluetoothGatt gatt) {
        if (gatt == null) {
            return "null";
        }
        // The identity hash in hex tells gatt instances apart in logs. Two instances can still
        // share a value.
        return Integer.toHexString(System.identityHashCode(gatt));
    }

    public static String getConnectionQueueValue(Queue<GattConnectionWorker> queue) {
        StringBuilder sb = new StringBuilder();
        if (queue != null) {
            for (GattConnectionWorker worker : queue) {
                if (sb.length() > 0) {
                    sb.append(',');
                }
                // MACs are joined with commas in queue order; an empty or null queue gives "".
                sb.append(worker.getDeviceMac());
            }
        }
        return sb.toString();
    }

    public static String formatConnectStateMsg(BluetoothGatt gatt, int status, int newState, String mac) {
        return "#OnConnectionStateChange=" + mac + "; status=" + status + "; newState=" + newState
                + "; gatt=" + getBluetoothGattObjectId(gatt);
    }

    /**
     * Short ids of the services, comma-joined; null gives "".
     */
    public static String formatServices(List<BluetoothGattService> services) {
        StringBuilder sb = new StringBuilder();
        if (services != null) {
            for (BluetoothGattService service : services) {
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(getLogogram(service.getUuid()));
            }
        }
        return sb.toString();
    }

    /**
     * "service:characteristic" short ids of the given characteristics.
     */
    public static String formatServiceValue(Collection<BluetoothGattCharacteristic> characteristics) {
        StringBuilder sb = new StringBuilder();
        if (characteristics != null) {
            for (BluetoothGattCharacteristic c : characteristics) {
                if (sb.length() > 0) {
                    sb.append(',');
                }
                // A characteristic with no service is written as "null" before the colon.
                sb.append(c.getService() != null ? getLogogram(c.getService().getUuid()) : "null");
                sb.append(':');
                sb.append(getLogogram(c.getUuid()));
            }
        }
        return sb.toString();
    }

    public static String formatBluetoothGattCharacteristic(BluetoothGattCharacteristic c, String tag) {
        if (c == null) {
            return tag + "{null}";
        }
        // The characteristic is given as its full UUID, and the properties as the raw bit mask in
        // decimal.
        return tag + "{service=" + (c.getService() != null ? getLogogram(c.getService().getUuid()) : "null")
                + ", characteristic=" + c.getUuid() + ", properties=" + c.getProperties() + "}";
    }

    public static String getAppVersionCode(Context context) {
        if (context == null) {
            return null;
        }
        try {
            // Flag 0 asks for the basic package data only. Any failure in the look-up gives null
            // rather than an exception.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName + "(" + info.versionCode + ")";
        } catch (Exception e) {
            return null;
        }
    }

    public static Object getPhoneMessage() {
        // A String, though the declared return type is Object.
        return "Phone{" + Build.MANUFACTURER + " " + Build.MODEL + "; Android " + Build.VERSION.RELEASE
                + "; SDK " + Build.VERSION.SDK_INT + "}";
    }
}
