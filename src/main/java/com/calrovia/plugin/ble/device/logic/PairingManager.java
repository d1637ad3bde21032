/*
 * Runs device pairing sessions on top of GattClientManager. startPairing registers the app's
 * listener under the device MAC and creates a Pair-mode worker with this object as its
 * characteristic listener. Data from the worker is posted to a Handler on GattClientManager's sync
 * thread and routed by dispatchMessage to the matching listener. A PairResults message, a
 * characteristic error or a failed start ends the session by removing the listener. Listener keys
 * are the formatted MAC with colons stripped but not uppercased, unlike the client map keys.
 */
package com.calrovia.plugin.ble.device.logic;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Message;

import com.calrovia.plugin.ble.OnPairingListener;
import com.calrovia.plugin.ble.data.LSDeviceInfo;
import com.calrovia.plugin.ble.data.LSDevicePairSetting;
import com.calrovia.plugin.ble.data.LSPairCommand;
import com.calrovia.plugin.ble.data.other.BleScanResults;
import com.calrovia.plugin.ble.device.logic.push.DeviceContext;
import com.calrovia.plugin.ble.link.BluetoothController;
import com.calrovia.plugin.ble.link.OperationType;
import com.calrovia.plugin.ble.link.event.BaseLinkManager;
import com.calrovia.plugin.ble.link.event.LogType;
import com.calrovia.plugin.ble.link.gatt.CharacteristicListener;
import com.calrovia.plugin.ble.link.gatt.ConnectState;
import com.calrovia.plugin.ble.link.gatt.ConnectionMode;
import com.calrovia.plugin.ble.link.gatt.GattConnectionWorker;
import com.calrovia.plugin.ble.utils.UuidUtils;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListMap;

public class PairingManager extends BaseLinkManager implements CharacteristicListener {
  private Handler handler;
  
  private ConcurrentSkipListMap<String, OnPairingListener> listeners;
  
  private static PairingManager instance;
  
  /**
   * Private, and reads the sync thread from GattClientManager, so GattClientManager.init must
   * already have run when getInstance is first called.
   */
  private PairingManager() {
    this.handler = new ForwardingHandler(this, GattClientManager.getInstance().getSyncThread().getLooper());
    this.listeners = new ConcurrentSkipListMap<String, OnPairingListener>();
  }
  
  public static synchronized PairingManager getInstance() {
    if (instance == null)
      return instance = new PairingManager(); 
    return instance;
  }
  
  /**
   * Only LSDevicePairSetting payloads are routed; anything else is logged and dropped.
   */
  protected void dispatchMessage(Message message) {
    if (message == null || message.obj == null)
      return; 
    if (message.obj instanceof LSDevicePairSetting) {
      LSDevicePairSetting pairSetting = (LSDevicePairSetting)message.obj;
      printLogMessage(getGeneralLogInfo(pairSetting.getDeviceMac(), "#" + pairSetting.logString(), LogType.Callback_Msg, null, true));
      OnPairingListener onPairingListener;
      // pairing results end the session, so their listener is taken out of the map
      if (pairSetting.getPairCmd() == LSPairCommand.PairResults) {
        onPairingListener = removeListener(pairSetting.getDeviceMac());
      } else {
        onPairingListener = getListener(pairSetting.getDeviceMac());
      } 
      if (onPairingListener == null) {
        String keys = "NULL";
        if (this.listeners != null && !this.listeners.isEmpty())
          keys = this.listeners.keySet().toString(); 
        printLogMessage(getGeneralLogInfo(null, "failed to callback pairing msg,no listener # " + keys, LogType.Warning_Message, null, true));
        return;
      } 
      // For PairResults the payload object must be an Integer state. A non-zero state, or a
      // request to cancel reconnecting, removes and disconnects the worker before the listener
      // hears the state, while state 0 without that flag keeps the connection.
      if (pairSetting.getPairCmd() == LSPairCommand.PairResults) {
        int state = (Integer)pairSetting.getObj();
        if (state != 0 || pairSetting.isCancelReconnect())
          GattClientManager.getInstance().removeClient(pairSetting.getDeviceMac()); 
        onPairingListener.onStateChanged(pairSetting.getDevice(), state);
      } else {
        onPairingListener.onMessageUpdate(pairSetting.getDeviceMac(), pairSetting);
      } 
    } else {
      printLogMessage(getGeneralLogInfo(null, "failed to callback pairing msg,undefined # " + message.obj, LogType.Warning_Message, null, true));
    } 
  }
  
  /**
   * Returns true only when a new pairing connection was started. A null listener returns false
   * with no callback, bad device info reports -1 with a null device, and an existing worker for
   * the MAC returns false without any callback.
   */
  public boolean startPairing(LSDeviceInfo deviceInfo, OnPairingListener listener) {
    if (listener == null)
      return false; 
    GattConnectionWorker gattConnectionWorker = null;
    if (deviceInfo == null || deviceInfo.getMacAddress() == null || deviceInfo.getDeviceType() == null) {
      printLogMessage(getGeneralLogInfo(null, "failed to pair device,parameter error.", LogType.Warning_Message, null, true));
      listener.onStateChanged(null, -1);
      return false;
    } 
    logConnectedDevices();
    GattClientManager gattClientManager = GattClientManager.getInstance();
    gattConnectionWorker = gattClientManager.getClient(deviceInfo.getMacAddress());
    if (gattConnectionWorker == null) {
      // The listener is stored before createClient, which already calls connect on the new worker.
      putListener(deviceInfo.getMacAddress(), listener);
      gattConnectionWorker = GattClientManager.getInstance().createClient(deviceInfo, ConnectionMode.Pair, this, null);
      // If createClient refuses, the listener is unregistered again, told of the failure (-1),
      // and false is returned.
      if (gattConnectionWorker == null) {
        removeListener(deviceInfo.getMacAddress());
        listener.onStateChanged(deviceInfo, -1);
        return false;
      } 
      gattConnectionWorker.scheduleTimeout(40000); 
      return true;
    } 
    printLogMessage(getGeneralLogInfo(null, "failed to pair device,locked=" + deviceInfo.getMacAddress() + "(" + gattConnectionWorker.getConnectState() + ")", LogType.Warning_Message, null, true));
    return false;
  }
  
