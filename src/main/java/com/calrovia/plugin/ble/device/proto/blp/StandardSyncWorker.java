/*
 * Drives a GATT session with a blood-pressure monitor once it is connected. It runs a fixed
 * sequence of setup steps, decodes notifications into measurement, error, bind and raw-waveform
 * objects, accepts pushed settings and hands firmware upgrades to a StandOtaPlugin. onConnected
 * builds the step queue and starts the first step. Each step finishes in a base-class callback
 * (ReadDone, EnableDone or a characteristic write), which starts the next step through
 * handleProtocolWorkingflow(getNextWorkingflow()). Once the last step, WAITING_FOR_DISCONNECT, is
 * reached, postPushMessage accepts setting and upgrade commands. During an upgrade,
 * mDeviceUpgradeStatus and mOtaPlugin route DFU-service writes, notifications and MTU changes to
 * the plugin, which answers through the public write and callback methods here.
 */
package com.calrovia.plugin.ble.device.proto.blp;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.calrovia.plugin.ble.data.LSConnectState;
import com.calrovia.plugin.ble.data.LSDeviceInfo;
import com.calrovia.plugin.ble.data.LSErrorCode;
import com.calrovia.plugin.ble.data.LSUpgradeState;
import com.calrovia.plugin.ble.data.bpm.BPMErrorData;
import com.calrovia.plugin.ble.data.bpm.BPMErrorInfo;
import com.calrovia.plugin.ble.data.bpm.BPMFeature;
import com.calrovia.plugin.ble.data.bpm.BPMHeartbeat;
import com.calrovia.plugin.ble.data.bpm.BPMRowData;
import com.calrovia.plugin.ble.data.bpm.BPMTestSetting;
import com.calrovia.plugin.ble.data.bpm.BPMTestSummary;
import com.calrovia.plugin.ble.data.bpm.BPMTestType;
import com.calrovia.plugin.ble.data.bpm.BPMTimeInterval;
import com.calrovia.plugin.ble.data.bpm.LSBloodPressure;
import com.calrovia.plugin.ble.data.other.CurrentTime;
import com.calrovia.plugin.ble.device.logic.push.IPushMessage;
import com.calrovia.plugin.ble.device.proto.BlpServiceProfiles;
import com.calrovia.plugin.ble.device.proto.IProtoAction;
import com.calrovia.plugin.ble.device.proto.IProtoManager;
import com.calrovia.plugin.ble.device.proto.IProtoMessage;
import com.calrovia.plugin.ble.device.proto.IProtoServiceProfiles;
import com.calrovia.plugin.ble.device.proto.IProtoWorker;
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
import com.calrovia.plugin.ble.utils.CommonlyUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

/**
 * Per-connection state (rowData, indexOfRowData, configSetting) is reset in onConnected. Upgrade
 * state lasts until a success or failure report, a cancel push or a disconnect.
 */
public class StandardSyncWorker extends IProtoWorker {
    
    /**
     * Upgrading from upgradeDevice until the upgrade ends, and Unknown otherwise. It decides
     * whether MTU changes and file-data log checks go to the plugin, and whether other pushes are
     * refused with FileUpdating.
     */
    private LSUpgradeState mDeviceUpgradeStatus; // 升级状态
    private int mtuOfData = 20;
    /**
     * Last level read from the battery characteristic, 0 until a read arrives. It is copied into
     * measurements in postCharacteristicChange.
     */
    private int currentBattery;
    /**
     * Setting from the last push that carried a BPMTestSetting. It is acknowledged as successful
     * and cleared at the next EnableDone.
     */
    private BPMTestSetting configSetting;
    /**
     * Last raw-data packet. Null means the next ADC notification starts a new series.
     */
    private BPMRowData rowData;
    /**
     * Sequence number of the last raw-data packet, 0 for the first packet of a series.
     */
    private int indexOfRowData;
    private File mUpgadeFile;
    /**
     * Non-null only while an upgrade runs. DFU writes, notifications and MTU changes are forwarded
     * to it.
     */
    private StandOtaPlugin mOtaPlugin;
    /**
     * Key of the upgrade push message. Every upgrade progress and state report is sent under it,
     * and it is cleared on cancel.
     */
    private String mFileMsgKey;
    
    public StandardSyncWorker(String mac) {
        super(mac);
    }
    
    @Override
    public void init(Context context, Handler handler,IBGattClientListener clientListener) {
        super.init(context, handler, clientListener);
        
    }
    
    /**
     * Steps run in this order: device-info reads, time write, notification enable, then the idle
     * step in which pushes are accepted. onConnected removes the first entry, and later steps come
     * from getNextWorkingflow as each one completes.
     */
    private Queue<IProtoMessage> createSyncMsgQueue(){
        Queue<IProtoMessage> queues = new LinkedList<IProtoMessage>();
        IProtoMessage readMsg = new IProtoMessage(IProtoAction.READ_DEVICE_INFO);
        IProtoMessage utcMsg = new IProtoMessage(IProtoAction.WRITE_UTC_TIME);
        IProtoMessage enableMsg = new IProtoMessage(IProtoAction.ENABLE_CHARACTERISTIC);
        IProtoMessage endMsg = new IProtoMessage(IProtoAction.WAITING_FOR_DISCONNECT);
        queues.add(readMsg);
        queues.add(utcMsg);
        queues.add(enableMsg);
        queues.add(endMsg);
        return queues;
    }
    
