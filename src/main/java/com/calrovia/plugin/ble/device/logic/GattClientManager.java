package com.calrovia.plugin.ble.device.logic;

import android.content.Context;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.calrovia.plugin.ble.data.LSConnectState;
import com.calrovia.plugin.ble.data.LSDeviceInfo;
import com.calrovia.plugin.ble.link.event.BaseLinkManager;
import com.calrovia.plugin.ble.link.event.LogType;
import com.calrovia.plugin.ble.link.gatt.CharacteristicListener;
import com.calrovia.plugin.ble.link.gatt.ConnectState;
import com.calrovia.plugin.ble.link.gatt.ConnectionMode;
import com.calrovia.plugin.ble.link.gatt.GattConnectionWorker;
import com.calrovia.plugin.ble.utils.UuidUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

public final class GattClientManager extends BaseLinkManager {
  public static int RECONNECT_COUNT = 3;
  
  public static boolean DISABLE_RECONNECT = false;
  
  public static boolean LOG_ALL_UPGRADE_FILE_DATA_PERMISSION = false;
  
  private Context context;
  
  private ConcurrentSkipListMap<String, GattConnectionWorker> clientMap;
  
  private HandlerThread syncThread;
  
  private static GattClientManager instance;
  
  public HandlerThread getSyncThread() {
    return this.syncThread;
  }
  
  public ConcurrentSkipListMap<String, GattConnectionWorker> getClientMap() {
    return this.clientMap;
  }
  
  public static synchronized GattClientManager getInstance() {
    if (instance == null)
      return instance = new GattClientManager(); 
    return instance;
  }
  
  /**
   * Must run before getSyncThread is used; PairingManager's constructor takes this thread's
   * looper.
   */
  public void init(Context paramContext) {
    this.context = paramContext;
    this.clientMap = new ConcurrentSkipListMap<String, GattConnectionWorker>();
    this.syncThread = new HandlerThread("DataSyncHandler");
    this.syncThread.start();
  }
  
  public GattConnectionWorker getClient(String paramString) {
    paramString = UuidUtils.formatMacAddress(paramString);
    if (paramString == null)
      return null; 
    if (this.clientMap == null || this.clientMap.size() == 0)
      return null; 
    // Map keys have no colons and are upper case, so "aa:bb:cc:dd:ee:ff" is looked up as
    // "AABBCCDDEEFF".
    paramString = paramString.replace(":", "").toUpperCase();
    return this.clientMap.get(paramString);
  }
  
  public void disconnectAllExceptPairing() {
    try {
      if (this.clientMap != null && !this.clientMap.isEmpty()) {
        ConcurrentSkipListMap<String, Object> concurrentSkipListMap = new ConcurrentSkipListMap<String, Object>();
        for (Map.Entry<String, GattConnectionWorker> entry : this.clientMap.entrySet()) {
          GattConnectionWorker gattConnectionWorker = entry.getValue();
          if (gattConnectionWorker != null) {
            String str = gattConnectionWorker.getMacAddress();
            // Pair-mode workers are kept and left connected; every other worker is disconnected
            // and dropped.
            if (gattConnectionWorker.getConnectMode() == ConnectionMode.Pair) {
              printLogMessage(getGeneralLogInfo(str, "#Gatt.Client=" + gattConnectionWorker + "; Mode=Pair", LogType.Warning_Message, null, true));
              concurrentSkipListMap.put(entry.getKey(), entry.getValue());
              continue;
            } 
            printLogMessage(getGeneralLogInfo(str, "remove all gatt client,item=" + gattConnectionWorker + "; mode=" + gattConnectionWorker.getConnectMode(), LogType.Warning_Message, null, true));
            gattConnectionWorker.disconnect();
          } 
        } 
        // The old map is emptied and then replaced by a map holding only Pair-mode workers, so
        // anyone still holding the map from getClientMap sees it empty rather than keeping the
        // pairing clients.
        this.clientMap.clear();
        this.clientMap = (ConcurrentSkipListMap)concurrentSkipListMap;
      } 
      return;
    } catch (Exception exception) {
      exception.printStackTrace();
      return;
    } 
  }
  
  /**
   * Clears the map without disconnecting any worker, unlike removeClient and
   * disconnectAllExceptPairing.
   */
  public void clearAllClients() {
    try {
      if (this.clientMap != null) {
        printLogMessage(getGeneralLogInfo(null, "clear gatt client,count=" + this.clientMap.size() + "{" + this.clientMap.keySet() + "}", LogType.Warning_Message, null, true));
        this.clientMap.clear();
      } 
      return;
    } catch (Exception exception) {
      exception.printStackTrace();
      return;
    } 
  }
  
  public boolean hasClient(String paramString) {
    if (this.clientMap == null || this.clientMap.size() == 0 || TextUtils.isEmpty(paramString))
      return false; 
    // Only the case is normalised here, so a key containing colons will not match a stored
    // colon-free key.
    paramString = paramString.toUpperCase();
    return this.clientMap.containsKey(paramString);
  }
  
