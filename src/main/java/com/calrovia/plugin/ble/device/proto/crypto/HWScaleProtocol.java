/*
 * Runs a BLE scale session from connect to ready. On connect it resets per-link state, enables
 * notifications on the auth, key, battery, version and DFU control characteristics, and sends an
 * Auth request. Notification frames are assembled into HWPacket objects, and the replies drive a
 * handshake: Auth, then AccessAuth, then an encrypted DownloadKey, then GetBattery. After the
 * battery reply the SN characteristic is disabled and re-enabled; that re-enable reports
 * ConnectSuccess and starts the heartbeat. Encrypted packets are decrypted with the worker key and
 * passed on as version, weight, impedance or raw data. Firmware pushes hand DFU service traffic to
 * an OtaWorker, which reports back through the Host methods.
 */
package com.calrovia.plugin.ble.device.proto.crypto;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;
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
import com.calrovia.plugin.ble.device.logic.PushManager;
import com.calrovia.plugin.ble.device.logic.push.DeviceContext;
import com.calrovia.plugin.ble.device.logic.push.DeviceSyncState;
import com.calrovia.plugin.ble.device.logic.push.GattClientRegistry;
import com.calrovia.plugin.ble.device.proto.BaseDeviceProtocol;
import com.calrovia.plugin.ble.device.proto.DeviceOperationState;
import com.calrovia.plugin.ble.device.proto.GattUuids;
import com.calrovia.plugin.ble.device.proto.ProtoMessage;
import com.calrovia.plugin.ble.device.proto.ecg.OtaWorker;
import com.calrovia.plugin.ble.device.proto.hw.DeviceAuth;
import com.calrovia.plugin.ble.device.proto.hw.HWAuthKey;
import com.calrovia.plugin.ble.device.proto.hw.HWPacket;
import com.calrovia.plugin.ble.link.BluetoothController;
import com.calrovia.plugin.ble.link.event.LogType;
import com.calrovia.plugin.ble.link.gatt.ConnectState;
import com.calrovia.plugin.ble.link.gatt.DisconnectReason;
import com.calrovia.plugin.ble.link.gatt.GattConnectionWorker;
import com.calrovia.plugin.ble.link.gatt.GattOperation;
import com.calrovia.plugin.ble.link.gatt.GattOperationType;
import com.calrovia.plugin.ble.link.gatt.GattPacket;
import com.calrovia.plugin.ble.link.gatt.GattService;
import com.calrovia.plugin.ble.link.gatt.GattStateCallback;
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

@SuppressLint({ "DefaultLocale", "InlinedApi" })
public class HWScaleProtocol extends BaseDeviceProtocol implements OtaWorker.Host {
	// The default of 20 bytes is the minimum BLE ATT MTU of 23 minus its 3-byte header;
	// postMtuChanged recomputes it the same way.
	private int packetSize = 20;
	// Upgrading from the start of an upgrade push until success or failure. While Upgrading, MTU
	// changes and log filtering go to the OTA worker, and a disconnect is reported as a failed
	// upgrade.
	private LSUpgradeState upgradeState;
	// Non-null only while an upgrade runs; a second upgrade push is ignored while it is set.
	private OtaWorker upgradeHandler;

	private String fileName;
	private File firmwareFile;
	public static String HUID_DEF = "HUID_1234567890000";// HUID_1234567890000

	// Created again on each connect from the device address without colons; holds the tokens, root
	// key and worker key used by the handshake and by decryption.
	private DeviceAuth authSession;
	// Holds the frames of one notification until the packet is complete; null between packets.
	private HWPacket receivedPacket;
	// Set by the DownloadKey reply. From then on DisableDone and EnableDone mean the SN
	// characteristic toggle that finishes the connection, not workflow steps.
	private boolean keyDownloaded;

	public HWScaleProtocol(String deviceAddress) {
		super(deviceAddress);
	}

	@Override
	public void init(Context context, Handler mainHandler, GattStateCallback gattCallback) {
		super.init(context, mainHandler, gattCallback);
	}

