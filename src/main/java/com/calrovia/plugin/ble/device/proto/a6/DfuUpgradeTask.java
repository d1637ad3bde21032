/*
 * Drives a firmware upgrade as a fixed queue of steps. For each image the steps are start, image
 * size, init, receive, frame-by-frame data and validate, followed by one activate-and-reset and a
 * final wait. DfuGattCallback feeds write results into handleResponse and notifications into
 * handleNotification; each handler checks currentStep, may advance through nextStep, and calls
 * executeStep, which builds a frame and hands it to the listener through sendData. Several steps
 * move on only after both the write result and a matching notification arrive, in either order.
 * The constructor parses the file and loads the first image, startDownload sends the first
 * command, and each later image is loaded when its predecessor's validate notification arrives.
 */
package com.calrovia.plugin.ble.device.proto.a6;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGattCharacteristic;

import com.calrovia.plugin.ble.data.LSErrorCode;
import com.calrovia.plugin.ble.data.LSUpgradeState;
import com.calrovia.plugin.ble.device.proto.DeviceOperationState;
import com.calrovia.plugin.ble.device.proto.GattCallbackAdapter;
import com.calrovia.plugin.ble.device.proto.GattUuids;
import com.calrovia.plugin.ble.device.proto.ProtoMessage;
import com.calrovia.plugin.ble.device.proto.A5.parser.OtaFileReader;
import com.calrovia.plugin.ble.link.event.BaseLinkManager;
import com.calrovia.plugin.ble.link.event.LogType;
import com.calrovia.plugin.ble.link.event.Logger;
import com.calrovia.plugin.ble.utils.ByteUtils;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

public class DfuUpgradeTask extends BaseLinkManager {
    /**
     * 20-byte pieces of the current image's signature still to send; executeStep takes them from
     * the front, so an empty list means the image has been fully written.
     */
    private List<byte[]> pendingFrames;
    private int firmwareSize;
    private DeviceOperationState currentStep;
    private Queue<ProtoMessage> stepQueue;
    private File firmwareFile;
    /**
     * After the constructor this holds only the images not yet started; handleNotification removes
     * the next one from the front.
     */
    private List<OtaFileReader> images;
    private OtaFileReader currentImage;
    private WeightScaleProtocol upgradeListener;
    private String modelNumber;
    private ProtoMessage currentItem;
    /**
     * Counts frame write results since the last resume notification; it drives the pause after
     * every sixth frame.
     */
    private int framesSinceAck;
    /**
     * True only when a resume notification has arrived since the last frame was sent.
     */
    private boolean resumeRequested;
    /**
     * Summed over all images, so progress covers the whole upgrade rather than one image.
     */
    private int totalFrameCount;
    /**
     * Not reset between images; only the activate step clears it, so progress keeps rising across
     * images.
     */
    private int sentFrameCount;
    private int progress;
    private int imageIndex;
    /**
     * Set by whichever arrives first of the image-size write result and the notification whose
     * second byte is 1; the second of the two advances the step.
     */
    private boolean imageSizeAcked;
    /**
     * Pairs the last frame's write result with the notification whose second byte is 3.
     */
    private boolean awaitingEndAck;
    /**
     * Pairs the validate write result with the notification whose second byte is 4.
     */
    private boolean validateAcked;
    String deviceAddress;
    private LSUpgradeState upgradeState;
    /**
     * Set by cancelDownload and cleared by startDownload; the callback reads it to drop traffic.
     */
    boolean cancelled;
    private GattCallbackAdapter gattCallback = new DfuGattCallback(this);

