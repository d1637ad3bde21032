/*
 * Holds one queued GATT request: its operation type, service and characteristic UUIDs, a packet
 * for writes and an MTU value for MTU requests. Type and UUIDs are fixed at construction. Three
 * constructors build it from explicit UUIDs, from a live characteristic, or as a write carrying a
 * packet. toString formats it for logs.
 */
package com.calrovia.plugin.ble.link.gatt;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.UUID;

/**
 * One queued gatt operation: a read, a notification enable/disable, a write frame, an MTU request,
 * or one of the *Done markers that close a batch.
 */
public class GattOperation {

    private final GattOperationType operationType;
    private final UUID serviceUuid;
    private final UUID characteristicUuid;
    /**
     * Set only by the write constructor; null for every other operation.
     */
    private GattPacket packet;
    /**
     * Stays 0 until setMtu is called.
     */
    private int mtu;

    public GattOperation(GattOperationType operationType, UUID serviceUuid, UUID characteristicUuid) {
        this.operationType = operationType;
        this.serviceUuid = serviceUuid;
        this.characteristicUuid = characteristicUuid;
    }

    GattOperation(GattOperationType operationType, BluetoothGattCharacteristic characteristic) {
        // The characteristic must be non-null. A characteristic without a parent service gives a
        // null service UUID.
        this(operationType, characteristic.getService() != null ? characteristic.getService().getUuid() : null,
                characteristic.getUuid());
    }

    GattOperation(UUID serviceUuid, UUID characteristicUuid, GattPacket packet) {
        // This constructor always makes a WriteCharacteristic operation.
        this(GattOperationType.WriteCharacteristic, serviceUuid, characteristicUuid);
        this.packet = packet;
    }

    public GattOperationType getOperationType() {
        return operationType;
    }

    public UUID getServiceUuid() {
        return serviceUuid;
    }

    /**
     * GattEventProcessor.completeEvent compares this value with the characteristic reported by a
     * GATT callback.
     */
    public UUID getCharacteristicUuid() {
        return characteristicUuid;
    }

    public GattPacket getPacket() {
        return packet;
    }

    int getMtu() {
        return mtu;
    }

    void setMtu(int mtu) {
        this.mtu = mtu;
    }

    @Override
    public String toString() {
        // The packet part is left out when packet is null, and mtu is shown only for RequestMtu,
        // so an unset request prints mtu=0.
        return "GattOperation{" +
                "type=" + operationType +
                ", service=" + IBGattUtils.getLogogram(serviceUuid) +
                ", characteristic=" + IBGattUtils.getLogogram(characteristicUuid) +
                (packet != null ? ", packet=" + packet : "") +
                (operationType == GattOperationType.RequestMtu ? ", mtu=" + mtu : "") +
                '}';
    }
}
