/*
 * Runs a pairing handshake with a BLE device as a queue of steps that is rebuilt on each
 * connection. The steps are: read the standard Device Information characteristics, disable and
 * then re-enable notifications, take a 4-byte password and later a 4-byte random number from
 * device notifications, write a time-based broadcast ID, the XOR result and the UTC time, send a
 * disconnect command, and wait for the link to drop. Progress is driven by events. Base-class GATT
 * callbacks (read done, notify enable or disable done, write done, incoming notification) call
 * handleWorkingflow with the current step or the step from getNextWorkingflow. The password and
 * random number can arrive before or after their step is reached, so fields buffer them and flags
 * decide which event advances the flow.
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
import com.calrovia.plugin.ble.device.logic.LSScanController;
import com.calrovia.plugin.ble.device.logic.push.DeviceContext;
import com.calrovia.plugin.ble.device.proto.BaseDeviceProtocol;
import com.calrovia.plugin.ble.device.proto.DeviceOperationState;
import com.calrovia.plugin.ble.device.proto.GattUuids;
import com.calrovia.plugin.ble.device.proto.ProtoMessage;
import com.calrovia.plugin.ble.link.event.LogType;
import com.calrovia.plugin.ble.link.gatt.ConnectState;
import com.calrovia.plugin.ble.link.gatt.DisconnectReason;
import com.calrovia.plugin.ble.link.gatt.GattConnectionWorker;
import com.calrovia.plugin.ble.link.gatt.GattOperation;
import com.calrovia.plugin.ble.link.gatt.GattActionState;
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
 * 配对绑定协议
 */
public class PairingProtocol extends BaseDeviceProtocol 
{
	/**
	 * Short service key taken from the connected service UUID, used to look up the characteristics
	 * whose notifications are disabled and enabled.
	 */
	private String logogram;
	/**
	 * Four payload bytes from the last packet with header 0xA0. It is null until that packet
	 * arrives and is cleared on connect and again when notifications are enabled.
	 */
	private byte[] passwordData;
	/**
	 * Four payload bytes from the last packet with header 0xA1, used with the password to build
	 * the XOR command.
	 */
	private byte[] randomNumber;
	/**
	 * The flag below and this one gate the WRITE_BROADCAST_ID step, which advances only once both
	 * its write has completed and the random number has arrived, in either order.
	 */
	private boolean randomNumberReceived;
	private boolean broadcastIdWritten;
	
	/**
	 * Timeouts need no extra handling for pairing, so this is a no-op.
	 */
	@Override
	protected void postGattOperationTimeout(GattActionState taskAction, GattOperation currentTask) 
	{
	}
	
	/**
	 * 文件数据是否需要打印的接口
	 */
	@Override
	protected boolean checkFileDataPrintPermission(UUID serviceUUID, int notifyLenght, byte[] data) 
	{
		// Every notified payload may be printed, whatever its service or length.
		return true;
	}
	
	/**
	 * Pairing does not react to MTU changes or file sync, so these hooks do nothing.
	 */
	@Override
	protected void postMtuChanged(BluetoothGatt gatt, int mtu, int status) {}
	
	@Override
	protected void syncNextFile(String nextFileName) { }
	
	
	/**
	 * 构造协议类对象；
	 * @param deviceAddress
	 */
	public PairingProtocol(String deviceAddress)
	{
		// The address is kept by the base class as mDeviceAddress. It is used for logging, for
		// pair results and for clearing the scanner cache.
		super(deviceAddress);
	}
	
	@Override
	public void init(Context context,Handler handler,GattStateCallback callback) 
	{
		super.init(context, handler, callback);
	}
	
	@Override
	public void onConnected(GattConnectionWorker gattConnectionWorker,GattService gattService, int status) 
	{
		// All per-pairing state is reset here, because reconnects are always permitted and the
		// same object can see several connections. Stale password, random number or flags would
		// otherwise skip steps.
		super.onConnected(gattConnectionWorker, gattService, status);
		notifyConnectState(LSConnectState.ConnectSuccess);
		logogram = IBGattUtils.getLogogram(gattService.getServiceUuid());
		mDeviceInfo = (LSDeviceInfo)gattConnectionWorker.getDeviceInfo();
		isSetNotifyDone = false; // 初始化成功·连接成功，重置状态值
		passwordData = null;
		randomNumber = null;
		randomNumberReceived = false;
		broadcastIdWritten = false;
		mDeviceInfo.setDeviceSn(null);
		// A fresh queue is built, and its first entry (READ_DEVICE_INFO) is taken off and started
		// at once. Later steps come from getNextWorkingflow.
		currentProtocolMessageQueue = createWorkflowQueue();
		currentProtocolMessage = currentProtocolMessageQueue.remove();
		currentWorkingflow  = currentProtocolMessage.getWorkingflow();
		handleWorkingflow(currentWorkingflow);
	}
	
