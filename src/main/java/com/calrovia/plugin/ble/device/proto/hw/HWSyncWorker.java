/*
 * Runs one BLE scale session: connecting resets per-link state and plays a short action queue
 * (read device info, enable characteristics, wait for data), and the last step sends an Auth
 * command. Notification fragments are joined into an HWPacket per characteristic. Each finished
 * packet moves the handshake on (Auth, AccessAuth, DownloadKey, GetBattery), is decrypted with the
 * worker key when flagged, and is handed to callbackDeviceData. Once authorised, a
 * disable-then-enable pass over the characteristics reports ConnectSuccess and starts a repeating
 * heartbeat. Every command goes through pushSetting. The upgrade methods keep the file, message
 * key and upgrade state used by the OTA callbacks.
 */
package com.calrovia.plugin.ble.device.proto.hw;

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
import com.calrovia.plugin.ble.data.scale.HWScaleCmd;
import com.calrovia.plugin.ble.data.scale.HWScaleImpedance;
import com.calrovia.plugin.ble.data.scale.HWScaleSetting;
import com.calrovia.plugin.ble.data.scale.HWScaleVersion;
import com.calrovia.plugin.ble.data.scale.HWScaleWeight;
import com.calrovia.plugin.ble.device.logic.LSPushController;
import com.calrovia.plugin.ble.device.logic.push.IMessageQueueBuilder;
import com.calrovia.plugin.ble.device.logic.push.IPushMessage;
import com.calrovia.plugin.ble.device.logic.push.IPushMessageQueue;
import com.calrovia.plugin.ble.device.proto.IProtoAction;
import com.calrovia.plugin.ble.device.proto.IProtoManager;
import com.calrovia.plugin.ble.device.proto.IProtoMessage;
import com.calrovia.plugin.ble.device.proto.IProtoServiceProfiles;
import com.calrovia.plugin.ble.device.proto.IProtoWorker;
import com.calrovia.plugin.ble.device.proto.ecg.EcgOtaPlugin;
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
import com.calrovia.plugin.ble.utils.ByteUtils;

import java.io.File;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Random;
import java.util.UUID;

/**
 * HW Worker
 * 
 */
@SuppressLint({ "DefaultLocale", "InlinedApi" })
public class HWSyncWorker extends IProtoWorker
{
	public static String HUID_DEF="HUID_1234567890000"; 
	// Usable payload bytes per write; postMtuChanged sets it to the negotiated MTU minus the
	// 3-byte ATT header, with 20 as the fallback.
	private int mtuOfData = 20;
	private static final int MAX_RECONNECT_COUNT = 5;
	private static final int MIN_RECONNECT_COUNT = 3;
	private File mUpgadeFile;
	private LSUpgradeState mDeviceUpgradeStatus;
	private EcgOtaPlugin mOtaPlugin;
	private String mFileMsgKey;

	public HWSyncWorker(String deviceAddress)
	{
		super(deviceAddress);
	}

	 
	// Notification packet being assembled across fragments; it is reset to null after dispatch and
	// on each new connection.
	private HWPacket hwPacket;
	private DeviceAuth deviceAuth;
	// This flag decides how DisableDone and EnableDone are handled: before the handshake they
	// advance the connection workflow, and after it they finish the connection and start the
	// heartbeat.
	private boolean isDeviceAuth;//鉴权是否成功
	private byte[] workKey;

	// Only logs and kicks the GATT operation queue so that work queued by a plugin starts running.
	public void notifyMessageChanged()
	{
		String log = "notify next task from plugin.";
		printLogMessage(getGeneralLogInfo(mDeviceAddress, log,ActionEvent.Warning_Message,null,true));
		handleNextBluetoothGattEvent();
	}

 
	
