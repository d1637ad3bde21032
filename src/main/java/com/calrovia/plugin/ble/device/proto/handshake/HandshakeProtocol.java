/*
 * Drives a fixed per-connection handshake with a BLE device: on connect it builds a queue of steps
 * (read device info, disable then enable the data characteristics, wait for a 4-byte random
 * number, write an XOR result, write UTC time, write a disconnect command, then cancel the
 * connection) and runs the first one. There is no loop; each GATT callback (read done, disable or
 * enable done, write done, or a notification) checks currentWorkingflow and calls executeWorkflow
 * with the following step. Other notifications are parsed into scale, blood-pressure or step data
 * for callbackDeviceData, and disconnectTask is shared by the write and notification paths to
 * postpone the disconnect.
 */
package com.calrovia.plugin.ble.device.proto.handshake;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.calrovia.plugin.ble.data.LSConnectState;
import com.calrovia.plugin.ble.data.LSDeviceInfo;
import com.calrovia.plugin.ble.data.LSDevicePairSetting;
import com.calrovia.plugin.ble.data.LSPairCommand;
import com.calrovia.plugin.ble.data.LSUserInfo;
import com.calrovia.plugin.ble.data.bpm.LSBloodPressure;
import com.calrovia.plugin.ble.data.scale.LSScaleWeight;
import com.calrovia.plugin.ble.data.tracker.ATStepSummary;
import com.calrovia.plugin.ble.device.logic.push.DeviceContext;
import com.calrovia.plugin.ble.device.proto.BaseDeviceProtocol;
import com.calrovia.plugin.ble.device.proto.DeviceOperationState;
import com.calrovia.plugin.ble.device.proto.GattUuids;
import com.calrovia.plugin.ble.device.proto.ProtoMessage;
import com.calrovia.plugin.ble.link.event.LogType;
import com.calrovia.plugin.ble.link.gatt.CharacteristicActionState;
import com.calrovia.plugin.ble.link.gatt.ConnectState;
import com.calrovia.plugin.ble.link.gatt.DisconnectReason;
import com.calrovia.plugin.ble.link.gatt.GattConnectionWorker;
import com.calrovia.plugin.ble.link.gatt.GattOperation;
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

public class HandshakeProtocol extends BaseDeviceProtocol {

	/**
	 * Four bytes copied from a notification whose first byte is 0xA1; it is cleared on connect and
	 * before enabling characteristics, and is later combined with the device password by
	 * PacketCodec.buildXorResult.
	 */
	private byte[] randomNumber;
	/**
	 * Derived from the service UUID in onConnected; it selects which characteristics of the data
	 * service are disabled and enabled.
	 */
	private String logogram;
	private LSUserInfo scaleUserInfo;
	/**
	 * Kept between notifications, so a measurement held back for its append packet can be merged
	 * when that packet arrives.
	 */
	private LSScaleWeight scaleWeight;
	/**
	 * A single shared instance, so removeCallbacks cancels any pending delayed post before a new
	 * one is made.
	 */
	private Runnable disconnectTask = new DisconnectTask(this);

	public HandshakeProtocol(String broadcastId) {
		super(broadcastId);
	}

	@Override
	public void init(Context context, Handler logHandler, GattStateCallback stateCallback) {
		super.init(context, logHandler, stateCallback);
	}

	@Override
	public void onConnected(final GattConnectionWorker connectWorker, GattService gattService, final int status) {
		super.onConnected(connectWorker, gattService, status);

		notifyConnectState(LSConnectState.ConnectSuccess);

		logogram = IBGattUtils.getLogogram(gattService.getServiceUuid());
		mDeviceInfo = (LSDeviceInfo) connectWorker.getConnectParams();
		isSetNotifyDone = false;
		// Clearing randomNumber here keeps a value received on an earlier link from being used as
		// the XOR input on this one.
		randomNumber = null;
		scaleUserInfo = toScaleUserInfo(mDeviceInfo.getUserInfo());
		mDeviceInfo.setDeviceSn(null);

		// 连接上后，取消断开
		mWorkerHandler.removeCallbacks(disconnectTask);

		// 设置操作流程
		currentProtocolMessageQueue = createWorkflowQueue();
		// remove() takes the head of the queue, READ_DEVICE_INFO; every later step is reached
		// through getNextWorkingflow from the callbacks below.
		currentProtocolMessage = currentProtocolMessageQueue.remove();
		currentWorkingflow = currentProtocolMessage.getAction();

		// 运行Workflow
		executeWorkflow(currentWorkingflow);
	}

