/*
 * Reassembles ECG frames from raw byte chunks and hands each finished frame to a listener. parse()
 * queues chunks from the caller's thread, and run() drains the queue on this thread into
 * decoding(). decoding() reads the 8-byte header, delivers whole frames at once, splits chunks
 * that carry more than one frame and recurses on the rest. Frames longer than their chunk are kept
 * as a pending EcgPacket that later chunks are appended to, fragments under 8 bytes wait in a side
 * buffer, and chunks with no header are scanned forward to the next header. Before delivery,
 * history packets get a next-data flag read from the payload's electrode field.
 */
package com.calrovia.plugin.ble.device.proto.ecg;

import android.util.Log;

import com.calrovia.plugin.ble.utils.ByteUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 *
 * 数据拆包线程
 */
public class EcgParseThread extends Thread {


    /**
     * 数据缓存队列
     */
    private Queue<byte[]> dataQueues = new ConcurrentLinkedQueue<>();
    /**
     * 缓存不完整的数据
     */
    private ByteBuffer mBuffer;
    /**
     * Frame still being assembled across chunks. After it completes it stays set until it is
     * replaced or cleared, so the code checks isCompleted() rather than null to decide whether a
     * chunk should be appended to it.
     */
    private EcgPacket ecgPacket;
    /**
     * Listener from the latest parse() call; without it, packets are not delivered and debug
     * messages go nowhere.
     */
    private OnEcgPacketListener callback;
    /**
     * Like the listener, it is held per thread rather than per chunk, so the value from the latest
     * parse() applies to every packet delivered afterwards, even from chunks queued before that
     * call.
     */
    private boolean isHistoryData;


    /**
     * Producer side, callable from any thread, since the concurrent queue hands chunks to run().
     * Null or empty chunks are ignored without touching the listener or the history flag.
     */
    public void parse(byte[] data, boolean isHistory, OnEcgPacketListener listener) {
        if (data == null || data.length == 0) {
            return;
        }
        this.callback = listener;
        dataQueues.offer(data);
        this.isHistoryData = isHistory;
    }

    /**
     * Drops queued chunks, the pending frame and any cached fragment, so the next chunk is parsed
     * as if the stream started fresh.
     */
    public void clearCache() {
        dataQueues.clear();
        ecgPacket = null;
        if (mBuffer != null) {
            mBuffer.clear();
            mBuffer = null;
        }
    }

    /**
     * Consumer loop until interrupted. It takes one chunk at a time so frames are decoded in
     * arrival order. An exception from one chunk is logged and the loop goes on with the next.
     * decoding() is synchronized, so a direct call from another thread cannot interleave with this
     * loop's call.
     */
    @Override
    public void run() {
        super.run();
        while (!this.isInterrupted()) {
            try {
                if ((dataQueues.size() > 0)) {
                    byte[] pack = dataQueues.poll();
                    decoding(pack);
                }
            } catch (Exception e) {
                e.printStackTrace();
                String log = "#ParseThread.Exception=" + e.toString();
                log(log, true);
            }
        }
    }

    /**
     * 帧头（0xff）	帧类型(uint8_t)	    数据包ID（uint32_t）	长度（uint16_t）	负载数据	    校验和（uint8_t）
     * 1 byte	    1 byte	                        4 bytes	            2 bytes	        len - 8	        1 byte
     *
     */

