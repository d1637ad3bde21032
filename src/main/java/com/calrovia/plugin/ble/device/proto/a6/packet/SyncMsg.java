/*
 * Sync message for measurement traffic. The outgoing form sends a caller-chosen command with a
 * user number and an enable flag. On the incoming side, ScalePacket.parseMsg routes the
 * measurement, heartbeat, blood oxygen, pulse wave and temperature commands here, and decode fills
 * the single result field that matches the command.
 */
package com.calrovia.plugin.ble.device.proto.a6.packet;

import com.calrovia.plugin.ble.data.LSTemperature;
import com.calrovia.plugin.ble.data.bpm.LSBloodPressure;
import com.calrovia.plugin.ble.data.scale.LSScaleCmd;
import com.calrovia.plugin.ble.data.scale.LSScaleHeartbeat;
import com.calrovia.plugin.ble.data.scale.LSScaleWeight;
import com.calrovia.plugin.ble.data.spo2.LSBloodOxygen;
import com.calrovia.plugin.ble.data.spo2.LSPulseWave;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class SyncMsg extends ScaleMsg {
    private int userNumber;
    private boolean enable;
    private LSScaleWeight weight;
    private LSBloodPressure bloodPressure;
    private LSScaleHeartbeat heartbeat;
    private LSBloodOxygen bloodOxygen;
    private LSPulseWave pulseWave;
    private LSTemperature temperature;

    public LSTemperature getTemperature() {
        return temperature;
    }

    public LSPulseWave getPulseWave() {
        return pulseWave;
    }

    public LSBloodOxygen getBloodOxygen() {
        return bloodOxygen;
    }

    public LSScaleHeartbeat getHeartbeat() {
        return heartbeat;
    }

    public LSScaleWeight getWeight() {
        return weight;
    }

    public LSBloodPressure getBloodPressure() {
        return bloodPressure;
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
                ", temperature=" + temperature +
                '}';
    }

    /**
     * The command is taken as given, unlike BindMsg and RegisterMsg, which fix their own.
     */
    public SyncMsg(int cmd, int userNumber, boolean enable) {
        super(null);
        this.userNumber = userNumber;
        this.enable = enable;
        this.cmd = cmd;
    }

    public SyncMsg(byte[] raw) {
        super(raw);
    }

    /**
     * Content is 4 bytes: the command, the user number and the enable flag as 1 or 0, sent as a
     * single frame.
     */
    public byte[] encode(byte[] key) {
        ByteBuffer buf_content = ByteBuffer.allocate(20).order(ByteOrder.BIG_ENDIAN);
        buf_content.putShort((short) cmd);
        buf_content.put((byte) userNumber);
        buf_content.put((byte) (enable ? 1 : 0));
        byte[] bs = Arrays.copyOf(buf_content.array(), buf_content.position());
        ScalePacket packet = new ScalePacket(false);
        packet.setContent(bs);
        packet.setFrameCount(1);
        return packet.encode(key);
    }

    /**
     * Runs from the base constructor, which has already set cmd. Exactly one field is set for
     * non-empty content, and the others stay null.
     */
    @Override
    public void decode(byte[] raw) {
        if (raw == null || raw.length == 0) {
            return;
        }

        if (LSScaleCmd.MeasureDataBpm.getValue() == cmd) {
            this.bloodPressure = new LSBloodPressure(raw);
        } else if (LSScaleCmd.StartMeasuringResp.getValue() == cmd) {
            this.bloodPressure = new LSBloodPressure(raw);
            this.bloodPressure.setRespCode(this.bloodPressure.getRemainCount());
            this.bloodPressure.setRemainCount(0);
        } else if (LSScaleCmd.HeartbeatData.getValue() == cmd) {
            this.heartbeat = new LSScaleHeartbeat(raw);
        } else if (LSScaleCmd.BloodOxygenData.getValue() == cmd) {
            this.bloodOxygen = new LSBloodOxygen(raw);
        } else if (LSScaleCmd.PlethysmogramData.getValue() == cmd) {
            this.pulseWave = new LSPulseWave(raw);
        } else if (LSScaleCmd.TemperatureData.getValue() == cmd) {
            this.temperature = new LSTemperature(raw);
        } else {
            this.weight = new LSScaleWeight(raw);
        }
    }


}