	@Override
	public void onConnected(GattConnectionWorker worker, GattService service, int statusCode) {
		super.onConnected(worker, service, statusCode);
		// The connect params must be an LSDeviceInfo, or this cast throws ClassCastException.
		mDeviceInfo = (LSDeviceInfo) worker.getConnectParams();
		// Sync state left over from an earlier link to this address is cleared before the worker
		// handler is registered again.
		DeviceSyncState deviceState = GattClientRegistry.getInstance().find(mDeviceAddress);
		if (deviceState != null) {
			deviceState.clear(mDeviceAddress);
		}
		GattClientRegistry.getInstance().register(mDeviceAddress, mWorkerHandler);
		this.authSession = new DeviceAuth();
		this.authSession.init(mDeviceAddress.replace(":", ""));
		// Drops every pending message and delayed task on the worker handler, including heartbeat
		// tasks from a previous link.
		mWorkerHandler.removeCallbacksAndMessages(null);

		// Per-link state is reset so the handshake and any upgrade start from scratch.
		keyDownloaded = false;
		receivedPacket = null;
		this.fileName = null;
		this.firmwareFile = null;
		this.currentCmdVersion = null;
		this.isSetNotifyDone = false;
		this.upgradeHandler = null;
		this.upgradeState = LSUpgradeState.Unknown;

		// The queue holds READ_DEVICE_INFO, ENABLE_CHARACTERISTIC and WAITING_TO_RECEIVE_DATA in
		// that order; the first step is taken and run here, and it passes straight on to the next.
		this.currentProtocolMessageQueue = createWorkflowQueue();
		this.currentProtocolMessage = currentProtocolMessageQueue.remove();
		this.currentWorkingflow = currentProtocolMessage.getAction();
		runWorkflowStep(currentWorkingflow);
	}

	@Override
	public void onDisconnect(DisconnectReason reason) {
		super.onDisconnect(reason);
		PushManager.getInstance().cancelPendingMessages(mDeviceAddress);
		// Only a disconnect during an upgrade reports a failure. Bluetooth being off wins over a
		// user request, which wins over the abnormal default; for example, a requested disconnect
		// with the adapter off reports BluetoothUnavailable.
		if (LSUpgradeState.Upgrading == upgradeState) {
			this.upgradeState = LSUpgradeState.Unknown;
			int errorcode = LSErrorCode.AbnormalDisconnect.getCode();
			boolean isOpen = BluetoothController.getInstance().isEnabled();
			if (reason == DisconnectReason.Request) {
				errorcode = LSErrorCode.UserCancel.getCode();
			}
			if (!isOpen) {
				errorcode = LSErrorCode.BluetoothUnavailable.getCode();
			}
			String logMsg = "file update failed,errorCode=" + errorcode;
			printLogMessage(getGeneralLogInfo(mDeviceAddress, logMsg, LogType.Upgrade_Message, null, true));
			this.onFilePushStateChanged(
				mDeviceAddress,
				this.fileName,
				LSUpgradeState.UpgradeFailure.getValue(),
				errorcode);
		}
	}

	@Override
	public void onCancel(int cancelLevel) {
		super.onCancel(cancelLevel);
		PushManager.getInstance().cancelPendingMessages(mDeviceAddress);

	}

