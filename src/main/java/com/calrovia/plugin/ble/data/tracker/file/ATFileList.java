package com.calrovia.plugin.ble.data.tracker.file;

import com.calrovia.plugin.ble.utils.ByteUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 获取某一目录下的文件名.
 */
public class ATFileList extends ATFileData {
    private ATFileCategory type;
    private int count;
    private List<String> fileNames;

    public ATFileCategory getType() {
        return type;
    }

    public void setType(ATFileCategory type) {
        this.type = type;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public List<String> getFileNames() {
        return fileNames;
    }

    public void setFileNames(List<String> fileNames) {
        this.fileNames = fileNames;
    }

    @Override
    public String toString() {
        return "ATFileList{" +
                "sessionId=" + sessionId +
                ", state=" + state +
                ", type=" + type +
                ", count=" + count +
                ", fileNames=" + fileNames +
                '}';
    }


    public ATFileList(byte[] raws) {
        super(raws);
    }

    public ATFileList(ATFileCmd fileCmd) {
        super(fileCmd);
    }

    @Override
    public void parse(byte[] bytes) {
        if (bytes == null || bytes.length <= 0) return;
        try {
            //解析
            ByteBuffer byteBuffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
            this.cmd = toUnsignedInt(byteBuffer.get());
            if (this.cmd == ATFileCmd.DevGotFileList.getValue()) {
                state = ATFileRespState.Success;
                sessionId = byteBuffer.getInt();
                type = ATFileCategory.getFileCategory(toUnsignedInt(byteBuffer.get()));
            } else {
                state = ATFileRespState.getFileState(toUnsignedInt(byteBuffer.get()));
                type = ATFileCategory.getFileCategory(toUnsignedInt(byteBuffer.get()));
                count = toUnsignedInt(byteBuffer.get());
                int temp = count;
                fileNames = new ArrayList<>();
                while (temp > 0) {
                    int size = toUnsignedInt(byteBuffer.get());
                    //[字节流的总长度含0x00]--0x00
                    byte[] data = new byte[size - 1];
                    byteBuffer.get(data, 0, data.length);
                    //0x00
                    byteBuffer.get();

                    String fileName = ByteUtils.utf8BytesToString(data);
                    fileNames.add(fileName);
                    temp--;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public byte[] toBytes() {
        if (cmd == ATFileCmd.AppGotFileList.getValue()) {
            ByteBuffer byteBuffer = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN);
            byteBuffer.put((byte) getCmd());
            byteBuffer.putInt(sessionId);
            byteBuffer.put((byte) type.getValue());
            return Arrays.copyOf(byteBuffer.array(), byteBuffer.position());
        } else if (cmd == ATFileCmd.DevGotFileList.getValue()) {
            if (fileNames == null || fileNames.size() == 0) return null;
            int size = 0;
            List<byte[]> dataList = new ArrayList<>();
            for (String fileName : fileNames) {
                byte[] data = ByteUtils.stringToBytes(fileName + "\u0000");
                if (fileName == null || data.length > 64)
                    continue;
                size = size + data.length;
                dataList.add(data);
            }
            if (size == 0) return null;
            ByteBuffer byteBuffer = ByteBuffer.allocate(20 + dataList.size() + size).order(ByteOrder.LITTLE_ENDIAN);
            byteBuffer.put((byte) getCmd());
            byteBuffer.put((byte) state.getCode());
            byteBuffer.put((byte) type.getValue());
            byteBuffer.put((byte) fileNames.size());
            for (byte[] data : dataList) {
                byteBuffer.put((byte) data.length);
                byteBuffer.put(data);
            }
            return Arrays.copyOf(byteBuffer.array(), byteBuffer.position());
        } else {
            return null;
        }
    }
}
