package com.calrovia.plugin.ble.link.gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The services and characteristics found on one gatt, and the device's main service: of the
 * services it serves, the one whose handler was registered first.
 */
public class GattService {

    /**
     * Shared by every device and instance. CopyOnWriteArraySet iterates in insertion order and
     * ignores a repeat, so a service keeps its first registration position.
     */
    private static final Set<UUID> registeredServices = new CopyOnWriteArraySet<UUID>();

    private final BluetoothGatt gatt;
    private final int status;
    private final List<BluetoothGattService> services = new ArrayList<BluetoothGattService>();
    private UUID mainServiceUuid;
    /** Characteristic ids the protocol works with; null means all. */
    private Collection<?> protocolCharacteristics;
    /** Characteristic ids to read; null means all readable ones. */
    private Collection<?> readCharacteristics;

    public static void registerServiceUuid(UUID serviceUuid) {
        if (serviceUuid != null) {
            registeredServices.add(serviceUuid);
        }
    }

    public GattService(BluetoothGatt gatt, int status) {
        this.gatt = gatt;
        this.status = status;
        if (gatt != null && gatt.getServices() != null) {
            // This is a snapshot; services discovered later on the same gatt are not seen.
            services.addAll(gatt.getServices());
        }
        // the service registered first wins, whatever the discovery order: a tracker's own service
        // comes before the DFU service it also serves
        for (UUID registered : registeredServices) {
            // mainServiceUuid stays null when the gatt serves none of the registered services.
            if (gatt != null && gatt.getService(registered) != null) {
                mainServiceUuid = registered;
                break;
            }
        }
    }

    public boolean isSuccess() {
        // Success needs both GATT_SUCCESS and at least one discovered service.
        return status == BluetoothGatt.GATT_SUCCESS && !services.isEmpty();
    }

    BluetoothGatt getBluetoothGatt() {
        return gatt;
    }

    public UUID getMainServiceUuid() {
        return mainServiceUuid;
    }

    /**
     * Returns the same value as getMainServiceUuid and getService.
     */
    public UUID getServiceUuid() {
        return mainServiceUuid;
    }

    public UUID getService() {
        return mainServiceUuid;
    }

    public List<UUID> getServiceUuids() {
        List<UUID> uuids = new ArrayList<UUID>();
        for (BluetoothGattService service : services) {
            uuids.add(service.getUuid());
        }
        return uuids;
    }

    /**
     * The service that holds the characteristic, or null.
     */
    public UUID findServiceUuid(UUID characteristic) {
        // The first service in discovery order that holds the characteristic wins when two
        // services share its UUID.
        for (BluetoothGattService service : services) {
            if (service.getCharacteristic(characteristic) != null) {
                return service.getUuid();
            }
        }
        return null;
    }

    public String getName() {
        if (gatt == null || gatt.getDevice() == null) {
            return null;
        }
        // The device name can be null, for example when the device has not reported one.
        return gatt.getDevice().getName();
    }

    /**
     * Every characteristic of every discovered service.
     */
    public LinkedList<BluetoothGattCharacteristic> getServices() {
        LinkedList<BluetoothGattCharacteristic> list = new LinkedList<BluetoothGattCharacteristic>();
        for (BluetoothGattService service : services) {
            list.addAll(service.getCharacteristics());
        }
        return list;
    }

    /**
     * The characteristics the protocol works with (all, until a protocol list is set).
     */
    public LinkedList<BluetoothGattCharacteristic> getCharacteristics() {
        // A property mask of 0 turns the property filter off.
        return select(getServices(), protocolCharacteristics, 0);
    }

    public LinkedList<BluetoothGattCharacteristic> getGattServices() {
        return getCharacteristics();
    }

    public LinkedList<BluetoothGattCharacteristic> getGatt() {
        return getCharacteristics();
    }

    /**
     * The protocol characteristics that can notify or indicate.
     */
    public LinkedList<BluetoothGattCharacteristic> getEnableCharacteristics() {
        return select(getCharacteristics(), null,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE);
    }

    public LinkedList<BluetoothGattCharacteristic> getNotifyCharacteristics() {
        return getEnableCharacteristics();
    }

    public LinkedList<BluetoothGattCharacteristic> getReadCharacteristics() {
        // Reads start from all services, not the protocol list, so setCharacteristics does not
        // narrow them; only setReadQueue does.
        return select(getServices(), readCharacteristics, BluetoothGattCharacteristic.PROPERTY_READ);
    }

    public LinkedList<BluetoothGattCharacteristic> getWriteCharacteristics() {
        return select(getCharacteristics(), null,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
    }

    public LinkedList<BluetoothGattCharacteristic> getWritableCharacteristics() {
        return getWriteCharacteristics();
    }

    /**
     * Restricts the protocol characteristics to these (characteristics, UUIDs or ids).
     */
    public void setCharacteristics(Queue<?> characteristics) {
        // The queue is kept by reference, so later changes to it change the selection. An empty
        // queue selects nothing, unlike null.
        this.protocolCharacteristics = characteristics;
    }

    /**
     * Restricts the protocol characteristics to these (characteristics, UUIDs or ids).
     */
    public void setCharacteristicQueue(Queue<?> characteristics) {
        this.protocolCharacteristics = characteristics;
    }

    /**
     * Restricts the readable characteristics to these ids.
     */
    public void setReadQueue(Queue<?> characteristics) {
        this.readCharacteristics = characteristics;
    }

    private static LinkedList<BluetoothGattCharacteristic> select(Collection<BluetoothGattCharacteristic> from,
                                                                 Collection<?> ids, int properties) {
        LinkedList<BluetoothGattCharacteristic> list = new LinkedList<BluetoothGattCharacteristic>();
        for (BluetoothGattCharacteristic c : from) {
            // Any one bit of the mask is enough; for example, a notify-only characteristic passes
            // the notify-or-indicate mask.
            if (properties != 0 && (c.getProperties() & properties) == 0) {
                continue;
            }
            // Null ids select every characteristic that passed the property filter; an empty
            // collection selects none.
            boolean selected = ids == null;
            if (!selected) {
                for (Object id : ids) {
                    if (IBGattUtils.isCharacteristic(id, c)) {
                        selected = true;
                        break;
                    }
                }
            }
            if (selected) {
                list.add(c);
            }
        }
        return list;
    }

    @Override
    public String toString() {
        return "GattService{status=" + status + ", main=" + IBGattUtils.getLogogram(mainServiceUuid)
                + ", services=" + getServiceUuids() + '}';
    }
}