    public DfuUpgradeTask(WeightScaleProtocol listener, String deviceAddress, File firmwareFile) {
        this.imageSizeAcked = false;
        this.deviceAddress = deviceAddress;
        this.modelNumber = listener.getCurrentDevice().getModelNumber();
        // The listener must be set before prepareFirmware, because a parse failure reports through
        // setUpgradeState, which calls the listener.
        this.upgradeListener = listener;
        if(!this.prepareFirmware(firmwareFile, this.modelNumber)) {
            // On failure the queue and currentStep stay null, so a later startDownload only logs
            // and sends nothing.
            return;
        }

        String logInfo = "#ScaleUpdate.File=" + this.firmwareFile.getName() + "; Model=" + this.modelNumber;
        this.printLogMessage(this.getGeneralLogInfo(this.deviceAddress, logInfo, LogType.Upgrade_Message, null, true));
        this.upgradeState = LSUpgradeState.Upgrading;
        // buildStepQueue sizes the queue from images, so it must run before the first image is
        // removed below.
        this.stepQueue = this.buildStepQueue();
        this.imageIndex = 0;

        // Adds the number of 20-byte frames splitBytes yields for each image's signature, giving
        // the denominator for calcProgressPercent.
        for(int i = 0; i < this.images.size(); ++i) {
            this.totalFrameCount += ByteUtils.splitBytes(this.images.get(i).getSignature(), 20).size();
        }

        this.currentImage = this.images.remove(this.imageIndex);
        this.pendingFrames = ByteUtils.splitBytes(this.currentImage.getSignature(), 20);
        this.firmwareSize = this.currentImage.getLength();
        // The first START_DFU item is taken off the queue here, so the queue head is already the
        // image-size step.
        this.currentItem = this.stepQueue.remove();
        this.currentStep = this.currentItem.getAction();
    }

    public void startDownload() {
        // Only valid while the task sits at its first step; once any response has advanced
        // currentStep, a repeat call just logs.
        if(this.currentStep != DeviceOperationState.WRITE_START_DFU_COMMAND) {
            String logInfo = "failed to start downloading,status error=" + this.currentStep;
            this.printLogMessage(this.getGeneralLogInfo(this.deviceAddress, logInfo, LogType.Warning_Message, null, true));
        } else {
            this.cancelled = false;
            this.executeStep(this.currentStep);
        }
    }

    public void cancelDownload() {
        this.printLogMessage(this.getGeneralLogInfo(this.deviceAddress, "cancel file downloading.", LogType.Warning_Message, null, true));
        // Only sets the flag; no frame is sent, and the callback drops all later responses and
        // notifications, so the flow stops where it is.
        this.cancelled = true;
    }

    public GattCallbackAdapter getGattCallback() {
        return this.gattCallback;
    }

    // one DFU sequence per image, then activate and wait
    private Queue<ProtoMessage> buildStepQueue() {
        // The file-data, activate and waiting items are single shared instances; with two images
        // the queue holds 6 + 6 + 2 = 14 entries.
        Queue tempQueue = new LinkedList();
        ProtoMessage activateReset = new ProtoMessage(DeviceOperationState.WRITE_ACTIVATE_AND_RESET_COMMAND);
        ProtoMessage fileData = new ProtoMessage(DeviceOperationState.WRITE_FILE_DATA_TO_DEVICE);
        ProtoMessage waitingData = new ProtoMessage(DeviceOperationState.WAITING_TO_RECEIVE_DATA);
        if(this.images != null && this.images.size() > 0) {
            for(int i = 0; i < this.images.size(); ++i) {
                ProtoMessage startDfu = new ProtoMessage(DeviceOperationState.WRITE_START_DFU_COMMAND);
                ProtoMessage imageSize = new ProtoMessage(DeviceOperationState.WRITE_IMAGE_SIZE_COMMAND);
                ProtoMessage initDfu = new ProtoMessage(DeviceOperationState.WRITE_INIT_DFU_COMMAND);
                ProtoMessage receiveImage = new ProtoMessage(DeviceOperationState.WRITE_RECEIVE_FIRMWARE_IMAGE_COMMAND);
                ProtoMessage validate = new ProtoMessage(DeviceOperationState.WRITE_VALIDATE_FIRMWARE_COMMAND);
                tempQueue.add(startDfu);
                tempQueue.add(imageSize);
                tempQueue.add(initDfu);
                tempQueue.add(receiveImage);
                tempQueue.add(fileData);
                tempQueue.add(validate);
            }
        }

        tempQueue.add(activateReset);
        tempQueue.add(waitingData);
        return tempQueue;
    }

