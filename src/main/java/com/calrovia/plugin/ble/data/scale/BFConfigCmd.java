package com.calrovia.plugin.ble.data.scale;

/**
 * BluFi configuration commands. The type is the full BluFi type byte, (subtype << 2) | packet
 * type, with packet type 0 for control frames and 1 for data frames. The response type is the
 * type byte of the device frame that answers the command (-1 when none does), so that a response
 * can be matched back to its command.
 */
public enum BFConfigCmd {
    /**
     * Unknown has no type. toConfigCmd also returns it when no command matches.
     */
    Unknown(-1, -1),
    /** data 0: security negotiation data (DH parameters and local public key) */
    NegSecurity(toType(0, 1), toType(0, 1)),
    /** control 1: set security mode, the flags byte given as custom data */
    NegSecurityConfirm(toType(1, 0), -1),
    /** control 2: Wi-Fi op mode (1 STA, 2 SoftAP, 3 STA+SoftAP) as custom data */
    SetWifiMode(toType(2, 0), -1),
    /** control 3: connect the station to the AP; the device reports its Wi-Fi state */
    ConnectWifi(toType(3, 0), toType(15, 1)),
    /** control 4: disconnect the station from the AP */
    DisconnectWifi(toType(4, 0), -1),
    /** control 5: get the Wi-Fi state */
    GetWifiStatus(toType(5, 0), toType(15, 1)),
    /** control 7: get the BluFi version */
    GetVersion(toType(7, 0), toType(16, 1)),
    /** control 8: close the BLE link */
    DisconnectBle(toType(8, 0), -1),
    /** control 9: scan for Wi-Fi networks */
    ScanWifi(toType(9, 0), toType(17, 1)),
    /** data 1: station BSSID */
    SetStaBssid(toType(1, 1), -1),
    /** data 2: station SSID */
    SetStaSsid(toType(2, 1), -1),
    /** data 3: station password */
    SetStaPassword(toType(3, 1), -1),
    /** data 4: SoftAP SSID */
    SetSoftApSsid(toType(4, 1), -1),
    /** data 5: SoftAP password */
    SetSoftApPassword(toType(5, 1), -1),
    /** data 6: SoftAP maximum connection count */
    SetSoftApMaxConnection(toType(6, 1), -1),
    /** data 7: SoftAP authentication mode */
    SetSoftApAuthMode(toType(7, 1), -1),
    /** data 8: SoftAP channel */
    SetSoftApChannel(toType(8, 1), -1),
    /** data 19: custom data, answered by custom data */
    CustomData(toType(19, 1), toType(19, 1));

    private final int type;
    private final int respType;

    BFConfigCmd(int type, int respType) {
        this.type = type;
        this.respType = respType;
    }

    public int getType() {
        return type;
    }

    public int getRespType() {
        return respType;
    }

    /**
     * The command that a device frame of the given type answers; the first command in
     * declaration order wins, and a type that answers nothing gives Unknown.
     */
    public static BFConfigCmd toConfigCmd(int respType) {
        // ConnectWifi and GetWifiStatus share reply type 61, so a Wi-Fi state frame always maps to
        // ConnectWifi, the one declared first. Reordering the constants changes which one wins.
        for (BFConfigCmd cmd : BFConfigCmd.values()) {
            // -1 marks a command with no reply and never matches, not even for a respType of -1.
            if (cmd.respType != -1 && cmd.respType == respType) {
                return cmd;
            }
        }
        return Unknown;
    }

    /**
     * Example: ConnectWifi is toType(3, 0) = 12 and its reply is toType(15, 1) = 61. NegSecurity
     * (1) and CustomData (77) are answered by frames of their own type.
     */
    private static int toType(int subType, int packetType) {
        return (subType << 2) | packetType;
    }
}
