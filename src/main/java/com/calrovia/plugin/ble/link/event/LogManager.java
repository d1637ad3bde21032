/*
 * Routes log events for BLE devices to one LogWorker per device address, keyed by the address with
 * colons removed. init must run first: it creates the worker map and a HandlerThread whose Handler
 * receives every event, and it sets the log path through cleanOldLogs. sendMessage makes sure
 * workers exist for the address and for the FFFFFFFFFFFF key, then posts a LogTask. On the report
 * thread that task calls dispatchToWorkers for the types isKnownEvent lists and dispatch for the
 * rest. Creating, finding, removing, sending and cleanup all do nothing until config reports
 * ready.
 */
package com.calrovia.plugin.ble.link.event;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;

import com.calrovia.plugin.ble.link.gatt.GattManager;
import com.calrovia.plugin.ble.link.gatt.IBGattUtils;
import com.calrovia.plugin.ble.utils.FileUtils;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListMap;

public class LogManager {

    private static final String TAG = "LS-BLE";

    private Context context;
    /**
     * Shared by every worker created here; its log path starts as null and is set by cleanOldLogs.
     */
    private LogConfig config = new LogConfig(false);
    /**
     * Sorted concurrent map from colon-free address to worker. It stays null until init, and
     * createWorker and removeWorker use it without a null check, so init must run before them.
     */
    private Map<String, LogWorker> workers;
    private HandlerThread reportThread;
    private Handler reportHandler;
    /**
     * Given to workers that createWorkers makes and to device workers that sendMessage makes;
     * sendMessage creates the FFFFFFFFFFFF worker with false instead.
     */
    private boolean enabled;

    public boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    private LogManager() {
        config.setLogPath(null);
    }

    private static LogManager instance;

    public static synchronized LogManager getInstance() {
        if (instance == null) {
            instance = new LogManager();
        }
        return instance;
    }

    @SuppressLint("NewApi")
    public synchronized void init(Context context, boolean isLog) {
        // Each call replaces the map, so workers from an earlier init can no longer be reached,
        // and it also starts a new report thread.
        this.workers = new ConcurrentSkipListMap<>();

        this.context = context;

        this.reportThread = new HandlerThread("ReportCentreThread");
        this.reportThread.start();

        this.reportHandler = new Handler(reportThread.getLooper());

        // 调试模式
        config.setDebugMode(isLog);
        String version = IBGattUtils.getAppVersionCode(context);
        config.setVersion(version);


        // Resolves and stores the log path under calrovia/log and deletes files older than seven
        // days. It returns at once if config is not ready yet.
        this.cleanOldLogs(DEFAULT_PATH, null, version);

    }

    public void createWorkers(Set<String> macs) {

        // Unlike createWorker, this does not start new workers. Instead each one gets a
        // Measure_Devices event carrying the original address as its first message.
        if (null != config && config.isReady()) {

            if (null != macs && macs.size() != 0) {
                for (String mac : macs) {
                    String key = IBGattUtils.formatMapKey(mac);
                    key = key.replace(":", "");

                    if (key == null) {
                        break;
                    }

                    if (workers != null && !workers.containsKey(key)) {
                        LogWorker worker = new LogWorker(context, key, config, getEnabled());
                        Log.e(TAG, "save debug log worker:" + key + "; obj=" + worker);
                        workers.put(key, worker);
                        worker.handle(new EventMessage(LogType.Measure_Devices, true, mac, null));
                    }
                }
            }
        }
    }

    public synchronized void removeWorker(String mac) {

        if (null != config && config.isReady()) {

            String key = IBGattUtils.formatMapKey(mac);
            key = key.replace(":", "");
            if (null != key && workers.containsKey(key)) {
                // After removal, the next sendMessage for this address creates a fresh worker,
                // because getWorker then returns null.
                workers.get(key).stop();
                workers.remove(key);
            }
        }
    }

