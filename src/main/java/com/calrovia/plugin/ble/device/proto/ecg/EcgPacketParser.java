/*
 * Turns a stream of radio frames into ECG packets and hands each to an EcgCallback. One shared
 * instance keeps state between process calls: current is a packet still waiting for payload bytes,
 * and pending stashes fragments shorter than a header, so frames of one stream must arrive in
 * order through this instance. decode recognises a header by tag 0xFF plus a known SampleRate
 * code. It then emits a packet held whole in the frame, emits it and recurses on the bytes after
 * it, or starts an unfinished packet; non-header frames are appended to that packet or, with none
 * open, scanned for the next header. Finished packets pass through deliver, which adds sync and
 * battery flags from the payload tail, reports checksum failures and calls the callback.
 */
package com.calrovia.plugin.ble.device.proto.ecg;

import android.util.Log;

import com.calrovia.plugin.ble.utils.ByteUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;

public class EcgPacketParser {

    private static EcgPacketParser pckParser = null;

    /**
     * Lazily creates the single instance; only this creation is synchronized, not the parsing that
     * follows.
     */
    public synchronized static EcgPacketParser getInstance() {
        if (pckParser == null) {
            pckParser = new EcgPacketParser();
        }
        return pckParser;
    }

    private EcgPacketParser() {
    }

    /**
     * Replaced on each process call; debug reports are discarded while it is null.
     */
    private EcgCallback callback;
    /**
     * Flag of the latest process call; deliver stamps it on every packet, including one begun
     * under an earlier call.
     */
    private boolean historyData;
    /**
     * Packet whose payload spans frames; it stays set after completion until a new header replaces
     * it or reset clears it.
     */
    private EcgPacket current;
    /**
     * Bytes too few to hold a header, held until enough arrive to read one.
     */
    private ByteBuffer pending;


    /**
     * Ignores null or empty data; any exception from decoding is reported and clears all partial
     * state through reset, so the next frame starts fresh.
     */
    public void process(byte[] data, boolean isHistoryData, EcgCallback paramCallable) {

        if (data == null || data.length == 0) {

            return;
        }

        try {

            callback = paramCallable;
            historyData = isHistoryData;
            decode(data);

        } catch (Exception e) {
            e.printStackTrace();
            report("#ParseHandler.Exception=" + e.toString(), true);
            reset();
        }

    }

    /**
     * Drops the unfinished packet and any stashed fragment without reporting them.
     */
    public void reset() {

        current = null;
        if (pending != null) {
            pending.clear();
            pending = null;
        }

    }

    /**
     * 对数据进行解码，包含切断粘包的逻辑，提取对应的字段，校验正确性
     */
    private void decode(byte[] src) {

        if (src == null || src.length == 0) {
            System.err.println("no data");
            return;
        }

        report("decoding.len  >>" + src.length + "; buffer=" + pending, false);

        //a header needs at least 8 bytes
        if (src.length < 8 && (pending == null || pending.position() + src.length < 8)) {
            // A short tail of the unfinished packet is appended at once, so the last packet of a
            // stream is delivered without waiting for more data.
            if (pending == null && current != null && !current.isCompleted()) {
                appendAndFinish(src);
                return;
            }
            report("#EcgPacket.Uncompleted=" + ByteUtils.toHexString(src), true);
            // Holds at most 1024 bytes. A larger put would throw, but the stashed bytes here always
            // stay under 8 bytes.
            if (pending == null) {
                pending = ByteBuffer.allocate(1024).order(ByteOrder.LITTLE_ENDIAN);
            }
            pending.put(src);
            return;
        }

        // Stashed bytes are joined in front of this frame so that a header split across frames is
        // read whole; the joined array is decoded from the top.
        if (pending != null) {
            //restore last data
            byte[] last = Arrays.copyOf(pending.array(), pending.position());
            byte[] chk = new byte[last.length + src.length];

            System.arraycopy(last, 0, chk, 0, last.length);
            System.arraycopy(src, 0, chk, last.length, src.length);

            report("#EcgPacket.Cache=" + chk.length + "; Previous=" + last.length, true);

            pending.clear();
            pending = null;

            decode(chk);
            return;
        }

        // Header layout, little-endian: tag, sample-rate code, 4-byte id, then a 2-byte total
        // length that counts these 8 bytes.
        byte[] header = new byte[8];
        System.arraycopy(src, 0, header, 0, header.length);

        ByteBuffer buffer = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);

