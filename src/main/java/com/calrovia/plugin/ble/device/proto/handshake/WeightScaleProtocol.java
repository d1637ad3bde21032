/*
 * Drives a handshake with a weight-scale style device as a fixed sequence of steps: read device
 * info, disable then enable notifications, take a random number, write an XOR reply, user info,
 * UTC time and a disconnect command, then wait for the device to drop the link. Progress is
 * event-driven: base-class GATT callbacks (read done, disable or enable done, write complete,
 * notification) inspect the shared currentWorkingflow and call executeWorkflow with
 * getNextWorkingflow() to start the following step. Notifications whose first byte is 0xA1 carry
 * the random number, and those starting with 0xC0 carry user info. All other notifications are
 * measurements decoded by PacketCodec and handed to callbackDeviceData. A single
 * DelayedDisconnectTask on the worker handler is re-armed by incoming data and cancelled on
 * connect and on disconnect.
 */
package com.calrovia.plugin.ble.device.proto.handshake;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.calrovia.plugin.ble.data.LSConnectState;
import com.calrovia.plugin.ble.data.LSDeviceInfo;
import com.calrovia.plugin.ble.data.LSDevicePairSetting;
import com.calrovia.plugin.ble.data.LSPairCommand;
import com.calrovia.plugin.ble.data.LSUserInfo;
import com.calrovia.plugin.ble.data.bpm.LSBloodPressure;
import com.calrovia.plugin.ble.data.scale.LSScaleWeight;
import com.calrovia.plugin.ble.data.tracker.ATStepSummary;
import com.calrovia.plugin.ble.device.logic.LSScanController;
import com.calrovia.plugin.ble.device.logic.push.DeviceContext;
import com.calrovia.plugin.ble.device.proto.DeviceOperationState;
import com.calrovia.plugin.ble.device.proto.GattUuids;
import com.calrovia.plugin.ble.device.proto.BaseDeviceProtocol;
import com.calrovia.plugin.ble.device.proto.ProtoMessage;
import com.calrovia.plugin.ble.link.event.LogType;
import com.calrovia.plugin.ble.link.gatt.ConnectState;
import com.calrovia.plugin.ble.link.gatt.DisconnectReason;
import com.calrovia.plugin.ble.link.gatt.GattConnectionWorker;
import com.calrovia.plugin.ble.link.gatt.GattOperation;
import com.calrovia.plugin.ble.link.gatt.GattOperationType;
import com.calrovia.plugin.ble.link.gatt.GattPacket;
import com.calrovia.plugin.ble.link.gatt.GattService;
import com.calrovia.plugin.ble.link.gatt.GattStateCallback;
import com.calrovia.plugin.ble.link.gatt.IBGattUtils;
import com.calrovia.plugin.ble.utils.ByteUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

/**
 * 握手协议设备（体重秤）
 * Handshake protocol device (weight scale)
 */
public class WeightScaleProtocol extends BaseDeviceProtocol {

    /**
     * Four bytes copied from an 0xA1 notification. It is null until one arrives, and it is reset
     * on connect and when ENABLE_CHARACTERISTIC starts; a non-null value lets the enable-done
     * callback run RECEIVE_RANDOM_NUMBER at once.
     */
    private byte[] randomNumber;
    // 体重数据, weight data
    private LSScaleWeight weightData;
    /**
     * Set from the device info on connect and replaced by any parsed 0xC0 notification. It
     * supplies the bytes for WRITE_USER_INFO and is passed to PacketCodec when appended weight
     * data arrives.
     */
    private LSUserInfo userInfo;
    /**
     * Tag derived from the connected service UUID. It selects which characteristics are disabled
     * and enabled.
     */
    private String logogram;
    /**
     * One shared instance, so removeCallbacks can cancel an earlier post before it is posted
     * again.
     */
    private Runnable disconnectTask = new DelayedDisconnectTask(this);

    public WeightScaleProtocol(String deviceAddress) {
        super(deviceAddress);
    }

    @Override
    public void init(Context context, Handler workHandler, GattStateCallback callback) {
        super.init(context, workHandler, callback);
    }

    @Override
    protected String getWriteCharacteristicStatus() {
        return null;
    }

