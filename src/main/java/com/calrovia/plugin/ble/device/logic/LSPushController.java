/*
 * Routes phone-call state changes and app notifications to wristband devices and returns device
 * replies to per-request listeners. Outgoing requests go through sendPushMessage, which registers
 * an OnSettingListener under the message key and hands the message to the device's IBGattClient
 * with this object as its IBGattPushListener; the client's callbacks then look the listener up by
 * that same key. Phone-state events, notification events, send timeouts and the call-state reset
 * are all posted to one HandlerThread, so their handling runs one at a time on that thread.
 * initControler must run before any event arrives, because the listeners and timeouts all use the
 * handler it creates.
 */
package com.calrovia.plugin.ble.device.logic;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.calrovia.plugin.ble.OnSettingListener;
import com.calrovia.plugin.ble.data.LSAppCategory;
import com.calrovia.plugin.ble.data.LSConnectState;
import com.calrovia.plugin.ble.data.LSDeviceInfo;
import com.calrovia.plugin.ble.data.LSErrorCode;
import com.calrovia.plugin.ble.data.LSPhoneCallState;
import com.calrovia.plugin.ble.data.tracker.ATBatteryInfo;
import com.calrovia.plugin.ble.data.tracker.ATDeviceData;
import com.calrovia.plugin.ble.data.tracker.ATTextMessage;
import com.calrovia.plugin.ble.device.ancs.AncsMessage;
import com.calrovia.plugin.ble.device.ancs.MServiceControler;
import com.calrovia.plugin.ble.device.ancs.OnMessageServiceListener;
import com.calrovia.plugin.ble.device.logic.push.IPushMessage;
import com.calrovia.plugin.ble.device.proto.IProtoManager;
import com.calrovia.plugin.ble.link.IBMessageCategory;
import com.calrovia.plugin.ble.link.IBPhoneStateReceiver;
import com.calrovia.plugin.ble.link.gatt.IBGattClient;
import com.calrovia.plugin.ble.link.gatt.IBGattPushListener;
import com.calrovia.plugin.ble.link.log.ActionEvent;
import com.calrovia.plugin.ble.link.log.BaseDebugLogger;
import com.calrovia.plugin.ble.link.log.BleDebugLogger;
import com.calrovia.plugin.ble.link.log.EventLogger;
import com.calrovia.plugin.ble.utils.CommonlyUtils;
import com.calrovia.plugin.ble.utils.PermissionUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * Singleton built only through getInstance; it does nothing useful until initControler creates the
 * maps and the worker thread.
 */
@SuppressLint("DefaultLocale")
public class LSPushController extends BaseDebugLogger implements IBGattPushListener {
    /**
     * Event kinds travel in Message.arg1, not in what; what carries the ANCS message id so that a
     * single message's timeout can be removed.
     */
    final int MSG_MESSAGE_TIME_OUT = 0x01;                      //普通消息超时事件
    final int MSG_INCOMING_CALL_TIME_OUT =  0x08;               //来电状态超时
    final int MSG_PHONE_STATE_CHANGE =  0x06;                   //来电状态改变
    final int MSG_ANCS_RECEIVE = 0x07;                          //ANCS通知消息

    final long TIMEOUT_MAX = 6000;                              //超时时间6秒
    /**
     * With a limit of 1, a normal message is sent at most twice: the first timeout resends it and
     * the second reports failure, so failure comes about 12 seconds after the first send.
     */
    final int RESEND_MAX_COUNT = 1;                             //重发最大次数

    private Map<String, Integer> resendMap;                     //重发计数器
    private boolean isInit;
    private static LSPushController mPushCentre;
    private Context mAppContext;                                //全局上下文
    /**
     * Keyed by message key. A ConcurrentSkipListMap rejects null keys, so every accessor checks
     * the key for null first. Entries are removed when a final result or a battery reply arrives.
     */
    private Map<String, OnSettingListener> mPushListenerMap;    //消息监听器
    private HandlerThread mPushCentreThread;                    //线程
    private Handler mPushCentreHandler;                         //线程Handler

    /**
     * Holds a TelephonyManager call state (0 idle, 1 ringing, 2 off-hook) and is used to drop
     * repeated state reports.
     */
    private int currentPhoneState;                              //当前来电状态
    private String mDefaultPhoneNumber = "未知";                  //来电默认提示语

