/*
 * Drives one connected BLE device through a short setup flow and then through firmware upgrades
 * that an OpOtaPlugin carries out. On connection it resets per-connection state, rebuilds the push
 * queue for the device address and starts a workflow of device-info read, notification enable and
 * a wait for data. Pushed messages either start or cancel an upgrade or are rejected. While the
 * upgrade status is Upgrading, writes and notifications on the DFU service and MTU changes go to
 * the plugin, which calls back through the public plugin methods. Those methods report progress
 * and state under mFileMsgKey and feed packets into the inherited GATT event queue.
 */
package com.calrovia.plugin.ble.device.proto.op;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.calrovia.plugin.ble.data.LSConnectState;
import com.calrovia.plugin.ble.data.LSDeviceInfo;
import com.calrovia.plugin.ble.data.LSErrorCode;
import com.calrovia.plugin.ble.data.LSUpgradeState;
import com.calrovia.plugin.ble.device.logic.LSPushController;
import com.calrovia.plugin.ble.device.logic.push.IMessageQueueBuilder;
import com.calrovia.plugin.ble.device.logic.push.IPushMessage;
import com.calrovia.plugin.ble.device.logic.push.IPushMessageQueue;
import com.calrovia.plugin.ble.device.proto.IProtoAction;
import com.calrovia.plugin.ble.device.proto.IProtoManager;
import com.calrovia.plugin.ble.device.proto.IProtoMessage;
import com.calrovia.plugin.ble.device.proto.IProtoServiceProfiles;
import com.calrovia.plugin.ble.device.proto.IProtoWorker;
import com.calrovia.plugin.ble.link.IBluetoothAdapter;
import com.calrovia.plugin.ble.link.gatt.IBGattClient;
import com.calrovia.plugin.ble.link.gatt.IBGattClientListener;
import com.calrovia.plugin.ble.link.gatt.IBGattConnectState;
import com.calrovia.plugin.ble.link.gatt.IBGattDisconnectState;
import com.calrovia.plugin.ble.link.gatt.IBGattMessage;
import com.calrovia.plugin.ble.link.gatt.IBGattOperation;
import com.calrovia.plugin.ble.link.gatt.IBGattPacket;
import com.calrovia.plugin.ble.link.gatt.IBGattService;
import com.calrovia.plugin.ble.link.log.ActionEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

@SuppressLint({ "DefaultLocale", "InlinedApi" })
public class OpSyncWorker extends IProtoWorker {
	// Passed to checkReconnectPermission together with MAX_RECONNECT_COUNT whenever the base class
	// asks whether another reconnect is allowed.
	private static final int MIN_RECONNECT_COUNT = 3;
	private static final int MAX_RECONNECT_COUNT = 5;
	/**
	 * 蓝牙读取或写入数据的MTU值
	 */
	private int mtuOfData = 20;
	// Upgrading blocks other push commands, sends MTU changes to the plugin and turns a disconnect
	// into an upgrade failure report; every end of an upgrade sets it back to Unknown.
	private LSUpgradeState mDeviceUpgradeStatus;
	/**
	 * 设备升级文件,仅开启设备升级时使用
	 */
	private File mUpgadeFile;
	/**
	 * 设备固件升级功能插件
	 */
	private OpOtaPlugin mOtaPlugin;
	/**
	 * 设备固件升级任务标识
	 */
	private String mFileMsgKey;

	public OpSyncWorker(String deviceMac) {
		super(deviceMac);
	}

	@Override
	public void init(Context context, Handler handler, IBGattClientListener gattListener) {
		super.init(context, handler, gattListener);
	}

	@Override
	public void onConnected(IBGattClient gattClient, IBGattService bgService, int connStatus) {
		super.onConnected(gattClient, bgService, connStatus);
		// All per-connection upgrade and notify state is cleared below before ConnectSuccess is
		// reported, so a push that arrives right after connecting does not find values left from
		// the previous session.
		mDeviceInfo = (LSDeviceInfo) gattClient.getGattDevice();
		IPushMessageQueue msgQueue = IMessageQueueBuilder.getInstance().getMessageQueue(mDeviceAddress);
		if (msgQueue != null) {
			// Any queue left for this address is cleared before a new one is created and bound to
			// mWorkerHandler.
			msgQueue.clearAllQueue(mDeviceAddress);
		}
		IMessageQueueBuilder.getInstance().createMessageQueue(mDeviceAddress, mWorkerHandler);

		mFileMsgKey = null;
		mUpgadeFile = null;
		currentCmdVersion = null;
		isSetNotifyDone = false;
		// 升级插件
		mOtaPlugin = null;
		mDeviceUpgradeStatus = LSUpgradeState.Unknown;

		updateDeviceConnectState(LSConnectState.ConnectSuccess);

		// 数据同步标识
		currentProtocolMessageQueue = createSyncMsgQueue();
		// The first action (READ_DEVICE_INFO) is taken off the queue here;
		// handleProtocolWorkingflow reaches the later steps through getNextWorkingflow.
		currentProtocolMessage = currentProtocolMessageQueue.remove();
		currentWorkingflow = currentProtocolMessage.getAction();
		handleProtocolWorkingflow(currentWorkingflow);
	}