    public synchronized void decoding(byte[] data) {
        // Null also arrives from resetData() when a chunk holds no header, and an empty array
        // arrives from the bad-length branch when a chunk is only a header; both end the recursion
        // here.
        if (data == null || data.length == 0) {
            System.err.println("no data");
            return;
        }

        log("decoding.len  >>" + data.length + "; size=" + dataQueues.size() + "; buffer=" + mBuffer, false);

        // Fewer than 8 bytes cannot hold the fixed header, so they are kept in a 1024-byte
        // buffer and joined with the next chunk. Earlier cached bytes stay in front of them.
        if (data.length < 8) {
            // A short tail of a frame already in progress goes straight to that frame instead of
            // the cache, but only when no earlier fragment is waiting ahead of it.
            if (mBuffer == null && ecgPacket != null && !ecgPacket.isCompleted()) {
                appendEcgPacket(data);
                return;
            }
            String log = "#EcgPacket.Uncompleted=" + ByteUtils.byte2hex(data);
            log(log, true);
            int capacity = 1024;
            if (mBuffer == null) {
                mBuffer = ByteBuffer.allocate(capacity).order(ByteOrder.LITTLE_ENDIAN);
            }
            // Fragments accumulate until a chunk of 8 or more bytes arrives. put throws
            // BufferOverflowException past 1024 bytes, which run() catches and logs.
            mBuffer.put(data);
            return;
        }

        // Cached fragments are placed in front and the joined bytes are decoded again; for
        // example, 3 cached bytes plus a 20-byte chunk give 23 bytes parsed from the first cached
        // byte.
        if (mBuffer != null) {
            byte[] first = Arrays.copyOf(mBuffer.array(), mBuffer.position());
            int allSize = first.length + data.length;
            byte[] mergeBytes = new byte[allSize];
            System.arraycopy(first, 0, mergeBytes, 0, first.length);
            System.arraycopy(data, 0, mergeBytes, first.length, data.length);
            String log = "#EcgPacket.Cache=" + mergeBytes.length;
            log(log, true);
            mBuffer.clear();
            mBuffer = null;
            decoding(mergeBytes);
            return;
        }

        byte[] header = new byte[8];
        System.arraycopy(data, 0, header, 0, header.length);
        ByteBuffer buffer = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);

        // Header fields are read little-endian: tag byte, type byte mapped to EcgSampleRate,
        // uint32 id, then uint16 total length including the 8 header bytes.
        int tag = ByteUtils.toUnsignedInt(buffer.get());
        int type = ByteUtils.toUnsignedInt(buffer.get());
        EcgSampleRate sampleRate = EcgSampleRate.getDataType(type);

        int id = buffer.getInt();
        int len = ByteUtils.toUnsignedInt(buffer.getShort());
        // Counts every byte after the header, e.g. len 120 gives 112.
        int payloadSize = len - 8;

