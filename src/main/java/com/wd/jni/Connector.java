/*
 * Manages one TCP connection to a remote server over a non-blocking SocketChannel registered with
 * the ConnectorMgr selector, covering connect, delayed reconnect, heartbeat and timeout checks,
 * and batching of outgoing packets. MainProcess is meant to be ticked repeatedly to drive
 * reconnects and heartbeats, while onCommand passes recDataPacket to the IConnectFace callback
 * once for each time conMgr.getPacketData reports a packet. Outgoing data takes one of two paths
 * chosen by conMgr.sendType: with sendprocess3 callers queue JniData items that bufferProcess3
 * packs into dataBuffer and writes; otherwise callers copy bytes into dataBuffer under bufferLock
 * and bufferProcess flushes it when hasSendData is set.
 */
package com.wd.jni;

import com.wd.nio.BufferPool;
import com.wd.nio.DataPacket;
import com.wd.nio.NioByteBuffer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 与远程服务端通信
 */
public class Connector {
	
	/**
	 * Outgoing items for the sendprocess3 path, filled by SendDataDirect, SendOKDataDirect and
	 * SendHeartDirect and drained by bufferProcess3.
	 */
	private final LinkedBlockingQueue<JniData> sendQueue = new LinkedBlockingQueue<JniData>();
	/**
	 * Batch buffer where packets are concatenated so they go out in fewer socket writes; both send
	 * paths flush it when the next packet would not fit in its 10240 bytes.
	 */
	private final ByteBuffer dataBuffer = ByteBuffer.allocate( 10240 );
	/**
	 * Guards dataBuffer and sendDataPacket on the non-sendprocess3 path.
	 */
	private final ReentrantLock bufferLock = new ReentrantLock();
	
	private int mergerCmd = 0;
	/**
	 * Set when SendToBuffer appends data and cleared by SendDataNolock, letting bufferProcess skip
	 * the lock when nothing is pending.
	 */
	public final AtomicBoolean hasSendData = new AtomicBoolean(false);
	public byte connectType;
	public int id; 
	public int version; 
	public String username;
	public String password;
	public String IP;
	public short PORT;
	public SocketChannel socketChannel = null;
	public SelectionKey sessionKey;
	public ConnectorMgr conMgr = null;
	public int state = 0;
	public boolean isLogin = false;
	public boolean isDebug = false;
	public boolean connected;
	public boolean reConnect = false;
	/**
	 * Compared directly against elapsed milliseconds in MainProcess, so the default 5 allows a
	 * retry 5 ms after the last attempt.
	 */
	public int connectInterval = 5;
	public int HeartBeatInterval = 5000;
	public long lastResponseTime = 0;
	public long lastRequestTime = 0;
	public long lastConnectTime = 0;
	public long lastReConnectTime = 0;
	public long connectTimeOut = 3000;
	public Boolean doReConnect = false;
	/**
	 * 2 * 60 * 1000 = 120000 ms without a recorded response before MainProcess fires OnTimeout.
	 */
	public long HeartTimeOut = 2 * 60 * 1000 ; //超时时间
	private boolean isHeart = true;
	public int reconnectCount = 0;
	public final ByteBuffer RecvBuffer = ByteBuffer.allocate(10240);
	private final AtomicBoolean hasReceiveData = new AtomicBoolean(false);
	
	/**
	 * Receives each incoming packet; the read methods take their values from it.
	 */
	private DataPacket recDataPacket = new DataPacket(0, 10240);
	/**
	 * Reused for every packet built through SendData, bufferProcess3 or the write methods.
	 */
	private DataPacket sendDataPacket = new DataPacket(0, 10240);

	private boolean isFinishReconnect = false;
	private boolean isSynCon = true;
	public boolean waitConnect;
	public String tag;
	public IConnectFace connectFace;
	private final HashMap<String, Object> attributes = new HashMap<String, Object>();
	private final DataPacket heartdataPacket;
	
	private int sendDataCount = 0;
	private int processSendCount = 0;
	private boolean isRefused = false;
	
	public short client_id = 0;
	public int sessionId = 0;
	public int checkkey = 0;
	
	private BufferPool bufferPool;
	
