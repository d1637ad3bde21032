/*
 * Runs a short fixed session after a GATT connection. It reads the device information
 * characteristics, disables the characteristics found for the connected service, writes the
 * current time if the device exposes the Current Time characteristic, then reports a pair result
 * of 0 and disconnects. Steps come from a queue built on each connect, and each step starts a GATT
 * operation in runWorkflow. The matching completion callback (a finished read, a finished disable,
 * or the write callback) moves to the next step through the inherited getNextWorkingflow. The
 * current step lives in the inherited currentWorkingflow field, which the callbacks test to decide
 * whether to advance or only release the next pending GATT event.
 */
package com.calrovia.plugin.ble.device.proto.bpm;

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
import com.calrovia.plugin.ble.device.logic.push.DeviceContext;
import com.calrovia.plugin.ble.device.proto.BaseDeviceProtocol;
import com.calrovia.plugin.ble.device.proto.DeviceOperationState;
import com.calrovia.plugin.ble.device.proto.GattUuids;
import com.calrovia.plugin.ble.device.proto.ProtoMessage;
import com.calrovia.plugin.ble.device.proto.TimeUuids;
import com.calrovia.plugin.ble.link.gatt.GattOperationType;
import com.calrovia.plugin.ble.link.gatt.ConnectState;
import com.calrovia.plugin.ble.link.gatt.DisconnectReason;
import com.calrovia.plugin.ble.link.gatt.GattConnectionWorker;
import com.calrovia.plugin.ble.link.gatt.GattOperation;
import com.calrovia.plugin.ble.link.gatt.GattPacket;
import com.calrovia.plugin.ble.link.gatt.GattService;
import com.calrovia.plugin.ble.link.gatt.GattStateCallback;
import com.calrovia.plugin.ble.link.gatt.IBGattUtils;
import com.calrovia.plugin.ble.link.event.LogType;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

public class TimeSyncProtocol extends BaseDeviceProtocol {

	/**
	 * Short form of the connected service UUID from IBGattUtils.getLogogram, reset on each
	 * connect; it selects which characteristics the enable and disable steps act on.
	 */
	private String logogram;

	public TimeSyncProtocol(String deviceMac) {
		super(deviceMac);
	}

	@Override
	public void init(Context context, Handler handler, GattStateCallback stateCallback) {
		super.init(context, handler, stateCallback);

	}

	/**
	 * Device info must be taken from the connect parameters, and the queue rebuilt, before the
	 * first step runs, since the read step and later the pair result use them. Connect parameters
	 * are cast to LSDeviceInfo, and any held serial number is cleared before the information
	 * characteristics are read again. The first queued step, READ_DEVICE_INFO, is removed and run
	 * at once.
	 */
	@Override
	public void onConnected(GattConnectionWorker worker, GattService mDeviceGattService, final int channelId) {
		super.onConnected(worker, mDeviceGattService, channelId);
		notifyConnectState(LSConnectState.ConnectSuccess);
		logogram = IBGattUtils.getLogogram(mDeviceGattService.getServiceUuid());
		mDeviceInfo = (LSDeviceInfo) worker.getConnectParams();
		isSetNotifyDone = false;
		mDeviceInfo.setDeviceSn(null);
		currentProtocolMessageQueue = buildWorkflowQueue();
		currentProtocolMessage = currentProtocolMessageQueue.remove();
		currentWorkingflow = currentProtocolMessage.getAction();
		runWorkflow(currentWorkingflow);

	}

	@Override
	public void onDisconnect(DisconnectReason reason) {
		super.onDisconnect(reason);

	}

	@Override
	public void onCancel(int messageID) {

		super.onCancel(messageID);
	}

	/**
	 * Allows a reconnect for every attempt count.
	 */
	@Override
	protected boolean getReconnectPermission(int reconnectCount) {
		return true;
	}

	/**
	 * Pair settings pushed to this device are not acted on; each is only logged as a warning with
	 * its command, object and current step.
	 */
	@Override
	protected void postPushMessage(DeviceContext item) {

		if (item == null || item.getPairSetting() == null)
			return;

		LSDevicePairSetting setting = item.getPairSetting();
		LSPairCommand cmd = setting.getPairCmd();
		Object obj = setting.getObj();
		String info = "#OnPairingMsgFailed.Undefined=" + obj + "; cmd=" + cmd + "; step=" + currentWorkingflow;
		printLogMessage(getGeneralLogInfo(mDeviceAddress, info, LogType.Warning_Message, null, true));
	}

	@Override
	protected void postGattOperationTimeout(GattOperationType operation, GattOperation event) {

	}

