package com.calrovia.plugin.ble.device.proto;

import android.bluetooth.BluetoothGatt;

import com.calrovia.plugin.ble.link.gatt.GattPacket;

import java.util.UUID;

/**
 * No-op defaults, so subclasses override only the GATT callbacks they use.
 */
public abstract class GattCallbackAdapter
{

    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status)
    {
    }

    /**
     * mDataPacketInfo is the packet whose write completed, passed with its raw payload.
     */
    public void onCharacteristicWrite(UUID svrUUID, UUID charUUID, byte[] data, GattPacket mDataPacketInfo)
    {
    }

    public void onCharacteristicChanged(UUID service, UUID characteristic, byte[] value)
    {
    }


}