	// If validation fails, the failure is reported with FileFormatError and no upgrade state is
	// changed; on success only the file, key and Upgrading state are recorded, and no transfer is
	// started here.
	public void upgradeDevice(File upgradeFile, String pushKey)
	{
		String msg=null;;
		boolean isValidate = IProtoManager.getInstance().checkUpgradeCondition(mDeviceAddress, upgradeFile, null);
		if (!isValidate)
		{
			onFilePushStateChanged(mDeviceAddress, pushKey, LSUpgradeState.UpgradeFailure.getValue(), LSErrorCode.FileFormatError.getCode());
			return;
		}
		msg="enable upgrade service for cmd=" + pushKey + ", otaPlugin=" + mOtaPlugin;
		printLogMessage(getSupperLogInfo(mDeviceAddress, msg,ActionEvent.Upgrade_Message,null, true));
		mUpgadeFile = upgradeFile;
		mFileMsgKey = pushKey;
		mDeviceUpgradeStatus = LSUpgradeState.Upgrading;
	}

	// WRITE_TYPE_NO_RESPONSE maps to write action 1 and any other type maps to 2; the packet is
	// queued on the DFU service, and the queue is kicked so it is sent at once.
	public void writeOtaDataPacket(byte[] commandData, UUID writeUUID, int writeType)
	{
		int writeActionType = 2;
		if (BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE == writeType)
		{
			writeActionType = 1;
		}
		UUID serviceUUID = IProtoServiceProfiles.APOLLO_DEVICE_DFU_SERVICE_UUID;
		addRsponsePacket(commandData, serviceUUID, writeUUID, writeActionType, 0, null);
		handleNextBluetoothGattEvent();
	}
	
	/**
	 * 添加写数据操作
	 * 
	 * @param commandData
	 * @param writeUUID
	 * @param writeType
	 */
	public void writeOtaFileData(byte[] commandData, UUID writeUUID, int writeType)
	{
		int writeActionType = 2;
		if (BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE == writeType)
		{
			writeActionType = 1;
		}
		UUID serviceUUID = IProtoServiceProfiles.APOLLO_DEVICE_DFU_SERVICE_UUID;
		addResponseBytes(commandData, serviceUUID, writeUUID, writeActionType, 0, null);
		handleNextBluetoothGattEvent();
	}

	/**
	 * 修改MTU值
	 * 
	 * @param mtuValue
	 * @return
	 */
	public boolean applyMtuValue(int mtuValue)
	{
		return requestMtu(mtuValue);
	}

	/**
	 * 
	 * @param status
	 * @param errorCode
	 */
	public void callbackUpgradeState(LSUpgradeState status, int errorCode)
	{
		// Success and failure are terminal, so the upgrade state and OTA plugin are cleared before
		// the result is reported; intermediate states are only forwarded under the stored message
		// key.
		if (LSUpgradeState.UpgradeSuccess == status || LSUpgradeState.UpgradeFailure == status)
		{
			mDeviceUpgradeStatus = LSUpgradeState.Unknown;
			mOtaPlugin = null;
			onFilePushStateChanged(mDeviceAddress, mFileMsgKey, status.getValue(), errorCode);
		}
		else
		{
			onFilePushStateChanged(mDeviceAddress, mFileMsgKey, status.getValue(), errorCode);
		}
	}

	
	public void callbackUpgradeProgress(int progress)
	{
		onFilePushProgressChanged(mDeviceAddress, mFileMsgKey, progress);
	}

	@Override
	public void init(Context context, Handler btEventHandler, IBGattClientListener btEventListener)
	{
		super.init(context, btEventHandler, btEventListener);
	}