	@Override
	public void onDisconnect(DisconnectReason reason) {
		super.onDisconnect(reason);
		// Cancels a pending delayed disconnect so it does not run after the link is gone.
		mWorkerHandler.removeCallbacks(disconnectTask);
	}

	@Override
	public void onCancel(int status) {
		super.onCancel(status);
	}

	@Override
	protected boolean getReconnectPermission(int status) {
		// Reconnecting is allowed whatever the status.
		return true;
	}

	@Override
	protected void postPushMessage(DeviceContext context) {
		if (context == null || context.getPairSetting() == null) {
			return;
		}

		// No pair command is acted on here; each one is only logged together with the current
		// workflow step.
		LSDevicePairSetting pairSetting = context.getPairSetting();
		LSPairCommand cmd = pairSetting.getPairCmd();
		Object obj = pairSetting.getObj();
		String msg = "#PairCmd.Undefined=" + cmd + "; obj=" + obj + "; Step=" + currentWorkingflow;
		printLogMessage(super.getGeneralLogInfo(mDeviceAddress, msg, LogType.Warning_Message, null, true));
	}

	@Override
	protected void postGattOperationTimeout(CharacteristicActionState action, GattOperation bluetoothGattOperation) {

	}

	@Override
	protected void postHandleMessage(Message msg) {
	}

	@Override
	protected boolean checkFileDataPrintPermission(UUID characteristicUUID, int packetLength, byte[] packetData) {
		return true;
	}

	@Override
	protected String getWriteCharacteristicStatus() {
		return null;
	}

	@Override
	protected void postCharacteristicActionStateChange(CharacteristicActionState action, UUID serviceUUID, UUID characteristicUUID) {
		// During READ_DEVICE_INFO a ReadDone advances the workflow; any other ReadDone just starts
		// the next queued GATT operation.
		if (CharacteristicActionState.ReadDone == action) {
			if (DeviceOperationState.READ_DEVICE_INFO == currentWorkingflow) {
				executeWorkflow(getNextWorkingflow());
				return;
			}
			handleNextBluetoothGattEvent();
			return;
		} else if (CharacteristicActionState.DisableDone == action) {
			executeWorkflow(getNextWorkingflow());
			return;
		} else if (CharacteristicActionState.EnableDone == action) {
			// After ENABLE_CHARACTERISTIC the step moves on (to RECEIVE_RANDOM_NUMBER in the
			// queue) without running it; it runs here only if the 0xA1 packet already arrived,
			// otherwise storeRandomNumber advances when it does.
			isSetNotifyDone = true;
			if (currentWorkingflow == DeviceOperationState.ENABLE_CHARACTERISTIC) {
				currentWorkingflow = getNextWorkingflow();
			}
			if (currentWorkingflow == DeviceOperationState.RECEIVE_RANDOM_NUMBER && randomNumber != null && randomNumber.length > 0) {
				executeWorkflow(currentWorkingflow);
			}
		}
	}

	@Override
	protected void postCharacteristicRead(UUID serviceUUID, UUID characteristicUUID, byte[] data) {
		// Only reads from the device information service are parsed, but the next GATT event is
		// handled either way.
		if (GattUuids.DEVICEINFO_SERVICE_UUID.equals(serviceUUID)) {
			parseCharacteristicReadResults(serviceUUID, characteristicUUID, data);
		}
		this.handleNextBluetoothGattEvent();
	}

	@Override
	protected void postCharacteristicWrite(UUID serviceUUID, UUID characteristicUUID, byte[] packetData,
			GattPacket packet) {
		this.handleWriteDone();
	}

