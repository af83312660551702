/*
 * Checks DataPacket's own write-read round trip and its string encoding, and that pack and
 * byteToHex agree for each constructor. It also checks that Connector.SendData and
 * DataPacket.writeBegin/writeEnd put the same bytes on the wire.
 */
package com.wd.nio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.wd.jni.Connector;
import com.wd.jni.ConnectorMgr;
import com.wd.jni.JniConnectFace;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.junit.Test;

public class DataPacketTest
{
	@Test
	public void whatIsWrittenReadsBackTheSame()
	{
		DataPacket p = new DataPacket();
		p.writeByte((byte) -5);
		p.writeShort((short) -300);
		p.writeInt(123456789);
		p.writeFloat(1.5f);
		p.writeDouble(-2.25);
		p.writeString("中文ab");
		p.writeString("fixed", 8);
		p.writeBytes(new byte[] { 1, 2, 3 });
		p.flip();
		assertEquals(-5, p.readByte());
		assertEquals(-300, p.readShort());
		assertEquals(123456789, p.readInt());
		assertEquals(1.5f, p.readFloat(), 0);
		assertEquals(-2.25, p.readDouble(), 0);
		assertEquals("中文ab", p.readString());
		assertEquals("fixed", p.readString(8));
		// writeBytes put a 4-byte count before the bytes, so that count is read back as an int
		// before readBytes.
		assertEquals(3, p.readInt());
		byte[] bytes = new byte[3];
		p.readBytes(bytes);
		assertArrayEquals(new byte[] { 1, 2, 3 }, bytes);
		assertEquals(0, p.remaining());
	}

	@Test
	public void stringsAreGb2312AfterTheirByteCountAndAFixedFieldRefusesALongerOne()
	{
		DataPacket p = new DataPacket();
		p.writeString("中文");
		p.flip();
		// The count 4 is little-endian and counts the encoded bytes, two per character here, not
		// the 2 characters.
		assertArrayEquals(new byte[] { 4, 0, 0, 0, (byte) 0xD6, (byte) 0xD0, (byte) 0xCE, (byte) 0xC4 }, p.data());
		try
		{
			p.writeString("too long", 4);
			fail();
		} catch (IllegalArgumentException e)
		{
		}
	}

	@Test
	public void packAndByteToHexGiveTheWrittenBytesOfEitherConstructor()
	{
		for (DataPacket p : new DataPacket[] { new DataPacket(1, 64), new DataPacket(), new DataPacket(1, new byte[4]) })
		{
			p.writeInt(0x1234AB05);
			ByteBuffer packed = p.pack().order(ByteOrder.LITTLE_ENDIAN);
			assertEquals(4, packed.remaining());
			assertEquals(0x1234AB05, packed.getInt());
			p.readByte();
			// 0x1234AB05 is stored little-endian as 05 ab 34 12; after readByte takes 05,
			// byteToHex shows the rest and leaves the position at 1.
			assertEquals("[ab,34,12,]]", p.byteToHex());
			assertEquals(1, p.position());
		}
	}

	@Test
	public void sendDataPutsTheHeaderAndTheXorCodedBodyOnTheWire()
	{
		ConnectorMgr conMgr = new ConnectorMgr(new JniConnectFace(), false, "wire");
		Connector con = conMgr.Connect(0, 1, "u", "p", "127.0.0.1", (short) 0, false, 3000, null);
		con.SendData(100, 7, (byte) 3, 70000, new byte[] { 'h', 'i' });
		byte[] wire = new byte[con.getSendBytes().remaining()];
		con.getSendBytes().get(wire);
		// marker 0x71AB, length 20, cmd 100, typeIdx 7, clientType 3, 0, gameId 70000 as the short
		// 4464, then "hi" XOR (100 ^ 0xFF)
		assertArrayEquals(new byte[] { (byte) 0xAB, 0x71, 20, 0, 0, 0, 100, 0, 0, 0, 7, 0, 0, 0, 3, 0, 0x70, 0x11,
				(byte) 0xF3, (byte) 0xF2 }, wire);
		// The constructor's cmdId 0 does not reach the wire: writeBegin's 100 does and also keys
		// the XOR, as the matching body bytes F3 F2 show.
		DataPacket p = new DataPacket(0, 32);
		p.writeBegin(100, 7, (byte) 3, (byte) 4);
		p.putBytes(new byte[] { 'h', 'i' });
		p.writeEnd();
		// this form writes conId at byte 15 and no gameId
		wire[15] = 4;
		wire[16] = wire[17] = 0;
		assertArrayEquals(wire, Arrays.copyOf(p.array(), p.limit()));
	}
}