    /**
     * Starts the work for one step. Its completion arrives later in a callback, which calls back
     * here with the next step. A step the device can't perform (no current-time or bind
     * characteristic) is skipped by recursing straight into the next step, so the chain does not
     * wait for a callback that will never come.
     */
    private void handleProtocolWorkingflow(IProtoAction workingflow){
        String log = null;
        if(workingflow==null){
            log="failed to handle msg action,is null.";
            printLogMessage(getGeneralLogInfo(mDeviceAddress, log,
                    ActionEvent.Warning_Message, null, true));
            return;
        }
        // Reads are requested by short characteristic name. The ReadDone state in
        // postCharacteristicActionStateChange then moves the chain on.
        if(workingflow == IProtoAction.READ_DEVICE_INFO){
            List<String> readNames = new ArrayList<String>();
            readNames.add("2A24");
            readNames.add("2A25");
            readNames.add("2A26");
            readNames.add("2A27");
            readNames.add("2A28");
            readNames.add("2A29");
            readNames.add("2A19");
            readNames.add("2A49");

            readCharacteristic(readNames);
        }else if(workingflow==IProtoAction.ENABLE_CHARACTERISTIC){
            // Only blood-pressure and DFU service characteristics are named, and they are passed
            // together with the queue they are drawn from. A null list is passed through when
            // nothing matches.
            List<String> enableItems = getEnableCharacteristic();
            enableCharacteristic(enableItems, mDeviceGattService.getEnableCharacteristics());
        }else if(workingflow==IProtoAction.WRITE_UTC_TIME){
            log="TimeSync.State="+isSupportCurrentTimeSync();
            printLogMessage(getGeneralLogInfo(mDeviceAddress, log,
                    ActionEvent.Warning_Message, null, true));
            // The write completes in postCharacteristicWrite, which advances the chain because
            // currentWorkingflow is still WRITE_UTC_TIME there.
            if(isSupportCurrentTimeSync()){
                byte[] timeBytes = CurrentTime.getCurrentTime();
                UUID service=BlpServiceProfiles.TimeService.SERVICE;;
                UUID characteristic=BlpServiceProfiles.TimeService.CURRENT_TIME;;
                
                writeCommandToDevice(0, timeBytes, service, characteristic);
            }else{
                // No current-time characteristic, so the time write is skipped and the next step
                // starts at once.
                handleProtocolWorkingflow(getNextWorkingflow());
            }
        }else if(workingflow==IProtoAction.SYNC_BIND_STATE){
            // The command is written by pushCmd, and its write completion advances the chain
            // through the SYNC_BIND_STATE branch of postCharacteristicWrite.
            if(isSupportBindStateSync()){
                BPMTestSetting setting = new BPMTestSetting(BPMTestType.BindState);
                byte[] cmdBytes = setting.encodeCmdBytes();
                log="SyncReq.BindState="+ByteUtils.byte2hex(cmdBytes);
                printLogMessage(getGeneralLogInfo(mDeviceAddress, log,ActionEvent.Warning_Message, null, true));
                pushCmd(setting.getCmd(), cmdBytes);
            }else{
                log="SyncReq.BindState=#,Not Support";
                printLogMessage(getGeneralLogInfo(mDeviceAddress, log,
                        ActionEvent.Warning_Message, null, true));
                handleProtocolWorkingflow(getNextWorkingflow());
            }
        }else if(workingflow == IProtoAction.WAITING_FOR_DISCONNECT){
            // 等待断开。
            handleNextBluetoothGattEvent();
        }else{
            // An unknown step is only logged, and no further step is started from here.
            String msg = "failed to handle msg action,undefined="+workingflow;
            printLogMessage(getGeneralLogInfo(mDeviceAddress, msg,
                    ActionEvent.Warning_Message, null, true));
        }
    }
    
    /**
     * Queues one packet with the base class and asks it to process its next GATT event. Null or
     * empty data is only logged: nothing is queued, so no write callback follows.
     */
    @SuppressLint("InlinedApi") 
    private synchronized void writeCommandToDevice(int cmd,byte[] cmdBytes,UUID service, UUID writeCharacteristic) {
        String log=null;
        if(cmdBytes==null||cmdBytes.length==0){
            log="#OnCommandWrite.Failed = No Data!";
            printLogMessage(getGeneralLogInfo(mDeviceAddress, log,
                    ActionEvent.Warning_Message, null, true));
        }else{
            int writeMode = 2;
                addRsponsePacket(cmdBytes, service, writeCharacteristic,writeMode, cmd, null);
                handleNextBluetoothGattEvent();
        }
    }
    