    protected synchronized DeviceOperationState nextStep() {
        if(this.stepQueue != null) {
            // remove(currentItem) is a no-op for the first START_DFU, which the constructor
            // already took off. Later items stay at the head until this call removes them, and
            // peek then exposes the next step without consuming it.
            this.stepQueue.remove(this.currentItem);
            this.currentItem = this.stepQueue.peek();
            if(this.currentItem != null && this.currentItem.getAction() != null) {
                this.currentStep = this.currentItem.getAction();
                Logger.log(this, "next step is :" + this.currentStep, 3);
                return this.currentStep;
            } else {
                // Returns null once the queue is drained; executeStep treats a null step as a
                // failed upgrade.
                return null;
            }
        } else {
            this.currentItem = null;
            this.currentStep = null;
            return null;
        }
    }

    void handleResponse(byte[] respData, UUID characteristicUUID) {
        String logInfo;
        if(this.currentStep == DeviceOperationState.WRITE_START_DFU_COMMAND) {
            this.currentStep = this.nextStep();
            // Anything other than the image-size step after START_DFU is logged and the flow
            // stalls.
            if(this.currentStep == DeviceOperationState.WRITE_IMAGE_SIZE_COMMAND) {
                // Without frames or a positive size the image-size command is not sent, and the
                // flow waits with nothing further scheduled.
                if(this.pendingFrames != null && this.pendingFrames.size() > 0 && this.firmwareSize > 0) {
                    this.executeStep(this.currentStep);
                } else {
                    logInfo = "#Waiting.Resp=" + this.currentStep;
                    this.printLogMessage(this.getGeneralLogInfo(this.deviceAddress, logInfo, LogType.Warning_Message, null, true));
                }
            } else {
                logInfo = "#Exception.Step=" + this.currentStep;
                this.printLogMessage(this.getGeneralLogInfo(this.deviceAddress, logInfo, LogType.Warning_Message, null, true));
            }
        } else if(this.currentStep == DeviceOperationState.WRITE_IMAGE_SIZE_COMMAND) {
            if(this.imageSizeAcked) {
                this.executeStep(this.nextStep());
            } else {
                this.imageSizeAcked = true;
            }
        } else if(this.currentStep == DeviceOperationState.WRITE_INIT_DFU_COMMAND) {
            // Clears the end-of-data pair for the image about to be sent, so the previous image's
            // state cannot advance it early.
            this.awaitingEndAck = false;
            this.executeStep(this.nextStep());
        } else if(this.currentStep == DeviceOperationState.WRITE_RECEIVE_FIRMWARE_IMAGE_COMMAND) {
            // Reports Upgrading with code 0 just before the first frame of the image goes out.
            this.setUpgradeState(LSUpgradeState.Upgrading, 0);
            this.executeStep(this.nextStep());
        } else if(this.currentStep == DeviceOperationState.WRITE_FILE_DATA_TO_DEVICE) {
            // Each frame's write result triggers the next frame, so frames go out one write at a
            // time.
            if(this.pendingFrames.size() > 0) {
                ++this.framesSinceAck;
                // every sixth frame waits until the device asks for more
                if(this.framesSinceAck <= 0 || this.framesSinceAck % 6 != 0) {
                    this.executeStep(this.currentStep);
                } else if(this.resumeRequested) {
                    this.executeStep(this.currentStep);
                }
            } else {
                // The last frame's write result has arrived; the counter is cleared so the next
                // image's pauses start fresh.
                this.framesSinceAck = 0;
                Logger.flush();
                // Whichever of this write result and the notification with second byte 3 comes
                // second moves on to validate.
                if(this.awaitingEndAck) {
                    this.executeStep(this.nextStep());
                } else {
                    this.awaitingEndAck = true;
                }
            }
        } else if(this.currentStep == DeviceOperationState.WRITE_VALIDATE_FIRMWARE_COMMAND) {
            // The second of this write result and the notification with second byte 4 advances,
            // normally to the next image's START_DFU.
            if(this.validateAcked) {
                this.executeStep(this.nextStep());
            } else {
                this.validateAcked = true;
            }
        } else if(this.currentStep == DeviceOperationState.WRITE_ACTIVATE_AND_RESET_COMMAND) {
            // A result whose first byte is not 5 resends the activate command; a null result
            // counts as success.
            if(respData != null && 5 != respData[0]) {
                this.printLogMessage(this.getGeneralLogInfo(this.deviceAddress, "resend activate and reset command...", LogType.Program_Exception, null, true));
                this.executeStep(this.currentStep);
            } else {
                // Moves to the waiting step and reports UpgradeSuccess right away, without waiting
                // for anything further.
                this.currentStep = this.nextStep();
                this.upgradeState = LSUpgradeState.UpgradeSuccess;
                this.setUpgradeState(this.upgradeState, 0);
            }
        }

    }

