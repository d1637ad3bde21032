package com.calrovia.plugin.ble.data.tracker.file;

import com.calrovia.plugin.ble.utils.ByteUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * 获取指定文件对象的详细信息.
 */
public class ATFileDetails extends ATFileData {
    private ATFileCategory type;
    private String filePath;
    private String fileName;

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public ATFileCategory getType() {
        return type;
    }

    public void setType(ATFileCategory type) {
        this.type = type;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    @Override
    public String toString() {
        return "ATFileDetails{" +
                "sessionId=" + sessionId +
                ", state=" + state +
                ", type=" + type +
                ", filePath=" + filePath +
                ", fileName='" + fileName + '\'' +
                '}';
    }


    public ATFileDetails(byte[] raws) {
        super(raws);
    }

    public ATFileDetails(ATFileCmd fileCmd) {
        super(fileCmd);
    }

    public ATFileDetails() {
        super(ATFileCmd.AppGotFile);
    }

    @Override
    public void parse(byte[] bytes) {
        if (bytes == null || bytes.length == 0) return;
        try {
            //解析
            ByteBuffer byteBuffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
            cmd = toUnsignedInt(byteBuffer.get());
            if (cmd == ATFileCmd.DevGotFile.getValue()) {
                state = ATFileRespState.Success;
                sessionId = byteBuffer.getInt();
                type = ATFileCategory.getFileCategory(toUnsignedInt(byteBuffer.get()));
                int size = toUnsignedInt(byteBuffer.get());
                if (size >= 2) {
                    //[字节流的总长度含0x00]--0x00
                    byte[] data = new byte[size - 1];
                    byteBuffer.get(data, 0, data.length);
                    //0x00
                    byteBuffer.get();
                    fileName = ByteUtils.utf8BytesToString(data);
                }
            } else {
                state = ATFileRespState.getFileState(toUnsignedInt(byteBuffer.get()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public byte[] toBytes() {
        if (cmd == ATFileCmd.DevGotFile.getValue()) {
            ByteBuffer byteBuffer = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN);
            byteBuffer.put((byte) getCmd());
            byteBuffer.put((byte) state.getCode());
            return Arrays.copyOf(byteBuffer.array(), byteBuffer.position());
        } else if (cmd == ATFileCmd.AppGotFile.getValue()) {
            if (type == null || fileName == null) return null;
            byte[] data = ByteUtils.stringToBytes(fileName + "\u0000");
            int length = data.length;
            if (length > 64) return null;
            ByteBuffer byteBuffer = ByteBuffer.allocate(20 + length).order(ByteOrder.LITTLE_ENDIAN);
            byteBuffer.put((byte) getCmd());
            byteBuffer.putInt(sessionId);
            byteBuffer.put((byte) type.getValue());
            byteBuffer.put((byte) data.length);
            byteBuffer.put(data);
            return Arrays.copyOf(byteBuffer.array(), byteBuffer.position());
        } else {
            return null;
        }
    }
}
