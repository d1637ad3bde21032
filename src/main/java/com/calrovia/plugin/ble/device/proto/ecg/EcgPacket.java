/*
 * Holds one ECG data packet and assembles it from one or more radio frames. A packet is an 8-byte
 * little-endian header followed by len - 8 bytes whose last byte is the checksum. The header holds
 * a tag byte, a sample-rate code byte, a 4-byte id and a 2-byte total length len. The byte-array
 * constructor parses the first frame; if the packet is longer than that frame, appendBytes
 * collects the payload in an internal buffer until exactly len - 8 bytes are present, and bytes
 * past the packet end are kept in extra. Once the payload is complete, verifyChecksum moves the
 * checksum byte out of payload and sets valid; the no-argument constructor gives an empty packet
 * that the caller fills through setters.
 */
package com.calrovia.plugin.ble.device.proto.ecg;

import android.util.Log;

import com.calrovia.plugin.ble.data.IDeviceData;
import com.calrovia.plugin.ble.utils.ByteUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

public class EcgPacket extends IDeviceData {
    private int tag;
    /**
     * Decoded from the header's second byte; verifyChecksum writes its code back into the summed
     * header, so it must be set before that call.
     */
    private SampleRate type;
    private int id;
    /**
     * Total packet length from the header, counting the 8 header bytes and the checksum byte;
     * payloadSize is always derived as len - 8.
     */
    private int len;
    /**
     * After a verifyChecksum call, this is the payload without its trailing checksum byte.
     */
    private byte[] payload;
    private int checkSum;
    private boolean completed;
    private int payloadSize;
    /**
     * Accumulates the payload of a packet that spans frames; null when the first frame already
     * held the whole packet, and appendBytes never sets it back to null.
     */
    private ByteBuffer buffer;
    private String header = "000000000000C02209250001";
    private boolean historyData;
    private String message;
    /**
     * Every raw frame fed in, in arrival order, including the first; the parser hex-dumps this
     * list when a packet is dropped unfinished or fails its checksum.
     */
    private ArrayList<byte[]> frames;
    /**
     * Bytes that followed the end of this packet in the same frame, that is the start of the next
     * packet, which the parser decodes separately.
     */
    private byte[] extra;
    private boolean valid;
    /**
     * Checksum computed by the most recent verifyChecksum call, kept for the parser's mismatch
     * report.
     */
    private int calcChecksum;
    private AtomicBoolean ready;

    public boolean getBatteryOk() {
        return batteryOk;
    }

    public void setBatteryOk(boolean batteryOk) {
        this.batteryOk = batteryOk;
    }

    private boolean batteryOk;

