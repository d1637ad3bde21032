/*
 * Drives BLE pairing with a scale over one GATT service as a queue of steps, with
 * currentWorkingflow marking the active step. onConnected builds the pairing queue and starts it.
 * GATT read, enable/disable and write completions move the flow forward through
 * postCharacteristicActionStateChange and postCharacteristicWrite. Device notifications are
 * acknowledged, reassembled by frame number, combined with the device key and dispatched by
 * command in onPacketReceived. Some steps need two events that may arrive in either order, such as
 * the scale's auth request and the flow reaching the auth-response step, so each handler checks
 * both before sending. Pairing ends by reporting a pair state and cancelling the connection.
 */
package com.calrovia.plugin.ble.device.proto.a6;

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
import com.calrovia.plugin.ble.data.bpm.BPTimeSetting;
import com.calrovia.plugin.ble.data.scale.LSScaleCmd;
import com.calrovia.plugin.ble.data.scale.WSUserInfoSetting;
import com.calrovia.plugin.ble.data.tracker.ATUserInfo;
import com.calrovia.plugin.ble.device.logic.push.DeviceContext;
import com.calrovia.plugin.ble.device.proto.BaseDeviceProtocol;
import com.calrovia.plugin.ble.device.proto.DeviceOperationState;
import com.calrovia.plugin.ble.device.proto.GattUuids;
import com.calrovia.plugin.ble.device.proto.ProtoMessage;
import com.calrovia.plugin.ble.device.proto.a6.packet.BindMsg;
import com.calrovia.plugin.ble.device.proto.a6.packet.InitMsg;
import com.calrovia.plugin.ble.device.proto.a6.packet.LoginMsg;
import com.calrovia.plugin.ble.device.proto.a6.packet.RegisterMsg;
import com.calrovia.plugin.ble.device.proto.a6.packet.ScaleMsg;
import com.calrovia.plugin.ble.device.proto.a6.packet.ScalePacket;
import com.calrovia.plugin.ble.device.proto.a6.packet.SettingMsg;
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

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentSkipListMap;

public class ScaleA6Protocol extends BaseDeviceProtocol {

	/**
	 * Register message built from the device id the app pushes in postPushMessage;
	 * REQUEST_DEVICE_ID sends it and onDeviceIdRegister adopts its id on success.
	 */
	private RegisterMsg deviceIdPacket;

	/**
	 * Latest auth request from the scale; it supplies the verify code echoed in the auth response
	 * and the user number in the bind notice, and its presence decides whether the auth response
	 * may be sent yet.
	 */
	private LoginMsg authPacket;

	/**
	 * Init request from the scale; only its presence matters, deciding whether the init response
	 * can go out once the flow reaches that step.
	 */
	private InitMsg initPacket;

	private ScaleMsg packet;

	/**
	 * Frame count of the message being reassembled, taken from its frame 0; the frame numbered
	 * packetCount - 1 triggers combining.
	 */
	private int packetCount;

	/**
	 * Per-device AES key from the connect params, used to encode outgoing messages and to combine
	 * incoming frames.
	 */
	private byte[] encryptKey;

	/**
	 * Received frames keyed by frame number; the skip-list map keeps them in ascending order and
	 * is replaced whenever a frame 0 arrives.
	 */
	private Map<Integer, ScalePacket> packetMap;

	/**
	 * Four bytes from the feature characteristic read as a big-endian int, e.g. 00 00 01 02 gives
	 * 258.
	 */
	private int feature;

	/**
	 * Derived from the service UUID; selects which characteristics are enabled and disabled.
	 */
	private String logogram;

	public ScaleA6Protocol(String macAddress) {
		super(macAddress);
	}

	@Override
	public void init(Context context, Handler looper, GattStateCallback gattStateCallback) {
		super.init(context, looper, gattStateCallback);
	}

