/*
 * Holds one slice of an OTA image as a FIFO queue of frame byte arrays, which a sender drains with
 * pollFrame until isBlockEnd reports it empty. The reader also records the slice's offset, byte
 * size and CRC-32, and a block with no frames marks the end of the file.
 */
package com.calrovia.plugin.ble.device.proto.A5.parser;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class OtaFileBlock {
	public Queue<byte[]> frames;
	public int dataLength;
	private boolean fileEnd = false;
	private int blockOffset;
	private int size;
	private int crc32;
	public OtaFileBlock(List<byte[]> frames , int dataLenght) {
		// The list is copied into a new LinkedList, so polling frames does not shrink the caller's
		// list.
		this.frames = new LinkedList<byte[]>(frames);
		this.dataLength = dataLenght;
	}

	public OtaFileBlock(boolean fileEnd) {
		this.frames = new LinkedList<byte[]>();
		this.fileEnd = fileEnd;
	}

	/**
	 * 从队列中获取帧数据
	 */
	public byte[] pollFrame() {
		// Returns null once every frame has been taken.
		return this.frames.poll();
	}
	
	/**
	 * 块数据是否发送完毕
	 */
	public boolean isBlockEnd() {
		// Already true for the end-of-file marker block, whose queue starts empty.
		return this.frames.isEmpty();
	}
	public void setFileEnd(boolean end) {
		this.fileEnd = end;
	}
	public Queue<byte[]> getFrames() {
		return frames;
	}
	
	public int getDataLength() {
		return dataLength;
	}
	
	public int getBlockOffset() {
		return blockOffset;
	}

	public void setBlockOffset(int blockOffset) {
		this.blockOffset = blockOffset;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public int getCrc32() {
		return crc32;
	}

	public void setCrc32(int crc32) {
		this.crc32 = crc32;
	}
	
	@Override
	public String toString() {
		return "A5OtaFileBlock{" +
				", frames=" + frames +
				", dataLenght=" + dataLength +
				", fileEnd=" + fileEnd +
				", blockOffset=" + blockOffset +
				", size=" + size +
				", crc32=" + crc32 +
				", isBlockEnd=" + isBlockEnd() +
				'}';
	}
}
