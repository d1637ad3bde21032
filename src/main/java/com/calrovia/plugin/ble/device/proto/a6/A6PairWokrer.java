/*
 * Runs the pairing exchange for this device protocol over a BLE GATT link as a step-by-step state
 * machine. On connection it builds a queue of protocol steps, and currentWorkingflow holds the
 * active step; GATT callbacks and device notifications move it forward through
 * getNextWorkingflow() and handleProtocolWorkingflow. The steps are: read device info, disable and
 * then enable notifications, an optional device-ID request, auth response, user info, time, bind
 * notice, and disconnect. Each notification from the device is acknowledged, decoded, and stored,
 * so that a step waiting for a request it has not yet seen can run once the request arrives. A
 * model-number check after the info read swaps in a shorter reset queue that ends with an init
 * response. Pairing ends by reporting a PairResults callback and cancelling the connection.
 */
package com.calrovia.plugin.ble.device.proto.A6;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;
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
import com.calrovia.plugin.ble.device.logic.push.IPushMessage;
import com.calrovia.plugin.ble.device.proto.A6.parser.A6BindMsg;
import com.calrovia.plugin.ble.device.proto.A6.parser.A6InitMsg;
import com.calrovia.plugin.ble.device.proto.A6.parser.A6LoginMsg;
import com.calrovia.plugin.ble.device.proto.A6.parser.A6RegisterMsg;
import com.calrovia.plugin.ble.device.proto.A6.parser.A6ScaleMsg;
import com.calrovia.plugin.ble.device.proto.A6.parser.A6ScalePacket;
import com.calrovia.plugin.ble.device.proto.A6.parser.A6SettingMsg;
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
import com.calrovia.plugin.ble.utils.ByteUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

/**
 * 
 * A6配对处理Worker
 *
 */
public class A6PairWokrer extends IProtoWorker {

	/**
	 * Built in postPushMessage from the ID string the app pushes in answer to a DeviceIdRequest.
	 * The REQUEST_DEVICE_ID step writes it, and handleRegisterRespPacket copies its device ID into
	 * mDeviceInfo when the device accepts.
	 */
	private A6RegisterMsg registerMsg;

	/**
	 * The device's auth request. Its verify code feeds the auth response and its user number feeds
	 * the bind notice. Whether it is null tells EnableDone and the register response whether the
	 * auth step can run yet.
	 */
	private A6LoginMsg loginRequest;
	/**
	 * The device's init request. The auth-write callback runs WRITE_INIT_RESPONSE at once only
	 * when this is already set; otherwise handleInitRequest runs that step when the request
	 * arrives.
	 */
	private A6InitMsg initRequest;
	/**
	 * Logogram of the main service, set on each connection and used to filter the characteristics
	 * whose notifications are toggled.
	 */
	private String serviceName;
	/**
	 * The last decoded notification message, overwritten by every packet that is not an ack.
	 */
	private A6ScaleMsg scaleMsg;
	private int pairState;

	/**
	 * Four bytes read from the feature characteristic, taken as a big-endian int.
	 */
	private int feature;;
	

	public A6PairWokrer(String macAddress) {
		super(macAddress);
	}

	@Override
	public void init(Context context, Handler callbackHandler, IBGattClientListener gattListener) {
		super.init(context, callbackHandler, gattListener);
	}

	@Override
	public void onConnected(IBGattClient bleClient, IBGattService devService, int cmd) {
		super.onConnected(bleClient, devService, cmd);
		// Connection success is reported before the per-connection state below is cleared.
		updateDeviceConnectState(LSConnectState.ConnectSuccess);
		this.serviceName = IBGattUtils.getLogogram(devService.getMainService());
		this.mDeviceInfo = (LSDeviceInfo) bleClient.getGattDevice();
		this.isSetNotifyDone = false;
		//reset
		this.registerMsg =null;
		this.loginRequest = null;
		this.initRequest = null;
		this.scaleMsg =null;
		this.mDeviceInfo.setDeviceSn(null);
		
		//connect message
		this.currentProtocolMessageQueue = createPairMsgQueue();
		this.currentProtocolMessage = currentProtocolMessageQueue.remove();
		this.currentWorkingflow = currentProtocolMessage.getAction();
		this.handleProtocolWorkingflow(currentWorkingflow);
	}

