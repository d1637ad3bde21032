/*
 * Runs the pairing sequence for one Cavo device over GATT: once connected it builds a fixed queue
 * of protocol steps and runs one step at a time through handleProtocolWorkingflow. It moves to the
 * next step, via the inherited getNextWorkingflow, when the GATT callbacks report that the current
 * step is done. Enable and read steps finish on EnableDone or ReadDone. Write steps finish only
 * when the device's notify characteristic returns an ack whose sequence number equals
 * mCurrentSeqNum, which pushSetting records. The final step reports pair result 0 and cancels the
 * connection.
 */
package com.calrovia.plugin.ble.device.proto.cavo;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.calrovia.plugin.ble.data.LSConnectState;
import com.calrovia.plugin.ble.data.LSDeviceInfo;
import com.calrovia.plugin.ble.data.LSDevicePairSetting;
import com.calrovia.plugin.ble.data.LSPairCommand;
import com.calrovia.plugin.ble.data.tracker.ATUserInfo;
import com.calrovia.plugin.ble.data.tracker.m6.ATCavoBind;
import com.calrovia.plugin.ble.data.tracker.m6.ATCavoPlatform;
import com.calrovia.plugin.ble.data.tracker.m6.ATCavoSetting;
import com.calrovia.plugin.ble.data.tracker.m6.ATCavoTime;
import com.calrovia.plugin.ble.device.logic.push.IPushMessage;
import com.calrovia.plugin.ble.device.proto.IProtoAction;
import com.calrovia.plugin.ble.device.proto.IProtoMessage;
import com.calrovia.plugin.ble.device.proto.IProtoServiceProfiles;
import com.calrovia.plugin.ble.device.proto.IProtoWorker;
import com.calrovia.plugin.ble.link.gatt.IBGattClient;
import com.calrovia.plugin.ble.link.gatt.IBGattClientListener;
import com.calrovia.plugin.ble.link.gatt.IBGattConnectState;
import com.calrovia.plugin.ble.link.gatt.IBGattDisconnectState;
import com.calrovia.plugin.ble.link.gatt.IBGattMessage;
import com.calrovia.plugin.ble.link.gatt.IBGattOperation;
import com.calrovia.plugin.ble.link.gatt.IBGattPacket;
import com.calrovia.plugin.ble.link.gatt.IBGattService;
import com.calrovia.plugin.ble.link.gatt.IBGattUtils;
import com.calrovia.plugin.ble.link.log.ActionEvent;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

public class CavoPairWorker extends IProtoWorker {

    /**
     * Short name of the main service, from IBGattUtils.getLogogram. It is used to find which
     * characteristics to enable or disable.
     */
    private String serviceName;
    /**
     * Supplies the user id for the bind request. onConnected makes sure it is not null.
     */
    private ATUserInfo userInfo;
    /**
     * Sequence number of the last setting written. The ack handler compares against it. It is
     * reset to -1 on connect, so no ack can match until pushSetting runs.
     */
    private int mCurrentSeqNum;


    public CavoPairWorker(String deviceMac) {
        super(deviceMac);
    }

    @Override
    public void init(Context context, Handler handler, IBGattClientListener cb) {
        super.init(context, handler, cb);
    }

    @Override
    public void onConnected(IBGattClient gatt, IBGattService gattService, int battery) {
        super.onConnected(gatt, gattService, battery);
        this.updateDeviceConnectState(LSConnectState.ConnectSuccess);
        this.serviceName = IBGattUtils.getLogogram(gattService.getMainService());
        this.mDeviceInfo = (LSDeviceInfo) gatt.getGattDevice();
        this.isSetNotifyDone = false;
        // Reset so an ack from an earlier session cannot advance the new pairing flow.
        this.mCurrentSeqNum = -1;

       // 加载用户信息
        userInfo = mDeviceInfo.getUserInfo();
        if (userInfo == null) {
            userInfo = new ATUserInfo();
        }
        mDeviceInfo.setDeviceSn(null);

        // A fresh queue is built on each connection. Its head, ENABLE_CHARACTERISTIC, is removed
        // and started directly, which relies on the queue never being empty here.
        currentProtocolMessageQueue = createPairMsgQueue();
        currentProtocolMessage = currentProtocolMessageQueue.remove();
        currentWorkingflow = currentProtocolMessage.getAction();
        handleProtocolWorkingflow(currentWorkingflow);
    }