    /**
     * 更新设备连接状态
     * 
     * @param status 蓝牙连接状态
     */
    private void updateDeviceConnectState(LSConnectState status) {
        // Only these four states are forwarded; any other LSConnectState is ignored.
        if (LSConnectState.ConnectSuccess == status||LSConnectState.Disconnect==status ||LSConnectState.ConnectFailure==status
                ||LSConnectState.Connecting==status) {
            callbackConnectState(IBGattConnectState.getConnectionStatus(status.getStatus()));
        }
    }
    /**
     * Collects the short names of enable-queue characteristics that belong to the blood-pressure
     * service or the DFU service. Returns null when the service or its queue is missing, when
     * nothing matches, or when iteration throws.
     */
    private List<String> getEnableCharacteristic(){
        if (mDeviceGattService != null && mDeviceGattService.getEnableCharacteristics()!=null) {
            try {
                List<String> enableNames = new ArrayList<String>();
                Queue<BluetoothGattCharacteristic> characteristics = mDeviceGattService.getEnableCharacteristics();
                for (BluetoothGattCharacteristic characteristic : characteristics) {
                    UUID service = characteristic.getService().getUuid();
                    if(BlpServiceProfiles.BloodPressure.SERVICE.equals(service)){
                        enableNames.add(CommonlyUtils.getLogogram(characteristic.getUuid()));
                    }else if(IProtoServiceProfiles.APOLLO_DEVICE_DFU_SERVICE_UUID.equals(service)){
                        enableNames.add(CommonlyUtils.getLogogram(characteristic.getUuid()));
                    }
                }
                if(enableNames!=null&&enableNames.size()>0){
                    return enableNames;
                }
                return null;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    /**
     * True when the writable-characteristic queue holds the current-time characteristic. False
     * when the service or queue is missing, when it is absent, or when iteration throws.
     */
    private boolean isSupportCurrentTimeSync(){
        if (mDeviceGattService != null && mDeviceGattService.getWriteCharacteristics()!=null) {
            try {
                Queue<BluetoothGattCharacteristic> characteristics = mDeviceGattService.getWriteCharacteristics();
                for (BluetoothGattCharacteristic characteristic : characteristics) {
                    if(BlpServiceProfiles.TimeService.CURRENT_TIME.equals(characteristic.getUuid())){
                        return true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }
    /**
     * Same scan of the write queue, looking for the custom bind characteristic. Its presence
     * decides how pushDeviceSetting sends commands and whether the bind-state step writes
     * anything.
     */
    private boolean isSupportBindStateSync(){
        if (mDeviceGattService != null && mDeviceGattService.getWriteCharacteristics()!=null) {
            try {
                Queue<BluetoothGattCharacteristic> characteristics = mDeviceGattService.getWriteCharacteristics();
                for (BluetoothGattCharacteristic characteristic : characteristics) {
                    if(BlpServiceProfiles.BloodPressure.CUSTOM_BIND.equals(characteristic.getUuid())){
                        return true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }
    /**
     * Unlike the other two checks, this one scans the notification-enable queue, looking for the
     * ADC raw-data characteristic.
     */
    private boolean isSupportRowDataSync(){
        if (mDeviceGattService != null && mDeviceGattService.getEnableCharacteristics()!=null) {
            try {
                Queue<BluetoothGattCharacteristic> characteristics = mDeviceGattService.getEnableCharacteristics();
                for (BluetoothGattCharacteristic characteristic : characteristics) {
                    if(BlpServiceProfiles.BloodPressure.ADC.equals(characteristic.getUuid())){
                        return true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /* (non-Javadoc)
     * @see com.calrovia.plugin.ble.device.proto.IProtoWorker#getWriteCharacteristicStatus()
     */
    @Override
    protected String getWriteCharacteristicStatus() {
        return null;
    }
    /* (non-Javadoc)
     * @see com.calrovia.plugin.ble.device.proto.IProtoWorker#syncNextFile(java.lang.String)
     */
    @Override
    protected void syncNextFile(String loginID) {
        
    }

    /**
     * Resets per-connection state before building a new step queue. A reconnect therefore runs the
     * whole sequence again and never continues a half-received raw-data series. The connect state
     * is reported before the first step starts.
     */
    @Override
    public void onConnected(IBGattClient gatt, IBGattService mBGattService, int configAction) {
        super.onConnected(gatt, mBGattService, configAction);
        updateDeviceConnectState(LSConnectState.ConnectSuccess);
        // This device object becomes mDeviceInfo. Later login checks and notification decoding
        // read its password and broadcast ID.
        mDeviceInfo = (LSDeviceInfo) gatt.getGattDevice();
        isSetNotifyDone=false;
        rowData=null;
        indexOfRowData = 0;
        configSetting=null;
        currentProtocolMessageQueue = createSyncMsgQueue();
        currentProtocolMessage = currentProtocolMessageQueue.remove();
        currentWorkingflow = currentProtocolMessage.getAction();
        handleProtocolWorkingflow(currentWorkingflow);
    }

    /* (non-Javadoc)
     * @see com.calrovia.plugin.ble.device.proto.IProtoWorker#onDisconnect(com.calrovia.plugin.ble.link.gatt.IBGattDisconnectState)
     */
    @Override
    public void onDisconnect(IBGattDisconnectState state) {
        // Only matters when an upgrade was running: the plugin is cancelled and dropped, and a
        // failure is reported under mFileMsgKey.
        super.onDisconnect(state);
        if(LSUpgradeState.Upgrading==mDeviceUpgradeStatus){
            // 上一次正在进行固件升级。
            mDeviceUpgradeStatus=LSUpgradeState.Unknown;
            if(mOtaPlugin!=null){
                mOtaPlugin.cancelDownloading();
            }
            mOtaPlugin=null;
            // Error precedence: disabled Bluetooth beats a requested disconnect, which beats the
            // default. For example, state Request with Bluetooth on gives UserCancel, while the
            // same state with Bluetooth off gives BluetoothUnavailable.
            int errorCode = LSErrorCode.AbnormalDisconnect.getCode();
            boolean bleStatus = IBluetoothAdapter.getInstance().isBluetoothEnabled();
            if(state==IBGattDisconnectState.Request){
                errorCode = LSErrorCode.UserCancel.getCode();
            }
            if(!bleStatus){
                errorCode = LSErrorCode.BluetoothUnavailable.getCode();
            }
            String logMsg="file update failed,errorCode="+errorCode;
            printLogMessage(getGeneralLogInfo(mDeviceAddress, logMsg,
                    ActionEvent.Upgrade_Message, null, true));
            onFilePushStateChanged(mDeviceAddress, mFileMsgKey, LSUpgradeState.UpgradeFailure.getValue(), errorCode);
        }
    }
    /* (non-Javadoc)
     * @see com.calrovia.plugin.ble.device.proto.IProtoWorker#onCancel(int)
     */
    @Override
    public void onCancel(int permission) {
        super.onCancel(permission);
    }

    /* (non-Javadoc)
     * @see com.calrovia.plugin.ble.device.proto.IProtoWorker#getReconnectPermission(int)
     */
    @Override
    protected boolean getReconnectPermission(int permission) {
        // Reconnection is allowed whatever permission value is passed.
        return true;
    }

    /* (non-Javadoc)
     * @see com.calrovia.plugin.ble.device.proto.IProtoWorker#checkFileDataPrintPermission(java.util.UUID, int, byte[])
     */
    @Override
    protected boolean checkFileDataPrintPermission(UUID characteristic, int value, byte[] bytes) {
        // While an upgrade runs, the plugin decides whether file data is logged; at all other
        // times logging is allowed.
        if(mDeviceUpgradeStatus==LSUpgradeState.Upgrading&&mOtaPlugin!=null){
            return mOtaPlugin.logFileDataPermission(characteristic, value, bytes);
        }
        return true;
    }
    
    /**
     * Setting and login commands all go to the custom bind characteristic of the blood-pressure
     * service. The device replies with a notification on that characteristic, handled in
     * postCharacteristicChange.
     */
    private void pushCmd(int cmd,byte[] cmdBytes) {
        String log=null;
        if(cmdBytes==null||cmdBytes.length==0){
            log="failed to send push cmd,no data.";
            printLogMessage(getGeneralLogInfo(mDeviceAddress, log,ActionEvent.Warning_Message, null, true));
        }else{
                UUID service=BlpServiceProfiles.BloodPressure.SERVICE;;
                UUID writeCharacteristic = BlpServiceProfiles.BloodPressure.CUSTOM_BIND;
                int writeMode = 2;
                addRsponsePacket(cmdBytes, service, writeCharacteristic,writeMode, cmd, null);
                handleNextBluetoothGattEvent();
        }
    }
    /**
     * Answers a login request from the device. The key in the request is checked against the
     * password stored by an earlier Bind push, and on a match a Login command carrying that
     * password is written back. A mismatch or a missing password is only logged, and the device
     * gets no answer.
     */
    private void loginResp(BPMTestSummary resp){
        String log=null;
        if (mDeviceInfo!=null&&mDeviceInfo.getPassword()!=null){
            if(resp.checkBindKey(mDeviceInfo.getPassword())){
                log="LoginResp.key=***";
                printLogMessage(getGeneralLogInfo(mDeviceAddress, log,ActionEvent.Warning_Message, null, true));
                
                BPMTestSetting setting = new BPMTestSetting(BPMTestType.Login);
                setting.setKey(mDeviceInfo.getPassword());
                pushCmd(setting.getCmd(), setting.encodeCmdBytes());
            }else{
                log="failed to resp login request,devKey=***; appKey=***";
                printLogMessage(getGeneralLogInfo(mDeviceAddress, log,
                        ActionEvent.Warning_Message, null, true));
            }
        }else{
            log="failed to resp login request,missing key";
            printLogMessage(getGeneralLogInfo(mDeviceAddress, log,
                    ActionEvent.Warning_Message, null, true));
        }
    }

    /**
     * 启用原始数据(fe59)同步
     */
    private void enableRowDataSync() {
        rowData=null;
        indexOfRowData=0;
        String log="Sync.RowData";
        printLogMessage(getGeneralLogInfo(mDeviceAddress, log,
                ActionEvent.Warning_Message, null, true));
        
        List<String> enableItems = new ArrayList<String>();
        enableItems.add("fe59");
        enableCharacteristic(enableItems, mDeviceGattService.getEnableCharacteristics());
        
    }
    
    /**
     * Chooses a path by what the device offers. With the bind characteristic, a Bind setting first
     * stores its key as the device password, and a GetRowData setting enables raw data instead of
     * writing anything. Every other push is written as given. Without the bind characteristic,
     * only GetRowData is possible, and only when the ADC characteristic exists; everything else
     * gets DeviceUnsupported.
     */
    private void pushDeviceSetting(IPushMessage pushMsg){
        String msg=null;
        // configSetting is cleared when the new message carries no BPMTestSetting.
        configSetting=null;
        if(pushMsg.getSyncSetting()!=null&&pushMsg.getSyncSetting() instanceof BPMTestSetting){
            configSetting = (BPMTestSetting)pushMsg.getSyncSetting();
        }
        if(isSupportBindStateSync()){
            String key = "#";
            if(configSetting!=null&&configSetting.getType()==BPMTestType.Bind){
                key = "***";
                // The stored password is what loginResp later compares against and sends back.
                mDeviceInfo.setPassword(configSetting.getKey());
            }else if(configSetting!=null&&configSetting.getType()==BPMTestType.GetRowData){
                enableRowDataSync();
                return;
            }
            msg="SyncReq.BindState="+ByteUtils.byte2hex(pushMsg.getData())+"; Key="+key;
            printLogMessage(getGeneralLogInfo(mDeviceAddress, msg,ActionEvent.Warning_Message, null, true));
            // The push data is written unchanged. Its result is reported when the device's
            // CUSTOM_BIND reply arrives.
            pushCmd(pushMsg.getCmd(), pushMsg.getData());
        }else if(isSupportRowDataSync()&&configSetting!=null){
            if(configSetting.getType()==BPMTestType.GetRowData){
                enableRowDataSync();
            }else{
                msg = "failed to sync row data,not support="+pushMsg.getCmd();
                printLogMessage(getGeneralLogInfo(mDeviceAddress,msg, ActionEvent.Warning_Message, null,true));
                onSettingPushResults(mDeviceAddress, pushMsg.getMsgKey(), false, LSErrorCode.DeviceUnsupported);
            }
        } else{
            
            msg = "failed to send setting cmd,not support="+pushMsg.getCmd();
            printLogMessage(getGeneralLogInfo(mDeviceAddress, msg, ActionEvent.Warning_Message, null, true));
            onSettingPushResults(mDeviceAddress, pushMsg.getMsgKey(), false, LSErrorCode.DeviceUnsupported);
        }
    }
    
    /**
     * 开始固件升级
     * @param upgradeFile
     */
    public void upgradeDevice(File upgradeFile,String msgKey) {
        // A rejected file is reported with FileFormatError under the given key before any state
        // changes. Otherwise the state becomes Upgrading, and a plugin is created and started only
        // if none exists; an existing plugin is left as it is. Later reports use mFileMsgKey,
        // which postPushMessage sets before calling here.
        String msg=null;
        boolean permission = IProtoManager.getInstance().checkUpgradeCondition(mDeviceAddress, upgradeFile, null);
        if (!permission) {
            onFilePushStateChanged(mDeviceAddress, msgKey,LSUpgradeState.UpgradeFailure.getValue(),
                    LSErrorCode.FileFormatError.getCode());
            return;
        }
        msg="enable upgrade service for cmd="+msgKey+", otaPlugin="+mOtaPlugin;
        printLogMessage(getSupperLogInfo(mDeviceAddress, msg, ActionEvent.Upgrade_Message, null,true));
        mUpgadeFile=upgradeFile;
        mDeviceUpgradeStatus = LSUpgradeState.Upgrading;
        if(mOtaPlugin==null){
            mOtaPlugin = new StandOtaPlugin(this,mDeviceAddress,mUpgadeFile);
            mOtaPlugin.startDownloading();    
        }
    }
    
    /**
     * Called from the plugin side to let the base class process its next queued GATT event.
     */
    public void notifyMessageChanged(){
        String log="notify next task from plugin.";
        printLogMessage(getGeneralLogInfo(mDeviceAddress, log,
                ActionEvent.Warning_Message, null, true));
        handleNextBluetoothGattEvent();
    }
    /**
     * A type of 1 selects write mode 1, and any other value selects mode 2. The packet targets the
     * DFU service, and the queue is advanced at once.
     */
    public void writeOtaDataPacket(byte[] commandData, UUID writeUUID,int type) {
        int writeMode = 1==type?1:2;

        addRsponsePacket(commandData, IProtoServiceProfiles.APOLLO_DEVICE_DFU_SERVICE_UUID, writeUUID, writeMode, 0, null);
        handleNextBluetoothGattEvent();
    }

    /**
     * Uses the same write-mode rule and target as writeOtaDataPacket, but queues the data through
     * addResponseBytes.
     */
    public void writeOtaFileData(byte[] commandData, UUID writeUUID,int type) {
        
        int writeMode = 1==type?1:2;

        addResponseBytes(commandData, IProtoServiceProfiles.APOLLO_DEVICE_DFU_SERVICE_UUID, writeUUID, writeMode, 0, null);
        handleNextBluetoothGattEvent();
    }
    
    /**
     * Passes the MTU request to the base class. The outcome comes back through postMtuChanged,
     * which forwards it to the plugin during an upgrade.
     */
    public boolean applyMtuValue(int value){
        return requestMtu(value);
    }

    /**
     * Success and failure both end the upgrade by resetting the state and dropping the plugin. Any
     * other state is only forwarded, so the upgrade keeps its state and plugin.
     */
    public void callbackUpgradeState(LSUpgradeState onlineState,int errorCode) {
        if (LSUpgradeState.UpgradeSuccess == onlineState) {
            mDeviceUpgradeStatus = LSUpgradeState.Unknown;
            mOtaPlugin=null;
            onFilePushStateChanged(mDeviceAddress, mFileMsgKey, onlineState.getValue(), errorCode);
        } else {
            if (LSUpgradeState.UpgradeFailure == onlineState) {
                mDeviceUpgradeStatus = LSUpgradeState.Unknown;
                mOtaPlugin=null;
            }
            onFilePushStateChanged(mDeviceAddress, mFileMsgKey, onlineState.getValue(),
                    errorCode);
        }
    }

    /**
     * Progress values are reported under the upgrade's message key.
     */
    public void callbackUpgradeProgress(int value) {
        onFilePushProgressChanged(mDeviceAddress, mFileMsgKey, value);
    }
    
    /**
     * The failure must be reported before mFileMsgKey is cleared, because the report uses that
     * key. The cancel command itself is then acknowledged as successful under its own key.
     */
    private void cancelFileUpdating(String cmdKey){
        onFilePushStateChanged(mDeviceAddress, mFileMsgKey,
                LSUpgradeState.UpgradeFailure.getValue(),
                LSErrorCode.UserCancel.getCode());
        if(mOtaPlugin!=null){
            mOtaPlugin.cancelDownloading();
        }
        
        mDeviceUpgradeStatus=LSUpgradeState.Unknown;
        mOtaPlugin=null;
        mFileMsgKey=null;
        // 取消升级状态回复
        onSettingPushResults(mDeviceAddress, cmdKey, true, LSErrorCode.Success);
        
    }
    /* (non-Javadoc)
     * @see com.calrovia.plugin.ble.device.proto.IProtoWorker#postGattOperationTimeout(com.calrovia.plugin.ble.link.gatt.IBGattOperation, com.calrovia.plugin.ble.link.gatt.IBGattMessage)
     */
    @Override
    protected void postGattOperationTimeout(IBGattOperation operation,
            IBGattMessage gattMessage) {
    }
    /* (non-Javadoc)
     * @see com.calrovia.plugin.ble.device.proto.IProtoWorker#postHandleMessage(android.os.Message)
     */
    @Override
    protected void postHandleMessage(Message msg) {
    }
    /* (non-Javadoc)
     * @see com.calrovia.plugin.ble.device.proto.IProtoWorker#postCharacteristicActionStateChange(com.calrovia.plugin.ble.link.gatt.IBGattOperation, java.util.UUID, java.util.UUID)
     */
    @Override
    protected void postCharacteristicActionStateChange(
            IBGattOperation operation, UUID service, UUID characteristic) {
            // Read and enable completions advance the chain only when they finish the matching
            // step. Reads or enables started later by a push, such as enableRowDataSync, do not
            // move it.
            if (IBGattOperation.ReadDone == operation) {
                if(currentWorkingflow!=null&&currentWorkingflow==IProtoAction.READ_DEVICE_INFO){
                    handleProtocolWorkingflow(getNextWorkingflow());
                }
                // Device info is reported on every ReadDone, after the next step has been started.
                callbackDeviceData(mDeviceInfo);
            } else if (IBGattOperation.EnableDone == operation) {
                isSetNotifyDone=true;
                if(currentWorkingflow!=null&&currentWorkingflow==IProtoAction.ENABLE_CHARACTERISTIC){
                    handleProtocolWorkingflow(getNextWorkingflow());
                }
                // A pending setting such as GetRowData is acknowledged here once enabling
                // finishes. It is then cleared, so it is acknowledged only once.
                if(configSetting!=null){
                    callbackPushResponse(configSetting.getCmd(),true);
                    configSetting=null;
                }
        }
    }
    
    private void callbackPushResponse(int cmd,boolean state){
        // The message key is rebuilt from the command number and device address, not taken from
        // the push message.
        String msgKey = CommonlyUtils.formatMsgKey(cmd, mDeviceAddress);
        onSettingPushResults(mDeviceAddress, msgKey, state, LSErrorCode.Success);
    }
    
    /* (non-Javadoc)
     * @see com.calrovia.plugin.ble.device.proto.IProtoWorker#postCharacteristicRead(java.util.UUID, java.util.UUID, byte[])
     */
    @Override
    protected void postCharacteristicRead(UUID service, UUID characteristic,
            byte[] value) {
        // Device-information values other than the serial number go to the base-class parser. The
        // feature value is only logged.
        if (IProtoServiceProfiles.DEVICEINFO_SERVICE_UUID.equals(service)){
            if(characteristic!=null&&!characteristic.equals(IProtoServiceProfiles.DEVICEINFO_SERVICE_SERIAL_NUMBER_CHARACTERISTIC_UUID)){
                parseCharacteristicReadResults(service, characteristic, value);
            }
        }else if(BlpServiceProfiles.BloodPressure.FEATURE.equals(characteristic)){
            BPMFeature feature = new BPMFeature(value);
            Log.e("LS-BLE", "Blood Pressure Feature >> " + feature.toString());
        }else if(BlpServiceProfiles.Battery.BATTERY_LEVEL.equals(characteristic)){
            if(value!=null){
                if(value.length>=1){
                    // The first byte is read as unsigned, e.g. 0xFF gives 255. A null or empty
                    // value leaves the previous level in place.
                    currentBattery = ByteUtils.toUnsignedInt(value[0]);
                }
            }
        }else if(BlpServiceProfiles.BloodPressure.BMPMeasurementTimeInterval.equals(characteristic)){
            if(value!=null){
                BPMTimeInterval timeInterval = new BPMTimeInterval(value);
                callbackDeviceData(timeInterval);
            }
        }
        // Every read result, whichever characteristic it came from, lets the base class move to
        // its next queued GATT event.
        handleNextBluetoothGattEvent();
    }
    /* (non-Javadoc)
     * @see com.calrovia.plugin.ble.device.proto.IProtoWorker#postCharacteristicWrite(java.util.UUID, java.util.UUID, byte[], com.calrovia.plugin.ble.link.gatt.IBGattPacket)
     */
    @Override
    protected void postCharacteristicWrite(UUID service,
            UUID characteristic, byte[] value,IBGattPacket bleDataPacket) {
        // DFU writes are driven by the plugin: the queue is advanced and the plugin sees each
        // write result. Other writes advance the chain only when they complete the time or bind
        // step, so commands written in the idle step leave it alone.
        if (service != null && service.equals(IProtoServiceProfiles.APOLLO_DEVICE_DFU_SERVICE_UUID)) {
            handleNextBluetoothGattEvent();
            if(mOtaPlugin!=null){
                mOtaPlugin.getProtoWorkerListener().onCharacteristicWrite(service, characteristic, value,bleDataPacket);    
            }
            
        } else {
            //TimeSync
            if(currentWorkingflow!=null&&currentWorkingflow==IProtoAction.WRITE_UTC_TIME){
                handleProtocolWorkingflow(getNextWorkingflow());
            }else if(currentWorkingflow!=null&&currentWorkingflow==IProtoAction.SYNC_BIND_STATE){
                handleProtocolWorkingflow(getNextWorkingflow());
            }
        }
    }
    /* (non-Javadoc)
     * @see com.calrovia.plugin.ble.device.proto.IProtoWorker#postCharacteristicChange(java.util.UUID, java.util.UUID, byte[])
     */
    @Override
    protected void postCharacteristicChange(UUID service,
            UUID characteristic, byte[] value) {
        // Notifications are matched by service first for the custom and DFU services, then by
        // characteristic. Anything unmatched is decoded as a blood-pressure measurement.
        if(service!=null&&service.equals(BlpServiceProfiles.BloodPressure.BMPCustomService)){
            if(characteristic.equals(BlpServiceProfiles.BloodPressure.BMPMeasurementErrorData)){
                BPMErrorData errorData = new BPMErrorData(value);                
                // The error data is carried inside an otherwise empty measurement object.
                LSBloodPressure bpm = new LSBloodPressure(null);
                bpm.setErrorData(errorData);
                callbackDeviceData(bpm);
            }else{
                //BloodPressure Custom
                String undefineData = ByteUtils.byte2hex(value);
                // Any other custom-service notification is reported as a hex string.
                callbackDeviceData(undefineData);
            }
        }else if(service!=null&&service.equals(IProtoServiceProfiles.APOLLO_DEVICE_DFU_SERVICE_UUID)){
            if(mOtaPlugin!=null){
                mOtaPlugin.getProtoWorkerListener().onCharacteristicChange(service, characteristic, value);    
            }            
        }else if(characteristic!=null&&characteristic.equals(BlpServiceProfiles.BloodPressure.ERROR)){
            BPMErrorInfo errorData = new BPMErrorInfo(value);
            errorData.setBroadcastId(mDeviceInfo.getBroadcastID());
            callbackDeviceData(errorData);
        }else if(characteristic!=null&&characteristic.equals(BlpServiceProfiles.BloodPressure.CUSTOM_BIND)){
            BPMTestSummary resp = new BPMTestSummary(value);
            resp.setBroadcastId(mDeviceInfo.getBroadcastID());
            // Bind-state, phone-MAC and login replies are reported as data, and a successful Bind
            // reply reports the device info instead. Every reply also acknowledges its push, as
            // successful only when the response code is 0.
            if(resp.getConfigType()==BPMTestType.BindState||resp.getConfigType()==BPMTestType.PhoneMac||resp.getConfigType()==BPMTestType.Login){
                callbackDeviceData(resp);
                if(resp.getConfigType()==BPMTestType.Login){
                    // A Login reply also triggers the app's answer with the stored password.
                    loginResp(resp);
                }
            }else if(resp.getConfigType()==BPMTestType.Bind&&resp.getRespCode()==0){
                callbackDeviceData(mDeviceInfo);
            }
            callbackPushResponse(resp.getConfigType().getType(), resp.getRespCode()==0);
        }else if(characteristic!=null&&characteristic.equals(BlpServiceProfiles.BloodPressure.ADC)){
            // The first packet of a series starts at index 0. Each later packet copies count and
            // start time from the previous one and increments the index. For example, three
            // notifications give indices 0, 1 and 2, all carrying the first packet's count and
            // start time.
            if(rowData==null){
                indexOfRowData=0;
                rowData = new BPMRowData(value,true);
            }else{
                int count = rowData.getCount();
                String startTime = rowData.getStartTime();
                indexOfRowData=indexOfRowData+1;
                rowData = new BPMRowData(value,false);
                rowData.setIndex(indexOfRowData);
                rowData.setStartTime(startTime);
                rowData.setCount(count);
            }
            callbackDeviceData(rowData);
        }else if(characteristic!=null&&characteristic.equals(BlpServiceProfiles.BloodPressure.CUFF)){
            BPMHeartbeat heartbeat = new BPMHeartbeat(value);
            callbackDeviceData(heartbeat);
        }else{
            LSBloodPressure bloodPressureData = new LSBloodPressure(value,true);
            bloodPressureData.setBroadcastId(mDeviceInfo.getBroadcastID());
            // The last battery level read is attached only when the measurement's RSSI is 0.
            if(bloodPressureData.getBleRssi()==0){
                bloodPressureData.setBattery(currentBattery);
            }
            callbackDeviceData(bloodPressureData);
        }
    }
    /* (non-Javadoc)
     * @see com.calrovia.plugin.ble.device.proto.IProtoWorker#postMtuChanged(android.bluetooth.BluetoothGatt, int, int)
     */
    @Override
    protected void postMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        // MTU results reach the plugin only during an upgrade; otherwise they are dropped here.
        if(LSUpgradeState.Upgrading==mDeviceUpgradeStatus&&mOtaPlugin!=null){
            mOtaPlugin.getProtoWorkerListener().onMtuChanged(gatt,mtu,status);
        }
    }
    /* (non-Javadoc)
     * @see com.calrovia.plugin.ble.device.proto.IProtoWorker#postPushMessage(com.calrovia.plugin.ble.device.logic.push.IPushMessage)
     */
    @Override
    protected void postPushMessage(IPushMessage pushMsg) {
        String msg=null;
        // A null push is only logged; with no message key, no result can be reported.
        if(pushMsg==null){
            msg="failed to send setting cmd,no data.";
            printLogMessage(getGeneralLogInfo(mDeviceAddress, msg, ActionEvent.Warning_Message,
                    null, true));
            return;
        }
        // Pushes are handled only in the final idle step. There, cmd 65534 cancels an upgrade, cmd
        // 65535 starts one, and any other value is treated as a setting.
        if(currentWorkingflow==IProtoAction.WAITING_FOR_DISCONNECT){
            // 取消文件升级
            if (pushMsg.getCmd() == 65534) {
                cancelFileUpdating(pushMsg.getMsgKey());
                return;
            }
            // During an upgrade, a second upgrade push is dropped after logging with no result
            // reported, while any other push fails with FileUpdating.
            if(mDeviceUpgradeStatus==LSUpgradeState.Upgrading){
                msg="no permission to push setting="+pushMsg.getCmd()+", file updating."+mFileMsgKey;
                printLogMessage(getGeneralLogInfo(mDeviceAddress, msg, ActionEvent.Warning_Message,
                        null, true));
                if (pushMsg.getCmd() == 65535) {
                    return;
                }
                onSettingPushResults(mDeviceAddress, pushMsg.getMsgKey(), false, LSErrorCode.FileUpdating);
                return;
            }
            // 文件升级
            if (pushMsg.getCmd() == 65535) {
                // The key is stored before upgradeDevice runs, so every later upgrade report can
                // use it.
                mFileMsgKey=pushMsg.getMsgKey();
                upgradeDevice(pushMsg.getFile(), pushMsg.getMsgKey());
            } else {
                pushDeviceSetting(pushMsg);
            }
        }else{
            msg="failed to send setting cmd,state error."+currentWorkingflow;
            printLogMessage(getGeneralLogInfo(mDeviceAddress, msg,
                    ActionEvent.Warning_Message, null, true));
            // 回复数据给后台
            onSettingPushResults(mDeviceAddress, pushMsg.getMsgKey(), false, LSErrorCode.ManagerStateError);
        }
        
    }
}
