/*
 * A DataPacket tied to the BufferPool that created it, so freeUsedCommand returns it to that
 * pool's free queue.
 */
package com.wd.nio;

public class NioByteBuffer extends DataPacket {

	private BufferPool hostPool;
 
	public NioByteBuffer(BufferPool _hostPool ,int _dataSize) {
		super(0, _dataSize);
		hostPool = _hostPool;
		if (hostPool == null)
			throw new IllegalArgumentException("must not null");
	}
	public boolean freeUsedCommand() {
		return hostPool.freeUsedCommand(this);
	}
}
