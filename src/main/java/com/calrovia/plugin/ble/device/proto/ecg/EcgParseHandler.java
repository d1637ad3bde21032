/*
 * Reassembles ECG frames from a stream of byte chunks and hands each finished frame to a listener.
 * parse stores the listener and history flag, then decoding reads an 8-byte header and does one of
 * three things with the chunk. It emits a whole frame, or splits off the frames one chunk holds,
 * or keeps a partial frame in ecgPacket; chunks too short for a header wait in mBuffer.
 * Unrecognized bytes are skipped by resetData up to the next 0xFF followed by a known rate byte.
 * Each emitted frame goes through callback, which reads battery, charging and a state flag from
 * the payload tail before calling onUnpackResult. All buffered state lives on the one instance
 * from getInstance and survives between parse calls; clearCache, which several error paths call,
 * discards it.
 */
package com.calrovia.plugin.ble.device.proto.ecg;

import android.util.Log;

import com.calrovia.plugin.ble.utils.ByteUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;

public class EcgParseHandler {

    /**
     * Copied onto each packet in callback, so it reflects the flag of the latest parse call, even
     * for a frame whose earlier chunks came from a call with another flag.
     */
    private boolean isHistoryData;

    /**
     * Replaced on every parse call; log and callback send nothing while it is null.
     */
    private OnEcgPacketListener callback;

    /**
     * Holds chunks shorter than the header until a longer chunk arrives; null when nothing is
     * held.
     */
    private ByteBuffer mBuffer;

    /**
     * The frame whose header has been seen but whose payload is still arriving; decoding treats
     * null and a completed packet alike as no pending frame.
     */
    private EcgPacket ecgPacket;

    private static EcgParseHandler mHandler;

    private EcgParseHandler(){

    }

    /**
     * Lazily creates the instance under the class lock, so every caller shares one set of buffers
     * and pending-frame state.
     */
    public static synchronized EcgParseHandler getInstance(){
        if(mHandler == null){
            mHandler = new EcgParseHandler();
            return mHandler;
        }
        return mHandler;
    }

    /**
     * Null or empty input returns before the listener or flag changes. Any exception escaping
     * decoding is logged through the listener just set and wipes both buffers, so a partial frame
     * is dropped rather than kept half-parsed.
     */
    public void parse(byte[] data,boolean isHistoryData,OnEcgPacketListener listener){
        if(data == null || data.length == 0){
            return;
        }
        try {
            this.callback = listener;
            this.isHistoryData = isHistoryData;
            decoding(data);
        }catch (Exception e){
            e.printStackTrace();
            log("#ParseHandler.Exception="+e.toString(),true);
            clearCache();
        }
    }

    /**
     * Returns to the no-pending state, so the next chunk is parsed as if the stream had just
     * started.
     */
    public void clearCache() {
        ecgPacket = null;
        if (mBuffer != null) {
            mBuffer.clear();
            mBuffer = null;
        }
    }

