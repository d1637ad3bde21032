/*
 * Decodes a pairing-confirmation message whose first two bytes are an unsigned command and a
 * status. The class keeps its own cmd field and overrides getCmd and setCmd to use it, so parse
 * and those accessors share that field rather than the inherited one.
 */
package com.calrovia.plugin.ble.data.tracker;

import com.calrovia.plugin.ble.utils.ByteUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ATPairConfirmRequest extends ATDeviceData {

    private int cmdVersion;

    private int cmd;
    private int status;

    public int getCmdVersion() {
        return cmdVersion;
    }

    public void setCmdVersion(int cmdVersion) {
        this.cmdVersion = cmdVersion;
    }

    @Override
    public int getCmd() {
        return cmd;
    }

    @Override
    public void setCmd(int cmd) {
        this.cmd = cmd;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    @Override
    public String toString() {
        return "ATPairConfirmRequest{" +

                ", cmd=" + cmd +
                ", status=" + status +
                '}';
    }

    public ATPairConfirmRequest(byte[] val){
        super(val);
    }


    /**
     * Only bytes 0 and 1 are read, so the big-endian order has no effect and any extra bytes are
     * ignored. A one-byte array sets cmd, and the underflow on the status read is then caught and
     * printed.
     */
    @Override
    public void parse(byte[] val) {
        if (val == null || val.length <= 0) {
            return;
        }
        try {
            ByteBuffer buffer = ByteBuffer.wrap(val).order(ByteOrder.BIG_ENDIAN);
            this.cmd = ByteUtils.toUnsignedInt(buffer.get());
            this.status = ByteUtils.toUnsignedInt(buffer.get());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