	@Override
	public void onConnected(IBGattClient bluetoothGattClient, IBGattService gattService, int errorCode)
	{
		super.onConnected(bluetoothGattClient, gattService, errorCode);
		mDeviceInfo = (LSDeviceInfo) bluetoothGattClient.getGattDevice();

		// Any queue left from an earlier link is cleared before a fresh one is created and bound
		// to this worker's handler, so stale pushes never reach the new connection.
		IPushMessageQueue queue = IMessageQueueBuilder.getInstance().getMessageQueue(mDeviceAddress);
		if (queue != null)
		{
			queue.clearAllQueue(mDeviceAddress);
		}
		IMessageQueueBuilder.getInstance().createMessageQueue(mDeviceAddress, mWorkerHandler);
		deviceAuth=new DeviceAuth();
		// The auth context is seeded with the MAC address without colons, for example
		// AA:BB:CC:DD:EE:FF becomes AABBCCDDEEFF.
		deviceAuth.init(mDeviceAddress.replace(":", ""));
		// Removes all pending handler posts, which also stops a heartbeat loop left over from an
		// earlier link.
		mWorkerHandler.removeCallbacksAndMessages(null);
		isDeviceAuth=false;
		hwPacket=null;
		mFileMsgKey = null;
		mUpgadeFile = null;
		currentCmdVersion = null;
		isSetNotifyDone = false;
		mOtaPlugin = null;
		mDeviceUpgradeStatus = LSUpgradeState.Unknown;
		// The first queued action is READ_DEVICE_INFO, which falls straight through to
		// ENABLE_CHARACTERISTIC in handleProtocolWorkingflow.
		currentProtocolMessageQueue = createSyncMsgQueue();
		currentProtocolMessage = currentProtocolMessageQueue.remove();
		currentWorkingflow = currentProtocolMessage.getAction();
		handleProtocolWorkingflow(currentWorkingflow);
	}

	@Override
	public void onDisconnect(IBGattDisconnectState state)
	{
		super.onDisconnect(state);
		LSPushController.getInstance().cancelAllMessageTimeout(mDeviceAddress);
		// A disconnect is reported as an upgrade failure only while an upgrade is running; the
		// state is cleared first, so the failure is reported once.
		if (LSUpgradeState.Upgrading == mDeviceUpgradeStatus)
		{
			mDeviceUpgradeStatus = LSUpgradeState.Unknown;
			int errorCode = LSErrorCode.AbnormalDisconnect.getCode();
			boolean bleStatus = IBluetoothAdapter.getInstance().isBluetoothEnabled();
			// The error code defaults to AbnormalDisconnect and becomes UserCancel for a requested
			// disconnect. Bluetooth being off overrides both, so a requested disconnect with the
			// adapter off reports BluetoothUnavailable.
			if (state == IBGattDisconnectState.Request)
			{
				errorCode = LSErrorCode.UserCancel.getCode();
			}
			if (!bleStatus)
			{
				errorCode = LSErrorCode.BluetoothUnavailable.getCode();
			}
			String log = "file update failed,errorCode=" + errorCode;
			printLogMessage(getGeneralLogInfo(mDeviceAddress, log,ActionEvent.Upgrade_Message,null, true));
			onFilePushStateChanged(mDeviceAddress, mFileMsgKey, LSUpgradeState.UpgradeFailure.getValue(), errorCode);
		}
	}

	@Override
	public void onCancel(int operation)
	{
		super.onCancel(operation);
		LSPushController.getInstance().cancelAllMessageTimeout(mDeviceAddress);
	}

	/**
	 * 检查操作蓝牙指令和数据时是否打印
	 * 
	 * @param itemUUID
	 * @param operatedType
	 * @param data
	 */
	@Override
	protected boolean checkFileDataPrintPermission(UUID itemUUID, int operatedType, byte[] data)
	{
		// During an upgrade with a plugin attached, the plugin decides whether file data is
		// logged; otherwise everything is logged.
		if (mDeviceUpgradeStatus == LSUpgradeState.Upgrading && mOtaPlugin != null)
		{
			return mOtaPlugin.logFileDataPermission(itemUUID, operatedType, data);
		}
		return true;
	}

	@Override
	protected String getWriteCharacteristicStatus()
	{
		return null;
	}

	@Override
	protected String getCurrentStatus()
	{
		return null;
	}

	@Override
	protected void syncNextFile(String fileKey)
	{

	}

	@Override
	protected boolean getReconnectPermission(int errorCode)
	{
		// Hands this device's limits to the base check: at most 5 and at least 3 reconnect
		// attempts.
		return super.checkReconnectPermission(errorCode, MAX_RECONNECT_COUNT, MIN_RECONNECT_COUNT);
	}