	@Override
	public void onDisconnect(IBGattDisconnectState disconnectState) {
		super.onDisconnect(disconnectState);
		// 取消定时任务
		LSPushController.getInstance().cancelAllMessageTimeout(mDeviceAddress);

		// Only an upgrade in progress is reported as failed. Bluetooth being off takes priority
		// over a requested disconnect: a Request disconnect with the adapter off reports
		// BluetoothUnavailable, not UserCancel.
		if (LSUpgradeState.Upgrading == mDeviceUpgradeStatus) {
			mDeviceUpgradeStatus = LSUpgradeState.Unknown;
			int errorCode = LSErrorCode.AbnormalDisconnect.getCode();
			boolean bleStatus = IBluetoothAdapter.getInstance().isBluetoothEnabled();
			if (disconnectState == IBGattDisconnectState.Request) {
				errorCode = LSErrorCode.UserCancel.getCode();
			}
			if (!bleStatus) {
				errorCode = LSErrorCode.BluetoothUnavailable.getCode();
			}
			String logMsg = "file update failed,errorCode=" + errorCode;
			printLogMessage(getGeneralLogInfo(mDeviceAddress, logMsg, ActionEvent.Upgrade_Message, null, true));
			onFilePushStateChanged(mDeviceAddress, mFileMsgKey, LSUpgradeState.UpgradeFailure.getValue(), errorCode);
		}
	}

	@Override
	public void onCancel(int devieId) {
		super.onCancel(devieId);
		// 取消定时任务
		LSPushController.getInstance().cancelAllMessageTimeout(mDeviceAddress);
	}

	@Override
	protected String getWriteCharacteristicStatus() {
		return null;
	}

	@Override
	protected String getCurrentStatus() {
		return null;
	}

	@Override
	protected boolean getReconnectPermission(int reconnectCount) {
		// Uses the class limits of 5 and 3 for every reconnect check.
		return super.checkReconnectPermission(reconnectCount, MAX_RECONNECT_COUNT, MIN_RECONNECT_COUNT);
	}

	@Override
	protected void syncNextFile(String syncMsgKey) {
	}

	@Override
	protected void postPushMessage(IPushMessage message) {
		// The checks run in order: not connected, then cancel (which is allowed even during an
		// upgrade), then the upgrade lock, then start upgrade; every other command is answered
		// DeviceUnsupported.
		if (LSConnectState.ConnectSuccess != getDeviceConnectState()) {
			onSettingPushResults(mDeviceAddress, message.getMsgKey(), false, LSErrorCode.DeviceNotConnected);
			return;
		}
		// 取消/终止同步数据
		if (message.getCmd() == 65534) {
			cancelFileUpdating(message.getMsgKey());
			return;
		}
		String logMsg = null;
		if (mDeviceUpgradeStatus == LSUpgradeState.Upgrading) {
			logMsg = "no permission to push setting=" + message.getCmd() + ", file updating." + mFileMsgKey;
			printLogMessage(getGeneralLogInfo(mDeviceAddress, logMsg, ActionEvent.Warning_Message, null, true));
			// While upgrading, a second command 65535 is only logged and gets no result callback;
			// any other command is answered FileUpdating.
			if (message.getCmd() == 65535) {
				return;
			}
            onSettingPushResults(mDeviceAddress, message.getMsgKey(), false, LSErrorCode.FileUpdating);
            return;
		}
		if (message.getCmd() == 65535) {
			mFileMsgKey = message.getMsgKey();
			upgradeDevice(message.getFile(), message.getMsgKey());
		} else {
			onSettingPushResults(mDeviceAddress, message.getMsgKey(), false, LSErrorCode.DeviceUnsupported);
		}
	}

	@Override
	protected void postGattOperationTimeout(IBGattOperation operation, IBGattMessage message) {
		// A timed-out operation is not retried; processing continues with the next queued GATT
		// event.
		handleNextBluetoothGattEvent();
	}

