/*
 * Process-wide singleton that routes BLE logging events to per-device DebugWorker instances. The
 * workers sit in a sorted concurrent map keyed by the device address with colons removed.
 * initEventLogger must run first: it builds the map, starts a handler thread, and sets the
 * permission flag and the log directory. Most entry points return early while the DebugProfiles
 * permission flag is off. addActionEventLog creates missing workers and then posts each event to
 * the logger thread. There it goes either to one device's worker or, for common event types
 * without a matching worker, to every worker.
 */
package com.calrovia.plugin.ble.link.log;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;

import com.calrovia.plugin.ble.link.gatt.IBGattClientManager;
import com.calrovia.plugin.ble.link.gatt.IBGattUtils;
import com.calrovia.plugin.ble.utils.FileManagerUtils;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * 事件统计工具类 <br>
 * 统计事件包括:设备工作日志，程序崩溃记录，统计事件<br>
 * 附加说明:用于统计设备工作日志,便与定位在进行设备测试时发现的问题 <br>
 * **/
public class EventLogger {
	/**
	 * Created lazily inside the synchronized getInstance, so concurrent first calls share one
	 * instance.
	 */
	private static EventLogger mEventLogger;
	private Context mContext;
	/**
	 * A ConcurrentSkipListMap keeps keys ordered and allows iteration while other threads add or
	 * remove workers.
	 */
	private Map<String, DebugWorker> mDebugWorkerMap;
	private HandlerThread mLoggerThread;
	/**
	 * Stays null until initEventLogger runs; addActionEventLog drops events while it is null.
	 */
	private Handler mLoggerHandler;

	private DebugProfiles mDebugProfiles = new DebugProfiles(false);
	private boolean logCompression;

	public boolean isLogCompression() {
		return logCompression;
	}

	public void setLogCompression(boolean logCompression) {
		this.logCompression = logCompression;
	}

	public static synchronized EventLogger getInstance() {
		if (mEventLogger == null)
			return mEventLogger = new EventLogger();

		return mEventLogger;
	}

	private EventLogger() {
		mDebugProfiles.setFilePath(null);
	}

	@SuppressLint("NewApi")
	public synchronized void initEventLogger(Context ctx, boolean permission) {
		// Calling this again replaces the map and starts another thread, so workers created
		// earlier are no longer reached through this logger.
		mDebugWorkerMap = new ConcurrentSkipListMap<String,DebugWorker>();
		mContext = ctx;
		mLoggerThread = new HandlerThread("ReportCentreThread");
		mLoggerThread.start();
		mLoggerHandler = new Handler(mLoggerThread.getLooper());

		// Permission is set before setDebugFilePath, which returns without setting a path when
		// permission is off.
		mDebugProfiles.setSdkPermission(permission);

		String appVersion = IBGattUtils.getAppVersionCode(ctx);
		mDebugProfiles.setAppVersion(appVersion);
		setDebugFilePath("calrovia/log", null, appVersion);
	}
	
	  /**
	   * 创建需要进行检测的设备列表 <br>
	    **/
	public void initDebugWorkers(Set<String> mKeys)
	{   
		if(mDebugProfiles ==null)
		   return;
		
		if(!mDebugProfiles.isSdkPermission())
			return;
		
		if(mKeys==null || mKeys.size()==0)
			return;
		
		for(String devicekey : mKeys)
		{
			// The formatted key loses its colons, so it matches the keys that createDebugWorker
			// and the event routing use.
			String key=IBGattUtils.formatMapKey(devicekey).replace(":", "");;
			if(key==null)
				break;
			
			if(mDebugWorkerMap !=null && !mDebugWorkerMap.containsKey(key))
			{
				// Workers made here are not started; startLoggering or startAllLoggering must
				// follow. Each receives a Measure_Devices event carrying the raw key.
				DebugWorker debugWorker=new DebugWorker(mContext, key,this.mDebugProfiles,this.isLogCompression());
				Log.e("LS-BLE", "save debug log worker:"+key+"; obj="+debugWorker);
				mDebugWorkerMap.put(key, debugWorker);
				ActionEventInfo deviceEvent=new ActionEventInfo(ActionEvent.Measure_Devices, true, devicekey, null);
				debugWorker.addActionEvent(deviceEvent);
			}			
		}
	}
	
