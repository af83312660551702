/*
 * Keeps process-wide resource statistics in static fields: a running byte total with a text line
 * per memory report, and the largest received and sent message sizes with their command ids, each
 * readable as a formatted string.
 */
package com.wd;

import java.util.concurrent.atomic.AtomicLong;

/**
 * 统计系统服务占用的资源情况
 *	资源统计信息存放在private变量中
 *	如有新增资源使用情况,添加方法
 */
public class SystemWatcher
{
	
	/**
	 * About 1/1048576, turning bytes into megabytes; e.g. 2097152 bytes × 9.54e-07 ≈ 2.0007 MB.
	 */
	public static final double byte2mb = 9.54e-07;
	
	private static final AtomicLong totalMemory = new AtomicLong(0);
	private static final StringBuffer memoryReports = new StringBuffer("---------内存开销如下---------\r\n");
	
	private static int inputMaxSize = 0;
	private static int inputMaxCmdId = 0;
	private static int outputMaxSize = 0;
	private static int outputMaxCmdId = 0;
	
	
	/**
	 * 增加内存的开销报告，单位为bytes
	 */
	public static final void addMemoryReport( int memory, String report ){
		// Each report becomes its own "name->bytes" line and the total grows by the same amount,
		// so a negative value shrinks it.
		memoryReports.append( report + "->" + memory + "\r\n" );
		totalMemory.addAndGet( memory );
	}
	
	/**
	 * 返回内存报告
	 */
	public static final String getMemoryReport(){
		return memoryReports.toString() + "------[SystemWatcher]----当前总内存:" + ( totalMemory.get() * byte2mb );
	}
	
	
	/**
	 * 更新最大接收消息的大小
	 */
	public static final void updateInputSize( int size, int cmdid ){
		// Strictly greater, so on a tie the first command id seen is kept; since the maximum
		// starts at 0, sizes of 0 or less are never recorded.
		if( size > inputMaxSize ){
			inputMaxSize = size;
			inputMaxCmdId = cmdid;
		}
	}
	
	
	/**
	 * 更新最大发送消息的大小
	 */
	public static final void updateOutputSize( int size, int cmdid ){
		// Same rule as the input side, kept apart for sent messages.
		if( size > outputMaxSize ){
			outputMaxSize = size;
			outputMaxCmdId = cmdid;
		}
	}
	
	
	/**
	 * 返回发送以及接收最大消息的信息
	 */
	public static final String getMaxSizeCmd(){
		return "[SystemWatcher]----------接收最长:" + inputMaxSize + " cmd " + inputMaxCmdId + "--发送最长:" + outputMaxSize + " cmd " + outputMaxCmdId;
	}
	
}