	@Override
	protected void postPushMessage(IPushMessage msg)
	{
		// Settings are refused with DeviceNotConnected unless the link has reached ConnectSuccess;
		// otherwise the sync setting is cast to HWScaleSetting and sent.
		LSConnectState connectState = getDeviceConnectState();
		if (LSConnectState.ConnectSuccess != connectState)
		{
			onSettingPushResults(mDeviceAddress, msg.getMsgKey(), false, LSErrorCode.DeviceNotConnected);
			return;
		}
		HWScaleSetting scaleSetting = (HWScaleSetting) msg.getSyncSetting();
		pushSetting(scaleSetting);
	}

	@Override
	protected void postGattOperationTimeout(IBGattOperation action, IBGattMessage message)
	{
		handleNextBluetoothGattEvent();
	}

	@Override
	protected void postHandleMessage(Message msg)
	{
		if (null == msg || null == msg.obj) return;
	}

	@Override
	protected void postCharacteristicActionStateChange(IBGattOperation actionState, UUID serviceUUID, UUID itemUUID)
	{
		// DisableDone after authorisation re-enables the characteristics (the second half of the
		// post-auth cycle); before authorisation it only advances the workflow.
		if (IBGattOperation.DisableDone == actionState)
		{
			if(isDeviceAuth) {
				enableCharacteristic();
				return;
			}
			handleProtocolWorkingflow(getNextWorkingflow());
		}
		else if (IBGattOperation.EnableDone == actionState)
		{
			// Heartbeats begin only after the post-auth enable, because the connect state must
			// already be ConnectSuccess for sendHeartbeatPacket to schedule anything.
			if(isDeviceAuth) {
				//更新连接状态
				updateDeviceConnectState(LSConnectState.ConnectSuccess);
				//只有授权成功后才发送定时心跳
				sendHeartbeatPacket();
				return;
			}
			handleCharacteristicEnableAction(actionState, serviceUUID, itemUUID);
		}
		else if (IBGattOperation.ReadDone == actionState)
		{
			handleNextBluetoothGattEvent();
		}
	}

	@Override
	protected void postCharacteristicRead(UUID serviceUUID, UUID itemUUID, byte[] data)
	{
		handleNextBluetoothGattEvent();
	}

	@Override
	protected void postCharacteristicWrite(UUID serviceUUID, UUID itemUUID, byte[] data,IBGattPacket packet)
	{
		if (packet.isFinishedWriting())
		{
			handleNextBluetoothGattEvent();
		}
		else
		{
			handleNextBluetoothGattEvent();
		}
	}