	/**
	 * 开始对指定设备的日志监听
	 * 
	 * @param deviceMac 需要启动日志监听的设备MAC地址
	 */
	public synchronized void startLoggering(String deviceMac) {
		if(mDebugProfiles ==null)
		   return;
		
		if(!mDebugProfiles.isSdkPermission())
			return;
		
		String key=IBGattUtils.formatMapKey(deviceMac).replace(":", "");;
		// Addresses without a registered worker are ignored.
		if(key!=null && mDebugWorkerMap.containsKey(key))
		{
		  DebugWorker debugWorker=mDebugWorkerMap.get(key);
		  debugWorker.startWorking(key);
		}
	}
	
	
	
	
	 /**
	   * 取消指定的设备的日志监听
	 **/ 
	public synchronized void stopLoggering(String deviceMac) {
		if(mDebugProfiles ==null)
		   return;
		
		if(!mDebugProfiles.isSdkPermission())
			return;
		
		String key=IBGattUtils.formatMapKey(deviceMac).replace(":", "");;
		if(key!=null && mDebugWorkerMap.containsKey(key))
		{
		  DebugWorker debugWorker=mDebugWorkerMap.get(key);
		  // The worker is destroyed before it leaves the map; a later event for the same address
		  // creates and starts a fresh one.
		  debugWorker.destoryInstance();
		  mDebugWorkerMap.remove(key);
		}
	}
	
	
	/**
	   * 开始所有事件
	 **/ 
	public void startAllLoggering(){
		if(mDebugProfiles ==null)
		   return;
		
		if(!mDebugProfiles.isSdkPermission())
			return;
		
		if(mDebugWorkerMap==null || mDebugWorkerMap.size()==0)
			return;
		
		Iterator<Map.Entry<String, DebugWorker>> iter = mDebugWorkerMap.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, DebugWorker> entry = iter.next();
			DebugWorker logWorker = entry.getValue();
			// Each worker is started with its own stored MAC rather than the map key.
			logWorker.startWorking(logWorker.getLoggerMac());
		}
	}
	
	
	/**
	 * 添加相关日志事件<br>
	 * 需要在关键的方法调用处进行监测统计
	 **/
	public synchronized void addActionEventLog(final String macAddress,final ActionEvent eventType,final boolean isSuccess,final String sourceData,final String dataType) {
		
		if(mDebugProfiles ==null)
		   return;
		
		if(!mDebugProfiles.isSdkPermission())
			return;
		
		// Beyond permission, events are kept only when DebugProfiles has action reports switched
		// on.
		if(!mDebugProfiles.isSaveActionReport())
			return;
		
		if(this.mLoggerHandler==null)
			return;
		
		// A worker for an unseen address is created and started at once through createDebugWorker.
		if(!TextUtils.isEmpty(macAddress) && isDebugWorkerExist(macAddress)==null){
			createDebugWorker(macAddress,isLogCompression());
		}
		// The all-F key is a catch-all worker, created without compression, that receives common
		// events through the fan-out in addCommonActionEvent.
		if(isDebugWorkerExist("FFFFFFFFFFFF")==null)
			createDebugWorker("FFFFFFFFFFFF",false);
		
		final ActionEventInfo logEvent=new ActionEventInfo(eventType, isSuccess, sourceData, dataType);
		logEvent.setTag(macAddress);

		// The event is built on the caller's thread, but routing and file work run on the logger
		// thread, so callers do not wait on disk writes.
		mLoggerHandler.post(new Runnable() {
			@Override
			public void run() {
				if (isCommonAction(eventType))
					addCommonActionEvent(macAddress, logEvent);
				else
					addDeviceActionEvent(macAddress, logEvent);
			}
		});
	}
	