    @Override
    public void onSettingPushResults(String macAddress,String msgKey, boolean isSuccess, LSErrorCode code) {
        // Final result for a request: the numeric error code is passed on and the listener is
        // removed, so each listener gets at most one onSuccess or onFailure.
        callbackPushResults(macAddress, msgKey, code.getCode(), isSuccess);
    }

    /**
     * 收到手环设置应答
     * @param deviceMac
     * @param msgKey
     * @param obj
     */
    @Override
    public void onSettingPushResponse(String deviceMac,String msgKey,Object obj) {
        // A null reply is ignored without touching listeners or timeouts.
        if (obj == null){
            return;
        }
        // A reply to a normal notification cancels its pending timeout; removal matches the
        // message id and this exact object instance.
        if (obj instanceof  AncsMessage){
            AncsMessage ancsMessage = (AncsMessage) obj;
            cancelMessageTimeout(ancsMessage.getId(), ancsMessage);
        }
        else if (obj instanceof  ATDeviceData ){
            ATDeviceData deviceData = (ATDeviceData) obj;
            String msg = "failed to callback device data,undefined."+deviceData;
            // Device data replies are only logged here, and the listener stays registered.
            printLogMessage(getGeneralLogInfo(deviceMac, msg, ActionEvent.Warning_Message,null,true));
        }
        else if (obj instanceof ATBatteryInfo){
            ATBatteryInfo battery = (ATBatteryInfo)obj;
            // The battery reply counts as final, so the listener is removed as well as called.
            OnSettingListener listener = removePushListener(msgKey);
            if (listener != null) {
                listener.onDataUpdate(battery);
            }
        }
        else if (obj instanceof String){
            String objStr = (String)obj;
            // String replies leave the listener registered, so several updates can reach it before
            // the final result.
            OnSettingListener listener = getPushListener(msgKey);
            if (listener != null) {
                listener.onDataUpdate(obj);
            }
        }
        else {
            String log = "undefined setting push response."+obj.toString();
            printLogMessage(getGeneralLogInfo(deviceMac, log, ActionEvent.Warning_Message,null,true));
        }
    }

    /**
     * 文件传输监道变化
     * @param deviceMac 设备mac
     * @param msgKey 唯一标识
     * @param value 进度值
     */
    @Override
    public void onFilePushProgressChanged(String deviceMac, String msgKey, int value) {
        // Progress updates keep the listener; only callbackPushResults and the battery reply
        // remove it.
        OnSettingListener listener = getPushListener(msgKey);
        if (listener != null) {
            listener.onProgressUpdate(deviceMac, value);
        } else {
            String log = "failed to callback onUpgradeProgress,no listener=" + msgKey + "; value=" + value;
            printLogMessage(getGeneralLogInfo(deviceMac, log, ActionEvent.Warning_Message,null,true));
        }
    }

    /**
     * 文件传输状态变化
     * @param deviceMac
     * @param msgkey
     * @param status
     */
    @Override
    public void onFilePushStateChanged(String deviceMac, String msgkey, int status,int errorCode) {
        OnSettingListener listener = getPushListener(msgkey);
        if (listener != null) {
            // State changes also keep the listener registered, so progress and state callbacks can
            // keep arriving until the result.
            listener.onStateChanged(deviceMac, status,errorCode);
        } else {
            String log = "failed to callback statChanged,no listener=" + msgkey + "; status=" + status;
            printLogMessage(getGeneralLogInfo(deviceMac, log, ActionEvent.Warning_Message,null,true));
        }
    }

