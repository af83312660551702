/*
 * Holds one piece of JNI-bound data in one of three forms: a byte array with its routing ids, a
 * NioByteBuffer, or a ByteBuffer. Only the buffer constructors set isOKData, and isBufferPool
 * tells which buffer field is filled.
 */
package com.wd.jni;

import com.wd.nio.NioByteBuffer;

import java.nio.ByteBuffer;

public class JniData {
	public byte[] data;
	public NioByteBuffer nioBytes;
	public ByteBuffer bytes;
	public boolean isOKData=false;
	public boolean isBufferPool=false;
	public int cmdId;
	public int typeIdx;
	public byte clientType;
	public int gameId;
	
	public JniData(int cmdId, int typeIdx, byte clientType, int gameId, byte[] data){
		this.cmdId = cmdId;
		this.typeIdx = typeIdx;
		this.clientType = clientType;
		this.gameId = gameId;
		this.data = data;
	}
	
	public JniData(NioByteBuffer bytes) {
		this.nioBytes=bytes;
		this.isOKData=true;
		this.isBufferPool=true;
	}

	public JniData(ByteBuffer bytes) {
		this.bytes=bytes;
		this.isOKData=true;
		this.isBufferPool=false;
	}

}