    @SuppressLint({"InlinedApi"})
    private synchronized void sendData(byte[] data, UUID characteristicUUID, int writeType) {
        if(this.upgradeListener != null) {
            this.upgradeListener.onDfuResponse(data, characteristicUUID, writeType);
        }

    }

    void handleNotification(UUID serviceUUID, UUID characteristicUUID, byte[] data) {
        // A notification whose first byte is 16 needs at least two bytes, because data[1] is read
        // below; the third byte is checked only when present.
        if(data[0] == 16) {
            if(data.length > 2 && data[2] != 1) {
                String logInfo = "#StepResult.Failed=" + data[1] + "; status=" + data[2];
                this.printLogMessage(this.getGeneralLogInfo(this.deviceAddress, logInfo, LogType.Upgrade_Message, null, false));
                // The failure is sticky in setUpgradeState, so no later step can report success.
                this.setUpgradeState(LSUpgradeState.UpgradeFailure, LSErrorCode.Unknown.getCode());
                return;
            }

            if(data[1] == 1) {
                if(this.currentStep == DeviceOperationState.WRITE_IMAGE_SIZE_COMMAND) {
                    if(this.imageSizeAcked) {
                        this.executeStep(this.nextStep());
                    } else {
                        this.imageSizeAcked = true;
                    }
                }
            } else if(data[1] == 3) {
                if(this.currentStep == DeviceOperationState.WRITE_FILE_DATA_TO_DEVICE) {
                    if(this.awaitingEndAck) {
                        this.executeStep(this.nextStep());
                    } else {
                        this.awaitingEndAck = true;
                    }
                }
            } else if(data[1] == 4) {
                // The next image is loaded before the validate pair completes, so the START_DFU
                // sent next uses its update type, frames and size. When no images remain,
                // currentImage keeps the last one and the next step is activate.
                if(this.images.size() > 0) {
                    this.currentImage = this.images.remove(0);
                    if(this.currentImage != null && this.currentImage.getLength() > 0) {
                        this.pendingFrames = ByteUtils.splitBytes(this.currentImage.getSignature(), 20);
                        this.firmwareSize = this.currentImage.getLength();
                        String logInfo = "#onNextFirmwareUpdate=" + this.currentImage.getUpdateType() + "; size=" + this.currentImage.getLength();
                        this.printLogMessage(this.getGeneralLogInfo(this.deviceAddress, logInfo, LogType.Warning_Message, null, true));
                    }
                }

                if(this.currentStep == DeviceOperationState.WRITE_VALIDATE_FIRMWARE_COMMAND) {
                    if(this.validateAcked) {
                        this.executeStep(this.nextStep());
                    } else {
                        this.validateAcked = true;
                    }
                }
            }
        } else if(data[0] == 17) {
            // Resumes a paused run of frames; clearing the counter lets the next five frames flow
            // before the following pause.
            this.resumeRequested = true;
            this.framesSinceAck = 0;
            if(this.currentStep == DeviceOperationState.WRITE_FILE_DATA_TO_DEVICE && this.pendingFrames.size() > 0) {
                this.executeStep(this.currentStep);
            }
        }

    }

