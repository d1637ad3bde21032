/*
 * Models one scale sync message, built either from outgoing values (command, user number, enable
 * flag) or from received bytes. encode packs the command, user number and flag into a single-frame
 * A6ScalePacket. decode picks which reading to build from the inherited cmd field, so cmd must
 * already hold the right command when decode runs. Each reading type has its own field, and one
 * decode fills only one of them, leaving the rest as they were.
 */
package com.calrovia.plugin.ble.device.proto.A6.parser;

import com.calrovia.plugin.ble.data.bpm.LSBloodPressure;
import com.calrovia.plugin.ble.data.scale.LSScaleCmd;
import com.calrovia.plugin.ble.data.scale.LSScaleHeartbeat;
import com.calrovia.plugin.ble.data.scale.LSScaleWeight;
import com.calrovia.plugin.ble.data.spo2.LSBloodOxygen;
import com.calrovia.plugin.ble.data.spo2.LSPulseWave;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class A6SyncMsg extends A6ScaleMsg {
    private int userNumber;
    private boolean enable;
    private LSScaleWeight weight;
    private LSBloodPressure bloodPressure;
    private LSScaleHeartbeat heartbeat;
    private LSBloodOxygen bloodOxygen;
    private LSPulseWave pulseWave;

    public LSPulseWave getPulseWave() {
        return pulseWave;
    }

    public void setPulseWave(LSPulseWave pulseWave) {
        this.pulseWave = pulseWave;
    }

    public LSBloodOxygen getBloodOxygen() {
        return bloodOxygen;
    }

    public void setBloodOxygen(LSBloodOxygen bloodOxygen) {
        this.bloodOxygen = bloodOxygen;
    }

    public LSScaleHeartbeat getHeartbeat() {
        return heartbeat;
    }

    public void setHeartbeat(LSScaleHeartbeat heartbeat) {
        this.heartbeat = heartbeat;
    }

    public LSScaleWeight getWeight() {
        return weight;
    }

    public void setWeight(LSScaleWeight weight) {
        this.weight = weight;
    }

    public LSBloodPressure getBloodPressure() {
        return bloodPressure;
    }

    public void setBloodPressure(LSBloodPressure bloodPressure) {
        this.bloodPressure = bloodPressure;
    }

    public int getUserNumber() {
        return userNumber;
    }

    public void setUserNumber(int userNumber) {
        this.userNumber = userNumber;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    @Override
    public String toString() {
        return "A6SyncMsg{" +
                "userNumber=" + userNumber +
                ", enable=" + enable +
                ", weight=" + weight +
                ", bloodPressure=" + bloodPressure +
                ", heartbeat=" + heartbeat +
                ", bloodOxygen=" + bloodOxygen +
                ", pulseWave=" + pulseWave +
                '}';
    }

    /**
     * Builds an outgoing message: the base gets no data, and cmd is then set to the sync command
     * that encode writes first.
     */
    public A6SyncMsg(int syncCmd, int userNumber, boolean enable) {
        super(null);
        this.userNumber = userNumber;
        this.enable = enable;
        this.cmd = syncCmd;
    }

    public A6SyncMsg(byte[] srcData) {
        super(srcData);
    }

    @Override
    public byte[] encode() {
        ByteBuffer buffer = ByteBuffer.allocate(20).order(ByteOrder.BIG_ENDIAN);
        // The command is written as two big-endian bytes, cut to its low 16 bits; e.g. cmd 0x0102,
        // user 3, enable true gives content 01 02 03 01.
        buffer.putShort((short) this.cmd);
        // The cast keeps only the low 8 bits, so a user number of 300 is sent as 44.
        buffer.put((byte) userNumber);
        buffer.put((byte) (enable ? 1 : 0));
        // Trims to the four bytes written, so the zero padding of the 20-byte buffer is not sent.
        byte[] data = Arrays.copyOf(buffer.array(), buffer.position());
        A6ScalePacket packet = new A6ScalePacket(false);
        packet.setContent(data);
        packet.setFrameCount(1);
        return packet.encode();
    }

    @Override
    public void decode(byte[] srcData) {
        // Null or empty input is ignored, leaving every reading field unchanged.
        if (null == srcData || srcData.length == 0) {
            return;
        }
        if (LSScaleCmd.MeasureDataBpm.getValue() == this.cmd) {
            bloodPressure = new LSBloodPressure(srcData);
        } else if (LSScaleCmd.StartMeasuringResp.getValue() == this.cmd) {
            // A start-measuring response uses the blood-pressure layout, but the value parsed into
            // remainCount is treated as the response code, so it moves to respCode and remainCount
            // is set to zero.
            bloodPressure = new LSBloodPressure(srcData);
            bloodPressure.setRespCode(bloodPressure.getRemainCount());
            bloodPressure.setRemainCount(0);
        }else if (LSScaleCmd.HeartbeatData.getValue() == this.cmd) {
            heartbeat = new LSScaleHeartbeat(srcData);
        } else if (LSScaleCmd.BloodOxygenData.getValue() == this.cmd) {
            bloodOxygen = new LSBloodOxygen(srcData);
        } else if (LSScaleCmd.PlethysmogramData.getValue() == this.cmd) {
            pulseWave = new LSPulseWave(srcData);
        } else {
            // Any cmd not matched above, including unknown values, is parsed as a weight reading.
            weight = new LSScaleWeight(srcData);
        }
    }
}