    @Override
    public void onDisconnect(IBGattDisconnectState state) {
        super.onDisconnect(state);
    }

    @Override
    public void onCancel(int state) {
        super.onCancel(state);
    }

    @Override
    protected boolean getReconnectPermission(int connectState) {
        // Reconnection is allowed whatever the connect state is.
        return true;
    }

    @Override
    protected void postPushMessage(IPushMessage msg) {
        // Pair commands pushed from outside are not acted on during this flow. They are only
        // logged as warnings together with the current step. A null message or setting is ignored.
        if (msg == null || msg.getPairSetting() == null) {
            return;
        }
        LSDevicePairSetting pairMsg = msg.getPairSetting();
        LSPairCommand cmd = pairMsg.getPairCmd();
        Object obj = pairMsg.getObj();
        String logMsg = "#OnPairingMsgFailed.Undefined=" + obj + "; cmd=" + cmd + "; step=" + currentWorkingflow;
        printLogMessage(getGeneralLogInfo(mDeviceAddress, logMsg, ActionEvent.Warning_Message, (Object) null, true));
    }

    @Override
    protected void postGattOperationTimeout(IBGattOperation action, IBGattMessage msg) {

    }

    @Override
    protected void postHandleMessage(Message msg) {

    }

    @Override
    protected void postCharacteristicActionStateChange(IBGattOperation action, UUID service, UUID characteristic) {
        // During READ_DEVICE_INFO a ReadDone moves the flow on. In any other step it only keeps
        // draining the pending GATT operations.
        if (IBGattOperation.ReadDone == action) {
            if (IProtoAction.READ_DEVICE_INFO == currentWorkingflow) {
                this.handleProtocolWorkingflow(getNextWorkingflow());
            } else {
                handleNextBluetoothGattEvent();
            }
        } else if (IBGattOperation.DisableDone == action || IBGattOperation.EnableDone == action) {
            this.handleProtocolWorkingflow(getNextWorkingflow());
        }
    }

    @Override
    protected void postCharacteristicRead(UUID service, UUID characteristic, byte[] datas) {
        // Only Device Information Service values are parsed. The GATT queue is advanced for every
        // read either way.
        if (IProtoServiceProfiles.DEVICEINFO_SERVICE_UUID.equals(service)) {
            this.parseCharacteristicReadResults(service, characteristic, datas);
        }
        handleNextBluetoothGattEvent();
    }

    @Override
    protected void postCharacteristicWrite(UUID service, UUID characteristic, byte[] datas, IBGattPacket gattPacket) {
        // A multi-packet write keeps sending its next packet. A finished write does nothing here,
        // because the step advances on the device's ack instead.
        if (!gattPacket.isFinishedWriting()) {
            handleNextBluetoothGattEvent();
        }
    }

    @Override
    protected void postCharacteristicChange(UUID service, UUID characteristic, byte[] datas) {
        if (IProtoServiceProfiles.CHARACTERISTIC_UUID_NOTIFY_M6.equals(characteristic)) {
            //数据处理
            CavoPacket packet = new CavoPacket(datas);
            String log = "#" + packet.toString() + "; mCurrentSeqNum=" + mCurrentSeqNum;
            printLogMessage(getGeneralLogInfo(mDeviceAddress, log, ActionEvent.Warning_Message, (Object) null, true));
            // A packet the device starts itself is acked straight away with cmd 0, then its
            // payload is handled.
            if (!packet.isAck()) {
                byte[] ackBytes = packet.formatAck();
                writeCommand(0, ackBytes);
                //处理业务逻辑
                handlePayloadMessage(packet.getPayload());

            } else {
                //seq相同，ack 响应，发送下一条指令
                if (packet.getSeqNum() == mCurrentSeqNum) {
                    // An ack with a different sequence number is ignored. Once the flow is waiting
                    // for disconnect, no further step is started.
                    if (currentWorkingflow != IProtoAction.WAITING_FOR_DISCONNECT) {
                        this.handleProtocolWorkingflow(getNextWorkingflow());
                    }
                }
            }

        }
    }