    public int getBattery() {
        return battery;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    private int battery;

    public int getCalcChecksum() {
        return calcChecksum;
    }

    public boolean isSync() {
        return sync;
    }

    public void setSync(boolean sync) {
        this.sync = sync;
    }

    private boolean sync;

    public void setLabel(String label) {
        this.label = label;
    }

    private String label;

    public void setReady(boolean ready) {
        this.ready.set(ready);
    }


    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public byte[] getExtra() {
        return extra;
    }

    public ArrayList<byte[]> getFrames() {
        return frames;
    }

    public void setFrames(ArrayList<byte[]> frames) {
        this.frames = frames;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isHistoryData() {
        return historyData;
    }

    public void setHistoryData(boolean historyData) {
        this.historyData = historyData;
    }

    public String getHeader() {
        return header;
    }

    public void setHeader(String header) {
        this.header = header;
    }

    public int getPayloadSize() {
        return payloadSize;
    }

    public void setPayloadSize(int payloadSize) {
        this.payloadSize = payloadSize;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public int getTag() {
        return tag;
    }

    public void setTag(int tag) {
        this.tag = tag;
    }


    public SampleRate getType() {
        return type;
    }

    public void setType(SampleRate type) {
        this.type = type;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getLen() {
        return len;
    }

    public void setLen(int len) {
        this.len = len;
    }

    public byte[] getPayload() {
        return payload;
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }

    public int getCheckSum() {
        return checkSum;
    }

    public void setCheckSum(int checkSum) {
        this.checkSum = checkSum;
    }

    /**
     * Static and mutable, so it switches verification for every packet at once; when false,
     * verifyChecksum returns false before touching any field, so packets come out with valid false
     * and payload as it was.
     */
    public static boolean CHECKSUM_ENABLE = true;


    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("EcgPacket{");
        sb.append(", tag=").append(tag);
        sb.append(", type=").append(type);
        sb.append(", id=").append(id);
        sb.append(", len=").append(len);
        sb.append(", checkSum=").append(checkSum);
        sb.append(", completed=").append(completed);
        sb.append(", payloadSize=").append(payloadSize);
        sb.append(", isHistoryData=").append(historyData);
        sb.append(", isValid=").append(valid);
        sb.append(", battery=").append(battery).append("[").append(batteryOk ? "T" : "F").append("]");
        sb.append('}');
        return sb.toString();
    }


    /**
     * Parses the first frame at once. If the frame holds less than len bytes, the packet stays
     * incomplete and later frames must go through appendBytes.
     */
    public EcgPacket(byte[] src, boolean isHistoryData) {
        this.srcData = src;
        this.historyData = isHistoryData;
        frames = new ArrayList<>();
        ready = new AtomicBoolean(false);
        parse();
    }


    public EcgPacket() {
        frames = new ArrayList<>();
        ready = new AtomicBoolean(true);
    }

    /**
     * Example: a 20-byte frame with len 50 gives payloadSize 42 and a 12-byte slice, so the third
     * branch buffers 12 of 42 bytes; a 60-byte frame with len 50 takes the second branch, keeping
     * 42 payload bytes and 10 extra bytes.
     */
    private void parse() {

        // Null or empty input leaves every header field at zero and buffer null, so appendBytes on
        // such a packet always returns false.
        if (srcData == null || srcData.length == 0) return;

        frames.add(srcData);
        ByteBuffer buffer = ByteBuffer.wrap(srcData).order(ByteOrder.LITTLE_ENDIAN);

        tag = toUnsignedInt(buffer.get());

        int code = toUnsignedInt(buffer.get());

        type = SampleRate.fromCode(code);

        // id is a signed 4-byte little-endian int and may be negative; len is an unsigned 16-bit
        // value from 0 to 65535.
        id = buffer.getInt();
        len = toUnsignedInt(buffer.getShort());
        // len counts the header, so len 8 means no payload at all and a len below 8 gives a
        // negative size.
        payloadSize = len - 8;
        // Everything in this frame after the header; its length against payloadSize picks one of
        // three branches.
        byte[] payload = new byte[srcData.length - 8];
        if (len == payload.length + 8) {
            //the frame holds exactly one whole packet
            buffer.get(payload, 0, payload.length);
            completed = true;
            this.buffer = null;
            valid = verifyChecksum(payload);
        } else {
            // The frame runs past the end of the packet, and the surplus belongs to the packets
            // that follow.
            if (payload.length > payloadSize) {
                //将负载数据单独取出来
                byte[] result = new byte[payloadSize];
                buffer.get(result, 0, result.length);
                // Equal to payload.length - payloadSize, the number of bytes left after this
                // packet.
                int extralen = srcData.length - len;
                if (extralen > 0) {
                    extra = new byte[extralen];
                    buffer.get(extra, 0, extra.length);
                }
                completed = true;
                this.buffer = null;
                valid = verifyChecksum(result);
            } else if (len > 0) {
                buffer.get(payload, 0, payload.length);
                completed = false;
                // Sized to the full payload. appendBytes fills it up to exactly payloadSize and uses
                // position == payloadSize as its completion test.
                this.buffer = ByteBuffer.allocate(payloadSize);
                this.buffer.put(payload);
            }
        }
        // This buffer is the local wrapper over srcData, which shadows the field; clearing it only
        // rewinds the wrapper and leaves the field's collected bytes untouched.
        if (buffer != null) {
            buffer.clear();
        }
    }

    /**
     * Returns false when there is no assembly buffer, when src is null or empty, or when copying
     * throws; otherwise true whether or not the packet is now complete, so callers must check
     * isCompleted. Example: payloadSize 42 with 32 bytes held and a 20-byte frame: 10 bytes fill
     * the buffer, 10 go to extra, and message reads Payload.Size=42; Data.Size=20; Last.Size=10.
     */
    public boolean appendBytes(byte[] src) {
        if (buffer == null) {
            return false;
        }
        // Position before this append, used only in the error log.
        int pos = buffer.position();
        try {
            if (src != null && src.length > 0) {
                frames.add(src);
                int sum = src.length + buffer.position();
                if (sum > payloadSize) {
                    int len = src.length;
                    byte[] realData = new byte[payloadSize - buffer.position()];
                    System.arraycopy(src, 0, realData, 0, realData.length);
                    int size = src.length - realData.length;
                    if (size > 0) {
                        extra = new byte[src.length - realData.length];
                        System.arraycopy(src, realData.length, extra, 0, extra.length);
                    }
                    src = realData;
                    buffer.put(src);
                    message = "Payload.Size=" + (payloadSize + "; ");
                    message += ("Data.Size=" + len + "; ");
                    message += "Last.Size=" + realData.length;

                } else if (sum <= payloadSize) {
                    buffer.put(src);
                }
                // Position can reach payloadSize but never pass it, because the overflow branch
                // copies only the room that is left.
                if (buffer.position() == payloadSize) {
                    //success append last
                    completed = true;
                    valid = verifyChecksum(Arrays.copyOf(buffer.array(), buffer.position()));
                    return true;
                }
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            byte[] old = Arrays.copyOf(buffer.array(), buffer.position());
            Log.e("LS-SP", "EcgPacket.Exception=" + ByteUtils.toHexString(old) + "; Append=" + ByteUtils.toHexString(src) + "; pos=" + pos + "; payloadSize=" + payloadSize);
        }
        return false;
    }

    /**
     * Has side effects: it stores the trailing byte as checkSum, replaces payload with the bytes
     * before it and stores calcChecksum. The expected value is rebuilt from the current tag, type
     * code, id and len fields plus the stripped payload, and only the low 8 bits of
     * ByteUtils.sumUnsignedBytes over that array are compared. Example: a 42-byte argument gives a
     * 41-byte payload and a 49-byte array to sum.
     */
    public boolean verifyChecksum(byte[] payload) {

        if (payload == null || payload.length == 0) return false;

        if (!CHECKSUM_ENABLE) return false;

        //the last byte carries the checksum
        checkSum = toUnsignedInt(payload[payload.length - 1]);

        this.payload = new byte[payload.length - 1];
        System.arraycopy(payload, 0, this.payload, 0, this.payload.length);

        ByteBuffer buffer = ByteBuffer.allocate(this.payload.length + 8).order(ByteOrder.LITTLE_ENDIAN);

        buffer.put((byte) this.tag);
        buffer.put((byte) this.type.getCode());
        buffer.putInt(this.id);
        // len goes back as 16 bits, the same width the header stores it in.
        buffer.putShort((short) this.len);
        buffer.put(this.payload, 0, this.payload.length);

        calcChecksum = (ByteUtils.sumUnsignedBytes(buffer.array()) & 0xFF);

        return calcChecksum == checkSum;
    }

    /**
     * Rewinds the assembly buffer to position 0 without changing completed, valid or payload; a
     * later appendBytes would write from the start again.
     */
    public void clearBuffer() {

        if (buffer != null) {
            buffer.clear();
        }
    }


}