        //1
        int tag = ByteUtils.toUnsigned(buffer.get());
        //1
        int type = ByteUtils.toUnsigned(buffer.get());
        //4
        int id = buffer.getInt();
        //2
        int len = ByteUtils.toUnsigned(buffer.getShort());
        //-8
        int payload = len - 8;

        SampleRate sampleRate = SampleRate.fromCode(type);

        // A header needs tag 0xFF and a known rate code; code 0 maps to Unknown, so a zero second
        // byte never starts a packet.
        if (tag == 0xFF && sampleRate != SampleRate.Unknown) {
            if (current != null && !current.isCompleted()) {
                // A frame that merely looks like a header is first offered to the unfinished
                // packet. It is parsed as a new header only if that append did not deliver a
                // packet, and the unfinished packet is dropped after its frames are reported.
                if (appendCurrent(src)) return;
                if (needsFlush()) {
                    report(describeFrames(current), true);
                }
                // Reached only when the append did not deliver; a packet that became complete with
                // a failed checksum is discarded here without delivery or report.
                current = null;
            }
            // Lengths over 1024 or under 8 are rejected; only the 8 header bytes are skipped and
            // the rest is decoded again, so a real header further on is still found. A frame of
            // exactly 8 bytes leaves nothing, which decode only logs.
            if (len > 1024 || payload < 0) {
                report("#EcgPacket.Exception=" + ByteUtils.bytesToHexString(header) + "; payloadSize=" + payload, true);
                byte[] chk = new byte[src.length - 8];
                System.arraycopy(src, 8, chk, 0, chk.length);
                decode(chk);
                return;
            }

            if (needsFlush()) {
                report(describeFrames(current), true);
            }

            int other = src.length - 8;
            report("id >>" + id + "; len=" + len + "; rate=" + sampleRate + "; payload=" + payload + "; other=" + other, false);
            byte[] result = new byte[src.length - 8];

            // Example: a 50-byte frame with len 50 gives a 42-byte result and is emitted whole.
            if (len == result.length + 8) {
                //the frame holds exactly one whole packet
                System.arraycopy(src, 8, result, 0, result.length);
                emitPacket(tag, sampleRate, id, len, payload, result, "Single");
                return;
            }

            // Example: a 60-byte frame with len 50 emits bytes 8 to 49 and decodes the last 10
            // bytes as a new frame.
            if (result.length > payload) {

                byte[] complete = new byte[payload];
                System.arraycopy(src, 8, complete, 0, complete.length);

                emitPacket(tag, sampleRate, id, len, payload, complete, "Overflow");
                int next = (src.length - len);

                if (next > 0) {
                    byte[] unpack = new byte[next];
                    System.arraycopy(src, complete.length + 8, unpack, 0, unpack.length);
                    decode(unpack);
                }
                return;
            }

            // The frame is shorter than its packet; the whole frame, header included, seeds a new
            // EcgPacket that buffers its payload until later frames fill it.
            if (len > 0) {
                System.arraycopy(src, 8, result, 0, result.length);
                current = new EcgPacket(src, historyData);
                return;
            }

            return;
        }

        // A non-header frame with no open packet is stray data: decoding restarts at the next
        // possible header, and if none is found the frame is dropped after decode logs no data.
        if (current == null || current.isCompleted()) {
            byte[] found = findSyncOffset(src);
            decode(found);
            return;
        }