    /**
     * Recursive: each branch consumes the chunk, stores it, or calls itself with a shorter or
     * merged array, so one chunk can emit several frames. A null argument, as resetData returns
     * when no start is found, ends the recursion.
     */
    private void decoding(byte[] data) {

        if (data == null || data.length == 0) {
            System.err.println("no data");
            return;
        }

        log("decoding.len  >>"+data.length+"; buffer="+mBuffer,false);

        // A chunk shorter than the header cannot be parsed. It goes into a 1024-byte buffer,
        // after any bytes already kept there.
        if(data.length < 8){
            // The chunk goes to the unfinished frame only when no short bytes are held; held bytes
            // must keep their order, so otherwise the chunk is queued behind them.
            if (mBuffer == null && ecgPacket != null && !ecgPacket.isCompleted()) {
                appendEcgPacket(data);
                return;
            }
            //数据片段小于 Payload 的起始位置
            log("#EcgPacket.Uncompleted="+ByteUtils.byte2hex(data),true);
            if (this.mBuffer == null) {
                this.mBuffer = ByteBuffer.allocate(1024).order(ByteOrder.LITTLE_ENDIAN);
            }
            // Writing past the 1024-byte capacity throws BufferOverflowException, which parse
            // catches and answers by clearing both buffers.
            this.mBuffer.put(data);
            return;
        }

        if (mBuffer != null) {
            //合并之前缓存的数据，进行解码数据
            byte[] first = Arrays.copyOf(mBuffer.array(), mBuffer.position());
            int allSize = first.length + data.length;
            byte[] mergeBytes = new byte[allSize];
            System.arraycopy(first, 0, mergeBytes, 0, first.length);
            System.arraycopy(data, 0, mergeBytes, first.length, data.length);
            log("#EcgPacket.Cache="+mergeBytes.length+"; Previous="+first.length,true);
            //递归重新进行解码
            mBuffer.clear();
            mBuffer = null;
            decoding(mergeBytes);
            return;
        }

        //解析包头
        byte[] header = new byte[8];
        System.arraycopy(data, 0, header, 0, header.length);
        // Header, little-endian: byte 0 tag, byte 1 rate type, bytes 2-5 id, bytes 6-7 total frame
        // length including the header. The unsigned conversion keeps a length of 0xFFFF as 65535,
        // not -1.
        ByteBuffer buffer = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
        int tag = ByteUtils.toUnsignedInt(buffer.get());
        int type = ByteUtils.toUnsignedInt(buffer.get());
        EcgSampleRate sampleRate = EcgSampleRate.getDataType(type);
        int id = buffer.getInt();
        int len = ByteUtils.toUnsignedInt(buffer.getShort());
        // The length counts the header, so len 100 means 92 payload bytes.
        int payloadSize = len-8;
        if (tag != 255 || sampleRate == EcgSampleRate.Unknown) {
            //数据非 0xFF 开头，没有待合并的数据包时重新查找 Tag 并解码，否则合并数据
            if (ecgPacket == null || ecgPacket.isCompleted()) {
                // The call below receives the tail from the next plausible frame start, or null,
                // in which case the whole chunk is discarded.
                byte[] resetBytes = resetData(data);
                decoding(resetBytes);
                return;
            }
            // With a frame pending, a chunk that does not start with a header is taken as more of
            // its payload.
            appendEcgPacket(data);
            return;
        }
        // A chunk that looks like a header may still be payload of the unfinished packet. It is
        // offered to that packet first, and only if the packet stays incomplete or invalid is it
        // parsed as a new frame; the unfinished packet is then dropped after its frames are logged.
        if (ecgPacket != null && !ecgPacket.isCompleted()) {
            //检查是否可以合并到未完成的数据包
            if (checkAppendEcgPacket(data)) {
                return;
            }
            if(checkEcgPacket()){
                // The unfinished frame's collected pieces are logged before it is discarded.
                log(formatErrorInfo(ecgPacket),true);
            }
            ecgPacket = null;
        }
        // Lengths above 1024 or below 8 are rejected and only the 8 header bytes are skipped, so
        // scanning resumes at byte 8. An 8-byte chunk leaves an empty array, which ends the
        // recursion.
        if (len > 1024 || payloadSize < 0) {
            //长度异常，跳过包头继续解码
            log("#EcgPacket.Exception=" + ByteUtils.byte2hexString(header)+"; payloadSize="+payloadSize, true);
            byte[] nextBytes = new byte[data.length - 8];
            System.arraycopy(data, 8, nextBytes, 0, nextBytes.length);
            decoding(nextBytes);
            return;
        }
        if(checkEcgPacket()){
            String error = formatErrorInfo(ecgPacket);
            log(error,true);
        }
        int other = data.length-8;
        log("id >>"+id +"; len="+len+"; rate="+sampleRate+"; payload="+payloadSize+"; other="+other,false);
        byte[] tempBytes = new byte[data.length - 8];
        // With len 100: a 100-byte chunk is one whole frame; a 130-byte chunk yields a 92-byte
        // payload and 30 leftover bytes; a 60-byte chunk becomes the pending frame.
        if (len == tempBytes.length+8) {
            System.arraycopy(data, 8, tempBytes, 0, tempBytes.length);
            formatPacket(tag, sampleRate, id, len, payloadSize, tempBytes,"Single");
        } else {
            if(tempBytes.length > payloadSize){
                //两包合一包情况
                byte[] itBytes = new byte[payloadSize];
                System.arraycopy(data, 8, itBytes, 0, itBytes.length);
                formatPacket(tag, sampleRate, id, len, payloadSize, itBytes,"Overflow");
                //其余包继续进行解码
                int otherSize = data.length-len;
                if(otherSize > 0){
                    byte[] otherBytes = new byte[otherSize];
                    System.arraycopy(data, itBytes.length+8, otherBytes, 0, otherBytes.length);
                    decoding(otherBytes);
                    return;
                }
            } else {
                //缓存逻辑，等待下一包数据
                if(len > 0){
                    System.arraycopy(data, 8, tempBytes, 0, tempBytes.length);
                    // The whole chunk, header included, goes to the constructor, and the result is
                    // the pending frame that later chunks are appended to.
                    ecgPacket = new EcgPacket(data,isHistoryData);
                }
            }
        }
    }