	@Override
	protected void postCharacteristicChange(UUID serviceUUID, UUID characteristicUUID, byte[] data) {
		// The first byte selects the handler: 0xA1 carries the random number, 0xC0 is parsed by
		// PacketCodec as device data, and anything else is a measurement.
		if (data[0] == (byte) 0xA1) {
			storeRandomNumber(data);
		} else if (data[0] == (byte) 0xC0) {
			callbackDeviceData(PacketCodec.parseDeviceData(data));
		} else {
			// With delayed disconnect, each measurement notification restarts the 3000 ms timer,
			// so the disconnect waits until notifications stop for three seconds.
			if (mDeviceInfo.isDelayDisconnect()) {
				mWorkerHandler.removeCallbacks(disconnectTask);
				mWorkerHandler.postDelayed(disconnectTask, 3000);
			}
			parseNotifyData(serviceUUID, characteristicUUID, data);
		}
	}

	@Override
	protected void syncNextFile(String filePacket) {
	}

	@Override
	protected void postMtuChanged(BluetoothGatt gatt, int mtu, int status) {
	}

	private Queue<ProtoMessage> createWorkflowQueue() {
		// The queue is FIFO, so steps run in insertion order: the channel is disabled before it is
		// enabled, and the random number must arrive before the XOR result is written.
		Queue<ProtoMessage> queue = new LinkedList<ProtoMessage>();
		/*
		 * 1. 读取设备信息
		 * 2.关闭通道
		 * 3.打开通道
		 * 4.接受随机数
		 * 5.发送异或结果
		 * 6.发送时间信息
		 * 7.发送断开命令
		 * 8.断开连接
		 */
		ProtoMessage readDeviceInfoMsg = new ProtoMessage(DeviceOperationState.READ_DEVICE_INFO);
		ProtoMessage disableChannelMsg = new ProtoMessage(DeviceOperationState.DISABLE_CHARACTERISTIC);
		ProtoMessage enableChannelMsg = new ProtoMessage(DeviceOperationState.ENABLE_CHARACTERISTIC);
		ProtoMessage receiveRandomMsg = new ProtoMessage(DeviceOperationState.RECEIVE_RANDOM_NUMBER);
		ProtoMessage sendXorMsg = new ProtoMessage(DeviceOperationState.WRITE_XOR_RESULTS);
		ProtoMessage sendTimeMsg = new ProtoMessage(DeviceOperationState.WRITE_UTC_TIME);
		ProtoMessage disconnectMsg = new ProtoMessage(DeviceOperationState.WRITE_DISCONNECT);
		ProtoMessage waitDisconnectMsg = new ProtoMessage(DeviceOperationState.WAITING_FOR_DISCONNECT);
		queue.add(readDeviceInfoMsg);
		queue.add(disableChannelMsg);
		queue.add(enableChannelMsg);
		queue.add(receiveRandomMsg);
		queue.add(sendXorMsg);
		queue.add(sendTimeMsg);
		queue.add(disconnectMsg);
		queue.add(waitDisconnectMsg);
		return queue;
	}

