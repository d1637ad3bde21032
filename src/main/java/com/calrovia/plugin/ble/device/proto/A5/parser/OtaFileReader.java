/*
 * Loads a whole OTA image into memory, from a file path or a byte array, and cuts it into blocks
 * at a given offset. getBlockAt takes blockFrames × packetSize bytes, splits them into packetSize
 * frames and stamps the block with its offset, size and CRC-32. getFrameBlock does the same with
 * frameSize frames but adds no metadata. The constructor used decides which sizes are preset.
 */
package com.calrovia.plugin.ble.device.proto.A5.parser;

import com.calrovia.plugin.ble.data.LSUpdateType;
import com.calrovia.plugin.ble.utils.ByteUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

public class OtaFileReader {
	// 数据总长度
	private int length;
	// 文件名字
	private String name;
	// CRC校验码
	private int crc;
	// 文件标志位
	private int flags;
	// 文件对象
	private File file;
	// 文件头信息长度
	private int headerLength;
	// 更新固件时，一次发送帧的数量
	private int blockFrames;
	// 每帧数据包的数据字节数
	private int packetSize;

	// 帧长度
	private int frameSize;
	// 升级类型
	private com.calrovia.plugin.ble.data.LSUpdateType updateType;
	// 标签
	private String tag;
	/**
	 * The whole image; every header or block read copies from it, and it stays null when the file
	 * cannot be opened.
	 */
	private byte[] data;
	private byte[] payload;
	private int blockCount;
	private byte[] signature;
	public byte[] getSignature() {
		return signature;
	}

	public void setSignature(byte[] signature) {
		this.signature = signature;
	}

