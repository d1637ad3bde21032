package com.calrovia.plugin.ble.device.proto;

import android.bluetooth.BluetoothGatt;

import com.calrovia.plugin.ble.link.gatt.GattPacket;

import java.util.UUID;

/**
 * No-op defaults, so subclasses override only the GATT callbacks they use.
 */
public abstract class GattCallbackAdapter
{

    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
    {
    }

    /**
     * mDataPacketInfo is passed through with the raw payload of the notification.
     */
    public void onCharacteristicChanged(UUID svrUUID, UUID charUUID, byte[] data, GattPacket mDataPacketInfo)
    {
    }

    public void onCharacteristicRead(UUID service, UUID characteristic, byte[] value)
    {
    }


}
