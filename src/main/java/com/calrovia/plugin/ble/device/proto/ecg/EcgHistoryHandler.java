/*
 * Reassembles ECG packets from byte chunks passed one at a time to parse, on the caller's thread,
 * using a single shared instance. decoding uses the same 8-byte header framing as EcgDecodeThread:
 * short chunks wait in mBuffer, a partial packet waits in ecgPacket, surplus bytes are decoded
 * recursively and unrecognised bytes are rescanned by resetData. Unlike there, a chunk that looks
 * like a header is first tried as the continuation of a pending packet. Every packet then passes
 * through callback, which adds battery, charging and electrode state read from the payload's end
 * and a label naming the branch that produced it. State persists across parse calls, so clearCache
 * is needed to start a new stream without leftover bytes.
 */
package com.calrovia.plugin.ble.device.proto.ecg;

import android.util.Log;

import com.calrovia.plugin.ble.utils.ByteUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;

public class EcgHistoryHandler {

    private OnEcgPacketListener callback;
    private ByteBuffer mBuffer;
    private EcgPacket ecgPacket;
    private boolean isHistoryData;

    /**
     * Created lazily by getInstance, so every caller shares one set of buffers and one pending
     * packet.
     */
    private static EcgHistoryHandler mHandler;

    private EcgHistoryHandler() {
    }

    public static synchronized EcgHistoryHandler getInstance() {
        if (mHandler == null) {
            return mHandler = new EcgHistoryHandler();
        }
        return mHandler;
    }

    /**
     * The listener and history flag are replaced on every call and apply to everything this call
     * emits, including a pending packet it completes. An exception from decoding is logged as a
     * saved debug message, and the buffers stay as far as decoding got.
     */
    public void parse(byte[] data, boolean isHistory, OnEcgPacketListener listener) {
        if (data == null || data.length == 0) {
            return;
        }
        try {
            this.callback = listener;
            this.isHistoryData = isHistory;
            decoding(data);
        } catch (Exception e) {
            e.printStackTrace();
            String msg = "#ParseHandler.Exception=" + e.toString();
            log(msg, true);
        }
    }

    /**
     * Forgets the pending packet and any parked bytes so the next chunk is treated as the start of
     * a stream.
     */
    public void clearCache() {
        this.ecgPacket = null;
        if (this.mBuffer != null) {
            this.mBuffer.clear();
            this.mBuffer = null;
        }
    }

