/*
 * Drives a firmware update of a connected device over its DFU GATT service, one step at a time.
 * The constructor parses the file into firmware items and builds a queue of protocol steps: six
 * per item, then activate-and-reset and a final wait. It also splits the first item into frames,
 * and startDownloading sends the first step. After that, the flow moves only through the listener
 * from getProtoWorkerListener. Write confirmations go to handleWriteResponseEvent and DFU
 * notifications to parseDfuPackage, and both use getNextWorkingflow and handleProtocolWorkingflow
 * to send the next command through the A6SyncWorker. Several steps advance only after both a write
 * confirmation and a matching notification, tracked by boolean flags that the two paths share.
 */
package com.calrovia.plugin.ble.device.proto.A6;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.calrovia.plugin.ble.data.LSErrorCode;
import com.calrovia.plugin.ble.data.LSUpgradeState;
import com.calrovia.plugin.ble.device.proto.A5.parser.A5OtaFile;
import com.calrovia.plugin.ble.device.proto.IProtoAction;
import com.calrovia.plugin.ble.device.proto.IProtoMessage;
import com.calrovia.plugin.ble.device.proto.IProtoServiceProfiles;
import com.calrovia.plugin.ble.device.proto.IProtoWorkerListener;
import com.calrovia.plugin.ble.link.gatt.IBGattPacket;
import com.calrovia.plugin.ble.link.log.ActionEvent;
import com.calrovia.plugin.ble.link.log.BaseDebugLogger;
import com.calrovia.plugin.ble.link.log.BleDebugLogger;
import com.calrovia.plugin.ble.utils.ByteUtils;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

/**
 * Logging goes through printLogMessage and getGeneralLogInfo from BaseDebugLogger, tagged with the
 * device address.
 */
public class A6OtaPlugin extends BaseDebugLogger{

	/**
	 * Number of frames sent between receipt notifications. It is written to the device as the
	 * notify-request value in the init step, and the file-data step pauses after every sixth
	 * confirmed frame until a 0x11 notification arrives.
	 */
	private static final int MAX_FRAME_FOR_EACH_CONNECTION_INTERVAL = 6;
    
	protected static final int DFU_OP_CODE_START_DFU = 0x01;//开始dfu
    protected static final int DFU_OP_CODE_RECEIVE_FIRMWARE_IMAGE = 0x03;//准备接收数据
    protected static final int DFU_OP_CODE_VALIDATE = 0x04;//校验数据
    protected static final int DFU_OP_CODE_ACTIVATE_AND_RESET = 0x05;//激活并重启
    protected static final int DFU_OP_CODE_PACKET_RECEIPT_NOTIFY_REQ = 0x08; // optional 通知包，设置通知回包的数量
    protected static final int DFU_OP_CODE_RESPONSE_CODE = 0x10;
    protected static final int DFU_OP_CODE_PACKET_RECEIPT_NOTIFY = 0x11; // optional 接收通知包
    
    protected static final int UPDATE_MODEL_BOOTLOADER	= 0x01;
    protected static final int UPDATE_MODEL_SOFT_DEVICE = 0x02;
    protected static final int UPDATE_MODEL_APPLICATION  	 = 0x04;
    
    /* 下面是更新的参数*/
	private A5OtaFile currentUpdateItem;//目前需要更新的数据项
    
	/**
	 * Frames of the current item still to send. The file-data step removes index 0 each time, so
	 * an empty list means the item is fully written.
	 */
	private List<byte[]> mFileDataList;//拆分包,存放固件文件的数据
    
    private int upgradeFileSize;//固件数据文件的大小，单位是byte
    
    /**
     * Highest progress value reported so far. Only callbackUpgradeProgress raises it, and the
     * failure log prints it.
     */
    private int upgradeProgressValue;//更新百分率
    
    /**
     * Counts write confirmations during file data. A 0x11 notification resets it to 0, and so does
     * the frame list running out.
     */
    private int maxFrameIndex;//每6次记录一次，因为每6帧手环默认会回应一次（最多）
    
