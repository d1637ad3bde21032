package com.calrovia.plugin.ble.utils;

import android.bluetooth.BluetoothGattCharacteristic;

import com.calrovia.plugin.ble.data.LSProtocolType;
import com.calrovia.plugin.ble.data.other.TimePeriod;

import java.util.Collection;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Queue;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Small helpers for MAC addresses, UUIDs, message keys, times and log texts.
 */
public class UuidUtils {

    /**
     * "a1b2c3.." becomes "A1:B2:C3:.."; see ByteUtils.formatMacAddress.
     */
    public static String formatMacAddress(String mac) {
        return ByteUtils.formatMacAddress(mac);
    }

    /**
     * The 16-bit id of a UUID as upper-case hex, e.g. "A501" for 0000a501-0000-1000-8000-00805f9b34fb.
     */
    public static String formatUuid(UUID uuid) {
        if (uuid == null) {
            return null;
        }
        // Characters 4..8 of the text form are the 16-bit id in a base UUID. For any other UUID
        // they are just those digits. Locale.ENGLISH keeps the case mapping independent of the
        // device locale.
        return uuid.toString().substring(4, 8).toUpperCase(Locale.ENGLISH);
    }

    /**
     * The key under which the result of a command or setting for a device is reported:
     * the device MAC without ':' in upper case, then the command number.
     */
    public static String buildMsgKey(int cmd, String mac) {
        // For example, "a1:b2:c3:d4:e5:f6" and 3 give "A1B2C3D4E5F6_3"; a null mac gives "null_3".
        String address = mac == null ? "null" : mac.replace(":", "").toUpperCase(Locale.ENGLISH);
        return address + "_" + cmd;
    }

    /**
     * Milliseconds elapsed since startMillis, as text.
     */
    public static String getElapsedTime(long startMillis) {
        // This uses the wall clock, so the result turns negative if the clock is set back.
        return String.valueOf(System.currentTimeMillis() - startMillis);
    }

    /**
     * The bucket of the time elapsed since startMillis.
     */
    public static TimePeriod getTimePeriod(long startMillis) {
        long elapsed = System.currentTimeMillis() - startMillis;
        // A negative elapsed time (clock set back, or a start in the future) is UNKNOWN.
        if (elapsed < 0) {
            return TimePeriod.UNKNOWN;
        } else if (elapsed < 10 * 1000L) {
            return TimePeriod.LESS_THAN_10_SECONDS;
        } else if (elapsed < 60 * 1000L) {
            return TimePeriod.LESS_THAN_1_MINUTE;
        } else if (elapsed < 5 * 60 * 1000L) {
            return TimePeriod.LESS_THAN_5_MINUTES;
        } else if (elapsed < 30 * 60 * 1000L) {
            return TimePeriod.LESS_THAN_30_MINUTES;
        }
        return TimePeriod.MORE_THAN_30_MINUTES;
    }

    /**
     * The current time zone as "GMT+08:00" (sign, two-digit hours, ':' and two-digit minutes).
     */
    public static String getCurrentTimezoneOffset() {
        // The sign is taken before abs, because the division truncates toward zero. For example,
        // -330 minutes gives "GMT-05:30".
        int offsetMinutes = getCurrentTimezoneOffsetInMillis() / 60000;
        char sign = offsetMinutes < 0 ? '-' : '+';
        offsetMinutes = Math.abs(offsetMinutes);
        return String.format(Locale.ENGLISH, "GMT%c%02d:%02d", sign, offsetMinutes / 60, offsetMinutes % 60);
    }

    public static int getCurrentTimezoneOffsetInMillis() {
        // The offset in effect now, including daylight saving.
        return TimeZone.getDefault().getOffset(System.currentTimeMillis());
    }

    /**
     * The characteristics that notify or indicate, i.e. the ones a protocol enables after connecting.
     */
    public static Queue<BluetoothGattCharacteristic> getProtocolCharacteristics(Collection<BluetoothGattCharacteristic> characteristics, LSProtocolType protocolType) {
        Queue<BluetoothGattCharacteristic> queue = new LinkedList<BluetoothGattCharacteristic>();
        // Any protocol type other than null or Unknown gets the same selection.
        if (characteristics == null || protocolType == null || protocolType == LSProtocolType.Unknown) {
            return queue;
        }
        // A characteristic with both properties is still added only once.
        int mask = BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE;
        for (BluetoothGattCharacteristic characteristic : characteristics) {
            if (characteristic != null && (characteristic.getProperties() & mask) != 0) {
                queue.add(characteristic);
            }
        }
        return queue;
    }

    /**
     * The characteristics that can be read, i.e. the ones a protocol reads after connecting.
     */
    public static Queue<BluetoothGattCharacteristic> getReadCharacteristics(Collection<BluetoothGattCharacteristic> characteristics, LSProtocolType protocolType) {
        Queue<BluetoothGattCharacteristic> queue = new LinkedList<BluetoothGattCharacteristic>();
        if (characteristics == null || protocolType == null || protocolType == LSProtocolType.Unknown) {
            return queue;
        }
        for (BluetoothGattCharacteristic characteristic : characteristics) {
            if (characteristic != null && (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) != 0) {
                queue.add(characteristic);
            }
        }
        return queue;
    }

    /**
     * Joins the items for a log line; characteristics and UUIDs are shown by their 16-bit id.
     */
    public static String formatCharacteristics(Collection<?> items) {
        // A null collection gives "null"; other items, including null ones, appear as their text.
        if (items == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder();
        for (Object item : items) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            if (item instanceof BluetoothGattCharacteristic) {
                sb.append(formatUuid(((BluetoothGattCharacteristic) item).getUuid()));
            } else if (item instanceof UUID) {
                sb.append(formatUuid((UUID) item));
            } else {
                sb.append(item);
            }
        }
        return sb.toString();
    }
}
