/*
 * Runs Bluetooth LE GATT connections one device at a time through a FIFO queue, and serves as the
 * single BluetoothGattCallback that hands each GATT event to that device's GattConnectionWorker. A
 * request comes in through addConnectRequest, and connectWorker registers the worker and asks
 * BluetoothController to connect. onGattStateChanged stores the returned GATT and arms a connect
 * timeout. A successful onConnectionStateChange leads to service discovery with its own timeout,
 * and onServicesDiscovered advances the queue through connectNext and starts the worker. Timeouts
 * and delayed requests run on a private HandlerThread. Shared state lives in three concurrent maps
 * keyed by device address (GATT objects, workers, pending timeout runnables) and in currentWorker,
 * which is kept at the head of the queue. Failures, timeouts and Bluetooth turning off end in
 * handleDisconnect, which releases the GATT and notifies the worker.
 */
package com.calrovia.plugin.ble.link.gatt;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.calrovia.plugin.ble.device.logic.GattClientManager;
import com.calrovia.plugin.ble.link.BleConnectionListener;
import com.calrovia.plugin.ble.link.BluetoothController;
import com.calrovia.plugin.ble.link.BluetoothStateRegistry;
import com.calrovia.plugin.ble.link.event.LogManager;
import com.calrovia.plugin.ble.link.event.LogType;
import com.calrovia.plugin.ble.link.event.Logger;

import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * GATT连接管理
 */