    @Override
    public void onConnected(GattConnectionWorker connectWorker, GattService mDeviceGattService, int status) {
        // The base class runs first. The cast of the connect params below needs the connect worker
        // to carry an LSDeviceInfo, or a ClassCastException is thrown.
        super.onConnected(connectWorker, mDeviceGattService, status);
        // 发送蓝牙连接成功，准备接收数据, sending connected to bluetooth, be in receiving data
        notifyConnectState(LSConnectState.ConnectSuccess);
        // 设备标识, device logo
        logogram = IBGattUtils.getLogogram(mDeviceGattService.getServiceUuid());
        this.mDeviceInfo = (LSDeviceInfo) connectWorker.getConnectParams();
        this.userInfo = toScaleUserInfo(mDeviceInfo.getUserInfo());

        // Per-connection state is cleared before the workflow starts, so nothing from a previous
        // session (notify flag, random number, serial) is reused.
        this.isSetNotifyDone = false;
        this.randomNumber = null;
        this.mDeviceInfo.setDeviceSn(null);
        // Cancels any delayed disconnect left from an earlier connection so it cannot fire into
        // this handshake.
        this.mWorkerHandler.removeCallbacks(disconnectTask);

        // A fresh queue is built for every connection; its first step, READ_DEVICE_INFO, is taken
        // off and started at once.
        currentProtocolMessageQueue = buildWorkflowQueue();
        currentProtocolMessage = currentProtocolMessageQueue.remove();
        currentWorkingflow = currentProtocolMessage.getAction();
        executeWorkflow(currentWorkingflow);
    }

    @Override
    public void onDisconnect(DisconnectReason disconnectReason) {
        super.onDisconnect(disconnectReason);
        // 清除缓存, removing cache
        LSScanController.getInstance().removeScanCaching(this.mDeviceAddress);
        // Cancels a pending delayed disconnect so it does not run after the link is gone.
        this.mWorkerHandler.removeCallbacks(disconnectTask);
    }

    @Override
    public void onCancel(int connectStatus) {
        super.onCancel(connectStatus);
    }

    /**
     * 注册断开重连权限，是否需要断开通知
     * Registering broken reconnection permissions, is disconnect notification  needed?
     * @param reconnectCount number of attempts made so far
     * @return whether reconnecting is allowed
     */
    @Override
    protected boolean getReconnectPermission(int reconnectCount) {
        // From WRITE_UTC_TIME onward the workflow itself closes the link, so a drop at these steps
        // must not trigger a reconnect.
        if (this.currentWorkingflow == DeviceOperationState.WRITE_DISCONNECT
                || this.currentWorkingflow == DeviceOperationState.WAITING_FOR_DISCONNECT
                || this.currentWorkingflow == DeviceOperationState.WRITE_UTC_TIME) {
            return false;
        }
        return true;
    }

    /**
     * Data from every characteristic may be printed, whatever its UUID, length or value.
     */
    @Override
    protected boolean checkFileDataPrintPermission(UUID characteristicUuid, int length, byte[] value) {
        return true;
    }

    /**
     * Order matters: DISABLE_CHARACTERISTIC precedes ENABLE_CHARACTERISTIC, whose done-callback
     * relies on the next step being RECEIVE_RANDOM_NUMBER. WRITE_XOR_RESULTS comes after it
     * because it needs randomNumber. WRITE_DISCONNECT and WAITING_FOR_DISCONNECT end the queue.
     */
    private Queue<ProtoMessage> buildWorkflowQueue() {
        Queue<ProtoMessage> queue = new LinkedList<>();
        ProtoMessage msg1 = new ProtoMessage(DeviceOperationState.READ_DEVICE_INFO);
        ProtoMessage msg2 = new ProtoMessage(DeviceOperationState.DISABLE_CHARACTERISTIC);
        ProtoMessage msg3 = new ProtoMessage(DeviceOperationState.ENABLE_CHARACTERISTIC);
        ProtoMessage msg4 = new ProtoMessage(DeviceOperationState.RECEIVE_RANDOM_NUMBER);
        ProtoMessage msg5 = new ProtoMessage(DeviceOperationState.WRITE_XOR_RESULTS);
        ProtoMessage msg6 = new ProtoMessage(DeviceOperationState.WRITE_USER_INFO);
        ProtoMessage msg7 = new ProtoMessage(DeviceOperationState.WRITE_UTC_TIME);
        ProtoMessage msg8 = new ProtoMessage(DeviceOperationState.WRITE_DISCONNECT);
        ProtoMessage msg9 = new ProtoMessage(DeviceOperationState.WAITING_FOR_DISCONNECT);
        queue.add(msg1);
        queue.add(msg2);
        queue.add(msg3);
        queue.add(msg4);
        queue.add(msg5);
        queue.add(msg6);
        queue.add(msg7);
        queue.add(msg8);
        queue.add(msg9);
        return queue;
    }

