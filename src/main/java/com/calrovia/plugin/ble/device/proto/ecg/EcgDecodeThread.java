/*
 * Decodes BLE byte chunks into ECG packets on its own thread and hands each packet to the
 * registered listener. run waits on the shared queue's monitor and passes each polled chunk to
 * decoding. decoding reads an 8-byte little-endian header and then does one of three things: it
 * emits a whole packet, splits a chunk that holds more than one packet, or keeps a partial packet
 * in ecgPacket for later chunks to fill. Bytes that do not start with a header are either appended
 * to the pending packet or rescanned by resetData. Packets and debug messages are dropped while no
 * listener is registered.
 */
package com.calrovia.plugin.ble.device.proto.ecg;

import com.calrovia.plugin.ble.utils.ByteUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Queue;

public class EcgDecodeThread extends Thread {

    private OnEcgPacketListener callback;
    /**
     * Shared with the producers, which must synchronize on this same queue and call notify after
     * adding a chunk so that run wakes from wait.
     */
    private Queue<byte[]> dataQueues;

    /**
     * Holds chunks shorter than a header until a longer chunk arrives, with room for 1024 bytes;
     * it is null when nothing is parked.
     */
    private ByteBuffer mBuffer;
    /**
     * Holds the packet still being assembled across chunks, or the last one completed by
     * appending; a new valid header clears it.
     */
    private EcgPacket ecgPacket;
    private boolean isHistoryData;

    public EcgDecodeThread(String name, Queue<byte[]> queue) {
        super(name);
        dataQueues = queue;
    }

    /**
     * 注册回调
     */
    public void register(boolean isHistory, OnEcgPacketListener listener) {
        this.callback = listener;
        this.isHistoryData = isHistory;
    }