	@Override
	public void onDisconnect(DisconnectReason disconnectReason) 
	{
		super.onDisconnect(disconnectReason);
		if (currentWorkingflow != null)
		{ 
			// Only a disconnect during the final waiting step counts as a successful pairing.
			// Clearing the step afterwards stops a later disconnect from reporting the result a
			// second time.
			if (currentWorkingflow == DeviceOperationState.WAITING_FOR_DISCONNECT)
			{ 
				LSScanController.getInstance().removeScanCaching(mDeviceAddress); // 配对完成·Disconnect，需移除缓存
				currentWorkingflow = null;
				notifyPairResult(0);
			}
		}
	}
	
	@Override
	public void onCancel(int adapterState) 
	{
		super.onCancel(adapterState);
	}
	
	@Override
	protected boolean getReconnectPermission(int state) { return true; }
	
	
	/**
	 * Only Device Information values are parsed. handleNextBluetoothGattEvent is then called for
	 * every read so the remaining queued reads go on.
	 */
	@Override
	protected void postCharacteristicRead(UUID serviceUUID,UUID characteristicUUID,byte[] valuesBytes) 
	{
		if (GattUuids.DEVICEINFO_SERVICE_UUID.equals(serviceUUID))
		{
			parseCharacteristicReadResults(serviceUUID, characteristicUUID, valuesBytes);
		}
		handleNextBluetoothGattEvent();
	}

	@Override
	protected void postCharacteristicWrite(UUID serviceUUID, UUID characteristicUUID, byte[] lastWriteValue, GattPacket gattTask) 
	{
		String logMessage = "postCharacteristicWrite >> " + currentWorkingflow
				+ "; index="+ gattTask.getIndex()
				+ "; count="+ gattTask.getCount()
				+ "" + "; cmd="+ gattTask.getCommand();
		Log.e("LS-BLE",logMessage);
		onWriteComplete();
	}
	
	@Override
	protected void postHandleMessage(Message message) {}

	@Override
	protected void postPushMessage(DeviceContext context) 
	{
		if (context != null && context.getPairSetting() != null) 
		{ 
			LSDevicePairSetting pairSetting = context.getPairSetting();
			LSPairCommand pairCmd = pairSetting.getPairCmd();
			Object obj = pairSetting.getObj();
			String message = new StringBuilder().append("#PairCmd.Undefined=").append(pairCmd)
					.append("; obj=")
					.append(obj).append("; Step=").append(currentWorkingflow).toString(); 
			printLogMessage(getGeneralLogInfo(mDeviceAddress,message, LogType.Warning_Message, null,true));
		}
	}
	
	/**
	 * Each notification goes to dispatchPacket, which routes it by its first byte.
	 */
	@Override
	protected void postCharacteristicChange(UUID serviceUUID,UUID characteristicUUID, byte[] headers) { dispatchPacket(headers);}

	@Override
	protected void postCharacteristicActionStateChange(GattActionState taskAction, UUID serviceUUID, UUID characteristicUUID) 
	{
		if (GattActionState.ReadDone == taskAction) // 读取通知
		{ 
			// The read-done event is used as the end of the info stage only while reading device
			// info. In any other step it just lets the next queued GATT event run.
			if (DeviceOperationState.READ_DEVICE_INFO == currentWorkingflow)
			{ 
				handleWorkingflow(getNextWorkingflow());
			}
			else handleNextBluetoothGattEvent();
		}
		else if (GattActionState.DisableDone == taskAction) // 禁用通知
		{ 
			// Disabling finishes before enabling, so its completion moves the flow on to
			// ENABLE_CHARACTERISTIC.
			handleWorkingflow(getNextWorkingflow());
		}
		else if (GattActionState.EnableDone == taskAction) // 启用通知
		{ 
			isSetNotifyDone = true; // 启用通知成功
			// The step is moved to RECEIVE_PASSWORD without being handled. If the 0xA0 packet has
			// not arrived yet, storePassword will run the step when it does. If it arrived
			// already, the check below runs the step now.
			if (currentWorkingflow == DeviceOperationState.ENABLE_CHARACTERISTIC)
			{ 
				currentWorkingflow = getNextWorkingflow();
			}
			if (currentWorkingflow == DeviceOperationState.RECEIVE_PASSWORD 
				&& passwordData != null 
				&& passwordData.length > 0)
			{ 
				handleWorkingflow(currentWorkingflow);
			} 
		}
	}
	
