/*
 * Holds the outcome of handling one ECG packet: a success flag and message, plus the frame index
 * and raw byte chunks. getException folds these into one diagnostic string, hex-encoding each
 * chunk through ByteUtils.
 */
package com.calrovia.plugin.ble.device.proto.ecg;

import com.calrovia.plugin.ble.utils.ByteUtils;

import java.util.List;

public class EcgPacketMsg {

    private int frameIndex;
    private List<byte[]> ecgDatas;
    private boolean state;
    private String msg;

    public int getFrameIndex() {
        return frameIndex;
    }

    public void setFrameIndex(int frameIndex) {
        this.frameIndex = frameIndex;
    }

    public List<byte[]> getEcgDatas() {
        return ecgDatas;
    }

    public void setEcgDatas(List<byte[]> ecgDatas) {
        this.ecgDatas = ecgDatas;
    }

    public boolean isState() {
        return state;
    }

    public void setState(boolean state) {
        this.state = state;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    /**
     * Only state and msg are set here. frameIndex stays 0 and ecgDatas stays null until the
     * setters run, so getException returns msg alone until then.
     */
    public EcgPacketMsg(boolean state, String msg) {
        this.state = state;
        this.msg = msg;
    }

    public String getException() {
        // A null or empty list skips the ID and data parts and returns msg, or "#" when msg is
        // also null.
        if (ecgDatas != null && ecgDatas.size() > 0) {
            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append("#PacketException=" + msg);
            stringBuffer.append("; ID=" + frameIndex);
            stringBuffer.append("; Data=" + formatArrays(ecgDatas));
            return stringBuffer.toString();
        } else if (msg != null) {
            return msg;
        }
        return "#";
    }

    private String formatArrays(List<byte[]> data) {
        if (data == null || data.size() == 0) {
            return "#";
        }
        StringBuffer stringBuffer = new StringBuffer();
        for (byte[] it : data) {
            stringBuffer.append(ByteUtils.byte2hex(it));
            // Every chunk, including the last, is followed by "[#]", so two chunks give
            // "hexA[#]hexB[#]".
            stringBuffer.append("[#]");
        }
        return stringBuffer.toString();
    }

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("EcgPacketMsg{");
        sb.append(", state=").append(state);
        sb.append(", msg='").append(msg).append('\'');
        sb.append(", frameIndex=").append(frameIndex);
        // For standard lists this prints each array's type and hash, not its bytes.
        sb.append(", ecgDatas=").append(ecgDatas);
        sb.append('}');
        return sb.toString();
    }
}
