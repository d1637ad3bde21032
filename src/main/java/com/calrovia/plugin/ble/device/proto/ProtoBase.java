/*
 * An empty class that declares no fields or methods of its own.
 */
package com.calrovia.plugin.ble.device.proto;

public class ProtoBase {
}
