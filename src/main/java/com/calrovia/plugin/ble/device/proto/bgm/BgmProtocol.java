/*
 * Maps blood-glucose protocol command codes to named constants and back, resolving unrecognised
 * codes to Unknown.
 */
package com.calrovia.plugin.ble.device.proto.bgm;

/**
 * 血糖协议
 */

public enum BgmProtocol {

    Unknown(0x00),
    SN(0x77),
    Unit(0xAA),
    DeviceStatus(0x12),
    HistoryData(0x13),
    AllHistoryData(0xDD),
    FactoryReset(0xFE),
    SoftwareVersion(0x66),
    RemoveData(0x55),
    ClearData(0x56),
    SyncTime(0x44),
    EndOfHistoryData(0xD1),
    Disconnect(0xD2);

    private int code;

    private BgmProtocol(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Scans every constant in turn; a code with no match and the code 0x00 both return Unknown, so
     * callers cannot tell them apart.
     */
    public static BgmProtocol getProtocol(int code) {
        for (BgmProtocol protocol : BgmProtocol.values()) {
            if (protocol.getCode() == code) {
                return protocol;
            }
        }
        return Unknown;
    }

}
