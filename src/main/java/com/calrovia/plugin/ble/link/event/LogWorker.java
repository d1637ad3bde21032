/*
 * Writes one device's events to a plain-text log file on a dedicated handler thread. The
 * constructor resolves the log directory and starts the thread. It then reopens the newest file
 * found for the device, or creates file number 1 with an environment header. start and handle post
 * messages onto that thread, marked by arg1, and write appends a line to the current file.
 * appendMessage rolls over to the next numbered file once the current one would pass 10485760
 * bytes, zipping the full file first when compression is enabled. stop quits the looper, after
 * which posting calls do nothing.
 */
package com.calrovia.plugin.ble.link.event;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.calrovia.plugin.ble.link.gatt.IBGattUtils;
import com.calrovia.plugin.ble.utils.DateUtils;
import com.calrovia.plugin.ble.utils.FileUtils;
import com.calrovia.plugin.ble.utils.ZipHelper;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 日志监测线程
 * **/
@SuppressLint({ "SimpleDateFormat", "NewApi", "DefaultLocale" })
public class LogWorker {
	/** 启动日志监测 */
	private final static int MSG_START = 1;
	/** 添加统计事件 */
	private final static int MSG_ADD_ACTION_EVENT_FOR_LOG = 8;

	// Both handler fields are cleared by stop; start and handle test them before posting.
	private HandlerThread logHandlerThread;
	private Handler logHandler;
	private Context mContext;
	// DateUtils.defaultDateFormat is shared across all workers; SimpleDateFormat is not
	// thread-safe, and each worker formats on its own handler thread as well as on the
	// constructing thread.

	boolean stopped;
	
	// The file currently written to; appendMessage replaces it on rollover, so write always
	// targets the newest number.
	private File logReportFile;
	// Holds the device MAC, running file number, version and path used by buildFileName; the
	// number grows by one at each rollover.
	private LogFileInfo mActiveFileInfo;
	private String mLogFilePath;
	String mac;
	
	// With a value of 1, every zipFile call that passes its checks zips at once, and the pending
	// list is emptied in the same call.
	private static final int ZIP_FILES_COUNT = 1;
	private boolean enabled;// 是否支持zip压缩
	
	private  List<File> logfiles;//需要压缩的文件
	

	public String getDeviceMac() {
		return mac;
	}

	public boolean getEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
	// Each instance starts its own HandlerThread, so stop must be called to end it.
	// When an editable file already exists for this device it is reopened and a new start header
	// is appended; otherwise file number 1 is created.
	public LogWorker(Context ctx,String mapKey,LogConfig model,boolean compression) {
		this.mac = mapKey;
		// Colons are stripped and letters upper-cased, so "aa:bb:cc:dd:ee:ff" becomes
		// "AABBCCDDEEFF" for file lookup; mac keeps the key as passed.
		String deviceMac=mapKey.replace(":", "").toUpperCase();
		
		this.mContext = ctx;

		// The thread's looper must exist before WorkerHandler is built on it, hence start precedes
		// getLooper.
		logHandlerThread = new HandlerThread("LogWorkerHandler");
		logHandlerThread.start();
		logHandler = new WorkerHandler(this, logHandlerThread.getLooper());

		// The directory must be set before findLatest and buildFileName, which both use it.
		mLogFilePath = FileUtils.resolveLogPath(model.getLogPath(), "calrovia/log", ctx);
		mActiveFileInfo = LogFileInfo.findLatest(new File(mLogFilePath), deviceMac);
		enabled = compression;
		logfiles=new ArrayList<File>();
		
		// A null result means findLatest found no earlier file for this device in that directory.
		if (mActiveFileInfo == null) {
			mActiveFileInfo = new LogFileInfo();
			mActiveFileInfo.setDeviceMac(deviceMac);
			mActiveFileInfo.setNumber(1);
			mActiveFileInfo.setVersion(model.getAppVersion());
			logReportFile = new File(mActiveFileInfo.buildFileName(mLogFilePath));
			Log.e("LS-BLE", "create new debug worker >>" + mLogFilePath + ";" + " filePath>>" + logReportFile);
			createlogFile(logReportFile);
		} else {
			logReportFile = new File(mActiveFileInfo.getFilePath());
			Log.e("LS-BLE", "editing the same log file >> " + logReportFile.getAbsolutePath() + "; deviceMac="+deviceMac);
			// Blank lines and a new start time separate this session from earlier ones in the same
			// file.
			appendMessage(logReportFile, "\r\n\r\n");
			appendMessage(logReportFile, "Start Time:" + DateUtils.defaultDateFormat.format(new Date(System.currentTimeMillis())));
			appendMessage(logReportFile, "------------------------------------");
			appendMessage(logReportFile, getTitleBar());
		}
	}
	/** 启动日志记录 */
	public void start(String mapkey) {
		// After stop both fields are null, so later calls are silently dropped instead
		// of posting to a dead looper.
		if (logHandler == null || logHandlerThread == null)
			return;

		// obtainMessage reuses a pooled Message; arg1 carries the message kind and obj the
		// payload.
		Message msg = logHandler.obtainMessage();
		msg.arg1 = MSG_START;
		msg.obj = mapkey;
		logHandler.sendMessage(msg);
	}
	
