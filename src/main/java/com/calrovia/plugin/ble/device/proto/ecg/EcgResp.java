/*
 * Parses a response frame from the ECG device: a tag byte, a command byte mapped through
 * BTEcgConfigCmd, a little-endian 2-byte payload length len, len payload bytes and one trailing
 * byte, so a whole response is len + 5 bytes. The first two payload bytes give reqCmd and resp. A
 * frame of any other length with len above 0 leaves the response incomplete, and append must then
 * supply the remaining bytes until the buffer is full.
 */
package com.calrovia.plugin.ble.device.proto.ecg;

import com.calrovia.plugin.ble.data.IDeviceData;
import com.calrovia.plugin.ble.data.ecg.BTEcgConfigCmd;
import com.calrovia.plugin.ble.utils.ByteUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class EcgResp extends IDeviceData {

    private int tag;
    private BTEcgConfigCmd configCmd;
    private int id;
    private int len;
    private byte[] payload;
    private int checkSum;
    private boolean completed;
    private int payloadSize;
    private ByteBuffer buffer;

    private int reqCmd;
    private int resp;

    public int getReqCmd() {
        return reqCmd;
    }

    public int getResp() {
        return resp;
    }

    public boolean isCompleted() {
        return completed;
    }

    public byte[] getPayload() {

        return payload;
    }

    @Override
    public String toString() {
        return "EcgResp{" +
                "tag=" + tag +
                ", configCmd=" + configCmd +
                ", id=" + id +
                ", len=" + len +
                ", payload=" + ByteUtils.toHexString(payload) +
                ", checkSum=" + checkSum +
                ", completed=" + completed +
                ", payloadSize=" + payloadSize +
                ", reqCmd=" + reqCmd +
                ", resp=" + resp +
                '}';
    }

    public EcgResp(byte[] src) {
        this.srcData = src;
        parse();
    }


    private void parse() {

        if (srcData == null || srcData.length == 0) return;

        ByteBuffer buffer = ByteBuffer.wrap(srcData).order(ByteOrder.LITTLE_ENDIAN);

        tag = toUnsignedInt(buffer.get());

        int config = toUnsignedInt(buffer.get());

        configCmd = BTEcgConfigCmd.getType(config);

        len = toUnsignedInt(buffer.getShort());

        // Example: len 2 needs a 7-byte frame; in this path the trailing byte is neither read nor
        // stored.
        if (len + 5 == srcData.length) {

            byte[] payload = new byte[len];

            buffer.get(payload, 0, payload.length);

            completed = true;

            this.payload = payload;
            this.buffer = null;

            this.payloadSize = payload.length;

            if (this.payload.length >= 2) {

                this.reqCmd = (toUnsignedInt(this.payload[0]));

                this.resp = (toUnsignedInt(this.payload[1]));

            }


        } else {

            // A short frame starts a buffered response. Only the payload bytes present in the
            // frame are read; the rest, and the trailing byte, arrive through append.
            if (len > 0) {

                byte[] payload = new byte[Math.min(len, buffer.remaining())];

                buffer.get(payload, 0, payload.length);

                completed = false;

                // The buffer also takes the trailing byte, so it completes at len + 1 bytes; with
                // len 0 no buffer is created.
                this.payloadSize = len + 1;

                this.buffer = ByteBuffer.allocate(payloadSize);

                this.buffer.put(payload);
            }


        }
    }

    /**
     * A chunk that would overflow the buffer is dropped whole. On completion payload holds all len
     * + 1 bytes, trailing byte included, unlike the single-frame path, and checkSum is the chunk's
     * last byte, which is also the payload's last. Example: len 6 and an 8-byte first frame buffer
     * 4 of 7 bytes; a 3-byte chunk then completes it.
     */
    public void append(byte[] src) {

        if (src == null || src.length == 0) return;

        int sum = src.length + buffer.position();
        if (sum > payloadSize) {
            System.err.println("failed to append bytes,");
            return;
        }

        if (sum <= payloadSize) {
            buffer.put(src);
        }

        if (buffer.position() == payloadSize) {
            //success append last
            completed = true;
            this.payload = Arrays.copyOf(this.buffer.array(), buffer.position());
            this.payloadSize = this.payload.length;
            srcData = payload;
            checkSum = toUnsignedInt(src[src.length - 1]);

            ByteBuffer buffer = ByteBuffer.allocate(this.payload.length + 4).order(ByteOrder.LITTLE_ENDIAN);
            buffer.put((byte) this.tag);
            buffer.put((byte) this.configCmd.getCmd());
            buffer.putShort((short) this.len);
            buffer.put(this.payload, 0, this.payload.length);

            // Requires more than 2 bytes here, against at least 2 in parse; because the trailing
            // byte is counted, len 2 still qualifies.
            if (this.payload.length > 2) {

                this.reqCmd = (toUnsignedInt(this.payload[0]));

                this.resp = (toUnsignedInt(this.payload[1]));

            }


        }


    }
}