	void executeWorkflow(DeviceOperationState action) {
		if (action == null) {
			printLogMessage(super.getGeneralLogInfo(mDeviceAddress, "failed to handle msg action,is null.", LogType.Warning_Message, null, true));
			return;
		}
		if (action == DeviceOperationState.READ_DEVICE_INFO) {
			// All six characteristics are read in one request; completion comes back as ReadDone
			// in postCharacteristicActionStateChange.
			List<String> infoUuid = new ArrayList<String>();
			infoUuid.add("2A24");
			infoUuid.add("2A25");
			infoUuid.add("2A26");
			infoUuid.add("2A27");
			infoUuid.add("2A28");
			infoUuid.add("2A29");
			readCharacteristic(infoUuid);
		} else if (action == DeviceOperationState.ENABLE_CHARACTERISTIC) {
			// Clearing here means the EnableDone check only sees a random number that arrived
			// after this enable was started.
			randomNumber = null;
			enableCharacteristic(IBGattUtils.findServiceCharacteristics(logogram, mDeviceGattService.getDataService()),
					mDeviceGattService.getDataService());
		} else if (action == DeviceOperationState.DISABLE_CHARACTERISTIC) {
			disableCharacteristic(IBGattUtils.findServiceCharacteristics(logogram, mDeviceGattService.getDataService()),
					mDeviceGattService.getDataService());
		} else if (action == DeviceOperationState.RECEIVE_RANDOM_NUMBER) {
			// This step only runs once the random number is stored, so executing it just moves on
			// to WRITE_XOR_RESULTS.
			executeWorkflow(getNextWorkingflow());
		} else if (action == DeviceOperationState.WRITE_XOR_RESULTS) {
			byte[] bytes = PacketCodec.buildXorResult(mDeviceInfo.getPassword(), randomNumber);
			sendResponsePacket(bytes);
		} else if (action == DeviceOperationState.WRITE_UTC_TIME) {
			byte[] bytes = PacketCodec.buildUtcTimePacket();
			sendResponsePacket(bytes);
		} else if (action == DeviceOperationState.WRITE_DISCONNECT) {
			byte[] bytes = PacketCodec.buildDisconnectPacket();
			sendResponsePacket(bytes);
		} else if (action == DeviceOperationState.WAITING_FOR_DISCONNECT) {
			// Last step: cancels the connection; the status argument is ignored by
			// disconnectWithReason.
			disconnectWithReason(DisconnectReason.Cancel, 0);
		} else {
			// An unknown step sends nothing, so no callback follows and the workflow stops here.
			printLogMessage(super.getGeneralLogInfo(mDeviceAddress, "failed to handle msg action,undefined=" + action,
					LogType.Warning_Message, null, true));
			return;
		}
	}

	@SuppressLint("InlinedApi")
	private synchronized void sendResponsePacket(byte[] packetData) {
		// Nothing is queued for empty data, so no write completes, handleWriteDone is never called
		// and the workflow does not advance.
		if (null == packetData || packetData.length == 0) {
			printLogMessage(super.getGeneralLogInfo(mDeviceAddress, "#Write.Failed = No Data!", LogType.Warning_Message, null, true));
			return;
		}
		UUID service = mDeviceGattService.getServiceUuid();
		UUID characteristic = GattUuids.CHARACTERISTIC_UUID_COMMON_WRITE;
		// The packet goes to the common write characteristic of the connected service;
		// handleNextBluetoothGattEvent then starts sending queued operations.
		addRsponsePacket(packetData, service, characteristic, 2, 0, null);
		handleNextBluetoothGattEvent();
	}

	@SuppressLint("NewApi")
	private void disconnectWithReason(DisconnectReason reason, int status) {
		cancelDeviceConnected(reason);
	}

	private void notifyConnectState(LSConnectState connectState) {
		LSConnectState newState = connectState;
		// Only these four states are forwarded, converted to ConnectState through their status
		// value; any other state is dropped.
		if (LSConnectState.ConnectSuccess == newState || LSConnectState.Disconnect == newState
				|| LSConnectState.ConnectFailure == newState || LSConnectState.Connecting == newState) {
			callbackConnectState(ConnectState.fromValue(newState.getStatus()));
		}
	}

	private void storeRandomNumber(byte[] data) {
		// 存储随机数
		randomNumber = new byte[4];
		// Bytes 1 to 4 follow the 0xA1 marker, so the packet needs at least five bytes; for A1 11
		// 22 33 44 the stored number is 11 22 33 44.
		randomNumber[0] = data[1];
		randomNumber[1] = data[2];
		randomNumber[2] = data[3];
		randomNumber[3] = data[4];

		// 处理随机数后，执行下一步
		if (currentWorkingflow == DeviceOperationState.RECEIVE_RANDOM_NUMBER) {
			executeWorkflow(getNextWorkingflow());
		}
	}

