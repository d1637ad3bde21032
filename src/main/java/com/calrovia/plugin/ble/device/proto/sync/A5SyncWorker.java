/*
 * Runs one BLE session with an A5-protocol device: handshaking, replying to device packets, and
 * pushing settings, notifications, firmware and dial files. onConnected resets all per-link state,
 * picks the protocol from the GATT service and builds a queue of DeviceOperationState steps;
 * handleProtocolWorkingflow runs each step, and the GATT completion callbacks
 * (postCharacteristicWrite, postMtuChanged, postCharacteristicActionStateChange,
 * postCharacteristicRead) move it to the next. Incoming notifications are routed by service UUID
 * to the A5 decoder, the FileSyncSession, the ANCS reply handlers or the OtaWorker. Decoded
 * packets reach analyzeDataPacket and callbackDataPackage, which queue replies through
 * writeCommandToDevice; every queued write is flushed by handleNextBluetoothGattEvent.
 * postPushMessage gates app requests on connection and upgrade state, which is shared with the OTA
 * and dial flows through mDeviceUpgradeStatus, mFileMsgKey, mOtaPlugin, mReadSetting and
 * ancsMessageMap.
 */
package com.calrovia.plugin.ble.device.proto.sync;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.calrovia.plugin.ble.data.IDeviceCmdSetting;
import com.calrovia.plugin.ble.data.IDeviceSetting;
import com.calrovia.plugin.ble.data.LSAppCategory;
import com.calrovia.plugin.ble.data.LSConnectState;
import com.calrovia.plugin.ble.data.LSDeviceInfo;
import com.calrovia.plugin.ble.data.LSErrorCode;
import com.calrovia.plugin.ble.data.LSPhoneCallState;
import com.calrovia.plugin.ble.data.LSProtocolType;
import com.calrovia.plugin.ble.data.LSUpgradeState;
import com.calrovia.plugin.ble.data.tracker.ATBatteryInfo;
import com.calrovia.plugin.ble.data.tracker.ATBurnCodeData;
import com.calrovia.plugin.ble.data.tracker.ATCmdProfile;
import com.calrovia.plugin.ble.data.tracker.ATControlCmd;
import com.calrovia.plugin.ble.data.tracker.ATControlData;
import com.calrovia.plugin.ble.data.tracker.ATDataProfile;
import com.calrovia.plugin.ble.data.tracker.ATDeviceData;
import com.calrovia.plugin.ble.data.tracker.ATDeviceInfo;
import com.calrovia.plugin.ble.data.tracker.ATDialInfoResp;
import com.calrovia.plugin.ble.data.tracker.ATDialSyncStatus;
import com.calrovia.plugin.ble.data.tracker.ATDialSyncStatusData;
import com.calrovia.plugin.ble.data.tracker.ATExerciseNotify;
import com.calrovia.plugin.ble.data.tracker.ATImageInfo;
import com.calrovia.plugin.ble.data.tracker.ATUserInfo;
import com.calrovia.plugin.ble.data.tracker.ATWorkStateData;
import com.calrovia.plugin.ble.data.tracker.file.ATFileSyncSetting;
import com.calrovia.plugin.ble.data.tracker.setting.ATBurnCodeSetting;
import com.calrovia.plugin.ble.data.tracker.setting.ATConfigQueryCmd;
import com.calrovia.plugin.ble.data.tracker.setting.ATConfigQuerySetting;
import com.calrovia.plugin.ble.data.tracker.setting.ATDataQueryCmd;
import com.calrovia.plugin.ble.data.tracker.setting.ATDeviceMode;
import com.calrovia.plugin.ble.data.tracker.setting.ATDialRemoveSetting;
import com.calrovia.plugin.ble.data.tracker.setting.ATDialStatusSetting;
import com.calrovia.plugin.ble.data.tracker.setting.ATReadSetting;
import com.calrovia.plugin.ble.data.tracker.setting.ATStatusControlSetting;
import com.calrovia.plugin.ble.device.ancs.AncsMessage;
import com.calrovia.plugin.ble.device.ancs.AncsNotificationParser;
import com.calrovia.plugin.ble.device.ancs.AncsPacketSplitter;
import com.calrovia.plugin.ble.device.logic.PushManager;
import com.calrovia.plugin.ble.device.logic.push.DeviceContext;
import com.calrovia.plugin.ble.device.logic.push.DeviceSyncState;
import com.calrovia.plugin.ble.device.logic.push.GattClientRegistry;
import com.calrovia.plugin.ble.device.proto.BaseDeviceProtocol;
import com.calrovia.plugin.ble.device.proto.DeviceOperationState;
import com.calrovia.plugin.ble.device.proto.GattUuids;
import com.calrovia.plugin.ble.device.proto.OtaFileManager;
import com.calrovia.plugin.ble.device.proto.ProtoCodec;
import com.calrovia.plugin.ble.device.proto.ProtoListener;
import com.calrovia.plugin.ble.device.proto.ProtoMessage;
import com.calrovia.plugin.ble.device.proto.ProtoPacket;
import com.calrovia.plugin.ble.device.proto.A5.parser.A5ProtoDecoder;
import com.calrovia.plugin.ble.device.proto.A5.parser.CommandEncoder;
import com.calrovia.plugin.ble.device.proto.ecg.OtaWorker;
import com.calrovia.plugin.ble.link.BluetoothController;
import com.calrovia.plugin.ble.link.OperationType;
import com.calrovia.plugin.ble.link.event.LogManager;
import com.calrovia.plugin.ble.link.event.LogType;
import com.calrovia.plugin.ble.link.gatt.ConnectState;
import com.calrovia.plugin.ble.link.gatt.ConnectionMode;
import com.calrovia.plugin.ble.link.gatt.DisconnectReason;
import com.calrovia.plugin.ble.link.gatt.GattConnectionWorker;
import com.calrovia.plugin.ble.link.gatt.GattOperation;
import com.calrovia.plugin.ble.link.gatt.GattOperationType;
import com.calrovia.plugin.ble.link.gatt.GattPacket;
import com.calrovia.plugin.ble.link.gatt.GattService;
import com.calrovia.plugin.ble.link.gatt.GattStateCallback;
import com.calrovia.plugin.ble.utils.ByteUtils;
import com.calrovia.plugin.ble.utils.DataParseUtils;
import com.calrovia.plugin.ble.utils.UuidUtils;

import java.io.File;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * A5设备数据同步代理
 */
@SuppressLint({ "DefaultLocale", "InlinedApi" })
public class A5SyncWorker extends BaseDeviceProtocol implements OtaWorker.Host {

	// Passed by getReconnectPermission to checkReconnectPermission as the upper reconnect bound.
	private final static int MAX_RECONNECT_COUNT = 5;
	// Passed by getReconnectPermission to checkReconnectPermission as the lower reconnect bound.
	private final static int MIN_RECONNECT_COUNT = 3;
	/**
	 * 是否支持手环通知
	 */
	private boolean isSupportAncs;
	/**
	 * 是否登录
	 */
	boolean isLoginSuccess;
	/**
	 * 当前数据包
	 */
	ProtoPacket currentDataPackage;
	/**
	 * sports mode info
	 */
	private ATExerciseNotify mSportsNotify;
	/**
	 * mtu 默认20个字节
	 */
	private int mtuOfData = 20;
	// Non-null only while the current file push is a dial; onUpgradeStateChanged uses it to tell a
	// finished dial transfer, which still needs a status command, from a finished firmware
	// upgrade.
	private File mDialStyleFile;
	// File given to the OtaWorker; isUpdating and handleReadMessage also check it to decide
	// whether an upgrade is under way.
	private File mUpgadeFile;
	// Upgrading blocks other pushes in postPushMessage, makes isDataSync true and sends MTU
	// changes to the OTA worker; it is reset to Unknown on connect, on failure, on cancel and
	// after a terminal dial status.
	private LSUpgradeState mDeviceUpgradeStatus;

	// At most one worker per upgrade: upgradeDevice creates it only when this is null, and it is
	// nulled on finish, failure, cancel and connect.
	private OtaWorker mOtaPlugin;
	/**
	 * 蓝牙发送协议解析
	 */
	ProtoCodec mDecoder;
	/**
	 * 最后发送的包map
	 */
	private Map<String, AncsMessage> ancsMessageMap;
	// Message key of the active firmware or dial push, set in postPushMessage; every progress and
	// state callback for that file is reported under it.
	private String mFileMsgKey;
	// Holds at most one outstanding read request; it is cleared when the result arrives, when the
	// read times out, or when the read cannot be started.
	private ATReadSetting mReadSetting;
	// Last status-control setting pushed; its factory-mode string, if any, replaces the login
	// response once, and on disconnect the setting is reported as succeeded.
	private ATStatusControlSetting mControlSetting;
	// Copied from each push and attached to every ATDeviceData that callbackDataPackage forwards,
	// so parsed data carries the query that triggered it.
	private ATDataQueryCmd currentQueryCmd;
	// Replaced by a fresh session on each connect and for each request taken from fileSyncReqs, so
	// no transfer state carries over.
	private FileSyncSession filePlugin;
	// Pending dial-removal request; the next dial-info response answers it before any
	// dial-transfer logic runs.
	private ATDialRemoveSetting dialRemoveSetting;
	// FIFO of file sync requests that arrived while the session was busy; syncNextFile takes them
	// from the head.
	private List<ATFileSyncSetting> fileSyncReqs;
	// Last parsed battery reading; callbackBattery returns it whenever a fresh read is not
	// possible.
	private ATBatteryInfo mBatteryInfo;
	// Handed to every A5ProtoDecoder that onConnected creates, so decoded packets come back to
	// this worker.
	private ProtoListener decodeListener = new A5DecodeListener(this);

	// The setting is cleared here and again on connect, disconnect and each dial push, so a stale
	// removal never claims a later dial response.
	public A5SyncWorker(String macAddress) {
		super(macAddress);
		dialRemoveSetting = null;

	}

	// Lets helper workers restart the GATT write queue after they finish their own step.
	public void notifyNextTask() {
		printLogMessage(getGeneralLogInfo(mDeviceAddress, "notify next task from plugin.", LogType.Warning_Message, null, true));
		handleNextBluetoothGattEvent();
	}

