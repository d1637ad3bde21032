/*
 * Holds per-device protocol state on top of the GATT handler and supplies shared helpers to
 * concrete device protocols. The state is a queue of protocol messages whose head is the current
 * message and workflow step, plus the device info record and the connection start time.
 * getNextWorkingflow advances through that queue. Device-information characteristic reads fill
 * mDeviceInfo, and some of its fields then drive the model checks. Response writes are dropped and
 * logged unless the link is connecting or connected, and custom settings are turned into either a
 * characteristic read or a response write.
 */
package com.calrovia.plugin.ble.device.proto;

import android.bluetooth.BluetoothGattCharacteristic;
import android.text.TextUtils;

import com.calrovia.plugin.ble.data.IDeviceCmdSetting;
import com.calrovia.plugin.ble.data.LSConnectState;
import com.calrovia.plugin.ble.data.LSDeviceInfo;
import com.calrovia.plugin.ble.data.LSErrorCode;
import com.calrovia.plugin.ble.data.LSUserInfo;
import com.calrovia.plugin.ble.data.other.TimePeriod;
import com.calrovia.plugin.ble.data.tracker.ATUserInfo;
import com.calrovia.plugin.ble.data.tracker.setting.ATDeviceMode;
import com.calrovia.plugin.ble.device.logic.LSScanController;
import com.calrovia.plugin.ble.device.proto.A5.parser.CommandEncoder;
import com.calrovia.plugin.ble.link.event.LogType;
import com.calrovia.plugin.ble.link.event.Logger;
import com.calrovia.plugin.ble.link.gatt.ConnectionMode;
import com.calrovia.plugin.ble.link.gatt.DisconnectReason;
import com.calrovia.plugin.ble.link.gatt.IBGattHandler;
import com.calrovia.plugin.ble.link.gatt.IBGattUtils;
import com.calrovia.plugin.ble.utils.ByteUtils;
import com.calrovia.plugin.ble.utils.UuidUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

public abstract class BaseDeviceProtocol extends IBGattHandler
{

    /**
     * Pending protocol steps. The head stays in the queue while it is being handled and is only
     * removed by the next call to getNextWorkingflow.
     */
    protected Queue<ProtoMessage> currentProtocolMessageQueue;

    /**
     * Message now being handled, taken from the head of the queue by peek. It is also the element
     * that getNextWorkingflow removes before moving on.
     */
    protected ProtoMessage currentProtocolMessage;

    /**
     * Any value of zero or less counts as not yet set: getConnectionTime then returns "0" and
     * getConnectionTimePeriod returns UNKNOWN.
     */
    protected long mConnectedStartTime;

    public static final String AES_KEY = String.format("%s%s", "Transtek", "A6");

    /**
     * Models matched by isSupportGetConfig, where containment is checked in both directions as
     * well as equality.
     */
    public final static String[] SUPPORT_GET_CONFIG_MODEL = { "LS410", "LS411", "LS460" };

    public String currentCmdVersion;

    /**
     * Taken from the action of the message at the head of the queue, and formatted for logs by
     * getCurrentStatus.
     */
    public DeviceOperationState currentWorkingflow; // 当前事件

    /**
     * 写二进制文件
     */
    public static final int MSG_WRITE_FILE_DATA = 1;

    /**
     * 解析数据包
     */
    public static final int MSG_PARSE_DATA_PACKAGE = 2;

    /**
     * 升级进度回调
     */
    public static final int MSG_CALLBACK_UPGRADE_PROGRESS = 3;

    public final static String KEY_DATA = "DataBytes";

    public final static String KEY_SERVICE_UUID = "DataService";

    public final static String KEY_CHARACTERISTIC_UUID = "DataCharacteristic";

    protected static final long DELAYED_DISCONNECT_TIME = 3000;

    /**
     * Inclusive upper bound for isOldProduct: a model whose parsed leading number lies from 1 to
     * this value counts as old.
     */
    public final static int PRODUCT_OLD = 431;

    public static final int WRITE_CHARACTERISTIC_TIMEOUT = 15000;

    public LSDeviceInfo mDeviceInfo;

    public final String RESPONSE_SUCCESS = "01";

