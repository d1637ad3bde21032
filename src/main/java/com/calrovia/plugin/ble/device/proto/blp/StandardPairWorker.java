/*
 * Runs a fixed pairing sequence once a GATT connection is up. onConnected reports success, resets
 * per-connection state and queues four steps: read the device information characteristics, disable
 * the service's enable characteristics, write the current time if the device offers it, then
 * report the pair result and disconnect. Steps advance from GATT callbacks. A finished read during
 * the device-info step, or a finished disable, starts the next step, and a write during the time
 * step starts it after a 500 ms delay. Other reads and writes only pump the next pending GATT
 * event; currentWorkingflow records which step the callbacks belong to.
 */
package com.calrovia.plugin.ble.device.proto.blp;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.calrovia.plugin.ble.data.LSConnectState;
import com.calrovia.plugin.ble.data.LSDeviceInfo;
import com.calrovia.plugin.ble.data.LSDevicePairSetting;
import com.calrovia.plugin.ble.data.LSPairCommand;
import com.calrovia.plugin.ble.data.other.CurrentTime;
import com.calrovia.plugin.ble.device.logic.push.IPushMessage;
import com.calrovia.plugin.ble.device.proto.BlpServiceProfiles;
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

/**
 * blp标准配对worker
 */
public class StandardPairWorker extends IProtoWorker {

	/**
	 * 标准配对的业务实体
	 * 
	 * @param macAddress
	 */
	public StandardPairWorker(String macAddress) {
		super(macAddress);
	}

	// service名称
	private String serviceName;
	// 设备支持的功能特征集合
	private int feature;
	// 配对的状态
	private int pairState;

	/**
	 * 初始化数据
	 */
	@Override
	public void init(Context context, Handler mWorkerHandler, IBGattClientListener mClient) {
		super.init(context, mWorkerHandler, mClient);
	}

	/**
	 * 设备连接成功
	 */
	@Override
	public void onConnected(IBGattClient gattClient, IBGattService gattService, int connectCount) {
		super.onConnected(gattClient, gattService, connectCount);
		// 更新连接状态
		updateDeviceConnectState(LSConnectState.ConnectSuccess);
		// The short name of the main service, used later to pick which characteristics the enable
		// and disable steps act on.
		serviceName = IBGattUtils.getLogogram(gattService.getMainService());
		mDeviceInfo = (LSDeviceInfo) gattClient.getGattDevice();
		// Reset on every connection so a reconnect does not reuse the previous connection's notify
		// state or serial number.
		isSetNotifyDone = false;
		mDeviceInfo.setDeviceSn(null);
		// 执行读取设备信息的流程
		currentProtocolMessageQueue = createPairMsgQueue();
		// The queue is built just above with four entries, so remove() gets READ_DEVICE_INFO and
		// cannot hit an empty queue here.
		currentProtocolMessage = currentProtocolMessageQueue.remove();
		currentWorkingflow = currentProtocolMessage.getAction();
		handleProtocolWorkingflow(currentWorkingflow);
	}

	/**
	 * 设备连接断开
	 */
	@Override
	public void onDisconnect(IBGattDisconnectState disconnectState) {
		super.onDisconnect(disconnectState);
	}

	/**
	 * 设备连接失败
	 */
	@Override
	public void onCancel(int errorState) {
		super.onCancel(errorState);
	}

	/**
	 * 配对是否需要重连
	 * 
	 * @return
	 */
	@Override
	protected boolean getReconnectPermission(int mTimeoutSeconds) {
		// Allows reconnecting for every timeout value.
		return true;
	}

