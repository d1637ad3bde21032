/*
 * Shared base for the protocol workers of one BLE device address, built on the GATT handler it
 * extends. It reports connection state, timing and scan-cache details, and advances a queue of
 * protocol messages one action at a time. It fills an LSDeviceInfo from reads of the standard
 * device-information characteristics, and passes outgoing writes to the inherited write calls only
 * while the link is connecting or connected. The message queue and the device info are protected
 * fields that this class reads but never assigns. isOldProduct needs the model number to have been
 * read already, and that result changes how a system-ID read is handled.
 */
package com.calrovia.plugin.ble.device.proto;

import android.bluetooth.BluetoothGattCharacteristic;
import android.text.TextUtils;

import com.calrovia.plugin.ble.data.IDeviceCmdSetting;
import com.calrovia.plugin.ble.data.LSConnectState;
import com.calrovia.plugin.ble.data.LSDeviceInfo;
import com.calrovia.plugin.ble.data.LSErrorCode;
import com.calrovia.plugin.ble.data.other.TimePeriod;
import com.calrovia.plugin.ble.data.tracker.setting.ATDeviceMode;
import com.calrovia.plugin.ble.device.logic.LSScanController;
import com.calrovia.plugin.ble.device.proto.A5.parser.A5ProtoEncoder;
import com.calrovia.plugin.ble.link.gatt.IBConnectMode;
import com.calrovia.plugin.ble.link.gatt.IBGattConnectState;
import com.calrovia.plugin.ble.link.gatt.IBGattDisconnectState;
import com.calrovia.plugin.ble.link.gatt.IBGattHandler;
import com.calrovia.plugin.ble.link.gatt.IBGattUtils;
import com.calrovia.plugin.ble.link.log.ActionEvent;
import com.calrovia.plugin.ble.link.log.BleDebugLogger;
import com.calrovia.plugin.ble.utils.ByteUtils;
import com.calrovia.plugin.ble.utils.CommonlyUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

public abstract class IProtoWorker extends IBGattHandler {
    //sub message behaviors
    public static final int MSG_WRITE_FILE_DATA = 1;
    public static final int MSG_PARSE_DATA_PACKAGE = 2;
    public static final int MSG_CALLBACK_UPGRADE_PROGRESS = 3;

    //data keys
    public static final String KEY_DATA = "DataBytes";
    public static final String KEY_SERVICE_UUID = "DataService";
    public static final String KEY_CHARACTERISTIC_UUID = "DataCharacteristic";


    //model numbers up to this value belong to old products
    public static final int PRODUCT_OLD = 431;
    //写特征值超时时间
    public static final int WRITE_CHARACTERISTIC_TIMEOUT = 15 * 1000;
    //botton value for return code
    public final String RESPONSE_SUCCESS = "01";
    public final String RESPONSE_FAILED = "00";
    //Default serial number for push packet
    public final String DEFAULT_PUSH_PACKET_SERILNUMBER = "8000";
    public static final String MOMBO_PLUS_COMMAND_VERSION = "AA01";


    //message types for data parser handler
    public final int MSG_CALLBACKS_DATA_PACKET = 1;
    public final int MSG_CALLBACK_MEASURE_DATA = 2;
    public final int MSG_CALLBACK_VOLTAGE = 3;
    public final int MSG_CALLBACK_USER_INFO = 4;
    public final int MSG_CALLBACK_IMAGE_INFO = 5;
    /**
     * Action of the message at the head of the queue. getCurrentStatus reports it, and
     * getNextWorkingflow replaces it.
     */
    protected IProtoAction currentWorkingflow;
    protected Queue<IProtoMessage> currentProtocolMessageQueue;
    /**
     * Head message of the queue. It is only peeked, so it stays in the queue until
     * getNextWorkingflow removes it.
     */
    protected IProtoMessage currentProtocolMessage;
    protected boolean isSetNotifyDone;
    protected LSDeviceInfo mDeviceInfo;
    protected String currentCmdVersion;
    /**
     * 设备连接开始时间
     */
    protected long mConnectedStartTime;


    public IProtoWorker(String macAddress) {
        super(macAddress);
    }

    /**
     * Does nothing when there is no GATT client; otherwise it cancels the connection and tags the
     * disconnect as a Request.
     */
    public void disconnect() {
        if (gattClient != null) {
            gattClient.cancelConnection(IBGattDisconnectState.Request);
        }
    }

    public LSDeviceInfo getCurrentDevice() {
        return mDeviceInfo;
    }

