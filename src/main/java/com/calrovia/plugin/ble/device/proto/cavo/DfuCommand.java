/*
 * Maps DFU command names to the codes that CavoOtaPacket compares with the command byte of a
 * response; Unknown carries code 0.
 */
package com.calrovia.plugin.ble.device.proto.cavo;

public enum DfuCommand {
    Unknown(0),
    CheckBufferSize(0x09),
    UpdateConnectionParameter(0x07),
    SetTargetImage(0x06),
    StartDfu(1),
    SetImageSize(2),
    SetBlockConfirm(0x0A),
    SetValid(3),
    SetActivate(4);

    private int code;

    public int getCode() {
        return code;
    }

    DfuCommand(int i) {
        code = i;
    }
}
