/*
 * Receives the decoded A5 packets for one A5DeviceProtocol and turns them into state changes and
 * replies on that object. onPacketSent takes a verified packet and records its version and login
 * info. It then either advances from ENABLE_CHARACTERISTIC or hands the packet to
 * handleBurnCodeResponse; a packet that fails its CRC gets a login reply instead. onPacketReceived
 * parses the content, keeps any burn code and forwards the packet to handleBurnCodeResponse.
 */
package com.calrovia.plugin.ble.device.proto.sync;

import com.calrovia.plugin.ble.data.tracker.ATBurnCodeData;
import com.calrovia.plugin.ble.data.tracker.ATDataProfile;
import com.calrovia.plugin.ble.data.tracker.ATDeviceData;
import com.calrovia.plugin.ble.data.tracker.ATLoginInfo;
import com.calrovia.plugin.ble.device.proto.A5.parser.CommandEncoder;
import com.calrovia.plugin.ble.device.proto.DeviceOperationState;
import com.calrovia.plugin.ble.device.proto.ProtoListener;
import com.calrovia.plugin.ble.device.proto.ProtoPacket;
import com.calrovia.plugin.ble.link.event.LogType;
import com.calrovia.plugin.ble.link.gatt.DisconnectReason;

import java.util.Collection;

class A5ParseCallback extends ProtoListener {
    final A5DeviceProtocol outer;

    A5ParseCallback(A5DeviceProtocol outer) {
        this.outer = outer;
    }

    @Override
    public void onPacketsReceived(String address, Collection<ProtoPacket> packets) {

    }

    @Override
    public void onPacketSent(String address, ProtoPacket packet) {
        if (packet != null) {
            if(packet.isVerified()){
                outer.lastResponse = packet;
                outer.currentCmdVersion = outer.lastResponse.getCommandVersion();
                outer.loginInfo = new ATLoginInfo(packet.getContentData());
                // Advances only when notifications are enabled and the state is still
                // ENABLE_CHARACTERISTIC. If the next state is not the auth write, the connection
                // is cancelled.
                if (outer.isSetNotifyDone && outer.currentWorkingflow == DeviceOperationState.ENABLE_CHARACTERISTIC) {
                    outer.currentWorkingflow = outer.getNextWorkingflow();
                    if (outer.currentWorkingflow == DeviceOperationState.WRITE_AUTH_RESPONSE) {
                        outer.handleWorkingflow(outer.currentWorkingflow);
                    }else{
                        outer.cancelDeviceConnected(DisconnectReason.Cancel);
                    }
                } else {
                    // Any other verified packet goes to burn-code handling, which acts only on
                    // commands "62" and "63".
                    outer.handleBurnCodeResponse(packet);
                }
                return;

            }else {
                // After logging the expected and actual CRC, control falls through and replies
                // with login response "00", using the packet's serial and the current command
                // version.
                String warningInfo = "#LoginException,expect=" + packet.getExpectCRC() + "; actual=" + packet.getActualCRC();
                outer.printLogMessage(outer.getGeneralLogInfo(address, warningInfo, LogType.Warning_Message, null, true));
            }

        }

        byte[] result = CommandEncoder.encodeLoginResponse("00",outer.currentCmdVersion);
        String serial = packet.getPacketSerialNumber();
        byte[] outputData = outer.protoDecoder.encodePackage(serial, result, outer.currentCmdVersion);
        outer.sendPacket(outputData, 1, null);
    }

    @Override
    public void onPacketReceived(String address, ProtoPacket packet) {
        if (packet == null) {
            return;
        }
        byte[] dataBytes = packet.getContentData();
        ATDeviceData deviceData = null;
        // Content may be missing; then nothing is parsed, but the packet is still forwarded below.
        if (dataBytes != null) {
            deviceData = ATDataProfile.parseData(dataBytes,address);
        }

        // Only parsed burn-code results are kept; they feed the next isBurnCodeMatched check.
        if(deviceData!=null && deviceData instanceof ATBurnCodeData){
            outer.receivedBurnCode = (ATBurnCodeData)deviceData;
            String info = "#"+outer.receivedBurnCode.toString();
            outer.printLogMessage(outer.getGeneralLogInfo(address, info, LogType.Warning_Message, null, true));
        }
        // Every non-null packet is forwarded, whatever its parsed type.
        outer.handleBurnCodeResponse(packet);
    }
}