	@Override
	protected void postHandleMessage(Message message) {
		if (message != null && message.obj != null) {
			return;
		}
	}

	@Override
	protected void postCharacteristicActionStateChange(IBGattOperation type, UUID serviceUUID, UUID key) {
		// DisableDone advances the workflow directly. EnableDone goes through
		// handleCharacteristicEnableAction, and ReadDone only moves the GATT queue on.
		if (IBGattOperation.DisableDone == type) {
			handleProtocolWorkingflow(getNextWorkingflow());
		} else if (IBGattOperation.EnableDone == type) {
			handleCharacteristicEnableAction(type, serviceUUID, key);
		} else if (IBGattOperation.ReadDone == type) {
			handleNextBluetoothGattEvent();
		}
	}

	@Override
	protected void postCharacteristicRead(UUID serviceUUID, UUID uuid, byte[] value) {
		handleNextBluetoothGattEvent();
	}

	/**
	 * 特征值属性写响应，值未改变
	 * 
	 * @param serviceUUID
	 * @param uuid
	 * @param value
	 * @param packet
	 */
	@Override
	protected void postCharacteristicWrite(UUID serviceUUID, UUID uuid, byte[] value, IBGattPacket packet) {
		// Write confirmations from other services are ignored. For the DFU service the GATT queue
		// advances before the plugin is told, so the plugin may queue its next packet at once.
		if (serviceUUID.equals(IProtoServiceProfiles.APOLLO_DEVICE_DFU_SERVICE_UUID)) {
			handleNextBluetoothGattEvent();
			if (mOtaPlugin != null) {
				mOtaPlugin.getProtoWorkerListener().onCharacteristicWrite(serviceUUID, uuid, value, packet);
			}
		}
	}

	@Override
	protected void postCharacteristicChange(UUID serviceUUID, UUID uuid, byte[] value) {
		if (serviceUUID.equals(IProtoServiceProfiles.APOLLO_DEVICE_DFU_SERVICE_UUID)) {
			if (mOtaPlugin != null) {
				mOtaPlugin.getProtoWorkerListener().onCharacteristicChange(serviceUUID, uuid, value);
			}
		}
	}

	/***
	 * 回调当前蓝牙4.0连接成功后可设置的数据包大小
	 */
	@Override
	protected void postMtuChanged(BluetoothGatt gatt, int mtu, int status) {
		// During an upgrade the plugin owns the MTU value and mtuOfData is left unchanged.
		// Otherwise, for example, mtu 247 gives mtuOfData 244, while mtu 3 gives 0 and falls back
		// to 20.
		if (LSUpgradeState.Upgrading == mDeviceUpgradeStatus) {
			if (mOtaPlugin != null) {
				mOtaPlugin.getProtoWorkerListener().onMtuChanged(gatt, mtu, status);
			}
		} else {
			mtuOfData = mtu - 3;// 减去3字节ATT头
			mtuOfData = mtuOfData > 0 ? mtuOfData : 20;

			String logStr = "A5SyncWorkerDel.onMtuChanged:" + mtu + "(" + mtuOfData + ")" + "; staus=" + status;
			printLogMessage(getGeneralLogInfo(mDeviceAddress, logStr, ActionEvent.Warning_Message, null, true));

			// Only resumes the workflow if the MTU request came from the RESET_MTU step; MTU
			// changes at other times just update mtuOfData.
			if (currentWorkingflow == IProtoAction.RESET_MTU) {
				handleProtocolWorkingflow(getNextWorkingflow());
			}
		}
	}

	@Override
	protected boolean checkFileDataPrintPermission(UUID uid, int offset, byte[] data) {
		// Outside an upgrade all file data may be logged; during one the plugin decides for each
		// chunk.
		if (mDeviceUpgradeStatus == LSUpgradeState.Upgrading && mOtaPlugin != null) {
			return mOtaPlugin.logFileDataPermission(uid, offset, data);
		}
		return true;
	}
	
	// ********************************* Plugin Methods *********************************
	public void notifyMessageChanged() {
		String log = "notify next task from plugin.";
		printLogMessage(getGeneralLogInfo(mDeviceAddress, log, ActionEvent.Warning_Message, null, true));
		// Lets the plugin restart GATT queue processing after it has queued work outside a write
		// or read callback.
		handleNextBluetoothGattEvent();
	}