    @Override
    public void run() {
        super.run();
        while (!isInterrupted()) {
            // Holding the queue's monitor is required for wait, and it keeps producers from adding
            // chunks while the loop drains the queue.
            synchronized (dataQueues) {
                try {
                    // Blocks until a producer notifies on the queue, but only while it is empty;
                    // every queued chunk is then decoded before waiting again.
                    if (dataQueues.isEmpty()) dataQueues.wait();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                while (dataQueues.size() > 0) {
                    byte[] pack = dataQueues.poll();
                    decoding(pack);
                }
            }
        }
    }

    /**
     * Called recursively on leftover, merged or rescanned bytes; the monitor on this thread object
     * is reentrant, so those nested calls do not block.
     */
    private synchronized void decoding(byte[] data) {
        if (data == null || data.length == 0) {
            System.err.println("no data");
            return;
        }

        log("decoding.len  >>" + data.length + "; size=" + dataQueues.size() + "; buffer=" + mBuffer, false);

        // A chunk shorter than a header is parked in mBuffer and prefixed to the next chunk. A
        // second short chunk in a row is added after the parked bytes.
        if (data.length < 8) {
            // When nothing is parked but a partial packet is pending, the short chunk is its
            // continuation and is appended directly.
            if (mBuffer == null && ecgPacket != null && !ecgPacket.isCompleted()) {
                appendEcgPacket(data);
                return;
            }
            System.err.println("uncompleted pack=" + ByteUtils.byte2hex(data));
            if (mBuffer == null) {
                mBuffer = ByteBuffer.allocate(1024).order(ByteOrder.LITTLE_ENDIAN);
            }
            mBuffer.put(data);
            return;
        }
        // Example: 3 parked bytes followed by a 20-byte chunk are decoded as one 23-byte array;
        // mBuffer is dropped first so the nested call reaches header parsing.
        if (mBuffer != null) {
            byte[] first = Arrays.copyOf(mBuffer.array(), mBuffer.position());
            int allSize = first.length + data.length;
            byte[] mergeBytes = new byte[allSize];
            System.arraycopy(first, 0, mergeBytes, 0, first.length);
            System.arraycopy(data, 0, mergeBytes, first.length, data.length);
            mBuffer.clear();
            mBuffer = null;
            decoding(mergeBytes);
            return;
        }

        // The header is laid out as byte 0 tag, byte 1 sample-rate type, bytes 2 to 5 packet id,
        // and bytes 6 and 7 total packet length including these 8 bytes.
        byte[] header = new byte[8];
        System.arraycopy(data, 0, header, 0, header.length);
        ByteBuffer buffer = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
        int tag = ByteUtils.toUnsignedInt(buffer.get());
        int type = ByteUtils.toUnsignedInt(buffer.get());
        EcgSampleRate sampleRate = EcgSampleRate.getDataType(type);
        int id = buffer.getInt();
        int len = ByteUtils.toUnsignedInt(buffer.getShort());
        // Without a 0xff tag and a known type, the chunk is either the tail of the pending packet
        // or gets rescanned; a null from resetData is dropped by the nested call as no data.
        if (tag != 0xff || sampleRate == EcgSampleRate.Unknown) {
            if (this.ecgPacket != null && !ecgPacket.isCompleted()) {
                appendEcgPacket(data);
            } else {
                byte[] resetBytes = resetData(data);
                decoding(resetBytes);
            }
            return;
        }

        // A length outside 8 to 1024 rejects the header, so its 8 bytes are skipped and the rest
        // is decoded as a fresh chunk.
        if (len > 1024 || len < 8) {
            log("#EcgPacket.Exception=" + ByteUtils.byte2hexString(header), true);
            byte[] nextBytes = new byte[data.length - 8];
            System.arraycopy(data, 8, nextBytes, 0, nextBytes.length);
            decoding(nextBytes);
            return;
        }

        // 上一包为异常时 回调错误信息
        if (checkEcgPacket()) {
            String error = formatErrorInfo(ecgPacket);
            log(error, true);
        }
        // A valid header starts a new packet, so any pending partial packet is discarded here.
        this.ecgPacket = null;

        int payloadSize = len - 8;
        int other = data.length - 8;
        log("id >>" + id + "; len=" + len + "; rate=" + sampleRate + "; payload=" + payloadSize + "; other=" + other, false);

        byte[] tempBytes = new byte[data.length - 8];
        // Example: len 28 with a 28-byte chunk gives 20 payload bytes, exactly payloadSize.
        if (len == tempBytes.length + 8) {//完整的包
            System.arraycopy(data, 8, tempBytes, 0, tempBytes.length);
            // 数据序号 len payloadSize
            formatPacket(tag, sampleRate, id, len, payloadSize, tempBytes);
            return;
        }

        // Example: len 28 with a 40-byte chunk emits bytes 8 to 27 as the payload, and the 12
        // bytes from index 28 on are decoded as the next chunk.
        if (tempBytes.length > payloadSize) {//是否有粘包的情况
            byte[] itBytes = new byte[payloadSize];
            System.arraycopy(data, 8, itBytes, 0, itBytes.length);
            formatPacket(tag, sampleRate, id, len, payloadSize, itBytes);

            int otherSize = data.length - len;
            if (otherSize > 0) {
                byte[] otherBytes = new byte[otherSize];
                System.arraycopy(data, itBytes.length + 8, otherBytes, 0, otherBytes.length);
                decoding(otherBytes);
            }
            return;
        }


        // The chunk is shorter than len, so the whole chunk, header included, seeds the EcgPacket,
        // and later chunks are appended until it reports completion.
        if (len > 0) {// 不完整的包
            System.arraycopy(data, 8, tempBytes, 0, tempBytes.length);
            this.ecgPacket = new EcgPacket(data, isHistoryData);
        }
    }

    /**
     * Requires a non-null ecgPacket. Once the packet is complete, a copy goes to the listener, and
     * any bytes past its end from getOtherBytes are decoded as a new chunk.
     */
    private void appendEcgPacket(byte[] data) {
        ecgPacket.appendBytes(data);
        if (ecgPacket.isCompleted()) {
            callback(toNewPacket(ecgPacket));
            byte[] otherBytes = ecgPacket.getOtherBytes();
            if (otherBytes != null && otherBytes.length > 0) {
                decoding(otherBytes);
            }
        }
    }

    private void formatPacket(int tag, EcgSampleRate sampleRate, int id, int len, int payloadSize, byte[] tempBytes) {
        EcgPacket ecgPacket = new EcgPacket();
        ecgPacket.setTag(tag);
        ecgPacket.setId(id);
        ecgPacket.setLen(len);
        ecgPacket.setPayloadSize(payloadSize);
        ecgPacket.setPayload(tempBytes);

        ecgPacket.setCompleted(true);
        ecgPacket.setHistoryData(isHistoryData);
        ecgPacket.setType(sampleRate);
        ecgPacket.setValid(ecgPacket.checkData(tempBytes));
        callback(ecgPacket);
    }

    /**
     * 重置数据
     */
    private byte[] resetData(byte[] data) {
        int pos = -1;
        long startUtc = System.currentTimeMillis();
        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN);
        do {
            int head = ByteUtils.toUnsignedInt(buffer.get());
            if (head == 0xff) {
                if (buffer.position() + 1 >= data.length) {
                    pos = buffer.position() - 1;
                    break;
                }
                int type = ByteUtils.toUnsignedInt(buffer.get());
                if (EcgSampleRate.getDataType(type) != EcgSampleRate.Unknown) {
                    pos = buffer.position() - 2;
                    break;
                }
                buffer.position(buffer.position() - 1);
            }
        } while (buffer.position() < data.length);

        long time = System.currentTimeMillis() - startUtc;
        System.err.println("#EcgPacket.Reset=" + startUtc + "; Time=" + time + "; Len=" + pos + "[" + data.length + "]");
        if (pos != -1) {
            byte[] validBytes = new byte[data.length - pos];
            System.arraycopy(data, pos, validBytes, 0, validBytes.length);
            return validBytes;
        }
        return null;
    }