    public final String RESPONSE_FAILED = "00";

    public final String DEFAULT_PUSH_PACKET_SERILNUMBER = "8000";

    public final static String MOMBO_PLUS_COMMAND_VERSION = "AA01";

    //data packch message
    public final int MSG_CALLBACKS_DATA_PACKET = 1;

    public final int MSG_CALLBACK_MEASURE_DATA = 2;

    public final int MSG_CALLBACK_VOLTAGE = 3;

    public final int MSG_CALLBACK_USER_INFO = 4;

    public final int MSG_CALLBACK_IMAGE_INFO = 5;

    public boolean isSetNotifyDone;

    public BaseDeviceProtocol(String address)
    {
        super(address);
    }

    /**
     * Does nothing when no GATT client exists, so it may be called before a connection is made.
     */
    public void disconnect()
    {
        if (gattClient != null)
            gattClient.disconnect(DisconnectReason.Request);
    }

    public LSDeviceInfo getCurrentDevice()
    {
        return mDeviceInfo;
    }

    /**
     * Maps the GATT client's raw state value to LSConnectState. Unknown is returned when there is
     * no client.
     */
    public LSConnectState getDeviceConnectState()
    {
        if (gattClient != null)
        {
            return LSConnectState.getConnectionStatus(gattClient.getConnectState().getValue());
        }
        else
        {
            return LSConnectState.Unknown;
        }
    }

    protected String getScanCacheTime()
    {
        return LSScanController.getInstance().getDeviceScanCacheTime(mDeviceAddress);
    }

    protected String getConnectionTime()
    {
        if (mConnectedStartTime <= 0)
        {
            return "0";
        }

        return UuidUtils.getElapsedTime(mConnectedStartTime);
    }

    protected TimePeriod getConnectionTimePeriod()
    {
        if (mConnectedStartTime <= 0)
        {
            return TimePeriod.UNKNOWN;
        }

        return UuidUtils.getTimePeriod(mConnectedStartTime);
    }

    /**
     * Strips the colons and uppercases the address, so "aa:bb:cc:11:22:33" becomes "AABBCC112233".
     * A null or empty address gives null.
     */
    protected String getDeviceBroadcastId()
    {
        if (mDeviceAddress == null || mDeviceAddress.length() == 0)
        {
            return null;
        }
        return mDeviceAddress.replace(":", "").toUpperCase();
    }