        // A chunk counts as a frame start only when it begins with 0xff and a known type; anything
        // else is either the continuation of the pending frame or noise to skip.
        if ((tag == 255) && sampleRate != EcgSampleRate.Unknown) {
            // An unfinished packet gets the bytes first, even when they start with a valid header.
            // Only if the append does not complete a valid packet does parsing treat them as a new
            // header, and the pending packet is dropped after its frames are logged.
            if ((ecgPacket != null) && !ecgPacket.isCompleted()) {
                if (checkAppendEcgPacket(data)) {
                    return;
                }
                if (checkEcgPacket()) {
                    log(formatErrorInfo(ecgPacket), true);
                }
                ecgPacket = null;
            }

            /**
             * 数据异常处理
             */
            if (len > 1024 || payloadSize < 0) {
                // A header claiming more than 1024 bytes or fewer than 8 is discarded with just
                // its own 8 bytes, and decoding resumes on what follows; since no unfinished frame
                // remains at this point, those bytes go to resetData() unless they start with a
                // header.
                String log = "#EcgPacket.Exception=" + ByteUtils.byte2hexString(header) + "; payloadSize=" + payloadSize;
                log(log, true);
                byte[] nextBytes = new byte[data.length - 8];
                System.arraycopy(data, 8, nextBytes, 0, nextBytes.length);
                decoding(nextBytes);
                return;
            }

            if (checkEcgPacket()) {
                String error = formatErrorInfo(ecgPacket);
                log(error, true);
            }

            // Bytes after the header in this chunk; compared with len below to pick one of three
            // cases.
            int other = data.length - 8;
            log("id >>" + id + "; len=" + len + "; rate=" + sampleRate + "; payload=" + payloadSize + "; other=" + other, false);
            byte[] tempBytes = new byte[data.length - 8];

            // Chunk holds exactly one frame: a 40-byte chunk whose header says len 40 yields a
            // 32-byte payload.
            if (len == (tempBytes.length + 8)) {
                System.arraycopy(data, 8, tempBytes, 0, tempBytes.length);
                formatPacket(tag, sampleRate, id, len, payloadSize, tempBytes, "Single");

            } else if (tempBytes.length > payloadSize) {
                // Chunk holds a frame plus more: 50 bytes with len 40 give a 32-byte payload from
                // offset 8, and the 10 bytes from offset 40 are decoded as the next data.
                byte[] itBytes = new byte[payloadSize];
                System.arraycopy(data, 8, itBytes, 0, itBytes.length);
                formatPacket(tag, sampleRate, id, len, payloadSize, itBytes, "Overflow");
                int otherSize = data.length - len;
                if (otherSize > 0) {
                    byte[] otherBytes = new byte[otherSize];
                    System.arraycopy(data, itBytes.length + 8, otherBytes, 0, otherBytes.length);
                    decoding(otherBytes);
                    return;
                }

            } else if (len > 0) {
                System.arraycopy(data, 8, tempBytes, 0, tempBytes.length);
                // Chunk is shorter than len, e.g. 30 bytes of a 40-byte frame. The whole chunk,
                // header included, starts a pending frame that later chunks complete.
                ecgPacket = new EcgPacket(data, isHistoryData);
            }

        } else if ((ecgPacket != null) && !ecgPacket.isCompleted()) {
            // No frame header here, so the chunk continues the pending frame.
            appendEcgPacket(data);
        } else {
            // Nothing pending and no header: skip ahead to the first 0xff followed by a known type
            // and decode from there.
            byte[] resetBytes = resetData(data);
            decoding(resetBytes);
        }
    }

    /**
     * 检测fix数据包
     */
    private boolean checkAppendEcgPacket(byte[] data) {
        // Reports true only if the chunk finishes the pending frame as a valid frame, which is
        // then delivered as a separate object. Bytes past the frame are cleared from the pending
        // frame and decoded again. False, including after an exception, leaves decoding() to treat
        // the chunk as a new header.
        try {
            ecgPacket.appendBytes(data);
            if (ecgPacket.isCompleted() && ecgPacket.isValid()) {
                byte[] otherBytes = ecgPacket.getOtherBytes();
                if (otherBytes != null && otherBytes.length > 0) {
                    byte[] nextBytes = new byte[otherBytes.length];
                    System.arraycopy(otherBytes, 0, nextBytes, 0, nextBytes.length);
                    callback(toNewPacket(ecgPacket, "Check-Next"));
                    ecgPacket.clearBuffer();
                    decoding(nextBytes);
                    return true;
                }

                callback(toNewPacket(ecgPacket, "Check-Append"));
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            String log = "#CheckAppend.Exception=" + e.toString();
            log(log, true);
        }
        return false;
    }

    /**
     * Like checkAppendEcgPacket() but delivers a completed frame without checking isValid(), and
     * keeps the pending frame when it is still incomplete. Exceptions are logged, not rethrown.
     */
    private void appendEcgPacket(byte[] data) {
        try {
            ecgPacket.appendBytes(data);
            if (ecgPacket.isCompleted()) {
                byte[] otherBytes = ecgPacket.getOtherBytes();
                if (otherBytes != null && otherBytes.length > 0) {
                    byte[] nextBytes = new byte[otherBytes.length];
                    System.arraycopy(otherBytes, 0, nextBytes, 0, nextBytes.length);
                    // The completed frame is delivered before its leftover bytes are decoded, so
                    // packets reach the listener in stream order.
                    callback(toNewPacket(ecgPacket, "Next"));
                    ecgPacket.clearBuffer();
                    decoding(nextBytes);
                    return;
                }

                callback(toNewPacket(ecgPacket, "Append"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            String log = "#Append.Exception=" + e.toString();
            log(log, true);
        }
    }

    /**
     * Builds a complete frame in one step when all of its payload came in one chunk. Validity
     * comes from checkData over the payload, and from records which case produced it. The local
     * name shadows the pending-frame field, which stays untouched.
     */
    private void formatPacket(int tag, EcgSampleRate sampleRate, int id, int len, int payloadSize, byte[] tempBytes, String from) {
        EcgPacket ecgPacket = new EcgPacket();
        ecgPacket.setTag(tag);
        ecgPacket.setId(id);
        ecgPacket.setLen(len);
        ecgPacket.setPayloadSize(payloadSize);
        ecgPacket.setPayload(tempBytes);
        ecgPacket.setCompleted(true);
        ecgPacket.setType(sampleRate);
        ecgPacket.setValid(ecgPacket.checkData(tempBytes));
        ecgPacket.setOrg(from);
        callback(ecgPacket);
    }

    /**
     * Returns the bytes from the first 0xff that is followed by a known type, or null if none
     * exists. For 01 ff 00 ff 11 …, type 00 after the first ff is unknown; the scan steps back,
     * re-reads 00, then finds ff 11 and returns from index 3. An ff among the last two bytes is
     * returned without checking its type, so the fragment cache can join it with the next chunk.
     */
    private byte[] resetData(byte[] data) {
        int pos = -1;
        long startUtc = System.currentTimeMillis();
        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN);
        do {
            int head = ByteUtils.toUnsignedInt(buffer.get());
            if (head == 255) {
                if ((buffer.position() + 1) >= data.length) {
                    pos = buffer.position() - 1;
                    break;
                }
                int type = ByteUtils.toUnsignedInt(buffer.get());
                if (EcgSampleRate.getDataType(type) != EcgSampleRate.Unknown) {
                    pos = buffer.position() - 2;
                    break;
                }
                // Step back so the byte just read as a type is checked again as a possible 0xff.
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
     * Gives the listener a separate EcgPacket carrying the pending frame's fields plus an origin
     * label, so the pending frame can then be cleared or replaced; callback() sets the history
     * flag again.
     */
    private EcgPacket toNewPacket(EcgPacket packet, String from) {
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
        pck.setOrg(from);
        return pck;
    }

    /**
     * Single delivery point: stamps the current history flag and, for history data only, the
     * next-data state from the payload before passing the packet on.
     */
    private void callback(EcgPacket packet) {
        packet.setHistoryData(isHistoryData);
        if (isHistoryData) {
            boolean nextState = parseNextDataTag(packet.getType().getValue(), packet.getPayload());
            packet.setStateOfNext(nextState);
        }
        if (callback != null) {
            callback.onUnpackResult(packet);
        } else {
            String msg = "failed to callback data,no listener=" + packet.toString();
            log(msg, true);
        }
    }

    /**
     * Debug output goes through the listener, so it is lost when none is set; save is passed
     * through unchanged.
     */
    private void log(String msg, boolean save) {
        if (callback != null) {
            callback.onDebugMessage(msg, save);
        }
    }

    /**
     * True only for a pending frame that is incomplete and already holds at least one received
     * fragment, whose bytes decoding() then logs before discarding the frame.
     */
    private boolean checkEcgPacket() {
        if (ecgPacket == null) {
            return false;
        }
        if (ecgPacket.getList() == null) {
            return false;
        }
        if (ecgPacket.isCompleted()) {
            return false;
        }
        return ecgPacket.getList().size() > 0;
    }

    /**
     * Renders the frame id and each stored fragment as hex, as in
     * #EcgPacket.Exception=7;frame[0]=…;frame[1]=…; and returns # when there is nothing to show.
     */
    private String formatErrorInfo(EcgPacket ecgPacket) {
        if (ecgPacket == null || ecgPacket.getList() == null) {
            return "#";
        }
        try {
            List<byte[]> list = ecgPacket.getList();
            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append("#EcgPacket.Exception=" + ecgPacket.getId() + ";");
            int index = 0;
            for (byte[] it : list) {
                stringBuffer.append("frame[" + index + "]=" + ByteUtils.byte2hex(it) + ";");
                index++;
            }
            return stringBuffer.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "#Format.Exception=" + e.toString();
        }

    }


    /**
     * 读取负载中电极字段（小端 uint16）的最高位
     *
     * @param type    采样类型
     * @param payload 负载数据
     * @return 最高位为 1 时返回 true
     */
    private boolean parseNextDataTag(int type, byte[] payload) {
        // Every supported layout puts the 2-byte electrode field 7 bytes before the payload end:
        // the ECG and pace sizes below always add up to length minus 7, followed by 2, 1 and 4
        // trailing bytes. Three-channel and other types are logged as unsupported and give false.
        try {
            if (type == EcgSampleRate.Unknown.getValue()) {
                return false;
            }

            if (payload == null) {
                return false;
            }

            if (EcgSampleRate.EightChannel500Hz.getValue() == type) {
                int len = payload.length;
                // A 100-byte payload gives 86 ECG bytes plus 7 pace bytes, so the field sits at
                // offsets 93 and 94. Under 14 bytes the size is negative, and the catch below
                // turns that into false.
                byte[] ecgBytes = new byte[len - 7 - 2 - 1 - 4];
                byte[] paceBytes = new byte[7];
                int pos = ecgBytes.length + paceBytes.length;
                byte[] electrodeBytes = new byte[2];
                System.arraycopy(payload, pos, electrodeBytes, 0, electrodeBytes.length);
                ByteBuffer buffer = ByteBuffer.wrap(electrodeBytes).order(ByteOrder.LITTLE_ENDIAN);
                int electrode = ByteUtils.toUnsignedInt(buffer.getShort());
                // Bit 15 of the little-endian field: bytes 00 80 read as 0x8000, giving true.
                int state = (electrode & 0x8000) >> 15;
                return (state == 1);

            } else if (EcgSampleRate.EightChannel250Hz.getValue() == type
                    || EcgSampleRate.EightChannel125Hz.getValue() == type
                    || EcgSampleRate.EightChannel1000Hz.getValue() == type) {
                int len = payload.length;
                // The pace block is 4 bytes here, so the ECG part is length minus 11 and the field
                // offset is again length minus 7.
                byte[] ecgBytes = new byte[len - 4 - 2 - 1 - 4];
                byte[] paceBytes = new byte[4];
                int pos = ecgBytes.length + paceBytes.length;
                byte[] electrodeBytes = new byte[2];
                System.arraycopy(payload, pos, electrodeBytes, 0, electrodeBytes.length);
                ByteBuffer buffer = ByteBuffer.wrap(electrodeBytes).order(ByteOrder.LITTLE_ENDIAN);
                int electrode = ByteUtils.toUnsignedInt(buffer.getShort());
                int state = (electrode & 0x8000) >> 15;
                return (state == 1);

            } else {
                //单路数据
                if (isSingleChannel(type)) {
                    return parseSingleChannel(type, payload);
                }
                Log.e("LS-SP", "ParseNextDataTag.Unsupported.SampleRate=" + type + "; Src=" + ByteUtils.byte2hex(payload));
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("LS-SP", "ParseNextDataTag.Exception=" + type + "; Src=" + ByteUtils.byte2hex(payload));
        }
        return false;
    }

    /**
     * Matches the four single-channel codes, those whose low nibble is 1.
     */
    private boolean isSingleChannel(int type) {
        return EcgSampleRate.SingleChannel250Hz.getValue() == type
                || EcgSampleRate.SingleChannel125Hz.getValue() == type
                || EcgSampleRate.SingleChannel500Hz.getValue() == type
                || EcgSampleRate.SingleChannel1000Hz.getValue() == type;
    }

    /**
     * Pace size is 7 bytes at 500Hz, 3 at 125Hz and 4 otherwise, but the field still lands 7 bytes
     * before the end. A too-short payload throws here, and the try in parseNextDataTag turns that
     * into false.
     */
    private boolean parseSingleChannel(int type, byte[] payload) {
        EcgSampleRate sampleRate = EcgSampleRate.getDataType(type);
        byte[] paceBytes = new byte[4];
        if (sampleRate == EcgSampleRate.SingleChannel500Hz) {
            paceBytes = new byte[7];
        } else if (sampleRate == EcgSampleRate.SingleChannel125Hz) {
            paceBytes = new byte[3];
        }

        int len = payload.length;
        byte[] ecgBytes = new byte[len - paceBytes.length - 2 - 1 - 4];
        int pos = ecgBytes.length + paceBytes.length;
        byte[] electrodeBytes = new byte[2];
        System.arraycopy(payload, pos, electrodeBytes, 0, electrodeBytes.length);
        ByteBuffer buffer = ByteBuffer.wrap(electrodeBytes).order(ByteOrder.LITTLE_ENDIAN);
        int electrode = ByteUtils.toUnsignedInt(buffer.getShort());
        int state = (electrode & 0x8000) >> 15;
        return (state == 1);
    }
}
