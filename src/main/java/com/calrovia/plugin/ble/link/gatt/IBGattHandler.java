/*
 * Turns requests to read, write, enable or disable notifications on characteristics and to change
 * the MTU into GattOperation entries in a GattEventProcessor queue, runs each against the current
 * BluetoothGatt, and matches the gatt callbacks back to the entries they finish. Results go to
 * abstract post* hooks that a subclass implements, and connection-level events go to the
 * GattConnectionWorker. init must run first: it creates the processor, and until then queued
 * operations are dropped and no operation runs. onConnected supplies the gatt sources, resets the
 * frame size and empties the queue. The queue and writePacketSize are shared by the request
 * methods and the callbacks.
 */
package com.calrovia.plugin.ble.link.gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.calrovia.plugin.ble.data.LSErrorCode;
import com.calrovia.plugin.ble.device.logic.push.DeviceContext;
import com.calrovia.plugin.ble.link.event.BaseLinkManager;
import com.calrovia.plugin.ble.link.event.LogType;
import com.calrovia.plugin.ble.utils.ByteUtils;

import java.util.Collection;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

/**
 * 蓝牙Gatt操作抽象类
 */
public abstract class IBGattHandler extends BaseLinkManager {

    /** Client characteristic configuration descriptor (0x2902). */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** Payload of one write frame: the ATT MTU (23 by default) less 3 header bytes. */
    private static final int DEFAULT_PACKET_SIZE = 20;

    public String mDeviceAddress;
    protected GattService mDeviceGattService;
    public Handler mWorkerHandler;
    protected GattConnectionWorker gattClient;
    protected Context mContext;
    protected GattStateCallback mStateCallback;
    protected String debugKey;
    protected boolean isFirmwareUpdating;
    /**
     * Null until init runs; every method that queues or completes an operation checks it and does
     * nothing when it is null.
     */
    GattEventProcessor mGattEventProcessor;
    /**
     * Payload bytes per write frame: reset to 20 on each connection, raised by a successful MTU
     * change. Only writePacket reads it, when it splits the data.
     */
    private int writePacketSize = DEFAULT_PACKET_SIZE;

    /**
     * The address is the only state set here; it tags every log line and names the processor that
     * init creates.
     */
    public IBGattHandler(String address) {
        this.mDeviceAddress = address;
    }

    /**
     * 初始化参数设置
     * @param deviceContext
     * @param gattHandler
     * @param callback
     */
    public void init(Context deviceContext, Handler gattHandler, GattStateCallback callback) {
        this.mContext = deviceContext;
        this.mWorkerHandler = gattHandler;
        this.mStateCallback = callback;
        // A second init replaces the processor, and with it any operations still queued in the old
        // one.
        this.mGattEventProcessor = new GattEventProcessor(mDeviceAddress, gattHandler, new GattEventDispatcher(this));
    }

    /** 获取当前状态 */
    protected abstract String getCurrentStatus();

    /**
     * 蓝牙连接成功
     */
    public void onConnected(GattConnectionWorker connectWorker, GattService gattLinkState, int timeout) {
        this.gattClient = connectWorker;
        this.mDeviceGattService = gattLinkState;
        // A new link starts again at the default frame size, because an MTU agreed on an earlier
        // link no longer holds.
        this.writePacketSize = DEFAULT_PACKET_SIZE;
        // Clearing drops operations left over from before this connection, so they are not run
        // against the new gatt.
        clearBluetoothGattEventQueue();
    }

    /**
     * 设备主动或被动断开连接
     */
    public void onDisconnect(DisconnectReason status) {
        // The pending count is logged, but the queue is not cleared here; only the processor's
        // operation timeout is stopped. Left-over operations are dropped by onConnected or
        // onCancel.
        String msg = "#OnDisconnect=" + status + "; pending=" + getBluetoothGattEventQueue().size();
        printLogMessage(getGeneralLogInfo(mDeviceAddress, msg, LogType.Warning_Message, null, true));
        if (mGattEventProcessor != null) {
            mGattEventProcessor.cancelTimeout();
        }
    }

    public void onCancel(int onCancel) {
        String msg = "#OnCancel=" + onCancel + "; status=" + getCurrentStatus();
        printLogMessage(getGeneralLogInfo(mDeviceAddress, msg, LogType.Warning_Message, null, true));
        // Unlike onDisconnect, a cancel empties the queue straight away.
        clearBluetoothGattEventQueue();
    }