    private void executeStep(DeviceOperationState step) {
        // A null step reaches here when nextStep finds the queue drained or an item without an
        // action.
        if(step == null) {
            this.printLogMessage(this.getGeneralLogInfo(this.deviceAddress, "failed to handle working flow,program exception....", LogType.Upgrade_Message, null, false));
            this.setUpgradeState(LSUpgradeState.UpgradeFailure, LSErrorCode.Unknown.getCode());
        } else {
            byte[] frame;
            switch(step) {
            case WRITE_START_DFU_COMMAND:
                // Clears the validate pair for the image being started.
                this.validateAcked = false;
                // The second byte is the current image's update type value.
                frame = new byte[]{1, (byte)this.currentImage.getUpdateType().getValue()};
                this.sendData(frame, GattUuids.DEVICE_DFU_CONTROL_POINT_UUID, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                break;
            case WRITE_IMAGE_SIZE_COMMAND:
                frame = this.buildImageInfo();
                this.sendData(frame, GattUuids.DEVICE_DFU_PACKET_UUID, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                break;
            case WRITE_INIT_DFU_COMMAND:
                // Worked example: the little-endian buffer holding 6 is 06 00 00 00, and its first
                // two bytes overwrite interval[1..2], leaving {8, 6, 0}.
                byte[] interval = new byte[]{8, 6, 0};
                ByteBuffer byteBuffer = ByteBuffer.allocate(4);
                byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
                byteBuffer.asIntBuffer().put(6);
                System.arraycopy(byteBuffer.array(), 0, interval, 1, 2);
                this.sendData(interval, GattUuids.DEVICE_DFU_CONTROL_POINT_UUID, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                break;
            case WRITE_RECEIVE_FIRMWARE_IMAGE_COMMAND:
                frame = new byte[]{3};
                this.sendData(frame, GattUuids.DEVICE_DFU_CONTROL_POINT_UUID, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                break;
            case WRITE_VALIDATE_FIRMWARE_COMMAND:
                // Clears the image-size pair so that the next image needs both acknowledgements
                // again.
                this.imageSizeAcked = false;
                frame = new byte[]{4};
                this.sendData(frame, GattUuids.DEVICE_DFU_CONTROL_POINT_UUID, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                break;
            case WRITE_ACTIVATE_AND_RESET_COMMAND:
                this.sentFrameCount = 0;
                byte[] reboot = new byte[]{5};
                this.sendData(reboot, GattUuids.DEVICE_DFU_CONTROL_POINT_UUID, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                break;
            case WRITE_FILE_DATA_TO_DEVICE:
                // Clearing here means only a resume notification arriving after this frame can
                // release a pause.
                this.resumeRequested = false;
                ++this.sentFrameCount;
                Logger.log(this, "hex file frame count:" + this.totalFrameCount + "; current frame number:" + this.sentFrameCount, 3);
                // The frame is counted before progress is computed; e.g. with 300 total frames,
                // the third frame gives 3 / 3 = 1 percent.
                this.reportProgress(FirmwareFileParser.calcProgressPercent(this.totalFrameCount, this.sentFrameCount));
                // pendingFrames must not be empty here, since remove(0) on an empty list throws;
                // data frames use the packet characteristic without a write response.
                this.sendData(this.pendingFrames.remove(0), GattUuids.DEVICE_DFU_PACKET_UUID, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                break;
            case WAITING_TO_RECEIVE_DATA:
                Logger.log(this, "waiting for data.", 2);
                break;
            default:
                this.printLogMessage(this.getGeneralLogInfo(this.deviceAddress, "failed to handle this action,undefined." + step, LogType.Warning_Message, null, true));
            }

        }
    }

    private void reportProgress(int progress) {
        // Only strictly higher values reach the listener; with 1000 frames each percent is
        // reported once, although it is computed ten times.
        if(this.progress != progress && this.progress < progress) {
            this.progress = progress;
            this.upgradeListener.reportUpgradeProgress(progress);
        }

    }

    private void setUpgradeState(LSUpgradeState state, int errorCode) {
        // Failure is terminal: once set, later Upgrading or UpgradeSuccess calls are dropped
        // without reaching the listener.
        if(LSUpgradeState.UpgradeFailure == this.upgradeState) {
            return;
        }

        if(LSUpgradeState.UpgradeFailure == state) {
            String logInfo = "failed to upgrade device,progress =" + this.progress;
            this.printLogMessage(this.getGeneralLogInfo(this.deviceAddress, logInfo, LogType.Upgrade_Message, null, false));
        }

        this.upgradeState = state;
        this.upgradeListener.setUpgradeState(state, errorCode);
    }

    private boolean prepareFirmware(File firmwareFile, String tag) {
        this.firmwareFile = firmwareFile;
        this.images = FirmwareFileParser.parseFirmwareFiles(this.firmwareFile, tag);
        // Both a null list and an empty list count as a file error and are reported with
        // FileFormatError.
        if(this.images != null && this.images.size() > 0) {
            for(OtaFileReader image : this.images) {
                String logInfo = "#Firmware.UpdateType=" + image.getUpdateType() + "; size=" + image.getLength();
                this.printLogMessage(this.getGeneralLogInfo(this.deviceAddress, logInfo, LogType.Upgrade_Message, null, true));
            }

            return true;
        } else {
            this.printLogMessage(this.getGeneralLogInfo(this.deviceAddress, "failed to upgrade device,file error...", LogType.Upgrade_Message, null, true));
            this.setUpgradeState(LSUpgradeState.UpgradeFailure, LSErrorCode.FileFormatError.getCode());
            return false;
        }
    }

    private byte[] buildImageInfo() {
        String logInfo = "#ScaleUpdate.BTVersion=" + ByteUtils.bytesToHexString(this.currentImage.getPayload()) + ";Model" + this.currentImage.getTag();
        this.printLogMessage(this.getGeneralLogInfo(this.deviceAddress, logInfo, LogType.Warning_Message, null, true));
        // An absent or empty payload is the whole-file case, because the parser sets that payload
        // to null.
        if(this.currentImage == null || this.currentImage.getPayload() == null || this.currentImage.getPayload().length <= 0) {
            byte[] tagsBytes = this.currentImage.getTag().getBytes();
            if(tagsBytes.length > 8) {
                byte[] shortTag = new byte[8];
                System.arraycopy(tagsBytes, 0, shortTag, 0, shortTag.length);
                tagsBytes = shortTag;
            }

            ByteBuffer byteBuffer = ByteBuffer.allocate(4);
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
            // Example: a size of 70000 (0x11170) becomes 70 11 01 00, followed by at most 8 tag
            // bytes in the platform default charset.
            byteBuffer.asIntBuffer().put(this.firmwareSize);
            byte[] endianBytes = byteBuffer.array();
            byte[] cmdBytes = new byte[tagsBytes.length + endianBytes.length];
            System.arraycopy(endianBytes, 0, cmdBytes, 0, endianBytes.length);
            System.arraycopy(tagsBytes, 0, cmdBytes, endianBytes.length, tagsBytes.length);
            return cmdBytes;
        } else {
            // The command is 4 size bytes, 4 tag bytes (zero-padded when the tag is shorter), the
            // payload and 2 flag bytes. With the 4-byte payload from parseImageSection that totals
            // 14 bytes, and copyOf trims the array to that position. The payload must be at most
            // 10 bytes to fit the 20-byte buffer.
            ByteBuffer byteBuffer = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN);
            byteBuffer.putInt(this.currentImage.getLength());
            byte[] tagsBytes = this.currentImage.getTag().getBytes();
            byte[] tagPrefix = new byte[4];
            System.arraycopy(tagsBytes, 0, tagPrefix, 0, tagsBytes.length > 4?4:tagsBytes.length);
            byteBuffer.put(tagPrefix);
            byteBuffer.put(this.currentImage.getPayload());
            // Only the low 16 bits of the flags are sent.
            byteBuffer.putShort((short)this.currentImage.getFlags());
            return Arrays.copyOf(byteBuffer.array(), byteBuffer.position());
        }
    }
}
