/*
 * Keeps a set of Connector objects keyed by id on one shared Selector. service() turns connect and
 * read readiness into calls on each connector, and getPacketData() cuts the bytes gathered in a
 * connector's RecvBuffer into one DataPacket at a time. MainProcess is the per-tick entry point:
 * it selects once, then runs every connector's command and main processing, and flushes send
 * buffers itself only when no send thread was started. setProcessType can start a background
 * thread that flushes all connectors about every millisecond until stopAll changes the shared
 * volatile state. Each Connector it creates gets this manager and a connection callback.
 */
package com.wd.jni;

import com.wd.nio.BufferPool;
import com.wd.nio.DataPacket;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.channels.NotYetConnectedException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 多连接管理器
 * 
 */
public class ConnectorMgr{

	/**
	 * Keyed by connector id. It is a ConcurrentHashMap so the send thread can iterate the values
	 * while the main thread adds and removes connectors without a ConcurrentModificationException.
	 */
	private Map<Integer,Connector> consMap = new ConcurrentHashMap<Integer,Connector>();//连接 
	public Selector selector = null;
	public ReentrantLock selectorLock = new ReentrantLock();
	/**
	 * Milliseconds passed to select(), so a MainProcess tick never blocks long on the network.
	 */
	private final long SELECT_TIMEOUT = 1;
	
	/**
	 * Shared by every manager and used only to name a send thread when connectorName is null; each
	 * such name takes the next value.
	 */
	private static int MgrId = 0;//静态
	
	private final byte[] heartBytes = new byte[]{2,4,0,(byte)0x23,(byte)0xd3,(byte)0xaa,01};
	public boolean isDebug = false;
	private final BufferPool bufferPool = new BufferPool();
	/**
	 * Used only for the sendprocess3 pool in setProcessType, so this and bufferDataSize must be
	 * set before that call.
	 */
	public int bufferCount = 5;	//缓存的大小
	public int bufferDataSize = 1024;
	
	/**
	 * Set once a send thread exists. It makes setProcessType refuse a second thread and makes
	 * MainProcess skip bufferProcess.
	 */
	private boolean _openSendProcess = false;
	
	public enum SendType{
		mainprocess,//使用网络的主线程将数据发送出去
		sendprocess2,//多线程  使用buffer加锁
		sendprocess3;//多线程  使用transferQueue
	};
	
	public  SendType sendType;
	