	/**
	 * 设置设备升级状态
	 */
	public void callbackUpgradeState(LSUpgradeState state, int errorCode) {
		// Success and failure both end the upgrade and drop the plugin, so a new 65535 command can
		// create a fresh one. Other states are only forwarded and keep the upgrade running.
		if (LSUpgradeState.UpgradeSuccess == state) {
			mDeviceUpgradeStatus = LSUpgradeState.Unknown;
			mOtaPlugin = null;
			onFilePushStateChanged(mDeviceAddress, mFileMsgKey, state.getValue(), errorCode);
		} else {
			if (LSUpgradeState.UpgradeFailure == state) {
				mDeviceUpgradeStatus = LSUpgradeState.Unknown;
				mOtaPlugin = null;
			}
			onFilePushStateChanged(mDeviceAddress, mFileMsgKey, state.getValue(), errorCode);
		}
	}

	/**
	 * 设置设备升级进度
	 * 
	 * @param progress
	 */
	public void callbackUpgradeProgress(int progress) {
		onFilePushProgressChanged(mDeviceAddress, mFileMsgKey, progress);
	}

	/**
	 * 开启设备固件升级功能
	 */
	public void upgradeDevice(File firmwareFile, String msgKey) {
		String logMsg = null;
		// A file that fails the check reports UpgradeFailure with FileFormatError under the
		// caller's msgKey and leaves the upgrade status and file unchanged.
		if (!IProtoManager.getInstance().checkUpgradeCondition(mDeviceAddress, firmwareFile, null)) {
			onFilePushStateChanged(mDeviceAddress, msgKey, LSUpgradeState.UpgradeFailure.getValue(), LSErrorCode.FileFormatError.getCode());
			return;
		}
		logMsg = "enable upgrade service for cmd=" + msgKey + ", otaPlugin=" + mOtaPlugin;
		printLogMessage(getSupperLogInfo(mDeviceAddress, logMsg, ActionEvent.Upgrade_Message, null, true));

		mUpgadeFile = firmwareFile;
		mDeviceUpgradeStatus = LSUpgradeState.Upgrading;
		// If a plugin already exists, only the file and status are updated; no new download is
		// started.
		if (mOtaPlugin == null) {
			// 生成固件升级功能Plugin
			mOtaPlugin = new OpOtaPlugin(this, mDeviceAddress, mUpgadeFile);
			mOtaPlugin.startDownloading();
		}
	}

	/**
	 * 固件升级功能写入操作指令
	 * 
	 * @param value
	 * @param uuid
	 * @param writeType
	 *            是否需要响应
	 */
	public void writeOtaDataPacket(byte[] value, UUID uuid, int writeType) {
		// Any writeType other than WRITE_TYPE_NO_RESPONSE falls back to WRITE_TYPE_DEFAULT, which
		// expects a write response.
		int type = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
		if (BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE == writeType) {
			type = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
		}
		// The packet is queued for the DFU service, and handleNextBluetoothGattEvent then starts
		// sending if the queue is idle.
		addRsponsePacket(value, IProtoServiceProfiles.APOLLO_DEVICE_DFU_SERVICE_UUID, uuid, type, 0, null);
		handleNextBluetoothGattEvent();
	}

	/**
	 * 固件升级功能写入文件数据
	 * 
	 * @param value
	 * @param uuid
	 * @param writeType
	 *            是否需要响应
	 */
	public void writeOtaFileData(byte[] value, UUID uuid, int writeType) {
		int type = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
		if (BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE == writeType) {
			type = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
		}
		// Same as writeOtaDataPacket except that the data is queued as raw bytes through
		// addResponseBytes.
		addResponseBytes(value, IProtoServiceProfiles.APOLLO_DEVICE_DFU_SERVICE_UUID, uuid, type, 0, null);
		handleNextBluetoothGattEvent();
	}

	/**
	 * 设置MTU值
	 * 
	 * @param mtuOfOta
	 */
	public boolean applyMtuValue(int mtuOfOta) {
		return requestMtu(mtuOfOta);
	}

	// ********************************* Privates Methods *********************************
	/**
	 * 创建协议流程工作Action队列(给同步协议工作流)
	 * 
	 * @return
	 */
	private Queue<IProtoMessage> createSyncMsgQueue() {
		// A FIFO LinkedList keeps the steps in the order they are added: READ_DEVICE_INFO,
		// ENABLE_CHARACTERISTIC, WAITING_TO_RECEIVE_DATA.
		Queue<IProtoMessage> msgQueue = new LinkedList<IProtoMessage>();
		IProtoMessage readDeviceInfoMsg = new IProtoMessage(IProtoAction.READ_DEVICE_INFO);
		IProtoMessage enableMsg = new IProtoMessage(IProtoAction.ENABLE_CHARACTERISTIC);
		IProtoMessage receiveDataMsg = new IProtoMessage(IProtoAction.WAITING_TO_RECEIVE_DATA);

		msgQueue.add(readDeviceInfoMsg);
		msgQueue.add(enableMsg);
		msgQueue.add(receiveDataMsg);
		return msgQueue;
	}