	@Override
	public void onDisconnect(IBGattDisconnectState disState) {
		super.onDisconnect(disState);
	}
	
	@Override
	public void onCancel(int disType)
	{
		super.onCancel(disType);
	}

	/**
	 * Reconnection is permitted for every error status.
	 */
	@Override
	protected boolean getReconnectPermission(int errStatus) {
		return true;
	}

	/**
	 * Only a DeviceIdRequest whose value is a String is accepted. Anything else, including a null
	 * value, is logged as a warning and dropped.
	 */
	@Override
	protected void postPushMessage(IPushMessage pushMsg) {
		if (pushMsg == null || pushMsg.getPairSetting() == null) {
			return;
		}
		LSDevicePairSetting pairMsg = pushMsg.getPairSetting();
		LSPairCommand pushCmd = pairMsg.getPairCmd();
		Object execValue = pairMsg.getObj();
		String message = null;
		if (pushCmd == LSPairCommand.DeviceIdRequest && execValue != null && execValue instanceof String) {
			message = "#OnPairingMsg.Push=" + execValue + "; cmd=" + pushCmd + "; step=" + currentWorkingflow;
			super.printLogMessage(super.getGeneralLogInfo(mDeviceAddress, message, ActionEvent.Operating_Msg, null, true));
			this.registerMsg = new A6RegisterMsg((String)execValue,1);
			// If the flow has not reached REQUEST_DEVICE_ID yet, the message is only stored and is
			// written when that step runs.
			if (currentWorkingflow == IProtoAction.REQUEST_DEVICE_ID) {
				this.handleProtocolWorkingflow(currentWorkingflow);
			}
			return;
		}
		message = "#OnPairingMsgFailed.Undefined=" + execValue + "; cmd=" + pushCmd + "; step=" + currentWorkingflow;
		super.printLogMessage(super.getGeneralLogInfo(mDeviceAddress, message, ActionEvent.Warning_Message, null, true));
		return;
	}

	@Override
	protected void postGattOperationTimeout(IBGattOperation GattOperation, IBGattMessage gattMsg) {

	}

	@Override
	protected void postHandleMessage(Message msg) {
		
	}

	/**
	 * After READ_DEVICE_INFO, ReadDone decides which queue continues. Every other ReadDone only
	 * continues the queued GATT reads.
	 */
	@Override
	protected void postCharacteristicActionStateChange(IBGattOperation stateStatus, UUID server, UUID characteristic) {
		if (IBGattOperation.ReadDone == stateStatus) {
			if (IProtoAction.READ_DEVICE_INFO == currentWorkingflow) {
				//check reset 
				if(this.isPulseOximeter())
				{
					this.currentProtocolMessageQueue = resetPairMsgQueue();
					this.currentProtocolMessage = currentProtocolMessageQueue.remove();
					this.currentWorkingflow = currentProtocolMessage.getAction();
					this.handleProtocolWorkingflow(currentWorkingflow);
				}
				else {
					this.handleProtocolWorkingflow(getNextWorkingflow());
				}
			} else {
				handleNextBluetoothGattEvent();
			}
		} else if (IBGattOperation.DisableDone == stateStatus) {
			this.handleProtocolWorkingflow(getNextWorkingflow());
		} else if (IBGattOperation.EnableDone == stateStatus) {
			// Enabling can finish before or after the device sends its auth request. The auth step
			// therefore runs here only if loginRequest is already stored; otherwise
			// handleLoginPacket runs it on arrival.
			this.isSetNotifyDone =true;
			if (currentWorkingflow == IProtoAction.ENABLE_CHARACTERISTIC) {
				currentWorkingflow = getNextWorkingflow();
			}
			if (currentWorkingflow == IProtoAction.WRITE_AUTH_RESPONSE && loginRequest != null) {
				this.handleProtocolWorkingflow(currentWorkingflow);
			} 
			else if (currentWorkingflow == IProtoAction.REQUEST_DEVICE_ID) {
				LSDevicePairSetting pairMsg = new LSDevicePairSetting(mDeviceAddress);
				pairMsg.setObj(null);
				pairMsg.setPairCmd(LSPairCommand.DeviceIdRequest);
				this.callbackDeviceData(pairMsg);
			}

		}

	}