    /**
     * Returns whether another connection attempt may be made, given the number of attempts made so far.
     */
    protected abstract boolean getReconnectPermission(int reconnectCount);

    /**
     * gatt操作超时
     * @param operationType
     */
    protected abstract void postGattOperationTimeout(GattOperationType operationType, GattOperation operationItem);

    /**
     * 投递消息处理
     */
    protected abstract void postHandleMessage(Message message);

    /**
     * 特征值事件状态变化
     * @param operation 操作类型
     */
    protected abstract void postCharacteristicActionStateChange(GattOperationType operation, UUID serviceUuid, UUID characteristicUuid);

    /**
     * 特征值读取数据
     */
    protected abstract void postCharacteristicRead(UUID serviceUuid, UUID characteristicUuid, byte[] data);

    /**
     * 特征值写入数据
     */
    protected abstract void postCharacteristicWrite(UUID serviceUuid, UUID characteristicUuid, byte[] data, GattPacket packet);

    /**
     * 特征值主动推送
     */
    protected abstract void postCharacteristicChange(UUID serviceUuid, UUID characteristicUuid, byte[] data);

    /**
     * MTU变化回调
     */
    protected abstract void postMtuChanged(BluetoothGatt gatt, int mtu, int status);

    /**
     * 推送数据包
     */
    protected abstract void postPushMessage(DeviceContext deviceSystem);

    /**
     * 检查是否允许打印文件数据包
     */
    protected abstract boolean checkFileDataPrintPermission(UUID characteristicUuid, int length, byte[] value);

    /**
     * 获取蓝牙写特征同步状态
     */
    protected abstract String getWriteCharacteristicStatus();

    protected abstract void syncNextFile(String deviceInfo);

    /**
     * Base answer is false; a subclass overrides it to report a running data sync.
     */
    protected boolean isDataSync() {
        return false;
    }

    public boolean isFirmwareUpdating() {
        return isFirmwareUpdating;
    }

    public Context getContext() {
        return mContext;
    }

    public Handler getWorkerHandler() {
        return mWorkerHandler;
    }

    // ----------------------------------------------------------------
    // gatt operation queue
    // ----------------------------------------------------------------

