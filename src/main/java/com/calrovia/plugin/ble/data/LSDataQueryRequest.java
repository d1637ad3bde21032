/*
 * Abstract subtype of IDeviceSetting that adds no members of its own.
 */
package com.calrovia.plugin.ble.data;

public abstract class LSDataQueryRequest extends IDeviceSetting {
}