    /**
     * 执行操作步骤, executing work step
     * @param workingState the step to execute
     */
    void executeWorkflow(DeviceOperationState workingState) {
        // A null step is only logged; no GATT action follows, so the workflow does not move on
        // from here.
        if (workingState == null) {
            this.printLogMessage(this.getGeneralLogInfo(this.mDeviceAddress, "failed to handle msg action,is null.", LogType.Warning_Message, null, true));
        } else if (workingState == DeviceOperationState.READ_DEVICE_INFO) {
            // Reads six standard Device Information characteristics (0x2A24 to 0x2A29). Completion
            // comes back as ReadDone, which advances the step only while READ_DEVICE_INFO is
            // current.
            List<String> mServiceIds = new ArrayList<>();
            mServiceIds.add("2A24");// Model/型号
            mServiceIds.add("2A25");// serial Number/序列号
            mServiceIds.add("2A26");// Firmware Version/固件版本号
            mServiceIds.add("2A27");// Hardware Version/硬件版本号
            mServiceIds.add("2A28");// Software Version/软件版本号
            mServiceIds.add("2A29");// Manufacturer Name/制造厂商名称
            this.readCharacteristic(mServiceIds);
        } else if (workingState == DeviceOperationState.ENABLE_CHARACTERISTIC) {
            // Cleared before notifications are enabled, so the random number used later is the one
            // received after this enable.
            this.randomNumber = null;
            List<String> mClientCIds = IBGattUtils.findServiceCharacteristics(logogram, this.mDeviceGattService.getGattServices());
            this.enableCharacteristic(mClientCIds, this.mDeviceGattService.getGattServices());
        } else if (workingState == DeviceOperationState.DISABLE_CHARACTERISTIC) {
            // Completion arrives as DisableDone, which always starts the next step,
            // ENABLE_CHARACTERISTIC.
            List<String> mClientCIds = IBGattUtils.findServiceCharacteristics(logogram, this.mDeviceGattService.getGattServices());
            this.disableCharacteristic(mClientCIds, this.mDeviceGattService.getGattServices());
        } else if (workingState == DeviceOperationState.RECEIVE_RANDOM_NUMBER) {
            // 直接进行下一步, go straight to the next step
            this.executeWorkflow(this.getNextWorkingflow());
        } else if (workingState == DeviceOperationState.WRITE_XOR_RESULTS) {
            // Combines the device password with the stored random number. The write completion
            // then reaches advanceAfterWrite, which starts WRITE_USER_INFO.
            byte[] responseData = PacketCodec.buildXorResult(this.mDeviceInfo.getPassword(), this.randomNumber);
            this.writeCommandPacket(responseData);
        } else if (workingState == DeviceOperationState.WRITE_USER_INFO) {
            // Devices without multi-user support skip the user-info write and go straight to
            // WRITE_UTC_TIME.
            if (!isSupportMultiUsers(this.mDeviceGattService.getServiceUuids())) {
                this.executeWorkflow(this.getNextWorkingflow());
            } else {
                byte[] data = buildUserInfoBytes();
                // The user number overwrites byte 2 only when it is non-zero and the packet is
                // longer than 3 bytes. For example, user number 2 sets data[2] to 0x02, while user
                // number 0 leaves the packet as built.
                int userNumber = userInfo != null ? userInfo.getUserNumber() : 0;
                if (data != null && data.length > 3 && userNumber != 0) {
                    data[2] = (byte) userNumber;
                }
                this.writeCommandPacket(data);
            }
        } else if (workingState == DeviceOperationState.WRITE_UTC_TIME) {
            // Once this write completes, advanceAfterWrite either starts the disconnect step or
            // posts the delayed disconnect task.
            byte[] data = PacketCodec.buildUtcTimePacket();
            this.writeCommandPacket(data);
        } else if (workingState == DeviceOperationState.WRITE_DISCONNECT) {
            byte[] data = PacketCodec.buildDisconnectPacket();
            // The write completion sets the step to WAITING_FOR_DISCONNECT without running
            // anything further.
            this.writeCommandPacket(data);
        } else if (workingState == DeviceOperationState.WAITING_FOR_DISCONNECT) {
            // 等待设备断开, waiting for device disconnect 。。。
        } else {
            // Any step not handled above is only logged.
            this.printLogMessage(this.getGeneralLogInfo(this.mDeviceAddress, "failed to handle msg action,undefined=" + workingState, LogType.Warning_Message, null, true));
        }
    }

