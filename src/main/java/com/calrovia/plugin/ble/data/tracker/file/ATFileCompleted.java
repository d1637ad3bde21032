/*
 * Carries the end-of-transfer check, where one side states the whole file's size and CRC and the
 * other answers with a state. An incoming device completion (0x25) yields session id, size and
 * CRC, and the app's reply is command plus state. An outgoing app completion (0x45) writes the
 * same three values, and the device's answer is parsed as a state byte. filePath is held for the
 * caller and never put on the wire.
 */
package com.calrovia.plugin.ble.data.tracker.file;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * 处理文件传输完成的请求.
 */
public class ATFileCompleted extends ATFileData {
    public int fileSize;
    public int fileCrc;
    public String filePath;

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public int getFileSize() {
        return fileSize;
    }

    public void setFileSize(int fileSize) {
        this.fileSize = fileSize;
    }

    public int getFileCrc() {
        return fileCrc;
    }

    public void setFileCrc(int fileCrc) {
        this.fileCrc = fileCrc;
    }

    @Override
    public String toString() {
        return "ATFileCompleted{" +
                "sessionId=" + sessionId +
                ", state=" + state +
                ", fileSize=" + fileSize +
                ", fileCrc=" + fileCrc +
                ", filePath=" + filePath +
                '}';
    }

    public ATFileCompleted(byte[] raws) {
        super(raws);
    }

    public ATFileCompleted(ATFileCmd fileCmd) {
        super(fileCmd);
    }

    /**
     * Leaves fileCmd and state null and sessionId at 0, without drawing a new id from the shared
     * counter.
     */
    public ATFileCompleted() {
        super();
    }

    @Override
    public void parse(byte[] bytes) {
        if (bytes == null || bytes.length == 0) return;
        try {
            //解析
            ByteBuffer byteBuffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
            cmd = toUnsignedInt(byteBuffer.get());
            // Device completion layout is 1 command byte followed by three little-endian ints, 13
            // bytes in all.
            if (cmd == ATFileCmd.DevSendFileCompleted.getValue()) {
                state = ATFileRespState.Success;
                sessionId = byteBuffer.getInt();
                fileSize = byteBuffer.getInt();
                // The CRC is stored as a signed int, so a value above 0x7FFFFFFF reads as
                // negative.
                fileCrc = byteBuffer.getInt();
            } else {
                // Other commands are read as the peer's reply; a state code absent from
                // ATFileRespState becomes Success.
                state = ATFileRespState.getFileState(toUnsignedInt(byteBuffer.get()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public byte[] toBytes() {
        // The reply to the device is the command and state code only, 2 bytes.
        if (cmd == ATFileCmd.DevSendFileCompleted.getValue()) {
            ByteBuffer byteBuffer = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN);
            byteBuffer.put((byte) getCmd());
            byteBuffer.put((byte) state.getCode());
            return Arrays.copyOf(byteBuffer.array(), byteBuffer.position());
        } else if (cmd == ATFileCmd.AppSendFileCompleted.getValue()) {
            ByteBuffer byteBuffer = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN);
            byteBuffer.put((byte) getCmd());
            byteBuffer.putInt(sessionId);
            byteBuffer.putInt(fileSize);
            byteBuffer.putInt(fileCrc);
            return Arrays.copyOf(byteBuffer.array(), byteBuffer.position());
        } else {
            return null;
        }
    }
}