    @Override
    protected void postMtuChanged(BluetoothGatt gatt, int mtu, int status) {

    }

    @Override
    protected boolean checkFileDataPrintPermission(UUID characteristic, int packetNum, byte[] datas) {
        return true;
    }

    @Override
    protected String getWriteCharacteristicStatus() {
        return null;
    }

    @Override
    protected void syncNextFile(String key) {

    }

    /**
     * Steps run in the order they are added, not the order they are created. Notifications are
     * enabled before the reads so that later acks can be received. The steps then go bind notice,
     * UTC time, platform setting, and finally disconnect.
     */
    private Queue<IProtoMessage> createPairMsgQueue() {

        Queue<IProtoMessage> queues = new LinkedList<>();

        IProtoMessage readMsg = new IProtoMessage(IProtoAction.READ_DEVICE_INFO);

        IProtoMessage notityMsg = new IProtoMessage(IProtoAction.ENABLE_CHARACTERISTIC);
        IProtoMessage noticeMsg = new IProtoMessage(IProtoAction.WRITE_BIND_NOTICE);
        IProtoMessage authMsg = new IProtoMessage(IProtoAction.WRITE_AUTH_RESPONSE);
        IProtoMessage utcMsg = new IProtoMessage(IProtoAction.WRITE_UTC_TIME);
        IProtoMessage initMsg = new IProtoMessage(IProtoAction.WRITE_INIT_RESPONSE);
        IProtoMessage endMsg = new IProtoMessage(IProtoAction.WAITING_FOR_DISCONNECT);
        queues.add(notityMsg);
        queues.add(readMsg);
        queues.add(noticeMsg);
        queues.add(utcMsg);
        queues.add(initMsg);
        queues.add(endMsg);
        return queues;

    }

    private void handleProtocolWorkingflow(IProtoAction action) {
        // A null action logs a warning and returns. Nothing else triggers the next step, so the
        // flow stops here.
        if (action == null) {
            printLogMessage(getGeneralLogInfo(mDeviceAddress, "failed to handle msg action,is null.", ActionEvent.Warning_Message, (Object) null, true));
            return;
        }
        boolean state = false;

        //开始读取设备信息
        if (action == IProtoAction.READ_DEVICE_INFO) {
            List<String> readNames = new ArrayList<>();
            // These are the standard Device Information characteristics: model number, serial
            // number, firmware, hardware and software revision, and manufacturer name.
            readNames.add("2A24");
            readNames.add("2A25");
            readNames.add("2A26");
            readNames.add("2A27");
            readNames.add("2A28");
            readNames.add("2A29");
            state = readCharacteristic(readNames);
            // If the reads cannot be started, ReadDone will never arrive, so the flow skips
            // straight to the next step.
            if (!state) {
                this.handleProtocolWorkingflow(getNextWorkingflow());
            }
        } else if (action == IProtoAction.ENABLE_CHARACTERISTIC) {
            List<String> enableItems = IBGattUtils.findServiceCharacteristics(serviceName, mDeviceGattService.getEnableCharacteristics());
            enableCharacteristic(enableItems, mDeviceGattService.getEnableCharacteristics());
        } else if (action == IProtoAction.DISABLE_CHARACTERISTIC) {
            List<String> enableItems = IBGattUtils.findServiceCharacteristics(serviceName, mDeviceGattService.getEnableCharacteristics());
            disableCharacteristic(enableItems, mDeviceGattService.getEnableCharacteristics());
        } else if (action == IProtoAction.WRITE_BIND_NOTICE) {
            // The bind request carries the user id and is sent as a Bind control command. Its ack
            // is what advances to WRITE_UTC_TIME.
            ATCavoBind bindNotice = new ATCavoBind(CavoBindCmd.Request, userInfo.getUserId());
            ATCavoSetting setting = new ATCavoSetting(CavoControlCmd.Bind, bindNotice);
            pushSetting(setting);
        } else if (action == IProtoAction.WRITE_UTC_TIME) {
            //写入校时
            ATCavoTime time = new ATCavoTime();
            ATCavoSetting setting = new ATCavoSetting(CavoControlCmd.Setting, time);
            pushSetting(setting);
        } else if (action == IProtoAction.WRITE_INIT_RESPONSE) {
            ATCavoPlatform platform = new ATCavoPlatform();
            ATCavoSetting setting = new ATCavoSetting(CavoControlCmd.Setting, platform);
            pushSetting(setting);
        } else if (action == IProtoAction.WAITING_FOR_DISCONNECT) {
            //取消设备连接
            cancelDeviceConnected(IBGattDisconnectState.Cancel, 0);
        } else {
            String msg = "failed to handle msg action,undefined=" + action;
            printLogMessage(getGeneralLogInfo(mDeviceAddress, msg, ActionEvent.Warning_Message, (Object) null, true));
            return;
        }
    }