    /**
     * Queues the packet on the common write characteristic with the default write type, then asks
     * the base class to process the next GATT event. A null or empty packet is logged and nothing
     * is queued, so no write callback arrives to advance the step.
     */
    @SuppressLint("InlinedApi")
    private synchronized void writeCommandPacket(byte[] retValue) {
        if (retValue == null || retValue.length == 0) {
            this.printLogMessage(getGeneralLogInfo(mDeviceAddress, "#Write.Failed = No Data!", LogType.Warning_Message, null, true));
            return;
        }
        UUID chreateristicUUID = GattUuids.CHARACTERISTIC_UUID_COMMON_WRITE;
        addRsponsePacket(retValue, mDeviceGattService.getServiceUuid(), chreateristicUUID, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, 0, null);
        handleNextBluetoothGattEvent();
    }

    private void notifyConnectState(LSConnectState connectState) {
        // Only these four states are forwarded. Each is mapped to a link-level ConnectState
        // through its status value.
        if (LSConnectState.ConnectSuccess == connectState
                || LSConnectState.Disconnect == connectState
                || LSConnectState.ConnectFailure == connectState
                || LSConnectState.Connecting == connectState) {
            ConnectState mConnectState = ConnectState.fromValue(connectState.getStatus());
            this.callbackConnectState(mConnectState);
        }
    }

    /**
     * Returns the current user's own bytes when a user is set. Otherwise it returns a 15-byte
     * default with 0x51 in byte 0, 0x00 in byte 1 and zeros after that.
     */
    private byte[] buildUserInfoBytes() {
        // 发送用户信息, sending user info
        byte[] data = new byte[15];
        // 默认为秤定制协议16进制值, default for scale customization protocol hexadecimal value
        data[0] = (byte) (0x51);
        // 用户信息起始位置, starting position of user info
        data[1] = (byte) 0x00;
        return userInfo != null ? userInfo.getBytes() : data;
    }

    /**
     * Needs at least five bytes and keeps bytes 1 to 4. For example, A1 11 22 33 44 stores {11,
     * 22, 33, 44}. It advances only when RECEIVE_RANDOM_NUMBER is current; if the number arrives
     * earlier, the EnableDone handler picks it up.
     */
    private void storeRandomNumber(byte[] value) {
        this.randomNumber = new byte[4];
        this.randomNumber[0] = value[1];
        this.randomNumber[1] = value[2];
        this.randomNumber[2] = value[3];
        this.randomNumber[3] = value[4];

        if (this.currentWorkingflow == DeviceOperationState.RECEIVE_RANDOM_NUMBER) {
            this.executeWorkflow(this.getNextWorkingflow());
        }
    }

    /**
     * Called after every completed write. It decides from the current step whether to start the
     * next step, delay it, or only record it.
     */
    private void advanceAfterWrite() {
        if (this.currentWorkingflow == DeviceOperationState.WRITE_XOR_RESULTS) {
            this.executeWorkflow(this.getNextWorkingflow());
        } else if (this.currentWorkingflow == DeviceOperationState.WRITE_USER_INFO) {
            this.executeWorkflow(this.getNextWorkingflow());
        } else if (this.currentWorkingflow == DeviceOperationState.WRITE_UTC_TIME) {
            // 延时断开连接, delayed disconnect
            this.printLogMessage(this.getGeneralLogInfo(this.mDeviceAddress, "#NextCmd.Disconnect,isDelayed=" + this.mDeviceInfo.isDelayDisconnect(), LogType.Warning_Message, null, true));
            // With delayed disconnect, DelayedDisconnectTask later starts the next step. Each
            // further data notification reposts the task, so the wait restarts after every packet.
            if (this.mDeviceInfo.isDelayDisconnect()) {
                this.mWorkerHandler.removeCallbacks(disconnectTask);
                this.mWorkerHandler.postDelayed(disconnectTask, DELAYED_DISCONNECT_TIME);
            } else {
                this.executeWorkflow(this.getNextWorkingflow());
            }
        } else if (this.currentWorkingflow == DeviceOperationState.WRITE_DISCONNECT) {
            // Only records WAITING_FOR_DISCONNECT; that step has no action, and the device is
            // expected to drop the link.
            this.currentWorkingflow = this.getNextWorkingflow();
        } else {
            this.executeWorkflow(this.getNextWorkingflow());
        }
    }