    /**
     * 复制新的数据对象
     */
    private EcgPacket toNewPacket(EcgPacket packet) {
        EcgPacket pck = new EcgPacket();
        pck.setEmpty(false);
        pck.setHistoryData(packet.isHistoryData());
        pck.setPayload(packet.getPayload());
        pck.setType(packet.getType());
        pck.setCompleted(packet.isCompleted());
        pck.setCheckSum(packet.getCheckSum());
        pck.setId(packet.getId());
        pck.setLen(packet.getLen());
        pck.setDeviceSn(packet.getDeviceSn());
        pck.setErrorMsg(packet.getErrorMsg());
        pck.setList(packet.getList());
        pck.setPayloadSize(packet.getPayloadSize());
        pck.setTag(packet.getTag());

        pck.setValid(packet.isValid());
        return pck;
    }


    private void callback(EcgPacket packet) {
        if (callback != null) callback.onUnpackResult(packet);
    }

    private void log(String msg, boolean save) {
        if (callback != null) callback.onDebugMessage(msg, save);
    }

    /**
     * True only for a pending packet that has collected frames and is not both complete and valid.
     */
    private boolean checkEcgPacket() {
        if (ecgPacket == null) return false;
        if (ecgPacket.getList() == null) return false;
        if (ecgPacket.isCompleted() && ecgPacket.isValid()) return false;
        return ecgPacket.getList().size() > 0;
    }

    /**
     * Returns "#" when there are no frames; otherwise it returns the packet id followed by each
     * frame in hex, numbered from 0.
     */
    private String formatErrorInfo(EcgPacket ecgPacket) {
        if (ecgPacket == null || ecgPacket.getList() == null) return "#";
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append("#EcgPacket.Exception=" + ecgPacket.getId() + ";");
        int index = 0;
        for (byte[] it : ecgPacket.getList()) {
            stringBuffer.append("frame[" + index + "]=" + ByteUtils.byte2hex(it) + ";");
            index++;
        }
        return stringBuffer.toString();
    }
}