	@Override
	protected String getWriteCharacteristicStatus() { return null; }
	
	/**
	 * 设置默认构建工作流程（设置默认工作流程）
	 * @return Queue<ProtoMessage>
	 */
	private Queue<ProtoMessage> createWorkflowQueue()
	{
		Queue<ProtoMessage> queue = new LinkedList<ProtoMessage>();
		
		ProtoMessage step2 = new ProtoMessage(DeviceOperationState.READ_DEVICE_INFO);
	
		ProtoMessage step3 = new ProtoMessage(DeviceOperationState.DISABLE_CHARACTERISTIC);
		ProtoMessage step4 = new ProtoMessage(DeviceOperationState.ENABLE_CHARACTERISTIC);	
		ProtoMessage step6 = new ProtoMessage(DeviceOperationState.RECEIVE_PASSWORD);
		ProtoMessage step7 = new ProtoMessage(DeviceOperationState.WRITE_BROADCAST_ID);
		ProtoMessage step8 = new ProtoMessage(DeviceOperationState.RECEIVE_RANDOM_NUMBER);
		ProtoMessage step9 = new ProtoMessage(DeviceOperationState.WRITE_XOR_RESULTS);
		ProtoMessage stepA = new ProtoMessage(DeviceOperationState.WRITE_UTC_TIME);
		ProtoMessage stepB = new ProtoMessage(DeviceOperationState.WRITE_DISCONNECT);
		ProtoMessage stepC = new ProtoMessage(DeviceOperationState.WAITING_FOR_DISCONNECT);
		
		queue.add(step2);
		queue.add(step3);
		queue.add(step4);
		queue.add(step6);
		queue.add(step7);
		queue.add(step8);
		queue.add(step9);
		queue.add(stepA);
		queue.add(stepB);
		queue.add(stepC);
		return queue;
	}
	