	@Override
	public void onConnected(GattConnectionWorker gattWoker, GattService service, int newState) {
		// Every connection starts pairing afresh: per-message state and the device serial are
		// cleared and the full pairing queue is rebuilt, so a reconnect does not resume a
		// half-finished flow.
		super.onConnected(gattWoker, service, newState);
		dispatchConnectState(LSConnectState.ConnectSuccess);
		logogram = IBGattUtils.getLogogram(service.getServiceUuid());
		mDeviceInfo = (LSDeviceInfo) gattWoker.getConnectParams();
		encryptKey = mDeviceInfo.getEncryptKey(AES_KEY);
		packetMap = new ConcurrentSkipListMap<Integer, ScalePacket>();
		// The key itself is masked in the log.
		String msg = "#Encrypt.Key=***; Mac=" + mDeviceInfo.getMacAddress();
		printLogMessage(getGeneralLogInfo(mDeviceAddress, msg, LogType.Warning_Message, null, true));
		// Reset here; EnableDone sets it again once notifications are enabled on this link.
		isSetNotifyDone = false;
		deviceIdPacket = null;
		authPacket = null;
		initPacket = null;
		packet = null;
		mDeviceInfo.setDeviceSn(null);
		currentProtocolMessageQueue = createPairingQueue();
		// The first queued step is READ_DEVICE_INFO, whose ReadDone event chooses between the full
		// and the legacy queue.
		currentProtocolMessage = currentProtocolMessageQueue.remove();
		currentWorkingflow = currentProtocolMessage.getAction();
		executeStep(currentWorkingflow);
	}

	@Override
	public void onDisconnect(DisconnectReason reason) {
		super.onDisconnect(reason);
	}

	@Override
	public void onCancel(int code) {
		super.onCancel(code);
	}

	@Override
	protected boolean getReconnectPermission(int reconnectCount) {
		// Reconnects are allowed whatever the attempt count.
		return true;
	}

	@Override
	protected void postPushMessage(DeviceContext reveice) {
		// Only a DeviceIdRequest carrying a String is handled; it answers the request sent at
		// EnableDone when the flow reaches REQUEST_DEVICE_ID. Any other push is just logged.
		if (reveice == null || reveice.getPairSetting() == null) {
			return;
		}
		LSDevicePairSetting parameter = reveice.getPairSetting();
		LSPairCommand cmd = parameter.getPairCmd();
		Object obj = parameter.getObj();
		if (cmd == LSPairCommand.DeviceIdRequest && obj != null && obj instanceof String) {
			String msg = "#OnPairingMsg.Push=" + obj + "; cmd=" + cmd + "; step=" + currentWorkingflow;
			printLogMessage(getGeneralLogInfo(mDeviceAddress, msg, LogType.Operating_Msg, null, true));
			// Stored even if the flow is not at REQUEST_DEVICE_ID yet, because executeStep for
			// that step reads this field.
			deviceIdPacket = new RegisterMsg((String) obj, 1);
			if (currentWorkingflow == DeviceOperationState.REQUEST_DEVICE_ID) {
				executeStep(currentWorkingflow);
			}
			return;
		}
		String msg = "#OnPairingMsgFailed.Undefined=" + obj + "; cmd=" + cmd + "; step=" + currentWorkingflow;
		printLogMessage(getGeneralLogInfo(mDeviceAddress, msg, LogType.Warning_Message, null, true));
	}

	@Override
	protected void postGattOperationTimeout(GattOperationType operation, GattOperation failedOperation) {
	}

	@Override
	protected void postHandleMessage(Message msg) {
	}