    /**
     * Turns the workflow name into a log tag: underscores become slashes, "XOR" becomes "default",
     * and the result is lowercased, so a name "SYNC_XOR" reads "sync/default". A null or empty
     * name gives "null", and any exception gives "exception".
     */
    @Override
    protected String getCurrentStatus()
    {
        try
        {
            if (currentWorkingflow == null)
            {
                return "null";
            }
            if (!TextUtils.isEmpty(currentWorkingflow.toString()))
            {
                return new String(currentWorkingflow.toString()).replace('_', '/').replace("XOR", "default").toLowerCase();
            }
            return "null";
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return "exception";

    }

    /**
     * Removes the finished message, then peeks rather than polls, so the new current message stays
     * queued until the following call. When the new head is null or has no action, null is
     * returned but currentWorkingflow keeps its old value. Only a null queue clears both fields.
     */
    public synchronized DeviceOperationState getNextWorkingflow()
    {
        if (currentProtocolMessageQueue != null)
        {
            currentProtocolMessageQueue.remove(currentProtocolMessage);
            currentProtocolMessage = currentProtocolMessageQueue.peek();
            if (currentProtocolMessage != null && currentProtocolMessage.getAction() != null)
            {
                currentWorkingflow = currentProtocolMessage.getAction();
                Logger.log(this, "next step is :" + this.currentWorkingflow, 3);
                return this.currentWorkingflow;
            }
            else
            {
                Logger.log(this, "failed to get next protocol message from queue >> " + currentProtocolMessage, 1);
                return null;
            }

        }
        else
        {
            currentProtocolMessage = null;
            currentWorkingflow = null;
            Logger.log(this, "failed to get next protocol message froma queue,is empty...", 1);
            return null;
        }
    }

    /**
     * Ignored while mDeviceInfo is null. Each known device-information characteristic fills one
     * field, and other UUIDs are skipped without any effect.
     */
    protected void parseCharacteristicReadResults(UUID service, UUID characteristic, byte[] value)
    {
        if (mDeviceInfo == null)
            return;
        String text = null;

        if (characteristic.equals(GattUuids.DEVICEINFO_SERVICE_MANUFACTURER_CHARACTERISTIC_UUID))
        {
            text = ByteUtils.bytesToString(value);
            mDeviceInfo.setManufactureName(text);
        }
        else if (characteristic.equals(GattUuids.DEVICEINFO_SERVICE_MODEL_CHARACTERISTIC_UUID))
        {
            // Unlike the other fields, the model number is decoded with the platform default
            // charset and trimmed, and isOldProduct and isSupportGetConfig rely on this value.
            text = new String(value).trim();
            mDeviceInfo.setModelNumber(text);
        }
        else if (characteristic.equals(GattUuids.DEVICEINFO_SERVICE_SERIAL_NUMBER_CHARACTERISTIC_UUID))
        {
            text = ByteUtils.bytesToString(value);
            String logText = "#OnCharacteristicRead.Undefined=" + text;
            printLogMessage(getGeneralLogInfo(mDeviceAddress, logText, LogType.Warning_Message, null, false));
            // The serial-number characteristic is logged as a warning and stored as the system id,
            // not as a serial number.
            mDeviceInfo.setSystemId(text);
        }
        else if (characteristic.equals(GattUuids.DEVICEINFO_SERVICE_HARDWARE_REVISION_CHARACTERISTIC_UUID))
        {
            text = ByteUtils.bytesToString(value);
            mDeviceInfo.setHardwareVersion(text);
        }
        else if (characteristic.equals(GattUuids.DEVICEINFO_SERVICE_FIRMWARE_REVISION_CHARACTERISTIC_UUID))
        {
            text = ByteUtils.bytesToString(value);
            mDeviceInfo.setFirmwareVersion(text);
        }
        else if (characteristic.equals(GattUuids.DEVICEINFO_SERVICE_SOFTWARE_REVISION_CHARACTERISTIC_UUID))
        {
            text = ByteUtils.bytesToString(value);
            mDeviceInfo.setSoftwareVersion(text);
        }
        else if (characteristic.equals(GattUuids.DEVICEINFO_SERVICE_SYSTEM_ID_CHARACTERISTIC_UUID))
        {
            text = "#OnCharacteristicRead.Undefined=" + ByteUtils.toHexString(value);
            printLogMessage(getGeneralLogInfo(mDeviceAddress, text, LogType.Warning_Message, null, false));
            // The serial number and device id are taken from the system-id value only for old
            // products, so the model number must already have been read. Otherwise isOldProduct
            // returns false and these fields stay unset.
            if (isOldProduct())
            {
                String mDeviceSn = CommandEncoder.parseDeviceSn(value);
                mDeviceInfo.setDeviceSn(mDeviceSn);
                mDeviceInfo.setDeviceId(CommandEncoder.toDeviceId(mDeviceSn));
            }
        }
        else if (characteristic.equals(GattUuids.CHARACTERISTIC_UUID_ANCS_TEXT_READ))
        {
            // Only printed to stderr; nothing is stored.
            System.err.println("unhandle device info===" + ByteUtils.bytesToString(value));
        }
    }

    /**
     * The write type only chooses the log category. Empty buffers, null UUIDs, and any connection
     * state other than ConnectSuccess, GattConnected or Connecting are logged and dropped without
     * calling writePacket, so the caller gets no other failure signal.
     */
    public synchronized void addRsponsePacket(byte[] buffer, UUID service, UUID characteristic, int writeType, int serial, String msg)
    {
        LogType logType = LogType.Write_Response;
        if (BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE == writeType)
        {
            logType = LogType.Write_No_Response;
        }
        String uuidName = UuidUtils.formatUuid(characteristic);
        String logMessage = "";
        if (buffer == null || buffer.length == 0)
        {
            logMessage = "failed to write response packet with null,status >>" + getCurrentStatus();
            printLogMessage(getGeneralLogInfo(mDeviceAddress, logMessage, logType, uuidName, false));
            return;
        }
        if (service == null || characteristic == null)
        {
            logMessage = "failed to write response packet with error service or characteristic,status >>" + getCurrentStatus();
            printLogMessage(getGeneralLogInfo(mDeviceAddress, logMessage, logType, uuidName, false));
            return;
        }
        LSConnectState state = getDeviceConnectState();
        if (state == LSConnectState.ConnectSuccess || state == LSConnectState.GattConnected || state == LSConnectState.Connecting)
        {
            writePacket(buffer, service, characteristic, writeType, serial, msg);
        }
        else
        {
            logMessage = "failed to add response packet,device is not connected..." + state + " ,status >>" + getCurrentStatus();
            printLogMessage(getGeneralLogInfo(mDeviceAddress, logMessage, logType, uuidName, false));
        }
    }

    /**
     * Same checks and logging as addRsponsePacket, except that the data goes to writeBytes instead
     * of writePacket.
     */
    public synchronized void addResponseBytes(byte[] buffer, UUID service, UUID characteristic, int writeType, int serial, String msg)
    {
        LogType logType = LogType.Write_Response;
        if (BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE == writeType)
        {
            logType = LogType.Write_No_Response;
        }
        String uuidName = UuidUtils.formatUuid(characteristic);
        String logMessage = "";
        if (buffer == null || buffer.length == 0)
        {
            logMessage = "failed to write response packet with null,status >>" + getCurrentStatus();
            printLogMessage(getGeneralLogInfo(mDeviceAddress, logMessage, logType, uuidName, false));
            return;
        }
        if (service == null || characteristic == null)
        {
            logMessage = "failed to write response packet with error service or characteristic,status >>" + getCurrentStatus();
            printLogMessage(getGeneralLogInfo(mDeviceAddress, logMessage, logType, uuidName, false));
            return;
        }
        LSConnectState state = getDeviceConnectState();
        if (state == LSConnectState.ConnectSuccess || state == LSConnectState.GattConnected || state == LSConnectState.Connecting)
        {
            writeBytes(buffer, service, characteristic, writeType, serial, msg);
        }
        else
        {
            logMessage = "failed to add response bytes,device is not connected..." + state + " ,status >>" + getCurrentStatus();
            printLogMessage(getGeneralLogInfo(mDeviceAddress, logMessage, logType, uuidName, false));
        }

    }

    /**
     * The limit depends on whether the scanner still caches this address. For example, with count
     * 2, max 5 and default 1, a cached device may reconnect but an uncached one may not. Counts
     * equal to the limit are refused.
     */
    protected boolean checkReconnectPermission(int currentReconnectCount, int maxReconnectNumber, int deviceDefaultReconnectNumber)
    {
        if (LSScanController.getInstance().getDeviceScanCache(mDeviceAddress) != null)
        {
            if (currentReconnectCount < maxReconnectNumber)
                return true;
        }
        else
        {
            if (currentReconnectCount < deviceDefaultReconnectNumber)
                return true;
        }
        return false;
    }

    /**
     * Looks up the characteristic that the setting names among the discovered services. A missing
     * characteristic, or an op code other than 1 (read) or 0 (write), reports DeviceUnsupported.
     * Exceptions are only printed, so no result callback is made in that case.
     */
    protected void handleCustomSetting(IDeviceCmdSetting setting, String tag)
    {
        try
        {
            BluetoothGattCharacteristic customCharacteristic = IBGattUtils.checkCustomSetting(setting, mDeviceGattService.getServices());

            if (customCharacteristic == null)
            {
                // 未找到服务或特征
                onSettingPushResults(mDeviceAddress, tag, false, LSErrorCode.DeviceUnsupported);
            }
            else
            {
                if (setting.getOpCode() == 1)
                {
                    // debugKey is set to the tag before the operation is started.
                    debugKey = tag;
                    List<String> uuidList = new ArrayList<String>();
                    uuidList.add(setting.getPosition());
                    // Reads the single characteristic named by the setting's position.
                    this.readCharacteristic(uuidList);
                }
                else if (setting.getOpCode() == 0)
                {
                    debugKey = tag;
                    // The characteristic's own write type is used, and the setting's cmd is
                    // passed as the serial.
                    addRsponsePacket(setting.encodeCmdBytes(), customCharacteristic.getService().getUuid(), customCharacteristic.getUuid(),
                            customCharacteristic.getWriteType(), setting.getCmd(), tag);
                    // Moves the GATT event processing on once the write has been queued; the read
                    // branch does not make this call.
                    handleNextBluetoothGattEvent();
                }
                else
                {
                    onSettingPushResults(mDeviceAddress, tag, false, LSErrorCode.DeviceUnsupported);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Accepts only a non-null mode string that ATDeviceMode maps to a value other than Undefined.
     */
    protected boolean checkDeviceMode(String mode)
    {
        if (mode == null)
        {
            return false;
        }
        if (ATDeviceMode.getMode(mode) == ATDeviceMode.Undefined)
        {
            return false;
        }
        return true;

    }

    /**
     * 更新连接模式
     */
    protected void updateConnectionMode(ConnectionMode toNew)
    {
        // No-op without a client. The old and new modes are logged before the change is applied.
        if (this.gattClient == null)
            return;
        String logMessage = "ConnectionMode.Update=" + this.gattClient.getConnectMode() + "; toNew=" + toNew;
        this.printLogMessage(getGeneralLogInfo(this.mDeviceAddress, logMessage, LogType.App_Message, null, true));
        this.gattClient.setConnectMode(toNew);
    }

    /**
     * Uses the leading three digits of the model number, so a parsed value of 405 counts as old
     * and 460 does not. Zero or negative parsed values are never old.
     */
    public boolean isOldProduct()
    {
        if (mDeviceInfo == null || mDeviceInfo.getModelNumber() == null)
            return false;
        int modelNumber = ByteUtils.parseLeadingThreeDigits(mDeviceInfo.getModelNumber());
        if (modelNumber > 0 && modelNumber <= PRODUCT_OLD)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * True as soon as any discovered service equals the A3 scale service UUID. A null or empty
     * list gives false.
     */
    protected boolean isSupportMultiUsers(List<UUID> services)
    {
        if (services == null || services.size() == 0)
        {
            return false;
        }
        for (UUID uuid : services)
        {
            if (uuid.equals(GattUuids.SERVICE_UUID_A3_SCALE))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * A null user or a user without a gender yields an empty LSUserInfo. Otherwise the gender is
     * stored as its command value and the product user number is copied across.
     */
    protected LSUserInfo toScaleUserInfo(ATUserInfo user)
    {
        if (user == null || user.getUserGender() == null)
            return new LSUserInfo();
        LSUserInfo info = new LSUserInfo();
        info.setAge(user.getAge());
        info.setAthlete(user.isAthlete());
        info.setAthleteActivityLevel(user.getAthleteActivityLevel());
        info.setHeight(user.getHeight());
        info.setUserGender(user.getUserGender().getCommand());
        info.setWeight(user.getWeight());
        info.setGoalWeight(user.getWeight());
        info.setUserNumber(user.getProductUserNumber());
        return info;
    }

    /**
     * 判断是否支持同步配置文件
     */
    protected boolean isSupportGetConfig()
    {
        // Requires a model number and the device's sync-config flag. The model then matches if it
        // equals a listed model, is contained in one, or contains one; for example, "LS410-B"
        // contains "LS410", and "LS41" is contained in "LS410", so both give true.
        if (mDeviceInfo == null || mDeviceInfo.getModelNumber() == null)
            return false;
        if (!mDeviceInfo.isSyncConfig())
        {
            return false;
        }
        String modelNumber = mDeviceInfo.getModelNumber().toUpperCase();
        for (String model : SUPPORT_GET_CONFIG_MODEL)
        {
            if (model.equalsIgnoreCase(modelNumber) || model.contains(modelNumber))
            {
                return true;
            }
            if (modelNumber.equalsIgnoreCase(model) || modelNumber.contains(model))
            {
                return true;
            }
        }
        return false;
    }

};