	@Override
	protected void postCharacteristicChange(UUID serviceUUID, UUID itemUUID, byte[] data)
	{
		// Fragments on the same characteristic are appended. A fragment on a different
		// characteristic drops the partial packet and starts a new one.
		if(hwPacket==null){
			hwPacket=new HWPacket(data,itemUUID);
		}else{
			if(itemUUID.equals(hwPacket.getUuid())) {
				hwPacket.appendBytes(data);
			}else{
				hwPacket=new HWPacket(data,itemUUID);
			}
		}
		if(hwPacket.isCompleted()){
			// Handshake handling runs on the packet as received, before any decryption below.
			parsePacket(hwPacket);

			// The root key is attached to the packet even when the payload is not encrypted.
			hwPacket.setEncryptKey(deviceAuth.rootKey);
			//业务数据解密
			if(hwPacket.isEncrypt()){
				byte[] workerKey=deviceAuth.getWorkerKey();
				byte[] payload=AES.decrypt(hwPacket.getPayload(),workerKey);
				hwPacket.setDecryptBytes(payload);
				String log="#Decrypt.SrcData="+ByteUtils.byte2hexString(hwPacket.getPayload())+"; toTarget="+ByteUtils.toHex(payload);
				printLogMessage(getSupperLogInfo(mDeviceAddress, log,ActionEvent.Warning_Message,null, true));
				hwPacket.setPayload(payload);
				// After decryption, the command is re-read from the first payload byte as an
				// unsigned value, for example 0xF0 gives 240 rather than -16.
				HWScaleCmd cmd=HWScaleCmd.getScaleCmd(ByteUtils.toUnsignedInt(payload[0]));
				hwPacket.setScaleCmd(cmd);
			}

			//业务数据解析
			if(hwPacket.getScaleCmd()==HWScaleCmd.GetAllVersion){
				HWScaleVersion scaleVersion=new HWScaleVersion(hwPacket.getPayload());
				//解析结果，通过callback回调给上游业务。
				callbackDeviceData(scaleVersion);
			}else if(hwPacket.getScaleCmd()==HWScaleCmd.TestWeight){
				HWScaleWeight weight=new HWScaleWeight(hwPacket.getPayload());
				//解析结果，通过callback回调给上游业务。
				callbackDeviceData(weight);
			}else if(hwPacket.getScaleCmd()==HWScaleCmd.TestImpedance){
				HWScaleImpedance impedance=new HWScaleImpedance(hwPacket.getPayload());
				//解析结果，通过callback回调给上游业务。
				callbackDeviceData(impedance);
			}else if(hwPacket.getScaleCmd()==HWScaleCmd.TestMode||hwPacket.getScaleCmd()==HWScaleCmd.UserMode){
				// Mode packets and commands with no parser are all passed upstream as the raw
				// packet.
				callbackDeviceData(hwPacket);
			}else{
				//其他指令，通过callback原值返回
				callbackDeviceData(hwPacket);
			}

			// Clearing the packet makes the next notification start a new packet.
			hwPacket=null;
		}
	}

	public byte[] createRandB()
	{
		// Fills 16 bytes in four groups. Each group takes the low 32 bits of one random long, most
		// significant byte first, so group i=2 fills bytes 8 to 11.
		byte[] result=new byte[16];
		Random random=new SecureRandom();
		for(int i=0;i<4;i++){
			long x=random.nextLong();
			result[i*4]=(byte)((x>>24)&0xff);
			result[i*4+1]=(byte)((x>>16)&0xff);
			result[i*4+2]=(byte)((x>>8)&0xff);
			result[i*4+3]=(byte)((x>>0)&0xff);
		}
		return result;
	}
	private void parsePacket(HWPacket packet){
		// The packet's characteristic UUID selects the handshake step. The AccessAuth reply sends
		// 48 bytes: the 16-byte randB followed by the 32-byte tokenA.
		if(packet.getUuid().equals(HWScaleCmd.Auth.getUuid())){
			//AuthKey校验：设备服务器认证
			HWScaleSetting scaleSetting=new HWScaleSetting(HWScaleCmd.AccessAuth);
			byte[] data=hwPacket.getPayload();
			// Only the first 16 bytes of a longer Auth payload are used, for example 20 bytes are
			// cut to bytes 0 to 15, before both tokens are derived.
			if(data.length>16){
				byte[] newData=new byte[16];
				System.arraycopy(data,0,newData,0,newData.length);
				data=newData;
				String log="#AuthKey.Reset="+ByteUtils.byte2hexString(data);
				printLogMessage(getSupperLogInfo(mDeviceAddress, log,ActionEvent.Warning_Message,null, true));
			}
			deviceAuth.getTokenA(data);
			deviceAuth.getTokenB(data);
			byte[] tx_data=new byte[48];
			System.arraycopy(deviceAuth.getRandB(),0,tx_data,0,16);
			System.arraycopy(deviceAuth.tokenA,0,tx_data,16,32);
			scaleSetting.setCmdBytes(tx_data);
			pushSetting(scaleSetting);
		}else if(packet.getUuid().equals(HWScaleCmd.AccessAuth.getUuid())){
			//应用层秘钥发送：获取用户秘钥
			// The scale proves itself with tokenB; any other reply gets no worker key and the link
			// is dropped.
			if(Arrays.equals(hwPacket.getPayload(),deviceAuth.tokenB)){
				downloadKey();
			}else{
				cancelDeviceConnected(IBGattDisconnectState.Cancel);
			}

		}else if(packet.getUuid().equals(HWScaleCmd.DownloadKey.getUuid())){
			// A DownloadKey reply marks the session as authorised and then reads the battery
			// level.
			isDeviceAuth=true;
			HWScaleSetting scaleSetting=new HWScaleSetting(HWScaleCmd.GetBattery);
			pushSetting(scaleSetting);
		}else if(packet.getUuid().equals(HWScaleCmd.GetBattery.getUuid())){
			// The battery reply starts the post-auth cycle of disabling and then re-enabling the
			// characteristics, leaving GetSn out.
			disableCharacteristic();
		}
	}
	private void downloadKey(){
		// Builds a 32-byte body: a fresh 16-byte IV in bytes 0 to 15, then in bytes 16 to 31 the
		// fresh worker key encrypted with the root key and that IV.
		byte[] data=new byte[32];
		byte[] rootKey=deviceAuth.rootKey;
		byte[] iv=createRandB();
		deviceAuth.iv=iv;
		byte[] workerKey=createRandB();
		byte[] randD=new byte[16];
		try {
			// The worker key is stored only if encryption succeeds; on an exception the stack
			// trace is printed and the command is still sent with randD as first allocated.
			randD=AES.EncryptToByte(iv,rootKey,workerKey);
			deviceAuth.setWorkerKey(workerKey);
		} catch (Exception e) {
			e.printStackTrace();
		}
		for(int i=0;i<16;i++){
			data[i]=iv[i];
		}
		for(int i=16;i<32;i++){
			data[i]=randD[i-16];
		}
		String log="#WorkerKey updated";
		printLogMessage(getSupperLogInfo(mDeviceAddress, log,ActionEvent.Warning_Message,null, true));
		HWScaleSetting scaleSetting=new HWScaleSetting(HWScaleCmd.DownloadKey);
		scaleSetting.setCmdBytes(data);
		// Marks the DownloadKey setting as encrypted, which is passed to HWPacket.encoding when
		// pushSetting builds the frames.
		scaleSetting.setEncrypt(true);
		pushSetting(scaleSetting);
	}