	/**
	 * If the selector cannot be opened, selector stays null and both Connect methods return null.
	 * connectFace is the default callback for connectors created without their own.
	 */
	public ConnectorMgr(IConnectFace connectFace,boolean openSendProcess,String connectorName){
		this.connectFace = connectFace;
		this.connectFace.setConnectorMgr(this);
		this.connectorName = connectorName;		
		try {
			selector = Selector.open();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		//使用反射将selector就绪键的集合替换为SelectedSelectionKeySet，
		//以数组方式遍历就绪键，不再使用HashSet的迭代器
		try {
		    // The class is looked up without being initialised. If this provider's selector is not
		    // a SelectorImpl, the standard selected-key Set is kept.
		    Class<?> selectorImplClass = Class.forName("sun.nio.ch.SelectorImpl", false, getSystemClassLoader());
	        if (!selectorImplClass.isAssignableFrom(selector.getClass())) {
				_isOptimizedKey = false;
				logger.trace("Failed to instrument an optimized java.util.Set into: " + selector);
			}else{
				_isOptimizedKey = true;
			    Field selectedKeysField = selectorImplClass.getDeclaredField("selectedKeys");
			    Field publicSelectedKeysField = selectorImplClass.getDeclaredField("publicSelectedKeys");

			    //setAccessible表示可访问private类型
	            selectedKeysField.setAccessible(true);
	            publicSelectedKeysField.setAccessible(true);

	            selectedKeySet = new SelectedSelectionKeySet();

	            // Both the internal and the public field now point at selectedKeySet, so select()
	            // adds ready keys into it and service() can walk them as an array. Any exception,
	            // including refused reflective access, leaves _isOptimizedKey false and the normal
	            // iterator path in use.
	            selectedKeysField.set(selector, selectedKeySet);
	            publicSelectedKeysField.set(selector, selectedKeySet);
				logger.trace("Instrumented an optimized java.util.Set into: " + selector);
			}
		} catch (Exception e) {
			_isOptimizedKey = false;
			logger.error(e.getMessage());
		}
		logger.debug("1 _isOptimizedKey:"+_isOptimizedKey);
		
		
		// Without this, sendType stays null until setProcessType is called, and MainProcess
		// flushes sends on the calling thread.
		if(openSendProcess){
			setProcessType(SendType.sendprocess2);//默认开启用锁的方式
		}
	}
	
	public BufferPool getBufferPool() {
		return bufferPool;
	}

	private String connectorName;
	public void setConnectorName(String connectorName){
		this.connectorName = connectorName;
	}
	/**
	 * For example, a connectorName of "gate" with sendprocess2 gives "process-bufferlock-gate";
	 * with a null name the static counter supplies the suffix.
	 */
	private String getProcessThreadName(SendType type){
		String name;
		if(this.connectorName != null){
			name = this.connectorName;
		}else{
			name = String.valueOf(MgrId);
			MgrId++;
		}
		if(type == SendType.sendprocess2){
			name = "process-bufferlock-"+ name;
		}else if(type == SendType.sendprocess3){
			name = "process-transferQueue-"+ name;
		}else{
			name = "process-sendBufferProcess-"+ name;
		}
		return name;
	}
	/**
	 * mainprocess leaves _openSendProcess false, so a later call may still choose a threaded type.
	 * Either threaded type can be chosen once, because the next call throws.
	 */
	public void setProcessType(SendType type){
		if(_openSendProcess){
			throw new IllegalArgumentException("ConnectorMgr已经初始化了sendprocess线程");
		}
		this.sendType = type;
		if(type == SendType.mainprocess){
			_openSendProcess = false;
		}else if(type == SendType.sendprocess2){
			_openSendProcess = true;
			Thread th = new Thread(getProcessThreadName(type)){
				@Override
				public void run() {
					sendBufferProcess();
				}
			};
			th.start();
		}else if(type == SendType.sendprocess3){
			// The pool is filled before the thread starts, so bufferProcess3 never runs against an
			// empty pool.
			bufferPool.init(bufferCount, bufferDataSize);
			_openSendProcess = true;
			Thread th = new Thread(getProcessThreadName(type)){
				@Override
				public void run() {
					sendBufferProcess3();
				}
			};
			th.start();
		}
	}
    //------------------------------------------------------------
    // 替换 sun.nio.ch.SelectorImpl 中就绪键集合的自定义集合
    //------------------------------------------------------------
    private SelectedSelectionKeySet selectedKeySet = null;
    private boolean _isOptimizedKey = false;
	/**
	 * When a SecurityManager is installed, the loader is fetched inside doPrivileged.
	 */
	public ClassLoader getSystemClassLoader() {
        if (System.getSecurityManager() == null) {
            return ClassLoader.getSystemClassLoader();
        } else {
            return AccessController.doPrivileged(new PrivilegedAction<ClassLoader>() {
                @Override
                public ClassLoader run() {
                    return ClassLoader.getSystemClassLoader();
                }
            });
        }
    }
    
	/**
	 * Written by stopAll and read by the send loops; volatile so the loop sees the change.
	 * state_start and state_stop are its two values.
	 */
	private volatile int state = 0;
	public final int state_start = 0;
	public final int state_stop = 1;
	/**
	 * An InterruptedException is only printed and the loop goes on, so the loop ends only through
	 * stopAll.
	 */
	private void sendBufferProcess(){
		while(state == state_start){
				try {					
					Iterator<Connector> it = consMap.values().iterator();
					while(it.hasNext()){
						it.next().bufferProcess();
					}
					TimeUnit.MILLISECONDS.sleep(1);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
		}
		logger.debug("[模拟线程发生错误 退出，模拟]");
	}
	/**
	 * Same loop as sendBufferProcess, but for the transfer-queue mode through bufferProcess3.
	 */
	private void sendBufferProcess3(){
		while(state == state_start){
			try {					
				Iterator<Connector> it = consMap.values().iterator();
				while(it.hasNext()){
					it.next().bufferProcess3();
				}
				TimeUnit.MILLISECONDS.sleep(1);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		logger.debug("[模拟线程发生错误 退出，模拟]");
	}
	private int testnum = 1;
	private ByteBuffer bytes = ByteBuffer.allocate(100);
	private byte[] bytes2 = new byte[100];
	/**
	 * Returns null when the selector failed to open. An existing connector is reused only while
	 * connected; otherwise a new Connector is built and put under the id, replacing any earlier
	 * entry.
	 */
	public Connector Connect(int id,int version,String username,String password,String IP,short PORT,
			boolean reconnect,int connectInterval,IConnectFace newConnectFace){
		Connector con = null;
		if(selector == null){
			return null;
		}else{
			Connector con1 = consMap.get(id);
			if(con1 != null && con1.connected){//连接成功 不在连接
				con = con1;
			}else{			
				con = new Connector(this,id,version,username,password,IP,PORT,reconnect,connectInterval);
				
				consMap.put(con.id, con);	
				logger.debug("--------------->加入连线"+con.IP);
				
				// The callback is set before connect() so events from the connect attempt reach
				// it.
				if(newConnectFace == null){
					con.connectFace = connectFace;	
				}else{
					con.connectFace = newConnectFace;
				}
				// With a port of 0, 1 or a negative short, the connector is registered but not
				// dialed.
				if(PORT > 1){
					con.connect();
				}
			}
		}
		return con;
	}
	/**
	 * Unlike the public overload, any existing entry for the id is returned whatever its
	 * connection state. Only a connector not yet in the map is stored and dialed.
	 */
	private Connector Connect(Connector con,IConnectFace newConnectFace){
		Connector con1 = null;
		if(selector == null  || con == null || con.IP == null){
			return null;
		}else{
			if(consMap.containsKey(con.id)){
				con1 = consMap.get(con.id);
			}else{
				consMap.put(con.id, con);	
				if(newConnectFace == null){
					con.connectFace = connectFace;	
				}else{
					con.connectFace = newConnectFace;
				}
				con.connect();
				con1 = con;
			}
		}
		return con1;
	}
	
	private IConnectFace connectFace;
	
	public Connector getConnector(int id){
		return consMap.get(id);
	}
	/**
	 * Returns the closed connector, or null for an unknown id.
	 */
	public Connector closeCon(int id){
		Connector con = consMap.get(id);
		if(con != null){
			con.close(true,true);
			consMap.remove(id);//移除
		}
		return con;
	}
	/**
	 * An unknown id gives false.
	 */
	public boolean isLogin(int id){
		boolean v = false;
		Connector con = consMap.get(id);
		if(con == null){
			v = false;
		}else{
			v = con.isLogin;
		}
		return v;
	}
	/**
	 * An unknown id gives -1.
	 */
	public byte conType(int id){
		byte v = -1;
		Connector con = consMap.get(id);
		if(con == null){
			v = -1;
		}else{
			v = con.connectType;
		}
		return v;
	}
	/**
	 * The fourth argument to the connector is always 0 here. Any exception is turned into a false
	 * result.
	 */
	public boolean SendData(int id,int cmdId,int typeIdx,int gameId,byte[] data){
		Connector con = consMap.get(id);
		boolean b = false;
		if(con != null){
			try {
				b = con.SendData(cmdId, typeIdx, (byte)0, gameId, data);
			} catch (Exception e) {
				b = false;
				logger.debug("SendData失败");
			}
		}
		return b;
	}
    /**
     * Unlike the other overload, exceptions from SendOKData are not caught here.
     */
    public boolean SendData(int id, ByteBuffer bytes) {
    	Connector con = consMap.get(id);
		boolean b = false;
		if(con != null){
			b = con.SendOKData(bytes);
		}
		return b;
	}
	//处理接收
	public void MainProcess() {
		// The select runs first, so bytes read this tick are already in each RecvBuffer when the
		// connectors are processed.
		service();//服务 
		Iterator<Connector> it = consMap.values().iterator();
		// With a send thread running, bufferProcess is left to that thread, so two threads never
		// flush the same connector.
		if(!_openSendProcess){//主线程发送数据
			while(it.hasNext()){
				Connector con = it.next();
				con.onCommand();
				con.bufferProcess();
				con.MainProcess();// 直接开始检测
			}
		}else{//已经开启多线程模式下主线程不发送数据
			while(it.hasNext()){
				Connector con = it.next();
				con.onCommand();
				con.MainProcess();
				
			}
		}
		
	}
	/**
	 * Puts the buffer back into write mode after a flip that found no complete packet. For
	 * example, with limit 10 after reading 6 header bytes, position becomes 10 and limit the
	 * capacity, so the next read appends after the held bytes. The flag stays true while unread
	 * bytes remain.
	 */
	private void resetPosAndLimit(Connector connect){
		ByteBuffer recvBuffer = connect.RecvBuffer;
		if(recvBuffer.position()== 0 && recvBuffer.limit() == recvBuffer.capacity()){//处理整个空包
			connect.setHasReceiveData(false);
		}else{
			if(recvBuffer.remaining()> 0){
				connect.setHasReceiveData(true);
			}else{
				connect.setHasReceiveData(false);
			}
			recvBuffer.position(recvBuffer.limit());//用于截取剩于的部队
			recvBuffer.limit(recvBuffer.capacity());
		}
	}
	int selectCount = 0;
	/**
	 * Counts logged-in and still-waiting connectors, prints the totals, and returns the map size.
	 */
	public int printDetail(){
		System.out.println("============总连接数"+ consMap.size());
		StringBuilder strs = new StringBuilder();
		
		Iterator<Connector> it = consMap.values().iterator();
		int sucCount = 0,waitConnectCount = 0;
		while(it.hasNext()){
			Connector con = it.next();
			if(con.isLogin){
				sucCount++;
			}
			if(con.waitConnect){
				waitConnectCount++;
			}
		}
		System.out.println(strs.toString());
		System.out.println("总连接数" + consMap.size() + " waitConnectCount:"+waitConnectCount+ "成功登录:"  +sucCount);
		return consMap.size();
	}
	//获取包
	public boolean getPacketData(Connector connect){
		boolean hasPacket = false;
		if(connect.getHasReceiveData().get()){
			ByteBuffer recvBuffer = connect.RecvBuffer;
			// Fewer than 2 bytes cannot hold the header mark, so the flag is cleared until receive
			// adds more.
			if(recvBuffer.position() < 2){
				connect.setHasReceiveData(false);
			}else{								
				recvBuffer.flip();
				if(recvBuffer.limit() < GameData.MIN_PACKET_SIZE){//防止为空包
					resetPosAndLimit(connect);
				}else{
					int start = recvBuffer.getShort();
					// On a bad header mark all buffered bytes are dropped. The flag stays set, so
					// the next call sees position 0 and clears it.
					if(start != GameData.HEADER){//包头标识不正确的包 清空全部
						recvBuffer.clear();
					}else{
						final int totalLength = recvBuffer.getInt();
						// A length below the minimum or above the capacity can never be completed,
						// so the buffer is emptied.
						if(totalLength < GameData.MIN_PACKET_SIZE || totalLength > recvBuffer.capacity()){//不正确的包 清空全部//包长度小于包头或大于缓存区
							recvBuffer.clear();
							connect.setHasReceiveData(false);
						}else if(totalLength > recvBuffer.limit()){// 包长度没有发完
							resetPosAndLimit(connect);
						    logger.debug("[SessionMgr]包长度没有发完 getPacketData>> RecvBuffer");
							connect.setHasReceiveData(false);
						}else{
							final int cmdid = recvBuffer.getInt();
							
							if(cmdid == GameData.CMD_HEARTBEAT){//心跳包
								// The whole heartbeat frame is skipped; compact keeps any bytes
								// after it.
								recvBuffer.position(totalLength);
								connect.setHasReceiveData(recvBuffer.hasRemaining());
								recvBuffer.compact();
								
								connect.lastResponseTime = System.currentTimeMillis();
								if(isDebug) logger.debug("--------响应心跳包!");
							}else{
								if(cmdid == GameData.CMD_CLOSEU){
									if(isDebug) logger.debug("-------断线前的通知!");
								}else{
									// Only a close notification may be shorter than the full
									// header; any other short frame empties the buffer.
									if(totalLength < GameData.HEADER_PACKET_SIZE){
										recvBuffer.clear();
										connect.setHasReceiveData(false);
										logger.debug("--------这个包小于18不合法!");
										return hasPacket;
									}
								}
								
								DataPacket dataPacket = connect.getReceiveCommand();
						    	dataPacket.cmdId = cmdid;
						    	//包长度
								int dataLen = totalLength - GameData.HEADER_PACKET_SIZE;
						    	dataPacket.writeDataBegin();
								if(totalLength >= GameData.HEADER_PACKET_SIZE){
									dataPacket.empty1 = recvBuffer.getInt();
									dataPacket.empty2_1 = recvBuffer.get();
									dataPacket.empty2_2 = recvBuffer.get();
									dataPacket.empty2_34 = recvBuffer.getShort();
									recvBuffer.position(GameData.HEADER_PACKET_SIZE);  
									
									//包体按命令号异或解码
									byte[] datas = recvBuffer.array();
									// The key is the low byte of the command id with all bits
									// flipped. For example, cmdId 0x0102 gives 0xfd, so a body
									// byte 0x41 decodes to 0xbc. Decoding is done in place in the
									// backing array at absolute indices, which works because clear
									// and compact always leave the frame at index 0.
									byte mod = (byte)(dataPacket.cmdId ^ 0xff);
									for(int n = GameData.HEADER_PACKET_SIZE;n < totalLength;n++){
										datas[n] = (byte) (datas[n] ^ mod);
									}
									// Copies only the dataLen decoded body bytes, starting at
									// HEADER_PACKET_SIZE.
									dataPacket.getBytes().put(recvBuffer.array(),recvBuffer.position(),dataLen);
								}else{
									recvBuffer.position(GameData.MIN_PACKET_SIZE);  
								}
						    	
						    	dataPacket.writeDataEnd();
								
								// Moves past the whole frame, whatever was read. compact then
								// shifts any next frame to index 0 and returns the buffer to write
								// mode, and the flag tells whether another frame may follow.
								recvBuffer.position(totalLength);
			        			
			        			connect.setHasReceiveData(recvBuffer.hasRemaining());
			        			recvBuffer.compact();
			        			
								hasPacket = true;
							}
						}
					}
				}
			}
		}
        return hasPacket;
    }
	
    public void service() {
        selectCount = 0;
        try {
        	selectCount = selector.select(SELECT_TIMEOUT);

			if (selectCount > 0) {
				if(_isOptimizedKey){
					// flip() gives the keys gathered by the replaced set; a null slot ends the
					// walk. Each slot is cleared once read, so the array keeps no handled key.
					selectedKeys = selectedKeySet.flip();
		    		for (int i = 0;;i++) {	    			
	                    key = selectedKeys[i];
	                    if (key == null) {
	                        break;
	                    }
	                    selectedKeys[i] = null;
	                    
			    		try {			    			
			    			// Errors from onConnected are only printed, so read handling for the
			    			// same key still runs.
			    			if(key.isConnectable()) //处理连接事件
							{
								try {
									Connector currentConnector = (Connector) key.attachment();
				                    currentConnector.onConnected(false);
								} catch (Exception e1) {
									e1.printStackTrace();
								}
							}
	                        if (key.isValid() && key.isReadable()) {	                        	
	                            receive(key);
	                        }
	                       
			    		} catch (Exception e) {
			    			logger.debug("[SessionMgr] receive内部错误");
			    			Connector currentConnector = (Connector) key.attachment();
							currentConnector.doReconnect(true);
			    		}
	                }
				}else{
					readyKeys = selector.selectedKeys();
					it = readyKeys.iterator();
					while (it.hasNext()) 
					{
						key = null;
						try {
				    		key = it.next();
				    		// The standard selected-key set is not emptied by select(), so without
				    		// this removal the key would be handled again on the next pass.
				    		it.remove();
				    		
				    		if(key.isConnectable()) //处理连接事件
							{
				    			try {										
									Connector currentConnector = (Connector) key.attachment();
			                        currentConnector.onConnected(false);
								} catch (Exception e1) {
									e1.printStackTrace();
								}
							}
			                if (key.isValid() && key.isReadable()) {
		                        receive(key);
			                }
						} catch (IOException e) {
							e.printStackTrace();
		    				Connector currentConnector = (Connector) key.attachment();
							currentConnector.doReconnect(true);
						}
					}    
				}
			}
        } catch (Exception e1) {
			e1.printStackTrace();
			logger.error(String.format("[service]acceptor select() error%s ,break out", e1));
		}
    }
    /**
     * Iteration state kept in fields and reused by every service() call; only the thread that runs
     * service should use them.
     */
    Set<SelectionKey> readyKeys;
    Iterator<SelectionKey> it ;
    SelectionKey[] selectedKeys;
    SelectionKey key = null;
    /**
     * Appends into the connector's RecvBuffer and returns true only when bytes arrived. A read
     * error is treated like end of stream (-1) and leads to doReconnect(true), whose own errors
     * are ignored. NotYetConnectedException returns false without reconnecting.
     */
    public boolean receive(SelectionKey key) throws IOException 
    {
		final Connector connect = (Connector) key.attachment();
        
        final SocketChannel socketChannel = (SocketChannel) key.channel();
        
        int num;
        boolean b = false;
    	ByteBuffer tempBuffer = connect.RecvBuffer;
        try {        	
        	num = socketChannel.read(tempBuffer); // num=-1 已经out了断开连接
        	
        } catch (NotYetConnectedException e) {
			logger.debug("NotYetConnectedException"+ connect.IP + ":" + connect.PORT + " "+e.getMessage());
            return b;
        } catch (Exception e) {
        	num = -1;
        	logger.debug("强制关闭 read->"+ connect.IP + ":" + connect.PORT + " "+e.getMessage());
        }
        if(num > 0){
        	connect.setHasReceiveData(true);
			b = true;
        }else if(num == 0){
        	logger.debug(connect.tag+"---收到shutdownOutput");
        	try {
        		connect.socketChannel.socket().shutdownOutput();
        	} catch (IOException e) {
				num = -1;
			}
        }
    	if(num == -1){
            try {
            		connect.doReconnect(true);
			} catch (Exception e) {
			}
    	}
        
		return b;
    }
    
    /**
     * Cancels and clears the selection key. The connector leaves the map only when reConnect is
     * false and the map still holds this same object, so a newer connector under the same id
     * survives. Exceptions are ignored.
     */
    public void closeSessionKey(Connector connect){    	
    	try {
        	SelectionKey key = connect.sessionKey;
        	if(key != null){
        		logger.debug("closeSessionKey: cancel "+connect.tag);
        		connect.sessionKey =null;
            	key.cancel();
        	}
        	
    		if(!connect.reConnect){
    			if(consMap.get(connect.id) == connect){//是连接 就删除  
    				consMap.remove(connect.id); 
    			}
    			logger.debug("--------------->移除连接 id"+ connect.id + connect.tag+ "--->"+connect.IP);
    		}
		} catch (Exception e) {
		}
    }

	/**
	 * reConnect is cleared before each close so these connectors are not dialed again.
	 */
	public void close(){// 关闭所有连接
		Iterator<Connector> it = consMap.values().iterator();
		Connector con;
		while(it.hasNext()){
			con = it.next();
			con.reConnect = false;
			con.close(false, false);
		}

	}
    /**
     * Formats indices start up to totalLength, exclusive, as two-digit hex using absolute reads.
     * It opens an extra bracket after the header-size byte, so bytes 0x0a,0xff print as "[0a,ff,".
     * Returns "length less" when the capacity is smaller than totalLength.
     */
    public static String getBytesHex(ByteBuffer byteBuffer, int start, int totalLength) { 
    	
    	if( byteBuffer.capacity() >= totalLength){
        StringBuilder tempStr = new StringBuilder("[");
		for (int i = start; i <  totalLength;i++)
		{
				String tempHex = Integer.toHexString(byteBuffer.get(i) & 0xff);
 
				if(tempHex.length() < 2)
				{
					tempHex = "0" + tempHex;
				}
 
				tempStr.append(tempHex).append(",");
				
				if(i+1 == GameData.HEADER_PACKET_SIZE){
					tempStr.append("[");
				}
		}
		tempStr.append("]]");
		return tempStr.toString();
    	}else{
    		return "length less";
    	}
	}
    
    /**
     * Same layout as getBytesHex, but prints signed decimal values, so 0xff appears as -1.
     */
    public static String getBytes(ByteBuffer byteBuffer, int start, int totalLength) { 
    	
    	if( byteBuffer.capacity() >= totalLength){
    	
        StringBuilder tempStr = new StringBuilder("[");
		for (int i = start; i <  totalLength;i++)
		{
			tempStr.append(byteBuffer.get(i)).append(",");
			
			if(i+1 == GameData.HEADER_PACKET_SIZE){
				tempStr.append("[");
		}
 
		}
		tempStr.append("]]");
		return tempStr.toString();
    	}else{
    		return "length less";
    	}
	}
    
    /**
     * Hex without zero padding, so 0x05 prints as "5".
     */
    public static String getBytes(byte[] byteBuffer) { 
    	 StringBuilder tempStr = new StringBuilder("[");
		for (int i = 0; i <  byteBuffer.length;i++)
		{
				tempStr.append(Integer.toHexString(byteBuffer[i] & 0xff)).append(",");
 
		}
		tempStr.append("]");
		return tempStr.toString();
	}
    
	/**
	 * Reaches only connectors already in the map; ones created later keep their own setting.
	 */
	public void enableAllLog(boolean value){
		isDebug = value;
		Iterator<Connector> it = consMap.values().iterator();
		Connector con;
		while(it.hasNext()){
			con = it.next();
			con.isDebug = value;
		}
	}
	
	 /**
	  * The send loop ends after its current pass. _openSendProcess stays true, so setProcessType
	  * cannot start another thread afterwards.
	  */
	 public void stopAll() {
	        this.state = state_stop;
	    }
	private static final boolean ISDEBUG = true;
	public static void setDebug(boolean isDebug){
		logger.isDebug = isDebug;
	}
}