        // Otherwise the frame continues the open packet.
        appendAndFinish(src);

    }

    /**
     * Appends data to the unfinished packet and delivers it once it is complete and valid.
     *
     * @return true if the packet was delivered
     */
    private boolean appendCurrent(byte[] src) {

        try {

            // Appends to the live current, so even when this method returns false the frame
            // remains in its frames list and buffer.
            current.appendBytes(src);

            // Unlike appendAndFinish, a complete packet with a failed checksum is not delivered
            // here.
            if (current.isCompleted() && current.isValid()) {
                byte[] extra = current.getExtra();

                if (extra != null && extra.length > 0) {
                    byte[] next = new byte[extra.length];
                    System.arraycopy(extra, 0, next, 0, next.length);

                    // The copy is delivered before the leftover bytes are decoded, so packets
                    // reach the callback in stream order.
                    deliver(copyPacket(current, "Check-Next"));
                    current.clearBuffer();

                    decode(next);
                    return true;
                }
                deliver(copyPacket(current, "Check-Append"));
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            report("#CheckAppend.Exception=" + e.toString(), true);
        }
        return false;
    }

    /**
     * Appends a continuation frame and, once the packet is complete, delivers a copy whether or
     * not its checksum held; deliver reports a failed one. Leftover bytes past the packet end are
     * decoded as new input. tag names the step reached for the exception report, and an exception
     * drops all partial state.
     */
    private void appendAndFinish(byte[] src) {
        String tag = "#";
        try {

            current.appendBytes(src);

            if (!current.isCompleted()) {
                return;
            }

            byte[] extra = current.getExtra();

            if (extra != null && extra.length > 0) {
                byte[] next = new byte[extra.length];
                System.arraycopy(extra, 0, next, 0, next.length);
                tag = "Next.Callback";
                deliver(copyPacket(current, "Next"));
                current.clearBuffer();
                decode(next);
                return;
            }

            tag = "Append.Callback";
            deliver(copyPacket(current, "Append"));

        } catch (Exception e) {
            e.printStackTrace();
            report("#Append.Exception=" + e.toString() + "; Tag=" + tag, true);
            reset();
        }
    }

    /**
     * Builds a packet held whole in one frame; verifyChecksum must come after setType because it
     * reads the type code, and it replaces the payload set just before with the bytes ahead of the
     * checksum.
     */
    private void emitPacket(int tag, SampleRate type, int id, int len, int payloadSize, byte[] src, String mark) {
        EcgPacket packet = new EcgPacket();
        packet.setTag(tag);
        packet.setId(id);
        packet.setLen(len);
        packet.setPayloadSize(payloadSize);
        packet.setPayload(src);
        packet.setCompleted(true);
        packet.setType(type);
        boolean success = packet.verifyChecksum(src);
        packet.setValid(success);
        packet.setLabel(mark);
        deliver(packet);
    }

    /**
     * Returns the tail of src that starts at the first 0xFF followed by a known rate code, or null
     * if there is none. A 0xFF among the last two bytes is taken without checking the next byte,
     * so a header split across frames is kept and the short tail later lands in pending. Example:
     * a 10-byte src whose only 0xFF is at index 8 yields its last 2 bytes.
     */
    private byte[] findSyncOffset(byte[] src) {
        int position = -1;
        long startTime = System.currentTimeMillis();

        // Only single bytes are read, so the byte order has no effect.
        ByteBuffer reader = ByteBuffer.wrap(src).order(ByteOrder.BIG_ENDIAN);

        while (true) {

            int firstbyte = ByteUtils.toUnsigned(reader.get());

            if (firstbyte == 0xFF) {

                if (reader.position() + 1 >= src.length) {
                    position = reader.position() - 1;
                    break;
                }

                int type = ByteUtils.toUnsigned(reader.get());

                SampleRate rate = SampleRate.fromCode(type);

                if (rate != SampleRate.Unknown) {
                    position = reader.position() - 2;
                    break;
                }
                // Steps back so the byte just read as a rate code is itself checked as a possible
                // 0xFF.
                reader.position(reader.position() - 1);
            }

            if (reader.position() < src.length) continue;

            break;
        }

        byte[] result = null;

        if (position != -1) {//从当前读取到的字节开始，拷贝后面的所有数据，返回剩余的待解码的数据
            result = new byte[src.length - position];
            System.arraycopy(src, position, result, 0, result.length);
            long time = System.currentTimeMillis() - startTime;

            // Len reports how many leading bytes were skipped.
            report("#EcgPacket.Reset=" + startTime + "; Time=" + time + "; Len=" + position + "[" + src.length + "]", true);
        }

        return result;
    }


    /**
     * Delivers a snapshot so the parser can keep using current. Values are assigned by reference,
     * so the copy shares current's frames list and payload array; extra, sync, battery and
     * calcChecksum are not carried over.
     */
    private EcgPacket copyPacket(EcgPacket packet, String tag) {
        EcgPacket n = new EcgPacket();
        n.setReady(false);
        n.setHistoryData(packet.isHistoryData());
        n.setPayload(packet.getPayload());
        n.setType(packet.getType());
        n.setCompleted(packet.isCompleted());
        n.setCheckSum(packet.getCheckSum());
        n.setId(packet.getId());
        n.setLen(packet.getLen());
        n.setHeader(packet.getHeader());
        n.setMessage(packet.getMessage());
        n.setFrames(packet.getFrames());
        n.setPayloadSize(packet.getPayloadSize());
        n.setTag(packet.getTag());
        n.setValid(packet.isValid());
        n.setLabel(tag);
        return n;
    }


    /**
     * historyData is stamped from the parser's latest flag, overriding the copied one. sync and
     * battery come from parseNextTag and stay false and 0 when it returns null. An exception,
     * including one thrown by the callback, is reported and clears partial state.
     */
    private void deliver(EcgPacket packet) {
        String tag = "#";
        try {
            packet.setHistoryData(historyData);

            EcgPacket tagPkt = parseNextTag(packet.getType().getCode(), packet.getPayload());

            if (tagPkt != null) {
                packet.setSync(tagPkt.isSync());
                packet.setBattery(tagPkt.getBattery());
                packet.setBatteryOk(tagPkt.getBatteryOk());
            }


            if (!packet.isValid()) {
                String lost = describeFrames(packet) + "; ExpectSum=" + packet.getCalcChecksum();
                report(lost, true);
            }
            if (callback != null) {
                tag = "OnUnpackResult";
                callback.onEcgPacket(packet);
            }
        } catch (Exception e) {
            e.printStackTrace();
            report("#Callback.Exception=" + e.toString() + "; Tag=" + tag, true);
            reset();
        }
    }

    private void report(String message, boolean save) {
        if (callback != null) {
            callback.onDebugMessage(message, save);
        }
    }

    /**
     * True only when current exists, is still incomplete and has at least one frame; a completed
     * packet, valid or not, is never flushed.
     */
    private boolean needsFlush() {

        if (current == null) {
            return false;
        }

        if (current.getFrames() == null) {
            return false;
        }

        if (current.isValid() && current.isCompleted()) {
            return false;
        }

        if (!current.isCompleted()) {
            return current.getFrames().size() > 0;
        }

        return false;
    }

    /**
     * Hex-dumps every frame of the packet under its id for the debug report.
     */
    private String describeFrames(EcgPacket packet) {

        if (packet == null || packet.getFrames() == null) {
            return "#";
        }

        try {

            List<byte[]> list = packet.getFrames();
            StringBuffer sb = new StringBuffer();
            sb.append("#EcgPacket.Exception=" + packet.getId() + ";");
            int index = 0;
            for (byte[] item : list) {
                sb.append("frame[" + index + "]=" + ByteUtils.toHexString(item) + ";");
                index++;
            }
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "#Format.Exception=" + e.toString();

        }
    }


    /**
     * Reads status from a fixed spot near the payload end: the 2 bytes at payload.length - 7 form
     * a little-endian value whose top bit is sync, and the next byte holds batteryOk in bit 7 and
     * battery in bits 0 to 6, with 4 bytes after it. Example: bytes 0x10 0x80 then 0xE4 give sync
     * true, batteryOk true, battery 100. Three-channel rates are logged as unsupported and return
     * null, as do Unknown and a null payload; a payload under 7 bytes makes the copy throw, which
     * is logged and returns null.
     */
    private EcgPacket parseNextTag(int sampleRate, byte[] payload) {

        try {
            if (sampleRate == SampleRate.Unknown.getCode() || payload == null) {
                return null;
            }

            if (SampleRate.EightChannel500Hz.getCode() == sampleRate) {

                int index = (payload.length - 2 - 1) - 4;
                byte[] left = new byte[2];
                System.arraycopy(payload, index, left, 0, left.length);
                ByteBuffer buffer = ByteBuffer.wrap(left).order(ByteOrder.LITTLE_ENDIAN);
                int sync = (ByteUtils.toUnsigned(buffer.getShort()) & 0x8000) >> 15;

                byte partial = payload[index + 2];
                boolean batteryOk = ((partial & 0x80) >> 7) == 1;
                int battery = partial & 0x7F;

                EcgPacket packet = new EcgPacket();
                packet.setSync(sync == 1);
                packet.setBatteryOk(batteryOk);
                packet.setBattery(battery);

                return packet;
            }

            if (SampleRate.EightChannel250Hz.getCode() == sampleRate
                    || SampleRate.EightChannel125Hz.getCode() == sampleRate
                    || SampleRate.EightChannel1000Hz.getCode() == sampleRate) {


                int index = (payload.length - 2 - 1) - 4;
                byte[] left = new byte[2];
                System.arraycopy(payload, index, left, 0, left.length);
                ByteBuffer buffer = ByteBuffer.wrap(left).order(ByteOrder.LITTLE_ENDIAN);
                int sync = (ByteUtils.toUnsigned(buffer.getShort()) & 0x8000) >> 15;
                byte partial = payload[index + 2];
                boolean batteryOk = ((partial & 0x80) >> 7) == 1;
                int battery = partial & 0x7F;

                EcgPacket packet = new EcgPacket();
                packet.setSync(sync == 1);
                packet.setBatteryOk(batteryOk);
                packet.setBattery(battery);

                return packet;
            }

            if (isSingleChannelRate(sampleRate)) {
                return parseSingleChannel(sampleRate, payload);
            }

            Log.e("LS-SP", "ParseNextDataTag.Unsupported.SampleRate=" + sampleRate + "; Src=" + ByteUtils.toHexString(payload));

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("LS-SP", "ParseNextDataTag.Exception=" + sampleRate + "; Src=" + ByteUtils.toHexString(payload));
        }
        return null;
    }

    private boolean isSingleChannelRate(int sampleRate) {
        return SampleRate.SingleChannel250Hz.getCode() == sampleRate
                || SampleRate.SingleChannel125Hz.getCode() == sampleRate
                || SampleRate.SingleChannel500Hz.getCode() == sampleRate
                || SampleRate.SingleChannel1000Hz.getCode() == sampleRate;
    }

    /**
     * Decodes the same tail bytes, at the same offsets, as the eight-channel rates.
     */
    private EcgPacket parseSingleChannel(int sampleRate, byte[] payload) {

        SampleRate sample = SampleRate.fromCode(sampleRate);

        byte[] chs = new byte[4];

        if (sample == SampleRate.SingleChannel500Hz) {

            chs = new byte[4 + 3];

        } else if (sample == SampleRate.SingleChannel125Hz) {

            chs = new byte[3];
        }

        int index = (payload.length - 2 - 1) - 4;

        byte[] left = new byte[2];
        System.arraycopy(payload, index, left, 0, left.length);

        ByteBuffer buffer = ByteBuffer.wrap(left).order(ByteOrder.LITTLE_ENDIAN);

        int sync = (ByteUtils.toUnsigned(buffer.getShort()) & 0x8000) >> 15;

        byte partial = payload[index + 2];

        boolean batteryOk = ((partial & 0x80) >> 7) == 1;

        int battery = partial & 0x7F;

        EcgPacket packet = new EcgPacket();

        packet.setSync(sync == 1);
        packet.setBatteryOk(batteryOk);
        packet.setBattery(battery);

        return packet;
    }

}