	private void handleWriteDone() {
		// XOR write done sends the UTC time; UTC write done sends the disconnect command now, or
		// through disconnectTask after 3000 ms when delayed disconnect is set.
		if (currentWorkingflow == DeviceOperationState.WRITE_XOR_RESULTS) {
			executeWorkflow(getNextWorkingflow());
		} else if (currentWorkingflow == DeviceOperationState.WRITE_UTC_TIME) {
			printLogMessage(super.getGeneralLogInfo(mDeviceAddress, "#NextCmd.Disconnect,isDelayed=" + mDeviceInfo.isDelayDisconnect(),
					LogType.Warning_Message, null, true));

			if (mDeviceInfo.isDelayDisconnect()) {
				mWorkerHandler.removeCallbacks(disconnectTask);
				mWorkerHandler.postDelayed(disconnectTask, 3000);
			} else {
				executeWorkflow(getNextWorkingflow());
			}
		} else if (currentWorkingflow == DeviceOperationState.WRITE_DISCONNECT) {
			// Only records the waiting step; disconnectWithReason is not called from here.
			currentWorkingflow = getNextWorkingflow();
		} else {
			// Any other write completion simply advances the workflow.
			executeWorkflow(getNextWorkingflow());
		}
	}

	private void parseNotifyData(UUID serviceUUID, UUID characteristicUUID, byte[] data) {
		if (GattUuids.CHARACTERISTIC_UUID_A3_SCALE_MEASUREMENT.equals(characteristicUUID)) {
			scaleWeight = PacketCodec.parseScaleWeight(data);
			if (scaleWeight != null) {
				scaleWeight.setBroadcastId(this.mDeviceInfo.getBroadcastID());
				printLogMessage(super.getGeneralLogInfo(mDeviceAddress, "#WeightData,Append=" + scaleWeight.isHasExtraData() + ";Imp="
						+ scaleWeight.getImpedance(), LogType.Data_Parse, null, true));

				// A reading with impedance above 0 and extra data waits in scaleWeight for its
				// append packet; any other reading is delivered at once.
				if (!(scaleWeight.getImpedance() > 0.0 && scaleWeight.isHasExtraData())) {
					scaleWeight.setSrcData(data);
					callbackDeviceData(scaleWeight);
				}
			}

		} else if (GattUuids.CHARACTERISTIC_UUID_A3_SCALE_APPEND_MEASUREMENT.equals(characteristicUUID)) {
			printLogMessage(super.getGeneralLogInfo(mDeviceAddress, "#WeightData,Append=" + scaleWeight.isHasExtraData(),
					LogType.Data_Parse, null, true));

			// Merges the append packet into the held reading, using the user info converted in
			// onConnected.
			scaleWeight = PacketCodec.appendScaleData(scaleWeight, data, scaleUserInfo);
			// The merged reading is dropped and logged as a repeat unless it has extra data and a
			// body fat ratio above 0.
			if (!scaleWeight.isHasExtraData() || !(scaleWeight.getFatData().getBodyFatRatio() > 0.0f)) {
				printLogMessage(super.getGeneralLogInfo(mDeviceAddress, "#WeightData.Repeat=" + scaleWeight.getWeight() + "; Utc=" + scaleWeight.getUtc(),
						LogType.Data_Parse, null, true));
				return;
			}

			scaleWeight.setSrcData(data);
			callbackDeviceData(scaleWeight);

		} else if (GattUuids.CHARACTERISTIC_UUID_A3_BPM_MEASUREMENT.equals(characteristicUUID)) {
			LSBloodPressure ld = PacketCodec.parseBloodPressure(data);
			ld.setBroadcastId(this.mDeviceInfo.getBroadcastID());
			ld.setSrcData(data);
			callbackDeviceData(ld);

		} else if (GattUuids.CHARACTERISTIC_UUID_A2_PEDOMETER_MEASUREMENT.equals(characteristicUUID)
				|| GattUuids.SERVICE_UUID_A2_PEDOMETER.equals(serviceUUID)) {
			ATStepSummary _s = PacketCodec.parseStepSummary(data);
			_s.setBroadcastId(this.mDeviceInfo.getBroadcastID());
			_s.setSrcData(data);
			callbackDeviceData(_s);
		} else {
			// Unrecognised notifications are logged as hex and not delivered.
			printLogMessage(super.getGeneralLogInfo(mDeviceAddress, "#Data.Undefined=" + ByteUtils.toHexString(data), LogType.Data_Parse, null, true));
		}
	}
}
