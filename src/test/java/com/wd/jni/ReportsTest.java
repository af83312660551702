/*
 * Checks reporting and bookkeeping helpers by their exact output: SystemWatcher's memory totals
 * and largest sizes, BufferPool handing out and taking back buffers, ConnectorMgr's byte dumps and
 * connector count, and JniMgr.setDebug switching logger output.
 */
package com.wd.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.wd.SystemWatcher;
import com.wd.nio.BufferPool;
import com.wd.nio.NioByteBuffer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;

import org.junit.Test;

public class ReportsTest
{
	@Test
	public void systemWatcherKeepsTotalsAndTheFirstLargestCommand()
	{
		SystemWatcher.addMemoryReport(1048576, "recv");
		SystemWatcher.addMemoryReport(1048576, "send");
		String report = SystemWatcher.getMemoryReport();
		assertTrue(report.contains("recv->1048576\r\nsend->1048576\r\n"));
		// Two 1 MiB reports total 2097152 bytes, and the report ends with that total times byte2mb
		// after a colon.
		assertTrue(report.endsWith(":" + 2097152 * SystemWatcher.byte2mb));
		SystemWatcher.updateInputSize(10, 1);
		SystemWatcher.updateInputSize(10, 2);
		// The second 10 does not replace cmd 1 because it is not larger, and 5 is smaller, so cmd
		// 1 keeps the input record.
		SystemWatcher.updateInputSize(5, 3);
		SystemWatcher.updateOutputSize(20, 4);
		assertEquals("[SystemWatcher]----------接收最长:10 cmd 1--发送最长:20 cmd 4", SystemWatcher.getMaxSizeCmd());
	}

	@Test
	public void bufferPoolHandsOutItsBuffersAndTakesEachBackOnce()
	{
		BufferPool pool = new BufferPool();
		pool.setName("test-pool");
		pool.init(2, 64);
		NioByteBuffer taken = pool.takeFreeCommand();
		assertEquals(64, taken.capacity());
		assertNotNull(pool.getFreeCommand());
		assertNull(pool.getFreeCommand());
		// The first free returns true and a second free of the same buffer returns false; the
		// freed buffer is the next one handed out.
		assertTrue(taken.freeUsedCommand());
		assertFalse(taken.freeUsedCommand());
		assertSame(taken, pool.getFreeCommand());
		assertNull(pool.getFreeCommand());
		assertTrue(BufferPool.getReport().contains("test-pool count 2 datasize 64"));
	}

	@Test
	public void dumpsMarkTheEndOfTheHeaderAndCountConnectors()
	{
		ByteBuffer bytes = ByteBuffer.allocate(20);
		for (int i = 0; i < 19; i++)
			bytes.put(i, (byte) i);
		bytes.put(19, (byte) -1);
		// Bytes from index 18 on sit in an inner bracket; here the index-18 byte prints as 12 and
		// the -1 as ff, or as 18 and -1 in the decimal form.
		assertEquals("[00,01,02,03,04,05,06,07,08,09,0a,0b,0c,0d,0e,0f,10,11,[12,ff,]]", ConnectorMgr.getBytesHex(bytes, 0, 20));
		assertEquals("[0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,[18,-1,]]", ConnectorMgr.getBytes(bytes, 0, 20));
		assertEquals("length less", ConnectorMgr.getBytesHex(bytes, 1, 21));
		assertEquals("[1,ff,]", ConnectorMgr.getBytes(new byte[] { 1, -1 }));
		ConnectorMgr conMgr = new ConnectorMgr(new JniConnectFace(), false, "report");
		conMgr.Connect(0, 1, "u", "p", "127.0.0.1", (short) 0, false, 3000, null);
		conMgr.Connect(1, 1, "u", "p", "127.0.0.1", (short) 0, false, 3000, null);
		assertEquals(2, conMgr.printDetail());
	}

	@Test
	public void setDebugTurnsTheLogOnAndOff()
	{
		PrintStream err = System.err;
		ByteArrayOutputStream seen = new ByteArrayOutputStream();
		System.setErr(new PrintStream(seen, true));
		try
		{
			JniMgr.setDebug(true);
			// logger writes to System.err, swapped above, so only the line logged while debug was
			// on is captured.
			logger.debug("on");
			JniMgr.setDebug(false);
			logger.debug("off");
		} finally
		{
			System.setErr(err);
		}
		assertEquals("on" + System.lineSeparator(), seen.toString());
	}
}