	/**
	 * 协议工作流处理
	 */
	private void handleProtocolWorkingflow(IProtoAction action) {
		if (action == null) {
			printLogMessage(getGeneralLogInfo(mDeviceAddress, "failed to handle msg action,is null.",
					ActionEvent.Warning_Message, null, true));
			return;
		}
		// READ_DEVICE_INFO and RESET_MTU do no work here and pass straight on to the next action,
		// recursing until an action stops the chain.
		if (action == IProtoAction.READ_DEVICE_INFO) {
			handleProtocolWorkingflow(getNextWorkingflow());
		} else if (action == IProtoAction.RESET_MTU) {
			handleProtocolWorkingflow(getNextWorkingflow());
		} else if (action == IProtoAction.ENABLE_CHARACTERISTIC) {
			// 开启蓝牙接收接口,接收设备数据
			List<String> characteristics = new ArrayList<String>();
			characteristics.add("A701");
			// Enabling finishes asynchronously; completion comes back as EnableDone through
			// postCharacteristicActionStateChange.
			enableCharacteristic(characteristics, mDeviceGattService.getEnableCharacteristics());
		} else if (action == IProtoAction.WAITING_TO_RECEIVE_DATA) {
			String msg = "waiting for measurement data update...";
			printLogMessage(getGeneralLogInfo(mDeviceAddress, msg, ActionEvent.Warning_Message, null, true));
		} else {
			// 未知环节
			String msg = "failed to handle msg action,undefined=" + action;
			printLogMessage(getGeneralLogInfo(mDeviceAddress, msg, ActionEvent.Warning_Message, null, true));
		}
	}

	/**
	 * 取消升级更新文件
	 */
	private void cancelFileUpdating(String cmdMsgKey) {
		// The failure is reported under the upgrade's own key (mFileMsgKey), and the cancel
		// command is then answered with success under its own key cmdMsgKey.
		onFilePushStateChanged(mDeviceAddress, mFileMsgKey, LSUpgradeState.UpgradeFailure.getValue(), LSErrorCode.UserCancel.getCode());
		// 释放
		if (mOtaPlugin != null) {
			mOtaPlugin.cancelDownloading();
		}
		mDeviceUpgradeStatus = LSUpgradeState.Unknown;
		mOtaPlugin = null;
		mFileMsgKey = null;
		onSettingPushResults(mDeviceAddress, cmdMsgKey, true, LSErrorCode.Success);
	}

	private void resetMtuValue(int mtuValue) {
		String logMsg = "request mtu on syncing:" + mtuValue + "; status=" + currentWorkingflow;
		printLogMessage(getGeneralLogInfo(mDeviceAddress, logMsg, ActionEvent.Warning_Message, null, true));
		// If the value is negative or the request is refused, the step is skipped at once;
		// otherwise the flow resumes in postMtuChanged.
		if (mtuValue < 0) {
			handleProtocolWorkingflow(getNextWorkingflow());
			return;
		}
		// The caller's value is payload size, so the 3-byte ATT header is added back; for example,
		// 244 requests MTU 247.
		boolean isSuccess = requestMtu(mtuValue + 3);// 加上3字节ATT头
		if (!isSuccess) {
			handleProtocolWorkingflow(getNextWorkingflow());
			return;
		}
	}

	/**
	 * 更新设备连接状态
	 */
	private void updateDeviceConnectState(LSConnectState connectState) {
		// Only these four states are turned into a GATT connection status and reported; any other
		// state is ignored.
		if (LSConnectState.ConnectSuccess == connectState || LSConnectState.Disconnect == connectState
				|| LSConnectState.ConnectFailure == connectState || LSConnectState.Connecting == connectState) {
			callbackConnectState(IBGattConnectState.getConnectionStatus(connectState.getStatus()));
		}
	}

	/**
	 * Characteristic开启
	 * 
	 * @param type
	 * @param serviceUUID
	 * @param key
	 */
	private void handleCharacteristicEnableAction(IBGattOperation type, UUID serviceUUID, UUID key) {
		// Marks notification as enabled and moves currentWorkingflow past ENABLE_CHARACTERISTIC,
		// without dispatching the next action through handleProtocolWorkingflow.
		isSetNotifyDone = true;
		if (currentWorkingflow == IProtoAction.ENABLE_CHARACTERISTIC) {
			currentWorkingflow = getNextWorkingflow();
		}
	}
}