	// Checks the file first; a bad file leaves the state Unknown and reports UpgradeFailure with
	// FileFormatError. For old devices only the A701 characteristic is enabled here, and the
	// transfer itself begins once postCharacteristicActionStateChange sees EnableDone while
	// isUpdating is true. Newer devices start an OtaWorker at once. The dial flow calls this too,
	// with the stored dial file.
	public void upgradeDevice(File upgadeFile, String msgKey, boolean isOldDevice) {
		boolean validFile = OtaFileManager.getInstance().checkFile(mDeviceAddress, upgadeFile, null);
		if (!validFile) {
			mDeviceUpgradeStatus = LSUpgradeState.Unknown;
			onFilePushStateChanged(mDeviceAddress, msgKey, LSUpgradeState.UpgradeFailure.getValue(), LSErrorCode.FileFormatError.getCode());
			return;
		}
		StringBuilder sb = new StringBuilder("#Firmware.Updating=");
		sb.append(msgKey);
		sb.append(", otaPlugin=");
		sb.append(mOtaPlugin);
		sb.append("; state=");
		sb.append(mDeviceUpgradeStatus);
		sb.append("; reset=");
		sb.append(isOldDevice);
		printLogMessage(getSupperLogInfo(mDeviceAddress, sb.toString(), LogType.Upgrade_Message, null, true));

		mUpgadeFile = upgadeFile;
		mDeviceUpgradeStatus = LSUpgradeState.Upgrading;
		// The old-device path only resets the device; postCharacteristicActionStateChange calls
		// this method again with isOldDevice false to start the transfer.
		if (isOldDevice) {
			List<String> shortIds = new ArrayList<String>();
			shortIds.add("A701");
			// reset device
			enableCharacteristic(shortIds, mDeviceGattService.getGattServices());
		}else {
			// When a worker already exists, this call starts nothing new, so a repeated request
			// cannot run two transfers.
			if (mOtaPlugin == null) {
				isFirmwareUpdating = true;
				mOtaPlugin = new OtaWorker(this, mDeviceAddress, mUpgadeFile);

				mOtaPlugin.start();
			}
		}
	}

	// While an upgrade runs, the OTA worker decides which data writes get logged; otherwise
	// everything is logged.
	@Override
	protected boolean checkFileDataPrintPermission(UUID characteristicUuid, int length, byte[] value) {

		if (mDeviceUpgradeStatus == LSUpgradeState.Upgrading && mOtaPlugin != null) {
			return mOtaPlugin.checkPrintPermission(characteristicUuid, length, value);
		} else {
			return true;
		}
	}

	@Override
	protected String getWriteCharacteristicStatus() {
		return null;
	}

	@Override
	protected String getCurrentStatus() {
		return null;
	}

	/**
	 * 同步下一个文件
	 */
	@Override
	protected void syncNextFile(String fileKey) {
		// Takes the head request. If the link is down, each request is failed with
		// DeviceNotConnected and the recursion drains the rest: three queued requests while
		// disconnected give three failures and then the "#FileSync.Next=#" log.
		ATFileSyncSetting setting = null;
		if (fileSyncReqs != null && fileSyncReqs.size() > 0) {
			setting = fileSyncReqs.remove(0);
		}
		if (setting != null && setting.getMsgKey() != null) {
			String logInfor = "#FileSync.Next=" + setting.getMsgKey() + ", Count=" + fileSyncReqs.size() + ", State="
					+ getDeviceConnectState();
			printLogMessage(getGeneralLogInfo(mDeviceAddress, logInfor, LogType.File_Message, null, true));
			if (LSConnectState.ConnectSuccess != getDeviceConnectState()) {
				onSettingPushResults(mDeviceAddress, setting.getMsgKey(), false, LSErrorCode.DeviceNotConnected);
				filePlugin = new FileSyncSession(this, mDeviceAddress);
				syncNextFile(null);
				return;
			}
			// A new session per request, created before the setting is sent, so
			// sendFileSyncSetting sees it idle and starts the transfer instead of queueing it
			// again.
			filePlugin = new FileSyncSession(this, mDeviceAddress);
			sendFileSyncSetting(setting);
		} else {
			printLogMessage(getGeneralLogInfo(mDeviceAddress, "#FileSync.Next=#", LogType.File_Message, null, true));
		}
	}

	// Any write type other than NO_RESPONSE becomes WRITE_TYPE_DEFAULT. The packet goes to the DFU
	// service with cmd 0 and no message key, so its completion never produces a setting result.
	public void sendDfuResponsePacket(byte[] packetData, UUID characteristicUuid, int writeType) {
		int dataPushMode = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
		if (BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE == writeType) {
			dataPushMode = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
		}
		UUID serviceId = GattUuids.APOLLO_DEVICE_DFU_SERVICE_UUID;

		addRsponsePacket(packetData, serviceId, characteristicUuid, dataPushMode, 0, null);
		handleNextBluetoothGattEvent();
	}

	/**
	 * 发送文件数据
	 */
	public void sendDfuResponseBytes(byte[] packetData, UUID characteristicUuid, int writeType) {
		// Same write-type mapping and DFU target as sendDfuResponsePacket, but queued through
		// addResponseBytes instead of addRsponsePacket.
		int dataPushMode = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
		if (BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE == writeType) {
			dataPushMode = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
		}
		UUID serviceId = GattUuids.APOLLO_DEVICE_DFU_SERVICE_UUID;
		addResponseBytes(packetData, serviceId, characteristicUuid, dataPushMode, 0, null);
		handleNextBluetoothGattEvent();
	}

	// Lets the OTA worker, through the Host interface, ask for an MTU; its reply comes back
	// through postMtuChanged while the state is Upgrading.
	public boolean setMtu(int mtu) {
		return requestMtu(mtu);
	}

	/**
	 * 升级状态
	 */
	public void onUpgradeStateChanged(LSUpgradeState upgradeState, int errorCode) {
		// A successful dial transfer does not end the session: the device is sent the Sent status,
		// and the state stays Upgrading until a terminal 185 status arrives in
		// callbackDataPackage. A successful firmware upgrade and any failure clear the upgrade
		// state before reporting. Other states are only forwarded.
		if (LSUpgradeState.UpgradeSuccess == upgradeState) {

			if (mDialStyleFile != null) {
				ATDialStatusSetting dataSet = new ATDialStatusSetting(ATDialSyncStatus.Sent.getValue());
				// Built with the default push serial number, because this status is pushed by the
				// app and does not answer a device packet.
				byte[] value = mDecoder.encodePackage(DEFAULT_PUSH_PACKET_SERILNUMBER, dataSet.encodeCmdBytes(), currentCmdVersion);
				StringBuilder sb = new StringBuilder("sync dial file status,");
				sb.append("cmd=");
				sb.append(ByteUtils.toHexString(dataSet.encodeCmdBytes()));
				printLogMessage(getGeneralLogInfo(mDeviceAddress, sb.toString(), LogType.Warning_Message, null, true));
				writeCommandToDevice(value, false, dataSet.getCmd(), dataSet.getMsgKey());
			} else {
				this.isFirmwareUpdating = false;
				mDeviceUpgradeStatus = LSUpgradeState.Unknown;
				mOtaPlugin = null;
				onFilePushStateChanged(mDeviceAddress, mFileMsgKey, upgradeState.getValue(), errorCode);
			}

		} else {
			// States other than success and failure, such as intermediate phases, leave the worker
			// and status in place so the transfer continues.
			if (LSUpgradeState.UpgradeFailure == upgradeState) {
				this.isFirmwareUpdating = false;
				mDeviceUpgradeStatus = LSUpgradeState.Unknown;
				mOtaPlugin = null;
			}
			onFilePushStateChanged(mDeviceAddress, mFileMsgKey, upgradeState.getValue(), errorCode);
		}

	}

	/**
	 * 更新进度
	 */
	public void onUpgradeProgress(int progress) {
		// Progress is reported under mFileMsgKey, so it is attributed to whichever firmware or
		// dial push set that key.
		onFilePushProgressChanged(mDeviceAddress, mFileMsgKey, progress);
	}

	@Override
	public void init(Context context, Handler mWorkerHandler, GattStateCallback deviceGattState) {
		super.init(context, mWorkerHandler, deviceGattState);
	}

	// The order matters. super runs first, the old registry entry is cleared before a new one is
	// registered, and all per-link state is reset before any step runs. A new decoder and file
	// session are built for this link. An unknown protocol, or a device mode accepted by
	// checkDeviceMode, reports ConnectSuccess straight away and skips the handshake queue.
	@Override
	public void onConnected(GattConnectionWorker connectionWorker, GattService deviceGattService, int mtu) {

		super.onConnected(connectionWorker, deviceGattService, mtu);
		mDeviceInfo = (LSDeviceInfo) connectionWorker.getConnectParams();

		// Clears sync state left over from an earlier connection to the same address before the
		// new handler is registered.
		DeviceSyncState deviceState = GattClientRegistry.getInstance().find(mDeviceAddress);
		if (deviceState != null) {

			deviceState.clear(mDeviceAddress);
		}
		GattClientRegistry.getInstance().register(mDeviceAddress, mWorkerHandler);
		this.mFileMsgKey = null;
		this.isLoginSuccess = false;
		this.mUpgadeFile = null;
		currentCmdVersion = null;
		isSetNotifyDone = false;
		isSupportAncs = false;
		mOtaPlugin = null;
		mReadSetting = null;
		isFirmwareUpdating = false;
		mDeviceUpgradeStatus = LSUpgradeState.Unknown;
		// A concurrent map, because ANCS entries are added by pushes and removed by notification
		// replies that can run on other threads.
		ancsMessageMap = new ConcurrentSkipListMap<String, AncsMessage>();
		mDecoder = new A5ProtoDecoder(mDeviceAddress, decodeListener);

		mDialStyleFile = null;
		filePlugin = new FileSyncSession(this, mDeviceAddress);
		fileSyncReqs = new ArrayList<ATFileSyncSetting>();

		this.dialRemoveSetting = null;

		UUID mDeviceServiceId = null;
		// The protocol type decides which characteristics UuidUtils selects for this link.
		LSProtocolType protocolType = OtaFileManager.getInstance().getProtocolType(deviceGattService.getServiceUuid());
		if (protocolType == LSProtocolType.Unknown) {
			mDeviceServiceId = deviceGattService.getServiceUuid();
			String serviceName = mDeviceServiceId == null ? "null" : mDeviceServiceId.toString();
			String logMessage = "failed to parse protocol,undefined service = " + serviceName;
			printLogMessage(getGeneralLogInfo(mDeviceAddress, logMessage, LogType.Warning_Message, null, true));
			updateDeviceConnectState(LSConnectState.ConnectSuccess);
			return;

		}
		// Device modes that checkDeviceMode accepts connect without the login handshake or
		// characteristic setup.
		if (checkDeviceMode(mDeviceInfo.getWorkingMode())) {
			updateDeviceConnectState(LSConnectState.ConnectSuccess);
			return;
		}
		// Only the protocol's characteristics are kept, and later enable, disable and read steps
		// work on this set.
		Queue<BluetoothGattCharacteristic> characteristicList = UuidUtils.getProtocolCharacteristics(deviceGattService.getGattServices(), protocolType);
		mDeviceGattService.setCharacteristics(characteristicList);

		StringBuilder sb = new StringBuilder("#");
		sb.append("Protocol=");
		sb.append(protocolType);
		sb.append("; characteristics{");
		sb.append(UuidUtils.formatCharacteristics(characteristicList));
		sb.append("}");
		sb.append("; ");
		sb.append(mDeviceInfo.getWorkingMode());
		printLogMessage(getGeneralLogInfo(mDeviceAddress, sb.toString(), LogType.Data_Parse, null, true));
		
		mDeviceInfo.setProtocolType(protocolType.toString());
		// The head step is taken and run at once; later steps are pulled with getNextWorkingflow
		// as each GATT completion arrives.
		currentProtocolMessageQueue = createSyncMsgQueue();
		currentProtocolMessage = currentProtocolMessageQueue.remove();
		currentWorkingflow = currentProtocolMessage.getAction();
		handleProtocolWorkingflow(currentWorkingflow);
	}