	public void setBlockCount(int blockCount) {
		this.blockCount = blockCount;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public com.calrovia.plugin.ble.data.LSUpdateType getUpdateType() {
		return updateType;
	}

	public void setUpdateType(com.calrovia.plugin.ble.data.LSUpdateType updateType) {
		this.updateType = updateType;
	}
	public byte[] getPayload() {
		return payload;
	}

	public void setPayload(byte[] payload) {
		this.payload = payload;
	}

	public void setPacketSize(int packetSize) {
		this.packetSize = packetSize;
	}
	public void setBlockFrames(int blockFrames) {
		this.blockFrames = blockFrames;
	}

	public OtaFileReader() {

	}

	public OtaFileReader(String filePath, byte[] data) {
		// A file path wins over the array; with neither, nothing is set, so length stays 0 and
		// getBlockAt at any non-negative offset returns the end marker.
		if (filePath != null) {
			file = new File(filePath);
			length = 0;
			this.data = readFileBytes(file);
			name = file.getName();
			if (this.data != null) {
				length = this.data.length;
				crc = (int) ByteUtils.crc32(this.data);
			}
			// Default geometry is 10 frames of 20 bytes, giving 200-byte blocks until
			// setBlockFrames or setPacketSize change it.
			this.blockFrames = 10;
			this.packetSize = 20;
		} else if (data != null && data.length > 0) {
			file = null;
			length = 0;
			this.data = data;
			name = "msg.bin";
			if (this.data != null) {
				length = this.data.length;
				crc = (int) ByteUtils.crc32(this.data);
			}
			this.blockFrames = 10;
			this.packetSize = 20;
		}
	}
	/**
	 * Prepares for getHeader and getFrameBlock; no CRC is computed, and blockFrames and packetSize
	 * stay 0 unless set.
	 */
	public OtaFileReader(File file, int headLength, int frameSize) {
		this.file = file;
		this.headerLength = headLength;
		this.frameSize = frameSize;
		length = 0;
		data = readFileBytes(file);
		name = file.getName();
		if (data != null) {
			length = data.length;
		}
	}

	public byte[] getHeader() {
		byte[] a = new byte[headerLength];
		// With no data, or an image no longer than headerLength, the result is all zeros; for
		// example, headerLength 16 on a 10-byte image gives 16 zero bytes.
		if (data != null && headerLength < data.length) {
			System.arraycopy(data, 0, a, 0, a.length);
		}
		return a;
	}

	/**
	 * 获取文件中帧数据
	 */
	public OtaFileBlock getFrameBlock(int offset, int frames) {
		if (offset < 0)
			return null;
		else if (offset >= length) {
			return new OtaFileBlock(true);
		}
		// For example, frames 4 and frameSize 20 give size 80; with length 200 and offset 160,
		// 40/80 is 0, so the remaining 40 bytes form a final block with fileEnd true.
		int size = frames * frameSize;
		if ((length - offset) / size > 0 ) {
			byte[] data = new byte[size];
			System.arraycopy(this.data, offset, data, 0, data.length);
			ArrayList<byte[]> list = ByteUtils.splitFrames(data, frameSize);
			OtaFileBlock block = new OtaFileBlock(list, data.length);
			block.setFileEnd(false);
			return block;
		} else {
			byte[] data = new byte[length - offset];
			System.arraycopy(this.data, offset, data, 0, data.length);
			ArrayList<byte[]> list = ByteUtils.splitFrames(data, frameSize);
			OtaFileBlock block = new OtaFileBlock(list, data.length);
			block.setFileEnd(true);
			return block;
		}
	}

	/**
	 * 计算进度
	 * 
	 * @param startOffset
	 *            (开始搬运的偏移位置)
	 * @param offset
	 *            (当前偏移位置)
	 * @param length
	 *            (数据总长度)
	 */
	public float progressRatio(int startOffset, int offset, int length) {
		// Float division, so length 0 yields NaN or infinity instead of throwing; for example,
		// start 0, offset 50 and length 200 give 0.25.
		return (float) (offset - startOffset) / (float) length;
	}

	public byte[] readDecoded(int offset, int length) {
		byte[] data = new byte[length];
		// Only the copied range is passed to crc32HexBytes; a range running past the image throws
		// IndexOutOfBoundsException.
		System.arraycopy(this.data, offset, data, 0, data.length);
		return ByteUtils.crc32HexBytes(data);
	}

	/**
	 * 读取文件，转换成数据字节数组
	 */
	private byte[] readFileBytes(File file) {
		FileInputStream inStream = null;
		byte[] data = null;
		byte[] buffer = new byte[1024];
		int len = 0;
		int bytesum = 0;
		try {
			inStream = new FileInputStream(file);
			// The array is sized from available(), and reads fill the remaining space until read
			// returns 0 or -1; if reading fails, the partly filled array is still returned.
			data = new byte[inStream.available()];
			while ((len = inStream.read(data, bytesum, data.length - bytesum)) > 0) {
				bytesum += len;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (inStream != null) {
				try {
					inStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return data;
	}

	public void setFrameSize(int size) {
		this.frameSize = size;
	}

	public int getLength() {
		return length;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getCrc() {
		return crc;
	}

	public int getFlags() {
		return flags;
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}

	public File getFile() {
		return file;
	}

	public OtaFileBlock getBlockAt(int offset) {
		// Unlike getFrameBlock, there is no negative-offset check here.
		if (offset >= length) {
			return new OtaFileBlock(true);
		}
		int blockSize = blockFrames * packetSize;
		// A full block is taken whenever at least blockSize bytes remain; with 200-byte blocks and
		// length 400, offset 200 gives a full block with fileEnd false, and offset 400 then
		// returns the empty end marker.
		if ((length - offset) / blockSize > 0) {
			byte[] data = new byte[blockSize];
			System.arraycopy(this.data, offset, data, 0, data.length);
			ArrayList<byte[]> list = ByteUtils.splitFrames(data, packetSize);
			OtaFileBlock block = new OtaFileBlock(list, data.length);
			block.setFileEnd(false);
			block.setSize(blockSize);
			block.setBlockOffset(offset);
			block.setCrc32((int)ByteUtils.crc32(data));
			return block;
		} else {
			// For example, length 450 and offset 400 give a final 50-byte block.
			int remainder = length - offset;
			byte[] data = new byte[length - offset];
			System.arraycopy(this.data, offset, data, 0, data.length);
			ArrayList<byte[]> list = ByteUtils.splitFrames(data, packetSize);
			OtaFileBlock block = new OtaFileBlock(list, data.length);
			block.setFileEnd(true);
			block.setSize(remainder);
			block.setBlockOffset(offset);
			block.setCrc32((int)ByteUtils.crc32(data));
			return block;
		}
	}

}