	@Override
	protected boolean checkFileDataPrintPermission(UUID characteristicUuid, int length, byte[] value) {
		// During an upgrade the OTA worker decides which data gets logged; otherwise everything is
		// logged.
		if (upgradeState == LSUpgradeState.Upgrading && upgradeHandler != null) {
			return upgradeHandler.checkPrintPermission(characteristicUuid, length, value);
		}
		return true;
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
	protected void syncNextFile(String message) {

	}

	@Override
	protected void postHandleMessage(Message msg) {
		if (msg != null && msg.obj != null) {
			return;
		}
	}

	@Override
	protected boolean getReconnectPermission(int reconnectCount) {
		return super.checkReconnectPermission(reconnectCount, 5, 3);
	}

	@Override
	protected void postPushMessage(DeviceContext context) {
		// An upgrade start reports no push result here; its outcome comes later through
		// onUpgradeStateChanged.
		if (LSConnectState.ConnectSuccess != this.getDeviceConnectState()) {
			this.onSettingPushResults(mDeviceAddress, context.getMsgKey(), false, LSErrorCode.DeviceNotConnected);
		} else if (context.getCmd() == 0xFFFF) {
			// An upgrade push starts the OTA worker with the file; a repeated one while it runs is ignored.
			if (upgradeHandler == null) {
				this.fileName = context.getMsgKey();
				this.firmwareFile = context.getFile();
				this.upgradeState = LSUpgradeState.Upgrading;
				this.upgradeHandler = new OtaWorker(this, mDeviceAddress, firmwareFile);
				this.upgradeHandler.start();
			}
		} else if (context.getCmd() == 0xFFFE) {
			// A cancel stops the OTA worker and ends the upgrade as cancelled by the user.
			if (upgradeHandler != null) {
				upgradeHandler.cancel();
				onUpgradeStateChanged(LSUpgradeState.UpgradeFailure, LSErrorCode.UserCancel.getCode());
			}
			// A cancel reports success even when no upgrade was running.
			this.onSettingPushResults(mDeviceAddress, context.getMsgKey(), true, LSErrorCode.Success);
		} else if (context.getSyncSetting() instanceof HWScaleSetting) {
			// The result of a setting is reported later, in postCharacteristicWrite, when its last
			// frame is written.
			sendSetting((HWScaleSetting) context.getSyncSetting(), context.getMsgKey());
		} else {
			this.onSettingPushResults(mDeviceAddress, context.getMsgKey(), false, LSErrorCode.DeviceUnsupported);
		}
	}

	@Override
	protected void postGattOperationTimeout(GattOperationType state, GattOperation gattData) {
		handleNextBluetoothGattEvent();
	}

	@Override
	protected void postCharacteristicWrite(UUID serviceUuid, UUID characteristicUuid, byte[] data, GattPacket packet) {
		// A pushed setting succeeds once its last frame is written; the handshake's own writes carry no key.
		if (packet.isLastFrame() && packet.hasMsgKey()) {
			this.onSettingPushResults(mDeviceAddress, packet.getMsgKey(), true, LSErrorCode.Success);
		}
		handleNextBluetoothGattEvent();
		// DFU writes are also forwarded to the OTA worker, after the GATT queue has been handed
		// the next event.
		if (GattUuids.APOLLO_DEVICE_DFU_SERVICE_UUID.equals(serviceUuid) && upgradeHandler != null) {
			upgradeHandler.getGattHandler().onCharacteristicWrite(serviceUuid, characteristicUuid, data, packet);
		}
	}

	@Override
	protected void postCharacteristicRead(UUID serviceUuid, UUID characteristicUuid, byte[] data) {
		handleNextBluetoothGattEvent();
	}

	@Override
	protected void postCharacteristicActionStateChange(GattOperationType operation, UUID serviceUuid, UUID characteristicUuid) {
		// Before keyDownloaded these completions drive the connect workflow. After it, a
		// DisableDone on the SN characteristic leads to re-enabling it, and that EnableDone
		// completes the connection.
		if (GattOperationType.DisableDone == operation) {
			if (keyDownloaded) {
				enableSnCharacteristic();
			} else {
				runWorkflowStep(getNextWorkingflow());
			}
		} else if (GattOperationType.EnableDone == operation) {
			if (keyDownloaded) {
				this.notifyConnectState(LSConnectState.ConnectSuccess);
				this.scheduleHeartBeat();
			} else {
				// onNotifySet advances ENABLE_CHARACTERISTIC to the step that sends the Auth
				// request.
				this.onNotifySet(operation, serviceUuid, characteristicUuid);
			}
		} else if (GattOperationType.ReadDone == operation) {
			handleNextBluetoothGattEvent();
		}
	}

	@Override
	protected void postCharacteristicChange(UUID serviceUuid, UUID characteristicUuid, byte[] data) {
		// The DFU service's replies belong to the OTA worker.
		if (GattUuids.APOLLO_DEVICE_DFU_SERVICE_UUID.equals(serviceUuid)) {
			if (upgradeHandler != null) {
				upgradeHandler.getGattHandler().onCharacteristicChanged(serviceUuid, characteristicUuid, data);
			}
			return;
		}
		// A notification on a different characteristic than the buffered one discards the partial
		// packet and starts a new one; frames are only appended while the UUID stays the same. A
		// packet whose first frame the decoder rejected has no buffer to append to and is dropped.
		if (receivedPacket == null) {
			receivedPacket = new HWPacket(data, characteristicUuid);
		} else if (!characteristicUuid.equals(receivedPacket.getUuid()) || receivedPacket.getBuffer() == null) {
			receivedPacket = new HWPacket(data, characteristicUuid);
		} else {
			// concat data
			receivedPacket.appendBytes(data);
		}

		// Handshake replies are handled before any decryption, so handleCharacteristicResponse
		// sees the raw payload.
		if (receivedPacket.isCompleted()) {
			// For new packet arrivals, first reply
			handleCharacteristicResponse(receivedPacket);
			// Decrypt if encrypted
			receivedPacket.setEncryptKey(authSession.rootKey);
			if (receivedPacket.isEncrypt()) {
				// The worker key is the one stored by sendWorkerKey; the payload carries its own
				// IV.
				byte[] authKey = authSession.getWorkerKey();
				byte[] decrypted = AesCipher.decryptWithEmbeddedIv(receivedPacket.getPayload(), authKey);
				receivedPacket.setDecryptBytes(decrypted);
				String message = "#Decrypt.SrcData=" + ByteUtils.bytesToHexString(receivedPacket.getPayload()) + "; toTarget=" + ByteUtils.utf8BytesToString(decrypted);

				printLogMessage(getSupperLogInfo(mDeviceAddress, message, LogType.Warning_Message, null, true));
				receivedPacket.setPayload(decrypted);
				// The first decrypted byte, read as unsigned (0 to 255), selects the HWScaleCmd
				// used for the data callback below.
				HWScaleCmd hwScaleCmd = HWScaleCmd.getScaleCmd(ByteUtils.toUnsignedInt(decrypted[0]));
				receivedPacket.setScaleCmd(hwScaleCmd);
			}
			// Broadcast results
			if (receivedPacket.getScaleCmd() == HWScaleCmd.GetAllVersion) {
				this.callbackDeviceData(new HWScaleVersion(receivedPacket.getPayload()));
			} else if (receivedPacket.getScaleCmd() == HWScaleCmd.TestWeight) {
				this.callbackDeviceData(new HWScaleWeight(receivedPacket.getPayload()));
			} else if (receivedPacket.getScaleCmd() == HWScaleCmd.TestImpedance) {
				this.callbackDeviceData(new HWScaleImpedance(receivedPacket.getPayload()));
			} else if (receivedPacket.getScaleCmd() == HWScaleCmd.TestMode || receivedPacket.getScaleCmd() == HWScaleCmd.UserMode) {
				this.callbackDeviceData(receivedPacket);
			} else {
				this.callbackDeviceData(receivedPacket);
			}
			// Cleared so the next notification starts a new packet.
			receivedPacket = null;
		}
	}

	// Fills 16 bytes from SecureRandom, 4 bytes per nextLong. Each long gives its low 32 bits in
	// big-endian order; for example, a long ending in 0x0A0B0C0D gives 0A 0B 0C 0D.
	public byte[] randomBytes() {
		int byteNum = 16;
		byte[] byte4 = new byte[byteNum];
		Random random = new SecureRandom();
		for (int k = 0; k < byteNum / 4; k++) {
			long longVal = random.nextLong();
			byte4[k * 4] = (byte) ((longVal >> 3 * 8) & 0xFF);
			byte4[k * 4 + 1] = (byte) ((longVal >> 2 * 8) & 0xFF);
			byte4[k * 4 + 2] = (byte) ((longVal >> 1 * 8) & 0xFF);
			byte4[k * 4 + 3] = (byte) ((longVal >> 0 * 8) & 0xFF);
		}
		return byte4;
	}

	// Acts on a completed packet by its characteristic UUID, advancing the handshake one step per
	// reply.
	private void handleCharacteristicResponse(HWPacket packet) {
		if (packet.getUuid().equals(HWScaleCmd.Auth.getUuid())) {
			HWScaleSetting access = new HWScaleSetting(HWScaleCmd.AccessAuth);
			byte[] payload = receivedPacket.getPayload();
			// A reply longer than 16 bytes is cut to its first 16 before tokens are derived; a
			// 20-byte reply keeps bytes 0 to 15.
			if (payload.length > 16) {
				byte[] newAuthKey = new byte[16];
				System.arraycopy(payload, 0, newAuthKey, 0, newAuthKey.length);
				payload = newAuthKey;
				// Reset first 16 bytes
				String message = "#AuthKey.Reset=" + ByteUtils.bytesToHexString(payload);
				printLogMessage(getSupperLogInfo(mDeviceAddress, message, LogType.Warning_Message, null, true));
			}
			// These calls fill authSession.tokenA and tokenB. tokenA goes into the AccessAuth
			// request below, and tokenB is compared with the scale's AccessAuth reply.
			authSession.getTokenA(payload);
			authSession.getTokenB(payload);

			// 16 bytes salt + 32 bytes reply = 48 bytes
			byte[] bytesProd = new byte[48];
			// Layout: bytes 0 to 15 hold randB and bytes 16 to 47 hold tokenA.
			System.arraycopy(authSession.getRandB(), 0, bytesProd, 0, 16);
			System.arraycopy(authSession.tokenA, 0, bytesProd, 16, 32);
			access.setCmdBytes(bytesProd);
			this.sendSetting(access);
		} else if (packet.getUuid().equals(HWScaleCmd.AccessAuth.getUuid())) {
			// The scale proves itself with tokenB; any other reply gets no worker key and the link
			// is dropped.
			if (Arrays.equals(receivedPacket.getPayload(), authSession.tokenB)) {
				sendWorkerKey();
			} else {
				cancelDeviceConnected(DisconnectReason.Cancel);
			}
		} else if (packet.getUuid().equals(HWScaleCmd.DownloadKey.getUuid())) {
			// After the key is accepted, a battery request follows; its reply starts the SN
			// toggle.
			this.keyDownloaded = true;
			this.sendSetting(new HWScaleSetting(HWScaleCmd.GetBattery));
		} else if (packet.getUuid().equals(HWScaleCmd.GetBattery.getUuid())) {
			// The disable completion arrives in postCharacteristicActionStateChange, which then
			// re-enables SN because keyDownloaded is set.
			disableSnCharacteristic();
		}
	}

	// Builds two random 16-byte values. input is also stored as authSession.iv. ivKey is passed to
	// encryptAesCtr with the root key and then becomes the worker key. The 32-byte DownloadKey
	// frame is input followed by the first 16 encrypted bytes, and it is sent with the encrypt
	// flag. If encryption throws, the worker key is not set and the last 16 bytes stay zero.
	private void sendWorkerKey() {
		byte[] cryptBytes = new byte[32];
		byte[] encKey = authSession.rootKey;
		byte[] input = randomBytes();
		authSession.iv = input;

		byte[] ivKey = randomBytes();
		byte[] encryptedData = new byte[16];
		try {
			encryptedData = AesCipher.encryptAesCtr(input, encKey, ivKey);
			authSession.setWorkerKey(ivKey);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// first 16 bytes: random input
		for (int i = 0; i < 16; i++) {
			cryptBytes[i] = input[i];
		}
		// last 16 bytes: encrypted data
		for (int j = 16; j < 32; j++) {
			cryptBytes[j] = encryptedData[j - 16];
		}

		// Only a masked value is logged for the key.
		String message = "#WorkerKey=******";
		printLogMessage(getSupperLogInfo(mDeviceAddress, message, LogType.Warning_Message, null, true));
		HWScaleSetting download = new HWScaleSetting(HWScaleCmd.DownloadKey);
		download.setCmdBytes(cryptBytes);
		download.setEncrypt(true);
		sendSetting(download);
	}

	@Override
	protected void postMtuChanged(BluetoothGatt gatt, int mtu, int status) {
		// Outside an upgrade the packet size is the MTU minus 3; for example, an MTU of 247 gives
		// 244, and a result of 0 or less falls back to 20. The workflow advances only when it is
		// waiting in RESET_MTU.
		if (LSUpgradeState.Upgrading == upgradeState) {
			if (upgradeHandler != null) {
				upgradeHandler.getGattHandler().onMtuChanged(gatt, mtu, status);
			}
		} else {
			packetSize = mtu - 3;
			packetSize = (packetSize > 0) ? packetSize : 20;
			String logMsg = "A5SyncWorkerDel.onMtuChanged:" + mtu + "(" + packetSize + ")" + "; staus=" + status;
			printLogMessage(getGeneralLogInfo(mDeviceAddress, logMsg, LogType.Warning_Message, null, true));
			if (currentWorkingflow == DeviceOperationState.RESET_MTU) {
				runWorkflowStep(getNextWorkingflow());
			}
		}

	}

	// Order matters: notifications must be enabled before the Auth request in the last step, or
	// its reply would not be received.
	private Queue<ProtoMessage> createWorkflowQueue() {
		Queue<ProtoMessage> queue = new LinkedList<ProtoMessage>();
		ProtoMessage tmpMsg = new ProtoMessage(DeviceOperationState.READ_DEVICE_INFO);
		ProtoMessage enableCharacteristic = new ProtoMessage(DeviceOperationState.ENABLE_CHARACTERISTIC);
		ProtoMessage waiting = new ProtoMessage(DeviceOperationState.WAITING_TO_RECEIVE_DATA);
		queue.add(tmpMsg);
		queue.add(enableCharacteristic);
		queue.add(waiting);
		return queue;
	}

	// READ_DEVICE_INFO and RESET_MTU do no work and move straight to the next step.
	// ENABLE_CHARACTERISTIC continues through onNotifySet once enabling is done.
	// WAITING_TO_RECEIVE_DATA starts the handshake. A null state is logged and stops the workflow.
	private void runWorkflowStep(DeviceOperationState state) {
		if (state == null) {
			printLogMessage(getGeneralLogInfo(mDeviceAddress, "failed to handle msg action,is null.", LogType.Warning_Message, null, true));
			return;
		}
		if (state == DeviceOperationState.READ_DEVICE_INFO) {
			this.runWorkflowStep(getNextWorkingflow());
		} else if (state == DeviceOperationState.RESET_MTU) {
			this.runWorkflowStep(getNextWorkingflow());
		} else if (state == DeviceOperationState.ENABLE_CHARACTERISTIC) {
			List<String> characteristics = new ArrayList<String>();
			characteristics.add(HWScaleCmd.Auth.getUuid().toString());
			characteristics.add(HWScaleCmd.AccessAuth.getUuid().toString());
			characteristics.add(HWScaleCmd.DownloadKey.getUuid().toString());
			characteristics.add(HWScaleCmd.GetBattery.getUuid().toString());
			characteristics.add(HWScaleCmd.GetVersion.getUuid().toString());
			characteristics.add(GattUuids.APOLLO_DFU_CONTROL_CHARACTERISTIC_UUID.toString());
			// The DFU control characteristic is enabled as well, so replies during an upgrade
			// reach the OTA worker.
			this.enableCharacteristic(characteristics, mDeviceGattService.getEnableCharacteristics());
		} else if (state == DeviceOperationState.WAITING_TO_RECEIVE_DATA) {
			this.sendSetting(new HWScaleSetting(HWScaleCmd.Auth));
			printLogMessage(getGeneralLogInfo(mDeviceAddress, "waiting for measurement data update...", LogType.Warning_Message, null, true));
		} else {
			String logMsg = "failed to handle msg action,undefined=" + state;
			printLogMessage(getGeneralLogInfo(mDeviceAddress, logMsg, LogType.Warning_Message, null, true));
		}
	}

	// Without a message key, the write reports no push result.
	void sendSetting(HWScaleSetting setting) {
		sendSetting(setting, null);
	}

	// The message key of a pushed setting goes with its write, which reports the result.
	void sendSetting(HWScaleSetting setting, String msgKey) {
		// Switching to test or user mode also updates the global mode held in HWAuthKey.
		if (setting.getScaleCmd() == HWScaleCmd.TestMode || setting.getScaleCmd() == HWScaleCmd.UserMode) {
			String message = "#UpdateMode=" + HWAuthKey.getInstance().getCurrentMode() + "; toNew=" + setting.getScaleCmd();
			printLogMessage(getSupperLogInfo(mDeviceAddress, message, LogType.Warning_Message, null, true));
			HWAuthKey.getInstance().setCurrentMode(setting.getScaleCmd());
		}

		UUID charst = setting.getScaleCmd().getUuid();
		// The service is looked up from the characteristic UUID of the command.
		UUID serviceUuid = mDeviceGattService.findServiceUuid(charst);
		byte[] cmdBytes = setting.encodeCmdBytes();
		// If encoding gives null, nothing is written, and a pushed setting then gets no result.
		ArrayList<byte[]> fragmentBytes = HWPacket.encoding(cmdBytes, setting.isEncrypt());
		if (fragmentBytes == null) {
			return;
		}

		// The frames are joined back into one buffer and handed to writePacket as a single packet.
		byte[] cmdDataArr = ByteUtils.concatByteArrays(fragmentBytes);
		this.writePacket(cmdDataArr, serviceUuid, charst, 0x02, 0, msgKey);

		handleNextBluetoothGattEvent();
	}

	private void notifyConnectState(LSConnectState state) {
		// Only these four states are forwarded; any other state is dropped.
		if (LSConnectState.ConnectSuccess == state || LSConnectState.Disconnect == state || LSConnectState.ConnectFailure == state || LSConnectState.Connecting == state) {
			this.callbackConnectState(ConnectState.fromValue(state.getStatus()));
		}
	}

	private void onNotifySet(GattOperationType state, UUID serviceUUID, UUID cUUID) {
		isSetNotifyDone = true;
		// Only the ENABLE_CHARACTERISTIC step advances here, so later enable completions do not
		// rerun the workflow.
		if (currentWorkingflow == DeviceOperationState.ENABLE_CHARACTERISTIC) {
			currentWorkingflow = getNextWorkingflow();
			runWorkflowStep(currentWorkingflow);
		}
	}

	// Each HeartBeatTask calls this again after sending, so heartbeats repeat every 4 seconds
	// until the state is no longer ConnectSuccess. Each call starts its own chain.
	final void scheduleHeartBeat() {
		if (LSConnectState.ConnectSuccess != this.getDeviceConnectState()) {
			return;
		}
		mWorkerHandler.postDelayed(new HeartBeatTask(this), 4000L);
	}

	private void disableSnCharacteristic() {
		List<String> characteristics = new ArrayList<String>();
		characteristics.add(HWScaleCmd.GetSn.getUuid().toString());
		this.disableCharacteristic(characteristics, mDeviceGattService.getEnableCharacteristics());
	}

	private void enableSnCharacteristic() {
		List<String> characteristics = new ArrayList<String>();
		characteristics.add(HWScaleCmd.GetSn.getUuid().toString());
		this.enableCharacteristic(characteristics, mDeviceGattService.getEnableCharacteristics());
	}

	// OtaWorker.Host callback: lets the OTA worker hand the GATT queue its next event.
	public void notifyNextTask() {
		handleNextBluetoothGattEvent();
	}

	// Queues a reply on the DFU service and then hands the GATT queue its next event.
	public void sendDfuResponsePacket(byte[] data, UUID characteristic, int writeType) {
		this.addRsponsePacket(data, GattUuids.APOLLO_DEVICE_DFU_SERVICE_UUID, characteristic, writeType, 0, null);
		handleNextBluetoothGattEvent();
	}

	public void sendDfuResponseBytes(byte[] data, UUID characteristic, int writeType) {
		this.addResponseBytes(data, GattUuids.APOLLO_DEVICE_DFU_SERVICE_UUID, characteristic, writeType, 0, null);
		handleNextBluetoothGattEvent();
	}

	// OtaWorker.Host callback; returns whatever requestMtu reports.
	public boolean setMtu(int mtu) {
		return this.requestMtu(mtu);
	}

	public void onUpgradeStateChanged(LSUpgradeState state, int errorCode) {
		// Success and failure end the upgrade and drop the OTA worker.
		if (LSUpgradeState.UpgradeSuccess == state || LSUpgradeState.UpgradeFailure == state) {
			this.upgradeState = LSUpgradeState.Unknown;
			this.upgradeHandler = null;
		}
		this.onFilePushStateChanged(mDeviceAddress, this.fileName, state.getValue(), errorCode);
	}

	public void onUpgradeProgress(int progress) {
		// Progress is reported under the file name that was stored when the upgrade push arrived.
		this.onFilePushProgressChanged(mDeviceAddress, this.fileName, progress);
	}
}
