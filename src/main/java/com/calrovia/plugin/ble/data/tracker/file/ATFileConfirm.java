/*
 * Acknowledges single blocks during a file transfer. The device block message (0x23) carries
 * session id, block size, block CRC and file offset, and the app answers with state and offset.
 * The app block message (0x43) is written with the same four fields, and the device's answer is
 * parsed as state plus offset.
 */
package com.calrovia.plugin.ble.data.tracker.file;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * 处理文件片段发送消息的请求.
 */
public class ATFileConfirm extends ATFileData {
    private int blockCrc;
    /**
     * Block size travels as a 2-byte short, so values above 65535 lose their high bits on encode.
     */
    private int blockSize;
    private int fileOffset;

    public int getBlockCrc() {
        return blockCrc;
    }

    public void setBlockCrc(int blockCrc) {
        this.blockCrc = blockCrc;
    }

    public int getBlockSize() {
        return blockSize;
    }

    public void setBlockSize(int blockSize) {
        this.blockSize = blockSize;
    }

    public int getFileOffset() {
        return fileOffset;
    }

    public void setFileOffset(int fileOffset) {
        this.fileOffset = fileOffset;
    }

    @Override
    public String toString() {
        return "ATFileConfirm{" +
                "sessionId=" + sessionId +
                ", state=" + state +
                ", blockCrc=" + blockCrc +
                ", blockSize=" + blockSize +
                ", fileOffset=" + fileOffset +
                '}';
    }

    public ATFileConfirm(byte[] raws) {
        super(raws);
    }

    public ATFileConfirm(ATFileCmd fileCmd) {
        super(fileCmd);
    }

    @Override
    public void parse(byte[] bytes) {
        if (bytes == null || bytes.length == 0) return;
        try {
            //解析
            ByteBuffer byteBuffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
            cmd = toUnsignedInt(byteBuffer.get());
            // Device block layout: command 1, session 4, size 2, CRC 4, offset 4, which is 15
            // bytes.
            if (cmd == ATFileCmd.DevSendFileConfirm.getValue()) {
                state = ATFileRespState.Success;
                sessionId = byteBuffer.getInt();
                // The short is passed through toUnsignedInt before it is stored.
                blockSize = toUnsignedInt(byteBuffer.getShort());
                blockCrc = byteBuffer.getInt();
                fileOffset = byteBuffer.getInt();
            } else {
                // The reply layout is a state byte then the offset, 5 bytes after the command.
                state = ATFileRespState.getFileState(toUnsignedInt(byteBuffer.get()));
                fileOffset = byteBuffer.getInt();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public byte[] toBytes() {
        if (cmd == ATFileCmd.DevSendFileConfirm.getValue()) {
            //回复APP文件片段
            ByteBuffer byteBuffer = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN);
            byteBuffer.put((byte) getCmd());
            byteBuffer.put((byte) state.getCode());
            // The reply is 6 bytes: command, state code and little-endian offset.
            byteBuffer.putInt(fileOffset);
            return Arrays.copyOf(byteBuffer.array(), byteBuffer.position());
        } else if (cmd == ATFileCmd.AppSendFileConfirm.getValue()) {
            ByteBuffer byteBuffer = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN);
            byteBuffer.put((byte) getCmd());
            byteBuffer.putInt(sessionId);
            // For example, blockSize 512 writes 00 02, while 70000 would keep only its low 16
            // bits.
            byteBuffer.putShort((short) blockSize);
            byteBuffer.putInt(blockCrc);
            byteBuffer.putInt(fileOffset);
            return Arrays.copyOf(byteBuffer.array(), byteBuffer.position());
        } else {
            // Commands other than the two block codes have no encoding.
            return null;
        }
    }
}
