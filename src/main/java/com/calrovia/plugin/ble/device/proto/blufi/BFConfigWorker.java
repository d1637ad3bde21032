/*
 * Drives a BluFi-style configuration session with one BLE device. After connecting, it enables
 * notifications, requests a larger MTU and then idles while it waits for setting commands pushed
 * from outside. Outgoing commands pass through pushCmd and writeCommandToDevice, which queue them
 * on the BluFi write characteristic and split them into frames when the negotiated size allows.
 * Incoming notifications are assembled into a BFPacket, decoded into device data and reported, and
 * each complete packet is also acknowledged as a successful push result. A security negotiation
 * derives an AES key from a Diffie-Hellman secret, and later BFConfigSetting commands and
 * notification parsing share the resulting encryption, checksum and sequence state.
 */
package com.calrovia.plugin.ble.device.proto.blufi;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.calrovia.plugin.ble.data.IDeviceData;
import com.calrovia.plugin.ble.data.LSConnectState;
import com.calrovia.plugin.ble.data.LSDeviceInfo;
import com.calrovia.plugin.ble.data.LSErrorCode;
import com.calrovia.plugin.ble.data.scale.BFConfigCmd;
import com.calrovia.plugin.ble.data.scale.BFConfigSetting;
import com.calrovia.plugin.ble.data.scale.BFDeviceKey;
import com.calrovia.plugin.ble.device.logic.push.IPushMessage;
import com.calrovia.plugin.ble.device.proto.IProtoAction;
import com.calrovia.plugin.ble.device.proto.IProtoMessage;
import com.calrovia.plugin.ble.device.proto.IProtoServiceProfiles;
import com.calrovia.plugin.ble.device.proto.IProtoWorker;
import com.calrovia.plugin.ble.device.proto.blufi.security.BlufiDH;
import com.calrovia.plugin.ble.device.proto.blufi.security.BlufiMD5;
import com.calrovia.plugin.ble.link.gatt.IBGattClient;
import com.calrovia.plugin.ble.link.gatt.IBGattClientListener;
import com.calrovia.plugin.ble.link.gatt.IBGattConnectState;
import com.calrovia.plugin.ble.link.gatt.IBGattDisconnectState;
import com.calrovia.plugin.ble.link.gatt.IBGattMessage;
import com.calrovia.plugin.ble.link.gatt.IBGattOperation;
import com.calrovia.plugin.ble.link.gatt.IBGattPacket;
import com.calrovia.plugin.ble.link.gatt.IBGattService;
import com.calrovia.plugin.ble.link.log.ActionEvent;
import com.calrovia.plugin.ble.utils.ByteUtils;
import com.calrovia.plugin.ble.utils.CommonlyUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

public class BFConfigWorker extends IProtoWorker {
    public BFConfigWorker(String deviceMacAddress) {
        super(deviceMacAddress);
    }
    @Override
    public void init(Context context, Handler handler, IBGattClientListener gattClientListener) {
        super.init(context, handler,gattClientListener);
    }

    @Override
    public void onConnected(IBGattClient bGattClient, IBGattService bGattService, int connectedCount) {
        // Every connect starts from a clean security state: no partial packet, no AES key, and
        // encryption and checksum off, before the first workflow step runs.
        super.onConnected(bGattClient, bGattService, connectedCount);
        updateDeviceConnectState(LSConnectState.ConnectSuccess);
        mDeviceInfo = (LSDeviceInfo) bGattClient.getGattDevice();
        this.isSetNotifyDone = false;
        mPacket = null;
        mAESKey = null;
        mChecksum = false;
        mEncrypted = false;
        mSendSequence = -1;
        // The queue holds three steps in order: enable characteristics, reset MTU and wait for
        // disconnect. The first one is removed and run at once, so the session begins by enabling
        // notifications.
        this.currentProtocolMessageQueue = createSyncMsgQueue();
        this.currentProtocolMessage = currentProtocolMessageQueue.remove();
        this.currentWorkingflow = currentProtocolMessage.getAction();
        handleProtocolWorkingflow(currentWorkingflow);
    }

    @Override
    public void onDisconnect(IBGattDisconnectState disconnectState) {
        super.onDisconnect(disconnectState);
    }

    @Override
    public void onCancel(int reasonCode) {
        super.onCancel(reasonCode);
    }

    @Override
    protected boolean getReconnectPermission(int connectedCount) {
        return true;
    }

    @Override
    protected void postHandleMessage(Message msg) {

    }

    @Override
    protected void postGattOperationTimeout(IBGattOperation operation, IBGattMessage gattException) {

    }


