/*
 * Holds a whole upgrade image in memory, read from a File, from a path or taken from a byte array,
 * and hands it out as blocks of frames for sending. The constructors load the bytes through
 * readData and record the name and size. The path-or-bytes constructor also computes a whole-file
 * CRC32 and sets mtu 20 and maxFrames 10. getFileBlockWithOffset cuts blocks of frameCount ×
 * dataFrameLenght bytes. segFileBlockWithOffset cuts blocks of maxFrames × mtu bytes and also
 * stamps each block with its size, offset and CRC32. Callers advance the offset themselves, and an
 * offset at or past fileSize yields an end-of-file block.
 */
package com.calrovia.plugin.ble.device.proto.A5.parser;

import com.calrovia.plugin.ble.data.LSUpdateType;
import com.calrovia.plugin.ble.utils.ByteUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

/**
 * OTA升级文件类
 *
 */
public class A5OtaFile {
	/**
	 * Header length used by the single-argument constructor; getFileHead copies this many leading
	 * bytes.
	 */
	private final static int FILE_HEAD_LENGTH_DEFAULT = 120;// 文件头的长度

	/**
	 * Frame size in bytes used by getFileBlockWithOffset when the constructor is given none.
	 */
	private final static int DATA_FRAME_LENGTH_DEFAULT = 20;// 设置升级数据每包发送数据的长度

	/**
	 * 需要升级的文件
	 */
	private File upgradFile;
	
	private int fileHeadLenght;
	
	private int dataFrameLenght;
	
	/**
	 * 需要升级文件的大小
	 */
	private int fileSize;
	
	/**
	 * 升级文件的名字
	 */
	private String fileName;
	
	/**
	 * 文件的CRC32校验
	 */
	private int crc32;
	
	/**
	 * 文件的CRC16校验
	 */
	private int crc16;
	
	/**
	 * The full image that both block methods slice; stays null when reading fails or no input was
	 * given.
	 */
	private byte[] data;

	/**
	 * Frame size for segFileBlockWithOffset only, kept apart from dataFrameLenght.
	 */
	private int mtu;
	
	/**
	 * Frames per block in segFileBlockWithOffset.
	 */
	private int maxFrames;
	
	private LSUpdateType upgradeType;
	
	private byte[] btVersion;

	private String deviceModel;

	private byte[] fileData;

	private int framesNumber;

	public byte[] getFileData() {
		return fileData;
	}

	public void setFileData(byte[] fileData) {
		this.fileData = fileData;
	}

	public int getFramesNumber() {
		return framesNumber;
	}

	public void setFramesNumber(int framesNumber) {
		this.framesNumber = framesNumber;
	}

	public String getDeviceModel() {
		return deviceModel;
	}

	public void setDeviceModel(String deviceModel) {
		this.deviceModel = deviceModel;
	}

	public void setFileSize(int fileSize) {
		this.fileSize = fileSize;
	}
	
	public LSUpdateType getUpgradeType() {
		return upgradeType;
	}

	public void setUpgradeType(LSUpdateType upgradeType) {
		this.upgradeType = upgradeType;
	}

	public byte[] getBtVersion() {
		return btVersion;
	}

	public void setBtVersion(byte[] btVersion) {
		this.btVersion = btVersion;
	}

	public int getMtu() {
		return mtu;
	}

	public void setMtu(int mtu) {
		this.mtu = mtu;
	}

	public int getMaxFrames() {
		return maxFrames;
	}

	public void setMaxFrames(int maxFrames) {
		this.maxFrames = maxFrames;
	}
	
	/**
	 * Leaves data null and fileSize 0, so a block request at offset 0 returns the end-of-file
	 * marker.
	 */
	public A5OtaFile() {
	}

	/**
	 * 构造方法
	 * 
	 * @param upgradFile
	 *            升级文件
	 */
	public A5OtaFile(File upgradFile) {
		this(upgradFile, FILE_HEAD_LENGTH_DEFAULT, DATA_FRAME_LENGTH_DEFAULT);
	}
	
	/**
	 * 构造方法
	 * 
	 * @param upgradFile
	 *            升级文件
	 */
	public A5OtaFile(File upgradFile, int fileHeadLenght) {
		this(upgradFile, fileHeadLenght, DATA_FRAME_LENGTH_DEFAULT);
	}
	