    /**
     * Routes a post-handshake notification by characteristic UUID to the matching PacketCodec
     * parser and reports the result through callbackDeviceData.
     */
    private void parseCharacteristicData(UUID serviceUUID, UUID characteristicUUID, byte[] value) {
        if (GattUuids.CHARACTERISTIC_UUID_A3_SCALE_MEASUREMENT.equals(characteristicUUID)) {
            weightData = PacketCodec.parseWeightMeasurement(value);
            if (weightData != null) {
                weightData.setBroadcastId(this.mDeviceInfo.getBroadcastID());
                this.printLogMessage(this.getGeneralLogInfo(this.mDeviceAddress, "#WeightData,Append=" + weightData.isHasExtraData() + ";Imp=" + weightData.getImpedance(), LogType.Data_Parse, null, true));
                // A measurement with impedance above zero that expects extra data is held until
                // the append packet arrives. Any other measurement is reported at once.
                if (!(weightData.getImpedance() > 0 && weightData.isHasExtraData())) {
                    weightData.setSrcData(value);
                    this.callbackDeviceData(weightData);
                }
            }
        } else if (GattUuids.CHARACTERISTIC_UUID_A3_SCALE_APPEND_MEASUREMENT.equals(characteristicUUID)) {
            this.printLogMessage(this.getGeneralLogInfo(this.mDeviceAddress, "#WeightData,Append=" + weightData.isHasExtraData(), LogType.Data_Parse, null, true));
            weightData = PacketCodec.appendWeightData(weightData, value, userInfo);
            // Appended data is reported only when extra data is present and the body-fat ratio is
            // above zero. Otherwise it is logged as a repeat and not reported.
            if (!weightData.isHasExtraData() || !(weightData.getFatData().getBodyFatRatio() > 0)) {
                this.printLogMessage(this.getGeneralLogInfo(this.mDeviceAddress, "#WeightData.Repeat=" + weightData.getWeight() + "; Utc=" + weightData.getUtc(), LogType.Data_Parse, null, true));
            } else {
                weightData.setSrcData(value);
                this.callbackDeviceData(weightData);
            }
        } else if (GattUuids.CHARACTERISTIC_UUID_A3_BPM_MEASUREMENT.equals(characteristicUUID)) {
            // BPM measurement
            LSBloodPressure mBloodPressure = PacketCodec.parseBloodPressure(value);
            // The parsed reading is stamped with the device's broadcast ID and the raw bytes
            // before it is reported.
            mBloodPressure.setBroadcastId(this.mDeviceInfo.getBroadcastID());
            mBloodPressure.setSrcData(value);
            this.callbackDeviceData(mBloodPressure);
        } else if (GattUuids.CHARACTERISTIC_UUID_A2_PEDOMETER_MEASUREMENT.equals(characteristicUUID)
                || GattUuids.SERVICE_UUID_A2_PEDOMETER.equals(serviceUUID)) {
            // 步数简要数据, step breve data
            ATStepSummary dayStepSummary = PacketCodec.parseStepSummary(value);
            // Pedometer data is matched by either the characteristic UUID or the service UUID, so
            // any notification from that service lands here.
            dayStepSummary.setBroadcastId(this.mDeviceInfo.getBroadcastID());
            dayStepSummary.setSrcData(value);
            this.callbackDeviceData(dayStepSummary);
        } else {
            // 未知数据, undefined data
            this.printLogMessage(this.getGeneralLogInfo(this.mDeviceAddress, "#Data.Undefined=" + ByteUtils.toHexString(value), LogType.Data_Parse, null, true));
        }
    }

    @Override
    protected void postPushMessage(DeviceContext deviceContext) {
        // A missing context or pair setting is ignored. Otherwise the command is only logged; no
        // pair command is carried out for this device.
        if (deviceContext == null || deviceContext.getPairSetting() == null) {
            return;
        }
        LSDevicePairSetting deviceSetting = deviceContext.getPairSetting();
        LSPairCommand command = deviceSetting.getPairCmd();
        Object obj = deviceSetting.getObj();
        this.printLogMessage(this.getGeneralLogInfo(this.mDeviceAddress, "#PairCmd.Undefined=" + command + "; obj=" + obj + "; Step=" + currentWorkingflow, LogType.Warning_Message, null, true));
    }

