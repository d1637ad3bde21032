/*
 * Singleton that pushes messages to devices through their GattConnectionWorker and routes each
 * outcome back to the OnSettingListener registered under the push's msgKey. init must run first,
 * because it creates the listener map and the PushHandler thread; before init, register does
 * nothing and lookups return null. Phone-state and ANCS events arrive through PhoneCallListener
 * and NotificationBridge as handler messages, and handleCallState and broadcastNotification then
 * fan one event out to every pushable device via sendPush. Notification and incoming-call pushes
 * arm a 6 s delayed handler message keyed by the AncsMessage, and an AncsMessage response cancels
 * it.
 */
package com.calrovia.plugin.ble.device.logic;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.telephony.PhoneStateListener;

import com.calrovia.plugin.ble.OnSettingListener;
import com.calrovia.plugin.ble.data.LSAppCategory;
import com.calrovia.plugin.ble.data.LSConnectState;
import com.calrovia.plugin.ble.data.LSDeviceInfo;
import com.calrovia.plugin.ble.data.LSErrorCode;
import com.calrovia.plugin.ble.data.LSPhoneCallState;
import com.calrovia.plugin.ble.data.tracker.ATBatteryInfo;
import com.calrovia.plugin.ble.data.tracker.ATDeviceData;
import com.calrovia.plugin.ble.data.tracker.ATImageInfo;
import com.calrovia.plugin.ble.data.tracker.ATTextMessage;
import com.calrovia.plugin.ble.device.ancs.AncsManager;
import com.calrovia.plugin.ble.device.ancs.AncsMessage;
import com.calrovia.plugin.ble.device.ancs.NotificationListener;
import com.calrovia.plugin.ble.device.logic.push.DeviceContext;
import com.calrovia.plugin.ble.device.proto.OtaFileManager;
import com.calrovia.plugin.ble.link.OperationType;
import com.calrovia.plugin.ble.link.PhoneCallHandler;
import com.calrovia.plugin.ble.link.event.BaseLinkManager;
import com.calrovia.plugin.ble.link.event.LogManager;
import com.calrovia.plugin.ble.link.event.LogType;
import com.calrovia.plugin.ble.link.event.Logger;
import com.calrovia.plugin.ble.link.gatt.GattConnectionWorker;
import com.calrovia.plugin.ble.link.gatt.SettingPushCallback;
import com.calrovia.plugin.ble.utils.ContactUtils;
import com.calrovia.plugin.ble.utils.UuidUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

