/*
 * Keeps one process-wide registry of GATT connection workers keyed by an uppercase device id, and
 * starts the background thread that pairing code uses for message handling. init must run once
 * before the registry is used: until then the map and thread are null, the lookups return null,
 * false or -1, and createClient writes straight into the map. createClient is the single place
 * that adds workers. getClient, removeClient and getConnectState reduce a MAC address to uppercase
 * hex without colons before looking it up. Removal either disconnects each dropped worker or, in
 * clearAllClients, only forgets them.
 */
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
  
  /**
   * Stored by init and passed to every new GattConnectionWorker.
   */
  private Context context;
  
  /**
   * Keyed by the uppercased broadcast id in createClient, so a MAC lookup only finds a worker
   * whose broadcast id equals the colon-free MAC, e.g. "aa:bb:cc:dd:ee:ff" is looked up as
   * "AABBCCDDEEFF".
   */
  private ConcurrentSkipListMap<String, GattConnectionWorker> clientMap;
  
  /**
   * PairingManager builds its Handler on this thread's looper, so the thread must be started by
   * init before PairingManager.getInstance is first called.
   */
  private HandlerThread syncThread;
  
  private static GattClientManager instance;
  
  public HandlerThread getSyncThread() {
    return this.syncThread;
  }
  
  public ConcurrentSkipListMap<String, GattConnectionWorker> getClientMap() {
    return this.clientMap;
  }
  
  /**
   * Synchronized, so concurrent first calls still create only one instance.
   */
  public static synchronized GattClientManager getInstance() {
    if (instance == null)
      return instance = new GattClientManager(); 
    return instance;
  }
  
  public void init(Context context) {
    this.context = context;
    this.clientMap = new ConcurrentSkipListMap<String, GattConnectionWorker>();
    // The thread is started right away, so getSyncThread().getLooper() can be used as soon as init
    // returns.
    this.syncThread = new HandlerThread("DataSyncHandler");
    this.syncThread.start();
  }
  
  public GattConnectionWorker getClient(String mac) {
    // formatMacAddress runs first, and a null result ends the lookup before the empty-map check.
    mac = UuidUtils.formatMacAddress(mac);
    if (mac == null)
      return null; 
    if (this.clientMap == null || this.clientMap.size() == 0)
      return null; 
    mac = mac.replace(":", "").toUpperCase();
    return this.clientMap.get(mac);
  }
  
  /**
   * Only workers in Pair mode survive; every other worker is disconnected. Exceptions are printed
   * and swallowed, so a failure part-way leaves the original map in place.
   */
  public void disconnectAllExceptPairing() {
    try {
      if (this.clientMap != null && !this.clientMap.isEmpty()) {
        // Survivors are collected into a fresh map that replaces the field at the end, rather than
        // removing entries while iterating.
        ConcurrentSkipListMap<String, GattConnectionWorker> concurrentSkipListMap = new ConcurrentSkipListMap<String, GattConnectionWorker>();
        for (Map.Entry<String, GattConnectionWorker> entry : this.clientMap.entrySet()) {
          GattConnectionWorker gattConnectionWorker = entry.getValue();
          // Entries with a null worker are neither disconnected nor carried over.
          if (gattConnectionWorker != null) {
            String mac = gattConnectionWorker.getMacAddress();
            if (gattConnectionWorker.getConnectMode() == ConnectionMode.Pair) {
              printLogMessage(getGeneralLogInfo(mac, "#Gatt.Client=" + gattConnectionWorker + "; Mode=Pair", LogType.Warning_Message, null, true));
              concurrentSkipListMap.put(entry.getKey(), entry.getValue());
              continue;
            } 
            printLogMessage(getGeneralLogInfo(mac, "remove all gatt client,item=" + gattConnectionWorker + "; mode=" + gattConnectionWorker.getConnectMode(), LogType.Warning_Message, null, true));
            gattConnectionWorker.disconnect();
          } 
        } 
        this.clientMap.clear();
        this.clientMap = concurrentSkipListMap;
      } 
      return;
    } catch (Exception exception) {
      exception.printStackTrace();
      return;
    } 
  }
  
  /**
   * Empties the registry without calling disconnect on any worker, unlike removeClient and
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
  
  /**
   * Only uppercases the argument and does not strip colons, so it matches the broadcast-id keys
   * written by createClient directly.
   */
  public boolean hasClient(String broadcastId) {
    if (this.clientMap == null || this.clientMap.size() == 0 || TextUtils.isEmpty(broadcastId))
      return false; 
    broadcastId = broadcastId.toUpperCase();
    return this.clientMap.containsKey(broadcastId);
  }
  
  /**
   * Returns -1 when the map is empty or the MAC is empty, 1 when a worker was found, removed and
   * disconnected, and 0 when no worker had that key.
   */
  public int removeClient(String mac) {
    if (this.clientMap == null || this.clientMap.isEmpty())
      return -1; 
    if (TextUtils.isEmpty(mac))
      return -1; 
    mac = UuidUtils.formatMacAddress(mac).replace(":", "").toUpperCase();
    GattConnectionWorker gattConnectionWorker = this.clientMap.remove(mac);
    if (gattConnectionWorker != null) {
      printLogMessage(getGeneralLogInfo(null, "#RemoveClient.Key=" + mac, LogType.Warning_Message, null, true));
      gattConnectionWorker.disconnect();
      return 1;
    } 
    return 0;
  }
  
  /**
   * Returns null when the device info is missing, its broadcast id is empty, or a worker already
   * exists for that id. Otherwise it registers and starts a new worker.
   */
  public GattConnectionWorker createClient(LSDeviceInfo deviceInfo, ConnectionMode connectionMode, CharacteristicListener listener, GattConnectionWorker otaClient) {
    if (deviceInfo == null)
      return null; 
    if (TextUtils.isEmpty(deviceInfo.getBroadcastID())) {
      printLogMessage(getPrintLogInfo("failed to create connection with device=" + deviceInfo.getBroadcastID(), 1));
      return null;
    } 
    if (hasClient(deviceInfo.getBroadcastID())) {
      String msg = "no permission to connect again\uff0cforDevice=" + deviceInfo.getBroadcastID() + ";protocol=" + deviceInfo.getProtocolType();
      printLogMessage(getGeneralLogInfo(deviceInfo.getMacAddress(), msg, LogType.Warning_Message, null, true));
      return null;
    } 
    GattConnectionWorker gattConnectionWorker = new GattConnectionWorker(this.context, deviceInfo, connectionMode);
    if (gattConnectionWorker == null) {
      String msg = "failed to create gatt client,unregistered=" + deviceInfo.getBroadcastID() + "(" + deviceInfo.getProtocolType() + "), connectMode=" + connectionMode;
      printLogMessage(getGeneralLogInfo(deviceInfo.getMacAddress(), msg, LogType.Warning_Message, null, true));
      return null;
    } 
    // OTA hand-over applies only when the previous client's setting is not yet cancelled. That
    // setting is marked cancelled and given the old MAC, and its push listener, setting, upgrade
    // state and old MAC (as tag) move to the new worker.
    if (otaClient != null && otaClient.getDeviceSetting() != null) {
      String msg = "#OtaClient=" + otaClient.getPushListener() + "; Setting=" + otaClient.getDeviceSetting() + "; otaMac=" + deviceInfo.getMacAddress();
      printLogMessage(getGeneralLogInfo(deviceInfo.getMacAddress(), msg, LogType.Warning_Message, null, true));
      if (!otaClient.getDeviceSetting().isCancel()) {
        otaClient.getDeviceSetting().setCancel(true);
        otaClient.getDeviceSetting().setDeviceMac(otaClient.getMacAddress());
        gattConnectionWorker.setPushListener(otaClient.getPushListener());
        gattConnectionWorker.setDeviceSetting(otaClient.getDeviceSetting());
        gattConnectionWorker.setUpgradeState(otaClient.getUpgradeState());
        gattConnectionWorker.setTag(otaClient.getMacAddress());
      } 
    } 
    // The worker is registered before connect is called, so from this point hasClient refuses a
    // second createClient for the same broadcast id.
    this.clientMap.put(deviceInfo.getBroadcastID().toUpperCase(), gattConnectionWorker);
    gattConnectionWorker.connect(listener);
    return gattConnectionWorker;
  }
  
  public LSConnectState getConnectState(String mac) {
    GattConnectionWorker gattConnectionWorker = getClient(mac);
    // Workers in Pair mode always report Unknown here, as does a MAC with no worker or a worker
    // with no state.
    if (gattConnectionWorker == null || gattConnectionWorker.getConnectMode() == ConnectionMode.Pair)
      return LSConnectState.Unknown; 
    ConnectState connectState = gattConnectionWorker.getConnectState();
    return (connectState != null) ? LSConnectState.getConnectionStatus(connectState.getValue()) : LSConnectState.Unknown;
  }
}
