/*
 * Turns decoded ECG packets into BTEcgData. toEcgData splits the payload into raw sample bytes and
 * a fixed 14-byte trailer. It passes the trailer's pacing bytes to parsePacingSignal and its
 * 16-bit state word to parseElectrodeState, which tests each electrode bit through checkState.
 * Only the two eight-channel sample rates are decoded, and every other packet type yields null.
 */
package com.calrovia.plugin.ble.device.proto.ecg;

import com.calrovia.plugin.ble.data.ecg.BTEcgData;
import com.calrovia.plugin.ble.data.ecg.BTElectrode;
import com.calrovia.plugin.ble.data.ecg.BTElectrodeState;
import com.calrovia.plugin.ble.utils.ByteUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class EcgUtils {

    /**
     * 脉波解析
     *
     * @param paceBytes
     * @param count
     * @return
     */
    public static List<EcgPacingSignal> parsePacingSignal(byte[] paceBytes, int count) {
        // Signal i is bit (i % 8) of byte (i / 8), least significant bit first, so i = 10 reads
        // byte 1 with mask 4. paceBytes must hold at least ceil(count / 8) bytes, or the array
        // access throws.
        List<EcgPacingSignal> items = new ArrayList<EcgPacingSignal>();
        for (int i = 0; i < count; i++) {
            int bit = 1 << (i % 8);

            int temp = ByteUtils.toUnsignedInt(paceBytes[i / 8]);
            boolean flag = (temp & bit) == bit;
            EcgPacingSignal pacingSignal = new EcgPacingSignal(i, flag);
            items.add(pacingSignal);
        }
        return items;
    }

    /**
     * 解析导联脱落状态
     *
     * @param state
     * @return
     */
    public static List<BTElectrodeState> parseElectrodeState(int state) {
        // Always returns ten entries in the fixed order L, F, C1 to C6, R, N, each flagged from
        // the same state word.
        List<BTElectrodeState> items = new ArrayList<>();
        items.add(new BTElectrodeState(BTElectrode.L, checkState(BTElectrode.L, state)));
        items.add(new BTElectrodeState(BTElectrode.F, checkState(BTElectrode.F, state)));
        items.add(new BTElectrodeState(BTElectrode.C1, checkState(BTElectrode.C1, state)));
        items.add(new BTElectrodeState(BTElectrode.C2, checkState(BTElectrode.C2, state)));
        items.add(new BTElectrodeState(BTElectrode.C3, checkState(BTElectrode.C3, state)));
        items.add(new BTElectrodeState(BTElectrode.C4, checkState(BTElectrode.C4, state)));
        items.add(new BTElectrodeState(BTElectrode.C5, checkState(BTElectrode.C5, state)));
        items.add(new BTElectrodeState(BTElectrode.C6, checkState(BTElectrode.C6, state)));
        items.add(new BTElectrodeState(BTElectrode.R, checkState(BTElectrode.R, state)));
        items.add(new BTElectrodeState(BTElectrode.N, checkState(BTElectrode.N, state)));
        return items;
    }

    public static boolean checkState(BTElectrode type, int state) {
        // True only when every bit of the electrode's mask is set in state, so a mask of several
        // bits needs all of them set.
        return (state & type.getValue()) == type.getValue();
    }


    public static BTEcgData toEcgData(EcgPacket packet) {
        if (packet == null || packet.getType() == SampleRate.Unknown || packet.getPayload() == null) {
            return null;
        }

        if (SampleRate.EightChannel500Hz == packet.getType()) {           // 8-channel 500Hz
            ByteBuffer buffer = ByteBuffer.wrap(packet.getPayload()).order(ByteOrder.LITTLE_ENDIAN);

            int totalLen = packet.getPayload().length;
            // After the samples come 7 pacing bytes, a 2-byte state word, 1 battery byte and a
            // 4-byte key-event value, 14 bytes in all. A 100-byte payload therefore leaves 86
            // sample bytes. A payload shorter than 14 bytes gives a negative size, and the array
            // allocation throws.
            int ecgDataLen = totalLen - 7 - 2 - 1 - 4;
            byte[] ecgBytes = new byte[ecgDataLen];
            buffer.get(ecgBytes, 0, ecgBytes.length);
            byte[] paceWaveBytes = new byte[7];
            buffer.get(paceWaveBytes, 0, paceWaveBytes.length);
            // The state word is read as unsigned little-endian and becomes the electrode list,
            // while marks stays a signed int.
            int published = ByteUtils.toUnsignedShort(buffer.getShort());
            int battery = ByteUtils.toUnsignedInt(buffer.get());
            int marks = buffer.getInt();

            BTEcgData ecgData = new BTEcgData(packet, ecgBytes);
            ecgData.setStates(EcgUtils.parseElectrodeState(published));
            ecgData.setBattery(battery);
            ecgData.setKeyEvent(marks);
            // Fifty pacing flags read bits from all 7 pacing bytes, since ceil(50 / 8) = 7.
            ecgData.setPacingSignal(new ArrayList<Object>(EcgUtils.parsePacingSignal(paceWaveBytes,50)));

            return ecgData;
        } else if (SampleRate.EightChannel250Hz == packet.getType()) {            // 8-channel 250Hz
            ByteBuffer buffer = ByteBuffer.wrap(packet.getPayload()).order(ByteOrder.LITTLE_ENDIAN);
            int totalLen = packet.getPayload().length;
            int ecgDataLen = totalLen - 7 - 2 - 1 - 4;
            byte[] ecgBytes = new byte[ecgDataLen];
            buffer.get(ecgBytes, 0, ecgBytes.length);
            byte[] paceWaveBytes = new byte[7];
            buffer.get(paceWaveBytes, 0, paceWaveBytes.length);
            int published = ByteUtils.toUnsignedShort(buffer.getShort());
            int battery = ByteUtils.toUnsignedInt(buffer.get());
            int marks = buffer.getInt();

            BTEcgData ecgData = new BTEcgData(packet, ecgBytes);
            ecgData.setStates(EcgUtils.parseElectrodeState(published));
            ecgData.setBattery(battery);
            ecgData.setKeyEvent(marks);
            // Same layout as the 500 Hz branch, but only 25 pacing flags are taken, and they use
            // the first 4 of the 7 pacing bytes.
            ecgData.setPacingSignal(new ArrayList<Object>(EcgUtils.parsePacingSignal(paceWaveBytes,25)));

            return ecgData;
        } else {
            return null;
        }
    }
}