    public void refreshWorkers() {
        if (null != config && config.isReady()) {

            if (workers != null && workers.size() != 0) {
                Iterator iter = workers.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry entry = (Map.Entry) iter.next();
                    LogWorker val = (LogWorker) entry.getValue();
                    // Re-applies each worker's own enabled flag through setEnabled; the manager's
                    // flag is not pushed to workers here.
                    val.setEnabled(val.getEnabled());
                }
            }
        }
    }

    public synchronized void sendMessage(String mac, LogType type, boolean success, String value, String extra) {

        if (null != config && config.isReady() && config.isReportEnabled()) {

            if (reportHandler == null) return;

            // Workers are created on the calling thread before the task is posted, so the report
            // thread finds them. The FFFFFFFFFFFF worker is created disabled.
            if (!TextUtils.isEmpty(mac) && getWorker(mac) == null) {
                this.createWorker(mac, getEnabled());
            }

            if (this.getWorker("FFFFFFFFFFFF") == null) {
                this.createWorker("FFFFFFFFFFFF", false);
            }

            final EventMessage message = new EventMessage(type, success, value, extra);
            message.setExtraInfo(mac);
            // Dispatch happens on the report thread, one task at a time in posting order, not on
            // the caller's thread.
            reportHandler.post(new LogTask(this, type, mac, message));
        }
    }

    // 删除7天前的日志文件
    public synchronized void cleanOldLogs(String logPath, String mac, String version) {
        // Non-empty mac and version values update config first. The path is resolved from logPath,
        // with calrovia/log as the fallback, and stored in config before expired files are listed
        // and deleted.
        try {
            if (!config.isReady()) return;
            if (mac != null && mac.length() > 0) {
                config.setDeviceMac(mac);
            }
            if (version != null && version.length() > 0) {
                config.setVersion(version);
            }

            Log.e(TAG, "#LogPath=" + logPath + "; AppVersion=" + version);

            final String resolvedLogPath = FileUtils.resolveLogPath(logPath, DEFAULT_PATH, context);

            // log save path
            config.setLogPath(resolvedLogPath);

            //查找超过7天的过期日志
            List<File> fileList = LogFileInfo.listExpired(new File(resolvedLogPath), 7);
            if (fileList != null && fileList.size() > 0) {
                for (File file : fileList) {
                    Log.e(TAG, "delete log file >> " + file.getAbsolutePath());
                    // The boolean result is ignored, so a file that cannot be deleted is neither
                    // reported nor retried.
                    file.delete();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "faield to delete file,has exception >>" + e.toString());
        }
    }


    public void setDebugMode(boolean debugMode) {
        if (config != null) {
            config.setDebugMode(debugMode);
        } else {
            this.config = new LogConfig(false);
            this.config.setDebugMode(debugMode);
        }
    }

    public LogWorker getWorker(String mac) {
        // Returns null when config is not ready, when the map is null or empty, or when the
        // colon-free key is absent. The key is built as in createWorker so that lookups match.
        if (null != config && config.isReady()) {

            if (workers != null && workers.size() != 0) {
                String key = IBGattUtils.formatMapKey(mac);
                key = key.replace(":", "");
                if (null != key && workers.containsKey(key)) {
                    return workers.get(key);
                }
            }
        }

        return null;
    }

    public void createWorker(String mac, boolean enabled) {
        // Both this check and the containsKey check below keep an existing worker from being
        // replaced. A new worker is started at once with its key.
        if (this.getWorker(mac) != null) return;

        if (null != config && config.isReady()) {
            String key = IBGattUtils.formatMapKey(mac);
            key = key.replace(":", "");
            if (null != key && !workers.containsKey(key)) {

                Log.e(TAG, "create debug log worker  >> " + key);

                LogWorker worker = new LogWorker(context, key, config, enabled);
                workers.put(key, worker);
                worker.start(key);
            }
        }
    }

    boolean isKnownEvent(LogType type) {
        // Returns true for the general service, scan, Bluetooth, SDK and message types listed,
        // which LogTask sends to dispatchToWorkers. Any other type, such as Scan_Caching or
        // Reset_Protocol, returns false and goes to dispatch.
        if (LogType.Start_Service != type &&
                LogType.Stop_Service != type &&
                LogType.Stop_Scan != type &&
                LogType.Start_Scan != type &&
                LogType.Close_Bluetooth != type &&
                LogType.Enable_Bluetooth != type &&
                LogType.Call_State_Changed != type &&
                LogType.App_Message != type &&
                LogType.Stop_SDK != type &&
                LogType.Start_SDK != type &&
                LogType.Warning_Message != type &&
                LogType.Upgrade_Message != type &&
                LogType.Broadcast_Message != type &&
                LogType.Scan_Results != type &&
                LogType.Restart_Service != type &&
                LogType.Bluetooth_Status != type &&
                LogType.Scan_Message != type &&
                LogType.Restart_Bluetooth != type &&
                LogType.Ble_Event_Change != type &&
                LogType.Bluetooth_Status != type &&
                LogType.Update_Event != type &&
                LogType.Set_Measure_Device != type &&
                LogType.Add_Device != type &&
                LogType.Program_Exception != type &&
                LogType.Add_Action != type &&
                LogType.Connect_Failure != type &&
                LogType.Message_Remind != type &&
                LogType.Check_Permission != type &&
                LogType.Scan_Timeout != type &&
                LogType.Release_Resources != type &&
                LogType.Update_Gps_Status != type &&
                LogType.Notification_Service != type &&
                LogType.Access_Service != type &&
                LogType.Device_Filter != type &&
                LogType.Operating_Msg != type &&
                LogType.Close_Gatt != type &&
                LogType.Close_Gatt_Request != type &&
                LogType.Cancel_Connection != type &&
                LogType.Callback_Msg != type &&
                LogType.Check_Connected != type &&
                LogType.Player_Service != type &&
                LogType.Measure_Devices != type
        ) {
            return false;
        }

        return true;
    }

    void dispatch(String mac, EventMessage event) {
        try {

            if (workers == null || workers.size() == 0) return;
            if (event == null) return;

            LogType type = event.getEventType();
            LogWorker worker = null;

            String key = IBGattUtils.formatMapKey(mac);
            key = key.replace(":", "");

            // Only this address's worker is used; if the address has no worker, the event is
            // dropped.
            if (null != key && workers.get(key) != null && workers.get(key) instanceof LogWorker) {
                worker = workers.get(key);
            } else {
                return;
            }

            // These two types are written only while GattManager has no gatt for the key; once a
            // gatt exists for it, they are dropped.
            if (LogType.Scan_Caching == type || LogType.Reset_Protocol == type) {
                if (!GattManager.getInstance().hasGatt(key)) {
                    worker.handle(event);
                }
            } else {
                worker.handle(event);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    final void dispatchToWorkers(String mac, EventMessage event) {
        try {

            if (event == null) return;

            String key = null;

            if (mac != null) {
                key = IBGattUtils.formatMapKey(mac);
                key = key.replace(":", "");
            }

            // If the address has its own worker, the event goes only to that worker. With a null
            // or unknown address, it is broadcast to every worker.
            if (key == null || workers.get(key) == null || !(workers.get(key) instanceof LogWorker)) {


                Iterator iter = workers.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry entry = (Map.Entry) iter.next();
                    LogWorker val = (LogWorker) entry.getValue();
                    if (null != val) {
                        key = (String) entry.getKey();
                        LogType type = event.getEventType();
                        // The five scan types skip workers whose key has a gatt; any other type
                        // reaches every worker in the map.
                        if (GattManager.getInstance().hasGatt(key)) {
                            if (LogType.Stop_Scan != type &&
                                    LogType.Start_Scan != type &&
                                    LogType.Scan_Message != type &&
                                    LogType.Scan_Results != type &&
                                    LogType.Scan_Timeout != type) {

                                val.handle(event);
                            }
                        } else {
                            val.handle(event);
                        }
                    }
                }
            } else {
                (workers.get(key)).handle(event);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getLogPath() {
        if (config != null) {
            return config.getLogPath();
        } else {
            // This fallback uses "calrovia/msg", not the "calrovia/log" path that init cleans.
            return FileUtils.resolveLogPath(null, DEFAULT_LOG_FILE_PATH, context);
        }
    }

    private static final String DEFAULT_LOG_FILE_PATH = "calrovia/msg";
    private static final String DEFAULT_PATH = "calrovia/log";

    public Context getContext() {
        return context;
    }

}