	/**
	 * 处理当前工作流程，发送程序指令；
	 * @param currentWorkingflow
	 */
	private void handleWorkingflow(DeviceOperationState currentWorkingflow)
	{
		// A null step, for example when no step is left, is only logged, and the flow stops there.
		if (currentWorkingflow == null)
		{
			String message = "failed to handle msg action,is null."; 
			printLogMessage(getGeneralLogInfo(mDeviceAddress,message, 
					LogType.Warning_Message, null,true));
			return;
		}
		
		if (currentWorkingflow == DeviceOperationState.READ_DEVICE_INFO)
		{ 
			// These are the standard Bluetooth Device Information short UUIDs: model number,
			// serial number, firmware, hardware and software revision, and manufacturer name.
			List<String> allowCharas = new ArrayList<String>();
			
			// 软件版本号、硬件版本号、设备序列号、设备MODEL...
			allowCharas.add("2A24");
			allowCharas.add("2A25");
			allowCharas.add("2A26");
			allowCharas.add("2A27");
			allowCharas.add("2A28");
			allowCharas.add("2A29");
			readCharacteristic(allowCharas);
		}	
		else if (currentWorkingflow == DeviceOperationState.ENABLE_CHARACTERISTIC)
		{ 
			// The buffers are cleared before notifications are enabled, so only packets notified
			// after this point feed the password and XOR steps.
			passwordData = null;
			randomNumber = null;
			UUID[] uuids = IBGattUtils.findServiceCharacteristics(logogram,mDeviceGattService.getServices());
			enableCharacteristic(uuids,mDeviceGattService.getServices());
		}	
		else if (currentWorkingflow == DeviceOperationState.DISABLE_CHARACTERISTIC)
		{ 
			UUID[] uuids = IBGattUtils.findServiceCharacteristics(logogram,mDeviceGattService.getServices());
			disableCharacteristic(uuids,mDeviceGattService.getServices());
		}	
		else if (currentWorkingflow == DeviceOperationState.RECEIVE_PASSWORD)
		{ 
			// The 4 password bytes are saved on the device info as a hex string.
			// buildXorResultsCommand later reads the password back in this form.
			mDeviceInfo.setPassword(ByteUtils.bytesToHexString(passwordData));
			handleWorkingflow(getNextWorkingflow());
		}
		else if (currentWorkingflow == DeviceOperationState.WRITE_BROADCAST_ID)
		{ 
			// The broadcast ID is the current Unix time in seconds, written as eight uppercase hex
			// digits. For example, a value of 4096 gives "00001000".
			long value = System.currentTimeMillis()/1000;
			String hexName = String.format("%08X", value);
			mDeviceInfo.setBroadcastID(hexName);
			byte[] writeValuesBytes =PairCommandFactory.buildBroadcastIdCommand(ByteUtils.hexStringToBytes(hexName));
			writeCommandPacket(writeValuesBytes);
		}
		else if (currentWorkingflow == DeviceOperationState.RECEIVE_RANDOM_NUMBER)
		{ 
			// The random number is already stored by the time this step is reached, since
			// storeRandomNumber or onWriteComplete only advance from WRITE_BROADCAST_ID once it
			// has arrived. So this step passes straight on.
			handleWorkingflow(getNextWorkingflow());
		}
		else if (currentWorkingflow == DeviceOperationState.WRITE_XOR_RESULTS)
		{ 
			byte[] writeValuesBytes =PairCommandFactory.buildXorResultsCommand(mDeviceInfo.getPassword(),randomNumber);
			writeCommandPacket(writeValuesBytes);
		}
		else if (currentWorkingflow == DeviceOperationState.WRITE_UTC_TIME)
		{ 
			byte[] writeValuesBytes =PairCommandFactory.buildUtcTimeCommand();
			writeCommandPacket(writeValuesBytes);
		}
		else if (currentWorkingflow == DeviceOperationState.WRITE_DISCONNECT)
		{ 
			byte[] writeValuesBytes =PairCommandFactory.buildDisconnectCommand();
			writeCommandPacket(writeValuesBytes);
		}
		else if (currentWorkingflow == DeviceOperationState.WAITING_FOR_DISCONNECT)
		{ 
			// This is reached only if this step is handled directly. It reports result 0 and then
			// drops the link itself.
			cancelWithState(DisconnectReason.Cancel,0);
		}
		else
		{ 
			String message = "failed to handle msg action,undefined=" + currentWorkingflow; 
			printLogMessage(getGeneralLogInfo(mDeviceAddress,message, 
					LogType.Warning_Message, null,true));
		}
	}
	
	/**
	 * 写入数据包（默认写入方式）
	 * @param writeValuesBytes
	 */
	@SuppressLint("InlinedApi")
	private synchronized void writeCommandPacket(byte[] writeValuesBytes)
	{
		// An empty command is logged and nothing is queued.
		if (writeValuesBytes == null || writeValuesBytes.length == 0)
		{ 
			String message = "#Write.Failed = No Data!"; 
			printLogMessage(getGeneralLogInfo(mDeviceAddress,message, 
					LogType.Warning_Message, null,true));
			return;
		}
		// Every pairing command goes to the common write characteristic of the connected service,
		// with the default write type, which asks for a write response. The packet is queued
		// first, and handleNextBluetoothGattEvent then starts sending it.
		UUID characteristic = GattUuids.CHARACTERISTIC_UUID_COMMON_WRITE;
		int configuration = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
		
		UUID service  = mDeviceGattService.getServiceUuid();
		addRsponsePacket(writeValuesBytes,service,characteristic,configuration,0,null);
		
		handleNextBluetoothGattEvent();
	}
	
	
	@SuppressLint("NewApi")
	private void cancelWithState(DisconnectReason state, int reason)
	{
		// The result is reported before the connection is cancelled, so the callback still sees
		// this device's info.
		notifyPairResult(reason);
		cancelDeviceConnected(state);
	}
	
	/**
	 * Notify PairSetting To Handler
	 * @param reason
	 */
	private void notifyPairResult(int reason)
	{
		// The pending task timeout is cancelled first so it cannot fire after the result. The
		// reason code is passed as the setting's object, and reconnect is turned off because
		// pairing has ended.
		cancelTaskTimeout();
		LSDevicePairSetting pairSetting = new LSDevicePairSetting(mDeviceAddress);
		pairSetting.setObj(reason);
		pairSetting.setPairCmd(LSPairCommand.PairResults);
		pairSetting.setDevice(mDeviceInfo);
		pairSetting.setCancelReconnect(true);
		String message = new StringBuilder().append("#PairState=").append(reason)
				.append("; Dev=").append(mDeviceAddress).toString(); 
		printLogMessage(getGeneralLogInfo(mDeviceAddress,message, 
				LogType.Callback_Msg, null,true));
		callbackDeviceData(pairSetting);
	}
	