	/**
	 * 提交推送消息到页面回调
	 * 
	 * @param pushMessage
	 */
	@Override
	protected void postPushMessage(IPushMessage pushMessage) {
		// 推送数据打印Log
		if (null != pushMessage && null != pushMessage.getPairSetting()) {
			// Pair-setting pushes are only logged as warnings here and are not forwarded anywhere
			// by this method.
			LSDevicePairSetting pairMsg = pushMessage.getPairSetting();
			LSPairCommand cmd = pairMsg.getPairCmd();
			Object obj = pairMsg.getObj();
			String logMsg = "#OnPairingMsgFailed." + "Undefined=" + obj + "; cmd=" + cmd + "; step=" + currentWorkingflow;
			printLogMessage(getGeneralLogInfo(mDeviceAddress, logMsg, ActionEvent.Warning_Message, null, true));
		}
	}

	/**
	 * 提交当前操作动作超时
	 * 
	 * @param action
	 * @param msg
	 */
	@Override
	protected void postGattOperationTimeout(IBGattOperation action, IBGattMessage msg) {
	}

	/**
	 * 处理提交的消息
	 * 
	 * @param msg
	 */
	@Override
	protected void postHandleMessage(Message msg) {
	}

	@Override
	protected void postCharacteristicActionStateChange(IBGattOperation status, UUID servie, UUID characteristic) {
		// A finished read during the device-info step ends that step. Reads finishing in any other
		// step only pump the next queued GATT event.
		if (IBGattOperation.ReadDone == status) {
			if (IProtoAction.READ_DEVICE_INFO == currentWorkingflow) {
				handleProtocolWorkingflow(getNextWorkingflow());
			} else {
				handleNextBluetoothGattEvent();
			}
		} else if (IBGattOperation.DisableDone == status) {
			// Completion of the disable step moves the flow on to the time-write step.
			handleProtocolWorkingflow(getNextWorkingflow());
		}
	}

	@Override
	protected boolean checkFileDataPrintPermission(UUID characteristicUuid, int writeType, byte[] valueData) {
		// Allows data printing for every characteristic, write type and value.
		return true;
	}

	@Override
	protected void syncNextFile(String message) {
	}

	/**
	 * 特征读取回调
	 */
	@Override
	protected void postCharacteristicRead(UUID serviceUuid, UUID characteristicUuid, byte[] characteristicValue) {
		// 0. 设置设备唯一信息
		if (IProtoServiceProfiles.DEVICEINFO_SERVICE_UUID.equals(serviceUuid)) {
			// Only values from the device information service are parsed into device info. Reads
			// from other services are ignored but still pump the GATT queue below.
			parseCharacteristicReadResults(serviceUuid, characteristicUuid, characteristicValue);
		}
		// 执行下一条指令
		handleNextBluetoothGattEvent();
	}

