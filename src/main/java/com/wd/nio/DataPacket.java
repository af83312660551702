/*
 * Builds and parses binary messages over one ByteBuffer, using a charset and byte order that all
 * packets share through the static init. Writing runs in order: writeBegin puts the header with
 * the command id, a length placeholder and two spare ints; typed write calls follow; writeEnd
 * flips the buffer, stores the total length at offset 2 and XORs every byte from
 * GameData.HEADER_PACKET_SIZE onward with a key derived from cmdId. Indexed writes made after
 * writeEnd apply the same XOR. Reads start at the current position, and strings travel as a 4-byte
 * length followed by the encoded bytes.
 */
package com.wd.nio;

import com.wd.jni.ConnectorMgr;
import com.wd.jni.GameData;
import com.wd.jni.logger;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;

/**
 * 默认cmdId不参与加密 每个包用int类型来存储长度
 *
 */

public class DataPacket {
	/**
	 * Constant true, so writeEnd and the indexed writes always XOR the body.
	 */
	private static final boolean isModData = true; // 是否对后面的数据进行加密处理
	private static boolean isinit = false;
	public static String charsetName = "GB2312";
	/**
	 * Every packet uses this to encode and decode strings; only the first init call replaces it.
	 */
	public static Charset charset =  Charset.forName(charsetName);
	public static int DataPacketSize = 1024*20;
	private static ByteOrder order = ByteOrder.LITTLE_ENDIAN;

	static {
		logger.debug("############DataPacket charsetName:"+charsetName+" DataPacketSize:"+DataPacketSize+" order:"+order);
	}

	private ByteBuffer byteBuffer;
	/**
	 * Only writeEnd sets this, to cmdId ^ 0xFF; before that the indexed writes ignore it.
	 */
	private byte mod;// 异或加密用到的数据
	public byte empty2_1;
	public short empty2_34;
	public byte empty2_2;
	/**
	 * Packet构造的总长度
	 */
	public int length;
	public int cmdId = -1;
	public int empty1 = 0;
	public int empty2 = 0;
	/**
	 * Keeps writeEnd from running twice, since a second XOR pass would undo the first;
	 * writeHeaderBegin resets it.
	 */
	private boolean isWriteEnd = false;

	public DataPacket() {
		// Takes the static DataPacketSize and order as they stand, so DataPacket.init must run
		// before packets are created for its settings to apply.
		length = DataPacketSize;
		byteBuffer = ByteBuffer.allocate(length);
		byteBuffer.order(order);
	}

	public DataPacket(int cmdId, int length) {
		this.length = length;
		byteBuffer = ByteBuffer.allocate(length);
		this.cmdId = cmdId;
		byteBuffer.order(order);
	}

	public DataPacket(int cmdId, byte[] data) {
		this.cmdId = cmdId;
		length = data.length;
		// wrap shares data rather than copying it, so writes through this packet change the
		// caller's array.
		byteBuffer = ByteBuffer.wrap(data);
		byteBuffer.order(order);
	}

	public DataPacket(ByteBuffer byteBuffer) {
		// Keeps the buffer's own byte order, since the static order is not applied here; length is
		// the current limit.
		this.byteBuffer = byteBuffer;
		length = this.byteBuffer.limit();
	}

	/**
	 * Only the first call is applied and later calls are ignored, so the settings cannot change
	 * once set.
	 */
	public static void init(String charsetName,int _datasize,boolean LITTLE_ENDIAN){
		if(!isinit){
			DataPacket.charsetName = charsetName;
			DataPacket.charset = Charset.forName(charsetName);
			DataPacket.DataPacketSize = _datasize;
			DataPacket.order = LITTLE_ENDIAN ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN;
			logger.debug("############DataPacket charsetName:"+charsetName+" DataPacketSize:"+DataPacketSize+" order:"+order);
			isinit = true;
		}
	}
	public ByteBuffer getBytes() {
		return this.byteBuffer;
	}

	public String byteToHex() {
		if (byteBuffer != null)
			return ConnectorMgr.getBytesHex(byteBuffer, byteBuffer.position(), byteBuffer.limit());
		else
			return "";
	}