    /**
     * Maps the GATT client's raw status to an LSConnectState. It returns Unknown when there is no
     * client, so callers never get null from this method.
     */
    public LSConnectState getDeviceConnectState() {
        if (gattClient != null) {
            IBGattConnectState connectState = gattClient.getConnectState();
            return LSConnectState.getConnectionStatus(connectState.getStatus());
        }
        return LSConnectState.Unknown;
    }

    protected String getScanCacheTime() {
        return LSScanController.getInstance().getDeviceScanCacheTime(mDeviceAddress);
    }

    /**
     * A start time of zero or less means the connection never started, and the method returns the
     * literal "0" instead of an offset.
     */
    protected String getConnectionTime() {
        if (mConnectedStartTime <= 0) {
            return "0";
        } else {
            return CommonlyUtils.getTimeOffset(mConnectedStartTime);
        }
    }

    /**
     * Same guard as getConnectionTime, but it returns TimePeriod.UNKNOWN for a connection that
     * never started.
     */
    protected TimePeriod getConnectionTimePeriod() {
        if (mConnectedStartTime <= 0) {
            return TimePeriod.UNKNOWN;
        } else {
            return CommonlyUtils.getConnectTimePeriod(mConnectedStartTime);
        }
    }

    /**
     * Strips the colons from the MAC address and upper-cases it, so "aa:bb:cc:dd:ee:ff" becomes
     * "AABBCCDDEEFF". A null or empty address gives null.
     */
    protected String getDeviceBroadcastId() {
        if (mDeviceAddress == null || mDeviceAddress.length() == 0) {
            return null;
        } else {
            String bid = mDeviceAddress.replace(":", "");
            bid = bid.toUpperCase();
            return bid;
        }
    }

