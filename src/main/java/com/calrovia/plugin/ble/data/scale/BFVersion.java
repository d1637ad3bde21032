/*
 * Immutable holder of the version string passed to its constructor. The format is not checked
 * here, so the text is exactly what the caller built.
 */
package com.calrovia.plugin.ble.data.scale;

import com.calrovia.plugin.ble.data.IDeviceData;

/**
 * BluFi version reported by the device, as "V<major>.<minor>".
 */
public class BFVersion extends IDeviceData {

    private String version;

    public BFVersion(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }

    @Override
    public String toString() {
        return "BFVersion{version='" + version + "'}";
    }
}