    @Override
    protected void postCharacteristicRead(UUID serviceUUID, UUID characteristicUUID, byte[] value) {
        // Only device-information reads are parsed, but the next queued GATT event is started
        // whatever service the value came from.
        if (IProtoServiceProfiles.DEVICEINFO_SERVICE_UUID.equals(serviceUUID)) {
            // 去除sn编号
            if (characteristicUUID != null && !characteristicUUID.equals(IProtoServiceProfiles.DEVICEINFO_SERVICE_SERIAL_NUMBER_CHARACTERISTIC_UUID)) {
                parseCharacteristicReadResults(serviceUUID, characteristicUUID, value);
            }
        }
        handleNextBluetoothGattEvent();
    }

    @Override
    protected void postCharacteristicWrite(UUID serviceUUID, UUID characteristicUUID, byte[] data, IBGattPacket gattPacket) {
        // A write that matches the 7-byte negotiation command is followed by the key bytes as a
        // second command with its own sequence number. For example, if the negotiation command
        // went out as sequence 0, the key bytes go out as sequence 1.
        if(isSecurityNeg(data,configSetting)) {
            mSendSequence++;
            configSetting.setSeqNum(mSendSequence);
            byte[] data_bytes = configSetting.getSecurityKeyBytes();
            if(data_bytes!=null && data_bytes.length>0){
                pushCmd(configSetting.getCmd(), data_bytes);
            }
        }
        handleNextBluetoothGattEvent();
    }

    @Override
    protected void postCharacteristicChange(UUID serviceUUID, UUID characteristicUUID, byte[] value) {
        // For a positive status nothing happens and mPacket is kept, so the next notification
        // continues the same packet. Only status 0 leads to decoding and reporting.
        if (IProtoServiceProfiles.CHARACTERISTIC_UUID_NOTIFY_BLUFI.equals(characteristicUUID)) {
            if(mPacket==null) mPacket = new BFPacket();
            String infoLogMsg = null;
            // mAESKey is passed as null until the negotiation has produced a key.
            int status =  BFConfigUtils.parseNotification(value,mAESKey,AES_TRANSFORMATION,mPacket);
            if(status ==0) {
                IDeviceData data = BFConfigUtils.parseBlufiNotifyData(mPacket);
                if(data == null) {
                    infoLogMsg = "BFPacket.Undefined=" + ByteUtils.byte2hex(mPacket.getDataArray()) + "; Type=" + mPacket.getType();
                    this.printLogMessage(this.getGeneralLogInfo(mDeviceAddress, infoLogMsg, ActionEvent.Warning_Message, null, true));
                    mPacket = null;
                    return;
                }
                // A device key reply finishes the negotiation. parseDeviceKey derives the AES key
                // and sends the confirm command before the key packet itself is reported.
                if(data instanceof BFDeviceKey){
                    deviceKey = (BFDeviceKey) data;
                    parseDeviceKey(deviceKey,configSetting);
                }
                // Every complete, recognized packet is also reported as a successful push result,
                // keyed by its packet type.
                callbackPushResponse(mPacket.getType());
                data.setBroadcastId(this.mDeviceInfo.getBroadcastID());
                data.setSrcData(mPacket.getDataArray());
                callbackDeviceData(data);
                // Cleared after a complete packet; on an unknown type the method clears it before
                // returning early.
                mPacket = null;
            }else if(status < 0) {
                infoLogMsg = "BFPacket.Exception=" + status;
                this.printLogMessage(this.getGeneralLogInfo(mDeviceAddress, infoLogMsg, ActionEvent.Warning_Message, null, true));
                cancelDeviceConnected(IBGattDisconnectState.Cancel);
            }
        }
    }

    @Override
    protected void postCharacteristicActionStateChange(IBGattOperation gattOperation, UUID serviceUUID, UUID characteristicUUID) {
        // callbackDeviceData(mDeviceInfo) runs on every ReadDone, whichever workflow step is
        // current. The workflow advances only while the device-information step is current.
        if (IBGattOperation.ReadDone == gattOperation) {
            if (this.currentWorkingflow == IProtoAction.READ_DEVICE_INFO) {
                this.handleProtocolWorkingflow(getNextWorkingflow());
            }
            callbackDeviceData(mDeviceInfo);
        } else if (IBGattOperation.EnableDone == gattOperation) {
            // isSetNotifyDone is set on any EnableDone, but only the enable step moves the
            // workflow on.
            isSetNotifyDone = true;
            if (currentWorkingflow == IProtoAction.ENABLE_CHARACTERISTIC) {
                handleProtocolWorkingflow(getNextWorkingflow());
            }
        }
    }


