/*
 * Names the protocol-code byte that each meter packet carries. fromCode scans the constants in
 * declaration order and returns Unknown for any code not listed, so an unrecognised packet still
 * yields a usable value.
 */
package com.calrovia.plugin.ble.device.proto.bgm;

public enum BgmCommand {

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

    private BgmCommand(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * This is a linear scan over all constants. Code 0 also matches Unknown, so a caller cannot
     * tell a zero code from an unlisted one.
     */
    public static BgmCommand fromCode(int code) {
        for (BgmCommand type : BgmCommand.values()) {
            if (type.getCode() == code) {
                return type;
            }
        }
        return Unknown;
    }
}
