/*
 * Feeds hand-built byte sequences into one Connector's RecvBuffer and checks what
 * ConnectorMgr.getPacketData makes of them. Each true result leaves one packet in
 * getReceiveCommand; false means nothing complete is ready. The cases cover several packets in one
 * read, a packet split over reads, broken markers or lengths, header-only packets and heartbeats.
 */
package com.wd.jni;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.wd.nio.DataPacket;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.junit.Test;

/** ConnectorMgr.getPacketData on the bytes that a connector has received. */
public class FramingTest
{
	private final ConnectorMgr conMgr = new ConnectorMgr(new JniConnectFace(), false, "framing");
	private final Connector con = conMgr.Connect(0, 1, "u", "p", "127.0.0.1", (short) 0, false, 3000, null);

	private static byte[] packet(int cmdId, int typeIdx, byte... body)
	{
		DataPacket p = new DataPacket(cmdId, 256);
		p.empty1 = typeIdx;
		p.writeBegin();
		p.putBytes(body);
		p.writeEnd();
		return Arrays.copyOf(p.array(), p.limit());
	}

	/**
	 * A 10-byte packet of marker, length 10 and cmdId only, with no typeIdx or body.
	 */
	private static byte[] header(int cmdId)
	{
		return ByteBuffer.allocate(10).order(ByteOrder.LITTLE_ENDIAN).putShort(GameData.HEADER).putInt(10).putInt(cmdId).array();
	}

	private void arrive(byte[]... reads)
	{
		for (byte[] read : reads)
			con.RecvBuffer.put(read);
		con.setHasReceiveData(true);
	}

	private void assertPacket(int cmdId, int typeIdx, byte... body)
	{
		assertTrue(conMgr.getPacketData(con));
		DataPacket got = con.getReceiveCommand();
		assertEquals(cmdId, got.cmdId);
		assertEquals(typeIdx, got.empty1);
		assertArrayEquals(body, got.data());
	}

	@Test
	public void twoPacketsInOneReadGiveTwo()
	{
		arrive(packet(100, 7, (byte) 1, (byte) 2), packet(101, 8, (byte) 3));
		assertPacket(100, 7, (byte) 1, (byte) 2);
		assertPacket(101, 8, (byte) 3);
		assertFalse(conMgr.getPacketData(con));
	}

	@Test
	public void aSplitPacketWaitsForItsRest()
	{
		byte[] whole = packet(100, 7, (byte) 1, (byte) 2, (byte) 3);
		// 5 bytes stop inside the marker, length and cmdId, and 12 stop before the body ends;
		// neither gives a packet, so the bytes must stay buffered until the rest comes.
		arrive(Arrays.copyOfRange(whole, 0, 5));
		assertFalse(conMgr.getPacketData(con));
		arrive(Arrays.copyOfRange(whole, 5, 12));
		assertFalse(conMgr.getPacketData(con));
		arrive(Arrays.copyOfRange(whole, 12, whole.length));
		assertPacket(100, 7, (byte) 1, (byte) 2, (byte) 3);
	}

	@Test
	public void aBadMarkerOrLengthDropsTheWholeBuffer()
	{
		byte[] badMarker = packet(100, 7, (byte) 1);
		// Byte 0 is the low byte of the little-endian marker and byte 2 the low byte of the
		// length, so one packet gets a wrong marker and the other a length of 5.
		badMarker[0] = 0;
		byte[] badLength = packet(100, 7, (byte) 1);
		badLength[2] = 5;
		for (byte[] bad : new byte[][] { badMarker, badLength })
		{
			arrive(bad, packet(101, 8, (byte) 2));
			// The good packet behind the bad one is lost too: the buffer is emptied rather than
			// skipped past.
			assertFalse(conMgr.getPacketData(con));
			assertFalse(conMgr.getPacketData(con));
			assertEquals(0, con.RecvBuffer.position());
		}
	}

	@Test
	public void aShortPacketIsDroppedUnlessItIsTheCloseNotice()
	{
		arrive(header(5), packet(101, 8, (byte) 2));
		assertFalse(conMgr.getPacketData(con));
		assertEquals(0, con.RecvBuffer.position());
		// A header-only packet has no typeIdx to read, so the test presets empty1 to 6 and expects
		// the close notice to come back with it.
		con.getReceiveCommand().empty1 = 6;
		arrive(header(GameData.CMD_CLOSEU));
		assertPacket(GameData.CMD_CLOSEU, 6);
	}

	@Test
	public void aHeartbeatOfEitherLengthOnlyRefreshesLastResponseTime()
	{
		for (byte[] heartbeat : new byte[][] { header(GameData.CMD_HEARTBEAT), packet(GameData.CMD_HEARTBEAT, 0) })
		{
			con.lastResponseTime = 0;
			arrive(heartbeat, packet(100, 7, (byte) 1));
			// The heartbeat uses up one call that returns false, without touching the packet
			// behind it.
			assertFalse(conMgr.getPacketData(con));
			assertTrue(con.lastResponseTime > 0);
			assertPacket(100, 7, (byte) 1);
		}
	}
}