	@Override
	protected void postHandleMessage(Message msg) {

	}

	/**
	 * Advances the workflow only at step boundaries. A finished read while in READ_DEVICE_INFO
	 * ends that step, other reads only release the next queued GATT event, and a finished disable
	 * always advances. Other operation types are ignored here.
	 */
	@Override
	protected void postCharacteristicActionStateChange(GattOperationType operation, UUID serviceUuid, UUID characteristicUuid) {
		if (GattOperationType.ReadDone == operation) {
			if (DeviceOperationState.READ_DEVICE_INFO == currentWorkingflow) {
				runWorkflow(getNextWorkingflow());
			} else {
				handleNextBluetoothGattEvent();
			}

		} else if (GattOperationType.DisableDone == operation) {
			runWorkflow(getNextWorkingflow());
		}
	}

	@Override
	protected void postCharacteristicChange(UUID serviceUuid, UUID characteristicUuid, byte[] data) {

	}

	/**
	 * Only reads from the Device Information service are parsed into device info. Every read then
	 * releases the next queued GATT event, so the six reads run one after another.
	 */
	@Override
	protected void postCharacteristicRead(UUID serviceUuid, UUID characteristicUuid, byte[] data) {

		if (GattUuids.DEVICEINFO_SERVICE_UUID.equals(serviceUuid)) {
			parseCharacteristicReadResults(serviceUuid, characteristicUuid, data);
		}
		handleNextBluetoothGattEvent();
	}

