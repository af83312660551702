/*
 * Static entry point driven by native code: loadLibrary builds DispatchFace, JniConnectFace and a
 * ConnectorMgr, and must run before Connect, Close, SendData or MainProcess, which all use those
 * fields. Connect opens a dispatch connection handled by DispatchFace, while conMgr reports its
 * connections to JniConnectFace, which calls back through the native On* methods. State is shared
 * through static flags: closeByHand suppresses automatic reconnects, isLoginGate gates SendData,
 * and disConsMap keeps the dispatch connector so a dropped gateway can reconnect with the same
 * settings.
 */
package com.wd.jni;

import java.util.HashMap;

public class JniMgr
{
	private static DispatchFace dispatchFace;
	private static JniConnectFace jniConnectFace;
	private static ConnectorMgr conMgr;
	private static final byte conType_gate = 0;
	private static final byte conType_dispatch = 1;
	/**
	 * Every dispatch connector is opened and stored under this one key, so disConsMap holds at
	 * most one entry and each Connect replaces it.
	 */
	private static final int id = 0;
	private static HashMap<Integer, Connector> disConsMap = new HashMap<Integer, Connector>();
	public static boolean closeByHand;
	public static boolean gateReconnect;
	public static final boolean isDisConnnect = false;
	private static boolean isAutoProcess = false;
	private static  Thread processThread;
	public static boolean isGateDisconnect=false;
	public static boolean isLoginGate=false;
	public static int checkkey = 0;
	
	public static void loadLibrary(boolean needLoad, String dllName)
	{

		System.out.println("-------loadLibrary-----111-");
		try
		{
			logger.debug("当前目录:"+System.getProperty("user.dir"));
			// With needLoad false, no library is loaded here; a failed load is only printed and
			// setup goes on, so native calls then throw UnsatisfiedLinkError.
			if(needLoad)
			{
				try
				{
					System.loadLibrary(dllName);
					System.err.println("加载dll成功->" + dllName);
				}catch(Exception | UnsatisfiedLinkError e)
				{
					e.printStackTrace();
					System.err.println("加载dll失败->" + dllName);
				}
			}
			dispatchFace = new DispatchFace();
			jniConnectFace = new JniConnectFace();

			// conMgr is built with jniConnectFace as its callback and handed to dispatchFace; the
			// debug flag is copied once, so a later setDebug leaves conMgr.isDebug unchanged.
			conMgr = new ConnectorMgr(jniConnectFace, false, "JniMgr");
			conMgr.isDebug=logger.isDebug;
			
			dispatchFace.setConnectorMgr(conMgr);

		} catch (Exception e)
		{
			e.printStackTrace();
		}
		System.out.println("-------loadLibrary-----222-");

	}
	
	public static void setDebug(boolean isDebug)
	{
		logger.isDebug=isDebug;
	}
	
	public native static void init(int id);
	
	public static boolean Connect(int version, String username, String password,
	                               String IP, int PORT,boolean reconnect)
	{
		boolean suc = false;
		System.out.println("-------Connect-----111-");
		try{
			// Any Exception from Connect0, such as a NullPointerException when loadLibrary has not
			// run, is printed and reported as false.
			suc = Connect0(version, username, password, IP, PORT,reconnect);
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		return suc;
	}

	public static boolean Connect0(int version, String username, String password,
		                               String IP, int PORT,boolean reconnect)
	{
		
		logger.debug("-----Connect-start--");

		// closeByHand is held true around closing the old connections so any disconnect reported
		// during that close skips JniConnectFace's reconnect; lowering it afterwards lets later
		// drops reconnect.
		closeByHand = true;
		conMgr.close();
		closeByHand = false;
		Connector con = conMgr.Connect(id,version, username, password, IP, (short) PORT, true,3000, dispatchFace);
		con.tag = "分派连线";
		// Saved so that JniConnectFace.OnDisconnect passes the same reconnect flag back when it
		// calls Connect.
		gateReconnect = reconnect;
		con.isDebug=logger.isDebug;
		con.connectType=conType_dispatch;
		disConsMap.put(id, con);
		logger.debug("-----Connect-over--");
		con.setAttribute("isDispatch", true);
		// Reports the connector's connected flag as it stands right after ConnectorMgr.Connect
		// returns.
		return con.connected;
	}

	/**
	 * closeByHand stays true after this, so no drop reconnects until Connect0 lowers it again.
	 */
	public static boolean Close()
	{
		logger.debug("--------Close-by C-------");
		closeByHand = true;
		dispatchFace.close();
		conMgr.close();
		conMgr.stopAll();
		return true;
	}
	
	public static Connector getDisCon(int id)
	{
		return disConsMap.get(id);
	}

	/**
	 * Sends only when conMgr reports connection 0 logged in, isLoginGate was set by a TYPE_OK
	 * reply, and that connection's type is conType_gate; otherwise returns false.
	 */
	public static boolean SendData(int cmdId,int typeIdx,int gameId,byte[] bytes)
	{
		if(conMgr.isLogin(id)&&isLoginGate)
		{
			if (conMgr.conType(id) != conType_gate)
			{
				logger.debug("禁止向网关发数据");
				return false;
			}
			return conMgr.SendData(id,cmdId, typeIdx, gameId, bytes);
		}
		else
		{
			logger.debug("发送失败,没有OnReady");
			return false;
		}
	}


	
	
	public static native void OnNetworkFail(int error);
	public static native void OnReconnect();
	public static native void OnConnect();
	public static native void OnCommand(int typeIdx,int cmdId,byte[] data);
	public static native void OnTimeout();
	public static native void OnDisconnect();
	public static native void OnReady();
	public static native void OnAccessDenied(int type);
	public static native void OnOutPlay(int typeIdx);
	
	/**
	 * 5000 zero bytes that MainProcess1 passes to native OnCommand with typeIdx and cmdId 0.
	 */
	private static byte[] testbytes=new byte[5000];


    /**
     * Needs conMgr, so loadLibrary must have run first.
     */
    public static void MainProcess() {
    	conMgr.MainProcess();
    }
    
    public static void MainProcess0(){
    }
    
    public static void MainProcess1(){
    	OnCommand(0,0,testbytes);
    }
    
	public static void main(String[] args)
	{
		loadLibrary(true, "JniMgr");
		logger.debug("准备init");
		init(0);
		System.exit(0);
	}
}
