package com.calrovia.plugin.ble.data.scale;

import java.util.UUID;

/**
 * HW scale commands: the command byte (first payload byte in both directions) and the GATT
 * characteristic the command is written to and answered on. The handshake steps (Auth,
 * AccessAuth, DownloadKey, GetBattery) and the serial number each have their own
 * characteristic; the other commands share the data characteristic and are told apart by the
 * command byte.
 */
public enum HWScaleCmd {
    /**
     * Unknown has no characteristic and getUuid returns null for it, so check before writing.
     */
    Unknown(0x00, null),
    Auth(0x01, toUuid(0xFAA1)),
    AccessAuth(0x02, toUuid(0xFAA2)),
    DownloadKey(0x03, toUuid(0xFAA3)),
    GetBattery(0x04, toUuid(0xFAA4)),
    GetVersion(0x05, toUuid(0xFAA5)),
    GetAllVersion(0x06, toUuid(0xFAA5)),
    GetSn(0x07, toUuid(0xFAA6)),
    HeartBeat(0x08, toUuid(0xFAA5)),
    TestWeight(0x09, toUuid(0xFAA5)),
    TestImpedance(0x0A, toUuid(0xFAA5)),
    TestMode(0x0B, toUuid(0xFAA5)),
    UserMode(0x0C, toUuid(0xFAA5)),
    DisplayTesting(0x0D, toUuid(0xFAA5));

    private final int cmd;
    private final UUID uuid;

    HWScaleCmd(int cmd, UUID uuid) {
        this.cmd = cmd;
        this.uuid = uuid;
    }

    public int getCmd() {
        return cmd;
    }

    public UUID getUuid() {
        return uuid;
    }

    /**
     * Command bytes with no matching command give Unknown.
     */
    public static HWScaleCmd getScaleCmd(int cmd) {
        for (HWScaleCmd scaleCmd : HWScaleCmd.values()) {
            if (scaleCmd.getCmd() == cmd) {
                return scaleCmd;
            }
        }
        // A command byte of 0x00 also gives Unknown, since Unknown itself is 0x00.
        return Unknown;
    }

    /**
     * Puts a 16-bit id into the Bluetooth base UUID: 0xFAA5 gives
     * 0000FAA5-0000-1000-8000-00805f9b34fb.
     */
    private static UUID toUuid(int shortId) {
        return UUID.fromString(String.format("0000%04X-0000-1000-8000-00805f9b34fb", shortId));
    }
}