	public Connector( ConnectorMgr conMgr, int id, int version, String username, String password, String IP, short PORT, boolean reconnect, int connectInterval ) {
		this.conMgr = conMgr;
		this.bufferPool = conMgr.getBufferPool();
		this.id = id;
		this.version = version;
		this.username = username;
		this.password =  password;
		this.IP = IP;
		this.PORT = PORT;
		this.reConnect = reconnect;
		this.connectInterval = connectInterval;
		// Multi-byte values in RecvBuffer are read and written little-endian.
		RecvBuffer.order( ByteOrder.LITTLE_ENDIAN );

		// 预先组好的心跳包
		this.heartdataPacket = new DataPacket(GameData.CMD_HEARTBEAT, GameData.MIN_PACKET_SIZE);
		// Built once and resent on every heartbeat tick: a header short, the total length, then
		// the heartbeat command id, with nothing after it.
		this.heartdataPacket.writeShort(GameData.HEADER);
		this.heartdataPacket.writeInt(GameData.MIN_PACKET_SIZE);
		this.heartdataPacket.writeInt(GameData.CMD_HEARTBEAT);
		this.heartdataPacket.writeEnd();
		logger.debug("连线心跳包情况: 发心跳(ms)" + this.HeartBeatInterval + " 服务器超时(ms)" + this.HeartTimeOut);	
	}
	
	
	
	public DataPacket getSendDataPacket(){
		return this.sendDataPacket;
	}
	
	public ByteBuffer getSendBytes(){
		return this.sendDataPacket.getBytes();
	}
	
	public void printSendCount(){
		logger.debug(this + " sendDataCount:" + sendDataCount + " processSendCount:" + processSendCount );
	}
	
	public DataPacket getReceiveCommand(){
		return this.recDataPacket;
	}
	
	public void close(boolean handclose) {
		this.close( handclose , true );
	}
	
	/**
	 * A passive close reports OnNetworkFail when isRefused is set and OnDisconnect otherwise; a
	 * manual close turns off reConnect and reports only the refused case; with no sessionKey no
	 * event fires and the manager is not told.
	 */
	public void close(boolean handclose,boolean needEvent) {
		logger.debug(tag + "------close连线-----" + (handclose?"手动":"被动"));
		this.connected = false;
		if ( sessionKey != null ) {
			if( needEvent ){
				if (!handclose ) {
					if(isRefused){
						connectFace.OnNetworkFail(this, 0);	
					}else{
						connectFace.OnDisconnect(this);
					}
				} else {
					reConnect = false;
					if(isRefused){
						connectFace.OnNetworkFail(this, 0);
					}
				}
			}
			conMgr.closeSessionKey(this);
		}
		// Runs even without a key, so channel and flags are reset in every case.
		closeThis();
	}
	