	// An upgrade still running when the link drops is failed. The error starts as
	// AbnormalDisconnect, becomes UserCancel for a requested disconnect, and becomes
	// BluetoothUnavailable when the adapter is off, which overrides both. A requested disconnect
	// with Bluetooth off therefore reports BluetoothUnavailable. Writes still queued are then
	// failed by checkUnfinishedResponsePacket.
	@Override
	public void onDisconnect(DisconnectReason disconnectReason) {
		super.onDisconnect(disconnectReason);
		this.dialRemoveSetting = null;
		PushManager.getInstance().cancelPendingMessages(mDeviceAddress);
		if (LSUpgradeState.Upgrading == mDeviceUpgradeStatus) {
			mDeviceUpgradeStatus = LSUpgradeState.Unknown;
			this.isFirmwareUpdating = false;
			int errorCode = LSErrorCode.AbnormalDisconnect.getCode();
			boolean enable = BluetoothController.getInstance().isBluetoothEnabled();
			if (disconnectReason == DisconnectReason.Request) {
				errorCode = LSErrorCode.UserCancel.getCode();
			}
			if (!enable) {
				errorCode = LSErrorCode.BluetoothUnavailable.getCode();
			}
			String logInfor = "file update failed,errorCode=" + errorCode;
			printLogMessage(getGeneralLogInfo(mDeviceAddress, logInfor, LogType.Upgrade_Message, null, true));
			onFilePushStateChanged(mDeviceAddress, mFileMsgKey, LSUpgradeState.UpgradeFailure.getValue(), errorCode);
		}
		// A pending control setting is reported as succeeded, not failed, when the link drops.
		if (mControlSetting != null) {
			StringBuilder sb = new StringBuilder("control setting");
			sb.append(" resp=");
			sb.append(mControlSetting.getState());
			printLogMessage(getGeneralLogInfo(mDeviceAddress, sb.toString(), LogType.Callback_Msg, null, true));
			onSettingPushResults(mDeviceAddress, mControlSetting.getMsgKey(), true, LSErrorCode.Success);
			mControlSetting = null;
		}
		checkUnfinishedResponsePacket();
	}

	// Pending pushes for this address are dropped on cancel, as they are on disconnect.
	@Override
	public void onCancel(int state) {
		super.onCancel(state);
		PushManager.getInstance().cancelPendingMessages(mDeviceAddress);
	}

	/**
	 * 创建同步消息队列
	 */
	private Queue<ProtoMessage> createSyncMsgQueue() {
		// PairToSync runs LOGIN_RESET, WRITE_AUTH_RESPONSE and WAITING_TO_RECEIVE_DATA. Other
		// modes run READ_DEVICE_INFO, RESET_MTU, DISABLE_CHARACTERISTIC, ENABLE_CHARACTERISTIC,
		// WRITE_AUTH_RESPONSE and WAITING_TO_RECEIVE_DATA. WAITING_TO_RECEIVE_DATA is the last
		// step and only logs.
		Queue<ProtoMessage> msgQueue = new LinkedList<ProtoMessage>();
		ProtoMessage readDeviceInfoMDel = new ProtoMessage(DeviceOperationState.READ_DEVICE_INFO);
		ProtoMessage resetMtuMDel = new ProtoMessage(DeviceOperationState.RESET_MTU);
		ProtoMessage disableCharacteristicMDel = new ProtoMessage(DeviceOperationState.DISABLE_CHARACTERISTIC);
		ProtoMessage enableCharacteristicMDel = new ProtoMessage(DeviceOperationState.ENABLE_CHARACTERISTIC);
		ProtoMessage writeAuthResponseMDel = new ProtoMessage(DeviceOperationState.WRITE_AUTH_RESPONSE);
		ProtoMessage waitingToReceiveDataMDel = new ProtoMessage(DeviceOperationState.WAITING_TO_RECEIVE_DATA);
		ProtoMessage loginReset = new ProtoMessage(DeviceOperationState.LOGIN_RESET);
		if (gattClient.getConnectMode() == ConnectionMode.PairToSync) {
			msgQueue.add(loginReset);
			msgQueue.add(writeAuthResponseMDel);
			msgQueue.add(waitingToReceiveDataMDel);
		} else {
			msgQueue.add(readDeviceInfoMDel);
			msgQueue.add(resetMtuMDel);
			msgQueue.add(disableCharacteristicMDel);
			msgQueue.add(enableCharacteristicMDel);
			msgQueue.add(writeAuthResponseMDel);
			msgQueue.add(waitingToReceiveDataMDel);
		}
		return msgQueue;
	}

	// An MTU timeout just restarts the queue, and enable and disable timeouts do nothing here. A
	// read timeout answers any pending read with the cached battery; with Bluetooth off it returns
	// without restarting the queue.
	@Override
	protected void postGattOperationTimeout(GattOperationType operationType, GattOperation gattOperation) {
		if (operationType == GattOperationType.RequestMtu) {
			handleNextBluetoothGattEvent();
		} else if (operationType == GattOperationType.EnableCharacteristic) {

		} else if (operationType == GattOperationType.DisableCharacteristic) {

		} else if (operationType == GattOperationType.ReadCharacteristic) {
			String logMessage = "failed to read character,times out....";
			printLogMessage(getSupperLogInfo(mDeviceAddress, logMessage, LogType.Read_Character, null, false));
			if (!BluetoothController.getInstance().isBluetoothEnabled()) {
				logMessage = "unhandle read character request,bluetooth status error..";
				printLogMessage(getSupperLogInfo(mDeviceAddress, logMessage, LogType.Warning_Message, null, false));
				if (mReadSetting != null) {
					callbackBattery(mReadSetting.getMsgKey(), mBatteryInfo, "Read[BT].Timeout");
					mReadSetting = null;
				}
				return;
			}

			handleNextBluetoothGattEvent();

			if (mReadSetting != null) {
				callbackBattery(mReadSetting.getMsgKey(), mBatteryInfo, "Read.Timeout");
				mReadSetting = null;
			}

		}

	}

	// Dispatches on arg1. The value 3 carries raw battery bytes and 5 carries an ATImageInfo, both
	// posted by postCharacteristicRead; 1 carries a ProtoPacket for callbackDataPackage. Messages
	// with no object are ignored.
	@Override
	protected void postHandleMessage(Message msg) {
		if (msg == null || msg.obj == null) {
			return;
		}
		if (3 == msg.arg1) {
			// callback
			byte[] el = (byte[]) msg.obj;
			final ATBatteryInfo data = new ATBatteryInfo(el);
			// When bit value 2 of the flag is clear, the battery level is computed from the
			// voltage. A flag of 0 is recomputed, while a flag of 2 keeps the parsed level.
			if ((data.getFlag() & 2) != 2) {
				data.setBattery(DataParseUtils.getPedometerBattery(mDeviceInfo, data.getVoltage()));
			}
			this.mBatteryInfo = data;
			String logInfor = "#" + data.toString();
			LogManager.getInstance().sendMessage(mDeviceAddress, LogType.Data_Parse, true, logInfor, null);
			if (mReadSetting != null) {
				onSettingPushResponse(mDeviceAddress, mReadSetting.getMsgKey(), data);
				mReadSetting = null;
			}

		} else if (5 == msg.arg1) {
			if (mReadSetting != null) {
				ATImageInfo info = (ATImageInfo) msg.obj;
				StringBuilder sb = new StringBuilder("call back image info");
				sb.append(" >> ");
				sb.append(info.toString());
				LogManager.getInstance().sendMessage(mDeviceAddress, LogType.Callback_Msg, true, sb.toString(), null);
				onSettingPushResponse(mDeviceAddress, mReadSetting.getMsgKey(), info);
				mReadSetting = null;
			}
		} else if (1 == msg.arg1) {

			// callback data
			callbackDataPackage((ProtoPacket) msg.obj);
		}
	}

