/*
 * Models a mid-transfer cancel that either side can send, using one object for both directions. A
 * device cancel (0x24) arrives as command, session id and reason, and the app answers it with
 * command plus a state byte. An app cancel (0x44) goes out with session id and reason, and the
 * device's answer is parsed back as a state only.
 */
package com.calrovia.plugin.ble.data.tracker.file;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * 文件取消请求，APP或者设备端都可以通过CMD=0x24,0x44向对方发起文件取消请求
 */
public class ATFileCancel extends ATFileData {

    /**
     * Cancel reason; only its low 8 bits are written on encode.
     */
    private int reason;

    public int getReason() {
        return reason;
    }

    public void setReason(int reason) {
        this.reason = reason;
    }

    @Override
    public String toString() {
        return "ATFileCancel{" +
                "sessionId=" + sessionId +
                ", state=" + state +
                ", reason=" + reason +
                '}';
    }

    public ATFileCancel(byte[] raws) {
        super(raws);
    }

    public ATFileCancel(ATFileCmd fileCmd) {
        super(fileCmd);
    }

    @Override
    public void parse(byte[] bytes) {
        if (bytes == null || bytes.length == 0) return;
        try {
            //解析
            ByteBuffer byteBuffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
            // The first byte selects the layout, and both parse and toBytes branch on cmd against
            // ATFileCmd values.
            cmd = toUnsignedInt(byteBuffer.get());
            if (cmd == ATFileCmd.DevCancel.getValue()) {
                state = ATFileRespState.Success;
                // Little-endian session id follows the command, so a full device cancel is 6
                // bytes: 1 command, 4 id, 1 reason.
                sessionId = byteBuffer.getInt();
                reason = toUnsignedInt(byteBuffer.get());
            } else {
                // Any other command is read as the peer's reply, whose only payload is the state
                // byte; a code with no match becomes Success.
                state = ATFileRespState.getFileState(toUnsignedInt(byteBuffer.get()));
            }
        } catch (Exception e) {
            // A frame that is too short raises a buffer underflow here, and fields read before it
            // keep their new values.
            e.printStackTrace();
        }
    }

    @Override
    public byte[] toBytes() {
        // The reply to a device cancel carries just the command and state code, 2 bytes.
        if (cmd == ATFileCmd.DevCancel.getValue()) {
            ByteBuffer byteBuffer = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN);
            byteBuffer.put((byte) getCmd());
            byteBuffer.put((byte) state.getCode());
            return Arrays.copyOf(byteBuffer.array(), byteBuffer.position());
        } else if (cmd == ATFileCmd.AppCancel.getValue()) {
            ByteBuffer byteBuffer = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN);
            byteBuffer.put((byte) getCmd());
            byteBuffer.putInt(sessionId);
            byteBuffer.put((byte) reason);
            return Arrays.copyOf(byteBuffer.array(), byteBuffer.position());
        } else {
            // Commands other than the two cancel codes have no encoding here.
            return null;
        }
    }
}