    @Override
    protected void postMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        // Four bytes of the MTU are held back from the frame size. For example, an MTU of 512
        // gives 508, while an MTU of 4 or less would give zero or below and falls back to 20.
        mBlufiMTU = mtu - 4;
        mBlufiMTU = mBlufiMTU>0?mBlufiMTU:20;
        String infoLogMsg = "BFConfigWorker.onMtuChanged:" + mtu + "(" + mBlufiMTU + ")" + "; staus=" + status;
        this.printLogMessage(this.getGeneralLogInfo(mDeviceAddress, infoLogMsg, ActionEvent.Warning_Message, null, true));
        // An MTU change outside the RESET_MTU step only updates the frame size.
        if(this.currentWorkingflow == IProtoAction.RESET_MTU){
            handleProtocolWorkingflow(getNextWorkingflow());
        }
    }

    @Override
    protected void postPushMessage(IPushMessage pushMessage) {
        // Commands are accepted only once the workflow has reached the idle WAITING_FOR_DISCONNECT
        // step. A null message is just logged, while a message that arrives earlier is answered
        // with a ManagerStateError failure result.
        String logMsg = null;
        if(pushMessage == null) {
            logMsg = "failed to send setting cmd,no data.";
            this.printLogMessage(this.getGeneralLogInfo(mDeviceAddress, logMsg, ActionEvent.Warning_Message, null, true));
            return;
        } else if(this.currentWorkingflow != IProtoAction.WAITING_FOR_DISCONNECT){
            logMsg = "failed to send setting cmd,state error."+this.currentWorkingflow;
            this.printLogMessage(this.getGeneralLogInfo(mDeviceAddress, logMsg, ActionEvent.Warning_Message, null, true));
            this.onSettingPushResults(mDeviceAddress, pushMessage.getMsgKey(), false, LSErrorCode.ManagerStateError);
            return;
        } else if(pushMessage.getSyncSetting() != null && pushMessage.getSyncSetting() instanceof  BFConfigSetting) {
            // BFConfigSetting commands take the current session state (frame size, AES key,
            // encryption and checksum flags) and the next sequence number before encoding. Other
            // messages go out as raw command and data and do not advance mSendSequence.
            mSendSequence++;
            configSetting = (BFConfigSetting)pushMessage.getSyncSetting();
            configSetting.setBlufiMTU(mBlufiMTU);
            configSetting.setAESKey(mAESKey);
            configSetting.setEncrypted(mEncrypted);
            configSetting.setChecksum(mChecksum);
            configSetting.setSeqNum(mSendSequence);
            pushCmd(configSetting.getCmd(), configSetting.encodeCmdBytes());
        } else {
            pushCmd(pushMessage.getCmd(), pushMessage.getData());
        }
    }

    @Override
    protected void syncNextFile(String s) {

    }

    @Override
    protected boolean checkFileDataPrintPermission(UUID uuid, int i, byte[] bytes) {
        return false;
    }

    @Override
    protected String getWriteCharacteristicStatus() {
        return null;
    }


    /**
     * create the procotol message queue.
     *
     * @return
     */
    private Queue<IProtoMessage> createSyncMsgQueue() {
        Queue<IProtoMessage> queues = new LinkedList<IProtoMessage>();
        IProtoMessage rdMessage = new IProtoMessage(IProtoAction.READ_DEVICE_INFO);
        IProtoMessage otaMessage = new IProtoMessage(IProtoAction.ENABLE_CHARACTERISTIC);
        IProtoMessage mtuMessage = new IProtoMessage(IProtoAction.RESET_MTU);
        IProtoMessage endMessage = new IProtoMessage(IProtoAction.WAITING_FOR_DISCONNECT);

        queues.add(otaMessage);
        queues.add(mtuMessage);
        queues.add(endMessage);
        return queues;
    }

    /**
     * handle protocol working flow.
     *
     * @param initAction
     */
    private void handleProtocolWorkingflow(IProtoAction initAction) {

        // A null action is logged and ignored, which leaves the workflow where it is.
        if (initAction == null) {
            this.printLogMessage(this.getGeneralLogInfo(mDeviceAddress,"failed to handle msg action,is null.", ActionEvent.Warning_Message, null, true));
            return;
        }
        
        // The device-information step reads six characteristics listed by short identifier, and
        // ReadDone callbacks then advance the workflow.
        if (initAction == IProtoAction.READ_DEVICE_INFO) {
            List<String> readCharacteristics = new ArrayList<String>();
            readCharacteristics.add("2A24");
            readCharacteristics.add("2A25");
            readCharacteristics.add("2A26");
            readCharacteristics.add("2A27");
            readCharacteristics.add("2A28");
            readCharacteristics.add("2A29");
            this.readCharacteristic(readCharacteristics);
        } else if (initAction == IProtoAction.ENABLE_CHARACTERISTIC) {
            // The enable step finishes through the EnableDone callback. The MTU step finishes
            // through postMtuChanged, or through resetMtuValue when the request is not made.
            this.enableCharacteristic(null, mDeviceGattService.getEnableCharacteristics());
        }  else if (initAction == IProtoAction.RESET_MTU) {
            this.resetMtuValue(512);
        } else if (initAction == IProtoAction.WAITING_FOR_DISCONNECT) {
            // At the final step nothing is started, and the worker stays idle until commands are
            // pushed or the link drops.
            return;
        } else {
            String logMsg = "failed to handle msg action,undefined=" + initAction;
            this.printLogMessage(this.getGeneralLogInfo(mDeviceAddress, logMsg, ActionEvent.Warning_Message, null, true));
            return;
        }
    }

    @SuppressLint("InlinedApi")
    /**
     * write command to device.
     * @param code
     * @param commandBytes
     * @param serviceUUID
     * @param characteristicUUID
     */
    private synchronized void writeCommandToDevice(int code,byte[] commandBytes, UUID serviceUUID, UUID characteristicUUID) {
        // Empty commands are dropped with a log entry and no result callback.
        if (commandBytes == null || commandBytes.length == 0) {
            String infoLogMsg = "#OnCommandWrite.Failed = No Data!";
            this.printLogMessage(this.getGeneralLogInfo(mDeviceAddress, infoLogMsg, ActionEvent.Warning_Message, null, true));
            return;
        }

        // Frames are written without response. With a frame size above 20, such as 508, the
        // command is split by ByteUtils.formatResponseDataArrays using that size and each piece is
        // queued. Otherwise, including the initial size of 0 before any MTU change, it is queued
        // as one packet.
        int writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
        if(this.mBlufiMTU > 20){
            ArrayList<byte[]> dataArrays = ByteUtils.formatResponseDataArrays(commandBytes,this.mBlufiMTU);
            for (byte[] dataArray :dataArrays) {
                this.addResponseBytes(dataArray, serviceUUID, characteristicUUID, writeType, code, null);
            }
        }else{
            this.addRsponsePacket(commandBytes, serviceUUID, characteristicUUID, writeType, code, null);
        }

        // Queued frames start going out only when the next GATT event is handled here. Because the
        // method is synchronized, two commands' frames cannot be queued in between each other.
        this.handleNextBluetoothGattEvent();
    }

    private void updateDeviceConnectState(LSConnectState state) {
        // Only these four states are forwarded, mapped through their status codes.
        if (LSConnectState.ConnectSuccess == state ||
                LSConnectState.Disconnect == state ||
                LSConnectState.ConnectFailure == state ||
                LSConnectState.Connecting == state) {
            callbackConnectState(IBGattConnectState.getConnectionStatus(state.getStatus()));
        }
    }

    /**
     * 处理同步设置请求
     */
    private void pushCmd( int cmd,byte[] data){
        // Every command goes to the BluFi write characteristic, and empty data is skipped without
        // a log entry.
        if(data == null || data.length==0) return;

        UUID serviceUUID = IProtoServiceProfiles.SERVICE_UUID_BLUFI;
        UUID characteristicUUID = IProtoServiceProfiles.CHARACTERISTIC_UUID_WRITE_BLUFI;
        this.writeCommandToDevice(cmd,data, serviceUUID, characteristicUUID);
    }

    private void resetMtuValue(int requestMTU){
        String logMsg = "request mtu on syncing:" + requestMTU +"; status="+this.currentWorkingflow;
        this.printLogMessage(this.getGeneralLogInfo(mDeviceAddress, logMsg, ActionEvent.Warning_Message, null, true));
        // A negative request skips the MTU step, and so does a request that requestMtu refuses.
        // Otherwise the workflow waits for postMtuChanged to advance it.
        if(requestMTU <0){
            handleProtocolWorkingflow(getNextWorkingflow());
            return;
        }
        boolean isSuccess = this.requestMtu(requestMTU);
        if(!isSuccess){
            handleProtocolWorkingflow(getNextWorkingflow());
            return;
        }
    }

    /**
     * check for security Neg set
     * @param srcData
     * @param setting
     * @return
     */
    private boolean isSecurityNeg(byte[] srcData,BFConfigSetting setting){
        // Matches a written frame against the pending NegSecurity setting. The frame must be
        // exactly 7 bytes and equal, as hex text ignoring case, to the setting's encoded command.
        if(setting ==null || setting.getCmd() != BFConfigCmd.NegSecurity.getType()) return false;
        if(srcData==null || srcData.length != 7) return false;
        String data_text = ByteUtils.byte2hexString(srcData);
        String cmd_text = ByteUtils.byte2hexString(setting.encodeCmdBytes());
        return data_text.equalsIgnoreCase(cmd_text);
    }

    /**
     * parse DeviceKey
     * @param deviceKey
     * @param setting
     */
    private void parseDeviceKey(BFDeviceKey deviceKey,BFConfigSetting setting){
        // Runs only while a NegSecurity setting with a Diffie-Hellman object is pending. Otherwise
        // the key reply is reported without changing the session.
        if(setting ==null || setting.getCmd() != BFConfigCmd.NegSecurity.getType()) return;
        if(setting.getSecurityKey() ==null || setting.getSecurityKey().getBlufiDH() ==null) return;
        String infoLogMsg = null;

        BlufiDH espDH = setting.getSecurityKey().getBlufiDH();
        // The device's key completes the Diffie-Hellman exchange. An empty shared secret is logged
        // and leaves encryption and checksum off.
        espDH.generateSecretKey(deviceKey.getKey());
        if(espDH.getSecretKey() ==null || espDH.getSecretKey().length==0){
            infoLogMsg = "failed to parse security key,format exception="+deviceKey.getKey();
            this.printLogMessage(this.getGeneralLogInfo(mDeviceAddress, infoLogMsg, ActionEvent.Warning_Message, null, true));
            return;
        }
        // The AES key is the MD5 digest of the shared secret. From here on, notifications are
        // decrypted with it, and new BFConfigSetting commands carry it along with both flags.
        mAESKey = BlufiMD5.getMD5Bytes(espDH.getSecretKey());
        mEncrypted = true;
        mChecksum = true;
        infoLogMsg = "AesKey generated; len=" + mAESKey.length;
        this.printLogMessage(this.getGeneralLogInfo(mDeviceAddress, infoLogMsg, ActionEvent.Warning_Message, null, true));
        // The confirm command takes the next sequence number after the key bytes.
        mSendSequence++;
        // confirm
        BFConfigSetting confirmSetting = new BFConfigSetting(BFConfigCmd.NegSecurityConfirm);
        confirmSetting.setSeqNum(mSendSequence);

        // control flags sent with the confirm command
        int customData = 0;
        // Setting 1 and 2 gives 0 | 1 | 2 = 3, which is sent as the single byte 0x03.
        customData |= 1;
        customData |= 2;
        byte[] postData = new byte[]{(byte) customData};
        confirmSetting.setCustomData(postData);
        pushCmd(confirmSetting.getCmd(), confirmSetting.encodeCmdBytes());
    }

    /**
     * callback push response
     * @param cmdType
     */
    private void callbackPushResponse(int cmdType){
        // The packet type is mapped back to its BFConfigCmd and combined with the device address
        // into the message key under which success is reported.
        BFConfigCmd cmd = BFConfigCmd.toConfigCmd(cmdType);
        String msgKey = CommonlyUtils.formatMsgKey(cmd.getType(),mDeviceAddress);
        this.onSettingPushResults(mDeviceAddress, msgKey, true, LSErrorCode.Success);
    }

    /**
     * Partly assembled incoming packet. It is null between packets and recreated on the next
     * notification.
     */
    private  BFPacket mPacket;
    /**
     * Last BFConfigSetting pushed. Write and notification handling check it for a pending security
     * negotiation.
     */
    private  BFConfigSetting configSetting;
    private  BFDeviceKey deviceKey;
    /**
     * Usable BluFi frame size. It stays 0 until the first MTU change, and onConnected does not
     * reset it, so a value from an earlier connection carries over.
     */
    private  int mBlufiMTU ;
    /**
     * Null until a negotiation succeeds, and cleared on each connect.
     */
    private  byte[] mAESKey;
    private  boolean mEncrypted;
    private  boolean mChecksum;
    /**
     * Kept per worker instance; each connect resets it to -1 and
     * every outgoing command pre-increments it, so the first frame goes out with sequence 0.
     */
    private int mSendSequence = -1;
    private String version;
    public static final int DEFAULT_MTU_LENGTH = 512;
    /**
     * Cipher passed with mAESKey when notifications are parsed.
     */
    private static final String AES_TRANSFORMATION = "AES/CFB/NoPadding";
}