	/**
	 * 写特征回调
	 */
	@Override
	protected void postCharacteristicWrite(UUID serviceUuid, UUID characteristicUuid, byte[] characteristicValue, IBGattPacket gattPacket) {
		if (currentWorkingflow == IProtoAction.WRITE_UTC_TIME) {
			// During the time step the next step starts 500 ms later, on the worker handler,
			// instead of straight away.
			mWorkerHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					handleProtocolWorkingflow(getNextWorkingflow());
				}
			}, 500);
		} else {
			handleNextBluetoothGattEvent();
		}
	}

	/**
	 * 特征变化回调
	 */
	@Override
	protected void postCharacteristicChange(UUID serviceUuid, UUID characteristicUuid, byte[] characteristicValue) {
	}

	@Override
	protected void postMtuChanged(BluetoothGatt gatt, int mtu, int status) {
	}

	@Override
	protected String getWriteCharacteristicStatus() {
		// Reports no write-characteristic status.
		return null;
	}

	/**
	 * 配对流程
	 * 
	 * @return
	 */
	private Queue<IProtoMessage> createPairMsgQueue() {
		// The insertion order below is the order the pairing steps run in, and the final step is
		// what reports the result and disconnects.
		Queue<IProtoMessage> queues = new LinkedList<IProtoMessage>();
		// 读特征目标
		IProtoMessage readMsg = new IProtoMessage(IProtoAction.READ_DEVICE_INFO);
		IProtoMessage disableMsg = new IProtoMessage(IProtoAction.DISABLE_CHARACTERISTIC);
		IProtoMessage utcMsg = new IProtoMessage(IProtoAction.WRITE_UTC_TIME);
		IProtoMessage endMsg = new IProtoMessage(IProtoAction.WAITING_FOR_DISCONNECT);
		queues.add(readMsg);
		queues.add(disableMsg);
		queues.add(utcMsg);
		queues.add(endMsg);
		return queues;
	}

	/**
	 * 处理当前设备的通信的流程事件动作
	 * 
	 * @param action
	 */
	private void handleProtocolWorkingflow(IProtoAction action) {
		// A null step is logged and the flow stops here, so no pair result is reported and no
		// disconnect is requested.
		if (null == action) {
			printLogMessage(getGeneralLogInfo(mDeviceAddress, "failed to handle msg action,is null.", ActionEvent.Warning_Message, null, true));
			return;
		}
		// 1.读取设备信息
		if (action == IProtoAction.READ_DEVICE_INFO) {
			// Short characteristic names from the device information service. readCharacteristic
			// receives all six in one call.
			List<String> readNames = new ArrayList<String>();
			readNames.add("2A24"); 	// 设备型号
			readNames.add("2A25"); 	// 设备序列号
			readNames.add("2A26");	// 固件版本号
			readNames.add("2A27");	// 硬件版本号
			readNames.add("2A28"); 	// 软件版本号
			readNames.add("2A29");	// 设备厂商
			readCharacteristic(readNames);
			// 设置设备的enable特征流程
		} else if (action == IProtoAction.ENABLE_CHARACTERISTIC) {
			// Narrows the service's enable characteristics to those that match serviceName.
			List<String> enableItems = IBGattUtils.findServiceCharacteristics(serviceName, mDeviceGattService.getEnableCharacteristics());
			enableCharacteristic(enableItems, mDeviceGattService.getEnableCharacteristics());
		} else if (action == IProtoAction.DISABLE_CHARACTERISTIC) {
			List<String> enableItems = IBGattUtils.findServiceCharacteristics(serviceName, mDeviceGattService.getEnableCharacteristics());
			disableCharacteristic(enableItems, mDeviceGattService.getEnableCharacteristics());
		} else if (action == IProtoAction.WRITE_UTC_TIME) {
			// Logged before branching, so the outcome of the time-sync check is visible even when
			// the write is skipped.
			String log = "TimeSync.State=" + isSupportCurrentTimeSync();
			printLogMessage(getGeneralLogInfo(mDeviceAddress, log, ActionEvent.Warning_Message, null, true));
			if (isSupportCurrentTimeSync()) {
				byte[] timeBytes = CurrentTime.getCurrentTime();
				UUID mServiceUuid = BlpServiceProfiles.TimeService.SERVICE;
				UUID mCharacteristicUuid = BlpServiceProfiles.TimeService.CURRENT_TIME;
				// A single write of the current-time bytes. The step only advances once
				// postCharacteristicWrite sees this write.
				writeCommandToDevice(0x00, timeBytes, mServiceUuid, mCharacteristicUuid);
			} else {
				// Without a current-time characteristic, the next step runs at once through a
				// direct recursive call.
				handleProtocolWorkingflow(getNextWorkingflow());
			}
		} else if (action == IProtoAction.WAITING_FOR_DISCONNECT) {
			// 断开连接
			cancelDeviceConnected(IBGattDisconnectState.Cancel, 0x00);
		}
		else {
			// Any step this method does not handle is logged and ends the flow without advancing.
			String msg = "failed to handle msg action,undefined=" + action;
			printLogMessage(getGeneralLogInfo(mDeviceAddress, msg, ActionEvent.Warning_Message, null, true));
		}
	}

	/**
	 * 业务命令数据在写特征到设备
	 */
	@SuppressLint("InlinedApi")
	private synchronized void writeCommandToDevice(int operation, byte[] bytesCommand, UUID mServiceUuid, UUID mCharacteristicUuid) {
		// 1.检测数据
		if (bytesCommand == null || bytesCommand.length == 0) {
			// A missing or empty payload is logged and nothing is queued. No write callback
			// follows, so the time step does not advance.
			String log = "#OnCommandWrite.Failed = No Data!";
			printLogMessage(getGeneralLogInfo(mDeviceAddress, log, ActionEvent.Warning_Message, null, true));
			return;
		}
		// WRITE_TYPE_DEFAULT asks the device to acknowledge the write.
		int writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
		// 提交发送
		addRsponsePacket(bytesCommand, mServiceUuid, mCharacteristicUuid, writeType, operation, null);
		handleNextBluetoothGattEvent();
	}

	/**
	 * 断开设备连接
	 * 
	 * @param disconnectState
	 * @param protocolState
	 */
	@SuppressLint("NewApi")
	private void cancelDeviceConnected(IBGattDisconnectState disconnectState, int protocolState) {
		// 提交连接的结果给界面发波
		callbackDevicePairedResults(protocolState);
		// 断开连接连接
		cancelDeviceConnected(disconnectState);
	}

	// //////////////////////////////Callback Result To Page
	// ///////////////////////////////////////////////////////////
	/**
	 * 回调配对的状态到界面
	 */
	private void callbackDevicePairedResults(int state) {
		// The task timeout is cancelled before the result is built and sent.
		cancelTaskTimeout();
		LSDevicePairSetting pairMsg = new LSDevicePairSetting(mDeviceAddress);
		// The protocol state passed in becomes the result object. The disconnect step passes 0x00.
		pairMsg.setObj(state);
		pairMsg.setPairCmd(LSPairCommand.PairResults);
		pairMsg.setDevice(mDeviceInfo);
		// Marks the result so that reconnection is cancelled after pairing ends.
		pairMsg.setCancelReconnect(true);
		String log = "#PairState=" + state + "; Dev=" + mDeviceAddress;
		printLogMessage(getGeneralLogInfo(mDeviceAddress, log, ActionEvent.Callback_Msg, null, true));
		// The result is delivered before the caller requests the disconnect.
		callbackDeviceData(pairMsg);
	}

	/**
	 * 更新设备的连接状态到页面
	 * 
	 * @param state
	 */
	private void updateDeviceConnectState(LSConnectState state) {
		// Only these four states are forwarded. Any other LSConnectState is dropped without a
		// callback.
		if (LSConnectState.ConnectSuccess == state || LSConnectState.Disconnect == state
				|| LSConnectState.ConnectFailure == state || LSConnectState.Connecting == state) {
			callbackConnectState(IBGattConnectState.getConnectionStatus(state.getStatus()));
		}
	}

	// //////////////////////Common Fuction//////////////////////////////////////
	/**
	 * 判断配对是否已经成功
	 * 
	 * @return
	 */
	private boolean checkRegisterState() {
		// True only when the register status equals 1. With no device info the result is false.
		if (null != mDeviceInfo) {
			return mDeviceInfo.getRegisterStatus() == 1;
		} else {
			return false;
		}
	}

	/**
	 * 判断是否支持时间同步
	 * 
	 * @return
	 */
	private boolean isSupportCurrentTimeSync() {
		boolean syncState = false;
		// A missing GATT service or write list counts as no time-sync support.
		if (null != mDeviceGattService && null != mDeviceGattService.getWriteCharacteristics()) {
			try {
				List<BluetoothGattCharacteristic> chas = mDeviceGattService.getWriteCharacteristics();
				for (BluetoothGattCharacteristic chr : chas) {
					// Support means a write characteristic has the current-time UUID. The loop
					// stops at the first match.
					if (BlpServiceProfiles.TimeService.CURRENT_TIME.equals(chr.getUuid())) {
						syncState = true;
						break;
					}
				}
			} catch (Exception e) {
				// An exception while scanning is printed and the method then returns whatever
				// syncState was at that point.
				e.printStackTrace();
			}
		}
		return syncState;
	}
}