	@Override
	protected void postMtuChanged(BluetoothGatt gatt, int mtu, int status)
	{
		// During an upgrade, MTU changes go only to the OTA plugin and mtuOfData is left
		// unchanged.
		if (LSUpgradeState.Upgrading == mDeviceUpgradeStatus)
		{
			if (mOtaPlugin != null) mOtaPlugin.getProtoWorkerListener().onMtuChanged(gatt, mtu, status);
		}
		else
		{
			mtuOfData = mtu - 3;
			// For example an MTU of 185 gives 182, while an MTU of 3 or less gives 0 or below and
			// falls back to 20.
			mtuOfData = mtuOfData > 0 ? mtuOfData : 20;
			String log = "A5SyncWorkerDel.onMtuChanged:" + mtu + "(" + mtuOfData + ")" + "; staus=" + status;
			printLogMessage(getGeneralLogInfo(mDeviceAddress, log,ActionEvent.Warning_Message,null, true));
			// The workflow advances only while it is waiting in RESET_MTU, so MTU changes at other
			// times do not skip steps.
			if(currentWorkingflow==IProtoAction.RESET_MTU) {
				handleProtocolWorkingflow(getNextWorkingflow());
			}
		}
	}

	private Queue<IProtoMessage> createSyncMsgQueue()
	{
		// Actions are consumed in insertion order through getNextWorkingflow.
		Queue<IProtoMessage> messageQueue = new LinkedList<IProtoMessage>();
		IProtoMessage msg1 = new IProtoMessage(IProtoAction.READ_DEVICE_INFO);
		IProtoMessage msg2 = new IProtoMessage(IProtoAction.ENABLE_CHARACTERISTIC);
		IProtoMessage msg8 = new IProtoMessage(IProtoAction.WAITING_TO_RECEIVE_DATA);
		messageQueue.add(msg1);
		messageQueue.add(msg2);
		messageQueue.add(msg8);
		return messageQueue;
	}

