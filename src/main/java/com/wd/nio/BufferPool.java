/*
 * Keeps a stock of reusable NioByteBuffer packets per pool, each sized by the pool's DataSize.
 * init sets the size once, registers the pool in a static list that getReport walks, and fills it
 * through add. Callers then borrow with getFreeCommand, which never waits and gives null when
 * empty, or takeFreeCommand, which waits. They hand buffers back through freeUsedCommand, usually
 * via NioByteBuffer.freeUsedCommand. PoolSize counts every buffer created, not those currently
 * free.
 */
package com.wd.nio;

import com.wd.jni.logger;

import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;

public class BufferPool {
	private static BufferPool instance = new BufferPool();

	public static BufferPool getInstance() {
		return instance;
	}
	private static LinkedBlockingQueue<BufferPool> pools = new LinkedBlockingQueue<BufferPool>();
 

	private final LinkedBlockingQueue<NioByteBuffer> freeQueue = new LinkedBlockingQueue<NioByteBuffer>();
 
	private boolean isInit = false;
	private int PoolSize = 0;
	private int DataSize = 0;
	private String name ="";
	public int getPoolSize() {
		return PoolSize;
	}
	public int getDataSize() {
		return DataSize;
	}
	public String getName() {
		return name;
	}
	
	
	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * Only the first call has effect; later calls return true without changing DataSize or adding
	 * buffers.
	 */
	public  synchronized boolean init(int bufferLen, int _dataSize) {
		if (isInit)
			return true;
		logger.info("******init**BufferPool***************DataSize:" + DataSize);
		DataSize = _dataSize;
		isInit = true;
		pools.add(this);
		return add(bufferLen);
	}
	
	public static void print(){
		logger.info(getReport());
	}
	public static String getReport(){
		Iterator<BufferPool> it = pools.iterator();
		StringBuilder sb = new StringBuilder("=====所有BufferPool如下=====");
		BufferPool pool = null;
		while (it.hasNext()) {
			pool = it.next();
			sb.append(pool.getName()+" count "+pool.getPoolSize()+" datasize "+pool.getDataSize());
		}
		return sb.toString();
	}

	public synchronized boolean add(int bufferLen) {
		for (int i = 0; i < bufferLen; i++) {
			freeQueue.add(new NioByteBuffer(this,DataSize));
		}
		PoolSize += bufferLen;
		logger.info("******add**BufferPool***************bufferLen:" + bufferLen + " PoolSize:" + PoolSize);
		return true;
	}

	public NioByteBuffer getFreeCommand() {
		return freeQueue.poll();
	}

	/**
	 * On interrupt it restores the thread's interrupt flag and returns null, so callers must
	 * handle null.
	 */
	public NioByteBuffer takeFreeCommand() {
		try {
			return freeQueue.take();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			logger.error(e.getMessage());
			return null;
		}
	}

	public boolean freeUsedCommand(NioByteBuffer command) {
		boolean isok = false;
		try {
			// contains scans the whole queue, which keeps a buffer returned more than once from
			// being queued twice.
			if (command != null && !freeQueue.contains(command))
				isok = freeQueue.add(command);
		} catch (Exception e) {
			logger.error("freeQueue:" + freeQueue.size() + "->" + e.getMessage());
		}
		return isok;
	}
}
