/*
 * Handles callbacks for a connection to a dispatch server. On connect it sends a dispatch request
 * carrying the username and password. A successful CMD_DISPATCH reply opens a gateway connection
 * through ConnectorMgr at the returned address; a refusal either dispatches again or passes the
 * code to JniMgr. Network failure and reconnect events are forwarded to JniMgr native hooks, and a
 * missing native library is logged instead of thrown.
 */
package com.wd.jni;

import com.wd.nio.DataPacket;

public class DispatchFace implements IConnectFace{

	/**
	 * Set by the ConnectorMgr constructor through setConnectorMgr.
	 */
	private ConnectorMgr conMgr;
	@Override
	public void setConnectorMgr(ConnectorMgr conMgr) {
		this.conMgr = conMgr;
	}
	
	@Override
	public void OnNetworkFail(Connector con,int error) {
		logger.debug("[DispatchFace]OnNetworkFail");
		// The connector is marked for reconnect before the native side is told of the failure.
		con.reConnect = true;
    	try {
    		JniMgr.OnNetworkFail(error);
    	} catch (Exception | UnsatisfiedLinkError e) {
    		logger.error("not find native");
    	}
	}

	@Override
	public void OnReconnect(Connector con) {
		logger.debug("[DispatchFace]OnReconnect");
	    	try {
	    		JniMgr.OnReconnect();
	    	} catch (Exception | UnsatisfiedLinkError e) {
	    		logger.error("not find native");
	    	}
	}

	@Override
	public void OnReady(Connector con) {
		logger.debug("[DispatchFace]OnReady");
	}
	

	@Override
	public void OnDisconnect(Connector con) {
		logger.debug("---------[DispatchFace]OnDisconnect-----------");
		// With reConnect cleared, closeSessionKey may remove this connector from the manager's
		// map.
		con.reConnect = false;
	}
	

	@Override
	public void OnAccessDenied(Connector con,int type) {
		logger.debug("[DispatchFace]OnAccessDenied");
	}

	@Override
	public void OnConnect(Connector con) {
		logger.debug("[DispatchFace]OnConnect");
		requestDispatch(con);
	}

	/**
	 * Locking the send packet keeps writeBegin through SendData from mixing with another writer of
	 * the same packet. The body is two bytes, 11 and 0, then the username and password.
	 */
	public boolean requestDispatch(Connector con){
		logger.debug("requestDispatch");
		synchronized (con.getSendDataPacket()) {	//这里会锁 每锁一次需要时间
			con.writeBegin(GameData.CMD_DISPATCH);
			con.writeByte((byte)11);
			con.writeByte((byte)0);
			con.writeString(con.username);
			con.writeString(con.password);
			con.writeEnd();

			return con.SendData(con.getSendBytes());
		}
	}
	public void OnCommand2(Connector con,DataPacket packet){
		int cmdId = packet.cmdId;
		logger.debug("分派服务器通信:" + cmdId);
	}
	@Override
	public void OnCommand(Connector con,DataPacket packet) {
		int cmdId = packet.cmdId;
		logger.debug("-----------分派服务器通信-------------:" + cmdId);
		switch (cmdId){
		case GameData.CMD_DISPATCH://分派结果
			byte code = con.readByte();
			String msg = con.readString();
			boolean reconnect = false;
	    	con.reConnect = true;
			if(code == 1){
				con.close(true);
				int GateServerId = con.readInt();
				String ip = con.readString();
				// The port arrives as an int and is narrowed to short for Connect.
				short port = (short)con.readInt();
				int checkkey = con.readInt();
		    	JniMgr.checkkey = checkkey;
		    	logger.debug("---->>onCMD_Dispatch!" + code + " msg " +msg+" GateServerId " +GateServerId+" ip "+ip +" port " +port +" checkkey " + checkkey);
		    	logger.debug("--分派成功---");
		    	// This uses the same id, so unless the connector already there is still connected,
		    	// the gateway connector replaces the dispatch one in the map.
		    	Connector connector = conMgr.Connect(con.id, con.version, con.username, con.password, ip, port, 
		    			reconnect, con.connectInterval,null);
		    	connector.checkkey = checkkey;
		    	connector.tag = "网关连线";
			}else{
				logger.debug("--分派失败---"+code +"->" + msg);
				con.close(true);
				// When the gateway link was lost, dispatch starts again from the saved dispatch
				// connector's details; otherwise the refusal code goes to the native side.
				if(JniMgr.isGateDisconnect){
					logger.debug("重连[OnAccessDenied]");
		    		Connector dispatchCon = JniMgr.getDisCon(con.id);
					JniMgr.Connect(dispatchCon.version, dispatchCon.username, dispatchCon.password, dispatchCon.IP, dispatchCon.PORT, JniMgr.gateReconnect);// 再次分派一次
				}else{
					try {
				    	JniMgr.OnAccessDenied(code);
				    } catch (Exception | UnsatisfiedLinkError e) {
				    	logger.error("not find native");
				    }
				}
			}
		break;
		}
	}
	@Override
	public void OnTimeout(Connector con) {
	}

	public void close() {
	}
}