/**
 * 判断某个蓝牙设备是否存在日志检测线程 <br>
 **/
	public DebugWorker isDebugWorkerExist(String deviceMac)
	{   
		// Returns the worker itself, or null when permission is off, the map is empty, or the key
		// is absent.
		if(mDebugProfiles ==null || !mDebugProfiles.isSdkPermission())
			return null;
		
		if(mDebugWorkerMap==null || mDebugWorkerMap.size() ==0)
			return null;
		
		String key=IBGattUtils.formatMapKey(deviceMac).replace(":", "");;
		if(key!=null && mDebugWorkerMap.containsKey(key))
		{
		  return mDebugWorkerMap.get(key);
		}
		return null;
	}
	
	
	/**
	 * Unlike initDebugWorkers, this starts the new worker immediately.
	 */
	public void createDebugWorker(String deviceMac,boolean logCompression)
	{   
		if(isDebugWorkerExist(deviceMac)!=null)
			return ;
		
		if(mDebugProfiles ==null ||!mDebugProfiles.isSdkPermission())
			return ;
		
		String key=IBGattUtils.formatMapKey(deviceMac).replace(":", "");;
		if(key!=null && !mDebugWorkerMap.containsKey(key))
		{
			Log.e("LS-BLE", "create debug log worker  >> "+key);
			DebugWorker debugWorker=new DebugWorker(mContext,key,this.mDebugProfiles,logCompression);
			mDebugWorkerMap.put(key, debugWorker);
			debugWorker.startWorking(key);
		}
	}
	
    /**
     * 销毁监测线程，停止监测
	**/
	public synchronized void destoryAllDebugWorker()
	{	
		Log.e("LS-BLE", "remove all debug log worker.....");
		// Each worker is destroyed before the map is cleared, so none stays running outside the
		// map.
		if(mDebugWorkerMap!=null && mDebugWorkerMap.size()>0)
		{
			Iterator<Map.Entry<String, DebugWorker>> iter = mDebugWorkerMap.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, DebugWorker> entry = iter.next();
				DebugWorker statisticWorker = entry.getValue();
				statisticWorker.destoryInstance();
			}
			mDebugWorkerMap.clear();
		}
	}
	
	
	private boolean isCommonAction(ActionEvent eventType) {
		// Types listed here are common events; any other type, such as Scan_Caching or
		// Reset_Protocol, goes to the single-device path.
		if (ActionEvent.Start_Service == eventType  //启动服务
					|| ActionEvent.Stop_Service == eventType   //停止服务
					|| ActionEvent.Stop_Scan == eventType  //取消扫描
					|| ActionEvent.Start_Scan == eventType  //启动扫描
					|| ActionEvent.Close_Bluetooth == eventType  //关闭蓝牙
					|| ActionEvent.Enable_Bluetooth == eventType  //开启蓝牙
					|| ActionEvent.Call_State_Changed == eventType //拨号状态
					|| ActionEvent.App_Message == eventType  //app消息
					|| ActionEvent.Stop_SDK == eventType  //停止sdk相关服务
					|| ActionEvent.Start_SDK == eventType  //启动sdk相关服务
					|| ActionEvent.Warning_Message == eventType//警告信息
					|| ActionEvent.Upgrade_Message == eventType//升级消息
					|| ActionEvent.Broadcast_Message == eventType//广播消息
					|| ActionEvent.Scan_Results == eventType //扫描结果
					|| ActionEvent.Restart_Service == eventType//重启服务
					|| ActionEvent.Bluetooth_Status == eventType//蓝牙状态
					|| ActionEvent.Scan_Message == eventType//扫描信息
					|| ActionEvent.Restart_Bluetooth == eventType//重启蓝牙
					|| ActionEvent.Ble_Event_Change == eventType//蓝牙事件变化
					|| ActionEvent.Bluetooth_Status == eventType//蓝牙状态
					|| ActionEvent.Update_Event == eventType//更新事件
					|| ActionEvent.Set_Measure_Device == eventType//设置测试设备
					|| ActionEvent.Add_Device == eventType//添加设备
					|| ActionEvent.Program_Exception == eventType//程序异常
					|| ActionEvent.Add_Action == eventType//添加事件
					|| ActionEvent.Connect_Failure == eventType//连接失败
					|| ActionEvent.Message_Remind == eventType//消息提醒
					|| ActionEvent.Check_Permission == eventType//权限检测
					|| ActionEvent.Scan_Timeout == eventType//扫描超时
					|| ActionEvent.Release_Resources == eventType//停止sdk释放相关资源
					|| ActionEvent.Update_Gps_Status == eventType//更新GPS
					|| ActionEvent.Notification_Service == eventType//通知栏
					|| ActionEvent.Access_Service == eventType//Accessibility类型通知
					|| ActionEvent.Device_Filter == eventType//设备过滤
					|| ActionEvent.Operating_Msg == eventType//操作消息
					|| ActionEvent.Close_Gatt == eventType//关闭gatt
					|| ActionEvent.Close_Gatt_Request == eventType  //请求关闭gatt客户端
					|| ActionEvent.Cancel_Connection == eventType//取消连接
					|| ActionEvent.Callback_Msg == eventType//回调消息
					|| ActionEvent.Check_Connected == eventType//检查连接
					|| ActionEvent.Player_Service == eventType//播放器服务
					|| ActionEvent.Measure_Devices == eventType//测试设备
					){
				return true;
			}
			return false;
		}
		
		private void addDeviceActionEvent(String macAddress,ActionEventInfo logInfo) {
			try {
				if(mDebugWorkerMap==null || mDebugWorkerMap.size()==0 || logInfo==null)
					return;
				
				 ActionEvent eventType=logInfo.getEventType();
				 String key=IBGattUtils.formatMapKey(macAddress).replace(":", "");
			     // Events for an address with no worker are discarded.
			     if(key==null || mDebugWorkerMap.get(key)==null || !(mDebugWorkerMap.get(key) instanceof DebugWorker))
			    	 return;
			     
			     DebugWorker logWorker=mDebugWorkerMap.get(key);
			     // Scan-cache and protocol-reset events are written only while the device is
			     // disconnected. For a connected key, isConnected returns true and the event is
			     // skipped.
			     if(ActionEvent.Scan_Caching == eventType  || ActionEvent.Reset_Protocol ==eventType)
			     {
			    	 if(!IBGattClientManager.getInstance().isConnected(key))
			    		  logWorker.addActionEvent(logInfo);
			    	 else
			    	      ; // 如果设备已连接，扫描的数据和重置协议不记录在蓝牙连接的文件里面
			     }else{
			    	 logWorker.addActionEvent(logInfo);
			     }
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	
		private void addCommonActionEvent(String macAddress,ActionEventInfo logInfo) {
			try {
				if(logInfo==null)
					return;
				
				// A null address gives a null key, which sends the event to every worker.
				String key=macAddress!=null?IBGattUtils.formatMapKey(macAddress).replace(":", ""):null;
			     if(key==null || mDebugWorkerMap.get(key)==null || !(mDebugWorkerMap.get(key) instanceof DebugWorker))
			     {
					// Fan-out path, taken when no worker matches the address.
					Iterator<Map.Entry<String, DebugWorker>> iter = mDebugWorkerMap.entrySet().iterator();
					while (iter.hasNext()) {
						Map.Entry<String, DebugWorker> entry = iter.next();
						DebugWorker logWorker = entry.getValue();;
						if(logWorker!=null)
						{   
							 String mac=entry.getKey();
						     ActionEvent eventType=logInfo.getEventType();
							 // Connected devices skip the scan-related types Start_Scan,
							 // Stop_Scan, Scan_Message, Scan_Results and Scan_Timeout;
							 // disconnected ones receive everything.
							 if(IBGattClientManager.getInstance().isConnected(mac))
							 {   
								// 如果已连接,扫描广播类型不监测
								if(ActionEvent.Stop_Scan != eventType && ActionEvent.Start_Scan != eventType
										&& ActionEvent.Scan_Message != eventType  && ActionEvent.Scan_Results != eventType
										&& ActionEvent.Scan_Timeout != eventType)
									logWorker.addActionEvent(logInfo);
							 }else {
								logWorker.addActionEvent(logInfo);
							}
						}
					}
		     } else {// 添加到对应的设备跟踪线程
				    // A matching worker gets the event regardless of its connection state.
				    DebugWorker logWorker=mDebugWorkerMap.get(key);	
				    logWorker.addActionEvent(logInfo);
		     }
	   } catch (Exception e) {
		  e.printStackTrace();
	   }
  }

	/**
	 * 获取设备日志路径
	 * **/
	public String getPath(){
		// Returns the path stored by setDebugFilePath, which is null before permission allows a
		// path to be set. The calrovia/msg fallback applies only when no profiles object exists.
		if(mDebugProfiles !=null)
		    return mDebugProfiles.getFilePath();
		
		return FileManagerUtils.getFilePath(null, "calrovia/msg", mContext);
	}
	
	/**
	   * 设置文件夹路径参数 <br>
	   @param path 日志文件夹路径 		
	**/
	public synchronized void setDebugFilePath(String path,String userName,String appversion){
		try {
				if(!mDebugProfiles.isSdkPermission())
				{
					Log.e("LS-BLE", "failed to create log file path:"+path+"; no permission="+mDebugProfiles.isSdkPermission());
					return;
				}
				if(userName !=null && userName.length()>0)
					mDebugProfiles.setUserName(userName);
				
				if(appversion!=null && appversion.length()>0)
					mDebugProfiles.setAppVersion(appversion);
				
				Log.e("LS-BLE", "set custom log file path >> " + path + "; appversion:" + appversion);
				
				// An empty or null path argument is handed to FileManagerUtils along with the
				// calrovia/log default folder.
				String logFilePath = FileManagerUtils.getFilePath(path, "calrovia/log", mContext);
				mDebugProfiles.setFilePath(logFilePath);
				
				// Each file returned by getHistoryFiles for argument 7 is deleted, and the delete
				// result is not checked.
				List<File> historyFiles=LogFileInfo.getHistoryFiles(new File(logFilePath), 7);
				if(historyFiles!=null && historyFiles.size()>0)
				{
					for(File delfile : historyFiles)
					{	
						Log.e("LS-BLE","delete log file >> "+delfile.getAbsolutePath());
						delfile.delete();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("LS-BLE", "faield to delete file,has exception >>"+e.toString());
			}
	}
	
	
	
	
	/**
	 * 设置debug开关
	 ***/
	public void setDebugPermission(boolean isSdkAvailable)
	{
		if(mDebugProfiles !=null)
			mDebugProfiles.setSdkPermission(isSdkAvailable);
		else
		{
			// A replacement profiles object starts without the file path or app version set
			// earlier.
			mDebugProfiles=new DebugProfiles(false);
			mDebugProfiles.setSdkPermission(isSdkAvailable);
		}
	}
	
	public Context getContext(){
		return mContext;
	}
}