	@Override
	protected void postCharacteristicRead(UUID server, UUID characteristic, byte[] data) {
		// Device Information service values go to parseCharacteristicReadResults. Battery and
		// feature values are parsed here, and each path then continues the queued reads.
		if (IProtoServiceProfiles.DEVICEINFO_SERVICE_UUID.equals(server)) {
			parseCharacteristicReadResults(server, characteristic, data);
		} 
		else if (IProtoServiceProfiles.CHARACTERISTIC_UUID_A6_BATTERY.equals(characteristic)) {
			if(data !=null)
			{
				// The first byte is read unsigned, so 0xFF gives a battery value of 255.
				this.mDeviceInfo.setBattery(ByteUtils.toUnsignedInt(data[0]));
			}
		}
		else if (IProtoServiceProfiles.CHARACTERISTIC_UUID_A6_FEATURE.equals(characteristic)) {
			if(data !=null)
			{
				// Big-endian: the bytes 00 00 01 02 give a feature value of 258.
				ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN);  
				feature =buffer.getInt();
			}
		}
		this.handleNextBluetoothGattEvent();
	}

	@Override
	protected void postCharacteristicWrite(UUID server, UUID characteristic, byte[] realData, IBGattPacket packet) {
		Log.e("LS-BLE", "postCharacteristicWrite >> " + this.currentWorkingflow + "; index=" + packet.getFrameIndex() + "; count="
				+ packet.getFrameCount() + "" + "; cmd=" + packet.getCmd());
		// The flow advances only when the last frame of the auth response has been written. With
		// the queues built here, the next step is WRITE_USER_INFO or WRITE_UTC_TIME on the normal
		// queue, or WRITE_INIT_RESPONSE on the reset queue.
		if (packet.getCmd() == LSScaleCmd.ResponseAuth.getValue() && packet.isFinishedWriting()) {
			//response login
			this.currentWorkingflow = getNextWorkingflow();
			if (this.currentWorkingflow == IProtoAction.WRITE_UTC_TIME || this.currentWorkingflow == IProtoAction.WRITE_USER_INFO) {
				// The step runs 500 ms later on mWorkerHandler, not inside this write callback.
				this.mWorkerHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						handleProtocolWorkingflow(currentWorkingflow);
					}
				}, 500);
			} 
			else if (this.currentWorkingflow == IProtoAction.WRITE_INIT_RESPONSE && this.initRequest !=null) {
				this.handleProtocolWorkingflow(currentWorkingflow);
			}
		} 
		else if (currentWorkingflow== IProtoAction.WRITE_UTC_TIME)
		{
			this.mWorkerHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (currentWorkingflow == IProtoAction.WRITE_UTC_TIME) {
						handleProtocolWorkingflow(getNextWorkingflow());
					}
				}
			}, 500);
		}
		else if (packet.getCmd() == LSScaleCmd.ResponseInit.getValue()) {
			if (packet.isFinishedWriting()) {
				this.mWorkerHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						handleProtocolWorkingflow(getNextWorkingflow());
					}
				}, 500);
			} 
			else {
				this.handleNextBluetoothGattEvent();
			}
		}
		else {
			this.handleNextBluetoothGattEvent();
		}

	}

	@Override
	protected void postCharacteristicChange(UUID server, UUID characteristic, byte[] data) {
		A6ScalePacket dataPacket = new A6ScalePacket(data);
		// Ack packets stop here. Every other packet is acknowledged on the ack characteristic
		// before it is decoded, even when decoding then yields nothing.
		if (dataPacket.isAckPacket()) {
			return;
		} else {
			byte[] realData = A6ScalePacket.ackConfirm(true);
			this.writeCommandToDevice(0, realData, IProtoServiceProfiles.CHARACTERISTIC_UUID_A6_WRITE_ACK);
		}
		this.scaleMsg = dataPacket.getDataMsg();
		if (scaleMsg == null) {
			String message = "#OnPacketException.Undefined=" + dataPacket.toString();
			super.printLogMessage(super.getGeneralLogInfo(mDeviceAddress, message, ActionEvent.Warning_Message, null, true));
			return;
		}
		//login request 
		if (scaleMsg.getCmd() == LSScaleCmd.RequestAuth.getValue()) {
			// Stored before it is handled, so EnableDone or a register response can still run the
			// auth step later if the flow has not reached it yet.
			this.loginRequest = (A6LoginMsg) scaleMsg;
			this.handleLoginPacket(loginRequest);
			return;
		}
		//init request ;
		else if (scaleMsg.getCmd() == LSScaleCmd.RequestInit.getValue()) {
			this.handleInitRequest((A6InitMsg) scaleMsg);
		}
		//response register 
		else if (scaleMsg.getCmd() == LSScaleCmd.ResponseDeviceID.getValue()) {
			this.handleRegisterRespPacket((A6RegisterMsg) scaleMsg);
		} 
		else if (scaleMsg.getCmd() == LSScaleCmd.ResponseSetting.getValue() || scaleMsg.getCmd() == LSScaleCmd.ResponseSettingBpm.getValue()) {
			this.handleSettingResponse((A6SettingMsg) scaleMsg);
			return;
		} 
		else if (scaleMsg.getCmd() == LSScaleCmd.ResponseBind.getValue()) {
			this.handleBindingResults((A6BindMsg) scaleMsg);
		}

	}

	/**
	 * File-data printing is allowed for every characteristic and payload.
	 */
	@Override
	protected boolean checkFileDataPrintPermission(UUID characteristcs, int writeType, byte[] data) {
		return true;
	}

	@Override
	protected void syncNextFile(String mflag) {
	}

	@Override
	protected void postMtuChanged(BluetoothGatt gatt, int mtu, int status) {

	}

	@Override
	protected String getWriteCharacteristicStatus() {
		return null;
	}
	
	/**
	 * The order matters: notifications are disabled and then enabled before any protocol write.
	 * REQUEST_DEVICE_ID is queued only when the register status is not 1.
	 */
	private Queue<IProtoMessage> createPairMsgQueue() {
		Queue<IProtoMessage> queues = new LinkedList<IProtoMessage>();

		IProtoMessage readMsg = new IProtoMessage(IProtoAction.READ_DEVICE_INFO);
		IProtoMessage disableMsg = new IProtoMessage(IProtoAction.DISABLE_CHARACTERISTIC);
		IProtoMessage enableMsg = new IProtoMessage(IProtoAction.ENABLE_CHARACTERISTIC);
		IProtoMessage reqMsg = new IProtoMessage(IProtoAction.REQUEST_DEVICE_ID);
		IProtoMessage loginMsg = new IProtoMessage(IProtoAction.WRITE_AUTH_RESPONSE);
		IProtoMessage bindMsg = new IProtoMessage(IProtoAction.WRITE_BIND_NOTICE);
		IProtoMessage userMsg = new IProtoMessage(IProtoAction.WRITE_USER_INFO);
        IProtoMessage timeMsg = new IProtoMessage(IProtoAction.WRITE_UTC_TIME);

		IProtoMessage disMsg = new IProtoMessage(IProtoAction.WAITING_FOR_DISCONNECT);
		
		queues.add(readMsg);
		queues.add(disableMsg);
		queues.add(enableMsg);
		if (!checkRegisterState()) {
			queues.add(reqMsg);
		}
		queues.add(loginMsg);
		queues.add(userMsg);
		queues.add(timeMsg);
		// The bind notice comes after the user-info and time steps, and the disconnect step then
		// ends pairing.
		queues.add(bindMsg);
		queues.add(disMsg);
		return queues;
	}
	 /**
	  * Shorter queue for models matched by isPulseOximeter. It omits the info read, user info,
	  * time and bind steps, and after the auth response it answers the device's init request and
	  * then disconnects.
	  */
	 private Queue<IProtoMessage> resetPairMsgQueue() {
			Queue<IProtoMessage> queues = new LinkedList<IProtoMessage>();
			IProtoMessage disableMsg = new IProtoMessage(IProtoAction.DISABLE_CHARACTERISTIC);
			IProtoMessage enableMsg = new IProtoMessage(IProtoAction.ENABLE_CHARACTERISTIC);
			IProtoMessage reqMsg = new IProtoMessage(IProtoAction.REQUEST_DEVICE_ID);
			IProtoMessage loginMsg = new IProtoMessage(IProtoAction.WRITE_AUTH_RESPONSE);
	        IProtoMessage initMsg = new IProtoMessage(IProtoAction.WRITE_INIT_RESPONSE);
			IProtoMessage disMsg = new IProtoMessage(IProtoAction.WAITING_FOR_DISCONNECT);
			queues.add(disableMsg);
			queues.add(enableMsg);
			if (!checkRegisterState()) {
				queues.add(reqMsg);
			}
			queues.add(loginMsg);
			queues.add(initMsg);
			queues.add(disMsg);
			return queues;
		}
	/**
	 * Does the work for one step. Several steps skip themselves by calling this method again with
	 * getNextWorkingflow(), so one call can pass through more than one step.
	 */
	private void handleProtocolWorkingflow(IProtoAction dataAction) {
		if (dataAction == null) {
			super.printLogMessage(super.getGeneralLogInfo(mDeviceAddress, "failed to handle msg action,is null.", ActionEvent.Warning_Message, null, true));
			return;
		}
		//read device info
		if (dataAction == IProtoAction.READ_DEVICE_INFO) {
			// The short forms of the six standard Device Information characteristics, plus two
			// characteristics specific to this protocol.
			List<String> charaList = new ArrayList<String>();
			charaList.add("2A24");
			charaList.add("2A25");
			charaList.add("2A26");
			charaList.add("2A27");
			charaList.add("2A28");
			charaList.add("2A29");
			//A6 
			charaList.add("A640");
			charaList.add("A641");
			
			readCharacteristic(charaList);
		}
		//notify enable
		else if (dataAction == IProtoAction.ENABLE_CHARACTERISTIC) {
			// Enable and disable both act on the same list, the main service's enable
			// characteristics filtered by serviceName.
			List<String> enableCharacteristics = IBGattUtils.findServiceCharacteristics(this.serviceName, mDeviceGattService.getEnableCharacteristics());
			enableCharacteristic(enableCharacteristics, mDeviceGattService.getEnableCharacteristics());
		} else if (dataAction == IProtoAction.DISABLE_CHARACTERISTIC) {
			List<String> enableCharacteristics = IBGattUtils.findServiceCharacteristics(this.serviceName, mDeviceGattService.getEnableCharacteristics());
			disableCharacteristic(enableCharacteristics, mDeviceGattService.getEnableCharacteristics());
		}
		else if (dataAction == IProtoAction.REQUEST_DEVICE_ID) {
			// The register status is checked again here, and a registered device (status 1) skips
			// the write and moves on.
			if (this.checkRegisterState())
			{
				this.handleProtocolWorkingflow(this.getNextWorkingflow());
				return;
			}
			writeCommandToDevice(registerMsg.getCmd(), registerMsg.encode(), IProtoServiceProfiles.CHARACTERISTIC_UUID_A6_WRITE);
		}  else if (dataAction == IProtoAction.WRITE_AUTH_RESPONSE) {
			// The auth response echoes the verify code from the stored auth request.
			A6LoginMsg loginMsg = new A6LoginMsg(0x01, loginRequest.getVerifyCode(), true);
			writeCommandToDevice(loginMsg.getCmd(), loginMsg.encode(), IProtoServiceProfiles.CHARACTERISTIC_UUID_A6_WRITE);
		} else if (dataAction == IProtoAction.WRITE_BIND_NOTICE) {
			// The bind notice carries the user number taken from the stored auth request.
			A6BindMsg bindMsg = new A6BindMsg(this.loginRequest.getUserNumber(), 1);
			writeCommandToDevice(bindMsg.getCmd(), bindMsg.encode(), IProtoServiceProfiles.CHARACTERISTIC_UUID_A6_WRITE);
		} 
		else if (dataAction == IProtoAction.WRITE_USER_INFO) {
			WSUserInfoSetting userMsg=isSupportUserInfoUpdate();
			// No user info, or a main service other than the A6 scale service, skips straight to
			// the next step.
			if(userMsg==null) {
				handleProtocolWorkingflow(getNextWorkingflow());
			}
			else 
			{
				String message = "#OnUserInfo.Update=" + userMsg.toString();
				super.printLogMessage(super.getGeneralLogInfo(mDeviceAddress, message, ActionEvent.Pairing_Msg, null, true));
				writeCommandToDevice(userMsg.getCmd(), userMsg.encodeCmdBytes(), IProtoServiceProfiles.CHARACTERISTIC_UUID_A6_WRITE);
			}
		} 
		else if (dataAction == IProtoAction.WRITE_UTC_TIME) {
			// When user info is present and the main service is the A6 scale service, the time
			// write is skipped. A BPTimeSetting is written otherwise.
			if(isScaleTimeSync())
			{
				handleProtocolWorkingflow(getNextWorkingflow());
			}
			else {
				BPTimeSetting timeMsg = new BPTimeSetting();
				writeCommandToDevice(timeMsg.getCmd(), timeMsg.encodeCmdBytes(), IProtoServiceProfiles.CHARACTERISTIC_UUID_A6_WRITE);
			}
		}
		 else if (dataAction == IProtoAction.WRITE_INIT_RESPONSE) {
				A6InitMsg initMsg = new A6InitMsg();
				writeCommandToDevice(initMsg.getCmd(), initMsg.encode(), IProtoServiceProfiles.CHARACTERISTIC_UUID_A6_WRITE);
			} 
		else if (dataAction == IProtoAction.WAITING_FOR_DISCONNECT) {
			// Final step: reports pair state 0, then cancels the connection.
			this.cancelDeviceConnected(IBGattDisconnectState.Cancel, 0);
		} else {
			String message = "failed to handle msg action,undefined=" + dataAction;
			super.printLogMessage(super.getGeneralLogInfo(mDeviceAddress, message, ActionEvent.Warning_Message, null, true));
			return;
		}

	}

	@SuppressLint("InlinedApi")
	private synchronized void writeCommandToDevice(int cmd, byte[] realData, UUID characteristic) {
		// Null or empty data is logged and never queued. Otherwise the packet is added with
		// permission 1 on the main service, and the GATT queue is advanced at once.
		if (realData == null || realData.length == 0) {
			String message = "#OnCommandWrite.Failed = No Data!";
			super.printLogMessage(super.getGeneralLogInfo(mDeviceAddress, message, ActionEvent.Warning_Message, null, true));
			return;
		}
		int permission = 1;
		UUID server = mDeviceGattService.getMainService();
		addRsponsePacket(realData, server, characteristic, permission, cmd, null);
		this.handleNextBluetoothGattEvent();
	}

	@SuppressLint("NewApi")
	private void cancelDeviceConnected(IBGattDisconnectState cancel, int reason) {
		// The result callback goes out before the base class cancels the link.
		this.callbackDevicePairedResults(reason);
		super.cancelDeviceConnected(cancel);
	}

	private void callbackDevicePairedResults(int pairState) {
		// Stops the task timeout, then reports PairResults with the state (0 on success, -1 on a
		// failed bind) and the device info, with cancel-reconnect set.
		this.cancelTaskTimeout();
		LSDevicePairSetting pairMsg = new LSDevicePairSetting(mDeviceAddress);
		pairMsg.setObj(pairState);
		pairMsg.setPairCmd(LSPairCommand.PairResults);
		pairMsg.setDevice(this.mDeviceInfo);
		pairMsg.setCancelReconnect(true);
		String message = "#PairState=" + pairState + "; Dev=" + mDeviceAddress;
		super.printLogMessage(super.getGeneralLogInfo(mDeviceAddress, message, ActionEvent.Callback_Msg, null, true));
		this.callbackDeviceData(pairMsg);
	}

	private void updateDeviceConnectState(LSConnectState connectState) {
		// Only these four states are converted and forwarded; any other state is ignored.
		if (LSConnectState.ConnectSuccess == connectState || LSConnectState.Disconnect == connectState || LSConnectState.ConnectFailure == connectState
				|| LSConnectState.Connecting == connectState) {
			IBGattConnectState tempState = IBGattConnectState.getConnectionStatus(connectState.getStatus());
			this.callbackConnectState(tempState);
		}
	}

	private boolean checkRegisterState() {
		// A null mDeviceInfo counts as unregistered.
		if (this.mDeviceInfo != null) {
			return this.mDeviceInfo.getRegisterStatus()==1;
		}
		return false;
	}
	/**
	 * 检查是否有更新用户信息
	 */
	private WSUserInfoSetting isSupportUserInfoUpdate() {
		// Builds a setting from the device's user info only for the A6 scale service. It returns
		// null in every other case, which makes WRITE_USER_INFO skip itself.
		if (this.mDeviceInfo != null && this.mDeviceInfo.getUserInfo() !=null) {
              ATUserInfo atUserInfo = this.mDeviceInfo.getUserInfo();
             if(mDeviceGattService.getMainService()!=null && mDeviceGattService.getMainService().equals(IProtoServiceProfiles.SERVICE_UUID_SCALE_A6))
             {
            	 WSUserInfoSetting userInfo = new WSUserInfoSetting();
            	 userInfo.setAge(atUserInfo.getAge());
            	 userInfo.setAthlete(atUserInfo.isAthlete());
            	 userInfo.setAthleteLevel(atUserInfo.getAthleteActivityLevel());
            	 userInfo.setHeight(atUserInfo.getHeight());
            	 userInfo.setWeight(atUserInfo.getWeight());
            	 userInfo.setGender(atUserInfo.getUserGender());
            	 return userInfo;
             }
             else {
				return null;
			}
		}
		return null;
	}

    private boolean isScaleTimeSync() {
        // This is the same condition that isSupportUserInfoUpdate uses to build user info; true
        // means the time write is skipped.
        if (this.mDeviceInfo != null && this.mDeviceInfo.getUserInfo() !=null) {
             if(mDeviceGattService.getMainService()!=null && mDeviceGattService.getMainService().equals(IProtoServiceProfiles.SERVICE_UUID_SCALE_A6))
             {
                 return true;
             }
             else {
                return false;
            }
        }
        return false;
    }
	private void handleLoginPacket(A6LoginMsg loginRequest) {
		// The verify code, as a hex string, combined with the MAC address gives the new device ID.
		// It replaces the old ID before the auth response is sent.
		String userNumber = ByteUtils.byte2hexString(loginRequest.getVerifyCode());
		String newDeviceId = A6ScalePacket.getDeviceId(userNumber, mDeviceAddress);
		String message = "#OnDeviceId.Reset=" + this.mDeviceInfo.getDeviceId() + "; toNew=" + newDeviceId + "; device=" + mDeviceAddress;
		super.printLogMessage(super.getGeneralLogInfo(mDeviceAddress, message, ActionEvent.Warning_Message, null, true));
		this.mDeviceInfo.setDeviceId(newDeviceId);
		// If the flow is not at the auth step yet, the stored request is used later by EnableDone
		// or the register response.
		if (currentWorkingflow == IProtoAction.WRITE_AUTH_RESPONSE) {
			this.handleProtocolWorkingflow(currentWorkingflow);
			return;
		} 
	}

	
	private void handleRegisterRespPacket(A6RegisterMsg resp) {
		// A result of 0x01 adopts the registered ID. Any other result keeps the current ID, but
		// the flow still advances.
		if (resp.getResults() == 0x01) {
			String message = "#OnDeviceId.Register=" + this.registerMsg.getDeviceId() + "(" + resp.getResults() + ")";
			super.printLogMessage(super.getGeneralLogInfo(mDeviceInfo.getMacAddress(), message, ActionEvent.Warning_Message, null, true));
			this.mDeviceInfo.setDeviceId(registerMsg.getDeviceId());
		}
		if (currentWorkingflow == IProtoAction.REQUEST_DEVICE_ID) {
			this.currentWorkingflow = this.getNextWorkingflow();
			// The auth step runs only if the auth request has already arrived; otherwise
			// handleLoginPacket runs it.
			if (currentWorkingflow == IProtoAction.WRITE_AUTH_RESPONSE && loginRequest != null) {
				this.handleProtocolWorkingflow(currentWorkingflow);
			}
		}
	}

	private void handleSettingResponse(A6SettingMsg resp) {
		String message = "#OnSettingResp.State=" + resp.getState() + "; cmd=" + String.format("%04X", resp.getPushCmd().getValue());
		super.printLogMessage(super.getGeneralLogInfo(mDeviceAddress, message, ActionEvent.Callback_Msg, null, true));
		// A setting response completes the user-info or time step; at any other step it is only
		// logged.
		if (currentWorkingflow == IProtoAction.WRITE_USER_INFO || currentWorkingflow== IProtoAction.WRITE_UTC_TIME) {
			handleProtocolWorkingflow(getNextWorkingflow());
		} 
	}
	
	private void handleBindingResults(A6BindMsg resp) {
		String message = "#OnBindResp.State=" + resp.getState() + "; cmd=" + String.format("%04X", resp.getCmd());
		super.printLogMessage(super.getGeneralLogInfo(mDeviceAddress, message, ActionEvent.Warning_Message, null, true));
		// A bind state of 1 reports pair state 0 and anything else reports -1; the connection is
		// cancelled either way.
		if (currentWorkingflow == IProtoAction.WRITE_BIND_NOTICE) {
			this.currentWorkingflow = this.getNextWorkingflow();
		}
		if (resp.getState() == 1) {
			this.cancelDeviceConnected(IBGattDisconnectState.Cancel, 0);
		} else {
			this.cancelDeviceConnected(IBGattDisconnectState.Cancel, -1);
		}
	}
    
	
	private void handleInitRequest(A6InitMsg resp) {
		this.initRequest =resp;
		String message = "#Init.Request" + resp.toString() + "; step=" + currentWorkingflow;
		super.printLogMessage(super.getGeneralLogInfo(mDeviceAddress, message, ActionEvent.Warning_Message, null, true));
		// If the flow has not reached WRITE_INIT_RESPONSE yet, the stored request is answered
		// after the auth write completes.
		if (currentWorkingflow == IProtoAction.WRITE_INIT_RESPONSE) {
			this.handleProtocolWorkingflow(currentWorkingflow);
		} 
	}
	private boolean isPulseOximeter() {
		// Case-insensitive substring match on the model number; a null mDeviceInfo or model number
		// counts as no match.
		if (mDeviceInfo != null && mDeviceInfo.getModelNumber() !=null) {
	     String model = mDeviceInfo.getModelNumber();
	     if(model.toUpperCase().contains("YM402")) {
	    	 return true;
	     }
	     else {
			return false;
		}
		}
		return false;
	}
	
}
