/*
 * Marker interface with no methods; GattConnectionWorker implements it.
 */
package com.calrovia.plugin.ble.link.gatt;

public interface GattStateCallback
{
}