@SuppressLint("DefaultLocale")
public class GattManager extends BluetoothGattCallback implements
		BleConnectionListener {

	/**
	 * Used as the log tag and also as the name of the worker HandlerThread.
	 */
	private static final String logTag = GattManager.class.getSimpleName();

	/**
	 * Created lazily; the first getInstance call starts the worker thread and registers a
	 * Bluetooth state listener.
	 */
	private static GattManager instance;

	/**
	 * Timeout tasks and delayed connect requests are posted to this thread's handler, so they run
	 * on this thread.
	 */
	private HandlerThread workerThread;
	private Handler workerHandler;

	/**
	 * Keyed by IBGattUtils.formatMapKey(mac); getGatt and removeGatt find entries by a
	 * case-insensitive scan of the keys.
	 */
	private Map<String, BluetoothGatt> gattMap;
	/**
	 * Keyed by the address with colons removed and upper-cased, e.g. "aa:bb:cc:dd:ee:ff" becomes
	 * "AABBCCDDEEFF"; every lookup has to apply the same normalization.
	 */
	private Map<String, GattConnectionWorker> workerMap;

	/**
	 * One pending runnable per device, with the same key normalization as workerMap; the connect
	 * timeout and the service timeout share this slot, so scheduling one cancels whichever was
	 * pending.
	 */
	private Map<String, Runnable> timeoutTasks;

	/**
	 * The head is the worker now connecting and the rest are waiting; the field is not final
	 * because clearConnectQueue swaps in a new queue.
	 */
	private Queue<GattConnectionWorker> connectQueue = new ConcurrentLinkedQueue<>();
	
	
	/**
	 * 获取实例
	 */
	public static synchronized GattManager getInstance() {
		if (instance == null) {
			instance = new GattManager();
		}
		return instance;
	}

	/**
	 * 清空连接队列
	 */
	public synchronized void clearConnectQueue() {
		// An empty queue has nothing to clear, and nothing is logged.
		if (connectQueue == null || connectQueue.isEmpty()) {
			return;
		}
		connectQueue.clear();
		// A fresh queue replaces the cleared one; the worker being connected stays at its head.
		connectQueue = new ConcurrentLinkedQueue<>();
		// pollNextWorker later removes currentWorker from the queue, so it has to stay in the
		// queue for the next connectNext to move on correctly.
		if (currentWorker != null) {
			connectQueue.add(currentWorker);
		}
		String msg = "remove all connection request.";
		log(null, LogType.Operating_Msg, msg, 1);
	}

	/**
	 * 是否存在GATT
	 */
	public boolean hasGatt(String mac) {
		// Both sides go through formatMapKey with colons stripped and are compared ignoring case,
		// so "AA:BB:CC:DD:EE:FF" matches a stored "aabbccddeeff".
		if (TextUtils.isEmpty(mac)|| gattMap == null
				|| gattMap.size() == 0) {
			return false;
		}
		mac = IBGattUtils.formatMapKey(mac).replace(":", "");
		for (String key : gattMap.keySet()) {
			String k2 = IBGattUtils.formatMapKey(key).replace(":", "");
			if (k2.equalsIgnoreCase(mac)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 添加连接请求到队列中
	 */
	public synchronized boolean addConnectRequest(String mac,GattConnectionWorker worker) {
		// Rejected requests are only logged; the worker is not touched.
		if (TextUtils.isEmpty(mac) || worker == null) {
			String msg = "failed to send device connect request,it was null:" + mac;
			log(mac, LogType.Warning_Message, msg, 1);
			return false;
		}

		// The worker is handed this manager as its gatt callback before any queueing, including
		// for requests that are only queued or rejected.
		worker.setGattCallback(this);

		// An empty queue means no connection is in progress, so this worker becomes current, is
		// placed at the head, and connects at once; the result is connectWorker's.
		if (connectQueue.isEmpty() || connectQueue.size() == 0) {
			Logger.log(this, "connecting device now >> " + mac, 1);
			currentWorker = worker;
			connectQueue.add(currentWorker);
			return connectWorker(currentWorker);
		}

		// When a connection is busy, a new address is queued and a duplicate (same MAC ignoring
		// case) is refused; both cases return false because nothing was connected now.
		GattConnectionWorker gw = this.findQueuedWorker(mac);
		if (gw == null) {
			connectQueue.add(worker);
			String msg = "waiting for connect,queue=[" + IBGattUtils.getConnectionQueueValue(connectQueue) + "]";
			log(mac, LogType.Warning_Message, msg, 1);
			return false;
		}
		String msg = "no permission to add device in queue again,is exist :" + mac;
		log(mac, LogType.Warning_Message, msg, 1);
		return false;
	}
	
	
	/**
	 * 处理状态改变
	 */
	@Override
	public void onGattStateChanged(String mac, BluetoothGatt gatt,boolean state) {
		// Only two combinations act: a null GATT with state false is a failed creation, and a
		// non-null GATT with state true is a started connection; other combinations are ignored.
		if (gatt == null && state == false) {
			// GATT 为空或 GATT 无效
			String msg ;
			// The notify has to come before removeWorker, because for a null GATT it finds the
			// worker by MAC in workerMap.
			this.notifyConnectionState(mac,null,ConnectState.Disconnected);
			// 从映射中删除
			this.removeWorker(mac);
			// After the worker is dropped, connectNext moves the queue on only if this MAC is the
			// current worker's.
			msg = "failed to create gatt obj,is null..." + mac;
			this.log(mac, LogType.Warning_Message, msg, 1);
			// 尝试连接下一个
			this.connectNext(mac);
		} else if (gatt != null && state == true) {
			// 添加连接超时
			this.scheduleConnectTimeout(gatt);
			// 推送GATT
			this.putGatt(mac, gatt);
			// 等待被初始化
			this.notifyConnectionState(mac,gatt,ConnectState.Connecting);
		}
	}

	/**
	 * 在连接请求发送后的结果
	 */
	@Override
	public void onDeviceStateChanged(String mac, boolean closed) {

		// closed=true drops the GATT from the map without closing it; the queue advances either
		// way.
		if (closed) {
			// 移除GATT对象
			this.removeGatt(mac);
		}
		
		// 尝试连接下一个req
		this.connectNext(mac);
	}

	
	/**
	 * 连接请求发送前执行的任务
	 */
	public class GattRefreshTask implements Runnable {

		@Override
		public void run() {
		}
	}

	/**
	 * 连接超时
	 * 
	 *连接失败GATT任务通知到应用程序
	 *
	 */
	public class GattConnectTask implements Runnable {

		/**
		 * Raw address as read from the GATT, before key normalization.
		 */
		private String deviceMac;
		private BluetoothGatt gatt;

		public GattConnectTask(String mac, BluetoothGatt gatt) {
			this.deviceMac = mac;
			this.gatt = gatt;
		}

		/**
		 * Runs when the connect timeout expires: logs, removes the device from the queue and asks
		 * the controller to disconnect, then closes the GATT and drops it from gattMap;
		 * cancelTimeout in discoverServices or handleDisconnect prevents this.
		 */
		@Override
		public void run() {
			logConnectionTimeout(deviceMac, gatt);
			disconnectGatt(gatt, deviceMac, false);
			releaseGatt(deviceMac, gatt, false);
		}
	}

	/**
	 * 服务发现超时任务
	 * 
	 * GATT通知请求失败的应用程序
	 *
	 */
	public class GattServiceConnectTask implements Runnable {

		private String deviceMac;
		private BluetoothGatt gatt;

		public GattServiceConnectTask(String deviceMac, BluetoothGatt gatt) {
			super();
			this.deviceMac = deviceMac;
			this.gatt = gatt;
		}

		/**
		 * Runs when the service discovery timeout expires and follows the same
		 * disconnect-then-release path; onServicesDiscovered cancels it.
		 */
		@Override
		public void run() {
			logServiceDiscoveryTimeout(deviceMac,gatt);
			disconnectGatt(gatt, deviceMac, false);
			releaseGatt(deviceMac, gatt, false);
		}
	}

	/**
	 * The worker whose connection is in progress; set by addConnectRequest and pollNextWorker and
	 * read later by ConnectRequestTask, so it can change between posting and running.
	 */
	GattConnectionWorker currentWorker;

	/**
	 * 处理连接请求作为连接请求队列
	 * 
	 * 并选择我们在循环中FIFO逻辑的下一个
	 *
	 */
	public class ConnectRequestTask implements Runnable {

		/**
		 * Connects whatever currentWorker is when the task runs, not when it was posted.
		 */
		@Override
		public void run() {
			connectWorker(currentWorker);
		}
	}

	
	// ----------------------------------------------------
	// GattManager 启动
	// ----------------------------------------------------
	private GattManager() {

		// 启动worker线程
		this.workerThread = new HandlerThread(logTag,Thread.MAX_PRIORITY);
		// The thread has to be started before getLooper is called, or the handler could not be
		// built.
		this.workerThread.start();
		this.workerHandler = new Handler(workerThread.getLooper());

		// 映射记录
		this.gattMap = new ConcurrentSkipListMap<String, BluetoothGatt>();
		// Concurrent maps let GATT callback threads and the worker thread use them together;
		// ConcurrentSkipListMap does not accept null keys.
		this.workerMap = new ConcurrentSkipListMap<String, GattConnectionWorker>();
		this.timeoutTasks = new ConcurrentSkipListMap<String, Runnable>();

		// 注册蓝牙状态监听
		BluetoothStateRegistry.register(new GattStateForwarder(this));
	}

	/**
	 * 连接下一个
	 */
	public boolean connectNext(String mac) {

		// No handler means delayed connects cannot be posted, so nothing advances.
		if (workerHandler == null) {
			return false;
		}

		// 只有当前正在连接的设备才能触发连接下一个
		if (!TextUtils.isEmpty(mac) && currentWorker != null&& !TextUtils.isEmpty(currentWorker.getDeviceMac())) {
			// Only the device now connecting can advance the queue; a call for any other MAC is
			// logged and returns false.
			if (mac.equalsIgnoreCase(currentWorker.getDeviceMac())) {
				// Removes the finished worker from the queue and makes the next head current
				// without taking it off the queue.
				currentWorker = pollNextWorker();

				if (currentWorker == null) {
					return false;
				}

				// Zero connects the next worker at once. Any other result (a positive interval, or
				// -1 with no params) posts ConnectRequestTask after a fixed 5000 ms, not after the
				// configured value; e.g. an interval of 200 still waits 5000 ms.
				if (getConnectionInterval() == 0) {
					String msg = "#sendConnectRequest="
							+ currentWorker.getDeviceMac() + "; interval="
							+ this.getConnectionInterval();
					log(currentWorker.getDeviceMac(),LogType.Operating_Msg, msg, 3);

					this.connectWorker(currentWorker);
				} else {
					this.workerHandler.postDelayed(new ConnectRequestTask(),5000);
				}
				// True means a next worker was started or scheduled, not that it connected.
				return true;
			} else {
				String msg = "request connect next device from [" + mac + "]"+ "; current connecting device["+ currentWorker.getDeviceMac() + "]";
				logMessage(msg, 1);
			}
		}
		return false;
	}


	/**
	 * 断开连接
	 */
	public boolean disconnectGatt(BluetoothGatt gatt, String mac, boolean cancelled) {
		// The device leaves the connect queue first in every case. With no GATT passed, the stored
		// one is closed and dropped at once; otherwise the controller is asked to disconnect and
		// the GATT stays in gattMap until a release. Always returns true.
		removeFromQueue(mac);
		if (gatt == null) { // 如果为空
			gatt = getGatt(mac);
			releaseGatt(mac, gatt, true);
			return true;
		}
		// 断开连接
		BluetoothController.getInstance().disconnect(gatt, mac);
		return true;
	}

	/**
	 * 释放GATT为@mac
	 */
	public void releaseGatt(String mac, BluetoothGatt gatt, boolean forcedRelease) {
		// Nothing happens unless a GATT is stored under this MAC. Then the entry is removed and
		// the passed object is closed, or the stored one when none is passed.
		BluetoothGatt storedGatt = getGatt(mac);
		if (storedGatt == null) {
			return;
		}
		if (gatt == null) {
			gatt = this.getGatt(mac);
			this.removeGatt(mac);
			BluetoothController.getInstance().closeGatt(gatt, mac, this);
			return;
		}
		removeGatt(mac);
		BluetoothController.getInstance().closeGatt(gatt, mac, this);
		return;
	}

	/**
	 * Events for GATTs with no registered worker are logged and dropped.
	 */
	@Override
	public void onConnectionStateChange(BluetoothGatt gatt, int status,int newState) {
		GattConnectionWorker worker;
		String event = "";
		// 获取通信代理人
		worker = getWorker(gatt);
		if (worker == null) {
			event = "undefine connection state change event,device=["+ IBGattUtils.getBluetoothDeviceMac(gatt) + "]";
			this.log(null, LogType.Warning_Message, event, 1);
			return;
		}
		// Safe to call getDevice here because getWorker resolved a worker from this GATT's
		// address.
		String mac = gatt.getDevice().getAddress();
		event = IBGattUtils.formatConnectStateMsg(gatt, status, newState,gatt.getDevice().getAddress());
		this.log(mac, LogType.Connect_State_Change, event, 1);

		// Anything other than success together with STATE_CONNECTED counts as a disconnect; e.g.
		// GATT_SUCCESS with STATE_DISCONNECTED still goes to handleDisconnect.
		if (status != BluetoothGatt.GATT_SUCCESS|| newState != BluetoothGatt.STATE_CONNECTED) {
			// 断开的状态
			this.handleDisconnect(mac, gatt, worker);
		} else {
			// 连接的状态
			worker.onConnectionStateChanged(mac, gatt, ConnectState.ConnectGatt);
			// 直接到发现服务
			this.discoverServices(mac, gatt, worker);
		}
	}

	/**
	 * 发现服务
	 */
	private void discoverServices(String mac, BluetoothGatt gatt,GattConnectionWorker worker) {

		String address = null;
		// discovery
		address = IBGattUtils.getBluetoothDeviceMac(gatt);

		// A user cancel that arrives after connecting tears the link down instead of discovering.
		if (worker.isUserCancelled()) {
			String msg = "no permission to discover service,it was cancelled by user=["+ address + "]";
			this.log(address, LogType.Warning_Message, msg, 3);
			// 如果用户取消释放
			this.disconnectGatt(gatt, address, false);
			this.releaseGatt(address, gatt, false);
			return;
		}
		// keepAlive marks that discovery already started, so a repeated connected callback cannot
		// start a second discovery; handleDisconnect clears it.
		if (worker.isKeepAlive()) {
			// 已经开始发现服务
			String msg ="no permission to discover service again=[" + address + "]";
			this.log(address, LogType.Warning_Message, msg, 1);
			return;
		}
		// The connect timeout is cancelled next, and during the delay below no timeout is armed.
		worker.setKeepAlive(true);

		// 移除连接超时
		cancelTimeout(gatt);

		// 服务发现延迟
		long delay = getDiscoverDelay(gatt);

		// Thread.sleep blocks the thread that delivered the connection callback for the whole
		// delay; the cancel flag is checked again afterward because the user may have cancelled
		// while it slept.
		try {
			if (delay > 0) {
				String msg = "try to discover service:" + address+ "; delayTime =" + delay;
				logMessage(msg, 3);
				Thread.sleep(delay);

				// 发送服务发现前，我们还应该检查
				// 确保用户尚未取消工作
				if (worker.isUserCancelled()) {
					msg = "no permission to discover servie,it was cancelled by user on delay time=["+ address + "]";
					this.log(address, LogType.Warning_Message, msg, 3);

					this.disconnectGatt(gatt, address, false);
					this.releaseGatt(address, gatt, false);
					return;
				}

				// 添加服务发现超时
				scheduleServiceTimeout(gatt);

				// 启动服务发现
				BluetoothController.getInstance().discoverServices(gatt, address);

			} else {
				// With a delay of zero or less, discovery starts at once under a new service
				// timeout.
				String msg = "no service delay time setting,forDevice=["+ address + "]";
				this.log(address, LogType.Warning_Message, msg, 3);
				scheduleServiceTimeout(gatt);
				BluetoothController.getInstance().discoverServices(gatt, address);
			}

		} catch (InterruptedException e) {
			// An interrupted sleep releases the GATT without disconnecting it or notifying the
			// worker.
			e.printStackTrace();
			String msg = "failed to discover service,has exception:"+ e.toString();
			this.log(null, LogType.Warning_Message, msg, 1);
			// 作为异常
			this.releaseGatt(address, gatt, false);
		}
	}

	// ---------------------------------------------------------
	// Gatt.服务->处理
	// --------------------------------------------------------

	/**
	 * 发现"GATT"服务
	 * 
	 * 在此获取所有GATT特性信息
	 * 并转到@GattConnectionWorker
	 *
	 */
	@Override
	public void onServicesDiscovered(BluetoothGatt gatt, int status) {

		// 删除超时
		cancelTimeout(gatt);

		String msg;
		String mac = IBGattUtils.getBluetoothDeviceMac(gatt);

		// GattService wraps the GATT and status, and its isSuccess decides the branch below.
		GattService gs = new GattService(gatt, status);
		GattConnectionWorker worker = getWorker(gatt);
		// 失败的服务
		if (!gs.isSuccess()) {

			msg = "#onServicesDiscovered.Failed" + "{"
					+ IBGattUtils.formatServices(gatt.getServices()) + "}; status="
					+ status;

			LogManager.getInstance().sendMessage(mac, LogType.Warning_Message,
					true, msg, null);

			// A failed discovery takes the same teardown path as a lost connection.
			handleDisconnect(mac, gatt, worker);
			return;
		}

		logCharacteristics(mac, gs);

		msg = "#Gatt.Service{"
				+ IBGattUtils.formatServiceValue(gs.getServices()) + "}; Status="+ status;
		LogManager.getInstance().sendMessage(mac, LogType.Gatt_Service, true,msg, null);

		// The queue advances before the worker starts, so the next device starts connecting while
		// this one is set up.
		connectNext(mac);

		if (worker != null) {
			worker.startWorker(mac, gatt, gs);
		} else {
			msg = "failed to invoked onServiceDiscoverResults,unregister.";
			this.logMessage(msg, 3);
			// With no worker, the GATT is released and nobody is notified.
			this.handleDisconnect(mac, gatt, null);
		}
	}

	/**
	 * 特征信息变化
	 */
	@Override
	public void onCharacteristicChanged(BluetoothGatt gatt,BluetoothGattCharacteristic characteristic) {
		GattConnectionWorker worker;
		String msg;
		// 获取工人
		worker = getWorker(gatt);
		// Forwarded only when both the worker and its GATT handler exist; otherwise the event is
		// logged and lost. The other callbacks below follow the same pattern.
		if (worker != null && worker.getGattHandler() != null) {
			worker.getGattHandler().onCharacteristicChanged(gatt,characteristic);
		} else {
			String mac = IBGattUtils.getBluetoothDeviceMac(gatt);
			msg = "failed to invoked onCharacteristicChanged,no worker!"+ mac;
			this.log(mac, LogType.Warning_Message, msg, 1);
		}

	}

	/**
	 * 特征信息读取
	 */
	@Override
	public void onCharacteristicRead(BluetoothGatt gatt,BluetoothGattCharacteristic characteristic, int status) {
		GattConnectionWorker worker;
		String msg;
		// 获取工人
		worker = getWorker(gatt);
		// Read results go to the worker's handler with the original status.
		if (worker != null && worker.getGattHandler() != null) {
			worker.getGattHandler().onCharacteristicRead(gatt, characteristic,status);
		} else {
			String mac = IBGattUtils.getBluetoothDeviceMac(gatt);
			msg = "failed to invoked onCharacteristicRead,no worker!" + mac;
			this.log(mac, LogType.Warning_Message, msg, 1);
		}
	}

	/**
	 * 特征信息写入
	 */
	@Override
	public void onCharacteristicWrite(BluetoothGatt gatt,
			BluetoothGattCharacteristic characteristic, int status) {
		GattConnectionWorker worker;
		String msg;
		// 获取工人
		worker = getWorker(gatt);
		// Write completions go to the worker's handler.
		if (worker != null && worker.getGattHandler() != null) {
			worker.getGattHandler().onCharacteristicWrite(gatt, characteristic,status);
		} else {
			String mac = IBGattUtils.getBluetoothDeviceMac(gatt);
			msg = "failed to invoked onCharacteristicWrite,no worker!" + mac;
			this.log(mac, LogType.Warning_Message, msg, 1);
		}
	}

	/**
	 * DescriptorWrite 写入
	 */
	@Override
	public void onDescriptorWrite(BluetoothGatt gatt,
			BluetoothGattDescriptor descriptor, int status) {
		GattConnectionWorker worker;
		String msg;
		// 获取工人
		worker = getWorker(gatt);
		// Descriptor write results, such as enabling notifications, go to the worker's handler.
		if (worker != null && worker.getGattHandler() != null) {
			worker.getGattHandler().onDescriptorWrite(gatt, descriptor, status);
		} else {
			String mac = IBGattUtils.getBluetoothDeviceMac(gatt);
			msg = "failed to invoked onDescriptorWrite,no worker!" + mac;
			this.log(mac, LogType.Warning_Message, msg, 1);
		}

	}

	/**
	 *  RSSI读取
	 */
	@Override
	public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
		GattConnectionWorker worker;
		String msg;
		// 获取工人
		worker = getWorker(gatt);
		// RSSI readings go to the worker's handler.
		if (worker != null && worker.getGattHandler() != null) {
			worker.getGattHandler().onReadRemoteRssi(gatt, rssi, status);
		} else {
			String mac = IBGattUtils.getBluetoothDeviceMac(gatt);
			msg = "failed to invoked onReadRemoteRssi,no worker!" + mac;
			this.log(mac, LogType.Warning_Message, msg, 1);
		}

	}

	/**
	 * MTU改变
	 */
	@Override
	public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
		GattConnectionWorker worker;
		String msg;
		// 获取工人
		worker = getWorker(gatt);
		// MTU results go to the worker's handler; the MTU is included in the log when no one
		// receives them.
		if (worker != null && worker.getGattHandler() != null) {
			worker.getGattHandler().onMtuChanged(gatt, mtu, status);
		} else {
			String mac = IBGattUtils.getBluetoothDeviceMac(gatt);
			msg = "failed to invoked onMtuChanged,no worker!" + mac+ "; mtu=" + mtu;
			this.log(mac, LogType.Warning_Message, msg, 1);
		}

	}

	
	/**
	 * 获取worker
	 */
	public GattConnectionWorker getWorker(BluetoothGatt gatt) {
		// The address comes from the GATT's device and is normalized below to match putWorker's
		// keys.
		String mac = IBGattUtils.getBluetoothDeviceMac(gatt);
		if (mac == null) {
			this.log(null, LogType.Warning_Message,"failed to get device worker,is null...", 1);
			return null;
		}
		if (workerMap == null || workerMap.size() == 0) {
			String msg = "failed to get device worker with mac=["+ mac + "],is null";
			this.log(null, LogType.Warning_Message, msg, 1);
			return null;
		}
		// 全部在大写字母
		mac = mac.replace(":", "").toUpperCase();
		// Null when no worker was registered for this address, e.g. after removeWorker or after
		// Bluetooth turned off.
		return workerMap.get(mac);
	}

	
	// ---------------------------------------------------------
	// 连接帮助计时
	// --------------------------------------------------------

	boolean connectWorker(GattConnectionWorker worker) {

		// A worker that reports an invalid GATT is rejected before anything is registered.
		if (worker == null || worker.isGattInvalid()) {
			return false;
		}

		// Connecting needs a current worker and a non-empty queue; addConnectRequest and
		// connectNext set both up before calling.
		if (currentWorker == null
				|| (connectQueue == null || connectQueue.size() == 0)) {
			return false;
		}

		String mac = worker.getDeviceMac();
		// 刷新任务
		this.workerHandler.post(new GattRefreshTask());

		// A GATT still stored for this MAC blocks a new connect: it is closed and the worker is
		// told the connection failed, and true is still returned.
		BluetoothGatt gatt = getGatt(mac);
		String msg;
		if (gatt == null) {
			// create gatt
			putWorker(mac, worker);

			// Connects currentWorker rather than the argument; every caller shown passes
			// currentWorker, so the two agree.
			BluetoothController.getInstance().connect(currentWorker, GattManager.this);
			return true;

		} else {
			// release
			msg = "released gatt obj="+ IBGattUtils.getBluetoothGattObjectId(gatt) + " {"+ mac + "}";

			this.log(mac, LogType.Warning_Message, msg, 1);
			// release
			BluetoothController.getInstance().closeGatt(gatt, mac, this);
			worker.onConnectionFailed();
		}
		return true;
	}


	/**
	 * 持有工人
	 */
	private boolean putWorker(String mac, GattConnectionWorker worker) {
		// 是原为空
		if (TextUtils.isEmpty(mac) || worker == null || workerMap == null) {
			return false;
		}
		// 全部在大写字母
		mac = mac.replace(":", "").toUpperCase();
		// 删除已有的字符串
		if (workerMap.containsKey(mac)) {
			// Together with the put below this replaces any earlier worker for the same address.
			workerMap.remove(mac);

		}
		workerMap.put(mac, worker);
		return true;
	}

	/**
	 * 去除工人
	 */
	private GattConnectionWorker removeWorker(String mac) {
		// 是原为空
		if (TextUtils.isEmpty(mac) || workerMap == null) {
			return null;
		}
		// 全部在大写字母
		mac = mac.replace(":", "").toUpperCase();
		// 删除
		return workerMap.remove(mac);
	}

	
	/**
	 * The timeout task keeps the raw MAC, while the map key is normalized; e.g.
	 * "aa:bb:cc:dd:ee:ff" is stored under "AABBCCDDEEFF".
	 */
	private boolean scheduleConnectTimeout(BluetoothGatt gatt) {
		String mac = IBGattUtils.getBluetoothDeviceMac(gatt);
		if (mac == null) {
			this.log(null, LogType.Warning_Message,"failed to add connection timeout with device,is null.", 1);
			return false;
		}
		Runnable r = new GattConnectTask(mac, gatt);

		mac = mac.replace(":", "").toUpperCase();
		// remove last
		if (timeoutTasks.get(mac) != null) {
			// Cancels any pending timeout for this device so that at most one is pending at a
			// time.
			this.workerHandler.removeCallbacks(timeoutTasks.get(mac));
		}

		// Taken from the worker's config, or the GattClientConfig default when no worker is
		// registered.
		long dt = this.getConnectTimeout(gatt);
		
		this.workerHandler.postDelayed(r, dt);
		
		// 加入
		this.timeoutTasks.put(mac, r);
		return true;
	}

	
	/**
	 * Shares the connect timeout's slot, so arming it replaces any connect timeout still pending.
	 */
	private boolean scheduleServiceTimeout(BluetoothGatt gatt) {
		String mac = IBGattUtils.getBluetoothDeviceMac(gatt);
		if (mac == null) {
			this.log(null, LogType.Warning_Message,"failed to add service discovery timeout with device,is null.", 1);
			return false;
		}
		GattServiceConnectTask r = new GattServiceConnectTask(mac, gatt);
		
		mac = mac.replace(":", "").toUpperCase();
		
		// remove last
		if (timeoutTasks.get(mac) != null) {
			this.workerHandler.removeCallbacks(timeoutTasks.get(mac));
		}
		
		// Taken from the worker's config, or the GattClientConfig default.
		long dt = this.getServiceTimeout(gatt);
		this.workerHandler.postDelayed(r, dt);
		
		// 加入
		this.timeoutTasks.put(mac, r);
		return true;
	}

	/**
	 * Removes the pending callback but leaves the map entry; removing an entry that already ran or
	 * was cancelled has no effect.
	 */
	private void cancelTimeout(BluetoothGatt gatt) {
		String mac = IBGattUtils.getBluetoothDeviceMac(gatt);
		if (mac == null) {
			this.log(null, LogType.Warning_Message,"failed to remove timeout runnable with device,is null.", 1);
			return;
		}
		mac = mac.replace(":", "").toUpperCase();
		// remove
		if (timeoutTasks.get(mac) != null) {
			this.workerHandler.removeCallbacks(timeoutTasks.get(mac));
		}
	}
	
	/**
	 * The worker's config value wins; the constant applies only without a registered worker.
	 */
	private long getConnectTimeout(BluetoothGatt gatt) {
		GattConnectionWorker w = this.getWorker(gatt);
		if (w != null) {
			return w.getConfig().getConnectionTimeout();
		}
		return GattClientConfig.CONNECTION_TIME_OUT;// 默认 1 分钟
	}

	// 连接参数
	private long getDiscoverDelay(BluetoothGatt gatt) {
		// A value of zero or less makes discoverServices skip the sleep.
		GattConnectionWorker w = this.getWorker(gatt);
		if (w != null) {
			return w.getConfig().getServiceDiscoveryDelayTime();
		}
		return GattClientConfig.SERVICE_DISCOVERY_DELAY_TIME; // 默认1000毫秒
	}

	/**
	 * Same fallback rule as the other two timing getters.
	 */
	private long getServiceTimeout(BluetoothGatt gatt) {
		GattConnectionWorker w = this.getWorker(gatt);
		if (w != null) {
			return w.getConfig().getServiceDiscoveryTimeout();
		}

		return GattClientConfig.SERVICE_DISCOVERY_TIME_OUT;// 默认 2分钟
	}

	/**
	 * Logs locally only, with the GATT object's string form.
	 */
	private void logConnectionTimeout(String deviceMac, BluetoothGatt gatt) {
		this.logMessage("postConnectionTimeout ..." + gatt, 1);
	}

	final void logServiceDiscoveryTimeout(String deviceMac, BluetoothGatt gatt) {
		this.logMessage("postServiceDiscoveryTimeout ..." + gatt, 1);
	}

	/**
	 * 查找队列中的worker
	 */
	private GattConnectionWorker findQueuedWorker(String mac) {
		// Compares the stored MAC strings ignoring case only, without stripping colons, so
		// "AABBCCDDEEFF" does not match "AA:BB:CC:DD:EE:FF".
		if (TextUtils.isEmpty(mac)) {
			return null;
		}
		if (connectQueue == null || connectQueue.isEmpty()) {
			return null;
		}
		for (GattConnectionWorker w : connectQueue) {
			if (w == null || w.getDeviceMac() == null) {
				continue;
			}
			if (mac.equalsIgnoreCase(w.getDeviceMac())) {
				return w;
			}
		}

		return null;
	}

	/**
	 * 从连接队列中删除
	 */
	private void removeFromQueue(String mac) {
		if (connectQueue == null || connectQueue.size() == 0) {
			return;
		}
		String msg;
		// Removes only the first matching worker; a miss is logged.
		GattConnectionWorker w = this.findQueuedWorker(mac);
		if (w != null) {
			connectQueue.remove(w);
		} else {
			msg = "failed to remove device from connecting queue:"+ connectQueue.toString() + "; key=" + mac;
			this.log(mac, LogType.Warning_Message, msg, 3);
		}
	}

	/**
	 * 放入BluetoothGatt对象
	 */
	protected void putGatt(String deviceMac, BluetoothGatt gatt) {
		// Null GATT or empty address is ignored.
		if (gatt == null || TextUtils.isEmpty(deviceMac)) {
			return;
		}
		String key;
		if (gattMap == null) {
			return;
		}
		key = IBGattUtils.formatMapKey(deviceMac);
		// An existing entry is replaced without being closed; only a warning is logged.
		BluetoothGatt tempGatt = this.getGatt(key);
		if (tempGatt == null) {
			this.gattMap.put(key, gatt);
			return;
		}
		// 旧的GATT对象未释放
		String msg = "not released gatt obj:" + tempGatt;
		this.log(deviceMac, LogType.Warning_Message, msg, 1);

		// 替换旧的GATT对象
		gattMap.remove(key);
		this.gattMap.put(key, gatt);

	}

	/**
	 * 获取BluetoothGatt对象
	 */
	protected BluetoothGatt getGatt(String mac) {
		// A case-insensitive linear scan over raw keys, without the colon stripping that hasGatt
		// applies.
		if (TextUtils.isEmpty(mac)) {
			return null;
		}
		if (gattMap != null && gattMap.size() != 0) {
			for (String key : gattMap.keySet()) {
				if (key.equalsIgnoreCase(mac)) {
					return gattMap.get(key);
				}
			}
			return null;
		} else {
			return null;
		}
	}

	/**
	 * 移除BluetoothGatt对象
	 */
	protected void removeGatt(String mac) {
		// The scan keeps the last case-insensitive match; with none, remove uses the MAC as given
		// and changes nothing.
		if (!TextUtils.isEmpty(mac)) {
			if (gattMap != null && gattMap.size() != 0) {
				String tempKeyToDelete = mac;
				for (String k : gattMap.keySet()) {
					if (k.equalsIgnoreCase(mac)) {
						tempKeyToDelete = k;
					}
				}
				gattMap.remove(tempKeyToDelete);
				return;
			}
		}
	}

	/**
	 * 轮询
	 */
	private synchronized GattConnectionWorker pollNextWorker() {
		// Synchronized with addConnectRequest and clearConnectQueue on this instance, so the queue
		// is not swapped or appended during the poll.
		if (connectQueue == null || connectQueue.isEmpty()) {
			this.currentWorker = null; // 空
			Logger.log(this, "no next connect bluetooth device,is empty...", 1);
			return null;
		}
		// Removes the finished worker, then peek leaves the new current worker at the head, as
		// connectWorker expects.
		connectQueue.remove(currentWorker);
		this.currentWorker = connectQueue.peek();
		if (this.currentWorker != null) {
			String msg = "next connect device is["+ this.currentWorker.getDeviceMac() + "]";
			this.log(null, LogType.Warning_Message, msg, 3);
			return this.currentWorker;
		} else {
			this.currentWorker = null;
			Logger.log(this, "no next bluetooth device to connect,is null... ", 1);
			return null;
		}
	}

	/**
	 * Logs the read, write and notify-enable characteristic groups found by GattService.
	 */
	private void logCharacteristics(String mac, GattService gs) {
		if (gs == null) {
			return;
		}
		String msg;
		// read
		for (BluetoothGattCharacteristic bc : gs.getReadCharacteristics()) {
			msg = IBGattUtils.formatBluetoothGattCharacteristic(bc,
					"Read");
			this.log(mac, LogType.Gatt_Message, msg, 3);
		}
		// write
		for (BluetoothGattCharacteristic bc : gs.getWriteCharacteristics()) {
			msg = IBGattUtils.formatBluetoothGattCharacteristic(bc,
					"Write");
			this.log(mac, LogType.Gatt_Message, msg, 3);
		}
		// notify
		for (BluetoothGattCharacteristic bc : gs.getEnableCharacteristics()) {
			msg = IBGattUtils.formatBluetoothGattCharacteristic(bc,
					"Enable");
			this.log(mac, LogType.Gatt_Message, msg, 3);
		}
	}

	/**
	 * Sends the message both to the local Logger and to LogManager listeners.
	 */
	final void log(String mac, LogType type, String msg, int level) {
		Logger.log(this, msg, level);
		LogManager.getInstance().sendMessage(mac, type, true, msg, null);
	}

	private void logMessage(String msg, int level) {
		Logger.log(this, msg, level);
	}

	/**
	 * Only STATE_OFF does anything: each worker not already Disconnected is torn down, then all
	 * workers are dropped and all clients cleared; any exception is printed and swallowed.
	 */
	void onBluetoothState(int newState) {
		try {
			switch (newState) {
			case BluetoothAdapter.STATE_OFF: {
				// turn off
				// 断开所有未断开的设备
				if (workerMap == null || workerMap.isEmpty()) {
					GattClientManager.getInstance().clearAllClients();
					break;
				}
				GattConnectionWorker worker = null;
				for (String key : workerMap.keySet()) {
					worker = workerMap.get(key);
					if (worker != null) {
						String event = "#onBluetoothStateChanged=" + newState
								+ "; device=" + key + "["
								+ worker.getConnectState() + "]";

						this.log(null, LogType.Warning_Message, event, 1);

						if (worker.getConnectState() != ConnectState.Disconnected) {
							handleDisconnect(worker.getDeviceMac(),
									worker.getGatt(), worker);
						}

					}
				}
				workerMap.clear();
				GattClientManager.getInstance().clearAllClients();
				break;
			}
			case BluetoothAdapter.STATE_ON:
			case BluetoothAdapter.STATE_TURNING_OFF:
			case BluetoothAdapter.STATE_TURNING_ON:
			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Order matters: report the abnormal disconnect, clear keepAlive so a later connect can
	 * discover again, cancel the pending timeout, release the GATT, then notify the worker. The
	 * queue is not advanced here.
	 */
	private void handleDisconnect(String mac, BluetoothGatt gatt,GattConnectionWorker worker) {
		// loss
		LogManager.getInstance().sendMessage(mac, LogType.Abnormal_Disconnect,
				true, null, null);
		if (worker != null) {
			worker.setKeepAlive(false);
		}
		
		// 移除超时
		this.cancelTimeout(gatt);

		// 释放GATT
		this.releaseGatt(mac, gatt, false);
		if (worker != null) {
			worker.onConnectionStateChanged(mac, gatt,
					ConnectState.Disconnected);
		}
	}

	/**
	 * Gives -1 without a current worker or params, the configured value when it is zero or more,
	 * and 5000 for a negative value; e.g. -3 gives 5000 and 0 gives 0, which connects immediately.
	 */
	final int getConnectionInterval() {
		if (this.currentWorker != null && this.currentWorker.getConnectParams() != null) {
			int val = this.currentWorker.getConnectParams().getConnectionInterval();
			if (val >= 0) {
				return val;
			}
			return 5000;
		}
		return -1;
	}

	/**
	 * 使用地址获取GattConnectionWorker对象
	 */
	public GattConnectionWorker getWorkerByMac(String mac) {
		// When the map has entries, mac must be non-null because it is normalized with replace.
		String msg;
		GattConnectionWorker worker = null;
		if (workerMap == null || workerMap.size() == 0) {
			msg = "failed to get device worker with mac=[" + mac + "],is null";
			this.log(null, LogType.Warning_Message, msg, 1);
			return worker;
		}
		// 全部在大写字母
		mac = mac.replace(":", "").toUpperCase();
		worker = workerMap.get(mac);
		return worker;
	}

	/**
	 * With no GATT, the worker is looked up by MAC; otherwise by the GATT's device address.
	 */
	private void notifyConnectionState(String mac, BluetoothGatt gatt,ConnectState state) {
		GattConnectionWorker gw = null;
		if (gatt == null) {
			gw = this.getWorkerByMac(mac);
		} else {
			gw = this.getWorker(gatt);
		}
		if (gw == null) {
			String msg = "failed to callback connecting notify,forDevice=["
					+ IBGattUtils.getBluetoothDeviceMac(gatt) + "]" + "; State="
					+ state + "; Mac=" + mac;
			this.log(null, LogType.Warning_Message, msg, 1);
		} else {
			gw.onConnectionStateChanged(mac, gatt, state);
		}
	}

}