    /**
     * Frames sent across all items, measured against mPacketCount for progress. It is reset only
     * when activate-and-reset is sent.
     */
    private int frameNumber;//当前帧的号码，主要是计算进度

    /**
     * Sum of the frame counts of every parsed item. The constructor computes it before the first
     * item is taken off the list.
     */
    private int mPacketCount;//包文件的大小，单位是frame
    
    /**
     * Set by a 0x11 notification and cleared each time a frame is sent.
     */
    private boolean isResponseForNext;//收到可以快速下包的通知
    
    /**
     * One of two signals needed to leave the image-size step; the other is that write's
     * confirmation. The first event to arrive sets it and the second advances. It is cleared when
     * validate is sent, so the next item starts fresh.
     */
    private boolean isReceiveStartData = false;//接收下初次发送imageSize的回应
    
    /**
     * Same two-signal rule for the end of file data: the last frame's confirmation and the 0x10
     * response to request 3. It is cleared when the init step's write is confirmed.
     */
    private boolean isReceiveVallData;//接收下第一次发送数据包的回应
    
    /**
     * Same rule for validate: its write confirmation and the 0x10 response to request 4. It is
     * cleared when start DFU is sent.
     */
    private boolean isResponseForValidate;//收到可以验证的通知
    
    /**
     * Read only in the constructor, where it is 0, so the first parsed item is taken.
     */
    private int firmwareIndex;
    
    /**
     * Items not yet started. The constructor removes the first, and each request-4 response
     * removes the next.
     */
    private List<A5OtaFile> otaFirmwares;//解析的文件列表
    
    /**
     * Steps built by initProtoActionQueue, in order. Once the current step has been removed, the
     * head is the step after it.
     */
    private Queue<IProtoMessage> currentProtocolMessageQueue;//当前更新流程队列
    
    private LSUpgradeState currentUpgradeStatus;//对外回调的状态
    
    /**
     * Step being worked on; every callback branches on it.
     */
    private IProtoAction currentWorkingflow;//真正流程命令状态
    
    private IProtoMessage currentProtocolMessage;				//当前协议消息
    
    private String mDeviceAddress;
    
    /**
     * Set by cancelDownloading, after which both listener callbacks ignore every event. Only
     * startDownloading clears it.
     */
    private boolean isDownloadingCancel;
    
    private File mImageFile;
    
    private String deviceModel;
    
    private A6SyncWorker mProtoWorker;
    
    /**
     * If the file yields no items, construction stops after reporting a failure. The queue and
     * current step stay null, so startDownloading only logs a warning. Order matters here: the
     * queue is built while otaFirmwares still holds every item, giving one six-step block per
     * item, and mPacketCount is summed before the first item is removed.
     */
    public A6OtaPlugin(A6SyncWorker worker, String macAddress, File file) {
	    	 mDeviceAddress =  macAddress;
	         deviceModel = worker.getCurrentDevice().getModelNumber();
	    	 mProtoWorker = worker;
	          if(!checkFirmwareFile(file,deviceModel)){
	        	  return;
	          }
	          String logStr = "#ScaleUpdate.File="+mImageFile.getName() + "; Model=" + deviceModel;
	          this.printLogMessage(getGeneralLogInfo(mDeviceAddress, logStr,ActionEvent.Upgrade_Message,null,true));
	          currentUpgradeStatus = LSUpgradeState.Upgrading;
	          currentProtocolMessageQueue = this.initProtoActionQueue();
	          firmwareIndex = 0;
	          for(int i = 0; i < otaFirmwares.size(); i++){
	        	 
	        	  mPacketCount+= ByteUtils.formatResponseDataArrays(otaFirmwares.get(i).getFileData(), 20).size();
	          }
	          currentUpdateItem = otaFirmwares.remove(firmwareIndex);
	          mFileDataList = ByteUtils.formatResponseDataArrays(currentUpdateItem.getFileData(), 20);
	          this.upgradeFileSize = currentUpdateItem.getFileSize();
	          // Takes the first step off the queue, which is start DFU when any item exists.
	          // getNextWorkingflow later drops each current step before peeking at the next.
	          currentProtocolMessage = currentProtocolMessageQueue.remove();
	          currentWorkingflow = currentProtocolMessage.getAction();
	     }
    
