/*
 * Routes decoded packets during a sync session into the shared state of an A5SyncWorker. Received
 * packets that pass their check are analysed by the worker and then posted to its handler; failing
 * ones are logged and answered with a status reply. Packets reported through onPacketSent are
 * handled as the login exchange: a verified one sets the login flag and moves the workflow on
 * according to the notify flag and current step, a failing one gets a login response. Both paths
 * write currentCmdVersion before encoding, so replies use the packet's own command version.
 */
package com.calrovia.plugin.ble.device.proto.sync;

import android.os.Message;
import android.util.Log;

import com.calrovia.plugin.ble.device.proto.DeviceOperationState;
import com.calrovia.plugin.ble.device.proto.ProtoPacket;
import com.calrovia.plugin.ble.device.proto.ProtoListener;
import com.calrovia.plugin.ble.device.proto.A5.parser.CommandEncoder;
import com.calrovia.plugin.ble.link.event.LogType;
import com.calrovia.plugin.ble.link.event.Logger;
import com.calrovia.plugin.ble.link.gatt.DisconnectReason;

import java.util.Collection;

/**
 * 同步阶段，处理数据包与登录包
 *
 */
class A5DecodeListener extends ProtoListener {

    final A5SyncWorker worker;

    A5DecodeListener(A5SyncWorker worker) {
        this.worker = worker;
    }

    @Override
    public void onPacketsReceived(String macAddress, Collection<ProtoPacket> packets) {

        // A batch of packets is only logged here; nothing is analysed or answered.
        if (packets != null)
            Logger.printLog(this, "PedometerProtocolHandler Warning...." + "receive untreated packet" + packets.toString(), Log.DEBUG);

    }

    @Override
    public void onPacketReceived(String macAddress, ProtoPacket packet) {
        if (packet == null) return;

        Logger.printLog(this, "#" + packet.toString(), Log.DEBUG);
        worker.currentCmdVersion = packet.getCommandVersion();

        if (packet.isVerified()) {
            // Analysis runs first, then the same packet is posted to the worker handler with arg1
            // set to 1.
            worker.analyzeDataPacket((packet));

            Message msg = worker.mWorkerHandler.obtainMessage();
            msg.arg1 = 1;
            msg.obj = packet;
            worker.mWorkerHandler.sendMessage(msg);
        } else {

            String infoMsg = "# exception crc error," + "expect=" + packet.getExpectCRC()
                    + "; actual=" + packet.getActualCRC();
            worker.printLogMessage(worker.getGeneralLogInfo(macAddress, infoMsg, LogType.Warning_Message, null, true));

            // The reply reuses the bad packet's command and serial number, with status "00".
            String cmd = packet.getPacketCommand();
            String sn = packet.getPacketSerialNumber();
            byte[] valueBytes = CommandEncoder.formatCommonResponse("00", cmd);
            byte[] sendValue = worker.mDecoder.encodePackage(sn, valueBytes, worker.currentCmdVersion);
            worker.writeCommandToDevice(sendValue, false, 1, null);
        }

    }

    @Override
    public void onPacketSent(String macAddress, ProtoPacket packet) {
        byte[] sendValue = null;
        // With no packet, only a warning is logged and worker state is left unchanged.
        if (packet == null) {
            worker.printLogMessage(worker.getGeneralLogInfo(macAddress, "# login exception,no data.",
                    LogType.Warning_Message, null, true));
            return;
        }
        // Stored on the worker whether or not the packet verifies.
        worker.currentDataPackage = packet;
        worker.currentCmdVersion = worker.currentDataPackage.getCommandVersion();

        if (packet.isVerified()) {
            // The login flag is set on any verified packet, even when the notify flag is false and
            // no step runs.
            worker.isLoginSuccess = true;
            // From ENABLE_CHARACTERISTIC the workflow advances one step; only WRITE_AUTH_RESPONSE
            // is accepted next, any other step disconnects with Cancel.
            if (worker.isSetNotifyDone
                    && worker.currentWorkingflow == DeviceOperationState.ENABLE_CHARACTERISTIC) {
                worker.currentWorkingflow = worker.getNextWorkingflow();
                if (worker.currentWorkingflow == DeviceOperationState.WRITE_AUTH_RESPONSE) {

                    worker.handleProtocolWorkingflow(worker.currentWorkingflow);

                } else {
                    worker.cancelDeviceConnected(DisconnectReason.Cancel);
                }
            } else if (worker.isSetNotifyDone && worker.currentWorkingflow == DeviceOperationState.WRITE_AUTH_RESPONSE) {
                worker.handleProtocolWorkingflow(worker.currentWorkingflow);
            } else if (worker.isSetNotifyDone && worker.currentWorkingflow == DeviceOperationState.WAITING_TO_RECEIVE_DATA) {
                worker.handleProtocolWorkingflow(DeviceOperationState.WRITE_AUTH_RESPONSE);
            } else {
                String message = "login exception,undefined=" + worker.currentWorkingflow + ", nofityState=" + worker.isSetNotifyDone;
                worker.printLogMessage(worker.getGeneralLogInfo(macAddress, message,
                        LogType.Warning_Message, null, true));
            }

        } else {

            String infoMsg = "# exception crc error," + "expect=" + packet.getExpectCRC()
                    + "; actual=" + packet.getActualCRC();
            worker.printLogMessage(worker.getGeneralLogInfo(macAddress, infoMsg, LogType.Warning_Message, null, true));

            // On a failed check the device gets a login response with status "00" under the
            // packet's serial number.
            byte[] valueBytes = CommandEncoder.encodeLoginResponse("00", worker.currentCmdVersion);
            String sn = packet.getPacketSerialNumber();
            sendValue = worker.mDecoder.encodePackage(sn, valueBytes, worker.currentCmdVersion);
            worker.writeCommandToDevice(sendValue, false, 1, null);

        }


    }

}