	/**
	 * Resets connection flags and releases key and channel without firing callbacks; a failed
	 * channel close is logged and the field is nulled anyway.
	 */
	private void closeThis() {
		this.lastConnectTime = 0;
		this.isLogin = false;
		this.connected = false;
		this.waitConnect = false;
		if ( sessionKey != null ) {
			sessionKey.cancel();
			sessionKey = null;
		}
		if ( socketChannel != null ) {
			try {
				logger.debug("closeThis: close " + tag);
				socketChannel.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			socketChannel = null;
		}
	}

	public boolean connect() {
		try {
			logger.debug("================try connect:" + this.IP + ":" + this.PORT);
			// Counts every attempt, the first one included.
			this.reconnectCount++;
			this.socketChannel = SocketChannel.open();
			InetSocketAddress isa = new InetSocketAddress(this.IP, this.PORT);
			
			// In blocking mode connect returns only once the connection is made or fails, so
			// connected is settled here; in non-blocking mode it usually returns false and
			// completion is left to OP_CONNECT.
			if (this.isSynCon) {
				socketChannel.configureBlocking(true);
				this.connected = socketChannel.connect(isa);
				socketChannel.configureBlocking(false);
				// Registering a channel requires non-blocking mode, so the switch has to come
				// first.
				register();
			} else {
				this.socketChannel.configureBlocking(false);
				register();
				connected = this.socketChannel.connect(isa );
			}
			if (connected) {
				onConnected(false);
			} 
			else {
				// Pending connection: add OP_CONNECT so the selector reports completion, and stamp
				// the attempt time.
				int ops = this.sessionKey.interestOps();
				ops |= SelectionKey.OP_CONNECT;
				this.sessionKey.interestOps(ops);
				this.waitConnect = true;
				this.lastReConnectTime = System.currentTimeMillis();
			}
		} catch (Exception e) {
		    e.printStackTrace();
		    // Any failure while opening or connecting goes through the refused path; doReconnect
		    // always ends in close, so this returns false.
		    return timeoutOrRefuse();
		}
		return connected;
	}
	
	
	/**
	 * Raises isRefused only while doReconnect runs, so the close inside it picks OnNetworkFail
	 * over OnDisconnect, then clears it so later closes behave normally.
	 */
	private boolean timeoutOrRefuse(){
	     this.waitConnect = false;
                    this.isRefused = true;
                    boolean reconnected = doReconnect(false);
                    this.isRefused = false;
                    return reconnected;
	}
	

	
	/**
	 * isTimeOut true skips finishConnect and takes the refused path. Otherwise finishConnect
	 * completes the non-blocking handshake; if it throws, finishReconnect marks the connector so
	 * MainProcess retries later.
	 */
	public void onConnected(boolean isTimeOut) {
		boolean iserror = false;
		if( !isTimeOut ){
			try {
				this.socketChannel.finishConnect();
			} catch (Exception e) {
				if(logger.isDebug)e.printStackTrace();
				finishReconnect();
				return;
			}
		} else {
			iserror = true;
		}

		if ( iserror ) {
			logger.debug(this.tag + " connect error");
			timeoutOrRefuse();
		} else {
			logger.debug(this.tag + "onConnected");
			try {
				socketChannel.socket().setKeepAlive(true);
				// The read timeout affects only blocking reads through the socket's streams, not
				// non-blocking channel reads.
				socketChannel.socket().setSoTimeout(1000);
				socketChannel.socket().setTcpNoDelay(true);
			} catch (SocketException e) {
				e.printStackTrace();
			}
			this.connected = true;
			this.isFinishReconnect = false;
			this.waitConnect = false;
			this.doReConnect = false;
			// Drops OP_CONNECT from the interest set, leaving OP_READ.
			unRegister();
			lastConnectTime = this.lastResponseTime = System.currentTimeMillis();
			// Zero makes the first MainProcess tick after connecting send a heartbeat at once.
			lastRequestTime = 0;
			connectFace.OnConnect( this );
		}
	}

	/**
	 * Both branches end in close(false), which clears connected, so the result is false. The
	 * reConnect branch also sets doReConnect so MainProcess retries, and pushes lastReConnectTime
	 * up to 2000 ms ahead; e.g. with jitter 1500 and connectInterval 5 the retry comes about 1505
	 * ms later.
	 */
	public Boolean doReconnect(boolean isDisconnect) {
		Boolean result;
		if ( this.reConnect ) {
			if (this.isDebug) {
				logger.debug("重连服务器");
			}
			lastReConnectTime = System.currentTimeMillis();
			doReConnect = true;
			close(false);
			lastReConnectTime += Math.random() * 2000;
			result = connected;
		} else {
			close(false);
			result = connected;
		}
		return result;
	}

	/**
	 * Called from MainProcess when a doReConnect retry is due; reconnectSocket closes, then fires
	 * OnReconnect and connects only while reConnect is still on.
	 */
	private void whileReconnect() {
		this.reconnectCount++;
		this.reconnectSocket();
	}

	private boolean reconnectSocket() {
		boolean result = false;
		close(false);
		if ( this.reConnect ) {
			connectFace.OnReconnect(this);
			result = connect();
		}
		return result;
	}

	/**
	 * Used when finishConnect fails: releases the socket without events and sets isFinishReconnect
	 * so MainProcess calls connect again after connectInterval.
	 */
	private boolean finishReconnect() {
		this.closeThis();
		this.isFinishReconnect = true;
		lastReConnectTime = System.currentTimeMillis();
		return false;
	}
	
	private void register(){
		try {
			// The connector is attached to the key, so code handling a ready key can get back to
			// this connector.
			sessionKey = socketChannel.register(conMgr.selector, SelectionKey.OP_READ, this );
		} catch (ClosedChannelException e1) {
			e1.printStackTrace();
		}
	}
	
	/**
	 * Assumes register succeeded; a null sessionKey here throws NullPointerException.
	 */
	private void unRegister(){
		int ops = sessionKey.interestOps();
		ops &= ~SelectionKey.OP_CONNECT;
		sessionKey.interestOps(ops);
	}

	
	public AtomicBoolean getHasReceiveData(){
		return this.hasReceiveData;
	}
	
	public void setHasReceiveData( Boolean hasReceiveData ){
		this.hasReceiveData.set( hasReceiveData );
	}

	
	private void pushHeartBeat(){
	}
	
	private void clearHeartBeat(){
	}
	
	/**
	 * Does nothing while a non-blocking connect is pending. Otherwise it retries connect after a
	 * failed finishConnect, sends the heartbeat every HeartBeatInterval ms and fires OnTimeout
	 * when no response was recorded within HeartTimeOut; with doReConnect set and no connection it
	 * calls whileReconnect after connectInterval.
	 */
	public void MainProcess() {
		if ( !this.waitConnect ) {
			if (this.isFinishReconnect ) {
				if ((System.currentTimeMillis() - this.lastReConnectTime) > this.connectInterval) {
					this.lastReConnectTime = System.currentTimeMillis();
					connect();
				}
			}
			if (this.waitConnect||this.connected) {
				if (this.connected) {
					if (this.isHeart) {
						// With the default 5000 ms and a heartbeat sent at t=10000, the next goes
						// out on the first tick after t=15000.
						if( System.currentTimeMillis() - this.lastRequestTime > this.HeartBeatInterval ) {
							this.lastRequestTime = System.currentTimeMillis();
							
							if( this.conMgr.sendType == ConnectorMgr.SendType.sendprocess3 ){
								// The sendprocess3 path queues the shared heartbeat buffer itself;
								// the other path copies it into dataBuffer.
								this.SendHeartDirect( this.heartdataPacket.getBytes());
							}else{
								this.SendOKData( this.heartdataPacket.getBytes() );
							}
						}
						if (System.currentTimeMillis() - this.lastResponseTime > this.HeartTimeOut) {
							logger.error("已经断开了连接!");
							// Reset so OnTimeout fires once per HeartTimeOut period instead of on
							// every tick.
							this.lastResponseTime = System.currentTimeMillis();
							this.connectFace.OnTimeout(this);
						}
					}
				}
					
			} else if(this.doReConnect){
				if((System.currentTimeMillis() - this.lastReConnectTime) > this.connectInterval){
					whileReconnect();
					this.lastReConnectTime = System.currentTimeMillis();
				}
			}
		}
	}

	/**
	 * One call can deliver several packets: the same recDataPacket is handed to OnCommand each
	 * time getPacketData returns true.
	 */
	public void onCommand() {
		while ( conMgr.getPacketData(this) ) {
			if( this.isDebug )logger.debug("OnCommand:"+recDataPacket.cmdId);
			this.connectFace.OnCommand(this, this.recDataPacket);
		}
	}

	public byte[] data() {
		return this.recDataPacket.data();
	}

	/**
	 * Only queues the arguments; bufferProcess3 builds the packet later. Returns false when not
	 * connected.
	 */
	public boolean SendDataDirect( int cmdId, int typeIdx, byte clientType, int gameId, byte[] data ){
		if(!connected ){
			return false;
		}
		return this.sendQueue.add( new JniData( cmdId, typeIdx , clientType,gameId, data ) );
	}
	
	/**
	 * Outside sendprocess3 the packet is built in the shared sendDataPacket under bufferLock, with
	 * clientType at offset 14 and gameId cut to a short at offset 16 after writeBegin, then the
	 * body, and the finished bytes are copied into dataBuffer. Any exception is logged and
	 * reported as false.
	 */
	public boolean SendData( int cmdId, int typeIdx, byte clientType, int gameId, byte[] data) {
		if( this.conMgr.sendType == ConnectorMgr.SendType.sendprocess3 ){
			return this.SendDataDirect( cmdId,typeIdx ,clientType, gameId, data );
		}else{
			bufferLock.lock();	
			try {
				sendDataPacket.cmdId = cmdId;
				sendDataPacket.empty1 = typeIdx;
				this.sendDataPacket.writeBegin();
				this.sendDataPacket.writeByte(14, clientType);
				this.sendDataPacket.writeShort(16, (short)gameId);
				this.sendDataPacket.putBytes(data);
				this.sendDataPacket.writeEnd();
				return SendToBuffer( this.sendDataPacket.getBytes() );
			}catch( Exception e ){
				e.printStackTrace();
			} finally {
				bufferLock.unlock();
			}
		}
		return false;
	}
	
	/**
	 * Flush step of the non-sendprocess3 path; processSendCount grows when SendDataNolock returns
	 * true, which includes the nothing-buffered case.
	 */
	public void bufferProcess(){
		if( hasSendData.get() ){
			bufferLock.lock();
			try{
				if( SendDataNolock() ){
					processSendCount++;
				}
			}catch(Exception e){
				e.printStackTrace();
			} finally {
				bufferLock.unlock();
			}
		}
	}
	
	/**
	 * Drains the whole queue in one call, flushing dataBuffer whenever the next packet would not
	 * fit, then writes what remains. While disconnected it returns first, so queued items wait.
	 */
	public void bufferProcess3() {
		JniData jniData = null;
		if( !connected || this.socketChannel == null || this.sessionKey == null ){
			return;
		}
		ByteBuffer okBytes ;
		while((jniData = this.sendQueue.poll()) != null ){
			try{
				if( jniData.isOKData ){
					if( jniData.isBufferPool ){
						okBytes = jniData.nioBytes.getBytes();
					}else{
						okBytes = jniData.bytes;
					}
				}else{
					// Same header layout as SendData: clientType at offset 14, gameId as a short
					// at 16, then the body.
					this.sendDataPacket.empty2_1 = jniData.clientType;
					this.sendDataPacket.cmdId = jniData.cmdId;
					this.sendDataPacket.empty1 = jniData.typeIdx;
					this.sendDataPacket.writeBegin();
					
					this.sendDataPacket.writeByte(14, jniData.clientType);
					this.sendDataPacket.writeShort(16, (short) jniData.gameId);
					this.sendDataPacket.putBytes(jniData.data);
					this.sendDataPacket.writeEnd();
					okBytes = this.sendDataPacket.getBytes();
				}
				// Makes the full 10240 bytes count as remaining; a single packet larger than that
				// makes put throw, and the catch logs it and the item is dropped.
				this.dataBuffer.limit( this.dataBuffer.capacity() );
				if ( this.dataBuffer.remaining() < okBytes.remaining() ) {
					flushDataBufferNoLock();
				}
				this.dataBuffer.put( okBytes );				
				// Rewinds the source so reused buffers, such as the heartbeat packet, can be sent
				// again.
				okBytes.position(0);
				if( jniData.isBufferPool){
					// Gives back the pooled copy made by SendOKDataDirect.
					jniData.nioBytes.freeUsedCommand();
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
		if( this.dataBuffer.position()>0 ){
			flushDataBufferNoLock();
		}
	}
	
	/**
	 * Loops because a non-blocking write may send only part of the buffer; on IOException the rest
	 * is discarded, since clear() still runs.
	 */
	private void flushDataBufferNoLock(){
		this.dataBuffer.flip();
		try {
			while ( dataBuffer.remaining() > 0 ) {
				socketChannel.write(dataBuffer);
			}
		} catch (IOException e) {
			e.printStackTrace();
			System.out.println(tag + "-" + username);
		}
		this.dataBuffer.clear();
	}
	
	/**
	 * Returns true when nothing is buffered. Returns false when buffered data cannot be written,
	 * leaving that data in dataBuffer, or when the write fails, dropping it.
	 */
	private boolean SendDataNolock(){
		boolean result = true;
		if( dataBuffer.position() >= 1 ){
			if ( !this.connected ) {
				return false;
			}
			if( this.socketChannel == null ){
				return false;
			}
			if ( sessionKey == null ) {
				return false;
			}
			dataBuffer.flip();
			try {
				while ( dataBuffer.remaining() > 0 ) {
					socketChannel.write(dataBuffer);
				}
			} catch (IOException e) {
				e.printStackTrace();
				result = false;
			}
			dataBuffer.clear();
			// Reset with the buffer; hasSendData clears even after a failed write, because that
			// data is dropped.
			mergerCmd = 0;
			this.hasSendData.set( false );
		}
		return result;
	}
	
	/**
	 * Synchronizing on the channel keeps writes through this method from interleaving; the buffer
	 * is rewound only after a complete write.
	 */
	private boolean SendDataLockSocket(int cmdId, ByteBuffer bytes) {
		if ( this.socketChannel == null ) {
			logger.error("*************##SendData Error ,socketChannel null");
			return false;
		}
		
		if ( sessionKey == null ) {
			logger.error("*************##SendData Error ,sessionKey not exist:" + id );
			return false;
		}
		synchronized ( this.socketChannel ) {
			if (isDebug) {
				logger.debug("*************[SessionMgr.SendData]发送包=>id:" + this.id + ",cmdid:" + cmdId + "数据长度:" + bytes.remaining() );
			}
			while ( bytes.remaining() > 0 ) {
				try{
					this.socketChannel.write(bytes );
				} catch (IOException e) {
					e.printStackTrace();
					return false;
				}
			}
		}
		bytes.position(0);
		return true;
	}

	/**
	 * Caller must hold bufferLock. If the packet does not fit, the buffer is flushed first, and
	 * when that flush cannot write the packet is not appended. After appending the result is the
	 * connected flag, so while disconnected with an empty buffer the bytes are appended but false
	 * is returned.
	 */
	private boolean SendToBuffer(ByteBuffer bytes) {
		boolean result = false;
		this.dataBuffer.limit( this.dataBuffer.capacity() );
		boolean suc = true;
		if ( this.dataBuffer.remaining() < bytes.remaining() ) {
			suc = SendDataNolock();
		}
		
		if ( suc ) {
			this.dataBuffer.put( bytes );
			this.hasSendData.set( true );
			bytes.position( 0 );
			result = this.connected;
		}
		return result;
	}
	
	public boolean SendData( ByteBuffer bytes ){
		return SendOKData( bytes );
	}

	/**
	 * Copies into a pooled buffer so the caller can reuse its own at once; the pooled buffer is
	 * given back before the size exception is thrown.
	 */
	public boolean SendOKDataDirect( ByteBuffer bytes ){
		if(!connected ){
			return false;
		}
		NioByteBuffer buffer = this.bufferPool.takeFreeCommand();
		buffer.clear();
		if( bytes.limit() > buffer.capacity() ){
			buffer.freeUsedCommand();
			throw new IllegalArgumentException( "SendOKDataDirect 失败 ！发送数据长度:" + bytes.limit() + ">" + buffer.capacity() );
		}
		buffer.putBytes( bytes );
		buffer.flip();
		return this.sendQueue.add(new JniData( buffer ));
	}
	
	/**
	 * Queues the caller's buffer itself, without copying, so it must stay unchanged until
	 * bufferProcess3 has sent it.
	 */
	public boolean SendHeartDirect( ByteBuffer bytes ){
		if(!connected ){
			return false;
		}
		return this.sendQueue.add(new JniData( bytes ));
	}
	
	public boolean SendOKData( ByteBuffer bytes ){
		if( (this.conMgr.sendType == ConnectorMgr.SendType.sendprocess3) ){
			return this.SendOKDataDirect( bytes );
		}else{
			boolean suc = false;
			bufferLock.lock();
			try{
				suc = SendToBuffer( bytes );
			}catch(Exception e){
				e.printStackTrace();
			} finally {
				bufferLock.unlock();
			}
			if( !suc ){
				logger.error( "SendOKData fail" );
			}
			return suc;
		}
	}
	
	/**
	 * Exposes bufferLock so a caller can build a packet through writeBegin…writeEnd on the shared
	 * sendDataPacket without SendData rewriting it meanwhile.
	 */
	public void lock(){
		bufferLock.lock();
	}
	
	public void unlock(){
		bufferLock.unlock();
	}
	
	
	
	/**
	 * These writers all act on the single sendDataPacket that SendData and bufferProcess3 also
	 * fill.
	 */
	public void writeBegin(){
		this.sendDataPacket.writeBegin();
	}
	
	public void writeBegin(int cmdid){
		this.sendDataPacket.cmdId = cmdid;
		this.sendDataPacket.writeBegin();
	}
	
	public void writeBegin(int cmdid,int typeIdx){
		this.sendDataPacket.cmdId = cmdid;
		this.sendDataPacket.empty1 = typeIdx;
		this.sendDataPacket.writeBegin();
	}
	
	public void writeByte( byte value ){
		this.sendDataPacket.writeByte(value);
	}
	public void writeByte( int index,byte value ){
		this.sendDataPacket.writeByte(index, value);
	}
	
	public void writeBytes(byte[] bytes){
		this.sendDataPacket.writeBytes(bytes);
	}
	
	public void writeBytes(byte[] bytes, int offset, int length){
		this.sendDataPacket.writeBytes(bytes, offset, length);
	}
	
	public void putBytes(byte[] bytes){
		this.sendDataPacket.putBytes(bytes);
	}
	
	public void putBytes(byte[] bytes, int offset, int length){
		this.sendDataPacket.putBytes(bytes, offset, length);
	}
	
	public void writeShort(short value) {
		this.sendDataPacket.writeShort(value);
	}
	
	public void writeShort(int value) {
		this.sendDataPacket.writeShort((short)value);
	}
	
	public void writeInt(int value) {
		this.sendDataPacket.writeInt(value);
	}
	
	public void writeInt(int idx,int value) {
		this.sendDataPacket.writeInt(idx,value);
	}
	
	public void writeFloat(float value) {
		this.sendDataPacket.writeFloat(value);
	}
	
	public void writeFloat(int idx,float value) {
		this.sendDataPacket.writeFloat(idx,value);
	}
	
	public void writeDouble(double value) {
		this.sendDataPacket.writeDouble(value);
	}
	
	public void writeDouble(int idx,double value) {
		this.sendDataPacket.writeDouble(idx,value);
	}
	
	public void writeString(String msg) {
		this.sendDataPacket.writeString(msg);
	}
	
	public void writeString(String msg, int length) {
		this.sendDataPacket.writeString(msg,length);
	}
	
	public void writeEnd() {
		this.sendDataPacket.writeEnd();
	}
	
	
	
	/**
	 * Readers take values from recDataPacket, the packet most recently passed to OnCommand.
	 */
	public char readChar(){
		return this.recDataPacket.readChar();
	}

	public byte readByte() {
		return this.recDataPacket.readByte();
	}
	
	public byte readByte(int i) {
		return this.recDataPacket.readByte(i);
	}
	
	public void readBytes( byte[] dst, int offset,	int length) {
		this.recDataPacket.readBytes(dst, offset, length);
	}
	
	public void readBytes(byte[] dst) {
		this.recDataPacket.readBytes(dst);
	}
	
	public float readFloat() {
		return this.recDataPacket.readFloat();
	}
	
	public long readLong(){
		return this.recDataPacket.readLong();
	}
	
	public double readDouble() {
		return this.recDataPacket.readDouble();
	}

	public int readInt() {
		return this.recDataPacket.readInt();
	}
	
	public short readShort() {
		return this.recDataPacket.readShort();
	}

	public String readString() {
		return this.recDataPacket.readString();
	}
	
	public String readString(int length) {
		return this.recDataPacket.readString(length);
	}
	
	/**
	 * get returns null both for a missing key and for one stored with null; hasAttribute tells
	 * these apart.
	 */
	public Object getAttribute(String key) {
		return this.attributes.get(key);
	}
	
	public boolean hasAttribute(String key) {
		return this.attributes.containsKey(key);
	}
	
	public void setAttribute(String key, Object value) {
		this.attributes.put(key, value);
	}
	
	
	/** An arbitrary, stored object */
	private Object attachment = null;
	
	/**
	 * Replaces the attachment and returns the previous one, null on first use.
	 */
	public final Object attach(Object ob)
	{
		Object previous = this.attachment;
		this.attachment = ob;
		return previous;
	}

	public final Object attachment()
	{
		return this.attachment;
	}
	
}