    /**
     * 来电状态监听
     */
    private PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            // Any new call state cancels a pending reset. Only a ringing state with no further
            // change within 60000 ms forces the stored state back to idle.
            mPushCentreHandler.removeCallbacks(resetPhoneStateRunnable);
            if (state == TelephonyManager.CALL_STATE_RINGING){
                mPushCentreHandler.postDelayed(resetPhoneStateRunnable,1*60*1000);
            }
            // Needs initControler to have run, because mPushCentreHandler is null until then. The
            // state is handled on the push thread, not the caller's thread; arg1 tells
            // handleMessage which event this is.
            Message msg = mPushCentreHandler.obtainMessage();
            msg.obj = incomingNumber;
            msg.arg2 = state;
            msg.arg1 = MSG_PHONE_STATE_CHANGE;
            mPushCentreHandler.sendMessage(msg);
        }
    };

    /**
     *      ios推送信息
     */
    private OnMessageServiceListener ancsListener  = new OnMessageServiceListener() {

        @Override
        public void onNewMessagePrompt(AncsMessage phoneMsg) {
            // Forwarded to the push thread so that notification handling runs in turn with
            // call-state and timeout handling.
            Message msg = mPushCentreHandler.obtainMessage();
            msg.obj = phoneMsg;
            msg.arg1 = MSG_ANCS_RECEIVE;
            mPushCentreHandler.sendMessage(msg);
        }
    };

    private LSPushController(){
        isInit = false;
    }

    /**
     * Created lazily; the method is synchronized so that concurrent first calls share one
     * instance.
     */
    public static synchronized LSPushController getInstance() {
        if (mPushCentre == null) {
            return mPushCentre = new LSPushController();
        }
        return mPushCentre;
    }

    /**
     * 初始化实例
     * @param appContext
     */
    @SuppressLint("NewApi")
    public void initControler(Context appContext) {
        // Guarded by isInit. destoryInstance clears the flag, so a later call builds a new thread
        // and empty maps and drops the old listeners.
        if (isInit){//防止多次初始化
            return;
        }
        isInit = true;
        mAppContext = appContext;
        mPushListenerMap = new ConcurrentSkipListMap<String, OnSettingListener>();
        resendMap = new HashMap<String, Integer>();
        mPushCentreThread = new HandlerThread("PushHandler");
        mPushCentreThread.start();
        mPushCentreHandler = new PushCentreHadler(mPushCentreThread.getLooper());
        mPushCentreThread.setPriority(Thread.MAX_PRIORITY);
        currentPhoneState =  0; //空闲
    }

    /**
     * 发送推送设置请求
     *
     * @param client 当前连接
     * @param msg 消息体
     */
    public void sendPushMessage(IBGattClient client, String mac, IPushMessage msg, OnSettingListener listener) {
        //校验参数
        String log = null;
        // Rejected early: the listener, if there is one, gets ParameterError and nothing is
        // registered.
        if (client == null || msg == null) {
            if (listener != null) {
                listener.onFailure(LSErrorCode.ParameterError.getCode());
            }
            log = "failed to send push msg,parameter error.";
            printLogMessage(getSupperLogInfo(mac,log,ActionEvent.Warning_Message,null,false));
            return;
        }
        String msgKey = msg.getMsgKey();
        // Registered before sending so that a fast reply can find it. A null listener is skipped,
        // which leaves any listener already stored under this key in place.
        addPushListener(msgKey, listener);
        if (msg.getAncsMsg() != null) {//如果当前是ANCS消息
            // The device address and client are written into the ANCS message itself, because the
            // timeout handler later resends and reports using only this object.
            msg.getAncsMsg().setDeviceMac(mac);
            msg.getAncsMsg().setGattClient(client);
            // Command 3 goes through sendMessage, which arms the 6 s timeout with resend and wraps
            // the ANCS message in a new IPushMessage. Command 2 arms a call timeout with no resend
            // and pushes the original message. Any other command is pushed without a timeout.
            if (3 == msg.getCmd()) {//普通消息
                sendMessage(msg.getAncsMsg());
            } else if (2 == msg.getCmd()) {//来电消息
                setCallMessageTimeout(msg.getAncsMsg());
                client.pushMessage(msg, this);
            } else {//其它消息
                client.pushMessage(msg, this);
            }
        } else {
            client.pushMessage(msg, this);
        }
    }

    /**
     * 取消所有消息超时任务
     */
    public void cancelAllMessageTimeout(String mac){
        // Handler.removeCallbacksAndMessages drops pending callbacks and messages whose token or
        // obj is the given object, so only entries posted with that same object are removed.
        mPushCentreHandler.removeCallbacksAndMessages(mac);
    }

    /**
     * 设置信息来电提醒监听
     */
    public void registerMessageRemindReceiver() {
        if (mAppContext == null) {
            return;
        }
        // Both sources feed events to the push thread through the listeners above. mAppContext is
        // set only by initControler, so before that this does nothing.
        IBPhoneStateReceiver.registerReceiver(mAppContext, phoneStateListener);
        MServiceControler.getInstance().registerMessageCentreListener(mAppContext, ancsListener);
    }

    /**
     * 取消提醒
     */
    public void unregisterMessageRemindReceiver() {
        if (mAppContext == null) {
            return;
        }
        IBPhoneStateReceiver.registerReceiver(mAppContext, null);
        MServiceControler.getInstance().unregisterMessageCentreListener(mAppContext);
    }

    public int getCurrentPhoneState(){
       return currentPhoneState;
    }
    //----------------------------------------------------------------------------------------------
    //------------------------------------- 监听器处理 ---------------------------------------------

    /**
     * 获取推送回调监听器
     *
     * @return 监听器
     */
    private OnSettingListener getPushListener(String msgKey) {
        // Returns the listener without removing it. Returns null when the key is null, the map
        // does not exist yet, or nothing is registered.
        if (msgKey == null || mPushListenerMap == null) {
            return null;
        }
        if (mPushListenerMap.containsKey(msgKey)) {
            return mPushListenerMap.get(msgKey);
        }
        return null;
    }

    /**
     * 添加监听器
     *
     * @param key
     * @param listener
     */
    private void addPushListener(String key, OnSettingListener listener) {
        if (listener == null) {
            return;
        }
        if (key != null && mPushListenerMap != null) {
            // An earlier listener for the same key is replaced, so when two requests share a key
            // only the later one is called back.
            if (mPushListenerMap.containsKey(key)) {
                mPushListenerMap.remove(key);
            }
            mPushListenerMap.put(key, listener);
        }
    }

    /**
     * 移除监听器
     *
     * @param msgKey
     */
    public OnSettingListener removePushListener(String msgKey) {
        //校验参数
        if (msgKey == null || mPushListenerMap == null) {
            return null;
        }
        // The removed listener is returned so that the caller invokes it once and later lookups
        // find nothing.
        if (mPushListenerMap.containsKey(msgKey)) {
            return mPushListenerMap.remove(msgKey);
        }
        return null;
    }


    //---------------------------------------------------------------------------------------------------------------
    //-----------------------------------------消息提醒处理-----------------------------------------------------------

    /**
     * 1  发送消息
     *
     * @param phoneMsg
     */
    private void sendMessage(AncsMessage phoneMsg) {
        try {
            if (phoneMsg == null) {
                return;
            }
            // The timeout is armed before the write so it already exists if a reply comes back at
            // once. A resend from the handler comes back here and arms a fresh timeout.
            setMessageTimeout(phoneMsg.getId(), phoneMsg);//超时监听
            IPushMessage pushObj = new IPushMessage(IBMessageCategory.Write);
            pushObj.setDeviceMac(phoneMsg.getDeviceMac());
            // A new wrapper is built each time, so a resend needs only the ANCS message, which
            // carries the address and client set in sendPushMessage.
            pushObj.setCmd(3);
            pushObj.setAncsMsg(phoneMsg);
            // Any exception here, such as a message with no client, is caught below and printed,
            // and the timeout armed above stays pending.
            phoneMsg.getGattClient().pushMessage(pushObj,this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 2 设置来电超时
     *
     * @param callMsg
     */
    private void setCallMessageTimeout(AncsMessage callMsg) {
        try {
            if (mPushCentreHandler != null && callMsg != null) {
                // obtainMessage(what, arg1, arg2, obj): the message id becomes what and the event
                // kind goes in arg1, which is how handleMessage and cancelMessageTimeout read it.
                Message message = mPushCentreHandler.obtainMessage(callMsg.getId(), MSG_INCOMING_CALL_TIME_OUT, 0, callMsg);
                mPushCentreHandler.sendMessageDelayed(message, TIMEOUT_MAX);
            }
        } catch (Exception e) {
            e.printStackTrace();
            String logStr = "failed to init timeout of incoming call message," + e.toString();
            printLogMessage(getGeneralLogInfo(null, logStr, ActionEvent.Warning_Message,null,true));
        }
    }

    /**
     * 3  消息超时处理
     *
     * @param id
     * @param msg
     */
    private void setMessageTimeout(int id, final AncsMessage msg) {
        try {
            if (mPushCentreHandler != null) {
                // Same layout as the call timeout; on expiry the handler resends until the resend
                // limit is reached.
                Message message = mPushCentreHandler.obtainMessage(id, MSG_MESSAGE_TIME_OUT, 0, msg);
                mPushCentreHandler.sendMessageDelayed(message, TIMEOUT_MAX);
            }
        } catch (Exception e) {
            e.printStackTrace();
            String logStr = "failed to init timeout of message," + e.toString();
            printLogMessage(getGeneralLogInfo(null, logStr, ActionEvent.Warning_Message,null,true));
        }
    }

    /**
     * 4 取消消息超时提醒
     *
     * @param id
     * @param msg
     */
    private void cancelMessageTimeout(int id, final AncsMessage msg) {
        try {
            if (mPushCentreHandler != null) {
                // Removes only messages whose what equals id and whose obj is this same instance,
                // whether they were armed as a normal timeout or a call timeout.
                mPushCentreHandler.removeMessages(id, msg);
            }
        } catch (Exception e) {
            e.printStackTrace();
            String logStr = "failed to remove timeout of message," + e.toString();
            printLogMessage(getGeneralLogInfo(null, logStr, ActionEvent.Warning_Message,null,true));
        }
    }

    /**
     * 回调推送结果
     *
     * @param macAddress 设备MAC
     * @param msgKey 消息KEY
     * @param code  反馈码
     * @param isSuccess     成功／失败
     */
    private void callbackPushResults(String macAddress, String msgKey, int code, boolean isSuccess) {
        String logMsg = null;
        // Because the listener is removed first, a late reply or a second timeout for the same key
        // finds no listener and is only logged.
        OnSettingListener listener = removePushListener(msgKey);
        if (listener != null) {
            logMsg = "onPushSettingResp=" + isSuccess+"["+code+"]" + ", msgKey=" + msgKey;
            printLogMessage(getGeneralLogInfo(macAddress,logMsg,ActionEvent.Callback_Msg,null,true));
            if (isSuccess) {
                listener.onSuccess(macAddress);
            } else {
                listener.onFailure(code);
            }

        } else {
            // The keys still registered are logged to show what was pending when the match failed.
            String map = "null";
            if (mPushListenerMap != null && mPushListenerMap.keySet() != null) {
                map = mPushListenerMap.keySet().toString();
            }
            logMsg = "failed to callback push results=" + msgKey + ", no listener=" + map + ", code=" + code;
            printLogMessage(getSupperLogInfo(macAddress,logMsg,ActionEvent.Callback_Msg,null,false));
        }
    }

    /**
     * 通知设备来电
     *
     * @param deviceMac
     */
    private void pushPhoneStateMessage(String deviceMac, ATTextMessage phoneStateMsg) {
        // The formatted key is used only as a null check on the address; the raw address is what
        // gets passed on.
        String key = CommonlyUtils.formatMapKey(deviceMac);
        if (key == null || phoneStateMsg == null) {//mac或者消息不允许为空
            return;
        }
        String titleStr = phoneStateMsg.getTitle();
        String contentStr = phoneStateMsg.getContent();
        // The app category value, title and content become the ANCS payload, and the call state
        // travels in the same message.
        int appId = phoneStateMsg.getMsgCategory().getValue();
        AncsMessage ancsMessage = new AncsMessage(titleStr, contentStr,appId);
        ancsMessage.setCallState(phoneStateMsg.getPhoneState().getValue());
        IPushMessage pushObj = new IPushMessage(IBMessageCategory.Write);
        pushObj.setAncsMsg(ancsMessage);
        pushObj.setCmd(2);
        // If the device has no client, sendPushMessage logs a parameter error; with a null
        // listener no one else is told.
        IBGattClient gattClient = LSDeviceController.getInstance().getGattClient(deviceMac);
        sendPushMessage(gattClient, deviceMac, pushObj, null);
    }


    /**
     * 处理来电状态消息
     * @param state
     * @param incomingNumber
     */
    private void handlePhoneStateChangeMessage(int state, String incomingNumber) {
        try {
            // Call events go to every device returned for the synced device map, whether connected
            // or not; the connect state is only logged.
            List<LSDeviceInfo > lsDevices = IProtoManager.getInstance().checkMultiProtocolDevices(LSSyncController.getInstance().getDeviceMap());
            if (lsDevices == null || lsDevices.size() <= 0) {
                return;
            }
            //响铃状态
            if (TelephonyManager.CALL_STATE_RINGING == state) {
                // Repeated ringing reports are dropped. Example: RINGING stores 1 and pushes
                // Ringing; OFFHOOK finds 1, stores 2 and pushes Offhook; the later IDLE finds 2
                // and is dropped, so the band gets one end-of-call message per ring.
                if (1 == currentPhoneState){ //已处于响铃状态
                    BleDebugLogger.printMessage(this,"Wraning,repeat receive call state change with number:"+incomingNumber+"; status:"+state,3);
                    return;
                }
                currentPhoneState = state;
                // Name fallback: the default prompt when no number is given, otherwise the contact
                // name, otherwise the raw number.
                String contactsName = getDefaultPhoneNumber();
                 //提取通讯录联系人名字
                if (incomingNumber != null && incomingNumber.length() > 0) {
                    contactsName = PermissionUtils.getContactNameByNumber(mAppContext,incomingNumber);
                    if (contactsName == null || contactsName.length() == 0) {
                        contactsName = incomingNumber;
                    }
                }
                for (LSDeviceInfo lsDevice : lsDevices) {
                    //当前连接状态
                    String mac = lsDevice.getMacAddress();
                    LSConnectState connectState = LSDeviceController.getInstance().checkConnectState(mac);
                    String msg = "check device connect state >>" + connectState;
                    EventLogger.getInstance().addActionEventLog(mac, ActionEvent.Warning_Message, true, msg, null);

                    msg = contactsName + "(" + incomingNumber + ")";
                    EventLogger.getInstance().addActionEventLog(null, ActionEvent.Call_State_Changed, true, msg, "Ring");
                    ATTextMessage callMsg = new ATTextMessage(LSAppCategory.IncomingCall);
                    callMsg.setTitle(contactsName);
                    callMsg.setPhoneState(LSPhoneCallState.Ringing);
                    pushPhoneStateMessage(mac, callMsg);
                }
            }
            //摘机和挂机状态
            else if (TelephonyManager.CALL_STATE_OFFHOOK == state || TelephonyManager.CALL_STATE_IDLE == state) {
                // An end-of-call event is pushed only after a ringing state, so an OFFHOOK that
                // follows idle, as in an outgoing call, is dropped here too.
                if (2 == currentPhoneState || 0 == currentPhoneState){ //已处于摘机或空闲状态
                    BleDebugLogger.printMessage(this,"Wraning,repeat receive call state change with number:"+incomingNumber+"; status:"+state,3);
                    return;
                }
                currentPhoneState = state;
                EventLogger.getInstance().addActionEventLog(null, ActionEvent.Call_State_Changed, true, incomingNumber, "Idle");
                for (LSDeviceInfo lsDevice : lsDevices) {
                    //当前连接状态
                    String mac = lsDevice.getMacAddress();
                    LSConnectState connectState = LSDeviceController.getInstance().checkConnectState(mac);
                    String msg = "check device connect state >>" + connectState;
                    EventLogger.getInstance().addActionEventLog(mac, ActionEvent.Warning_Message, true, msg, null);

                    ATTextMessage callMsg = new ATTextMessage(LSAppCategory.IncomingCall);
                    // The end-of-call message has no title, and off-hook and idle are both sent as
                    // Offhook.
                    callMsg.setTitle(null);
                    callMsg.setPhoneState(LSPhoneCallState.Offhook);
                    pushPhoneStateMessage(mac, callMsg);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleAncsMessage(AncsMessage phoneMsg) {
        try {
            if (phoneMsg == null) {
                return;
            }
            List<LSDeviceInfo> lsDevices = IProtoManager.getInstance().checkMultiProtocolDevices(LSSyncController.getInstance().getDeviceMap());
            if (lsDevices == null || lsDevices.size() <= 0) {
                return;
            }
            for (LSDeviceInfo lsDevice : lsDevices) {
                String targetMacAddress = lsDevice.getMacAddress();
                // Unlike call events, notifications go only to devices reporting ConnectSuccess;
                // other devices are logged and skipped.
                if (LSDeviceController.getInstance().checkConnectState(targetMacAddress) == LSConnectState.ConnectSuccess) {
                    IPushMessage pushObj = new IPushMessage(IBMessageCategory.Write);
                    // Each device gets its own copy, which keeps its address, client and timeouts.
                    pushObj.setAncsMsg(new AncsMessage(phoneMsg));
                    pushObj.setDeviceMac(targetMacAddress);
                    pushObj.setCmd(3);
                    IBGattClient gattClient = LSDeviceController.getInstance().getGattClient(targetMacAddress);
                    sendPushMessage(gattClient, targetMacAddress, pushObj, null);
                } else {
                    String sourceData = "failed to send message notify to pedometer,not connected...";
                    printLogMessage(getAdvancedLogInfo(targetMacAddress, sourceData,ActionEvent.Warning_Message,null,false));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private class PushCentreHadler extends Handler {

        public PushCentreHadler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg == null) {
                return;
            }
            if (msg.arg1 == MSG_MESSAGE_TIME_OUT) { //消息超时处理
                if (msg.obj != null && msg.obj instanceof AncsMessage) {
                    AncsMessage newMsg = (AncsMessage) msg.obj;
                    // The resend count is stored on the ANCS message, so it carries over between
                    // attempts because the same object is armed again.
                    if (newMsg.getResendCount() >= RESEND_MAX_COUNT) {
                        String mac = newMsg.getDeviceMac();
                        String cmdStr = Integer.toHexString(3);
                        String logStr = "failed to send msg,timeout="+newMsg.toString();
                        printLogMessage(getGeneralLogInfo(mac,logStr,ActionEvent.Warning_Message,null,true));
                        // The failure key is rebuilt from command 3 and the address, so a listener
                        // is called only if its request's message key was built the same way.
                        String msgKey = CommonlyUtils.formatMsgKey(3, mac);
                        // A timeout is reported to the listener as a failure with the ScanTimeout
                        // code.
                        callbackPushResults(mac, msgKey, LSErrorCode.ScanTimeout.getCode(), false);
                    } else {
                        int resendCount = newMsg.getResendCount() + 1;
                        newMsg.setResendCount(resendCount);
                        LSPushController.this.sendMessage(newMsg);
                    }
                }
            } else if (msg.arg1 == MSG_INCOMING_CALL_TIME_OUT) { //来电超时处理
                if (msg.obj != null && msg.obj instanceof AncsMessage) {
                    AncsMessage newMsg = (AncsMessage) msg.obj;
                    String mac = newMsg.getDeviceMac();
                    String logStr = "failed to send call msg,timeout="+newMsg.toString();
                    printLogMessage(getGeneralLogInfo(mac,logStr,ActionEvent.Warning_Message,null,true));
                    String msgKey = CommonlyUtils.formatMsgKey(2, mac);
                    // A call timeout reports failure at once, without a resend.
                    callbackPushResults(mac, msgKey, LSErrorCode.ScanTimeout.getCode(), false);
                    return;
                }
            } else if (msg.arg1 == MSG_PHONE_STATE_CHANGE) {//通话监听消息
                try {
                    if (msg.obj!= null) {
                        // arg2 carries the call state and obj the incoming number, which may be
                        // null.
                        handlePhoneStateChangeMessage(msg.arg2, (String) msg.obj);
                    } else {
                        handlePhoneStateChangeMessage(msg.arg2, null);
                    }
                } catch (Exception e) {
                    String error = "faield to parsing phone state message,has exception >> {"+e.toString()+"}";
                    printLogMessage(getAdvancedLogInfo(null, error, ActionEvent.Warning_Message,null,false));
                    e.printStackTrace();
                }
            } else if (msg.arg1 == MSG_ANCS_RECEIVE) {//消息监听
                if (msg.obj instanceof AncsMessage) {
                    handleAncsMessage((AncsMessage) msg.obj);
                }
            }
        }
    }

    /**
     * 停止服务
     */
    @SuppressLint("NewApi")
    public void destoryInstance() {
        try {
            // Clearing isInit lets initControler rebuild everything later.
            isInit = false;
            if (mPushCentreThread != null) { //结束线程
                // quitSafely still delivers messages that are already due but drops delayed ones,
                // so pending timeouts and the state reset never fire after this.
                mPushCentreThread.quitSafely();
                mPushCentreThread = null;
            }
            if (mAppContext != null) {
                IBPhoneStateReceiver.unRegisterReceiver(mAppContext);
                unregisterMessageRemindReceiver();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getDefaultPhoneNumber(){
        return mDefaultPhoneNumber;
    }

    public void setDefaultPhoneNumber(String number){
        // An empty or null value is ignored, and the previous prompt is kept.
        if (TextUtils.isEmpty(number)){
            return;
        }
        mDefaultPhoneNumber = number;
    }


    private Runnable resetPhoneStateRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs on the push thread 60000 ms after a ringing report with no later state change.
            // Setting the state to idle lets the next ringing report be pushed again.
            printLogMessage(getSupperLogInfo(null, "reset phone state:" + currentPhoneState, ActionEvent.Warning_Message,null,true));
            currentPhoneState = 0; //空闲
        }
    };
}