	@Override
	protected void postCharacteristicActionStateChange(GattOperationType operation, UUID serviceUuid, UUID characteristicUuid) {
		// ReadDone at READ_DEVICE_INFO ends the info read: legacy models replace the pairing queue
		// with the secondary one and start its first step, others run the next queued step. A
		// ReadDone at any other step just continues queued GATT work.
		if (GattOperationType.ReadDone == operation) {
			if (DeviceOperationState.READ_DEVICE_INFO == currentWorkingflow) {
				if (isLegacyModel()) {
					currentProtocolMessageQueue = createSecondaryQueue();
					currentProtocolMessage = currentProtocolMessageQueue.remove();
					currentWorkingflow = currentProtocolMessage.getAction();
					executeStep(currentWorkingflow);
				} else {
					executeStep(getNextWorkingflow());
				}
			} else {
				handleNextBluetoothGattEvent();
			}
		} else if (GattOperationType.DisableDone == operation) {
			executeStep(getNextWorkingflow());
		} else if (GattOperationType.EnableDone == operation) {
			// With notifications on, the step after ENABLE_CHARACTERISTIC is REQUEST_DEVICE_ID for
			// unregistered devices or WRITE_AUTH_RESPONSE for registered ones.
			isSetNotifyDone = true;
			if (currentWorkingflow == DeviceOperationState.ENABLE_CHARACTERISTIC) {
				currentWorkingflow = getNextWorkingflow();
			}
			// The auth response goes out now only if the scale's auth request has already arrived;
			// otherwise onDeviceIdReset sends it when the request comes.
			if (currentWorkingflow == DeviceOperationState.WRITE_AUTH_RESPONSE && authPacket != null) {
				executeStep(currentWorkingflow);
			} else if (currentWorkingflow == DeviceOperationState.REQUEST_DEVICE_ID) {
				// Asks the app for a device id with a payload-free DeviceIdRequest; the reply
				// comes back through postPushMessage.
				LSDevicePairSetting setting = new LSDevicePairSetting(mDeviceAddress);
				setting.setObj(null);
				setting.setPairCmd(LSPairCommand.DeviceIdRequest);
				callbackDeviceData(setting);
			}
		}
	}
	
	@Override
	protected void postMtuChanged(BluetoothGatt gatt, int mtu, int status) {
	}