  /**
   * Returns -1 for an empty map or empty key, 0 when no client matched, and 1 when one was removed
   * and disconnected.
   */
  public int removeClient(String paramString) {
    if (this.clientMap == null || this.clientMap.isEmpty())
      return -1; 
    if (TextUtils.isEmpty(paramString))
      return -1; 
    paramString = UuidUtils.formatMacAddress(paramString).replace(":", "").toUpperCase();
    GattConnectionWorker gattConnectionWorker = this.clientMap.remove(paramString);
    if (gattConnectionWorker != null) {
      printLogMessage(getGeneralLogInfo(null, "#RemoveClient.Key=" + paramString, LogType.Warning_Message, null, true));
      gattConnectionWorker.disconnect();
      return 1;
    } 
    return 0;
  }
  
  public GattConnectionWorker createClient(LSDeviceInfo paramLSDeviceInfo, ConnectionMode paramConnectionMode, CharacteristicListener paramCharacteristicListener, GattConnectionWorker paramGattConnectionWorker) {
    if (paramLSDeviceInfo == null)
      return null; 
    if (TextUtils.isEmpty(paramLSDeviceInfo.getBroadcastID())) {
      printLogMessage(getPrintLogInfo("failed to create connection with device=" + paramLSDeviceInfo.getBroadcastID(), 1));
      return null;
    } 
    // A second worker for the same broadcast ID is refused, so one device never has two live
    // connections here.
    if (hasClient(paramLSDeviceInfo.getBroadcastID())) {
      String str = "no permission to connect again\uff0cforDevice=" + paramLSDeviceInfo.getBroadcastID() + ";protocol=" + paramLSDeviceInfo.getProtocolType();
      printLogMessage(getGeneralLogInfo(paramLSDeviceInfo.getMacAddress(), str, LogType.Warning_Message, null, true));
      return null;
    } 
    GattConnectionWorker gattConnectionWorker = new GattConnectionWorker(this.context, paramLSDeviceInfo, paramConnectionMode);
    // A constructor never returns null, so this branch cannot run as written.
    if (gattConnectionWorker == null) {
      String str = "failed to create gatt client,unregistered=" + paramLSDeviceInfo.getBroadcastID() + "(" + paramLSDeviceInfo.getProtocolType() + "), connectMode=" + paramConnectionMode;
      printLogMessage(getGeneralLogInfo(paramLSDeviceInfo.getMacAddress(), str, LogType.Warning_Message, null, true));
      return null;
    } 
    // An OTA setting on the previous worker is handed over to the new one only if it was not yet
    // cancelled; it is marked cancelled first, so a later createClient with the same old worker
    // will not take it over again.
    if (paramGattConnectionWorker != null && paramGattConnectionWorker.getDeviceSetting() != null) {
      String str = "#OtaClient=" + paramGattConnectionWorker.getPushListener() + "; Setting=" + paramGattConnectionWorker.getDeviceSetting() + "; otaMac=" + paramLSDeviceInfo.getMacAddress();
      printLogMessage(getGeneralLogInfo(paramLSDeviceInfo.getMacAddress(), str, LogType.Warning_Message, null, true));
      if (!paramGattConnectionWorker.getDeviceSetting().isCancel()) {
        paramGattConnectionWorker.getDeviceSetting().setCancel(true);
        paramGattConnectionWorker.getDeviceSetting().setDeviceMac(paramGattConnectionWorker.getMacAddress());
        gattConnectionWorker.setPushListener(paramGattConnectionWorker.getPushListener());
        gattConnectionWorker.setDeviceSetting(paramGattConnectionWorker.getDeviceSetting());
        gattConnectionWorker.setUpgradeState(paramGattConnectionWorker.getUpgradeState());
        gattConnectionWorker.setTag(paramGattConnectionWorker.getMacAddress());
      } 
    } 
    // Keys are stored as the upper-cased broadcast ID, while getClient and removeClient look up by
    // the formatted MAC with colons stripped, so both lookups only hit when the broadcast ID
    // equals that colon-free MAC form.
    this.clientMap.put(paramLSDeviceInfo.getBroadcastID().toUpperCase(), gattConnectionWorker);
    gattConnectionWorker.connect(paramCharacteristicListener);
    return gattConnectionWorker;
  }
  
  public LSConnectState getConnectState(String paramString) {
    GattConnectionWorker gattConnectionWorker = getClient(paramString);
    // Pairing connections always report Unknown, so callers cannot see the state of a device that
    // is only pairing.
    if (gattConnectionWorker == null || gattConnectionWorker.getConnectMode() == ConnectionMode.Pair)
      return LSConnectState.Unknown; 
    ConnectState connectState = gattConnectionWorker.getConnectState();
    return (connectState != null) ? LSConnectState.getConnectionStatus(connectState.getValue()) : LSConnectState.Unknown;
  }
}