    /**
     * Runs the next queued operation when none is in progress. A finished operation is dropped
     * from the queue by its gatt callback, a failed or timed-out one by the dispatcher.
     */
    public synchronized void handleNextBluetoothGattEvent() {
        // Before init there is no queue to run.
        if (mGattEventProcessor == null) {
            return;
        }
        GattOperation operation = mGattEventProcessor.nextEvent();
        if (operation == null) {
            return;
        }
        GattOperationType type = operation.getOperationType();
        // Done markers call no gatt method. They are reported as succeeded at once, which tells
        // the listener that every operation queued ahead of the marker has been dealt with.
        if (GattOperationType.ReadDone == type || GattOperationType.EnableDone == type
                || GattOperationType.DisableDone == type) {
            mGattEventProcessor.eventListener.onOperationResult(operation, true);
            return;
        }
        // An exception from the gatt call is treated like a false return, so every started entry
        // is either running or reported as failed.
        boolean started = false;
        // With no gatt, the operation is reported as failed rather than left waiting in the queue.
        BluetoothGatt gatt = getBluetoothGatt();
        try {
            if (gatt != null) {
                started = executeOperation(gatt, operation);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!started) {
            String msg = "#Event.Failed=" + operation + "; gatt=" + (gatt != null);
            printLogMessage(getGeneralLogInfo(mDeviceAddress, msg, LogType.Warning_Message, null, true));
            mGattEventProcessor.eventListener.onOperationResult(operation, false);
        }
    }

    /**
     * Returns the boolean from the BluetoothGatt call, which only says whether the request was
     * started. The outcome arrives later in one of the on* callbacks below.
     */
    private boolean executeOperation(BluetoothGatt gatt, GattOperation operation) {
        GattOperationType type = operation.getOperationType();
        // MTU and RSSI requests need no characteristic, so they are handled before the look-up.
        if (GattOperationType.RequestMtu == type) {
            return gatt.requestMtu(operation.getMtu());
        }
        if (GattOperationType.ReadRssi == type) {
            return gatt.readRemoteRssi();
        }
        // An entry whose characteristic is not on the connected device fails here without any gatt
        // call.
        BluetoothGattCharacteristic characteristic = findCharacteristic(gatt, operation.getServiceUuid(), operation.getCharacteristicUuid());
        if (characteristic == null) {
            return false;
        }
        if (GattOperationType.ReadCharacteristic == type) {
            return gatt.readCharacteristic(characteristic);
        }
        if (GattOperationType.WriteCharacteristic == type) {
            GattPacket packet = operation.getPacket();
            // The write type and value are stored on the characteristic itself, because
            // writeCharacteristic(characteristic) sends whatever is stored there.
            characteristic.setWriteType(packet.getWriteMode());
            characteristic.setValue(packet.getData());
            printLogMessage(getGeneralLogInfo(mDeviceAddress, ByteUtils.toHexString(packet.getData()),
                    packet.getWriteMode() == BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE ? LogType.Write_No_Response : LogType.Write_Response,
                    IBGattUtils.getLogogram(characteristic.getUuid()), false));
            return gatt.writeCharacteristic(characteristic);
        }
        boolean enable = GattOperationType.EnableCharacteristic == type;
        // Any other operation type cannot be run and is reported as failed.
        if (!enable && GattOperationType.DisableCharacteristic != type) {
            return false;
        }
        // This call only turns local delivery of changes on or off; the device itself is told
        // through the descriptor write below.
        if (!gatt.setCharacteristicNotification(characteristic, enable)) {
            return false;
        }
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        if (descriptor == null) {
            return false;
        }
        byte[] value = BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
        if (enable) {
            // Notification is preferred: a characteristic with both properties gets
            // ENABLE_NOTIFICATION_VALUE, and one with indicate only gets ENABLE_INDICATION_VALUE.
            value = (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0
                    ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.ENABLE_INDICATION_VALUE;
        }
        printLogMessage(getGeneralLogInfo(mDeviceAddress, operation.toString(),
                enable ? LogType.Enable_Character : LogType.Close_Character, null, true));
        descriptor.setValue(value);
        // The descriptor write result finishes the entry in onDescriptorWrite, not a
        // characteristic callback.
        return gatt.writeDescriptor(descriptor);
    }

    /**
     * Looks first in the named service, then falls back to the first service, in getServices
     * order, that has a characteristic with that UUID. A null or wrong service UUID can still find
     * the characteristic.
     */
    private BluetoothGattCharacteristic findCharacteristic(BluetoothGatt gatt, UUID service, UUID characteristic) {
        if (characteristic == null) {
            return null;
        }
        if (service != null && gatt.getService(service) != null
                && gatt.getService(service).getCharacteristic(characteristic) != null) {
            return gatt.getService(service).getCharacteristic(characteristic);
        }
        for (BluetoothGattService gs : gatt.getServices()) {
            if (gs.getCharacteristic(characteristic) != null) {
                return gs.getCharacteristic(characteristic);
            }
        }
        return null;
    }

    /**
     * The worker's gatt wins. The service object's gatt is used only when the worker has none.
     */
    private BluetoothGatt getBluetoothGatt() {
        if (gattClient != null && gattClient.getGatt() != null) {
            return gattClient.getGatt();
        }
        return mDeviceGattService != null ? mDeviceGattService.getBluetoothGatt() : null;
    }

    /**
     * Operations queued before init are silently lost.
     */
    private synchronized void addOperation(GattOperation operation) {
        if (mGattEventProcessor != null) {
            mGattEventProcessor.addEvent(operation);
        }
    }

    /**
     * Queues a read of each readable characteristic that the ids name (short id, full UUID text
     * or UUID), in the order of the ids (all of them when ids is null), then ReadDone, and starts
     * the queue. False, with nothing queued, when the device has none of them.
     */
    public synchronized boolean readCharacteristic(List<?> characteristicIds) {
        // Returns false with nothing queued when there is no service yet or no id matches.
        boolean found = false;
        if (characteristicIds == null && mDeviceGattService != null) {
            for (BluetoothGattCharacteristic c : mDeviceGattService.getReadCharacteristics()) {
                addOperation(new GattOperation(GattOperationType.ReadCharacteristic, c));
                found = true;
            }
        } else if (characteristicIds != null && mDeviceGattService != null) {
            // The ids drive the outer loop, so reads run in id order. A characteristic named by
            // two ids, for example "2A24" and its full UUID, is queued twice.
            for (Object id : characteristicIds) {
                for (BluetoothGattCharacteristic c : mDeviceGattService.getReadCharacteristics()) {
                    if (IBGattUtils.isCharacteristic(id, c)) {
                        addOperation(new GattOperation(GattOperationType.ReadCharacteristic, c));
                        found = true;
                    }
                }
            }
        }
        if (!found) {
            return false;
        }
        // The ReadDone marker goes in only after at least one read, and reaches the listener after
        // every read queued ahead of it.
        addOperation(new GattOperation(GattOperationType.ReadDone, null, null));
        handleNextBluetoothGattEvent();
        return true;
    }

    /**
     * Queues a notification enable for each notify/indicate characteristic of the given ones that
     * the ids name (all of them when ids is null), then EnableDone, and starts the queue.
     */
    public synchronized void enableCharacteristic(List<?> characteristicIds, Collection<BluetoothGattCharacteristic> characteristics) {
        queueNotificationChange(GattOperationType.EnableCharacteristic, GattOperationType.EnableDone, characteristicIds, characteristics);
    }

    public synchronized void disableCharacteristic(List<?> characteristicIds, Collection<BluetoothGattCharacteristic> characteristics) {
        queueNotificationChange(GattOperationType.DisableCharacteristic, GattOperationType.DisableDone, characteristicIds, characteristics);
    }

    private void queueNotificationChange(GattOperationType type, GattOperationType done, List<?> ids,
                                         Collection<BluetoothGattCharacteristic> characteristics) {
        if (characteristics != null) {
            for (BluetoothGattCharacteristic c : characteristics) {
                int props = c.getProperties();
                // Characteristics that can neither notify nor indicate are never queued, even when
                // an id names them.
                if ((props & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) == 0) {
                    continue;
                }
                // A null id list selects every candidate, while an empty list selects none. Each
                // characteristic is queued at most once, however many ids match it.
                boolean selected = ids == null;
                for (int i = 0; !selected && i < ids.size(); i++) {
                    selected = IBGattUtils.isCharacteristic(ids.get(i), c);
                }
                if (selected) {
                    addOperation(new GattOperation(type, c));
                }
            }
        }
        // The done marker is queued and the queue started even when nothing was selected, so a
        // call with no match still ends in a done report.
        addOperation(new GattOperation(done, null, null));
        handleNextBluetoothGattEvent();
    }

    /**
     * Queues an MTU request and starts the queue; false when there is no gatt to ask.
     */
    public synchronized boolean requestMtu(int mtu) {
        // Only the presence of a gatt is checked here; the gatt used is fetched again when the
        // request runs, and its start is checked then.
        if (getBluetoothGatt() == null || mGattEventProcessor == null) {
            return false;
        }
        GattOperation operation = new GattOperation(GattOperationType.RequestMtu, null, null);
        operation.setMtu(mtu);
        addOperation(operation);
        handleNextBluetoothGattEvent();
        return true;
    }

    /**
     * Queues the data as write frames of at most the current payload size (20 bytes until the MTU
     * changes), numbered 1..count. The caller starts the queue with handleNextBluetoothGattEvent.
     */
    public synchronized void writePacket(byte[] data, UUID service, UUID characteristic, int writeType, int cmd, String msgKey) {
        // Ceiling division by the frame size. With 45 bytes and a size of 20, count is 3 and the
        // frames hold 20, 20 and 5 bytes, numbered 1, 2 and 3. An empty array gives 0 frames and
        // queues nothing.
        int count = (data.length + writePacketSize - 1) / writePacketSize;
        for (int i = 0; i < count; i++) {
            int from = i * writePacketSize;
            // The last frame is cut to the bytes that remain, not padded to the full size.
            byte[] frame = new byte[Math.min(writePacketSize, data.length - from)];
            System.arraycopy(data, from, frame, 0, frame.length);
            addOperation(new GattOperation(service, characteristic,
                    createPacket(frame, service, characteristic, writeType, cmd, msgKey, i + 1, count)));
        }
    }

    /**
     * Queues the data unsplit, as one frame.
     */
    public synchronized void writeBytes(byte[] data, UUID service, UUID characteristic, int writeType, int cmd, String msgKey) {
        // No split, so the whole array goes in one write whatever the frame size.
        addOperation(new GattOperation(service, characteristic,
                createPacket(data, service, characteristic, writeType, cmd, msgKey, 1, 1)));
    }

    private GattPacket createPacket(byte[] frame, UUID service, UUID characteristic, int writeType, int cmd,
                                    String msgKey, int index, int count) {
        GattPacket packet = new GattPacket();
        packet.setData(frame);
        packet.setService(service);
        packet.setCharacteristic(characteristic);
        // Any write type other than no-response, signed writes included, is sent as
        // WRITE_TYPE_DEFAULT.
        packet.setWriteMode(writeType == BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                ? BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE : BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        packet.setCmd(cmd);
        packet.setMsgKey(msgKey);
        packet.setFrameIndex(index);
        packet.setFrameCount(count);
        return packet;
    }

    public Queue<GattOperation> getBluetoothGattEventQueue() {
        if (mGattEventProcessor == null) {
            // Before init a fresh empty list is returned, so the size reads 0 and anything added
            // to it is lost. After init this is the processor's own queue object.
            return new java.util.LinkedList<GattOperation>();
        }
        return mGattEventProcessor.eventQueue;
    }

    public synchronized void clearBluetoothGattEventQueue() {
        if (mGattEventProcessor != null) {
            mGattEventProcessor.clear();
        }
    }

    void callbackCharacteristicStatusChange(GattOperationType type, UUID service, UUID characteristic) {
        postCharacteristicActionStateChange(type, service, characteristic);
    }

    // ----------------------------------------------------------------
    // gatt callbacks, forwarded by GattManager
    // ----------------------------------------------------------------

    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // Pushed changes are not queued operations, so nothing is completed and the queue is not
        // moved on here.
        byte[] value = characteristic.getValue();
        UUID service = characteristic.getService() != null ? characteristic.getService().getUuid() : null;
        int length = value != null ? value.length : 0;
        // A subclass may keep bulk data, such as file transfer frames, out of the log; the data is
        // still posted either way.
        if (checkFileDataPrintPermission(characteristic.getUuid(), length, value)) {
            printLogMessage(getGeneralLogInfo(mDeviceAddress, ByteUtils.toHexString(value), LogType.Receive_Data,
                    IBGattUtils.getLogogram(characteristic.getUuid()), true));
        }
        postCharacteristicChange(service, characteristic.getUuid(), value);
    }

    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // The entry is taken off the queue before the status is checked, so a failed read is not
        // retried.
        GattOperation operation = completeOperation(GattOperationType.ReadCharacteristic, characteristic.getUuid());
        String msg = "#OnCharacteristicRead=" + IBGattUtils.getLogogram(characteristic.getUuid()) + "; status=" + status
                + "; value=" + ByteUtils.toHexString(characteristic.getValue());
        printLogMessage(getGeneralLogInfo(mDeviceAddress, msg, LogType.Read_Character, null, true));
        if (status != BluetoothGatt.GATT_SUCCESS) {
            if (operation != null) {
                mGattEventProcessor.eventListener.onOperationResult(operation, false);
            }
            return;
        }
        UUID service = characteristic.getService() != null ? characteristic.getService().getUuid() : null;
        // On success the read is posted to the subclass; moving the queue on is not done in this
        // method.
        postCharacteristicRead(service, characteristic.getUuid(), characteristic.getValue());
    }

    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // Matched by characteristic UUID. A write that has no queued entry, or arrives after its
        // entry was dropped, is only logged.
        GattOperation operation = completeOperation(GattOperationType.WriteCharacteristic, characteristic.getUuid());
        if (operation == null) {
            String msg = "#OnCharacteristicWrite.Unqueued=" + IBGattUtils.getLogogram(characteristic.getUuid()) + "; status=" + status;
            printLogMessage(getGeneralLogInfo(mDeviceAddress, msg, LogType.Warning_Message, null, true));
            return;
        }
        if (status != BluetoothGatt.GATT_SUCCESS) {
            String msg = "#OnCharacteristicWrite.Failed=" + operation + "; status=" + status;
            printLogMessage(getGeneralLogInfo(mDeviceAddress, msg, LogType.Warning_Message, null, true));
            mGattEventProcessor.eventListener.onOperationResult(operation, false);
            return;
        }
        GattPacket packet = operation.getPacket();
        // The posted data is the frame that was queued, not the value the characteristic holds
        // now.
        postCharacteristicWrite(operation.getServiceUuid(), characteristic.getUuid(), packet.getData(), packet);
    }