	/**
	 * This path computes no CRC32, and leaves mtu and maxFrames at zero until their setters are
	 * called.
	 */
	public A5OtaFile(File upgradFile, int fileHeadLenght, int dataFrameLenght) {
		this.upgradFile = upgradFile;
		this.fileHeadLenght = fileHeadLenght;
		this.dataFrameLenght = dataFrameLenght;
		// Stays 0 if readData returns null, so the block methods see an empty image.
		this.fileSize = 0;

		this.data = this.readData(this.upgradFile);
		this.fileName = upgradFile.getName();
		if (data != null) {
			this.fileSize = data.length;
		}
	}

	/**
	 * A non-null path wins over the bytes; when the path is null and the array is null or empty,
	 * every field keeps its default.
	 */
	public A5OtaFile(String filePath, byte[] fileBytes) {
		if (filePath != null) {
			this.upgradFile = new File(filePath);
			this.fileSize = 0;

			this.data = this.readData(this.upgradFile);
			this.fileName = this.upgradFile.getName();
			if (data != null) {
				this.fileSize = data.length;
				this.crc32 = (int)ByteUtils.crc32(data);
			}
			this.maxFrames = 10;
			this.mtu = 20;
		} else if (fileBytes != null && fileBytes.length > 0){
			this.upgradFile = null;
			this.fileSize = 0;

			this.data = fileBytes;
			// No file exists in this branch, so a fixed name is used.
			this.fileName = "msg.bin";
			this.fileSize = data.length;
			this.crc32 = (int)ByteUtils.crc32(data);

			this.maxFrames = 10;
			this.mtu = 20;
		}
	}
	
	public byte[] getFileHead() {
		byte[] headData = new byte[this.fileHeadLenght];
		// The header is copied only when data is strictly longer than it; otherwise a zero-filled
		// array is returned, e.g. a 100-byte file with a 120-byte header gives 120 zeros.
		if(this.data != null && this.fileHeadLenght < this.data.length) {
			System.arraycopy(this.data, 0, headData, 0, headData.length);
		}
		return headData;
	}
	
	/**
	 * Example with fileSize 130, frameCount 3 and frame length 20, giving a blockSize of 60:
	 * offsets 0 and 60 give full 60-byte blocks that are not the end. Offset 120 has 10/60 = 0
	 * full blocks left, so it returns the last 10 bytes marked as the end. If the file were 120
	 * bytes long, offset 60 would give a full block not marked as the end, and the next call would
	 * return the end marker.
	 */
	public A5OtaFileBlock getFileBlockWithOffset(int offset, int frameCount) {
		if(offset < 0) {
			// A negative offset yields null rather than a block.
			return null;
		}
		
		if(offset >= this.fileSize) {
			return new A5OtaFileBlock(true);
		}
		
		//上穿文件排除已上传的文件部分数据后，剩余数据长度可以让frameCount完整分包到Mtu
		int blockSize = frameCount * this.dataFrameLenght;
		int countOfBlock = (this.fileSize - offset)/blockSize;
		if(countOfBlock > 0) {
			byte[] blockBytes = new byte[blockSize];
			System.arraycopy(this.data, offset, blockBytes, 0, blockBytes.length);
			List<byte[]> blockItem = ByteUtils.formatResponseDataArrays(blockBytes, this.dataFrameLenght);
			A5OtaFileBlock dataBlock = new A5OtaFileBlock(blockItem, blockBytes.length);
			dataBlock.setFileEnd(false);
			return dataBlock;
		}else {
			//上穿文件排除已上传的文件部分数据后，剩余数据长度无法让frameCount完整分包到Mtu，需要计算分包
			int lastBlockSize = this.fileSize - offset;
			byte[] blockBytes = new byte[lastBlockSize];
			System.arraycopy(this.data, offset, blockBytes, 0, blockBytes.length);
			List<byte[]> blockItem = ByteUtils.formatResponseDataArrays(blockBytes, this.dataFrameLenght);
			A5OtaFileBlock dataBlock = new A5OtaFileBlock(blockItem, blockBytes.length);
			dataBlock.setFileEnd(true);
			return dataBlock;
		}
	}

	/**
	 * 计算百分比
	 * 
	 * @param start 起始传输位置
	 * @param offset 当前
	 * @param lenght
	 * @return
	 */
	public float getProgress(int start, int offset, int lenght) {
		// Returns a fraction rather than a percentage; start 0, offset 50 and lenght 200 give
		// 0.25.
		return (float) (offset - start) / lenght;
	}

