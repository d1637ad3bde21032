/*
 * Reads and writes the summary frame that opens a BLE file transfer, in little-endian order. parse
 * decodes either a device's push request (command, session id, category, control word, optional
 * unique id, CRC, size and name) or a reply carrying a state, control word and offset. toBytes
 * goes the other way: the current command decides whether it builds the reply to a device push or
 * the app's own push request. The 16-bit control word holds the MTU in bits 0 to 9 and the frame
 * limit in bits 10 to 13; formatControlValue packs it, and parseMtu and parseMaxFrames unpack it.
 */
package com.calrovia.plugin.ble.data.tracker.file;

import com.calrovia.plugin.ble.utils.ByteUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class ATFileSummary  extends ATFileData{
    /**
     * Default frame limit for app pushes; 15 is the largest value the 4-bit field in the control
     * word can hold.
     */
    public static final int CONTROL_CONFIRM = 15;
    /**
     * Default MTU for app pushes; it fits the 10-bit field, which tops out at 1023.
     */
    public static final int CONTROL_MTU = 244;

    private ATFileCategory type;
    /**
     * Only the low seven bits travel in the frame, next to a presence flag in bit 0.
     */
    private int uniqueId;
    private int mtu;
    private int maxFrames;
    private int crc;
    private int fileSize;
    private String fileName;
    /**
     * Byte offset taken from a reply frame, and written back when answering a device push.
     */
    private int fileOffset;
    private String filePath;
    private  byte[] fileData;

    public byte[] getFileData() {
        return fileData;
    }

    public void setFileData(byte[] fileData) {
        this.fileData = fileData;
    }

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

    public int getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(int uniqueId) {
        this.uniqueId = uniqueId;
    }

    public int getMtu() {
        return mtu;
    }

    public void setMtu(int mtu) {
        this.mtu = mtu;
    }

    public int getMaxFrames() {
        return maxFrames;
    }

    public void setMaxFrames(int maxFrames) {
        this.maxFrames = maxFrames;
    }

    public int getCrc() {
        return crc;
    }

    public void setCrc(int crc) {
        this.crc = crc;
    }

    public int getFileSize() {
        return fileSize;
    }

    public void setFileSize(int fileSize) {
        this.fileSize = fileSize;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public int getFileOffset() {
        return fileOffset;
    }

    public void setFileOffset(int fileOffset) {
        this.fileOffset = fileOffset;
    }

    @Override
    public String toString() {
        return "ATFileSummary{" +
                "sessionId=" + sessionId +
                ", state=" + state +
                ", type=" + type +
                ", uniqueId=" + uniqueId +
                ", mtu=" + mtu +
                ", maxFrames=" + maxFrames +
                ", crc=" + crc +
                ", fileSize=" + fileSize +
                ", fileName='" + fileName + '\'' +
                ", fileOffset=" + fileOffset +
                ", filePath=" + filePath +
                '}';
    }

    /*
        处理设备推文件
     * **/
    public ATFileSummary(byte[] data) {
        super(data);
    }

    /*
        处理APP推文件
     * **/
    public ATFileSummary(ATFileCmd cmd){
        super(cmd);
        // App-initiated transfers start with the default MTU, the default frame limit and the Log
        // category.
        this.mtu = CONTROL_MTU;
        this.maxFrames = CONTROL_CONFIRM;
        this.type = ATFileCategory.Log;
    }

    /*
        处理APP推文件
     * **/
    public ATFileSummary(ATFileCmd cmd, String filePath){
        super(cmd);
        this.mtu = CONTROL_MTU;
        this.maxFrames = CONTROL_CONFIRM;
        this.type = ATFileCategory.Log;
        this.filePath = filePath;
    }

    @Override
    public void parse(byte[] data) {
        // Null or empty input leaves every field unchanged.
        if (data == null || data.length == 0) {
            return;
        }
        // Any read past the end of a short frame is caught and printed, so fields decoded before
        // the failure keep their new values.
        try{
            ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
            cmd = toUnsignedInt(buffer.get());
            // A device push carries the full file description; any other command is read as a
            // reply.
            if(cmd == ATFileCmd.DevPushFile.getValue()){
                state = ATFileRespState.Success;
                sessionId = buffer.getInt();
                type = ATFileCategory.getFileCategory(toUnsignedInt(buffer.get()));
                int control = toUnsignedInt(buffer.getShort());
                mtu = parseMtu(control);
                maxFrames = parseMaxFrames(control);

                int byte7 = toUnsignedInt(buffer.get());
                // Only bit 0 of the unsigned byte can meet this mask, so the id is read only when
                // that flag is set. For example, 0x0B gives flag 1 and id 0x0A >> 1 = 5. Otherwise
                // uniqueId keeps its previous value.
                if((byte7 & 0xFE01) == 1){
                    uniqueId = (byte7 & 0x01FE)>>1;
                }
                crc =buffer.getInt();
                fileSize = buffer.getInt();
                // The length counts a terminating byte, so length - 1 name bytes are copied and
                // the terminator is read and dropped.
                int fileNameLength = buffer.get();
                byte[] fileNameData = new byte[fileNameLength - 1];
                buffer.get(fileNameData, 0, fileNameData.length);
                buffer.get();

                fileName = ByteUtils.bytesToString(fileNameData);

            }else{
                // Reply layout: command, state code, control word, then a 32-bit offset.
                state = ATFileRespState.getFileState(toUnsignedInt(buffer.get()));
                int control = toUnsignedInt(buffer.getShort());
                mtu = parseMtu(control);
                maxFrames = parseMaxFrames(control);
                fileOffset = buffer.getInt();
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }


    }

    private int parseMtu(int control){
       return  control & 0x03FF;
    }

    private int parseMaxFrames(int control){
        // Example: control 0x3CF4 gives 0x3C00 >> 10 = 15 frames, and parseMtu gives 0xF4 = 244.
        return  (control & 0x3C00)>>10;
    }
    /**
     * This is the inverse of the two parsers, and out-of-range inputs are masked. For example, mtu
     * 244 and maxFrames 15 give 0x3C00 | 0xF4 = 0x3CF4.
     */
    public static int formatControlValue(int mtu, int maxFrames){
        return (((maxFrames<<10) & 0x3C00) | (mtu & 0x03FF));
    }

    @Override
    public byte[] toBytes() {
        // The answer to a device push is 8 bytes: command, state, control word and offset. The
        // 20-byte buffer is trimmed to what was written.
        if(cmd == ATFileCmd.DevPushFile.getValue()){
            ByteBuffer buffer = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN);
            buffer.put((byte) getCmd());
            buffer.put((byte) state.getCode());
            buffer.putShort((short) ATFileSummary.formatControlValue(mtu, maxFrames));
            buffer.putInt(fileOffset);
            return  Arrays.copyOf(buffer.array(), buffer.position());
        }else if(cmd == ATFileCmd.AppPushFile.getValue()){
            // The name is sent with a terminator that the length byte counts, matching parse; an
            // encoded name longer than 64 bytes yields null.
            byte[] nameData = ByteUtils.toBytes(fileName+"\0");
            int nameLength = nameData.length;
            if(nameLength > 64)  return  null;
            // The header is 18 bytes plus the name, so 20 + nameLength leaves room, and the copy
            // trims to the written length.
            ByteBuffer buffer = ByteBuffer.allocate(20+nameLength).order(ByteOrder.LITTLE_ENDIAN);
            buffer.put((byte) getCmd());
            buffer.putInt(sessionId);
            buffer.put((byte)type.getValue());
            buffer.putShort((short) ATFileSummary.formatControlValue(mtu, maxFrames));
            // A zero or negative id sends 0, which is a clear flag. Otherwise & binds before |, so
            // id 5 becomes (10 & 0xFE) | 1 = 0x0B.
            if(uniqueId <= 0){
                buffer.put((byte) 0);
            }else{
                byte byte7 = (byte) ((uniqueId<<1) & 0xFE | 0x01);
                buffer.put(byte7);
            }
            buffer.putInt(crc);
            buffer.putInt(fileSize);
            buffer.put((byte)nameLength);
            buffer.put(nameData);
            return  Arrays.copyOf(buffer.array(), buffer.position());
        }else{
            // Any other command produces no frame.
            return null;
        }
    }
}