@SuppressLint("DefaultLocale")
public class PushManager
  extends BaseLinkManager
  implements SettingPushCallback
{
  /**
   * The arg1 tags 6, 7 and 8 and the 6000 ms timeout are read from these fields; replyWhat and
   * pushWhat are not read, and the message timeout passes the literal arg1 1 directly.
   */
  final int replyWhat = 1;
  final int incomingCallWhat = 8;
  final int phoneStateWhat = 6;
  final int ancsWhat = 7;
  final long timeoutMillis = 6000L;
  final int pushWhat = 1;
  private static PushManager instance;
  private Context context;
  /**
   * Last call state acted on by handleCallState, which is 1 while ringing and 0 or 2 after;
   * CallStateResetTask forces it back to 0.
   */
  int callState;
  /**
   * Runs on handlerThread once init has created it; it is null until then, which the schedule and
   * cancel helpers check for.
   */
  Handler handler;
  /**
   * Listeners are keyed by msgKey. A ConcurrentSkipListMap accepts no null keys or values, which
   * is why putListener and the lookups skip null keys and null listeners.
   */
  private Map<String, OnSettingListener> listeners;
  private Map<String, Integer> pendingCounts;
  private boolean initialized;
  private HandlerThread handlerThread;
  private String unknownCaller = "未知";
  
  /**
   * These listeners and the reset task post onto handler, and they only become active through
   * register, which does nothing until init has set the context and handler.
   */
  private PhoneStateListener phoneStateListener = new PhoneCallListener(this);
  
  private NotificationListener ancsListener = new NotificationBridge(this);
  Runnable resetCallStateTask = new CallStateResetTask(this);
  
  @Override
  public void onSettingPushResults(String macAddress, String msgKey, boolean isSuccess, LSErrorCode errorCode)
  {
    // Final outcome of a push: notifyPushResult removes the listener, so each msgKey gets one
    // onSuccess or onFailure.
    notifyPushResult(macAddress, msgKey, errorCode.getCode(), isSuccess);
  }
  
  @Override
  public void onSettingPushResponse(String macAddress, String msgKey, Object obj)
  {
    if (obj == null) {
      return;
    }
    // An AncsMessage reply cancels the pending timeout. removeMessages matches on what and on the
    // object's identity and ignores arg1, so it removes both the arg1 1 and the arg1 8 timeouts
    // armed for this exact message.
    if ((obj instanceof AncsMessage))
    {
      AncsMessage message = (AncsMessage)obj;
      cancelTimeout(message.getWhat(), message);
    }
    else if ((obj instanceof ATDeviceData))
    {
      ATDeviceData deviceData = (ATDeviceData)obj;
      // Device data is not routed to any listener; it is only logged.
      printLogMessage(getGeneralLogInfo(macAddress, "failed to callback device data,undefined." + deviceData, LogType.Warning_Message, null, true));
    }
    else if ((obj instanceof ATBatteryInfo) || (obj instanceof ATImageInfo))
    {
      // Battery and image info are one-shot replies, so their listener is removed; string replies
      // leave the listener registered.
      OnSettingListener listener = removeListener(msgKey);
      if (listener != null) {
        listener.onDataUpdate(obj);
      }
    }
    else if ((obj instanceof String))
    {
      String value = (String)obj;
      OnSettingListener listener = getListener(msgKey);
      if (listener != null) {
        listener.onDataUpdate(obj);
      }
    }
    else
    {
      printLogMessage(getGeneralLogInfo(macAddress, "undefined setting push response." + obj.toString(), LogType.Warning_Message, null, true));
    }
  }
  
  @Override
  public void onFilePushProgressChanged(String macAddress, String msgKey, int process)
  {
    // Progress and state updates keep the listener registered, and only the final result in
    // notifyPushResult removes it. An update for an unknown or already finished msgKey is just
    // logged.
    OnSettingListener listener = getListener(msgKey);
    if (listener != null) {
      listener.onProgressUpdate(macAddress, process);
    } else {
      printLogMessage(getGeneralLogInfo(macAddress, "failed to callback onUpgradeProgress,no listener=" + msgKey + "; value=" + process, LogType.Warning_Message, null, true));
    }
  }
  
  @Override
  public void onFilePushStateChanged(String macAddress, String msgKey, int state, int reason)
  {
    OnSettingListener listener = getListener(msgKey);
    if (listener != null) {
      listener.onStateChanged(macAddress, state, reason);
    } else {
      printLogMessage(getGeneralLogInfo(macAddress, "failed to callback statChanged,no listener=" + msgKey + "; status=" + state, LogType.Warning_Message, null, true));
    }
  }
  
  /**
   * Only getInstance creates instances, and initialized stays false until init is called.
   */
  private PushManager()
  {
    this.initialized = false;
  }
  
  public static synchronized PushManager getInstance()
  {
    // Lazily creates the single instance; the caller still has to call init before pushing.
    if (instance == null) {
      instance = new PushManager();
    }
    return instance;
  }
  
  @SuppressLint({"NewApi"})
  public void init(Context context)
  {
    // A second init, even with another Context, is ignored and keeps the first context, thread and
    // handler.
    if (this.initialized) {
      return;
    }
    this.initialized = true;
    this.context = context;
    
    this.listeners = new ConcurrentSkipListMap();
    this.pendingCounts = new HashMap();
    this.handlerThread = new HandlerThread("PushHandler");
    this.handlerThread.start();
    // The thread must be started before getLooper, which returns null for a thread that is not
    // running; the handler's messages are then processed on this thread.
    this.handler = new PushHandler(this, this.handlerThread.getLooper());
    // 10 is Thread.MAX_PRIORITY.
    this.handlerThread.setPriority(10);
    
    this.callState = 0;
  }
  
  public void sendPush(GattConnectionWorker link, String macAddress, DeviceContext deviceContext, OnSettingListener listener)
  {
    // A null link or context fails at once with ParameterError and registers nothing; a null
    // listener is simply not notified.
    if ((link == null) || (deviceContext == null))
    {
      if (listener != null) {
        listener.onFailure(LSErrorCode.ParameterError.getCode());
      }
      printLogMessage(getSupperLogInfo(macAddress, "failed to send push msg,parameter error.", LogType.Warning_Message, null, false));
      
      return;
    }
    // The listener is registered before sending, replacing any listener already under the same
    // key, so a result delivered during the send call still finds it.
    putListener(deviceContext.getMsgKey(), listener);
    if (deviceContext.getAncsMessage() != null)
    {
      // The mac and worker are stored on the message so that sendNotification can reach the link
      // from the message alone.
      deviceContext.getAncsMessage().setDeviceMac(macAddress);
      deviceContext.getAncsMessage().setWorker(link);
      // Command 3 goes through sendNotification, which arms the arg1 1 timeout and sends its own
      // new DeviceContext. Command 2 arms the arg1 8 timeout and sends the caller's context. Any
      // other command, or a context with no AncsMessage, is sent with no timeout.
      if (3 == deviceContext.getCmd()) {
        sendNotification(deviceContext.getAncsMessage());
      } else if (2 == deviceContext.getCmd()) {
        scheduleIncomingCallTimeout(deviceContext.getAncsMessage());
        link.sendPushMessage(deviceContext, this);
      } else {
        link.sendPushMessage(deviceContext, this);
      }
    }
    else
    {
      link.sendPushMessage(deviceContext, this);
    }
  }
  
  public void cancelPendingMessages(String msgKey)
  {
    // Removes queued messages and callbacks whose token is this msgKey object, matched by
    // identity; a null msgKey clears everything on the handler, including a pending call-state
    // reset.
    this.handler.removeCallbacksAndMessages(msgKey);
  }
  
  public void register()
  {
    // Before init the context is null, so nothing is registered.
    if (this.context == null) {
      return;
    }
    PhoneCallHandler.setListener(this.context, this.phoneStateListener);
    AncsManager.getInstance().register(this.context, this.ancsListener);
  }
  
  public void unregister()
  {
    if (this.context == null) {
      return;
    }
    PhoneCallHandler.setListener(this.context, null);
    AncsManager.getInstance().unregister(this.context);
  }
  
  public int getCallState()
  {
    return this.callState;
  }
  
  private OnSettingListener getListener(String msgKey)
  {
    // Returns null for a null key, before init, or when nothing is registered under the key; the
    // listener stays in the map.
    if ((msgKey != null) && (this.listeners != null) && (this.listeners.containsKey(msgKey))) {
      return (OnSettingListener)this.listeners.get(msgKey);
    }
    return null;
  }
  
  private void putListener(String msgKey, OnSettingListener listener)
  {
    if (listener == null) {
      return;
    }
    if ((msgKey != null) && (this.listeners != null))
    {
      // Replacing an existing key keeps one listener per msgKey, and the older listener is dropped
      // without any callback.
      if (this.listeners.containsKey(msgKey)) {
        this.listeners.remove(msgKey);
      }
      this.listeners.put(msgKey, listener);
    }
  }
  
  public OnSettingListener removeListener(String msgKey)
  {
    if ((msgKey == null) || (this.listeners == null)) {
      return null;
    }
    if (this.listeners.containsKey(msgKey)) {
      return (OnSettingListener)this.listeners.remove(msgKey);
    }
    return null;
  }
  
  void sendNotification(AncsMessage message)
  {
    try
    {
      if (message == null) {
        return;
      }
      // The timeout is armed before the write, so a reply that comes back during sendPushMessage
      // already has a message to cancel. Any exception is printed and swallowed; if it comes from
      // the send, the armed timeout stays queued.
      scheduleTimeout(message.getWhat(), message);
      
      // The fresh DeviceContext carries only the mac, command 3 and the message.
      DeviceContext deviceContext = new DeviceContext(OperationType.Write);
      deviceContext.setDeviceMac(message.getDeviceMac());
      deviceContext.setCmd(3);
      deviceContext.setAncsMessage(message);
      
      message.getWorker().sendPushMessage(deviceContext, this);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  private void scheduleIncomingCallTimeout(AncsMessage message)
  {
    try
    {
      if ((this.handler == null) || (message == null)) {
        return;
      }
      // what is the message's own what, arg1 8 marks an incoming-call timeout, and obj is the
      // message itself; it fires after timeoutMillis (6000 ms) unless cancelTimeout removes it
      // first.
      Message msg = this.handler.obtainMessage(message.getWhat(), this.incomingCallWhat, 0, message);
      this.handler.sendMessageDelayed(msg, this.timeoutMillis);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      printLogMessage(getGeneralLogInfo(null, "failed to init timeout of incoming call message," + e.toString(), LogType.Warning_Message, null, true));
    }
  }
  
  private void scheduleTimeout(int what, AncsMessage message)
  {
    try
    {
      if (this.handler == null) {
        return;
      }
      // Same layout as the incoming-call timeout, but tagged with arg1 1.
      Message msg = this.handler.obtainMessage(what, 1, 0, message);
      this.handler.sendMessageDelayed(msg, this.timeoutMillis);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      printLogMessage(getGeneralLogInfo(null, "failed to init timeout of message," + e.toString(), LogType.Warning_Message, null, true));
    }
  }
  
  private void cancelTimeout(int what, AncsMessage message)
  {
    try
    {
      if (this.handler == null) {
        return;
      }
      this.handler.removeMessages(what, message);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      printLogMessage(getGeneralLogInfo(null, "failed to remove timeout of message," + e.toString(), LogType.Warning_Message, null, true));
    }
  }
  
  void notifyPushResult(String macAddress, String msgKey, int code, boolean isSuccess)
  {
    // Removing the listener makes the result one-shot: a second result for the same msgKey finds
    // nothing and is only logged, together with the keys still waiting.
    OnSettingListener listener = removeListener(msgKey);
    if (listener != null)
    {
      printLogMessage(getGeneralLogInfo(macAddress, "onPushSettingResp=" + isSuccess + "[" + code + "]" + ", msgKey=" + msgKey, LogType.Callback_Msg, null, true));
      if (isSuccess) {
        listener.onSuccess(macAddress);
      } else {
        listener.onFailure(code);
      }
    }
    else
    {
      // Stays "null" before init, when there is no map.
      String keyset = "null";
      if ((this.listeners != null) && (this.listeners.keySet() != null)) {
        keyset = this.listeners.keySet().toString();
      }
      printLogMessage(getSupperLogInfo(macAddress, "failed to callback push results=" + msgKey + ", no listener=" + keyset + ", code=" + code, LogType.Callback_Msg, null, false));
    }
  }
  
  private void sendCallMessage(String mac, ATTextMessage textMessage)
  {
    // Returns without sending when the mac cannot be formatted as a MAC address, or there is no message.
    if ((UuidUtils.formatMacAddress(mac) == null) || (textMessage == null)) {
      return;
    }
    String title = textMessage.getTitle();
    String content = textMessage.getContent();
    int category = textMessage.getMsgCategory().getValue();
    AncsMessage message = new AncsMessage(title, content, category);
    message.setPhoneState(textMessage.getPhoneState().getValue());
    
    DeviceContext deviceContext = new DeviceContext(OperationType.Write);
    deviceContext.setAncsMessage(message);
    // Command 2 makes sendPush arm the incoming-call timeout before sending.
    deviceContext.setCmd(2);
    
    GattClientManager clientManager = GattClientManager.getInstance();
    // If getClient gives null for this mac, sendPush only logs a parameter error, because there is
    // no listener to notify.
    GattConnectionWorker linkContext = clientManager.getClient(mac);
    sendPush(linkContext, mac, deviceContext, null);
  }
  
  void handleCallState(int state, String phoneNumber)
  {
    try
    {
      // With no pushable devices the event is dropped before callState changes, so a later repeat
      // of the same state is not treated as a duplicate.
      List<LSDeviceInfo> list = OtaFileManager.getInstance().getPushableDevices(LSSyncController.getInstance().getDeviceMap());
      if ((list == null) || (list.size() <= 0)) {
        return;
      }
    
      LSDeviceInfo deviceInfo;
      String log;
      String logMsg;
      // Duplicates are filtered by callState. For example, a ring (1) sets callState to 1 and
      // pushes, and another 1 is ignored; then 2 pushes Offhook and sets 2, and a following 0 is
      // ignored because 0 and 2 count as one group. The 60 s reset sets callState to 0, so a later
      // 1 is pushed again.
      if (1 == state)
      {
        if (1 == this.callState)
        {
          Logger.log(this, "Wraning,repeat receive call state change with number:" + phoneNumber + "; status:" + state, 3);
          return;
        }
        this.callState = state;
        
        // shown as the caller when the number cannot be resolved to a contact
        String caller = getUnknownCaller();
        // The caller shown is the contact name, else the raw number, else the unknown-caller text
        // when no number is given.
        if ((phoneNumber != null) && (phoneNumber.length() > 0))
        {
          caller = ContactUtils.getContactName(this.context, phoneNumber);
          if ((caller == null) || (caller.length() == 0)) {
            caller = phoneNumber;
          }
        }
        // Every pushable device is sent the ring whatever its connect state, which is only logged,
        // and the Ring log entry is emitted once per device.
        for (Iterator iterator = list.iterator(); iterator.hasNext();)
        {
          deviceInfo = (LSDeviceInfo)iterator.next();
          log = "check device connect state >>" + GattClientManager.getInstance().getConnectState(deviceInfo.getMacAddress());
          LogManager.getInstance().sendMessage(deviceInfo.getMacAddress(), LogType.Warning_Message, true, log, null);
          
          logMsg = caller + "(" + phoneNumber + ")";
          LogManager.getInstance().sendMessage(null, LogType.Call_State_Changed, true, logMsg, "Ring");
          ATTextMessage textMessage = new ATTextMessage(LSAppCategory.IncomingCall);
          textMessage.setTitle(caller);
          textMessage.setPhoneState(LSPhoneCallState.Ringing);
          
          sendCallMessage(deviceInfo.getMacAddress(), textMessage);
        }
      }
      else if ((2 == state) || (0 == state))
      {
        if ((2 == this.callState) || (0 == this.callState))
        {
          Logger.log(this, "Wraning,repeat receive call state change with number:" + phoneNumber + "; status:" + state, 3);
          return;
        }
        this.callState = state;
        LogManager.getInstance().sendMessage(null, LogType.Call_State_Changed, true, phoneNumber, "Idle");
        for (Iterator iterator = list.iterator(); iterator.hasNext();)
        {
          deviceInfo = (LSDeviceInfo)iterator.next();
          log = "check device connect state >>" + GattClientManager.getInstance().getConnectState(deviceInfo.getMacAddress());
          LogManager.getInstance().sendMessage(deviceInfo.getMacAddress(), LogType.Warning_Message, true, log, null);
          
          // Both 0 and 2 are pushed as Offhook with no title.
          ATTextMessage textMessage = new ATTextMessage(LSAppCategory.IncomingCall);
          textMessage.setTitle(null);
          textMessage.setPhoneState(LSPhoneCallState.Offhook);
          
          sendCallMessage(deviceInfo.getMacAddress(), textMessage);
        }
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  void broadcastNotification(AncsMessage message)
  {
    try
    {
      if (message == null) {
        return;
      }
      List<LSDeviceInfo> list = OtaFileManager.getInstance().getPushableDevices(LSSyncController.getInstance().getDeviceMap());
      if ((list == null) || (list.size() <= 0)) {
        return;
      }
      for (LSDeviceInfo deviceInfo : list)
      {
        String macAddress = deviceInfo.getMacAddress();
        // Unlike call pushes, devices that are not in ConnectSuccess are skipped with a log entry.
        if (GattClientManager.getInstance().getConnectState(macAddress) != LSConnectState.ConnectSuccess)
        {
          printLogMessage(getAdvancedLogInfo(macAddress, "failed to send message notify to pedometer,not connected...", LogType.Warning_Message, null, false));
        }
        else
        {
          DeviceContext deviceContext = new DeviceContext(OperationType.Write);
          // Each device gets its own copy, which keeps its address, link and timeouts.
          deviceContext.setAncsMessage(new AncsMessage(message));
          deviceContext.setDeviceMac(macAddress);
          // Command 3 routes each copy through sendNotification; because removeMessages matches by
          // identity, each device's timeout is cancelled only through its own copy.
          deviceContext.setCmd(3);
          GattConnectionWorker linkContext = GattClientManager.getInstance().getClient(macAddress);
          sendPush(linkContext, macAddress, deviceContext, null);
        }
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  public String getUnknownCaller()
  {
    return this.unknownCaller;
  }
}