    /**
     * 往设备上写入盒子指令发送
     *
     * @param deviceMsg
     */
    @SuppressLint("InlinedApi")
    private synchronized void pushSetting(ATCavoSetting deviceMsg) {
        // The sequence number is stored before the bytes are queued, so the matching ack is
        // recognised whenever it arrives.
        this.mCurrentSeqNum = deviceMsg.getSeqNum();
        int cmd = deviceMsg.getCmd();
        byte[] cmdBytes = deviceMsg.encodeCmdBytes();
        writeCommand(cmd, cmdBytes);
    }


    /**
     * 往设备上写入盒子指令发送
     *
     * @param cmd
     * @param cmdBytes
     */
    @SuppressLint("InlinedApi")
    private synchronized void writeCommand(int cmd, byte[] cmdBytes) {
        // Null or empty bytes are logged and dropped with nothing queued. A write step that ends
        // here receives no ack, so the flow does not advance.
        if (cmdBytes == null || cmdBytes.length == 0) {
            String log = "#OnCommandWrite.Failed = No Data!";
            printLogMessage(getGeneralLogInfo(mDeviceAddress, log, ActionEvent.Warning_Message, (Object) null, true));
            return;
        }
        int writeMode = 2;
        UUID service = mDeviceGattService.getMainService();
        UUID characteristic = IProtoServiceProfiles.CHARACTERISTIC_UUID_WRITE_M6;
        // The packet is queued on the M6 write characteristic of the main service.
        // handleNextBluetoothGattEvent then starts sending it.
        addRsponsePacket(cmdBytes, service, characteristic, writeMode, cmd, null);
        handleNextBluetoothGattEvent();
    }


    @SuppressLint("NewApi")
    private void cancelDeviceConnected(IBGattDisconnectState status, int pairResult) {
        // 发送回调信息
        this.callbackDevicePairedResults(pairResult);
        // The result callback is made first, then the inherited cancel closes the link.
        this.cancelDeviceConnected(status);
    }

    private void callbackDevicePairedResults(int pairResult) {
        // Cancels the pending task timeout before reporting. The PairResults message also sets
        // cancelReconnect, so the link is not re-established after this result.
        cancelTaskTimeout();
        // 配对结果回调通知
        LSDevicePairSetting pairMsg = new LSDevicePairSetting(mDeviceAddress);
        pairMsg.setObj(pairResult);
        pairMsg.setPairCmd(LSPairCommand.PairResults);
        pairMsg.setDevice(mDeviceInfo);
        pairMsg.setCancelReconnect(true);
        String log = "#PairState=" + pairResult + "; Dev=" + mDeviceAddress;
        printLogMessage(getGeneralLogInfo(mDeviceAddress, log, ActionEvent.Callback_Msg, (Object) null, true));
        this.callbackDeviceData(pairMsg);

    }

    private void updateDeviceConnectState(LSConnectState state) {
        // Only these four states are forwarded, mapped by their status code. Any other state is
        // dropped without a callback.
        if (LSConnectState.ConnectSuccess == state || LSConnectState.Disconnect == state || LSConnectState.ConnectFailure == state || LSConnectState.Connecting == state) {
            IBGattConnectState connectState = IBGattConnectState.getConnectionStatus(state.getStatus());
            this.callbackConnectState(connectState);
        }
    }

    private void handlePayloadMessage(CavoPayload payload) {

    }

}