	/**
	 * 异常断开，检测已发送，还没有发送完成的包
	 */
	private void checkUnfinishedResponsePacket() {

		// Fails every queued keyed write with AbnormalDisconnect, then empties the queue. The key
		// is rebuilt from the command and the address, not taken from the packet's own key. Any
		// exception is printed and swallowed so that disconnect handling goes on.
		try {
			Queue<GattOperation> unfinishList = getBluetoothGattEventQueue();
			if (unfinishList == null || unfinishList.size() == 0) {
				return;
			}
			// The count is taken before the loop because each remove shrinks the queue.
			int count = unfinishList.size();
			for (int i = 0; i < count; i++) {
				GattOperation gattOperation = unfinishList.remove();
				if (gattOperation != null) {
					if (GattOperationType.WriteCharacteristic == gattOperation.getOperationType()) {
						GattPacket operationValue = gattOperation.getPacket();
						if (operationValue != null && operationValue.hasMsgKey()) {
							String pushKey = UuidUtils.buildMsgKey(operationValue.getCmd(), mDeviceAddress);
							onSettingPushResults(mDeviceAddress, pushKey, false, LSErrorCode.AbnormalDisconnect);
						}
					}
				}
			}
			clearBluetoothGattEventQueue();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 发送状态改变事件
	 */
	@Override
	protected void postCharacteristicActionStateChange(GattOperationType operation, UUID serviceUuid, UUID characteristicUuid) {

		// DisableDone moves to the next step. EnableDone during an upgrade is the old-device reset
		// finishing, so upgradeDevice is called again to start the transfer; otherwise it goes to
		// the handshake logic. ReadDone restarts the queue, and old products also advance past
		// READ_DEVICE_INFO. Enabling the ANCS service turns on support for text and call pushes.
		if (GattOperationType.DisableDone == operation) {
			// 禁用完成
			handleProtocolWorkingflow(getNextWorkingflow());

		} else if (GattOperationType.EnableDone == operation) {
			// Reached on the old-device path, where enabling A701 was the reset step and
			// mUpgadeFile and mFileMsgKey were already set.
			if (isUpdating()) {// 处于升级状态
				upgradeDevice(mUpgadeFile, mFileMsgKey, false);
			} else {
				handleCharacteristicEnableAction(operation, serviceUuid, characteristicUuid);
			}
		} else if (GattOperationType.ReadDone == operation) {
			// 读取字段成功
			handleNextBluetoothGattEvent();
			// Only old products issue the device-info read in READ_DEVICE_INFO, so only their read
			// completion advances the flow.
			if(isOldProduct()){
				handleProtocolWorkingflow(getNextWorkingflow());
			}
			

		}else if (GattOperationType.EnableCharacteristic==operation) {
				// isSupportAncs is reset on every connect and set only here, so ANCS pushes fail
				// until this enable completes.
				if(serviceUuid!=null&&serviceUuid.equals(GattUuids.SERVICE_UUID_ANCS)){
					isSupportAncs=true;
				}
			}
	}

	/**
	 * 读取到字段值
	 *
	 */
	@Override
	protected void postCharacteristicRead(UUID serviceUuid, UUID characteristicUuid, final byte[] data) {

		// Device-info reads are parsed in place. ANCS reads go to the worker handler: the image
		// characteristic as arg1 5, any other ANCS read as battery bytes with arg1 3. The A5 read
		// characteristic holds the device MTU in little-endian order, so the bytes F4 00 read as
		// 244 and lead to requestMtu(247) in resetMtuValue.
		if (GattUuids.DEVICEINFO_SERVICE_UUID.equals(serviceUuid)) {
			// 系统版本字段
			parseCharacteristicReadResults(serviceUuid, characteristicUuid, data);
		} else if (GattUuids.SERVICE_UUID_ANCS.equals(serviceUuid)) {
			if (characteristicUuid.equals(GattUuids.CHARACTERISTIC_UUID_ANCS_IMAGE_READ)) {
				// 读取到图片字段信息
				ATImageInfo info = new ATImageInfo(data);
				Message msg = mWorkerHandler.obtainMessage();
				msg.arg1 = 5;
				msg.obj = info;
				mWorkerHandler.sendMessage(msg);
			} else {
				// 读取到电池电压
				Message msg = mWorkerHandler.obtainMessage();
				msg.arg1 = 3;
				msg.obj = data;
				mWorkerHandler.sendMessage(msg);
			}
		} else if (GattUuids.PEDOMETER_SERVICE_UUID_A5.equals(serviceUuid)) {
			if (characteristicUuid.equals(GattUuids.PEDOMETER_A5_READ_CHARACTERISTIC_UUID)) {
				// read current mtu value
				int mtuValue = ByteUtils.bytesToInt(data, ByteOrder.LITTLE_ENDIAN);
				resetMtuValue(mtuValue);

			}

		}
		// Runs for every read, including ones with no matching service, so the write queue never
		// stalls on a read.
		handleNextBluetoothGattEvent();
	}

	/**
	 * 数据推送到设备
	 */
	@Override
	protected void postCharacteristicWrite(UUID serviceUuid, UUID characteristicUuid, final byte[] data, GattPacket packet) {

		// A result is reported only after the last frame of a keyed packet is written. Dial-info
		// and file commands wait for the device's reply instead; their early return also skips the
		// service routing and queue restart below.
		if (packet != null && packet.hasMsgKey() && packet.getFrameCount() == packet.getFrameIndex()) {
			if (packet.getCmd() == ATCmdProfile.PushDialInfo || FileSyncSession.isFileCmd(packet.getCmd())) {
				// 等待响应
				String logInfor = "#OnSettingResp.Waiting=" + String.format("%02x", packet.getCmd());
				printLogMessage(getGeneralLogInfo(mDeviceAddress, logInfor, LogType.Callback_Msg, null, true));
				return;
			}
			onSettingPushResults(mDeviceAddress, packet.getMsgKey(), true, LSErrorCode.Success);
		}

		// After the LOGIN_RESET write the flow moves on, but the auth response is sent only if
		// login has already succeeded. After the auth-response write the flow moves to waiting.
		// Any other A5 write just restarts the queue.
		if (serviceUuid.equals(GattUuids.PEDOMETER_SERVICE_UUID_A5)) {
			if (currentWorkingflow == DeviceOperationState.LOGIN_RESET) {
				isSetNotifyDone = true;
				currentWorkingflow = getNextWorkingflow();
				if (currentWorkingflow == DeviceOperationState.WRITE_AUTH_RESPONSE&& isLoginSuccess) {
					handleProtocolWorkingflow(currentWorkingflow);
				}

			}else if (currentWorkingflow == DeviceOperationState.WRITE_AUTH_RESPONSE) {
				handleProtocolWorkingflow(getNextWorkingflow());
			} else {
				handleNextBluetoothGattEvent();
			}

			// Writes on the file characteristic are also forwarded to the file session so it can
			// send its next chunk.
			if (FileSyncSession.isWriteFileCharacteristic(characteristicUuid) && filePlugin != null) {
				filePlugin.getWriteCallback().onCharacteristicWrite(serviceUuid, characteristicUuid, data, packet);
			}

		} else if (serviceUuid.equals(GattUuids.SERVICE_UUID_ANCS)) {
			handleNextBluetoothGattEvent();
		} else if (serviceUuid.equals(GattUuids.APOLLO_DEVICE_DFU_SERVICE_UUID)) {
			handleNextBluetoothGattEvent();
			if (mOtaPlugin != null) {
				mOtaPlugin.getGattHandler().onCharacteristicWrite(serviceUuid, characteristicUuid, data, packet);
			}
		}
	}

	/**
	 * 设备数据字段改变事件
	 */
	@Override
	protected void postCharacteristicChange(UUID serviceUuid, UUID characteristicUuid, final byte[] data) {

		// On the A5 service, the file characteristic feeds the file session and all other
		// characteristics are decoded with the MOMBO_PLUS_COMMAND_VERSION. The WeChat service is
		// decoded with no version. ANCS indications go to the text or image reply handlers. DFU
		// notifications go to the OTA worker or, when there is none, to DeviceDataConverter.
		if (serviceUuid.equals(GattUuids.PEDOMETER_SERVICE_UUID_A5)) {

			if (FileSyncSession.isWriteFileCharacteristic(characteristicUuid) && filePlugin != null) {
				// 文件推送
				filePlugin.saveFileData(data);
			} else {
				mDecoder.decodePackage(characteristicUuid, data, MOMBO_PLUS_COMMAND_VERSION);
			}

		} else if (serviceUuid.equals(GattUuids.PEDOMETER_SERVICE_UUID_WECHAT)) {
			mDecoder.decodePackage(characteristicUuid, data, null);

		} else if (serviceUuid.equals(GattUuids.SERVICE_UUID_ANCS)) {
			if (GattUuids.CHARACTERISTIC_UUID_ANCS_TEXT_INDICATE.equals(characteristicUuid)) {
				handleTextMessageResp(data, characteristicUuid);
			} else if (GattUuids.CHARACTERISTIC_UUID_ANCS_IMAGE_INDICATE.equals(characteristicUuid)) {
				handleImageMessageResp(data, characteristicUuid);
			}
		} else if (serviceUuid.equals(GattUuids.APOLLO_DEVICE_DFU_SERVICE_UUID)) {
			if (mOtaPlugin != null) {
				mOtaPlugin.getGattHandler().onCharacteristicChanged(serviceUuid, characteristicUuid, data);
			} else {
				DeviceDataConverter.handleDfuNotify(characteristicUuid, data, new DeviceDataHandler(this));
			}

		}

	}

	// During an upgrade the OTA worker owns MTU changes. Otherwise the usable payload is the MTU
	// minus the 3-byte ATT header, capped at 512, with 20 as the fallback: 247 gives 244, 23 gives
	// 20, 600 gives 512, and 3 gives 0, which becomes 20.
	@Override
	protected void postMtuChanged(BluetoothGatt gatt, int mtu, int status) {
		if (LSUpgradeState.Upgrading == mDeviceUpgradeStatus) {
			if (mOtaPlugin != null) {
				mOtaPlugin.getGattHandler().onMtuChanged(gatt, mtu, status);
			}
		} else {
			mtuOfData = Math.min(mtu - 3, 512);
			mtuOfData = mtuOfData > 0 ? mtuOfData : 20;

			StringBuilder sb = new StringBuilder("A5SyncWorkerDel.onMtuChanged:");
			sb.append(mtu);
			sb.append("(");
			sb.append(mtuOfData);
			sb.append(")");
			sb.append("; staus=");
			sb.append(status);
			printLogMessage(getGeneralLogInfo(mDeviceAddress, sb.toString(), LogType.Warning_Message, null, true));

			// Only the handshake's MTU step advances here, so MTU changes after the handshake do
			// not replay steps.
			if (currentWorkingflow == DeviceOperationState.RESET_MTU) {

				handleProtocolWorkingflow(getNextWorkingflow());
			}
		}

	}

	/**
	 * 蓝牙事件处理
	 */
	final void handleProtocolWorkingflow(DeviceOperationState msgAction) {
		// Each step either starts a GATT operation, whose completion callback advances the flow,
		// or advances at once by recursion. READ_DEVICE_INFO is skipped on newer products or when
		// the read cannot start. RESET_MTU is passed straight through, because the MTU request
		// comes from the MTU read in postCharacteristicRead. A null action is logged and nothing
		// runs.
		if (null == msgAction) {
			printLogMessage(getGeneralLogInfo(mDeviceAddress, "failed to handle msg action,is null.", LogType.Warning_Message, null, true));
		} else {
			if (msgAction == DeviceOperationState.READ_DEVICE_INFO) {
				if (isOldProduct()) {
					List<String> shortIds = new ArrayList<String>();
					shortIds.add("2A23");
					boolean asSuccess = super.readCharacteristic(shortIds);
					if (!asSuccess) {
						handleProtocolWorkingflow(getNextWorkingflow());
					}
				}else {
					handleProtocolWorkingflow(getNextWorkingflow());
				}

			} else if (msgAction == DeviceOperationState.RESET_MTU) {
				handleProtocolWorkingflow(getNextWorkingflow());
			} else if (msgAction == DeviceOperationState.DISABLE_CHARACTERISTIC) {
				// Notifications on A501 and FEC8 are turned off first; the DisableDone callback
				// then starts the enable step.
				List<String> shortIds = new ArrayList<String>();
				shortIds.add("A501");
				shortIds.add("FEC8");
				disableCharacteristic(shortIds, mDeviceGattService.getGattServices());
			} else if (msgAction == DeviceOperationState.ENABLE_CHARACTERISTIC) {
				// 订阅通知服务
				enableCharacteristic(null, mDeviceGattService.getGattServices());
			} else if (msgAction == DeviceOperationState.WRITE_AUTH_RESPONSE) {
				// The login response reuses the serial number of the last device packet, so
				// analyzeDataPacket must have run before this step. A configured factory mode
				// replaces the response once and is then cleared. It is sent with cmd 1 and no
				// key, so no setting result is reported.
				byte[] value = CommandEncoder.encodeLoginResponse("01", currentCmdVersion);
				if(checkFactoryMode()) {
					value=ByteUtils.stringToBytes(this.mControlSetting.getFactoryMode());
					this.mControlSetting.setFactoryMode(null);
				}
				String msgKey = null;
				String serialNumbers = this.currentDataPackage.getPacketSerialNumber();
				byte[] finalValue = mDecoder.encodePackage(serialNumbers, value, currentCmdVersion);
				writeCommandToDevice(finalValue, false, 1, msgKey);
			}else if (msgAction==DeviceOperationState.LOGIN_RESET) {
				// The reset is a status-control setting with value 0; its write completion in
				// postCharacteristicWrite moves the flow on.
				ATStatusControlSetting dataSet = new ATStatusControlSetting(0);
				writeCommandToDevice(mDecoder.encodePackage(DEFAULT_PUSH_PACKET_SERILNUMBER, dataSet.encodeCmdBytes(), currentCmdVersion), false, dataSet.getCmd(), null);
			} else {
				// WAITING_TO_RECEIVE_DATA is the end of the handshake; after it, the flow is
				// driven by device packets.
				if (msgAction == DeviceOperationState.WAITING_TO_RECEIVE_DATA) {
					// 等待接收数据
					printLogMessage(getGeneralLogInfo(mDeviceAddress, "waiting for measurement data update...", LogType.Warning_Message, null, true));
				} else {
					String msg = "failed to handle msg action,undefined=" + msgAction;
					printLogMessage(getGeneralLogInfo(mDeviceAddress, msg, LogType.Warning_Message, null, true));
				}
			}

		}
	}

	/**
	 * 取消升级
	 */
	private void cancelFileUpdating(String pushKey, IDeviceSetting setting) {
		// Cancelling a file sync only stops the file session. Otherwise the running OTA or dial
		// push is reported as UpgradeFailure with UserCancel under its own key, the worker is
		// cancelled and the state is cleared, and only then is the cancel request itself reported
		// as succeeded. mFileMsgKey is used before it is nulled.
		StringBuilder sb = new StringBuilder("#FileSync.Cancel=");
		sb.append(mFileMsgKey);
		sb.append("; pushKey=");
		sb.append(pushKey);
		sb.append("; filePlugin=");
		sb.append(filePlugin);
		printLogMessage(getGeneralLogInfo(mDeviceAddress, sb.toString(), LogType.Warning_Message, null, true));

		if (setting != null && setting instanceof ATFileSyncSetting) {
			if (filePlugin != null) {
				filePlugin.cancelSync();
			}
		} else {
			onFilePushStateChanged(mDeviceAddress, mFileMsgKey, LSUpgradeState.UpgradeFailure.getValue(), LSErrorCode.UserCancel.getCode());
			if (mOtaPlugin != null) {
				mOtaPlugin.cancel();
			}
			mDeviceUpgradeStatus = LSUpgradeState.Unknown;
			mOtaPlugin = null;
			mFileMsgKey = null;
			onSettingPushResults(mDeviceAddress, pushKey, true, LSErrorCode.Success);
		}

	}

	// The value read from the device is a payload size, so 3 is added for the ATT header: 244 asks
	// for 247. A negative value, or a request that cannot be made, skips the step; otherwise
	// postMtuChanged advances.
	private void resetMtuValue(int mtu) {
		String logInfor = "request mtu on syncing:" + mtu + "; status=" + currentWorkingflow;
		printLogMessage(getGeneralLogInfo(mDeviceAddress, logInfor, LogType.Warning_Message, null, true));
		if (mtu < 0) {
			// 未成功设置mtu 跳过

			handleProtocolWorkingflow(getNextWorkingflow());
			return;
		}
		if (!requestMtu(mtu + 3)) {
			// 未成功设置mtu 跳过

			handleProtocolWorkingflow(getNextWorkingflow());
			return;
		}
	}

	/**
	 * 设备连接状态更新
	 *
	 * @param state
	 */
	private void updateDeviceConnectState(LSConnectState state) {
		// Only these four states are forwarded; any other LSConnectState is dropped, and the
		// status is mapped to ConnectState by its value.
		if (LSConnectState.ConnectSuccess == state || LSConnectState.Disconnect == state || LSConnectState.ConnectFailure == state
				|| LSConnectState.Connecting == state) {
			ConnectState connectState = ConnectState.fromValue(state.getStatus());
			callbackConnectState(connectState);
		}
	}

	/**
	 * 运动模式数据解析
	 */
	private void analyzeSportsModePacket(ProtoPacket packet) {
		// For the MOMBO_PLUS version, the first four hex characters (two bytes) of the tag are
		// dropped before parsing. A flag of 1 gets no reply yet; any other flag is answered with a
		// sports response that reuses the packet's serial number.
		String contentData = packet.getProtocolTag();
		if (MOMBO_PLUS_COMMAND_VERSION.equalsIgnoreCase(packet.getCommandVersion())) {
			contentData = new String(packet.getProtocolTag().substring(4));
		}

		mSportsNotify = (ATExerciseNotify) ATDataProfile.parseData(ByteUtils.hexToBytes(contentData), mDeviceAddress);
		if (mSportsNotify == null) {
			printLogMessage(getGeneralLogInfo(mDeviceAddress, "failed to parse sports mode,has exception...", LogType.Warning_Message, null, false));
			return;
		}
		byte[] finalValue = null;
		String serialNumbers = packet.getPacketSerialNumber();
		if (mSportsNotify.getFlag() == 1) {
			// GPS状态获取 和 等待GPS数据接收确认
			printLogMessage(getGeneralLogInfo(mDeviceAddress, "waiting for gps state and positioning confirm......", LogType.Warning_Message, null, false));
		} else {
			printLogMessage(getGeneralLogInfo(mDeviceAddress, "response sport status notify...", LogType.Warning_Message, null, false));
			byte[] payload = CommandEncoder.formatSportsResponse(mSportsNotify, null);
			finalValue = mDecoder.encodePackage(serialNumbers, payload, currentCmdVersion);
			writeCommandToDevice(finalValue, false, 1, null);
		}
	}

	/**
	 * 数据解析
	 */
	@SuppressLint("InlinedApi")
	final void analyzeDataPacket(ProtoPacket currentDataPacket) {

		// The command is read as hex: "50" is 80, "E1" is 225 and "1A" is 26. Invalid commands,
		// for which parsePackageCommand returns 255, are logged and dropped. Every valid packet
		// becomes currentDataPackage, and its version becomes the one used by all later
		// encodePackage calls.
		byte[] finalValue = null;
		String command = currentDataPacket.getPacketCommand();
		String serialNumbers = currentDataPacket.getPacketSerialNumber();

		int cmd = A5ProtoDecoder.parsePackageCommand(command);
		if (cmd == 255) {
			// invalid command
			String errorMessage = "failed to parse data package command,has exception...";
			errorMessage += currentDataPacket.toString();
			printLogMessage(getGeneralLogInfo(mDeviceAddress, errorMessage, LogType.Warning_Message, null, true));
			return;
		}

		int cmdVal = Integer.parseInt(command, 16);
		this.currentDataPackage = currentDataPacket;

		this.currentCmdVersion = this.currentDataPackage.getCommandVersion();

		byte[] responseData = null;
		// User-info requests are answered with stored or default user info. The first one on a
		// link that is not yet connected also queues a config query and reports ConnectSuccess,
		// and the query is queued after the user-info reply.
		if (80 == cmdVal) {
			byte[] value = null;
			ATUserInfo mUserInfo = mDeviceInfo.getUserInfo();
			if (mUserInfo == null) {
				// 系统用户数据
				mUserInfo = CommandEncoder.getDefaultUserInfo();
				value = CommandEncoder.formatUserInfo(mUserInfo);

			} else {
				StringBuilder sb = new StringBuilder("syncing,update user info=");
				sb.append(mUserInfo.toString());
				printLogMessage(getGeneralLogInfo(mDeviceAddress, sb.toString(), LogType.Warning_Message, null, true));
				value = CommandEncoder.formatUserInfo(mUserInfo);
			}

			finalValue = mDecoder.encodePackage(serialNumbers, value, currentCmdVersion);
			writeCommandToDevice(finalValue, false, 1, null);

			// 更新连接状态

			if (getDeviceConnectState() != LSConnectState.ConnectSuccess) {
				queryConfig();
				updateDeviceConnectState(LSConnectState.ConnectSuccess);
			}
		} else if (225 == cmdVal) {
			// Sports-mode notifications get their own reply logic in analyzeSportsModePacket.
			analyzeSportsModePacket(currentDataPacket);
		} else if (26 == cmdVal) {
			ATDeviceData data = ATDataProfile.parseData(currentDataPacket.getContentData(), mDeviceAddress);
			if (data != null && data instanceof ATWorkStateData) {
				responseData = ((ATWorkStateData) data).formatRespPacket(true);
				finalValue = mDecoder.encodePackage(serialNumbers, responseData, currentCmdVersion);
				writeCommandToDevice(finalValue, false, 1, null);
			} else {
				String command1 = "01";
				responseData = CommandEncoder.formatCommonResponse(command1, command);
				finalValue = mDecoder.encodePackage(serialNumbers, responseData, currentCmdVersion);
				writeCommandToDevice(finalValue, false, 1, null);
			}
		} else if (FileSyncSession.isFileCmd(cmdVal)) {
			ATDeviceData result = ATDataProfile.parseData(currentDataPacket.getContentData(), mDeviceAddress);
			filePlugin.handleDeviceMessage(result, currentDataPacket);
		} else {
			// 未定义操作，统一应答
			String command1 = "01";
			responseData = CommandEncoder.formatCommonResponse(command1, command);
			finalValue = mDecoder.encodePackage(serialNumbers, responseData, currentCmdVersion);
			writeCommandToDevice(finalValue, false, 1, null);
		}

	}

	// A ringing call is sent as incoming-call packets built from the number; any other call state
	// sends a fixed six-byte frame. All go to the ANCS text characteristic without response and
	// with cmd 2. Until isSetNotifyDone is true they stay queued for a later restart.
	private void sendPhoneStateMessageToDevice(String phoneNumber, int messageType) {
		UUID serviceId = GattUuids.SERVICE_UUID_ANCS;
		UUID characteristicId = GattUuids.CHARACTERISTIC_UUID_ANCS_TEXT_WRITE;
		if (messageType == LSPhoneCallState.Ringing.getValue()) {
			// 来电信息
			List<byte[]> originCommands = A5ProtoDecoder.formatIncomingCallMessage(phoneNumber);
			if (originCommands != null && originCommands.size() > 0) {
				for (byte[] originCommand : originCommands) {
					addRsponsePacket(originCommand, serviceId, characteristicId, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE, 2, null);
				}
				if (isSetNotifyDone) {
					handleNextBluetoothGattEvent();
				}

			}
		} else {
			byte[] value = { 1, 4, 1, 2, 0, 3 };
			addRsponsePacket(value, serviceId, characteristicId, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE, 2, null);
			if (isSetNotifyDone) {
				handleNextBluetoothGattEvent();
			}
		}
	}

	/**
	 * 更新来电提醒
	 *
	 * @param setting
	 */
	private void updateCallReminderToDevice(DeviceContext setting) {
		// Always sent with command 106 and the setting's key, whatever command the setting
		// carries.
		byte[] value = setting.getData();

		value = mDecoder.encodePackage(DEFAULT_PUSH_PACKET_SERILNUMBER, value, currentCmdVersion);
		writeCommandToDevice(value, false, 106, setting.getMsgKey());

	}

	/**
	 * 更新闹钟
	 */
	private void updatePedometerAlarmClock(DeviceContext setting) {
		// Unlike the call reminder, this uses the setting's own command number.
		byte[] value = setting.getData();
		value = mDecoder.encodePackage(DEFAULT_PUSH_PACKET_SERILNUMBER, value, currentCmdVersion);
		writeCommandToDevice(value, false, setting.getCmd(), setting.getMsgKey());
	}

	// During OTA, and for requests that are not ATReadSetting, the cached battery is returned at
	// once. A read is allowed when connected or while the handshake is waiting for data. A read
	// that arrives while another is pending is logged and gets no reply from this call.
	private void handleReadMessage(DeviceContext pushMsg) {

		IDeviceSetting dataSetting = null;

		if (LSUpgradeState.Upgrading == mDeviceUpgradeStatus && mUpgadeFile != null) {
			callbackBattery(pushMsg.getMsgKey(), this.mBatteryInfo, "OTA");
			return;
		}
		dataSetting = pushMsg.getSyncSetting();

		if (dataSetting != null && dataSetting instanceof ATReadSetting) {
			if (getDeviceConnectState() != LSConnectState.ConnectSuccess && currentWorkingflow != DeviceOperationState.WAITING_TO_RECEIVE_DATA) {
				callbackBattery(pushMsg.getMsgKey(), this.mBatteryInfo, "Not Connected");
				return;
			}
			
			if (mReadSetting != null) {
				printLogMessage(
						getGeneralLogInfo(mDeviceAddress, "no permission to read device's battery again,waiting.", LogType.Read_Character, null, false));
				return;
			}
			mReadSetting = (ATReadSetting) dataSetting;
			List<String> shortIds = new ArrayList<String>();
			shortIds.add(mReadSetting.getReadName());
			// If the read cannot start, an empty battery info is returned and the slot is freed
			// for the next read.
			boolean readAble = super.readCharacteristic(shortIds);

			if (!readAble) {
				StringBuilder logInfor = new StringBuilder("failed to read device voltage,unsupported....");
				logInfor.append(mDeviceGattService.getCharacteristics());
				printLogMessage(getGeneralLogInfo(mDeviceAddress, logInfor.toString(), LogType.Read_Character, null, false));

				ATBatteryInfo data = new ATBatteryInfo(null);
				onSettingPushResponse(mDeviceAddress, pushMsg.getMsgKey(), data);
				mReadSetting = null;
			}
		} else {
			callbackBattery(pushMsg.getMsgKey(), this.mBatteryInfo, "Unsupported");
		}

	}

	/**
	 * 在线消息推送发送
	 * 
	 * @param pushMsg
	 */
	private void writePushMessage(DeviceContext pushMsg) {

		// Dispatches on the push command. 3 is an ANCS text or image message and 2 is a call. 105
		// is an alarm and 106 a call reminder. Next come dial removal, custom command settings and
		// burn-code settings; everything else is encoded and written under the push's key.
		byte[] value = null;
		int pushType = pushMsg.getCmd();
		String msgKey = pushMsg.getMsgKey();

		if (3 == pushType) {
			// Without an enabled ANCS characteristic, the push is answered and failed with
			// ParameterError, and nothing is written.
			if (!isSupportAncs) {
				printLogMessage(getGeneralLogInfo(mDeviceAddress, "no permission to send ancs message,characteristic no enable...", LogType.Warning_Message, null, true));
				onSettingPushResponse(mDeviceAddress, msgKey, pushMsg.getAncsMessage());
				callbackTextMessageResp(null, false, LSErrorCode.ParameterError);
				return;
			}
			if (pushMsg.getAncsMessage() == null) {
				printLogMessage(getGeneralLogInfo(mDeviceAddress, "failed to send ancs message,no data...", LogType.Warning_Message, null, true));
				onSettingPushResponse(mDeviceAddress, msgKey, pushMsg.getAncsMessage());
				callbackTextMessageResp(null, false, LSErrorCode.ParameterError);
				return;
			}

			AncsMessage msgData = pushMsg.getAncsMessage();
			// The first message stored for a key is kept; the reply handlers look messages up by
			// this key.
			if (!ancsMessageMap.containsKey(msgData.getMsgKey())) {
				ancsMessageMap.put(msgData.getMsgKey(), msgData);
			}

			// Image messages send only the summary here; the image body is sent when the device
			// asks for it in handleImageMessageResp.
			if (msgData.getImage() != null) {
				LSAppCategory mType = LSAppCategory.getMessageID(msgData.getCategory());
				StringBuilder sb = new StringBuilder("push image message,msgId=");
				sb.append(msgData.getMessageId());
				sb.append("; msgType=");
				sb.append(mType);
				sb.append("; title=");
				sb.append(msgData.getTitle());
				sb.append("; width=");
				sb.append(msgData.getImage().getWidth());
				sb.append("; height=");
				sb.append(msgData.getImage().getHeight());
				printLogMessage(getSupperLogInfo(mDeviceAddress, sb.toString(), LogType.Push_Message, null, true));

				sendImageSummary(msgData, msgData.getMsgKey());
			} else {
				LSAppCategory mType = LSAppCategory.getMessageID(msgData.getCategory());
				StringBuilder sb = new StringBuilder("push text message,msgId=");
				sb.append(msgData.getMessageId());
				sb.append("; msgType=");
				sb.append(mType);
				sb.append("; title=");
				sb.append(msgData.getTitle());
				sb.append("");
				printLogMessage(getSupperLogInfo(mDeviceAddress, sb.toString(), LogType.Push_Message, null, true));

				value = msgData.getTextData();

				// Text is split to the current payload size and written as ANCS frames with no
				// key. The push result therefore comes from the device's reply in
				// handleTextMessageResp, not from write completion.
				AncsPacketSplitter parsePacket = new AncsPacketSplitter(value);
				List<byte[]> packets = parsePacket.splitTextPackets(mtuOfData);

				if (packets != null) {
					for (byte[] packet : packets) {
						writeCommandToDevice(packet, true, pushType, null);
					}
				} else {
					onSettingPushResponse(mDeviceAddress, msgKey, msgData);
					ancsMessageMap.remove(msgData.getMsgKey());
					callbackTextMessageResp(msgData, false, LSErrorCode.ParameterError);
				}

			}

		} else if (2 == pushType) {
			// 来电
			if (!isSupportAncs) {
				printLogMessage(
						getGeneralLogInfo(mDeviceAddress, "no permission to send call message to device,characteristic no enable...", LogType.Warning_Message, null, true));
				return;
			}
			AncsMessage msgData = pushMsg.getAncsMessage();
			if (!ancsMessageMap.containsKey(msgData.getMsgKey())) {
				ancsMessageMap.put(msgData.getMsgKey(), msgData);
			}
			sendPhoneStateMessageToDevice(msgData.getTitle(), msgData.getCallState());
		} else if (pushType == 105) {
			updatePedometerAlarmClock(pushMsg);
			return;
		} else if (pushType == 106) {
			updateCallReminderToDevice(pushMsg);
			return;
		} else if (pushMsg.getSyncSetting() != null && pushMsg.getSyncSetting() instanceof ATDialRemoveSetting) {

			// Resets the upgrade status before removal, and the removal setting is kept so that
			// callbackDataPackage can match the device's dial-info response to this request.
			mDeviceUpgradeStatus = LSUpgradeState.Unknown;
			dialRemoveSetting = (ATDialRemoveSetting) pushMsg.getSyncSetting();
			value = mDecoder.encodePackage(DEFAULT_PUSH_PACKET_SERILNUMBER, pushMsg.getData(), currentCmdVersion);
			writeCommandToDevice(value, false, pushType, pushMsg.getMsgKey());
			return;
		} else {
			IDeviceSetting dataSetting = pushMsg.getSyncSetting();
			// Custom command settings build their own bytes in handleCustomSetting.
			if (dataSetting != null && dataSetting instanceof IDeviceCmdSetting) {

				handleCustomSetting((IDeviceCmdSetting) dataSetting, pushMsg.getMsgKey());
				return;
			}

			if (dataSetting != null && dataSetting instanceof ATBurnCodeSetting) {
				// 烧码指令
				updateConnectionMode(ConnectionMode.BurnCode);
				ATBurnCodeSetting data = (ATBurnCodeSetting) dataSetting;
				ATBurnCodeData burnCodeData = new ATBurnCodeData(null);
				burnCodeData.setDeviceId(data.getDeviceId());
				burnCodeData.setDeviceType(data.getDeviceType());
				burnCodeData.setManufactureData(data.getManufactureData());
				mDeviceInfo.setBurnCodeData(burnCodeData);
				mDeviceInfo.setDeviceMode(ATDeviceMode.FactoryMode.getValue());
				// The success is reported before the link drops, because the disconnect fails the pending setting.
				onSettingPushResults(mDeviceAddress, pushMsg.getMsgKey(), true, LSErrorCode.Success);
				cancelDeviceConnected(DisconnectReason.Cancel);
				return;
			}
			// The generic path reports its result on write completion, through the key, unless the
			// command is a dial-info or file command.
			value = mDecoder.encodePackage(DEFAULT_PUSH_PACKET_SERILNUMBER, pushMsg.getData(), currentCmdVersion);
			writeCommandToDevice(value, false, pushType, msgKey);
		}

	}

	/**
	 * 数据推送入队列
	 */
	@SuppressLint("InlinedApi")
	public synchronized void writeCommandToDevice(byte[] value, boolean isAncs, int cmd, String msgKey) {

		// Synchronized so packets from different callers enter the queue whole. ANCS data goes
		// without response to the ANCS text characteristic, through addResponseBytes when the
		// payload is larger than 20 and addRsponsePacket otherwise. Everything else goes to the A5
		// write characteristic with the default write type. Each call restarts the queue.
		int valueType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
		final UUID serviceUUID;
		final UUID characteristicUUID;
		if (isAncs) {
			valueType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
			serviceUUID = GattUuids.SERVICE_UUID_ANCS;
			characteristicUUID = GattUuids.CHARACTERISTIC_UUID_ANCS_TEXT_WRITE;

			if (mtuOfData > 20) {
				addResponseBytes(value, serviceUUID, characteristicUUID, valueType, cmd, msgKey);
				handleNextBluetoothGattEvent();
			} else {
				addRsponsePacket(value, serviceUUID, characteristicUUID, valueType, cmd, msgKey);
				handleNextBluetoothGattEvent();
			}
		} else {
			addRsponsePacket(value, GattUuids.PEDOMETER_SERVICE_UUID_A5, GattUuids.PEDOMETER_A5_WRITE_CHARACTERISTIC_UUID, valueType, cmd, msgKey);
			handleNextBluetoothGattEvent();
		}
	}

	/**
	 * 发送图片数据弄
	 *
	 * @param value
	 */
	@SuppressLint("InlinedApi")
	private synchronized void writeImageData(byte[] value) {

		// Image chunks always go without response, with cmd 1 and no key, so no setting result
		// comes from their writes.
		int valueType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
		final UUID serviceUUID;
		final UUID characteristicUUID;
		serviceUUID = GattUuids.SERVICE_UUID_ANCS;
		characteristicUUID = GattUuids.CHARACTERISTIC_UUID_ANCS_IMAGE_WRITE;
		addResponseBytes(value, serviceUUID, characteristicUUID, valueType, 1, null);
		handleNextBluetoothGattEvent();

	}

	/**
	 * 数据包回调
	 */
	public void callbackDataPackage(ProtoPacket packet) {
		// Device info updates the stored model number. A dial-info response first answers a
		// pending removal; otherwise success starts the dial transfer and failure reports
		// DeviceUnsupported. 185 packets are dial status during an upgrade and ordinary data
		// otherwise. File commands are skipped here. All other data is parsed and forwarded.
		if (packet == null) {
			printLogMessage(getGeneralLogInfo(mDeviceAddress, "failed to call back data package,is null...", LogType.Warning_Message, null, true));
			return;
		}
		int command = A5ProtoDecoder.parsePackageCommand(packet.getPacketCommand());
		if (command == 255) {
			// failed to parse command
			String errorMessage = "failed to call back data package,has exception...";
			printLogMessage(getGeneralLogInfo(mDeviceAddress, errorMessage, LogType.Warning_Message, null, true));
			return;
		}

		byte[] contentData = packet.getContentData();
		if (80 == command) {
			ATDeviceInfo info = (ATDeviceInfo) ATDataProfile.parseData(contentData, mDeviceAddress);
			if (info != null && mDeviceInfo != null) {
				mDeviceInfo.setModelNumber(info.getModel());
			}
			callbackDeviceData(info);
		} else if (ATDataProfile.CMD_DIAL_INFO_RESP == command) {
			ATDialInfoResp info = (ATDialInfoResp) ATDataProfile.parseData(contentData, mDeviceAddress);
			// A pending removal with no parsed response falls through to the failure branch, which
			// reports against mFileMsgKey.
			if (dialRemoveSetting != null && info != null) {
				String removeKey = dialRemoveSetting.getMsgKey();
				dialRemoveSetting = null;

				if (info.isRespSuccess()) {
					onSettingPushResults(mDeviceAddress, removeKey, true, LSErrorCode.Success);
				} else {
					onSettingPushResults(mDeviceAddress, removeKey, false, LSErrorCode.toErrorCode(info.getRespStatus()));
				}

				return;
			} else if (info != null && info.isRespSuccess()) {
				// Dial flow: a successful reply to the 249 request starts the transfer of the
				// stored dial file through upgradeDevice. When that transfer succeeds,
				// onUpgradeStateChanged sends the "Sent" status, and the 185 status notifications
				// end the session.
				upgradeDevice(mDialStyleFile, mFileMsgKey, false);
			} else {
				mDeviceUpgradeStatus = LSUpgradeState.Unknown;
				onFilePushStateChanged(mDeviceAddress, mFileMsgKey, LSUpgradeState.UpgradeFailure.getValue(),
						LSErrorCode.DeviceUnsupported.getCode());
			}
		} else if (185 == command) {
			// Each dial status is forwarded under the dial's key, with its own value as the state
			// and 0 as the error code.
			if (mDeviceUpgradeStatus == LSUpgradeState.Upgrading) {
				ATDialSyncStatusData info = (ATDialSyncStatusData) ATDataProfile.parseData(contentData, mDeviceAddress);
				String msgKey = "#onDialSyncStatusChanged = " + info.getStatus();
				printLogMessage(getGeneralLogInfo(mDeviceAddress, msgKey, LogType.Callback_Msg, null, true));
				onFilePushStateChanged(mDeviceAddress, this.mFileMsgKey, info.getStatus().getValue(), 0);
				// Verify and install failures also stop the worker, if one is still running.
				if (info.getStatus() == ATDialSyncStatus.VerifyFailure || info.getStatus() == ATDialSyncStatus.InstallFailure) {
					if (mOtaPlugin != null) {
						mOtaPlugin.cancel();
					}
				}
				// These four statuses end the dial session, so further pushes are allowed again.
				if (info.getStatus() == ATDialSyncStatus.InstallSuccess || info.getStatus() == ATDialSyncStatus.InstallFailure
						|| info.getStatus() == ATDialSyncStatus.CancelConfirm || info.getStatus() == ATDialSyncStatus.VerifyFailure) {
					mDeviceUpgradeStatus = LSUpgradeState.Unknown;
					mOtaPlugin = null;
				}
			} else {
				// Outside an upgrade, the packet is parsed with the broadcast ID instead of the
				// MAC address.
				ATDeviceData data = ATDataProfile.parseData(contentData, mDeviceInfo.getBroadcastID());
				data.setDeviceModel(mDeviceInfo.getModelNumber());
				data.setQueryCmd(currentQueryCmd);
				callbackDeviceData(data);
			}

		}

		else {
			if (FileSyncSession.isFileCmd(command)) {
				// 文件推送，单独处理
				return;
			}
			ATDeviceData data = ATDataProfile.parseData(contentData, mDeviceInfo.getBroadcastID());
			data.setDeviceModel(mDeviceInfo.getModelNumber());
			data.setQueryCmd(currentQueryCmd);
			callbackDeviceData(data);
		}

	}

	/**
	 * 订阅消息返回处理
	 */
	private void handleCharacteristicEnableAction(GattOperationType gattOperation, UUID serviceUuid, UUID characteristicUuid) {
		// Any enable completion marks notifications as ready, which lets queued call packets
		// flush. The flow moves to the auth response only after login has succeeded and while the
		// current step is still ENABLE_CHARACTERISTIC.
		isSetNotifyDone = true;

		if (isLoginSuccess && currentWorkingflow == DeviceOperationState.ENABLE_CHARACTERISTIC) {

			currentWorkingflow = getNextWorkingflow();
			if (currentWorkingflow == DeviceOperationState.WRITE_AUTH_RESPONSE) {

				handleProtocolWorkingflow(currentWorkingflow);
			}
		}
	}

	/**
	 * 发送图片简要信息
	 *
	 * @param msgData
	 */
	private synchronized void sendImageSummary(AncsMessage msgData, String msgId) {

		// A missing summary drops the message from the map without any callback. Otherwise the
		// summary is split to the current payload size and each chunk is written to the image
		// characteristic.
		byte[] value = msgData.getImageSummary();
		if (value == null) {
			// 没有图片默认数据
			printLogMessage(getSupperLogInfo(mDeviceAddress, "failed to get image summary info,no data..", LogType.Warning_Message, null, true));
			ancsMessageMap.remove(msgId);
			return;
		}
		AncsPacketSplitter parsePacket = new AncsPacketSplitter(value);
		List<byte[]> finalDatas = parsePacket.splitImagePackets(mtuOfData);
		if (finalDatas != null) {
			for (byte[] eachData : finalDatas) {
				// 发送图片
				writeImageData(eachData);
			}
		} else {
			ancsMessageMap.remove(msgId);
		}

	}

	/**
	 * 文本消息返回
	 */
	private void handleTextMessageResp(byte[] messageData, UUID characteristicUuid) {

		// The lookup key uses the low seven bits of the command, so command 161 (0xA1) maps to 33.
		// Command 160 is call control: action 1 answers, 2 mutes, anything else hangs up, and the
		// raw frame is echoed back with command 192. Command 1 is a success reply, 4 a failure
		// reply, and 161 a request for the text body.
		AncsNotificationParser notification = new AncsNotificationParser(messageData, false);
		String msgId = AncsMessage.createMessageKey(false, notification.getMessageId(), notification.getCommand() & 0x7f);
		AncsMessage msgData = ancsMessageMap.get(msgId);
		if (notification.getCommand() == 160) {

			// 来电通知
			ATControlData data = new ATControlData(null);
			if (notification.getAction() == 1) {
				data.setControlCmd(ATControlCmd.Answer);
			} else if (notification.getAction() == 2) {
				data.setControlCmd(ATControlCmd.Mute);
			} else {
				data.setControlCmd(ATControlCmd.Hangup);
			}
			callbackDeviceData(data);

			AncsPacketSplitter mAncsNofifier = new AncsPacketSplitter(notification.getRawData(), true);
			mAncsNofifier.setCommand(192);
			byte[] value = mAncsNofifier.encode();
			writeCommandToDevice(value, true, 1, null);

		} else if (notification.getCommand() == 1) {
			// 发送成功
			msgId = "0001";
			// Success replies are matched against this fixed key, not the key derived from the
			// notification.
			AncsMessage temp = ancsMessageMap.get(msgId);
			ancsMessageMap.remove(msgId);
			onSettingPushResponse(mDeviceAddress, null, temp);
			callbackTextMessageResp(temp, true, LSErrorCode.Success);

		} else if (notification.getCommand() == 4) {
			// 发送失败
			LSErrorCode errorCode = LSErrorCode.DeviceUnsupported;
			if (notification.getMessageId() > 0) {
				errorCode = LSErrorCode.Success;
			}
			onSettingPushResponse(mDeviceAddress, null, msgData);
			ancsMessageMap.remove(msgId);
			callbackTextMessageResp(msgData, false, errorCode);
		} else if (notification.getCommand() == 161) {

			if (msgData == null) {
				String logInfor = "failed to get txt message,msgId=";
				logInfor += notification.toString();
				printLogMessage(getGeneralLogInfo(mDeviceAddress, logInfor, LogType.Warning_Message, null, true));
				return;
			}
			if (notification.getMessageId() > 0) {
				// 消息解析成功
				onSettingPushResponse(mDeviceAddress, null, msgData);
			}

			// Each response the message builds for this request is split to the payload size and
			// sent, and then the message is completed as succeeded.
			List<byte[]> retsValues = msgData.getTextResponses(notification);
			if (retsValues != null && retsValues.size() > 0) {
				for (byte[] values : retsValues) {
					List<byte[]> finalDatas = null;
					AncsPacketSplitter mAncsNofifier = null;
					mAncsNofifier = new AncsPacketSplitter(values);
					finalDatas = mAncsNofifier.splitTextPackets(mtuOfData);
					if (finalDatas != null) {
						// 符合数据拆分，开始拆包发送推送内容
						for (byte[] finalValue : finalDatas) {
							writeCommandToDevice(finalValue, true, 1, null);
						}
					}
				}

			}
			ancsMessageMap.remove(msgId);
			callbackTextMessageResp(msgData, true, LSErrorCode.Success);
		}

	}

	/**
	 * 图片消息返回
	 */
	private void handleImageMessageResp(byte[] messageData, UUID characteristicUuid) {

		// Only push responses are handled. Without a map entry, a success is reported with no
		// message. Status 2 reports DeviceUnsupported. A request the message cannot serve reports
		// success. Otherwise the requested image bytes are split and sent, and the entry is
		// removed without a further callback.
		AncsNotificationParser notification = new AncsNotificationParser(messageData, true);
		String msgId = AncsMessage.createMessageKey(true, notification.getMessageId(), notification.getCommand() & 0x7f);
		AncsMessage msgData = ancsMessageMap.get(msgId);

		if (notification.isPushResponse()) {
			// 推送状态返回

			if (msgData == null) {
				callbackImageMessageResp(null, true, LSErrorCode.Success);
				return;
			}

			onSettingPushResponse(mDeviceAddress, null, msgData);
			if (notification.getStatus() == 2) {
				// 不支持
				String logInfor = "failed to download image info,unsupported=";
				logInfor += notification.getDetail();
				printLogMessage(getGeneralLogInfo(mDeviceAddress, logInfor, LogType.Warning_Message, null, true));
				ancsMessageMap.remove(msgId);
				callbackImageMessageResp(msgData, true, LSErrorCode.DeviceUnsupported);
				return;
			}

			byte[] imageBytes = msgData.getImageData(notification);
			if (imageBytes == null) {
				String logInfor = "failed to download image info,no data";
				logInfor += notification.getDetail();
				printLogMessage(getGeneralLogInfo(mDeviceAddress, logInfor, LogType.Warning_Message, null, true));
				ancsMessageMap.remove(msgId);
				callbackImageMessageResp(msgData, true, LSErrorCode.Success);
				return;
			}
			List<byte[]> finalDatas = null;
			AncsPacketSplitter mAncsNofifier = new AncsPacketSplitter(imageBytes);
			finalDatas = mAncsNofifier.splitImagePackets(mtuOfData);

			if (finalDatas != null) {
				for (byte[] finalValue : finalDatas) {
					// 发送图片
					writeImageData(finalValue);
				}
			}
			ancsMessageMap.remove(msgId);
		}
	}

	/**
	 * 文本消息返回结果
	 */
	private void callbackTextMessageResp(AncsMessage msgData, boolean state, LSErrorCode errorCode) {

		// The ID is zero-padded to two digits, so 5 logs as "05". Incoming-call messages report as
		// push type 2 and all others as 3; the result key is rebuilt from that type and the
		// address, not from the message key.
		String msgId = msgData != null ? String.format("%02d", msgData.getMessageId()) : "#";

		int mPushMessageType = 3;
		if (msgData != null && msgData.getCategory() == LSAppCategory.IncomingCall.getValue()) {
			mPushMessageType = 2;
		}
		StringBuilder sb = new StringBuilder("#OnTextMessage.Resp=");
		sb.append("[");
		sb.append(mPushMessageType);
		sb.append("]");
		sb.append("; status=");
		sb.append(state);
		sb.append("; errorCode=");
		sb.append(errorCode);
		sb.append("; msgId=");
		sb.append(msgId);
		printLogMessage(getGeneralLogInfo(mDeviceAddress, sb.toString(), LogType.Warning_Message, null, true));
		String pushKey = UuidUtils.buildMsgKey(mPushMessageType, mDeviceAddress);
		onSettingPushResults(mDeviceAddress, pushKey, state, errorCode);
	}

	/**
	 * 图片消息返回
	 */
	private void callbackImageMessageResp(AncsMessage msgData, boolean state, LSErrorCode errorCode) {

		// Image results are always reported under push type 3.
		String msgId = msgData != null ? String.format("%02d", msgData.getMessageId()) : "#";

		int mPushMessageType = 3;
		StringBuilder sb = new StringBuilder("#OnImageMessage.Resp=");
		sb.append("[");
		sb.append(mPushMessageType);
		sb.append("]");
		sb.append("; status=");
		sb.append(state);
		sb.append("; errorCode=");
		sb.append(errorCode);
		sb.append("; msgId=");
		sb.append(msgId);
		printLogMessage(getGeneralLogInfo(mDeviceAddress, sb.toString(), LogType.Warning_Message, null, true));
		String pushKey = UuidUtils.buildMsgKey(mPushMessageType, mDeviceAddress);
		onSettingPushResults(mDeviceAddress, pushKey, state, errorCode);
	}

	/**
	 * 文件数据发送
	 */
	public void writeFileData(byte[] value) {
		// Used by the file session for file chunks: sent without response on the file
		// characteristic, with cmd 0 and no key.
		addResponseBytes(value, GattUuids.PEDOMETER_SERVICE_UUID_A5, GattUuids.PEDOMETER_A5_WRITE_FILE_CHARACTERISTIC_UUID, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE, 0, null);
		handleNextBluetoothGattEvent();
	}

	// An idle session starts the request at once. A busy one queues it, and syncNextFile starts it
	// later.
	private void sendFileSyncSetting(ATFileSyncSetting setting) {

		String logInfor = "#";
		if (filePlugin != null && !filePlugin.isSyncing()) {
			filePlugin.handleSyncRequest(setting);
		} else {
			// 添加到队列
			fileSyncReqs.add(setting);
			logInfor = "#FileSyncing=";
			logInfor += filePlugin.getCurrentFilePath();
			logInfor += ", Wait=";
			logInfor += setting.getMsgKey();
			logInfor += ", Count=";
			logInfor += fileSyncReqs.size();
			printLogMessage(getGeneralLogInfo(mDeviceAddress, logInfor, LogType.File_Message, null, true));

		}

	}

	/**
	 * 是否处于固件更新
	 */
	private boolean isUpdating() {
		// Needs a file key, a file and the Upgrading state together. A dial push sets Upgrading
		// before its file is handed to upgradeDevice, so it counts only once the transfer has
		// started.
		if (TextUtils.isEmpty(mFileMsgKey) || mUpgadeFile == null) {
			return false;
		}
		if (mDeviceUpgradeStatus == LSUpgradeState.Upgrading) {
			return true;
		}
		return false;
	}

	/**
	 * 是否处于工厂模式
	 */
	private boolean checkFactoryMode() {
		// Only a control setting with a factory-mode string can pass; CommandEncoder decides
		// whether that string enables factory mode.
		if (mControlSetting != null && mControlSetting.getFactoryMode() != null) {
			String macAddress = mControlSetting.getFactoryMode();
			boolean factoryMode = CommandEncoder.isFactoryMode(macAddress);
			StringBuilder sb = new StringBuilder("#");
			sb.append("FactoryMode=");
			sb.append(macAddress);
			sb.append("; State=");
			sb.append(factoryMode);
			sb.append("; Mac=");
			sb.append(this.mDeviceAddress);

			printLogMessage(getGeneralLogInfo(mDeviceAddress, sb.toString(), LogType.Warning_Message, null, true));
			return factoryMode;
		}
		return false;
	}

	/**
	 * 执行 查询指令
	 */
	private void queryConfig(){
		// The config query is sent without a key, so no setting result comes back for it; the
		// device's answer arrives as an ordinary data packet.
		boolean isSuport=isSupportGetConfig();
		StringBuilder sb = new StringBuilder("#");
		sb.append("Query.config=");
		sb.append(this.mDeviceAddress);
		sb.append("; model=");
		sb.append(mDeviceInfo.getModelNumber());
		sb.append("; isSupport=");
		sb.append(isSuport);
		sb.append("; autoSync=");
		sb.append(mDeviceInfo.isSyncConfig());
		
		printLogMessage(getGeneralLogInfo(mDeviceAddress, sb.toString(), LogType.Warning_Message, null, true));
		if (isSuport) {
			ATConfigQuerySetting setting = new ATConfigQuerySetting(ATConfigQueryCmd.Settings);
			byte[] value = mDecoder.encodePackage(DEFAULT_PUSH_PACKET_SERILNUMBER, setting.encodeCmdBytes(), currentCmdVersion);
			writeCommandToDevice(value, false, setting.getCmd(), null);
		}
	}

	// Without a registry entry the device is never treated as syncing; an upgrade in progress
	// counts as syncing even when data sync has stopped.
	@Override
	protected boolean isDataSync() {

		DeviceSyncState syncState = GattClientRegistry.getInstance().find(mDeviceAddress);
		if (syncState == null) {
			return false;
		} else {
			if (syncState.isDataSyncing()) {
				return true;
			} else {
				return mDeviceUpgradeStatus == LSUpgradeState.Upgrading;
			}

		}
	}

	/**
	 * 读取电池电量回调
	 */
	private void callbackBattery(String msgKey, ATBatteryInfo mBatteryInfo, String tag) {
		// The parameter shadows the field. A null cache is replaced with an empty reading, so
		// every request still gets a response.
		ATBatteryInfo data = new ATBatteryInfo(null);
		if (mBatteryInfo != null) {
			data = mBatteryInfo;
		}
		StringBuilder sb = new StringBuilder("#Battery.Cache=");
		sb.append(data.getBattery());
		sb.append("; Mac=");
		sb.append(this.mDeviceAddress);
		sb.append("; Tag=");
		sb.append(tag);
		printLogMessage(getGeneralLogInfo(mDeviceAddress, sb.toString(), LogType.Warning_Message, null, true));
		onSettingPushResponse(mDeviceAddress, msgKey, data);
	}

	@Override
	protected boolean getReconnectPermission(int reconnectCount) {
		return super.checkReconnectPermission(reconnectCount, MAX_RECONNECT_COUNT, MIN_RECONNECT_COUNT);
	}

	// Checks run in order. A disconnected link fails the push, file-cancel requests pass before
	// the upgrade check, and during an upgrade other pushes fail with FileUpdating while more file
	// or dial pushes are dropped without a result. A firmware push starts upgradeDevice. A dial
	// push marks Upgrading and sends the dial-info request. Reads, file syncs and other settings
	// follow.
	@Override
	protected void postPushMessage(DeviceContext pushMsg) {
		if (LSConnectState.ConnectSuccess != getDeviceConnectState()) {
			// 设备没有连接，不支持设置数据
			onSettingPushResults(mDeviceAddress, pushMsg.getMsgKey(), false, LSErrorCode.DeviceNotConnected);
			return;
		}
		this.currentQueryCmd = pushMsg.getQueryCmd();
		 if (pushMsg.getCmd() == ATCmdProfile.PushFileCancel) {
		 // 取消升级
			 cancelFileUpdating(pushMsg.getMsgKey(), pushMsg.getSyncSetting());
			 return;
		 }
		if (mDeviceUpgradeStatus == LSUpgradeState.Upgrading) {
			StringBuilder sb = new StringBuilder("no permission to push setting=");
			sb.append(pushMsg.getCmd());
			sb.append(", file updating.");
			sb.append(mFileMsgKey);
			printLogMessage(getGeneralLogInfo(mDeviceAddress, sb.toString(), LogType.Warning_Message, null, true));
			if (pushMsg.getCmd() != ATCmdProfile.PushFile && pushMsg.getCmd() != ATCmdProfile.PushDialInfo) {
				onSettingPushResults(mDeviceAddress, pushMsg.getMsgKey(), false, LSErrorCode.FileUpdating);
			}
			return;
		}
		// Both pushes set the file key first, so all later progress and state callbacks use it.
		if (pushMsg.getCmd() == ATCmdProfile.PushFile || pushMsg.getCmd() == ATCmdProfile.PushDialInfo) {
			// 文件推送：65535 固件升级，249 表盘
			mFileMsgKey = pushMsg.getMsgKey();
			if (pushMsg.getCmd() == ATCmdProfile.PushFile) {
				boolean isOldDevice =isOldProduct();
				mDialStyleFile = null;
				upgradeDevice(pushMsg.getFile(), pushMsg.getMsgKey(), isOldDevice);
			} else if (pushMsg.getCmd() == ATCmdProfile.PushDialInfo) {
				// Marking Upgrading before the dial-info request blocks other pushes until the
				// device answers.
				this.dialRemoveSetting = null;
				mDialStyleFile = pushMsg.getFile();
				mDeviceUpgradeStatus = LSUpgradeState.Upgrading;
				writePushMessage(pushMsg);
			} else {
				onFilePushStateChanged(mDeviceAddress, pushMsg.getMsgKey(), LSUpgradeState.UpgradeFailure.getValue(), LSErrorCode.DeviceUnsupported.getCode());
			}
			return;
		} else if (pushMsg.getMsgType() == OperationType.Read) {
			handleReadMessage(pushMsg);
		} else {
			// 文件同步处理

			if (pushMsg.getSyncSetting() != null && pushMsg.getSyncSetting() instanceof ATFileSyncSetting) {
				sendFileSyncSetting((ATFileSyncSetting) pushMsg.getSyncSetting());
			} else {
				// The control setting is remembered so its factory mode can be used at login and
				// its result reported on disconnect.
				if (pushMsg.getSyncSetting() != null && pushMsg.getSyncSetting() instanceof ATStatusControlSetting) {
					this.mControlSetting = (ATStatusControlSetting) pushMsg.getSyncSetting();
				}
				writePushMessage(pushMsg);
			}

		}
	}

	
}