	/**
	 * Copies the range before hashing, so start + lenght must stay within data or arraycopy
	 * throws.
	 */
	public byte[] getCrc32(int start, int lenght) {
		byte[] buffer = new byte[lenght];
		System.arraycopy(data, start, buffer, 0, lenght);
		return ByteUtils.get_crc32(buffer);
	}

	/**
	 * 读取文件的值
	 * 
	 * @param file
	 * @return
	 */
	private byte[] readData(File file) {
		// Exceptions are printed, not thrown: if opening fails the result is null, and otherwise
		// the array is sized by available().
		byte[] bytes = new byte[1024];
		FileInputStream inputStream = null;
		byte[] datas = null;
		int len = 0;
		int count = 0;
		try {
			inputStream = new FileInputStream(file);
			int available = inputStream.available();
			datas = new byte[available];
			// Each read continues where the previous one stopped. The loop ends when datas is full or read returns 0 or -1.
			while (count < available && (len = inputStream.read(datas, count, available - count)) > 0) {
				count = count + len;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return datas;
	}

	public void resetDataFrameLength(int len) {
		// Affects only later getFileBlockWithOffset calls; segFileBlockWithOffset uses mtu.
		this.dataFrameLenght = len;
	}
	
	public int getFileSize() {
		return fileSize;
	}

	/**
	 * 获取文件名字
	 */
	public String getFileName() {
		return fileName;
	}

	/**
	 * 修改文件名
	 */
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * 获取crc32校验码
	 */
	public int getCrc32() {
		return crc32;
	}

	/**
	 * 获取crc16校验码
	 */
	public int getCrc16() {
		return crc16;
	}

	/**
	 * 设置crc32校验码
	 */
	public void setCrc32(int crc32) {
		this.crc32 = crc32;
	}

	/**
	 * 设置crc16校验码
	 */
	public void setCrc16(int crc16) {
		this.crc16 = crc16;
	}

	/**
	 * 获取需要升级的文件
	 */
	public File getUpgradFile() {
		return upgradFile;
	}

	/**
	 * 设置需要升级的文件
	 */
	public void setUpgradFile(File upgradFile) {
		this.upgradFile = upgradFile;
	}

	/*
	 * bin升级用方法
	 */
	public A5OtaFileBlock segFileBlockWithOffset(int offset) {
		// With the defaults of 10 frames × 20 bytes, a 450-byte image gives full 200-byte blocks
		// at offsets 0 and 200, then 50 end bytes at offset 400.
		if(offset >= this.fileSize) {
			return new A5OtaFileBlock(true);
		}
		
		//上穿文件排除已上传的文件部分数据后，剩余数据长度可以让frameCount完整分包到Mtu
		int blockSize = this.maxFrames * this.mtu;
		int countOfBlock = (this.fileSize - offset)/blockSize;
		if(countOfBlock > 0) {
			byte[] blockBytes = new byte[blockSize];
			System.arraycopy(this.data, offset, blockBytes, 0, blockBytes.length);
			List<byte[]> blockItem = ByteUtils.formatResponseDataArrays(blockBytes, this.mtu);
			A5OtaFileBlock dataBlock = new A5OtaFileBlock(blockItem, blockBytes.length);
			dataBlock.setFileEnd(false);

			dataBlock.setSize(blockSize);
			dataBlock.setBlockOffset(offset);
			// This CRC32 covers only this block's bytes and is separate from the whole-file crc32
			// field.
			dataBlock.setCrc32((int)ByteUtils.crc32(blockBytes));

			return dataBlock;
		}else {
			//上穿文件排除已上传的文件部分数据后，剩余数据长度无法让frameCount完整分包到Mtu，需要计算分包
			int lastBlockSize = this.fileSize - offset;
			byte[] blockBytes = new byte[lastBlockSize];
			System.arraycopy(this.data, offset, blockBytes, 0, blockBytes.length);
			List<byte[]> blockItem = ByteUtils.formatResponseDataArrays(blockBytes, this.mtu);
			A5OtaFileBlock dataBlock = new A5OtaFileBlock(blockItem, blockBytes.length);
			dataBlock.setFileEnd(true);

			dataBlock.setSize(lastBlockSize);
			dataBlock.setBlockOffset(offset);
			dataBlock.setCrc32((int)ByteUtils.crc32(blockBytes));

			return dataBlock;
		}
	}
}