    @Override
    protected String getCurrentStatus() {
        // Turns the current action name into a lower-case path: underscores become slashes and
        // "XOR" becomes "default", so "Read_XOR_Info" yields "read/default/info". It returns
        // "null" when there is no action and "exception" if formatting throws.
        try {
            if (currentWorkingflow == null) {
                return "null";
            } else if (TextUtils.isEmpty(currentWorkingflow.toString())) {
                return "null";
            } else {
                String action = new String(currentWorkingflow.toString());
                action = action.replace('_', '/');
                action = action.replace("XOR", "default");
                action = action.toLowerCase();
                return action;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "exception";
        }

    }

    /**
     * Call this only after the current message has finished: it removes that message and then
     * peeks at the next one. If the queue is non-null but the new head is missing or has no
     * action, it returns null and leaves currentWorkingflow at its old value. Only a null queue
     * clears both fields.
     */
    protected synchronized IProtoAction getNextWorkingflow() {
        if (currentProtocolMessageQueue != null) {
            currentProtocolMessageQueue.remove(currentProtocolMessage);
            currentProtocolMessage = currentProtocolMessageQueue.peek();
            if (currentProtocolMessage != null && currentProtocolMessage.getAction() != null) {
                currentWorkingflow = currentProtocolMessage.getAction();
                BleDebugLogger.printMessage(this, "next step is :" + currentWorkingflow, 3);
                return currentWorkingflow;
            } else {
                String detail = "failed to get next protocol message from queue >> " + currentProtocolMessage;
                BleDebugLogger.printMessage(this, detail, 1);
            }
        } else {
            currentProtocolMessage = null;
            currentWorkingflow = null;
            BleDebugLogger.printMessage(this, "failed to get next protocol message froma queue,is empty...", 1);
        }
        return null;
    }


    /**
     * Picks the device-info field to set from the characteristic UUID. Reads are ignored until
     * mDeviceInfo exists, and an unknown UUID changes nothing.
     */
    protected void parseCharacteristicReadResults(UUID serviceUuid, UUID characterUuid, byte[] data) {
        if (mDeviceInfo == null) {
            return;
        }

        if (characterUuid.equals(IProtoServiceProfiles.DEVICEINFO_SERVICE_MANUFACTURER_CHARACTERISTIC_UUID)) {
            mDeviceInfo.setManufactureName(ByteUtils.asciiCodeBytes2String(data));
        } else if (characterUuid.equals(IProtoServiceProfiles.DEVICEINFO_SERVICE_MODEL_CHARACTERISTIC_UUID)) {
            // Unlike the other fields, the model is decoded with the platform charset and trimmed.
            // Padding around the digits therefore does not affect isOldProduct.
            String model = new String(data).trim();
            mDeviceInfo.setModelNumber(model);
        } else if (characterUuid.equals(IProtoServiceProfiles.DEVICEINFO_SERVICE_SERIAL_NUMBER_CHARACTERISTIC_UUID)) {
            String serialNumber = ByteUtils.asciiCodeBytes2String(data);
            String log = "#OnCharacteristicRead.Undefined=" + serialNumber;
            printLogMessage(getGeneralLogInfo(mDeviceAddress, log, ActionEvent.Warning_Message, null, false));
            // The serial-number characteristic is stored as the system ID, not as the device SN,
            // and the read is logged as a warning.
            mDeviceInfo.setSystemId(serialNumber);
        } else if (characterUuid.equals(IProtoServiceProfiles.DEVICEINFO_SERVICE_HARDWARE_REVISION_CHARACTERISTIC_UUID)) {
            String hardwareVersion = ByteUtils.asciiCodeBytes2String(data);
            mDeviceInfo.setHardwareVersion(hardwareVersion);
        } else if (characterUuid.equals(IProtoServiceProfiles.DEVICEINFO_SERVICE_FIRMWARE_REVISION_CHARACTERISTIC_UUID)) {
            String rvs = ByteUtils.asciiCodeBytes2String(data);
            mDeviceInfo.setFirmwareVersion(rvs);
        } else if (characterUuid.equals(IProtoServiceProfiles.DEVICEINFO_SERVICE_SOFTWARE_REVISION_CHARACTERISTIC_UUID)) {
            mDeviceInfo.setSoftwareVersion(ByteUtils.asciiCodeBytes2String(data));
        } else if (characterUuid.equals(IProtoServiceProfiles.DEVICEINFO_SERVICE_SYSTEM_ID_CHARACTERISTIC_UUID)) {
            String log = "#OnCharacteristicRead.Undefined=" + ByteUtils.byte2hexString(data);
            printLogMessage(getGeneralLogInfo(mDeviceAddress, log, ActionEvent.Warning_Message, null, false));
            // The system-ID bytes become the SN and device ID only for old products. If this read
            // arrives before the model number, isOldProduct is false and nothing is stored.
            if (isOldProduct()) {
                String sn = A5ProtoEncoder.parseDeviceSN(data);
                mDeviceInfo.setDeviceSn(sn);
                mDeviceInfo.setDeviceId(A5ProtoEncoder.toDeviceIDWithSN(sn));
            }
        } else if (characterUuid.equals(IProtoServiceProfiles.CHARACTERISTIC_UUID_ANCS_TEXT_READ)) {
            // ANCS text reads are only printed to stderr and change no device state.
            System.err.println("unhandle device info===" + ByteUtils.byte2hex(data));
        }
    }

    /**
     * Sends through writePacket only when the data is non-empty, both UUIDs are present, and the
     * state is ConnectSuccess, GattConnected or Connecting. Any other case is only logged. The
     * write type chooses the log event: WRITE_TYPE_NO_RESPONSE logs as Write_No_Response, anything
     * else as Write_Response.
     */
    public synchronized void addRsponsePacket(byte[] data, UUID serviceUUID, UUID characteristic, int writeProperties, int cmdCode, String debugKey) {
        ActionEvent actionEvent = ActionEvent.Write_Response;
        if (BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE == writeProperties) {
            actionEvent = ActionEvent.Write_No_Response;
        }
        String gattName = CommonlyUtils.getLogogram(characteristic);
        String log = "";
        if (data == null || data.length == 0) {
            log = "failed to write response packet with null,status >>" + getCurrentStatus();
        } else if (serviceUUID == null || characteristic == null) {
            log = "failed to write response packet with error service or characteristic,status >>" + getCurrentStatus();
        } else if (!(getDeviceConnectState() == LSConnectState.ConnectSuccess || getDeviceConnectState() == LSConnectState.GattConnected ||
                getDeviceConnectState() == LSConnectState.Connecting)) {
            log = "failed to add response packet,device is not connected..." + getDeviceConnectState() + " ,status >>" + getCurrentStatus();
        } else {
            writePacket(data, serviceUUID, characteristic, writeProperties, cmdCode, debugKey);
            return;
        }
        printLogMessage(getGeneralLogInfo(mDeviceAddress, log, actionEvent, gattName, false));

    }

    /**
     * Same checks and logging as addRsponsePacket, but a passing write goes through writeBytes
     * instead of writePacket.
     */
    public synchronized void addResponseBytes(byte[] data, UUID serviceUUID, UUID characteristic, int writeProperties, int cmdCode, String debugKey) {
        ActionEvent actionEvent = ActionEvent.Write_Response;
        if (BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE == writeProperties) {
            actionEvent = ActionEvent.Write_No_Response;
        }
        String gattName = CommonlyUtils.getLogogram(characteristic);
        String log = "";
        if (data == null || data.length == 0) {
            log = "failed to write response packet with null,status >>" + getCurrentStatus();
        } else if (serviceUUID == null || characteristic == null) {
            log = "failed to write response packet with error service or characteristic,status >>" + getCurrentStatus();
        } else if (!(getDeviceConnectState() == LSConnectState.ConnectSuccess || getDeviceConnectState() == LSConnectState.GattConnected ||
                getDeviceConnectState() == LSConnectState.Connecting)) {
            log = "failed to add response bytes,device is not connected..." + getDeviceConnectState() + " ,status >>" + getCurrentStatus();
        } else {
            writeBytes(data, serviceUUID, characteristic, writeProperties, cmdCode, debugKey);
            return;
        }
        printLogMessage(getGeneralLogInfo(mDeviceAddress, log, actionEvent, gattName, false));
    }

    /**
     * A device still in the scan cache gets the larger retry budget. For example, with
     * currentTimes 2, maxChance 3 and maxNoCacheChance 1, a cached device may retry and an
     * uncached one may not.
     */
    protected boolean checkReconnectPermission(int currentTimes, int maxChance, int maxNoCacheChance) {
        if (LSScanController.getInstance().getDeviceScanCache(mDeviceAddress) != null) {
            return currentTimes < maxChance;
        } else {
            return currentTimes < maxNoCacheChance;
        }
    }

    /**
     * Looks up the setting's characteristic among the discovered ones. Op code 1 reads the
     * setting's position, op code 0 writes its encoded command, and any other op code, or a
     * missing characteristic, is reported as DeviceUnsupported. An exception is only printed, so
     * the caller then gets no result callback.
     */
    protected void handleCustomSetting(IDeviceCmdSetting setting, String debugKey) {
        try {
            BluetoothGattCharacteristic target = IBGattUtils.checkCustomSetting(setting, mDeviceGattService.getAllCharacteristics());
            if (target == null) {
                onSettingPushResults(mDeviceAddress, debugKey, false, LSErrorCode.DeviceUnsupported);
                return;
            }
            //read
            if (setting.getOpCode() == 1) {
                // debugKey is stored on the handler before the read or write is issued.
                this.debugKey = debugKey;
                List<String> list = new ArrayList<String>();
                list.add(setting.getPosition());
                readCharacteristic(list);
                //write
            } else if (setting.getOpCode() == 0) {
                this.debugKey = debugKey;
                byte[] data = setting.encodeCmdBytes();
                UUID serviceUUID = target.getService().getUuid();
                UUID characteristicUUID = target.getUuid();
                // The write type comes from the matched characteristic, so the same setting can go
                // out with or without a response depending on the device.
                int writeProperties = target.getWriteType();
                addRsponsePacket(data, serviceUUID, characteristicUUID, writeProperties, setting.getCmd(), debugKey);
                // Called right after the write is handed on, so that the inherited handler moves
                // on to the next GATT event.
                handleNextBluetoothGattEvent();
                //not supported
            } else {
                onSettingPushResults(mDeviceAddress, debugKey, false, LSErrorCode.DeviceUnsupported);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True only when the string maps to a defined ATDeviceMode; both null and an unrecognised name
     * give false.
     */
    protected boolean checkDeviceMode(String deviceMode) {
        if (deviceMode == null) {
            return false;
        }
        ATDeviceMode mode = ATDeviceMode.getMode(deviceMode);
        if (mode == ATDeviceMode.Undefined) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Logs the old and the new connection mode before switching. Without a GATT client it does
     * nothing and logs nothing.
     */
    protected void updateConnectionMode(IBConnectMode connectMode) {
        if (gattClient == null) {
            return;
        }
        String log = "ConnectionMode.Update=" + gattClient.getConnectionMode() + "; toNew=" + connectMode;
        printLogMessage(getGeneralLogInfo(mDeviceAddress, log, ActionEvent.App_Message, null, true));
        gattClient.setConnectMode(connectMode);
    }

    /**
     * A parsed model number from 1 up to PRODUCT_OLD counts as old. For example, 405 is old, while
     * 432 is not, and a parsed value of zero or less is not old either. Without device info or a
     * model number it is always false.
     */
    protected boolean isOldProduct() {
        if (mDeviceInfo != null && mDeviceInfo.getModelNumber() != null) {
            int value = ByteUtils.parseModelNumber(mDeviceInfo.getModelNumber());
            if (value > 0 && value <= PRODUCT_OLD) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }


}