	/**
	 * A completed write during WRITE_UTC_TIME advances the workflow after 500 ms on the worker
	 * handler; any other write only releases the next queued GATT event.
	 */
	@Override
	protected void postCharacteristicWrite(UUID serviceUuid, UUID characteristicUuid, byte[] data, GattPacket packet) {
		if (currentWorkingflow == DeviceOperationState.WRITE_UTC_TIME) {
			mWorkerHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					runWorkflow(getNextWorkingflow());
				}
			}, 500);
		} else {
			handleNextBluetoothGattEvent();
		}

	}

	@Override
	protected void postMtuChanged(BluetoothGatt gatt, int mtu, int status) {

	}

	/**
	 * Permits printing file data for every characteristic and length.
	 */
	@Override
	protected boolean checkFileDataPrintPermission(UUID characteristicUuid, int length, byte[] value) {
		return true;
	}

	@Override
	protected String getWriteCharacteristicStatus() {
		return null;
	}

	@Override
	protected void syncNextFile(String serviceid) {

	}

	/**
	 * Fixed order: read info, disable characteristics, write time, then wait for disconnect. A
	 * fresh queue is built on each connect, so a reconnect starts again at the first step.
	 */
	private Queue<ProtoMessage> buildWorkflowQueue() {
		Queue<ProtoMessage> mQueue = new LinkedList<ProtoMessage>();
		ProtoMessage mReadDeviceInfo = new ProtoMessage(DeviceOperationState.READ_DEVICE_INFO);
		ProtoMessage mDisableCharater = new ProtoMessage(DeviceOperationState.DISABLE_CHARACTERISTIC);
		ProtoMessage mWriteExpire = new ProtoMessage(DeviceOperationState.WRITE_UTC_TIME);
		ProtoMessage mWaitingDisconnect = new ProtoMessage(DeviceOperationState.WAITING_FOR_DISCONNECT);

		mQueue.add(mReadDeviceInfo);
		mQueue.add(mDisableCharater);
		mQueue.add(mWriteExpire);

		mQueue.add(mWaitingDisconnect);
		return mQueue;
	}

	/**
	 * Starts the GATT work for one step; completion arrives later through the post callbacks,
	 * which call back in with the next step. A null or unhandled step is only logged, leaving the
	 * workflow where it is.
	 */
	private void runWorkflow(DeviceOperationState state) {

		if (state == null) {
			printLogMessage(getGeneralLogInfo(mDeviceAddress, "failed to handle msg action,is null.", LogType.Warning_Message, null, true));
		} else if (state == DeviceOperationState.READ_DEVICE_INFO) {
			// These are the standard Device Information characteristic short UUIDs, model number
			// through manufacturer name; reading them fills mDeviceInfo through
			// postCharacteristicRead.
			List<String> mCharacteristics = new ArrayList<String>();
			mCharacteristics.add("2A24");
			mCharacteristics.add("2A25");
			mCharacteristics.add("2A26");
			mCharacteristics.add("2A27");
			mCharacteristics.add("2A28");
			mCharacteristics.add("2A29");
			readCharacteristic(mCharacteristics);
		} else if (state == DeviceOperationState.ENABLE_CHARACTERISTIC) {
			List<String> enableList = IBGattUtils.findServiceCharacteristics(logogram, mDeviceGattService.getServices());
			enableCharacteristic(enableList, mDeviceGattService.getServices());
		} else if (state == DeviceOperationState.DISABLE_CHARACTERISTIC) {
			List<String> disableList = IBGattUtils.findServiceCharacteristics(logogram, mDeviceGattService.getServices());
			disableCharacteristic(disableList, mDeviceGattService.getServices());
		} else if (state == DeviceOperationState.WRITE_UTC_TIME) {

			String info = "TimeSync.State=" + isCurrentTimeSupported();
			printLogMessage(getGeneralLogInfo(mDeviceAddress, info, LogType.Warning_Message, null, true));
			// Without the time characteristic, the step is skipped by recursing straight into the
			// next step, which reaches WAITING_FOR_DISCONNECT with no write.
			if (isCurrentTimeSupported()) {
				byte[] results = CurrentTime.getCurrentTime();
				handleCommandResponse(0, results, TimeUuids.SERVICE, TimeUuids.CURRENT_TIME);
			} else {
				runWorkflow(getNextWorkingflow());
			}

		} else if (state == DeviceOperationState.WAITING_FOR_DISCONNECT) {
			// Final step: report pair result 0 and drop the connection with the Cancel reason.
			cancelWithPairResult(DisconnectReason.Cancel, 0x00);
		} else {
			printLogMessage(getGeneralLogInfo(mDeviceAddress, "failed to handle msg action,undefined=" + state, LogType.Warning_Message, null, true));
		}

	}

	/**
	 * Queues one write of data to the given characteristic with the default write type and command
	 * id, then starts the queue; its completion returns through postCharacteristicWrite. Null or
	 * empty data is only logged and nothing is written.
	 */
	@SuppressLint("InlinedApi")
	private synchronized void handleCommandResponse(int mCommand, byte[] data, UUID serviceUUID, UUID characteristicUUID) {

		if (data == null || data.length == 0) {
			printLogMessage(getGeneralLogInfo(mDeviceAddress, "#OnCommandWrite.Failed = No Data!", LogType.Warning_Message, null, true));
			return;
		}

		addRsponsePacket(data, serviceUUID, characteristicUUID, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, mCommand, null);
		handleNextBluetoothGattEvent();

	}

	/**
	 * The result is reported before the disconnect is requested.
	 */
	@SuppressLint("NewApi")
	private void cancelWithPairResult(DisconnectReason reason, int result) {
		callbackPairResult(result);
		cancelDeviceConnected(reason);
	}

	/**
	 * Stops the task timeout first, then sends a PairResults setting carrying the result and
	 * device info, with reconnect cancelled.
	 */
	private void callbackPairResult(int result) {
		cancelTaskTimeout();
		LSDevicePairSetting setting = new LSDevicePairSetting(mDeviceAddress);
		setting.setObj(result);
		setting.setPairCmd(LSPairCommand.PairResults);
		setting.setDevice(mDeviceInfo);
		setting.setCancelReconnect(true);
		String info = "#PairState=" + result + "; Dev=" + this.mDeviceAddress;
		printLogMessage(getGeneralLogInfo(mDeviceAddress, info, LogType.Callback_Msg, null, true));
		callbackDeviceData(setting);
	}

	/**
	 * Each of the four listed states is converted to ConnectState by its status value; any other
	 * state is not reported.
	 */
	private void notifyConnectState(LSConnectState state) {
		if (LSConnectState.ConnectSuccess == state) {
			callbackConnectState(ConnectState.fromValue(state.getStatus()));
		} else if (LSConnectState.Disconnect == state) {
			callbackConnectState(ConnectState.fromValue(state.getStatus()));
		} else if (LSConnectState.ConnectFailure == state) {
			callbackConnectState(ConnectState.fromValue(state.getStatus()));
		} else if (LSConnectState.Connecting == state) {
			callbackConnectState(ConnectState.fromValue(state.getStatus()));
		}
	}

	/**
	 * Scans the connected service's characteristics for the Current Time UUID. Returns false when
	 * the service or its list is null, or when iteration throws before a match.
	 */
	private boolean isCurrentTimeSupported() {

		boolean isSupported = false;

		if (mDeviceGattService == null || mDeviceGattService.getCharacteristics() == null)
			return isSupported;

		try {
			for (BluetoothGattCharacteristic bgc : mDeviceGattService.getCharacteristics()) {

				if (TimeUuids.CURRENT_TIME.equals(bgc.getUuid())) {
					isSupported = true;
					break;
				}

			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return isSupported;
	}

}
