/*
 * Lets a data structure write itself into a ByteBuffer and read itself back; DataPacket's
 * readObeject and writeObeject hand off to it.
 */
package com.wd.nio;

import java.nio.ByteBuffer;

public interface IStruct {
	/**
	 * 读取数据结构，并自动移动position的位置
	 * @param byteBuffer
	 * @return
	 */
	public boolean readObeject(ByteBuffer byteBuffer);
	/**
	 * 写入数据结构，并自动移动position的位置
	 * @param byteBuffer
	 * @return
	 */
	public boolean writeObeject(ByteBuffer byteBuffer);
	/**
	 * 是否为空数据
	 * @return
	 */
	public boolean emptyData();
}