	/** 添加日志事件 */
	public synchronized void handle(EventMessage logInfo) {
		if (logHandler == null || logHandlerThread == null)
			return;

		Message msg = logHandler.obtainMessage();
		msg.arg1 = MSG_ADD_ACTION_EVENT_FOR_LOG;
		msg.obj = logInfo;
		logHandler.sendMessage(msg);
	}
	/** 注销监测线程 */
	@SuppressLint("NewApi")
	public void stop() {
		try {
			if (logHandler != null) {
				logHandler.getLooper().quitSafely();
				logHandler = null;
			}
			if (logHandlerThread != null) {
				logHandlerThread.quitSafely();
				logHandlerThread = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** 写入一行日志（由WorkerHandler在日志线程上调用） */
	void write(String mac, String message) {
		appendMessage(logReportFile, message);
	}

	private String getTitleBar() {
		// Tab-separated column names written under each session's start line.
		StringBuffer strBuffer = new StringBuffer();
		strBuffer.append("Time");
		strBuffer.append("\t\t");
		strBuffer.append("Event");
		strBuffer.append("\t\t\t");
		strBuffer.append("DataType");
		strBuffer.append("\t");
		strBuffer.append("Remark");
		strBuffer.append("\t\t");
		strBuffer.append("SourceData");
		return strBuffer.toString();
	}
	
	private String getTitleBarWithCustomTest() {
		StringBuffer strBuffer = new StringBuffer();
		strBuffer.append("Time");
		strBuffer.append("\t\t\t");
		strBuffer.append("msg");
		return strBuffer.toString();
	}

	/** 创建日志文件 */
	private void createlogFile(File file) {
		// Guards against a null file; nothing is created and the file info keeps its previous
		// path.
		if (file == null) {
			Log.e("LS-BLE", "failed to create log file with invalid file." + file);
			return;
		}
		try {
			// The path is recorded before the existence check, so a file that already exists still
			// becomes the active one.
			mActiveFileInfo.setFilePath(file.getAbsolutePath());
			// The header is written only when the file is new; an existing file is left as it is.
			if (!file.exists()) {
				file.createNewFile(); // 创建文件
				Log.e("LS-BLE", "log file path >>" + file.getAbsolutePath());
				appendMessage(file, "Test Environment:");
				appendMessage(file, "SDK Version:2.3.4-20230803");
				appendMessage(file, IBGattUtils.getPhoneMessage().toString());
				appendMessage(file, "\r\n\r\n");
				appendMessage(file, "Start Time:" + DateUtils.defaultDateFormat.format(new Date(System.currentTimeMillis())));
				appendMessage(file, "------------------------------------");
				appendMessage(file, getTitleBar());
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** 保存日志信息，超过10MB时换新文件 */
	private synchronized void appendMessage(File file, String message) {
		FileWriter writer;
		try {
			if (file == null || !file.isFile())
				return;

			if (!file.exists())
				return;

			if(message==null || message.length()==0)
			   return;
			
			String msg = message + "\r\n";
			// Example: a file of 10485700 bytes plus a 100-character message gives 10485800 >
			// 10485760, so file 3 is closed and file 4 begins.
			if (file.length() + message.length() > 10485760L) {
				// zipFile does nothing unless compression is enabled; the numbering still advances
				// either way.
				zipFile(file);
				int number = mActiveFileInfo.getNumber() + 1;
				mActiveFileInfo.setNumber(number);
				logReportFile = new File(mActiveFileInfo.buildFileName(mLogFilePath));
				createlogFile(logReportFile);
				// The new file holds only its header, so this recursive call normally takes the
				// else branch and writes the message.
				appendMessage(logReportFile, message);
				
			} else {
				// The file is reopened in append mode for every line and closed straight after, so
				// no writer is held between calls.
				writer = new FileWriter(file, true);
				writer.write(msg);
				writer.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * 创建zip文件 <br>
	 **/
	public void zipFile(File srcFile) {
		if (srcFile == null || !srcFile.exists() || !srcFile.isFile())
			return;

		// Without active file info, a directory or the enabled flag, the file is not queued.
		if (mActiveFileInfo == null || mLogFilePath == null || !enabled)
			return;
		logfiles.add(srcFile);
		if (logfiles.size() >= ZIP_FILES_COUNT) {
			ArrayList<File> zips = new ArrayList<File>();
			zips.add(srcFile);

			// The archive name joins the device MAC with a timestamp from ZipHelper.zipFormat and
			// is written into the log directory.
			String zipName = String.format("%s-%s.zip", mActiveFileInfo.getDeviceMac(), ZipHelper.zipFormat.format(new Date()));
			ZipHelper.zipFiles(zips, mLogFilePath, zipName);
			logfiles.clear();
		}
	}



	private String getFilePath() {
		try {
			// Returns the literal text "NULL" instead of null when there is no file.
			if (logReportFile == null || logReportFile.getAbsolutePath() == null)
				return "NULL";

			return logReportFile.getAbsolutePath().toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "NULL";
	}
	public File getLogFile() {
		return logReportFile;
	}
	
}