    /**
     * A notification enable/disable is finished by its descriptor write; the handler hears of it
     * as an Enable/DisableCharacteristic state change, and the queue moves on by itself.
     */
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        BluetoothGattCharacteristic characteristic = descriptor.getCharacteristic();
        UUID uuid = characteristic != null ? characteristic.getUuid() : null;
        // An enable entry is tried before a disable entry on the same characteristic. A descriptor
        // write matching neither is ignored.
        GattOperation operation = completeOperation(GattOperationType.EnableCharacteristic, uuid);
        if (operation == null) {
            operation = completeOperation(GattOperationType.DisableCharacteristic, uuid);
        }
        if (operation == null) {
            return;
        }
        if (status != BluetoothGatt.GATT_SUCCESS) {
            String msg = "#OnDescriptorWrite.Failed=" + operation + "; status=" + status;
            printLogMessage(getGeneralLogInfo(mDeviceAddress, msg, LogType.Warning_Message, null, true));
            mGattEventProcessor.eventListener.onOperationResult(operation, false);
            return;
        }
        callbackCharacteristicStatusChange(operation.getOperationType(), operation.getServiceUuid(), uuid);
        // Only here does the handler start the next entry itself after a success.
        handleNextBluetoothGattEvent();
    }

    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        // The entry is completed whatever the status, and the value is only logged, not posted.
        completeOperation(GattOperationType.ReadRssi, null);
        String msg = "#OnReadRemoteRssi=" + rssi + "; status=" + status;
        printLogMessage(getGeneralLogInfo(mDeviceAddress, msg, LogType.Gatt_Message, null, true));
    }

    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        completeOperation(GattOperationType.RequestMtu, null);
        // 3 bytes of each ATT packet are header. An MTU of 185 gives 182-byte frames, while 517
        // gives min(514, 512) = 512. A failed change keeps the old size.
        if (status == BluetoothGatt.GATT_SUCCESS && mtu > 3) {
            writePacketSize = Math.min(mtu - 3, 512);
        }
        String msg = "#OnMtuChanged=" + mtu + "; status=" + status;
        printLogMessage(getGeneralLogInfo(mDeviceAddress, msg, LogType.Gatt_Message, null, true));
        postMtuChanged(gatt, mtu, status);
    }

    private synchronized GattOperation completeOperation(GattOperationType type, UUID characteristic) {
        if (mGattEventProcessor == null) {
            return null;
        }
        return mGattEventProcessor.completeEvent(type, characteristic);
    }

    // ----------------------------------------------------------------
    // callbacks to the connection worker
    // ----------------------------------------------------------------

    public void callbackDeviceData(Object data) {
        // Before onConnected supplies a worker, this and the forwarding methods below do nothing.
        if (gattClient != null) {
            gattClient.sendCallbackData(data);
        }
    }

    public void callbackConnectState(ConnectState state) {
        if (gattClient != null) {
            gattClient.onStateChanged(mDeviceAddress, state);
        }
    }

    public void cancelDeviceConnected(DisconnectReason reason) {
        String msg = "#CancelConnection=" + reason + "; status=" + getCurrentStatus();
        printLogMessage(getGeneralLogInfo(mDeviceAddress, msg, LogType.Cancel_Connection, null, true));
        if (gattClient != null) {
            gattClient.disconnect(reason);
        }
    }

    public void cancelTaskTimeout() {
        if (gattClient != null) {
            gattClient.cancelTimeout();
        }
    }

    public void onSettingPushResults(String mac, String msgKey, boolean success, LSErrorCode errorCode) {
        if (gattClient != null) {
            gattClient.onSettingPushResults(mac, msgKey, success, errorCode);
        }
    }

    public void onSettingPushResponse(String mac, String msgKey, Object obj) {
        if (gattClient != null) {
            gattClient.onSettingPushResponse(mac, msgKey, obj);
        }
    }

    public void onFilePushProgressChanged(String mac, String msgKey, int progress) {
        if (gattClient != null) {
            gattClient.onFilePushProgressChanged(mac, msgKey, progress);
        }
    }

    public void onFilePushStateChanged(String mac, String msgKey, int state, int errorCode) {
        if (gattClient != null) {
            gattClient.onFilePushStateChanged(mac, msgKey, state, errorCode);
        }
    }
}