	@Override
	protected void postCharacteristicRead(UUID serviceUuid, UUID characteristicUuid, byte[] data) {
		// Each read result is stored by characteristic, then the next queued GATT operation is
		// started so the READ_DEVICE_INFO list keeps draining.
		if (GattUuids.DEVICEINFO_SERVICE_UUID.equals(serviceUuid)) {
			parseCharacteristicReadResults(serviceUuid, characteristicUuid, data);
		} else if (GattUuids.CHARACTERISTIC_UUID_A6_BATTERY.equals(characteristicUuid) && data != null) {
			// The battery level is the first byte taken unsigned, so 0xFF gives 255 rather than
			// -1.
			mDeviceInfo.setBattery(ByteUtils.toUnsignedInt(data[0]));
		} else if (GattUuids.CHARACTERISTIC_UUID_A6_FEATURE.equals(characteristicUuid) && data != null) {
			this.feature = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN).getInt();
		}
		handleNextBluetoothGattEvent();
	}

	@Override
	protected void postCharacteristicWrite(UUID serviceUuid, UUID characteristicUuid, byte[] data, GattPacket packet) {
		// Runs after each frame is written and picks what follows from the written command and the
		// current step; branches that post a delayed task leave restarting the GATT queue to the
		// step that task runs.
		Log.e("LS-BLE", "postCharacteristicWrite >> " + currentWorkingflow + "; index=" + packet.getFrameIndex() + "; count=" + packet.getFrameCount() + ""
				+ "; cmd=" + packet.getCmd());
		// After the last auth-response frame the flow advances: user-info and UTC steps start 500
		// ms later through WriteAuthRetryTask, while the init response is sent now if the scale's
		// init request is already in.
		if (packet.getCmd() == LSScaleCmd.ResponseAuth.getValue() && packet.isLastFrame()) {
			currentWorkingflow = getNextWorkingflow();
			if (currentWorkingflow == DeviceOperationState.WRITE_UTC_TIME || currentWorkingflow == DeviceOperationState.WRITE_USER_INFO) {
				mWorkerHandler.postDelayed(new WriteAuthRetryTask(this), 500);
			} else if (currentWorkingflow == DeviceOperationState.WRITE_INIT_RESPONSE && initPacket != null) {
				executeStep(currentWorkingflow);
			}
		} else if (currentWorkingflow == DeviceOperationState.WRITE_UTC_TIME) {
			mWorkerHandler.postDelayed(new WriteUtcRetryTask(this), 500);
		} else {
			if (packet.getCmd() == LSScaleCmd.ResponseInit.getValue()) {
				// Only the last init-response frame ends that step, and WriteInitRetryTask runs
				// the next step 500 ms later; earlier frames just let the next queued frame go.
				if (packet.isLastFrame()) {
					mWorkerHandler.postDelayed(new WriteInitRetryTask(this), 500);
				} else {
					handleNextBluetoothGattEvent();
				}
			} else {
				handleNextBluetoothGattEvent();
			}
		}
	}

	@Override
	protected void postCharacteristicChange(UUID serviceUuid, UUID characteristicUuid, byte[] data) {
		// Each notification is one frame. Non-ACK frames are acknowledged at once on the ACK
		// characteristic, before reassembly; frame 0 starts a new message, and when frameNum + 1
		// equals the stored count the frames are combined, e.g. with a count of 3 this happens on
		// frame 2.
		ScalePacket packet = new ScalePacket(data);
		if (packet.isAckPacket()) {
			// ACK frames from the scale carry no message and get no ACK back.
			return;
		}
		byte[] ack = ScalePacket.ackBytes(true);
		sendCommand(0, ack, GattUuids.CHARACTERISTIC_UUID_A6_WRITE_ACK);
		if (packet.getFrameNum() == 0) {
			packetCount = packet.getFrameCount();
			packetMap = new ConcurrentSkipListMap<Integer, ScalePacket>();
		}
		packetMap.put(packet.getFrameNum(), packet);
		if (packet.getFrameNum() + 1 == packetCount) {
			ScalePacket mergedPacket = ScalePacket.combine(packetMap, encryptKey);
			onPacketReceived(mergedPacket);
		}
	}

	@Override
	protected boolean checkFileDataPrintPermission(UUID characteristicUuid, int length, byte[] value) {
		return true;
	}

	@Override
	protected String getWriteCharacteristicStatus() {
		return null;
	}

	@Override
	protected void syncNextFile(String macAddress) {
	}

	/**
	 * Full pairing order: read info, disable and enable notifications, request a device id (only
	 * when the register status is not 1), auth response, user info, UTC time, bind notice, then
	 * finish. The bind notice is added after UTC in spite of its pm_6 name.
	 */
	private Queue<ProtoMessage> createPairingQueue() {
		Queue<ProtoMessage> queue = new LinkedList<ProtoMessage>();
		ProtoMessage pm_1 = new ProtoMessage(DeviceOperationState.READ_DEVICE_INFO);
		ProtoMessage pm_2 = new ProtoMessage(DeviceOperationState.DISABLE_CHARACTERISTIC);
		ProtoMessage pm_3 = new ProtoMessage(DeviceOperationState.ENABLE_CHARACTERISTIC);
		ProtoMessage pm_4 = new ProtoMessage(DeviceOperationState.REQUEST_DEVICE_ID);
		ProtoMessage pm_5 = new ProtoMessage(DeviceOperationState.WRITE_AUTH_RESPONSE);
		ProtoMessage pm_6 = new ProtoMessage(DeviceOperationState.WRITE_BIND_NOTICE);
		ProtoMessage pm_7 = new ProtoMessage(DeviceOperationState.WRITE_USER_INFO);
		ProtoMessage pm_8 = new ProtoMessage(DeviceOperationState.WRITE_UTC_TIME);
		ProtoMessage pm_9 = new ProtoMessage(DeviceOperationState.WAITING_FOR_DISCONNECT);

		queue.add(pm_1);
		queue.add(pm_2);
		queue.add(pm_3);
		if (!isRegistered()) {
			queue.add(pm_4);
		}
		queue.add(pm_5);
		queue.add(pm_7);
		queue.add(pm_8);
		queue.add(pm_6);
		queue.add(pm_9);
		return queue;
	}

	/**
	 * Legacy-model order, used after the info read: the same notification, id and auth steps, then
	 * an init response in place of user info, time and bind, then finish. READ_DEVICE_INFO is left
	 * out because it has already run.
	 */
	private Queue<ProtoMessage> createSecondaryQueue() {
		Queue<ProtoMessage> queue = new LinkedList<ProtoMessage>();
		ProtoMessage pm_1 = new ProtoMessage(DeviceOperationState.DISABLE_CHARACTERISTIC);
		ProtoMessage pm_2 = new ProtoMessage(DeviceOperationState.ENABLE_CHARACTERISTIC);
		ProtoMessage pm_3 = new ProtoMessage(DeviceOperationState.REQUEST_DEVICE_ID);
		ProtoMessage pm_4 = new ProtoMessage(DeviceOperationState.WRITE_AUTH_RESPONSE);
		ProtoMessage pm_5 = new ProtoMessage(DeviceOperationState.WRITE_INIT_RESPONSE);
		ProtoMessage pm_6 = new ProtoMessage(DeviceOperationState.WAITING_FOR_DISCONNECT);

		queue.add(pm_1);
		queue.add(pm_2);
		if (!isRegistered()) {
			queue.add(pm_3);
		}
		queue.add(pm_4);
		queue.add(pm_5);
		queue.add(pm_6);
		return queue;
	}

	/**
	 * Performs one step's GATT work. Completion callbacks and device replies, not this method,
	 * advance currentWorkingflow, except that skipped steps recurse straight into the next one. A
	 * null action is only logged.
	 */
	void executeStep(DeviceOperationState action) {
		if (action == null) {
			printLogMessage(getGeneralLogInfo(mDeviceAddress, "failed to handle msg action,is null.", LogType.Warning_Message, null, true));
			return;
		}
		if (action == DeviceOperationState.READ_DEVICE_INFO) {
			// 2A24 to 2A29 are the standard Device Information characteristics: model number,
			// serial number, firmware, hardware and software revision, and manufacturer name.
			List<String> list = new ArrayList<String>();
			list.add("2A24");
			list.add("2A25");
			list.add("2A26");
			list.add("2A27");
			list.add("2A28");
			list.add("2A29");
			list.add("A640");
			list.add("A641");
			readCharacteristic(list);
		} else if (action == DeviceOperationState.ENABLE_CHARACTERISTIC) {
			enableCharacteristic(IBGattUtils.findServiceCharacteristics(logogram, mDeviceGattService.getCharacteristics()),
					mDeviceGattService.getCharacteristics());
		} else if (action == DeviceOperationState.DISABLE_CHARACTERISTIC) {
			disableCharacteristic(IBGattUtils.findServiceCharacteristics(logogram, mDeviceGattService.getCharacteristics()),
					mDeviceGattService.getCharacteristics());
		} else if (action == DeviceOperationState.REQUEST_DEVICE_ID) {
			// deviceIdPacket must already hold the app-supplied id here; postPushMessage sets it
			// before running this step.
			if (isRegistered()) {
				executeStep(getNextWorkingflow());//skip when registered
				return;
			}
			sendCommand(deviceIdPacket.getCmd(), deviceIdPacket.encode(encryptKey), GattUuids.CHARACTERISTIC_UUID_A6_WRITE);
		} else if (action == DeviceOperationState.WRITE_AUTH_RESPONSE) {
			// Requires authPacket: the verify code from the scale's auth request is echoed back.
			LoginMsg authResponse = new LoginMsg(1, authPacket.getVerifyCode(), true);
			sendCommand(authResponse.getCmd(), authResponse.encode(encryptKey), GattUuids.CHARACTERISTIC_UUID_A6_WRITE);
		} else if (action == DeviceOperationState.WRITE_BIND_NOTICE) {
			// Binds using the user number the scale sent in its auth request.
			BindMsg bind = new BindMsg(authPacket.getUserNumber(), 1);
			sendCommand(bind.getCmd(), bind.encode(encryptKey), GattUuids.CHARACTERISTIC_UUID_A6_WRITE);
		} else if (action == DeviceOperationState.WRITE_USER_INFO) {
			// Exactly one of WRITE_USER_INFO and WRITE_UTC_TIME writes: buildUserInfoSetting
			// returns a setting under the same conditions in which isA6WithUserInfo returns true,
			// so the other step skips itself.
			WSUserInfoSetting setting = buildUserInfoSetting();
			if (setting != null) {
				String msg = "#OnUserInfo.Update=" + setting.toString();
				printLogMessage(getGeneralLogInfo(mDeviceAddress, msg, LogType.Pairing_Msg, null, true));
				// Unlike the other messages, this payload is built without encryptKey being
				// passed.
				sendCommand(setting.getCmd(), setting.encodeCmdBytes(), GattUuids.CHARACTERISTIC_UUID_A6_WRITE);
			} else {
				executeStep(getNextWorkingflow());
			}
		} else if (action == DeviceOperationState.WRITE_UTC_TIME) {
			if (isA6WithUserInfo()) {
				executeStep(getNextWorkingflow());
			} else {
				BPTimeSetting utcSetting = new BPTimeSetting();
				utcSetting.setEncryptKey(encryptKey);
				sendCommand(utcSetting.getCmd(), utcSetting.encodeCmdBytes(), GattUuids.CHARACTERISTIC_UUID_A6_WRITE);
			}
		} else if (action == DeviceOperationState.WRITE_INIT_RESPONSE) {
			// A new InitMsg is sent; the received initPacket field only decides when this step may
			// run.
			InitMsg initPacket = new InitMsg();
			sendCommand(initPacket.getCmd(), initPacket.encode(encryptKey), GattUuids.CHARACTERISTIC_UUID_A6_WRITE);
		} else if (action == DeviceOperationState.WAITING_FOR_DISCONNECT) {
			// Reaching the final step reports state 0, the same value a successful bind reply
			// reports.
			finishPairing(DisconnectReason.Cancel, 0);
		} else {
			String msg = "failed to handle msg action,undefined=" + action;
			printLogMessage(getGeneralLogInfo(mDeviceAddress, msg, LogType.Warning_Message, null, true));
		}
	}

	@SuppressLint("InlinedApi")
	private synchronized void sendCommand(int cmd, byte[] value, UUID uuid) {
		if (value == null || value.length == 0) {
			printLogMessage(getGeneralLogInfo(mDeviceAddress, "#OnCommandWrite.Failed = No Data!", LogType.Warning_Message, null, true));
			return;
		}
		addRsponsePacket(value, mDeviceGattService.getServiceUuid(), uuid, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE, cmd, null);
		handleNextBluetoothGattEvent();
	}

	@SuppressLint("NewApi")
	private void finishPairing(DisconnectReason reason, int state) {
		callbackPairState(state);
		cancelDeviceConnected(reason);
	}

	private void callbackPairState(int state) {
		// Cancels the pending step timeout, then sends PairResults with the state (0 or -1 from
		// this class) and the device info, and asks that no reconnect follow.
		cancelTaskTimeout();
		LSDevicePairSetting parameter = new LSDevicePairSetting(mDeviceAddress);
		parameter.setObj(state);
		parameter.setPairCmd(LSPairCommand.PairResults);
		parameter.setDevice(mDeviceInfo);
		parameter.setCancelReconnect(true);
		String msg = "#PairState=" + state + "; Dev=" + mDeviceAddress;
		printLogMessage(getGeneralLogInfo(mDeviceAddress, msg, LogType.Callback_Msg, null, true));
		callbackDeviceData(parameter);
	}

	private void dispatchConnectState(LSConnectState connectState) {
		// Only these four states are forwarded; any other state is dropped.
		if (LSConnectState.ConnectSuccess == connectState || LSConnectState.Disconnect == connectState
				|| LSConnectState.ConnectFailure == connectState || LSConnectState.Connecting == connectState) {
			callbackConnectState(ConnectState.fromValue(connectState.getStatus()));
		}
	}

	private boolean isRegistered() {
		// A register status of 1 means registered; missing device info counts as unregistered,
		// which adds REQUEST_DEVICE_ID to both queues.
		if (mDeviceInfo != null) {
			return mDeviceInfo.getRegisterStatus() == 1;
		}
		return false;
	}

	private WSUserInfoSetting buildUserInfoSetting() {
		// Returns null, which makes WRITE_USER_INFO skip itself, when there is no user info or the
		// service is not the A6 scale service.
		if (mDeviceInfo == null || mDeviceInfo.getUserInfo() == null) {
			return null;
		}
		ATUserInfo userInfo = mDeviceInfo.getUserInfo();
		if (mDeviceGattService.getServiceUuid() != null && mDeviceGattService.getServiceUuid().equals(GattUuids.SERVICE_UUID_SCALE_A6)) {
			WSUserInfoSetting setting = new WSUserInfoSetting();
			setting.setAge(userInfo.getAge());
			setting.setAthlete(userInfo.isAthlete());
			setting.setAthleteLevel(userInfo.getAthleteActivityLevel());
			setting.setHeight(userInfo.getHeight());
			setting.setWeight(userInfo.getWeight());
			setting.setGender(userInfo.getUserGender());
			return setting;
		}
		return null;
	}

	private boolean isA6WithUserInfo() {
		// True under exactly the conditions in which buildUserInfoSetting returns a setting, which
		// makes WRITE_UTC_TIME skip itself.
		if (mDeviceInfo == null || mDeviceInfo.getUserInfo() == null) {
			return false;
		}
		if (mDeviceGattService.getServiceUuid() != null && mDeviceGattService.getServiceUuid().equals(GattUuids.SERVICE_UUID_SCALE_A6)) {
			return true;
		}
		return false;
	}

	private void onDeviceIdReset(LoginMsg authMsg) {
		// Each auth request resets the device id to xorHex of the verify code's hex string and the
		// MAC address. If the flow is already at WRITE_AUTH_RESPONSE the response is sent now;
		// otherwise EnableDone or onDeviceIdRegister sends it when the flow gets there.
		String newId = ScalePacket.xorHex(ByteUtils.toHexString(authMsg.getVerifyCode()), mDeviceAddress);
		String msg = "#OnDeviceId.Reset=" + mDeviceInfo.getDeviceId() + "; toNew=" + newId + "; device=" + mDeviceAddress;
		printLogMessage(getGeneralLogInfo(mDeviceAddress, msg, LogType.Warning_Message, null, true));
		mDeviceInfo.setDeviceId(newId);//reset deviceid
		if (currentWorkingflow == DeviceOperationState.WRITE_AUTH_RESPONSE) {
			executeStep(currentWorkingflow);
			return;
		}
	}

	private void onDeviceIdRegister(RegisterMsg register) {
		// Result 1 means the scale accepted the id, which is then adopted from deviceIdPacket; any
		// other result leaves the id unchanged but still moves the flow on.
		if (register.getResults() == 1) {
			String msg = "#OnDeviceId.Register=" + deviceIdPacket.getDeviceId() + "(" + register.getResults() + ")";
			printLogMessage(getGeneralLogInfo(mDeviceInfo.getMacAddress(), msg, LogType.Warning_Message, null, true));
			mDeviceInfo.setDeviceId(deviceIdPacket.getDeviceId());
		}
		// The auth step runs at once if the auth request has already arrived; otherwise
		// onDeviceIdReset runs it.
		if (currentWorkingflow == DeviceOperationState.REQUEST_DEVICE_ID) {
			currentWorkingflow = getNextWorkingflow();
			if (currentWorkingflow == DeviceOperationState.WRITE_AUTH_RESPONSE && authPacket != null) {
				executeStep(currentWorkingflow);
			}
		}
	}

	private void onSettingResponse(SettingMsg packet) {
		// A reply to the user-info or UTC write moves the flow on; if the flow has already left
		// those steps, for example because WriteUtcRetryTask fired first, the reply is only
		// logged.
		String msg = "#OnSettingResp.State=" + packet.getState() + "; cmd=" + String.format("%04X", packet.getPushCmd().getValue());
		printLogMessage(getGeneralLogInfo(mDeviceAddress, msg, LogType.Callback_Msg, null, true));
		if (currentWorkingflow == DeviceOperationState.WRITE_USER_INFO || currentWorkingflow == DeviceOperationState.WRITE_UTC_TIME) {
			executeStep(getNextWorkingflow());
		}
	}

	private void onBindResponse(BindMsg bindRes) {
		String msg = "#OnBindResp.State=" + bindRes.getState() + "; cmd=" + String.format("%04X", bindRes.getCmd());
		printLogMessage(getGeneralLogInfo(mDeviceAddress, msg, LogType.Warning_Message, null, true));
		// The bind reply always ends pairing: state 1 reports 0 and anything else reports -1. The
		// connection is cancelled either way, so WAITING_FOR_DISCONNECT is passed over rather than
		// executed.
		if (currentWorkingflow == DeviceOperationState.WRITE_BIND_NOTICE) {
			currentWorkingflow = getNextWorkingflow();
		}
		if (bindRes.getState() == 1) {
			finishPairing(DisconnectReason.Cancel, 0);
		} else {
			finishPairing(DisconnectReason.Cancel, -1);
		}
	}

	private void onInitRequest(InitMsg init) {
		// Stored so postCharacteristicWrite can send the init response once the auth response is
		// written; if the flow is already at WRITE_INIT_RESPONSE it is sent now.
		this.initPacket = init;
		String msg = "#Init.Request" + init.toString() + "; step=" + currentWorkingflow;
		printLogMessage(getGeneralLogInfo(mDeviceAddress, msg, LogType.Warning_Message, null, true));
		if (currentWorkingflow == DeviceOperationState.WRITE_INIT_RESPONSE) {
			executeStep(currentWorkingflow);
		}
	}

	private boolean isLegacyModel() {
		// Case-insensitive substring match on the model number, e.g. "ym402-b" becomes "YM402-B"
		// and matches.
		if (mDeviceInfo == null || mDeviceInfo.getModelNumber() == null) {
			return false;
		}
		String model = mDeviceInfo.getModelNumber().toUpperCase();
		return (model.contains("YM402") || model.contains("TEX"));
	}

	private void onPacketReceived(ScalePacket mergedPacket) {
		// The decoded message is dispatched by command id and cast to the type that id implies; a
		// message that cannot be decoded is logged and dropped, and unknown commands are ignored.
		packet = mergedPacket.getDataMsg();
		if (packet == null) {
			String msg = "#OnPacketException.Undefined=" + mergedPacket.toString();
			printLogMessage(getGeneralLogInfo(mDeviceAddress, msg, LogType.Warning_Message, null, true));
			return;
		}
		if (packet.getCmd() == LSScaleCmd.RequestAuth.getValue()) {
			authPacket = (LoginMsg) packet;
			onDeviceIdReset(authPacket);
		} else if (packet.getCmd() == LSScaleCmd.RequestInit.getValue()) {
			onInitRequest((InitMsg) packet);
		} else if (packet.getCmd() == LSScaleCmd.ResponseDeviceID.getValue()) {
			onDeviceIdRegister((RegisterMsg) packet);
		} else if (packet.getCmd() == LSScaleCmd.ResponseSetting.getValue() || packet.getCmd() == LSScaleCmd.ResponseSettingBpm.getValue()) {
			onSettingResponse((SettingMsg) packet);
		} else if (packet.getCmd() == LSScaleCmd.ResponseBind.getValue()) {
			onBindResponse((BindMsg) packet);
		}
	}
}
