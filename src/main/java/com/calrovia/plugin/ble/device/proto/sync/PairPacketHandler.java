/*
 * Handles packets during pairing for an A5PairWorker. Received packets update the command version
 * and current packet; verified ones go to the worker's analysis, failing ones get a status reply.
 * A verified login packet sets the login flag, parses login info from its content and, once
 * notifications are on, advances the workflow and either answers the login directly or asks the
 * app to confirm pairing. Failing login packets are answered with a login response.
 */
package com.calrovia.plugin.ble.device.proto.sync;

import android.util.Log;

import com.calrovia.plugin.ble.data.LSDevicePairSetting;
import com.calrovia.plugin.ble.data.LSPairCommand;
import com.calrovia.plugin.ble.data.tracker.ATLoginInfo;
import com.calrovia.plugin.ble.device.proto.DeviceOperationState;
import com.calrovia.plugin.ble.device.proto.ProtoPacket;
import com.calrovia.plugin.ble.device.proto.ProtoListener;
import com.calrovia.plugin.ble.device.proto.A5.parser.CommandEncoder;
import com.calrovia.plugin.ble.link.event.LogType;
import com.calrovia.plugin.ble.link.event.Logger;
import com.calrovia.plugin.ble.link.gatt.DisconnectReason;

import java.util.Collection;

/**
 * 配对流程的数据包处理
 *
 */
class PairPacketHandler extends ProtoListener {

    final A5PairWorker worker;

    PairPacketHandler(A5PairWorker worker) {
        this.worker = worker;
    }

    @Override
    public void onPacketsReceived(String macAddress, Collection<ProtoPacket> packets) {

        // Batches are only logged.
        if (packets != null)
            Logger.printLog(this, "A5PairWorker Warning...." + "receive untreated packet" + packets.toString(), Log.DEBUG);
    }

    @Override
    public void onPacketReceived(String macAddress, ProtoPacket packet) {

        if (packet == null) return;

        Logger.printLog(this, "#" + packet.toString(), Log.DEBUG);
        worker.currentCmdVersion = packet.getCommandVersion();
        // The packet is kept as current before its check, so a failed one also replaces it.
        worker.currentDataPackage = packet;

        if (packet.isVerified()) {
            // Verified packets are only analysed; no handler message is posted here.
            worker.analyzeDataPacket((packet));
        } else {

            String infoMsg = "#CRC Exception," + "expect=" + packet.getExpectCRC()
                    + "; actual=" + packet.getActualCRC();
            worker.printLogMessage(worker.getGeneralLogInfo(macAddress, infoMsg, LogType.Warning_Message, null, true));

            String cmd = packet.getPacketCommand();
            String sn = packet.getPacketSerialNumber();
            // Bad packets are answered with status "00" for their command, under their own serial
            // number.
            byte[] valueBytes = CommandEncoder.formatCommonResponse("00", cmd);
            byte[] sendValue = worker.mDecoder.encodePackage(sn, valueBytes, worker.currentCmdVersion);
            worker.writeCommandToDevice(sendValue, 1, null);
        }

    }

    @Override
    public void onPacketSent(String macAddress, ProtoPacket packet) {
        byte[] sendValue;
        // A null packet is logged and leaves worker state unchanged.
        if (packet == null) {
            worker.printLogMessage(worker.getGeneralLogInfo(macAddress, "# login exception,no data.",
                    LogType.Warning_Message, null, true));
            return;
        }
        worker.currentDataPackage = packet;
        worker.currentCmdVersion = worker.currentDataPackage.getCommandVersion();

        if (packet.isVerified()) {
            worker.isLoginSuccess = true;
            // Login info is parsed from the content first, so the pair request below can carry it.
            worker.loginInfo = new ATLoginInfo(packet.getContentData());

            // 握手成功后，等待用户配对
            if (worker.isSetNotifyDone
                    && worker.currentWorkingflow == DeviceOperationState.ENABLE_CHARACTERISTIC) {
                // Only with notifications on and the flow at ENABLE_CHARACTERISTIC does anything
                // advance; other states just keep the flag and login info.
                worker.currentWorkingflow = worker.getNextWorkingflow();
                if (worker.currentWorkingflow == DeviceOperationState.WRITE_AUTH_RESPONSE) {

                    // Old products with system pair confirmation reply to login at once; all
                    // others raise a PairRequest through the callback with the login info
                    // attached.
                    if (worker.isOldProduct() && worker.mDeviceInfo.isSystemPairConfirm()) {
                        worker.loginResp();
                    } else {
                        LSDevicePairSetting pairSetting = new LSDevicePairSetting(macAddress);
                        pairSetting.setObj(worker.loginInfo);
                        pairSetting.setPairCmd(LSPairCommand.PairRequest);
                        worker.callbackDeviceData(pairSetting);
                    }

                } else {
                    // Any next step other than WRITE_AUTH_RESPONSE ends the connection with
                    // Cancel.
                    worker.cancelDeviceConnected(DisconnectReason.Cancel);
                }
            }

        } else {

            String infoMsg = "#CrcException," + "Expect=" + packet.getExpectCRC()
                    + "; Actual=" + packet.getActualCRC();
            worker.printLogMessage(worker.getGeneralLogInfo(macAddress, infoMsg, LogType.Warning_Message, null, true));

            // The login response carries status "00" and the packet's command version.
            byte[] valueBytes = CommandEncoder.encodeLoginResponse("00", worker.currentCmdVersion);
            String sn = packet.getPacketSerialNumber();
            sendValue = worker.mDecoder.encodePackage(sn, valueBytes, worker.currentCmdVersion);
            worker.writeCommandToDevice(sendValue, 1, null);

        }


    }

}