	public String byteToString() {
		if (byteBuffer != null) {
			StringBuilder tempStr = new StringBuilder("[");
			// Reads every remaining byte as a signed number, then restores position so the packet
			// can still be read.
			int oldPosition = byteBuffer.position();
			while (byteBuffer.remaining() > 0) {
				tempStr.append(byteBuffer.get()).append(",");
			}
			tempStr.append("]");
			((Buffer) this.byteBuffer).position(oldPosition);
			return tempStr.toString();
		} else
			return "";
	}

	/**
	 * decode consumes the remaining bytes and leaves position at the limit.
	 */
	public String decodeToString() {
		if (byteBuffer == null)
			return "";
		else
			return charset.decode(byteBuffer).toString();
	}
	/**
	 * 0~1 头 2~5 4字节长度 6~9 4字节命令字 10~13 4字节空容 14~17 4字节空容 18~ 数据
	 */
	/**
	 * 开始写
	 */
	public void writeBegin() {
		// The header plus the two spare ints is 2+4+4+4+4 = 18 bytes, which matches the layout
		// above where data starts at offset 18.
		writeHeaderBegin();
		byteBuffer.putInt(empty1);
		byteBuffer.putInt(empty2);
	}

	private void writeHeaderBegin() {
		isWriteEnd = false;
		// A missing buffer gets 1024 little-endian bytes whatever the static order is. An existing
		// buffer is cleared so a pooled packet can be rewritten from offset 0.
		if (this.byteBuffer == null) {
			byteBuffer = ByteBuffer.allocate(1024);
			byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		} else
			((Buffer) this.byteBuffer).clear();
		byteBuffer.putShort(GameData.HEADER);
		// This is only a placeholder; writeEnd overwrites offset 2 with the real length.
		byteBuffer.putInt(GameData.HEADER_PACKET_SIZE);// 留出长度的地方
		byteBuffer.putInt(cmdId);

	}
	/**
	 * 开始写
	 */
	public void writeBegin(int cmdid, int empty1, int empty2) {
		this.cmdId = cmdid;
		this.empty1 = empty1;
		this.empty2 = empty2;
		writeBegin();
	}
	/**
	 * 开始写
	 * @param cmdid 命令字
	 */
	public void writeBegin(int cmdid, int TransportMark, byte clientType, byte conId) {
		this.cmdId = cmdid;
		this.empty1 = TransportMark;
		this.empty2_1 = clientType;
		this.empty2_2 = conId;
		writeHeaderBegin();
		// Fills the same 8 bytes as writeBegin: empty1, then clientType, conId and a zero short in
		// the second spare int's slot.
		byteBuffer.putInt(empty1);
		byteBuffer.put(empty2_1);
		byteBuffer.put(empty2_2);
		byteBuffer.putShort((short) 0);

	}
	/**
	 * Alternate layout: an int marker at offset 0, the length placeholder at offset 4 and cmdId at
	 * offset 8. writeEnd0 fills in offset 4.
	 */
	private void writeBegin0() {
		if (this.byteBuffer == null) {
			byteBuffer = ByteBuffer.allocate(1024);
			byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		} else
			((Buffer) this.byteBuffer).clear();
		byteBuffer.putInt(0x71AB);
		byteBuffer.putInt(22);// 留出长度的地方
		byteBuffer.putInt(cmdId);

	}

	/**
	 * Clears the buffer without writing any header; it pairs with writeDataEnd, which only flips.
	 */
	public void writeDataBegin() {
		if (this.byteBuffer == null) {
			byteBuffer = ByteBuffer.allocate(1024);
			byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		} else
			((Buffer) this.byteBuffer).clear();

	}