    /**
     * Works only while the current step is still start DFU. It also clears a cancel, but only
     * while the flow has not left that first step.
     */
    public void startDownloading(){
    	if(currentWorkingflow == IProtoAction.WRITE_START_DFU_COMMAND){
    		isDownloadingCancel = false;
    		this.handleProtocolWorkingflow(currentWorkingflow);
    	}else{
    		String logStr = "failed to start downloading,status error="+currentWorkingflow;
        	printLogMessage(this.getGeneralLogInfo(mDeviceAddress, logStr, ActionEvent.Warning_Message, null,true));
    	}
    	
    }
    
    /**
     * Only sets a flag. The listener then drops every later event, so the flow stays at its
     * current step.
     */
    public void cancelDownloading(){
    	String logStr = "cancel file downloading.";
    	printLogMessage(this.getGeneralLogInfo(mDeviceAddress, logStr, ActionEvent.Warning_Message, null,true));
    	isDownloadingCancel = true;
    }
  
    public IProtoWorkerListener getProtoWorkerListener(){
    	  return mProtoWorkerListener;
    }

   
   /**
    * Receives the GATT events passed in by the worker. Events from other services are ignored, and
    * a null service or characteristic ends the call early. Write confirmations may carry null
    * data; change notifications may not.
    */
   private IProtoWorkerListener mProtoWorkerListener = new IProtoWorkerListener(){

		@Override
		public void onCharacteristicWrite(UUID service,UUID characteristic, byte[] data, IBGattPacket type) {
			if(service == null || characteristic == null){
				return;
			}
			if(isDownloadingCancel){
				String logStr = "onCharacteristicWrite.Task canceled";
				printLogMessage(getGeneralLogInfo(mDeviceAddress, logStr, ActionEvent.Warning_Message,null, true));
				 return;
			}
			if(service.equals(IProtoServiceProfiles.DEVICE_DFU_SERVICE_UUID)){
				 handleWriteResponseEvent(data,characteristic);
			}
		}

		@Override
		public void onCharacteristicChange(UUID service, UUID characteristic, byte[] data) {
			if(service == null || characteristic == null || data == null){
				return;
			}
			if(isDownloadingCancel){
				String logStr = "onCharacteristicChange.Task canceled";
				printLogMessage(getGeneralLogInfo(mDeviceAddress, logStr , ActionEvent.Warning_Message,null, true));
				return;
			}
			if(service.equals(IProtoServiceProfiles.DEVICE_DFU_SERVICE_UUID)){
				parseDfuPackage(service, characteristic,data);
			}
			
		}

		@Override
		public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
			String logStr = "A6OtaPlugin.onMtuChanged:"+mtu+"; staus="+status;
        	printLogMessage(getGeneralLogInfo(mDeviceAddress, logStr, ActionEvent.Warning_Message,null, true));
			
		}
   };
   
   /**
    * Example with two items: start, image size, init, receive image, file data and validate for
    * item one, the same six for item two, then activate-and-reset and wait, 14 steps in all. The
    * file-data, activate and wait message objects are created once, so with several items the same
    * file-data object is queued more than once.
    */
   private Queue<IProtoMessage> initProtoActionQueue(){
        Queue<IProtoMessage> queues = new LinkedList<IProtoMessage>();
        
        final IProtoMessage activateResetMsg = new IProtoMessage(IProtoAction.WRITE_ACTIVATE_AND_RESET_COMMAND); //重启命令的流程
        final IProtoMessage writeFileDataMsg = new IProtoMessage(IProtoAction.WRITE_FILE_DATA_TO_DEVICE);			//传文件数据的流程
        final IProtoMessage receiveDataMsg = new IProtoMessage(IProtoAction.WAITING_TO_RECEIVE_DATA);				//等待回应数据
         
        if (otaFirmwares != null && otaFirmwares.size() > 0) {
        	   for(int index = 0 ;index<otaFirmwares.size(); index++){
        		   final   IProtoMessage startDfuMsg = new IProtoMessage(IProtoAction.WRITE_START_DFU_COMMAND);			 	// 1 开始升级的流程
                   final   IProtoMessage imageSizeMsg = new IProtoMessage(IProtoAction.WRITE_IMAGE_SIZE_COMMAND);		    // 2 写入第一包数据的流程
                   final   IProtoMessage initDfuMsg = new IProtoMessage(IProtoAction.WRITE_INIT_DFU_COMMAND);			    // 3 写入初始化参数流程
                   final   IProtoMessage imageSizeResp  = new IProtoMessage(IProtoAction.WRITE_RECEIVE_FIRMWARE_IMAGE_COMMAND);//发出准备接受数据
                   final   IProtoMessage validateMsg = new IProtoMessage(IProtoAction.WRITE_VALIDATE_FIRMWARE_COMMAND);      //发送校验的流程
                     
                   queues.add(startDfuMsg);
                   queues.add(imageSizeMsg);
                   queues.add(initDfuMsg);
                   queues.add(imageSizeResp);
                   queues.add(writeFileDataMsg);
                   queues.add(validateMsg);
        	   }
        	
         }
        queues.add(activateResetMsg);
        queues.add(receiveDataMsg);
        return queues;
    
    }
   
   
   /**
    * Removes the current step from the queue, then peeks at the next, makes it current and logs
    * it. It returns null at the end of the queue or when no queue was built, and
    * handleProtocolWorkingflow turns a null into a failure report.
    */
   protected synchronized IProtoAction getNextWorkingflow(){
		  if (currentProtocolMessageQueue != null){
				currentProtocolMessageQueue.remove(currentProtocolMessage);
				currentProtocolMessage = currentProtocolMessageQueue.peek();
				if(currentProtocolMessage == null || currentProtocolMessage.getAction() == null){
					return null;
				}
				currentWorkingflow = currentProtocolMessage.getAction();
				BleDebugLogger.printMessage(this, "next step is :"+currentWorkingflow, 3);	
				return currentWorkingflow;
		  }else {
		   	    currentProtocolMessage = null;
	     		currentWorkingflow = null;
			    return null;
	     }
	}
    
  
  
   
   /**
    * Handles write confirmations for the current step. Init and receive-image advance on their
    * confirmation alone. Image size, end of file data and validate also need a DFU notification,
    * and whichever of the two arrives first only sets that step's flag. Start DFU expects image
    * size next and sends it only when the current item has frames and a positive size.
    */
   private void handleWriteResponseEvent(byte[] data,UUID character){
		String log = null;
		if(currentWorkingflow == IProtoAction.WRITE_START_DFU_COMMAND){
			currentWorkingflow = getNextWorkingflow();
			if(currentWorkingflow == IProtoAction.WRITE_IMAGE_SIZE_COMMAND){
				 if(mFileDataList != null && mFileDataList.size() > 0 && upgradeFileSize > 0){
					 handleProtocolWorkingflow(currentWorkingflow);
				 }else{
					 log = "#Waiting.Resp="+currentWorkingflow;
					 printLogMessage(getGeneralLogInfo(mDeviceAddress, log, ActionEvent.Warning_Message,null,true));
				 }
			 }else{
				 log = "#Exception.Step="+currentWorkingflow;
				 printLogMessage(getGeneralLogInfo(mDeviceAddress, log, ActionEvent.Warning_Message,null,true));
			 }
		}else if(currentWorkingflow == IProtoAction.WRITE_IMAGE_SIZE_COMMAND){
			//Send by write request, but not receive data from CharacterChanged.
			if(isReceiveStartData){
				handleProtocolWorkingflow(getNextWorkingflow());
			}else{
				isReceiveStartData = true;
			}
		}else if(currentWorkingflow == IProtoAction.WRITE_INIT_DFU_COMMAND){
			isReceiveVallData = false;
			handleProtocolWorkingflow(getNextWorkingflow());
		}else if(currentWorkingflow == IProtoAction.WRITE_RECEIVE_FIRMWARE_IMAGE_COMMAND){
			// Reports the Upgrading state with error code 0 before the frames start.
			this.updateDeviceUpgradeStatus(LSUpgradeState.Upgrading, 0);
			handleProtocolWorkingflow(getNextWorkingflow());
		}else if(currentWorkingflow == IProtoAction.WRITE_FILE_DATA_TO_DEVICE){
			// Each confirmed frame triggers the next one. Example: confirmations 1 to 5 send at
			// once. On the 6th, the flow continues only if a 0x11 notification has already set
			// isResponseForNext; otherwise that notification sends the next frame when it comes.
			if(mFileDataList.size() > 0 ){
				maxFrameIndex++;
				if(maxFrameIndex > 0 && maxFrameIndex%MAX_FRAME_FOR_EACH_CONNECTION_INTERVAL == 0){
				   //有些情况下回调的通知没有收到回应，而是write request发送
					if(isResponseForNext){
						handleProtocolWorkingflow(currentWorkingflow);
					}
				}else{
					handleProtocolWorkingflow(currentWorkingflow);
				}
			}else{
				// With no frames left, the last frame has been confirmed. The counter resets, and
				// the step ends once the request-3 response also arrives.
				maxFrameIndex = 0;
				BleDebugLogger.openPrintMessage();
				if(isReceiveVallData){
					handleProtocolWorkingflow(getNextWorkingflow());
				}else{
					isReceiveVallData = true;
				}
			}
		}else if(currentWorkingflow == IProtoAction.WRITE_VALIDATE_FIRMWARE_COMMAND){
			if(isResponseForValidate){
			   handleProtocolWorkingflow(getNextWorkingflow());
			}else{
				isResponseForValidate = true;
			}	
		}else if(currentWorkingflow == IProtoAction.WRITE_ACTIVATE_AND_RESET_COMMAND){
				// A confirmation whose first byte is not the activate opcode resends the command.
				// Null data or a matching byte ends the flow, moving to the wait step and
				// reporting success.
				if(data != null && DFU_OP_CODE_ACTIVATE_AND_RESET != data[0]){
					log = "resend activate and reset command...";
		    		printLogMessage(getGeneralLogInfo(mDeviceAddress, log, ActionEvent.Program_Exception,null,true));
					handleProtocolWorkingflow(currentWorkingflow);
				}else{
					currentWorkingflow = getNextWorkingflow();
					currentUpgradeStatus = LSUpgradeState.UpgradeSuccess;
					this.updateDeviceUpgradeStatus(currentUpgradeStatus, 0);
				}
    	}
	}
    
    @SuppressLint("InlinedApi")
	private synchronized void writeCommandToDevice(byte[] commandData,UUID writeUUID,int writeType){
    	       if(mProtoWorker != null){
    	    	   mProtoWorker.writeOtaFileData(commandData, writeUUID, writeType);
    	       }
    }
      
    @SuppressLint("InlinedApi")
	private synchronized void writeFileData(byte[] commandData,UUID writeUUID,int writeType){
     	       if(mProtoWorker != null){
     	    	   mProtoWorker.writeOtaFileData(commandData, writeUUID, writeType);
     	       }
    }
    
    /*解析处理电子秤下发的数据通知*/
    private void parseDfuPackage(UUID service,UUID characteristic, byte[] data){
		// Notifications start with an opcode. 0x10 is a response: its second byte names the
		// request (1 start, 3 receive image, 4 validate) and its third byte is a status, where
		// anything but 1 reports failure. 0x11 is a packet receipt notification.
		byte code = data[0];
		if(code ==  (byte)0x10){
			if(data.length > 2 && data[2] != 1){
				String errMsg = "#DfuResponse.Request="+data[1]+"; status="+data[2];
				printLogMessage(getGeneralLogInfo(mDeviceAddress, errMsg, ActionEvent.Upgrade_Message,null, false));
				updateDeviceUpgradeStatus(LSUpgradeState.UpgradeFailure, LSErrorCode.Unknown.getCode());
				return;
			}
			// The response to start arrives after the image-size packet, so it counts as the
			// image-size step's second signal.
			if(data[1] ==  1){//上传开始更新的第一包回包 ,第一次发送imageSize后，会返回这个回包
				if(currentWorkingflow == IProtoAction.WRITE_IMAGE_SIZE_COMMAND){
					if(isReceiveStartData){
						handleProtocolWorkingflow(getNextWorkingflow());
					}else{
						isReceiveStartData = true;
					}
				}
			}else if(data[1] == 3){//第一包传成功，接收后，返回这个回包，接收通知包
				if(currentWorkingflow == IProtoAction.WRITE_FILE_DATA_TO_DEVICE){
					if(isReceiveVallData){
						handleProtocolWorkingflow(getNextWorkingflow());
					}else{
						isReceiveVallData = true;
					}
					
				}
			}else if(data[1] == 4){//需要更新的这个项目已经更新成功
				// The next item is loaded here, before the validate step can advance. So whichever
				// validate signal comes last, the following start DFU command already uses the new
				// item's type and frames. With no items left, nothing is loaded and the queue
				// moves on to activate-and-reset.
				if(otaFirmwares.size() > 0){
					currentUpdateItem = otaFirmwares.remove(0);
					if(currentUpdateItem != null && currentUpdateItem.getFileSize() > 0){
						mFileDataList = ByteUtils.formatResponseDataArrays(currentUpdateItem.getFileData(), 20);
						upgradeFileSize = currentUpdateItem.getFileSize();
						String logMsg = "#onNextFirmwareUpdate="+currentUpdateItem.getUpgradeType()+"; size="+currentUpdateItem.getFileSize();
						printLogMessage(getGeneralLogInfo(mDeviceAddress, logMsg, ActionEvent.Warning_Message,null, true));
					}
				}
				if(currentWorkingflow == IProtoAction.WRITE_VALIDATE_FIRMWARE_COMMAND){
					if(isResponseForValidate){
					   handleProtocolWorkingflow(getNextWorkingflow());
					}else{
						isResponseForValidate = true;
					}	
				}
			}
		}else if(data[0] == (byte)0x11){
			// Receipt notification: lets the paused file transfer continue, restarts the count of
			// six and sends the next frame if any remain.
			isResponseForNext = true;
			maxFrameIndex = 0;
			if(currentWorkingflow == IProtoAction.WRITE_FILE_DATA_TO_DEVICE ){
				if(mFileDataList.size() > 0 )
					handleProtocolWorkingflow(currentWorkingflow);
			}
		}
    }
    
    /**
     * Builds and writes the command for one step. A null step, which getNextWorkingflow returns at
     * the end of the queue, is reported as a failure. Control-point commands and the image-size
     * packet use write-with-response; frames go to the packet characteristic without response.
     */
    private void handleProtocolWorkingflow(IProtoAction action){
      	   if(action == null){
      		 String msg = "failed to handle working flow,program exception....";
       		 printLogMessage(getGeneralLogInfo(mDeviceAddress, msg, ActionEvent.Upgrade_Message,null, false));
    		 this.updateDeviceUpgradeStatus(LSUpgradeState.UpgradeFailure,LSErrorCode.Unknown.getCode());
    		 return;
    	  }
    	   
    	  switch (action) {
		  	case WRITE_START_DFU_COMMAND:				//发送开始升级的命令
				{
					// Clearing this here lets each item's validate step collect its two signals
					// anew.
					isResponseForValidate = false;
				    byte[] startDfuBytes = new byte[2];
				    startDfuBytes[0] = 0x01;
				    startDfuBytes[1] = (byte)currentUpdateItem.getUpgradeType().getValue();
				    writeCommandToDevice(startDfuBytes, IProtoServiceProfiles.DEVICE_DFU_CONTROL_POINT_UUID, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
				}
				break;
			case WRITE_IMAGE_SIZE_COMMAND:				//发送第一包数据（image size）
				{
					byte[] commands = formatImageSizeCmd();
					writeCommandToDevice(commands, IProtoServiceProfiles.DEVICE_DFU_PACKET_UUID, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
				}
				break;
			case WRITE_INIT_DFU_COMMAND:				//发出初始化dfu参数的流程
				{
	                // The init packet is opcode 0x08 plus the notify count as two little-endian
	                // bytes; for 6 it is 08 06 00.
	                byte[] initDataBytes = new byte[3];
					initDataBytes[0] = DFU_OP_CODE_PACKET_RECEIPT_NOTIFY_REQ;
					ByteBuffer byteBuffer = ByteBuffer.allocate(4);
					byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
					byteBuffer.asIntBuffer().put(MAX_FRAME_FOR_EACH_CONNECTION_INTERVAL);
					byte[] imageSizes = byteBuffer.array();
					System.arraycopy(imageSizes, 0, initDataBytes, 1, 2);
					writeCommandToDevice(initDataBytes, IProtoServiceProfiles.DEVICE_DFU_CONTROL_POINT_UUID, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
	
				}
				break;
			case WRITE_RECEIVE_FIRMWARE_IMAGE_COMMAND:	//发送准备接收数据包的命令
			   {
		                byte[] firmwareBytes = new byte[1];
		                firmwareBytes[0] = DFU_OP_CODE_RECEIVE_FIRMWARE_IMAGE;
		                writeCommandToDevice(firmwareBytes, IProtoServiceProfiles.DEVICE_DFU_CONTROL_POINT_UUID, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
			   }
				break;
			case WRITE_VALIDATE_FIRMWARE_COMMAND:		//发送校验所有写入的数据的流程
			   {
				 	isReceiveStartData  = false;
		            byte[] valiDateBytes = new byte[1];
		            valiDateBytes[0] = DFU_OP_CODE_VALIDATE;
		            writeCommandToDevice(valiDateBytes, IProtoServiceProfiles.DEVICE_DFU_CONTROL_POINT_UUID, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
			   }
				break;
			case WRITE_ACTIVATE_AND_RESET_COMMAND:		//发送激活并重启的流程
			   {
			    	frameNumber = 0;
		            byte[] resetStartByte = new byte[1];
		            resetStartByte[0] = DFU_OP_CODE_ACTIVATE_AND_RESET;
		            writeCommandToDevice(resetStartByte, IProtoServiceProfiles.DEVICE_DFU_CONTROL_POINT_UUID, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
		       }
				break;
			case WRITE_FILE_DATA_TO_DEVICE:				//传输文件数据的流程（设备端有反馈）
			     {
				    // Progress counts frames sent over all items, so it keeps rising across items
				    // instead of restarting.
				    isResponseForNext = false;
				    frameNumber ++;
				    String message = "hex file frame count:" + mPacketCount + "; current frame number:" + frameNumber;
				    BleDebugLogger.printMessage(this, message, 3);
				    int value = A6FileUtils.getProcessValue(mPacketCount, frameNumber);
				    callbackUpgradeProgress(value);
					writeCommandToDevice(mFileDataList.remove(0), IProtoServiceProfiles.DEVICE_DFU_PACKET_UUID, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
			     }
				break;
			case WAITING_TO_RECEIVE_DATA:
				BleDebugLogger.printMessage(this, "waiting for data.", 2);
			    break;
			default:{
					String logStr = "failed to handle this action,undefined."+ action;
	            	printLogMessage(getGeneralLogInfo(mDeviceAddress, logStr, ActionEvent.Warning_Message,null, true));
				}
				break;
    	  }
    }
    
    /**
     * Forwards only values larger than the last one. Example: after 40, a 40 or a 38 is dropped
     * and a 41 is sent.
     */
    private void callbackUpgradeProgress(int value){
		if(upgradeProgressValue != value){
    	   if(upgradeProgressValue < value)//确保进度值必须是实时更新，始终是依次增加的
    	   {
    		  upgradeProgressValue = value;
    		  mProtoWorker.callbackUpgradeProgress(value);
    	   }
    	}
    }
    
    /* 更新外部的升级状态*/
    private void updateDeviceUpgradeStatus(LSUpgradeState upgradeStatus,int errorCode){
    		// Once failure is recorded, later states, success included, are dropped, so only one
    		// failure reaches the worker.
    		if(LSUpgradeState.UpgradeFailure == currentUpgradeStatus){
    			 return;
    	    }
    		if(LSUpgradeState.UpgradeFailure == upgradeStatus){
    			 String msg = "failed to upgrade device,progress =" + upgradeProgressValue;
    			 printLogMessage(getGeneralLogInfo(mDeviceAddress, msg, ActionEvent.Upgrade_Message,null, false));
	        }
    	    currentUpgradeStatus = upgradeStatus;
    		mProtoWorker.callbackUpgradeState(upgradeStatus,errorCode);
    }
    
    /**
     * Stores the file and parses it for the device model. A null or empty result reports
     * FileFormatError and makes the constructor stop.
     */
    private boolean checkFirmwareFile(File file,String deviceModel){
		mImageFile = file;
		String msg = null;
		otaFirmwares = A6FileUtils.formatScaleFirmware(mImageFile, deviceModel);
		if ( otaFirmwares!=null && otaFirmwares.size() > 0 ) {
			 for(A5OtaFile item:otaFirmwares){
					 msg = "#Firmware.UpdateType="+item.getUpgradeType()+"; size="+ item.getFileSize();
					 printLogMessage(getGeneralLogInfo(mDeviceAddress, msg, ActionEvent.Upgrade_Message, null, true));
			  }
		}else{
			msg = "failed to upgrade device,file error...";
			printLogMessage(getGeneralLogInfo(mDeviceAddress, msg, ActionEvent.Upgrade_Message,null, true));
			this.updateDeviceUpgradeStatus(LSUpgradeState.UpgradeFailure, LSErrorCode.FileFormatError.getCode());
			return false;
		}

		return true;
    }
    
    /**
     * Builds the image-size packet. With a BT version: the file size as a 4-byte little-endian
     * int, model bytes cut or zero-padded to 4, the BT version bytes, then the CRC16 as a
     * little-endian short, trimmed to what was written. A 4-byte version gives 4+4+4+2 = 14 bytes,
     * and the 20-byte buffer fits at most 10 version bytes. Without one: the 4-byte little-endian
     * size followed by at most 8 model bytes.
     */
    private byte[] formatImageSizeCmd(){
    	       String log = "#ScaleUpdate.BTVersion="+ByteUtils.byte2hex(currentUpdateItem.getBtVersion()) +";"+"Model"+currentUpdateItem.getDeviceModel();
	           printLogMessage(getGeneralLogInfo(mDeviceAddress, log, ActionEvent.Warning_Message, null, true));
    		   byte[] finalBytes = null;
    		   //如果有蓝牙信息则直接发送这些信息
    		   if(this.currentUpdateItem != null && currentUpdateItem.getBtVersion() != null && currentUpdateItem.getBtVersion().length > 0){
    			 ByteBuffer byteBuffer = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN);
    			 byteBuffer.putInt(currentUpdateItem.getFileSize());
    			 byte[] modelByte = currentUpdateItem.getDeviceModel().getBytes();
    			 byte[] fixed = new byte[4];
    			 System.arraycopy(modelByte, 0,fixed, 0, modelByte.length > 4?4:modelByte.length) ;
    			 byteBuffer.put(fixed);
    			 byteBuffer.put(currentUpdateItem.getBtVersion());
    			 byteBuffer.putShort((short)currentUpdateItem.getCrc16());
    			 byte[] packet = byteBuffer.array();
				 finalBytes = Arrays.copyOf(packet, byteBuffer.position());
    		   }else{//只更新 mcu信息
    			  byte[] checkModel = currentUpdateItem.getDeviceModel().getBytes();
    			  if( checkModel.length > 8){
    				   byte[] model = new byte[8];
    				   System.arraycopy(checkModel, 0, model, 0, model.length);
    				   checkModel = model;
    			  }
    			  ByteBuffer byteBuffer = ByteBuffer.allocate(4);
  				  byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
  				  byteBuffer.asIntBuffer().put(upgradeFileSize);
  				  byte[] imageSizes = byteBuffer.array();
  				  finalBytes = new byte[checkModel.length + imageSizes.length];
    			  System.arraycopy(imageSizes, 0, finalBytes, 0, imageSizes.length);
  				  System.arraycopy(checkModel, 0, finalBytes, imageSizes.length, checkModel.length);
    		   }
    		   return finalBytes;
    }

}