	/** 连接状态通知（不可细分状态） */
	private void notifyConnectState(LSConnectState connectState) 
	{
		// Only these four states are forwarded, converted to the link layer's ConnectState by
		// their status value. Any other state, or null, is dropped.
		if (connectState != null 
				&& (LSConnectState.ConnectSuccess == connectState 
				|| LSConnectState.Disconnect == connectState 
				|| LSConnectState.ConnectFailure == connectState 
				|| LSConnectState.Connecting == connectState))
		{ 
			callbackConnectState(ConnectState.fromValue(connectState.getStatus()));
		}
	}
	
	
	/////////////////////////////////////////////////////////////////////////////////
	//////////////////////////  内部包存储操作方法  //////////////////////////
	
	private void storeRandomNumber(byte[] notifyValues)
	{
		// Bytes 1 to 4 of a packet that starts with 0xA1 are taken, so the packet must be at least
		// five bytes long.
		randomNumber = new byte[4];
		randomNumber[0] = notifyValues[1];
		randomNumber[1] = notifyValues[2];
		randomNumber[2] = notifyValues[3];
		randomNumber[3] = notifyValues[4];
		randomNumberReceived = true;
		// This advances only when the broadcast-ID write has already completed. Otherwise
		// onWriteComplete advances once the write finishes.
		if (currentWorkingflow == DeviceOperationState.WRITE_BROADCAST_ID && broadcastIdWritten && randomNumberReceived)
		{ 
			handleWorkingflow(getNextWorkingflow());
		}
	}
	
	private void storePassword(byte[] notifyValues)
	{
		// Bytes 1 to 4 of a packet that starts with 0xA0 are taken. If the flow is not yet at
		// RECEIVE_PASSWORD, the bytes wait here until the enable-done handler reaches that step.
		passwordData = new byte[4];
		passwordData[0] = notifyValues[1];
		passwordData[1] = notifyValues[2];
		passwordData[2] = notifyValues[3];
		passwordData[3] = notifyValues[4];
		if (currentWorkingflow == DeviceOperationState.RECEIVE_PASSWORD)
		{ 
			handleWorkingflow(currentWorkingflow);
		}
	}
	
	private void dispatchPacket(byte[] notifyValues)
	{
		// The first byte chooses the handler: 0xA0 for the password and 0xA1 for the random
		// number. Any other packet is only logged as hex.
		byte deviceHeader = (byte)notifyValues[0];
		if (deviceHeader == (byte)0xA0)
		{ 
			storePassword(notifyValues);
		}
		else if (deviceHeader == (byte)0xA1)
		{
			storeRandomNumber(notifyValues);
		}
		else 
		{ 
			String message = "#Device.Packet=" + ByteUtils.formatPacketHex(notifyValues); 
			printLogMessage(getGeneralLogInfo(mDeviceAddress,message, 
					LogType.Data_Parse, null,true));
		} 
	}
	
	private void onWriteComplete()
	{
		// Mirror of the check in storeRandomNumber: whichever of write-done and
		// random-number-received comes second advances the flow. Both flags are cleared in
		// onConnected.
		if (currentWorkingflow == DeviceOperationState.WRITE_BROADCAST_ID)
		{ 
			broadcastIdWritten = true;
			if (randomNumberReceived && broadcastIdWritten)
			{ 
				handleWorkingflow(getNextWorkingflow());
			}
		}
		else if (currentWorkingflow == DeviceOperationState.WRITE_XOR_RESULTS)
		{ 
			handleWorkingflow(getNextWorkingflow());
		}
		else if (currentWorkingflow == DeviceOperationState.WRITE_UTC_TIME)
		{ 
			handleWorkingflow(getNextWorkingflow());
		}
		else if (currentWorkingflow == DeviceOperationState.WRITE_DISCONNECT)
		{ 
			// The step is set to WAITING_FOR_DISCONNECT without being handled, so the flow waits
			// for the device to drop the link. onDisconnect then reports success.
			currentWorkingflow = getNextWorkingflow();
		}
		else 
		{ 
			// A write completing in any other step just moves the flow to the next step.
			handleWorkingflow(getNextWorkingflow());
		}
	}
	
}