	public void writeByte(byte v) {
		try {
			byteBuffer.put(v);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void writeEmpty1(int v) {
		try {
			// Patches the first spare int at its fixed offset 10 (writeEmpty2 uses 14) without the
			// XOR that writeInt(int,int) applies.
			byteBuffer.putInt(10, v);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void writeEmpty2(int v) {
		try {
			byteBuffer.putInt(14, v);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void writeCmd(int v) {
		// Goes through writeInt(int,int), so the XOR applies only if offset 6 is at or past
		// HEADER_PACKET_SIZE and writeEnd has already run.
		writeInt(6, v);
		cmdId = v;
	}

	public void writeByte(int i, byte v) {
		try {
			// After writeEnd, body bytes are stored XORed with mod so a patched byte matches the
			// rest of the encoded body; for example, mod 0xFA turns 0x01 into 0xFB.
			if (isModData && isWriteEnd && i >= GameData.HEADER_PACKET_SIZE) {
				byteBuffer.put(i, (byte) (this.mod ^ v));
			} else {
				byteBuffer.put(i, v);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * //给Byte赋值之前需要写入byte长度4个字节大小
	 */
	public void writeBytes(byte[] b) {
		// Needs room for the 4-byte length plus the bytes. If there isn't room, or the array is
		// null, nothing at all is written, not even the length.
		if (b != null && byteBuffer.remaining() >= b.length + 4) {
			byteBuffer.putInt(b.length);
			byteBuffer.put(b);
		}
	}

	/**
	 * 不要写入长度，直接写入多个byte，反序列化时要注意反序列，比正常反序列化分多次读：byte,byte,byte...
	 */
	public void putBytes(ByteBuffer b) {
		// Copies all of b's remaining bytes and moves b's position to its limit; the whole copy is
		// skipped when space is short.
		if (b != null && byteBuffer.remaining() >= b.remaining()) {
			byteBuffer.put(b);
		}
	}

	/**
	 * //给Byte赋值之前需要写入byte长度4个字节大小
	 * 
	 * @param b
	 * @param offset
	 * @param length
	 */
	public void writeBytes(byte[] b, int offset, int length) {
		// When space is short or b is null, a zero length is written instead, so a reader sees an
		// empty array.
		if (b != null && byteBuffer.remaining() >= length + 4) {
			byteBuffer.putInt(length);
			byteBuffer.put(b, offset, length);
		} else {
			byteBuffer.putInt(0);
		}
	}

	/**
	 * //不要写入长度，直接写入多个byte，反序列化时要注意反序列，比正常反序列化分多次读：byte,byte,byte... 不验证
	 * 
	 * @param b
	 */
	public void putBytes(byte[] b) {
		// There is no space check, so a short buffer makes put throw BufferOverflowException to
		// the caller.
		byteBuffer.put(b, 0, b.length);
	}

	/**
	 * //不要写入长度，直接写入多个byte，反序列化时要注意反序列，比正常反序列化分多次读：byte,byte,byte... 验证
	 * 
	 * @param b
	 * @param offset
	 * @param length
	 */
	public void putBytes(byte[] b, int offset, int length) {
		// When the data does not fit, a 4-byte zero is written in its place.
		if (b != null && byteBuffer.remaining() >= length) {
			byteBuffer.put(b, offset, length);
		} else {
			byteBuffer.putInt(0);
		}
	}

	public void writeShort(Short v) {
		byteBuffer.putShort(v);
	}

	public void writeShort(int i, Short v) {
		try {
			// Writes the plain value first, then XORs its two bytes in place once the body is
			// encoded. The indexed writeInt, writeFloat and writeDouble do the same over 4, 4 and
			// 8 bytes.
			byteBuffer.putShort(i, v);
			if (isModData && isWriteEnd && i >= GameData.HEADER_PACKET_SIZE) {
				for (int j = i; j < i + 2; j++) {
					byteBuffer.put(j, (byte) (byteBuffer.get(j) ^ this.mod));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void writeInt(int v) {
		try {
			byteBuffer.putInt(v);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void writeInt(int i, int v) {
		try {
			byteBuffer.putInt(i, v);
			if (isModData && isWriteEnd && i >= GameData.HEADER_PACKET_SIZE) {
				for (int j = i; j < i + 4; j++) {
					byteBuffer.put(j, (byte) (byteBuffer.get(j) ^ this.mod));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void writeFloat(float v) {
		try {
			byteBuffer.putFloat(v);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void writeFloat(int i, float v) {
		try {
			byteBuffer.putFloat(i, v);
			if (isModData && isWriteEnd && i >= GameData.HEADER_PACKET_SIZE) {
				for (int j = i; j < i + 4; j++) {
					byteBuffer.put(j, (byte) (byteBuffer.get(j) ^ this.mod));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void writeDouble(double v) {
		try {
			byteBuffer.putDouble(v);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void writeDouble(int i, double v) {
		try {
			byteBuffer.putDouble(i, v);
			if (isModData && isWriteEnd && i >= GameData.HEADER_PACKET_SIZE) {
				for (int j = i; j < i + 8; j++) {
					byteBuffer.put(j, (byte) (byteBuffer.get(j) ^ this.mod));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * //给字符串赋值之前需要写入字符串长度4个字节大小
	 */
	public void writeString(String v) {
		// null is sent as the text "null"; the length prefix is the encoded byte count, not the
		// character count.
		v = v == null ? "null" : v;
		ByteBuffer temp = charset.encode(v);
		try {
			byteBuffer.putInt(temp.remaining());
			byteBuffer.put(temp);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * //给字符串赋值之前需要写入字符串长度4个字节大小
	 * 在前要加4，在后要加1个字节，记得写上0
	 */
	public void writeString0(String v) {
		v = v == null ? "" : v;
		ByteBuffer temp = charset.encode(v);
		// The length counts the trailing zero byte: "ab" is written as length 3, then a, b, 0.
		// readString0 reads it back.
		byteBuffer.putInt(temp.remaining()+1);
		byteBuffer.put(temp);
		byteBuffer.put((byte) 0);
	}

	public void writeString(String v, int offset) {
		v = v == null ? "" : v;
		ByteBuffer temp = charset.encode(v);
		// This writes a fixed-width field. Text longer than offset bytes is refused. Shorter text
		// leaves the rest of the field holding whatever bytes the buffer already had, because
		// position jumps to oldPosition + offset.
		if (temp.remaining() > offset) {
			throw new IllegalArgumentException("#####Error writeString,string protocol error, msg overflover");
		}
		int oldPosition = byteBuffer.position();
		byteBuffer.put(temp);
		((Buffer) byteBuffer).position(oldPosition + offset);
	}

	/**
	 * 写入结束
	 */
	public void writeEnd() {
		if (!isWriteEnd) {
			isWriteEnd = true;
			((Buffer) byteBuffer).flip();
			// After flip the limit is the number of bytes written and position is 0, so remaining
			// is the full packet length. For example, the 18-byte header plus one int gives 22,
			// stored at offset 2.
			byteBuffer.putInt(2, byteBuffer.remaining());// 写入长度
			// 生成mod
			mod = (byte) (cmdId ^ 0xFF);
			int total = byteBuffer.limit();
			if (isModData) {
				for (int i = GameData.HEADER_PACKET_SIZE; i < total; i++) {
					byteBuffer.put(i, (byte) (byteBuffer.get(i) ^ mod));
				}
			}
		}
	}

	private void writeEnd0() {
		((Buffer) byteBuffer).flip();
		byteBuffer.putInt(4, byteBuffer.remaining());// 写入长度
	}

	public void writeDataEnd() {
		((Buffer) byteBuffer).flip();
	}

	/*
	 * 读取数据
	 */
	public char readChar() {
		return byteBuffer.getChar();
	}

	public byte readByte() {
		return byteBuffer.get();
	}

	public byte readByte(int i) {
		return byteBuffer.get(i);
	}

	/**
	 * 填充到dst
	 * 
	 * @param dst
	 * @param offset
	 * @param length
	 */
	public void readBytes(byte[] dst, int offset, int length) {
		byteBuffer.get(dst, offset, length);
	}

	/**
	 * 填充到dst
	 * 
	 * @param dst
	 */
	public void readBytes(byte[] dst) {
		byteBuffer.get(dst, 0, dst.length);
	}

	public float readFloat() {
		return byteBuffer.getFloat();
	}

	public long readLong() {
		return byteBuffer.getLong();
	}

	public double readDouble() {
		return byteBuffer.getDouble();
	}

	public int readInt() {
		return byteBuffer.getInt();
	}

	public short readShort() {

		return byteBuffer.getShort();
	}

	public String readString() {
		String msgString = "";
		try {
			// The length int is consumed even when too few bytes remain; in that case nothing else
			// is read and an empty string is returned.
			int length = byteBuffer.getInt();
			if (byteBuffer.remaining() >= length) {
				int oldlimit = byteBuffer.limit();
				int oldPosition = byteBuffer.position();
				((Buffer) byteBuffer).limit(byteBuffer.position() + length);
				if (length > 0)
					msgString = charset.decode(byteBuffer).toString();
				((Buffer) byteBuffer).limit(oldlimit);
				((Buffer) byteBuffer).position(oldPosition + length);
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(e.getMessage());
		}
		return msgString;
	}

	public String readString0() {
		String msgString = "";
		try {
			int length = byteBuffer.getInt();
			if (byteBuffer.remaining() >= length) {
				int oldlimit = byteBuffer.limit();
				int oldPosition = byteBuffer.position();
				((Buffer) byteBuffer).limit((byteBuffer.position() + length-1));
				if (length > 0)
					msgString = charset.decode(byteBuffer).toString();
				((Buffer) byteBuffer).limit(oldlimit);
				((Buffer) byteBuffer).position(oldPosition + length);
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(e.getMessage());
		}
		return msgString;
	}

	/**
	 * Reads a fixed-width field of length bytes with no prefix, decoding the first length-1 bytes
	 * and trimming them; trim also strips NUL padding. This is the counterpart of
	 * writeString(String, int).
	 */
	public String readString(int length) {
		String msgString = "";
		try {
			if (byteBuffer.remaining() >= length) {
				int oldlimit = byteBuffer.limit();
				int oldPosition = byteBuffer.position();
				((Buffer) byteBuffer).limit((byteBuffer.position() + length-1));
				if (length > 0)
					msgString = charset.decode(byteBuffer).toString().trim();
				((Buffer) byteBuffer).limit(oldlimit);
				((Buffer) byteBuffer).position(oldPosition + length);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return msgString;
	}

	public boolean readObeject(IStruct obj) {
		// obj reads from the current position and moves it forward; no XOR is undone on the read
		// side.
		return obj.readObeject(byteBuffer);
	}

	public boolean writeObeject(IStruct obj) {
		return obj.writeObeject(byteBuffer);
	}

	/**
	 * // 打包数据
	 */
	public ByteBuffer pack() {
		// Meant for a buffer still in write mode with length equal to capacity. There, remaining
		// is capacity minus position, so l is the number of bytes written: 1024 - 994 = 30. Those
		// bytes are copied from the backing array into a new, flipped buffer.
		int l = length();
		ByteBuffer packed = ByteBuffer.allocate(l);
		if (position() > 0)
			flip();
		packed.put(array(), 0, l);
		((Buffer) packed).flip();
		return packed;
	}

	/**
	 * 获得byte的大小数组（不管目前读取到的数据）
	 * 
	 * @return
	 */
	public byte[] array() {
		// ByteBuffer.array works only for heap buffers that are not read-only, so a direct buffer
		// passed to the constructor makes this throw.
		return this.byteBuffer.array();
	}

	/**
	 * 获得相同大小的byte的数组（根据目前读取到的数据）
	 * 
	 * @return
	 */
	public byte[] data() {
		// Copies the remaining bytes and moves position to the limit.
		byte[] bytes = new byte[byteBuffer.remaining()];
		this.byteBuffer.get(bytes);
		return bytes;
	}

	public int position() {
		return this.byteBuffer.position();
	}

	public void position(int newPosition) {
		((Buffer) byteBuffer).position(newPosition);
	}

	public int remaining() {
		return this.byteBuffer.remaining();
	}

	public int limit() {
		return this.byteBuffer.limit();
	}

	public void limit(int newLimit) {
		((Buffer) this.byteBuffer).limit(newLimit);
	}

	public int capacity() {
		return byteBuffer.capacity();
	}

	public void flip() {
		((Buffer) byteBuffer).flip();
	}

	public void clear() {
		((Buffer) byteBuffer).clear();
		this.length = 0;
	}

	public void compact() {
		byteBuffer.compact();
		this.length = 0;
	}

	/**
	 * 获得缓冲区的长度
	 * 
	 * @return
	 */
	public int length() {
		// Counts bytes used against length: with length 1024 and 994 remaining it returns 30.
		return length - byteBuffer.remaining();
	}

	public int totalSize() {
		return this.length;
	}

}