  /**
   * Returns 0 after queuing the setting as a Write push, or 11 when there is no worker for the MAC
   * or it is not in ConnectSuccess.
   */
  public int sendPairSetting(String mac, LSDevicePairSetting pairSetting) {
    GattConnectionWorker gattConnectionWorker = GattClientManager.getInstance().getClient(mac);
    if (gattConnectionWorker != null && gattConnectionWorker.getConnectState() == ConnectState.ConnectSuccess) {
      DeviceContext deviceContext = new DeviceContext(OperationType.Write);
      deviceContext.setPairSetting(pairSetting);
      gattConnectionWorker.sendPushMessage(deviceContext, null);
      return 0;
    } 
    printLogMessage(getGeneralLogInfo(mac, "failed to send pair setting,not connect." + mac, LogType.Warning_Message, "", true));
    return 11;
  }
  
  /**
   * Removing the client disconnects it; the pairing listener is neither removed nor notified here.
   */
  public void cancelPairing(String mac) {
    printLogMessage(getGeneralLogInfo(mac, "cancel device's pairing by app = " + mac, LogType.Warning_Message, null, true));
    if (GattClientManager.getInstance().getClient(mac) != null)
      GattClientManager.getInstance().removeClient(mac); 
  }
  
  /**
   * Connection-state events are ignored; pairing progress arrives only through event data and
   * errors.
   */
  @Override
  public void onCharacteristicEvent(String mac, ConnectState connectState, GattConnectionWorker worker) {}
  
  @Override
  public void onCharacteristicError(String mac, GattConnectionWorker worker) {
    if (worker == null)
      return; 
    // The error is reported only when a listener was still registered, so an error after the
    // session ended causes no second callback and leaves the worker in the registry.
    OnPairingListener onPairingListener = removeListener(mac);
    if (onPairingListener != null) {
      GattClientManager.getInstance().removeClient(mac);
      onPairingListener.onStateChanged((LSDeviceInfo)worker.getConnectParams(), -1);
    } 
  }
  
  /**
   * Called on the worker's side. The data is moved onto the sync thread's handler, so listener
   * callbacks are issued from that thread.
   */
  @Override
  public void onCharacteristicEventData(String mac, GattConnectionWorker worker, Object data) {
    if (data == null || mac == null)
      return; 
    Message message = this.handler.obtainMessage();
    message.obj = data;
    message.arg1 = 1;
    this.handler.sendMessage(message);
  }
  
  /**
   * Any earlier listener for the same MAC is replaced, so a retried startPairing overwrites the
   * previous one.
   */
  private void putListener(String mac, OnPairingListener listener) {
    mac = UuidUtils.formatMacAddress(mac);
    if (mac == null || this.listeners == null)
      return; 
    mac = mac.replace(":", "");
    if (this.listeners.containsKey(mac))
      this.listeners.remove(mac); 
    this.listeners.put(mac, listener);
  }
  
  private OnPairingListener getListener(String mac) {
    mac = UuidUtils.formatMacAddress(mac);
    if (mac == null || this.listeners == null)
      return null; 
    mac = mac.replace(":", "");
    return this.listeners.get(mac);
  }
  
  private OnPairingListener removeListener(String mac) {
    mac = UuidUtils.formatMacAddress(mac);
    if (mac == null || this.listeners == null)
      return null; 
    mac = mac.replace(":", "");
    return this.listeners.remove(mac);
  }
  
  /**
   * Writes a log line for each connected and each bonded device, skipping null devices and devices
   * without an address.
   */
  private void logConnectedDevices() {
    List<BluetoothDevice> list = BluetoothController.getInstance().getConnectedDevices();
    if (list != null && !list.isEmpty())
      for (BluetoothDevice device : list) {
        if (device != null && device.getAddress() != null) {
          BleScanResults bleScanResults = new BleScanResults();
          bleScanResults.setDevice(device);
          bleScanResults.setAddress(device.getAddress());
          bleScanResults.setName(device.getName());
          printLogMessage(getGeneralLogInfo(null, "#Connected Device={" + device.getName() + "[" + device.getAddress() + "]}", LogType.Check_Connected, null, true));
        } 
      }  
    Set<BluetoothDevice> set = BluetoothController.getInstance().getBondedDevices();
    if (set != null && !set.isEmpty()) {
      for (BluetoothDevice device : set) {
        if (device != null && device.getAddress() != null) {
          BleScanResults bleScanResults = new BleScanResults();
          bleScanResults.setDevice(device);
          bleScanResults.setAddress(device.getAddress());
          bleScanResults.setName(device.getName());
          printLogMessage(getGeneralLogInfo(null, "#Bonded Device={" + device.getName() + "[" + device.getAddress() + "]}", LogType.Check_Connected, null, true));
        } 
      } 
    } 
  }
}