	private void handleProtocolWorkingflow(IProtoAction action)
	{
		if (action == null)
		{
			printLogMessage(getGeneralLogInfo(mDeviceAddress, "failed to handle msg action,is null.",ActionEvent.Warning_Message,null, true));
			return;
		}
		if (action == IProtoAction.READ_DEVICE_INFO)
		{
			// READ_DEVICE_INFO and RESET_MTU do no GATT work here and move straight to the next
			// queued action.
			handleProtocolWorkingflow(getNextWorkingflow());
		}
		else if (action == IProtoAction.RESET_MTU)
		{
			handleProtocolWorkingflow(getNextWorkingflow());
		}
		else if (action == IProtoAction.ENABLE_CHARACTERISTIC)
		{
			// Names the Auth, AccessAuth, DownloadKey, GetBattery and GetVersion characteristics.
			// The list is passed with the service's enable list, and the matching EnableDone moves
			// the workflow on.
			List<String> hwlist = new ArrayList<String>();
			hwlist.add(HWScaleCmd.Auth.getUuid().toString());
			hwlist.add(HWScaleCmd.AccessAuth.getUuid().toString());
			hwlist.add(HWScaleCmd.DownloadKey.getUuid().toString());
			hwlist.add(HWScaleCmd.GetBattery.getUuid().toString());
			hwlist.add(HWScaleCmd.GetVersion.getUuid().toString());
			enableCharacteristic(hwlist, mDeviceGattService.getEnableCharacteristics());
		}
		else if (action == IProtoAction.WAITING_TO_RECEIVE_DATA)
		{
			// The final workflow step opens the handshake; the rest is driven by the device's
			// replies in parsePacket.
			HWScaleSetting scaleSetting=new HWScaleSetting(HWScaleCmd.Auth);
			pushSetting(scaleSetting);
			String msg = "waiting for measurement data update...";
			printLogMessage(getGeneralLogInfo(mDeviceAddress, msg,ActionEvent.Warning_Message,null, true));
		}
		else
		{
			String msg = "failed to handle msg action,undefined=" + action;
			printLogMessage(getGeneralLogInfo(mDeviceAddress, msg,ActionEvent.Warning_Message,null, true));
		}
	}


	//发出定义指令设定：
	private void pushSetting(HWScaleSetting scaleSetting){
		// Switching to TestMode or UserMode records the new mode in the HWAuthKey singleton before
		// the command is written.
		if(scaleSetting.getScaleCmd()==HWScaleCmd.TestMode||scaleSetting.getScaleCmd()==HWScaleCmd.UserMode){
			String log="#UpdateMode="+HWAuthKey.getInstance().getCurrentMode()+"; toNew="+scaleSetting.getScaleCmd();
			printLogMessage(getSupperLogInfo(mDeviceAddress, log,ActionEvent.Warning_Message,null, true));
			HWAuthKey.getInstance().setCurrentMode(scaleSetting.getScaleCmd());
		}
		UUID uuid=scaleSetting.getScaleCmd().getUuid();
		UUID uuidService=mDeviceGattService.getServiceUUID(uuid);
		ArrayList<byte[]> result=HWPacket.encoding(scaleSetting.encodeCmdBytes(),scaleSetting.isEncrypt());
		// If encoding gives no frames, nothing is written and the GATT queue is not kicked.
		if(result==null) return;
		byte[] data=ByteUtils.mergeBytes(result);


		// The merged frames are queued as one packet with write action 2 (the type used for
		// non-NO_RESPONSE writes) and then the queue is kicked.
		writePacket(data,uuidService,uuid,2,0,null);
		handleNextBluetoothGattEvent();
	}