    /**
     * Returns true only when the chunk finished a frame that also passes validation; that frame is
     * emitted and any bytes past its end are decoded as new input. False, including after an
     * exception, sends decoding on to parse the chunk as a new header, although the chunk has
     * already been appended.
     */
    private boolean checkAppendEcgPacket(byte[] data) {
        try {
            ecgPacket.appendBytes(data);
            if (ecgPacket.isCompleted() && ecgPacket.isValid()) {
                //判断是否有其他解码数据
                byte[] otherBytes = ecgPacket.getOtherBytes();
                if (otherBytes != null && otherBytes.length > 0) {
                    byte[] nextBytes = new byte[otherBytes.length];
                    System.arraycopy(otherBytes, 0, nextBytes, 0, nextBytes.length);
                    // The listener receives a new EcgPacket built before clearBuffer runs, and the
                    // trailing bytes were copied out beforehand.
                    EcgPacket next = toNewPacket(ecgPacket,"Check-Next");
                    callback(next);
                    ecgPacket.clearBuffer();
                    decoding(nextBytes);
                } else {
                    callback(toNewPacket(ecgPacket,"Check-Append"));
                }
                return true;
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            String log = "#CheckAppend.Exception="+e.toString();
            log(log,true);
        }
        return false;
    }

    /**
     * Unlike checkAppendEcgPacket, a completed frame is emitted whether or not it is valid, and
     * callback logs invalid ones. An incomplete frame just keeps waiting, and an exception clears
     * all cached state. The completed packet stays in ecgPacket, which decoding then treats as no
     * pending frame.
     */
    private void appendEcgPacket(byte[] data) {
        String pos = "#";
        try {
            ecgPacket.appendBytes(data);
            if (ecgPacket.isCompleted()) {
                byte[] otherBytes = ecgPacket.getOtherBytes();
                if (otherBytes != null && otherBytes.length > 0) {
                    byte[] nextBytes = new byte[otherBytes.length];
                    System.arraycopy(otherBytes, 0, nextBytes, 0, nextBytes.length);
                    pos = "Next.Callback";
                    callback(toNewPacket(ecgPacket,"Next"));
                    ecgPacket.clearBuffer();
                    decoding(nextBytes);
                } else {
                    pos = "Append.Callback";
                    callback(toNewPacket(ecgPacket,"Append"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();

            String log = "#Append.Exception=" + e.toString()+"; Tag="+pos;
            log(log,true);
            clearCache();
        }
    }

    /**
     * Used for frames wholly inside one chunk. Validity comes from checkData over the payload
     * alone, and org records which split produced the frame.
     */
    private void formatPacket(int tag, EcgSampleRate sampleRate, int id, int len, int payloadSize, byte[] tempBytes,String org) {
        EcgPacket ecgPacket = new EcgPacket();
        ecgPacket.setTag(tag);
        ecgPacket.setId(id);
        ecgPacket.setLen(len);
        ecgPacket.setPayloadSize(payloadSize);
        ecgPacket.setPayload(tempBytes);
        ecgPacket.setCompleted(true);
        ecgPacket.setType(sampleRate);
        ecgPacket.setValid(ecgPacket.checkData(tempBytes));
        ecgPacket.setOrg(org);
        callback(ecgPacket);
    }

    /**
     * Returns the array from the first 0xFF that is followed by a byte mapping to a known rate, or
     * null if there is none.
     */
    private byte[] resetData(byte[] data) {
        int pos = -1;
        long startUtc = System.currentTimeMillis();
        // Byte order has no effect here since only single bytes are read.
        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN);//把数据放入ByteBuffer中
        do {
            int head = ByteUtils.toUnsignedInt(buffer.get());
            if (head == 255) {
                // An 0xFF among the last two bytes is accepted without checking a rate byte. The
                // tail from it is short, so decoding buffers it for the next chunk to complete.
                if (buffer.position() + 1 >= data.length) {
                    pos = buffer.position() - 1;
                    break;
                }
                int type = ByteUtils.toUnsignedInt(buffer.get());
                EcgSampleRate sampleRate = EcgSampleRate.getDataType(type);
                if(sampleRate != EcgSampleRate.Unknown){
                    pos = buffer.position() - 2;
                    break;
                }
                // Steps back over the rejected byte so it is itself tested as a possible 0xFF; in
                // FF FF x the second FF is then tried as the start.
                buffer.position(buffer.position() - 1);
            }
        } while (buffer.position() < data.length);
        if (pos != -1) {
            byte[] validBytes = new byte[data.length - pos];
            System.arraycopy(data, pos, validBytes, 0, validBytes.length);
            long time = System.currentTimeMillis() - startUtc;
            log("#EcgPacket.Reset="+startUtc+"; Time="+time+"; Len="+pos+"["+data.length+"]",true);
            return validBytes;
        }
        return null;
    }

    /**
     * Builds a fresh EcgPacket from the fields of the given one and labels it with org; battery,
     * charging and the next-state flag are left for callback to fill.
     */
    private EcgPacket toNewPacket(EcgPacket packet,String org){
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
        pck.setOrg(org);
        return pck;
    }

    /**
     * Each emitted frame passes through here. parseNextDataTag returns null for unknown types,
     * payloads too short or failures, and then the status fields stay unchanged. An exception,
     * including one from the listener, clears all cached state.
     */
    private void callback(EcgPacket packet){
        String pos = "#";
        try {
            packet.setHistoryData(isHistoryData);
            EcgPacket nextData = parseNextDataTag(packet.getType().getValue(), packet.getPayload());
            if (nextData != null) {
                packet.setStateOfNext(nextData.isStateOfNext());
                packet.setBattery(nextData.getBattery());
                packet.setCharging(nextData.isCharging());
            }
            if (!packet.isValid()) {
                String msg = formatErrorInfo(packet);
                msg = msg + "; ExpectSum="+packet.getExpectSum();
                log(msg, true);
            }
            if (callback != null) {
                pos = "OnUnpackResult";
                callback.onUnpackResult(packet);
            }
        }catch (Exception e){
            e.printStackTrace();
            String log = "#Callback.Exception="+e.toString()+"; Tag="+pos;
            log(log,true);
            clearCache();
        }
    }

    /**
     * Messages are dropped when no listener is set; save is passed through unchanged.
     */
    private void log(String msg,boolean save){
        if (callback != null) {
            callback.onDebugMessage(msg,save);
        }
    }

    /**
     * True only for an unfinished frame holding at least one piece in getList; a completed frame,
     * valid or not, gives false. It decides whether formatErrorInfo output is worth logging.
     */
    private boolean checkEcgPacket(){
        if(this.ecgPacket == null){
            return false;
        }
        if(this.ecgPacket.getList() == null){
            return false;
        }
        //已校验通过的完整数据包
        if(this.ecgPacket.isValid() && this.ecgPacket.isCompleted()){
            return false;
        }
        if(!this.ecgPacket.isCompleted()){
            return this.ecgPacket.getList().size()>0;
        }
        return false;
    }

    /**
     * Gives "#" when nothing is collected, otherwise the frame id followed by one hex entry per
     * collected piece, indexed from 0.
     */
    private String formatErrorInfo(EcgPacket ecgPacket){
        if(ecgPacket == null || ecgPacket.getList() == null){
            return "#";
        }
        try {
            List<byte[]> list = ecgPacket.getList();
            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append("#EcgPacket.Exception="+ecgPacket.getId()+";");
            int index = 0;
            for(byte[] it:list){
                stringBuffer.append("frame["+index+"]="+ByteUtils.byte2hex(it)+";");
                index++;
            }
            return stringBuffer.toString();
        }catch (Exception e){
            e.printStackTrace();
            return "#Format.Exception="+e.toString();
        }
    }

    /**
     * Reads a status trailer starting 7 bytes before the payload end. A 2-byte little-endian word
     * there has the next-state flag in its top bit, and the byte after it has charging in bit 7
     * and battery in bits 0-6. Example: a 100-byte payload puts the word at indices 93-94 and the
     * status byte at 95; status 0x85 gives charging true and battery 5.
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

                // A word of 0x8001 gives state 1.
                int state = (electrode & 0x8000) >> 15;
                pos = pos + 2;
                // The byte is sign-extended, so 0x85 becomes -123, but the 0x80 and 0x7f masks
                // keep only the low-byte bits and the results match the unsigned value.
                int tag = payload[pos];
                boolean isCharging = (tag & 0x80) >> 7 == 1;
                int battery = tag & 0x7f;
                EcgPacket packet = new EcgPacket();
                packet.setStateOfNext(state == 1);
                packet.setCharging(isCharging);
                packet.setBattery(battery);
                return packet;
            } else if (EcgSampleRate.EightChannel250Hz.getValue() == type ||
                    EcgSampleRate.EightChannel125Hz.getValue() == type ||
                    EcgSampleRate.EightChannel1000Hz.getValue() == type) {
                // These rates use the same trailer offsets as the 500 Hz eight-channel type.
                int len = payload.length;
                int pos = len - 2 - 1 - 4;
                byte[] electrodeBytes = new byte[2];
                System.arraycopy(payload, pos, electrodeBytes, 0, electrodeBytes.length);
                ByteBuffer buffer = ByteBuffer.wrap(electrodeBytes).order(ByteOrder.LITTLE_ENDIAN);
                int electrode = ByteUtils.toUnsignedInt(buffer.getShort());
                int state = (electrode & 0x8000) >> 15;
                pos = pos + 2;
                int tag = payload[pos];
                boolean isCharging = (tag & 0x80) >> 7 == 1;
                int battery = tag & 0x7f;
                EcgPacket packet = new EcgPacket();
                packet.setStateOfNext(state == 1);
                packet.setCharging(isCharging);
                packet.setBattery(battery);
                return packet;
            } else if (isSingleChannel(type)) {
                return parseSingleChannel(type, payload);
            }
            // Unsupported types go straight to logcat, not through the listener.
            Log.e("LS-SP", "ParseNextDataTag.Unsupported.SampleRate="+type+"; Src="+ByteUtils.byte2hex(payload));
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("LS-SP", "ParseNextDataTag.Exception="+type+"; Src="+ByteUtils.byte2hex(payload));
            return null;
        }
    }

    private boolean isSingleChannel(int type){
        // Matches the four single-channel rates.
        return EcgSampleRate.SingleChannel250Hz.getValue()  == type ||
                EcgSampleRate.SingleChannel125Hz.getValue() == type ||
                EcgSampleRate.SingleChannel500Hz.getValue() == type ||
                EcgSampleRate.SingleChannel1000Hz.getValue() == type;
    }

    /**
     * Uses the same trailer offsets as the eight-channel types; a payload too short throws, and
     * the caller in parseNextDataTag catches it.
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
        int tag = payload[pos];
        boolean isCharging = (tag & 0x80) >> 7 == 1;
        int battery = tag & 0x7f;
        EcgPacket packet = new EcgPacket();
        packet.setStateOfNext(state == 1);
        packet.setCharging(isCharging);
        packet.setBattery(battery);
        return packet;
    }
}