    private void decoding(byte[] data) {
        if (data == null || data.length == 0) {
            System.err.println("no data");
            return;
        }
        log("decoding.len  >>" + data.length + "; buffer=" + mBuffer, false);

        int payloadSize;
        // A short chunk extends a pending packet when nothing is parked; otherwise it is added to
        // mBuffer, which has room for 1024 bytes.
        if (data.length < 8) {
            if (mBuffer == null && this.ecgPacket != null && !ecgPacket.isCompleted()) {
                appendEcgPacket(data);
                return;
            }
            log("#EcgPacket.Uncompleted=" + ByteUtils.byte2hex(data), true);
            if (mBuffer == null) {
                mBuffer = ByteBuffer.allocate(1024).order(ByteOrder.LITTLE_ENDIAN);
            }
            mBuffer.put(data);
            return;
        }
        // The parked bytes are prefixed to this chunk and the merged array is decoded anew;
        // mBuffer is cleared first so the nested call reaches header parsing.
        if (mBuffer != null) {
            byte[] first = Arrays.copyOf(mBuffer.array(), mBuffer.position());
            int allSize = first.length + data.length;
            byte[] mergeBytes = new byte[allSize];
            System.arraycopy(first, 0, mergeBytes, 0, first.length);
            System.arraycopy(data, 0, mergeBytes, first.length, data.length);
            log("#EcgPacket.Cache=" + mergeBytes.length + "; Previous=" + first.length, true);
            mBuffer.clear();
            mBuffer = null;
            decoding(mergeBytes);
            return;
        }

        // The header holds a tag byte, a sample-rate type byte, a 4-byte little-endian id, and a
        // 2-byte little-endian total length that counts the 8 header bytes, so payloadSize is
        // length minus 8.
        byte[] header = new byte[8];
        System.arraycopy(data, 0, header, 0, header.length);
        ByteBuffer buffer = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
        int tag = ByteUtils.toUnsignedInt(buffer.get());
        int type = ByteUtils.toUnsignedInt(buffer.get());
        EcgSampleRate sampleRate = EcgSampleRate.getDataType(type);
        int id = buffer.getInt();
        int len = ByteUtils.toUnsignedInt(buffer.getShort());

        payloadSize = len - 8;
        // Non-header bytes continue a pending packet. With none pending, resetData finds the next
        // 0xff followed by a known type, and a null result is dropped by the nested call.
        if (tag != 0xff || sampleRate == EcgSampleRate.Unknown) {
            if (this.ecgPacket == null || ecgPacket.isCompleted()) {
                byte[] resetBytes = resetData(data);
                decoding(resetBytes);
                return;
            }
            appendEcgPacket(data);
            return;
        }

        // A chunk that looks like a header may still belong to the pending frame, so it is
        // appended first. Only a completed and valid result consumes the chunk; otherwise it is
        // parsed as a new header, and the pending packet is dropped after its frames are logged.
        if (this.ecgPacket != null && !ecgPacket.isCompleted()) {
            if (checkAppendEcgPacket(data)) {
                return;
            }
            if (checkEcgPacket()) {
                log(formatErrorInfo(ecgPacket), true);
            }
            ecgPacket = null;
        }

        // A length above 1024, or below 8 so that payloadSize is negative, rejects the header; its
        // 8 bytes are skipped and the rest is decoded as a fresh chunk.
        if (len > 1024 || payloadSize < 0) {
            log("#EcgPacket.Exception=" + ByteUtils.byte2hexString(header) + "; payloadSize=" + payloadSize, true);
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

        int other = data.length - 8;
        log("id >>" + id + "; len=" + len + "; rate=" + sampleRate + "; payload=" + payloadSize + "; other=" + other, false);

        // Example: len 28 with a 28-byte chunk is a whole packet labelled Single, with 20 payload
        // bytes.
        byte[] tempBytes = new byte[data.length - 8];
        if (len == tempBytes.length + 8) {//完整的包
            System.arraycopy(data, 8, tempBytes, 0, tempBytes.length);
            // 数据序号 len payloadSize
            formatPacket(tag, sampleRate, id, len, payloadSize, tempBytes, "Single");
            return;
        }

        // Example: len 28 with a 40-byte chunk emits bytes 8 to 27 labelled Overflow, and the 12
        // bytes from index 28 on are decoded as a new chunk.
        if (tempBytes.length > payloadSize) {//是否有粘包的情况
            byte[] itBytes = new byte[payloadSize];
            System.arraycopy(data, 8, itBytes, 0, itBytes.length);
            formatPacket(tag, sampleRate, id, len, payloadSize, itBytes, "Overflow");

            int otherSize = data.length - len;
            if (otherSize > 0) {
                byte[] otherBytes = new byte[otherSize];
                System.arraycopy(data, itBytes.length + 8, otherBytes, 0, otherBytes.length);
                decoding(otherBytes);
            }
            return;
        }


        // The chunk is shorter than len, so the whole chunk, header included, seeds a partial
        // EcgPacket that later chunks extend.
        if (len > 0) {// 不完整的包
            System.arraycopy(data, 8, tempBytes, 0, tempBytes.length);
            this.ecgPacket = new EcgPacket(data, isHistoryData);
        }
    }

    /**
     * Appends the chunk to the pending packet and returns true only if that completes a valid
     * packet. Such a packet is delivered as Check-Append, or as Check-Next when bytes remain past
     * its end; those bytes are copied, the packet's buffer is cleared and the copy is decoded as a
     * new chunk. False, also after an exception, makes the caller drop the pending packet and
     * parse the chunk as a header.
     */
    private boolean checkAppendEcgPacket(byte[] data) {
        try {
            this.ecgPacket.appendBytes(data);
            if (!ecgPacket.isCompleted()) return false;
            if (!ecgPacket.isValid()) return false;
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
        } catch (Exception e) {
            e.printStackTrace();
            String log = "#CheckAppend.Exception=" + e.toString();
            log(log, true);
        }
        return false;
    }

    /**
     * Delivers a completed packet whether or not it is valid, labelled Append, or Next when bytes
     * remain past its end. Exceptions, including one from a missing ecgPacket, are logged and not
     * rethrown.
     */
    private void appendEcgPacket(byte[] data) {
        try {
            ecgPacket.appendBytes(data);
            if (!ecgPacket.isCompleted()) {
                return;
            }

            byte[] otherBytes = ecgPacket.getOtherBytes();
            if (otherBytes != null && otherBytes.length > 0) {
                byte[] nextBytes = new byte[otherBytes.length];
                System.arraycopy(otherBytes, 0, nextBytes, 0, nextBytes.length);
                callback(toNewPacket(ecgPacket, "Next"));
                ecgPacket.clearBuffer();
                decoding(nextBytes);
                return;
            }

            callback(toNewPacket(ecgPacket, "Append"));
        } catch (Exception e) {
            e.printStackTrace();
            String log = "#Append.Exception=" + e.toString();
            log(log, true);
        }
    }

    /**
     * Builds a finished packet from a header and a payload slice; validity comes from checkData
     * over the payload, and from labels the branch. The history flag is stamped later in callback.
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

        if (pos != -1) {
            byte[] validBytes = new byte[data.length - pos];
            System.arraycopy(data, pos, validBytes, 0, validBytes.length);
            long time = System.currentTimeMillis() - startUtc;
            log("#EcgPacket.Reset=" + startUtc + "; Time=" + time + "; Len=" + pos + "[" + data.length + "]", true);
            return validBytes;
        }
        return null;
    }

    /**
     * 复制新的数据对象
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
     * Stamps each delivered packet with the current history flag and adds status from
     * parseNextDataTag when that returns a result. Invalid packets are logged with their expected
     * checksum before reaching the listener.
     */
    private void callback(EcgPacket packet) {
        packet.setHistoryData(isHistoryData);

        EcgPacket resp = parseNextDataTag(packet.getType().getValue(), packet.getPayload());
        if (resp != null) {
            packet.setStateOfNext(resp.isStateOfNext());
            packet.setBattery(resp.getBattery());
            packet.setCharging(resp.isCharging());
        }


        // 校验失败时 记录错误信息
        if (!packet.isValid()) {
            String msg = formatErrorInfo(packet) + "; ExpectSum=" + packet.getExpectSum();
            log(msg, true);
        }
        if (callback != null) callback.onUnpackResult(packet);
    }

    private void log(String msg, boolean save) {
        if (callback != null) callback.onDebugMessage(msg, save);
    }

    /**
     * Reports only a pending packet that is incomplete and has at least one frame; any completed
     * packet returns false.
     */
    private boolean checkEcgPacket() {
        if (ecgPacket == null) return false;
        if (ecgPacket.getList() == null) return false;
        if (ecgPacket.isValid() && ecgPacket.isCompleted()) return false;
        if (!ecgPacket.isCompleted()) {
            return ecgPacket.getList().size() > 0;
        }
        return false;
    }

    /**
     * Returns "#" without frames; otherwise it returns the id and each frame in hex. A formatting
     * failure returns the exception text instead of throwing.
     */
    private String formatErrorInfo(EcgPacket ecgPacket) {
        if (ecgPacket == null || ecgPacket.getList() == null) return "#";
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
     * 数据格式解析
     */
    private EcgPacket parseNextDataTag(int type, byte[] payload) {
        try {
            if (type == EcgSampleRate.Unknown.getValue() || payload == null) {
                return null;
            }

            if (EcgSampleRate.EightChannel500Hz.getValue() == type) {
                int len = payload.length;
                int pos = len - 2 - 1 - 4;
                byte[] electrodeBytes = new byte[2];
                System.arraycopy(payload, pos, electrodeBytes, 0, electrodeBytes.length);
                ByteBuffer buffer = ByteBuffer.wrap(electrodeBytes).order(ByteOrder.LITTLE_ENDIAN);
                int electrode = ByteUtils.toUnsignedInt(buffer.getShort());
                // Bit 15 of the word becomes stateOfNext; bytes 01 80 read as 0x8001 give state 1.
                int state = (electrode & 0x8000) >> 15;

                pos = pos + 2;
                int tag = (int) payload[pos];
                // The byte is sign-extended to int, but the masks still isolate bit 7 and bits 0
                // to 6, so 0xD5 gives charging true and battery 85.
                boolean isCharging = (tag & 0x80) >> 7 == 1;
                int battery = tag & 0x7f;
                EcgPacket packet = new EcgPacket();
                packet.setStateOfNext(state == 1);
                packet.setCharging(isCharging);
                packet.setBattery(battery);
                return packet;
            }
            if (EcgSampleRate.EightChannel250Hz.getValue() == type ||
                    EcgSampleRate.EightChannel125Hz.getValue() == type ||
                    EcgSampleRate.EightChannel1000Hz.getValue() == type) {
                int len = payload.length;
                int pos = len - 2 - 1 - 4;
                byte[] electrodeBytes = new byte[2];
                System.arraycopy(payload, pos, electrodeBytes, 0, electrodeBytes.length);
                ByteBuffer buffer = ByteBuffer.wrap(electrodeBytes).order(ByteOrder.LITTLE_ENDIAN);
                int electrode = ByteUtils.toUnsignedInt(buffer.getShort());
                int state = (electrode & 0x8000) >> 15;

                pos = pos + 2;
                int tag = (int) payload[pos];
                boolean isCharging = (tag & 0x80) >> 7 == 1;
                int battery = tag & 0x7f;
                EcgPacket packet = new EcgPacket();
                packet.setStateOfNext(state == 1);
                packet.setCharging(isCharging);
                packet.setBattery(battery);
                return packet;
            }

            if (isSingleChannel(type)) {
                return parseSingleChannel(type, payload);
            }
            Log.e("LS-SP", "ParseNextDataTag.Unsupported.SampleRate=" + type + "; Src=" + ByteUtils.byte2hex(payload));
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("LS-SP", "ParseNextDataTag.Exception=" + type + "; Src=" + ByteUtils.byte2hex(payload));
            return null;
        }
    }

    /**
     * 是否单通道设备
     */
    private boolean isSingleChannel(int type) {
        return EcgSampleRate.SingleChannel250Hz.getValue() == type ||
                EcgSampleRate.SingleChannel125Hz.getValue() == type ||
                EcgSampleRate.SingleChannel500Hz.getValue() == type ||
                EcgSampleRate.SingleChannel1000Hz.getValue() == type;
    }


    /**
     * Reads the electrode word and status byte at the same offsets from the payload end as the
     * eight-channel branches.
     */
    private EcgPacket parseSingleChannel(int type, byte[] payload) {
        EcgSampleRate sampleRate = EcgSampleRate.getDataType(type);
        byte[] paceBytes = new byte[4];
        if (sampleRate == EcgSampleRate.SingleChannel500Hz) {
            paceBytes = new byte[7];
        } else if (sampleRate == EcgSampleRate.SingleChannel125Hz) {
            paceBytes = new byte[3];
        }
        int len = payload.length;
        int pos = len - 2 - 1 - 4;
        byte[] electrodeBytes = new byte[2];
        System.arraycopy(payload, pos, electrodeBytes, 0, electrodeBytes.length);
        ByteBuffer buffer = ByteBuffer.wrap(electrodeBytes).order(ByteOrder.LITTLE_ENDIAN);
        int electrode = ByteUtils.toUnsignedInt(buffer.getShort());
        int state = (electrode & 0x8000) >> 15;

        pos = pos + 2;
        int tag = (int) payload[pos];
        boolean isCharging = (tag & 0x80) >> 7 == 1;
        int battery = tag & 0x7f;
        EcgPacket packet = new EcgPacket();
        packet.setStateOfNext(state == 1);
        packet.setCharging(isCharging);
        packet.setBattery(battery);
        return packet;
    }
}