	/**
	 * 停止文件升级
	 * 
	 * @param msgKey
	 */
	private void cancelFileUpdating(String msgKey)
	{
		// The failure is reported under the stored file key, while the success result goes to the
		// msgKey of the cancel request.
		onFilePushStateChanged(mDeviceAddress, mFileMsgKey, LSUpgradeState.UpgradeFailure.getValue(), LSErrorCode.UserCancel.getCode());
		if (mOtaPlugin != null)
		{
			mOtaPlugin.cancelDownloading();
		}
		mDeviceUpgradeStatus = LSUpgradeState.Unknown;
		mOtaPlugin = null;
		mFileMsgKey = null;
		onSettingPushResults(mDeviceAddress, msgKey, true, LSErrorCode.Success);
	}

	

	
	/**
	 * 修改MTU值
	 * 
	 * @param mtuValue
	 */
	private void resetMtuValue(int mtuValue)
	{
		String log = "request mtu on syncing:" + mtuValue + "; status=" + currentWorkingflow;
		printLogMessage(getGeneralLogInfo(mDeviceAddress, log,ActionEvent.Warning_Message,null, true));
		// A negative value or a refused request moves the workflow on at once; on success
		// postMtuChanged moves it on later.
		if (mtuValue < 0)
		{
			handleProtocolWorkingflow(getNextWorkingflow());
			return;
		}
		// The 3-byte ATT header is added back, so asking for 20 payload bytes requests an MTU of
		// 23.
		boolean result = requestMtu(mtuValue + 3);
		if (!result)
		{
			handleProtocolWorkingflow(getNextWorkingflow());
			return;
		}
	}

	/**
	 * 更新连接状态
	 * 
	 * @param connState
	 */
	private void updateDeviceConnectState(LSConnectState connState)
	{
		// Only these four states are forwarded, as IBGattConnectState values mapped from their
		// status codes; any other state is dropped.
		if (LSConnectState.ConnectSuccess == connState || LSConnectState.Disconnect == connState || LSConnectState.ConnectFailure == connState || LSConnectState.Connecting == connState)
		{
			callbackConnectState(IBGattConnectState.getConnectionStatus(connState.getStatus()));
		}
	}

	/**
	 * Characteristic操作回调
	 * 
	 * @param action
	 * @param serviceUUID
	 * @param characterUUID
	 */
	private void handleCharacteristicEnableAction(IBGattOperation action, UUID serviceUUID, UUID characterUUID)
	{
		isSetNotifyDone = true;
		// Only the enable done during ENABLE_CHARACTERISTIC advances the workflow, so later enable
		// completions do not re-run steps.
		if (currentWorkingflow == IProtoAction.ENABLE_CHARACTERISTIC)
		{
			currentWorkingflow = getNextWorkingflow();
			handleProtocolWorkingflow(currentWorkingflow);
		}
	}

	
	private void sendHeartbeatPacket()
	{LSConnectState connectState = getDeviceConnectState();
		// The connect state is checked each time a heartbeat is scheduled, so the chain stops at
		// the first check after the link leaves ConnectSuccess.
		if (LSConnectState.ConnectSuccess != connectState)
		{
			return;
		}
		// Each run sends a HeartBeat and then reschedules itself, giving one heartbeat every 4000
		// ms.
		mWorkerHandler.postDelayed(new Runnable()
		{

			@Override
			public void run()
			{
				HWScaleSetting scaleSetting=new HWScaleSetting(HWScaleCmd.HeartBeat);
				pushSetting(scaleSetting);
				sendHeartbeatPacket();
			}
		}, 4000L);
	}

	private void disableCharacteristic() {
		// GetSn is the one UUID passed in the list given with the service's enable list;
		// enableCharacteristic below uses the same list, so both halves of the cycle match.
		List<String> exceptionList = new ArrayList<String>();
		exceptionList.add(HWScaleCmd.GetSn.getUuid().toString());
		disableCharacteristic(exceptionList, mDeviceGattService.getEnableCharacteristics());
	}
	private void enableCharacteristic() {
		List<String> exceptionList = new ArrayList<String>();
		exceptionList.add(HWScaleCmd.GetSn.getUuid().toString());
		enableCharacteristic(exceptionList, mDeviceGattService.getEnableCharacteristics());
	}

}