    @Override
    protected void postGattOperationTimeout(GattOperationType operation, GattOperation gattOperation) {

    }

    @Override
    protected void postHandleMessage(Message msg) {

    }

    @Override
    protected void postCharacteristicActionStateChange(GattOperationType operation, UUID serviceUuid, UUID characteristicUuid) {
        // ReadDone advances the step only during READ_DEVICE_INFO; at any other step it only asks
        // for the next GATT event.
        if (GattOperationType.ReadDone == operation) {
            if (DeviceOperationState.READ_DEVICE_INFO == this.currentWorkingflow) {
                this.executeWorkflow(this.getNextWorkingflow());
            } else {
                this.handleNextBluetoothGattEvent();
            }
        } else if (GattOperationType.DisableDone == operation) {
            // DisableDone always starts the next step, whatever the current one is.
            this.executeWorkflow(this.getNextWorkingflow());
        } else if (GattOperationType.EnableDone == operation) {
            // EnableDone moves the step to RECEIVE_RANDOM_NUMBER without running it. If the 0xA1
            // number has already arrived, running that step jumps straight to WRITE_XOR_RESULTS.
            // If not, storeRandomNumber advances the workflow when the number arrives.
            this.isSetNotifyDone = true;
            if (DeviceOperationState.ENABLE_CHARACTERISTIC == this.currentWorkingflow) {
                this.currentWorkingflow = this.getNextWorkingflow();
            }

            if (this.currentWorkingflow == DeviceOperationState.RECEIVE_RANDOM_NUMBER) {
                // 若有随机数返回，则执行下一步, if there is a random number return, execute the next step
                if (this.randomNumber != null && this.randomNumber.length > 0) {
                    this.executeWorkflow(currentWorkingflow);
                }
            }
        }
    }

    @Override
    protected void postCharacteristicRead(UUID serviceUuid, UUID characteristicUuid, byte[] data) {
        // Only Device Information service reads are parsed, but the next queued GATT event is
        // processed after every read.
        if (GattUuids.DEVICEINFO_SERVICE_UUID.equals(serviceUuid)) {
            this.parseCharacteristicReadResults(serviceUuid, characteristicUuid, data);
        }
        this.handleNextBluetoothGattEvent();
    }

    @Override
    protected void postCharacteristicWrite(UUID serviceUuid, UUID characteristicUuid, byte[] data, GattPacket packet) {
        // Every completed write, including each frame logged here, hands control to
        // advanceAfterWrite. The packet is dereferenced, so it must not be null.
        Log.e("LS-BLE", "postCharacteristicWrite >> " + currentWorkingflow + "; index=" + packet.getFrameIndex() + "; count=" + packet.getFrameCount() + "" +
                "; cmd=" + packet.getCmd());
        this.advanceAfterWrite();
    }

    @Override
    protected void postCharacteristicChange(UUID serviceUuid, UUID characteristicUuid, byte[] data) {
        // Dispatches on the first byte, so the notification must not be empty.
        if (data[0] == (byte) 0xA1) {
            // 随机数, generate random number
            this.storeRandomNumber(data);
        } else if (data[0] == (byte) 0xC0) {
            // 请求用户信息或广播数据, requesting user info or broadcast data
            userInfo = PacketCodec.parseWeightData(data);
            // The parsed 0xC0 data replaces the current user info, so a later WRITE_USER_INFO uses
            // it.
            userInfo.setSrcData(data);
            this.callbackDeviceData(userInfo);
        } else {
            // Each data notification re-arms the delayed disconnect. The link therefore closes
            // DELAYED_DISCONNECT_TIME after the last packet, and only if the step is still
            // WRITE_UTC_TIME when the task runs.
            if (this.mDeviceInfo.isDelayDisconnect()) {
                this.mWorkerHandler.removeCallbacks(disconnectTask);
                this.mWorkerHandler.postDelayed(disconnectTask, DELAYED_DISCONNECT_TIME);
            }
            // 握手后数据, data after shake hands
            this.parseCharacteristicData(serviceUuid, characteristicUuid, data);
        }
    }

    @Override
    protected void postMtuChanged(BluetoothGatt gatt, int mtu, int status) {

    }

    @Override
    protected void syncNextFile(String mac) {

    }
}
