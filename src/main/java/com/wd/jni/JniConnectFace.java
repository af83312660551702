/*
 * Relays gateway connection events to native code through JniMgr's static native methods, keeping
 * JniMgr's static isLoginGate and isGateDisconnect flags in step with the connection. On connect
 * it sends a login packet, and a TYPE_OK login reply sets Connector.isLogin and
 * JniMgr.isLoginGate, which JniMgr.SendData needs before it sends anything. Other packets are
 * routed by command id to OnOutPlay or OnCommand together with the header's typeIdx. When the
 * gateway drops without a manual close, it reconnects through the dispatch connector saved in
 * JniMgr.
 */
package com.wd.jni;

import com.wd.nio.DataPacket;

/**
 * Gateway callbacks that forward each event to JniMgr's native methods, logging any Exception
 * those calls throw, or a missing native method.
 */
public class JniConnectFace  implements IConnectFace
{
	/**
	 * Login result codes, read as the first byte of a CMD_LOGIN reply; TYPE_OK is success and
	 * every other value goes to JniMgr.OnAccessDenied.
	 */
	public static final byte TYPE_OK = 1;
	public static final byte TYPE_UNKNOWN_USER = 2;
	public static final byte TYPE_DUPLICATE = 3;
	public static final byte TYPE_INVALID_ACCOUNT = 4;
	public static final byte TYPE_ACCESS_DENIED = 5;
	public static final byte TYPE_CONNECTION_FAILED = 6;
	public static final byte TYPE_CREDIT_UNSUCCESS = 7;
	public static final byte TYPE_USER_FULL = 8;
	public static final byte TYPE_VERSION_FAILED = 9;
	public static final byte TYPE_ACCOUNT_DISABLE = 10;
	public static final byte TYPE_ACCOUNT_LOCK = 11;
	public static final byte TYPE_ACCOUNT_ERROR = 12;

	public static final byte TYPE_CLIENTID_NOTFOUND = 13;
	public static final byte TYPE_SERVER_NOTFOUND = 14;
	/**
	 * Client kind byte that requestGateLogin writes first in the login body.
	 */
	public static final byte SingleCleint = 0;
	

	private ConnectorMgr conMgr;
	@Override
	public void setConnectorMgr(ConnectorMgr conMgr)
	{
		this.conMgr = conMgr;
	}

	@Override
	public void OnNetworkFail(Connector con, int error)
	{
		logger.debug("[网关]OnNetworkFail");
		// Clearing isLoginGate makes JniMgr.SendData return false until a later TYPE_OK reply sets
		// it again.
		JniMgr.isLoginGate=false;
		con.reConnect=false;
		JniMgr.OnNetworkFail(error);
		try
		{
			JniMgr.OnConnect();
		} catch (Exception | UnsatisfiedLinkError e)
		{
			logger.error("not find native");
		}

	}

	@Override
	public void OnReconnect(Connector con)
	{
		logger.debug("[网关]OnReconnect");
		// Reports the reconnect, then OnConnect, the same pair that OnNetworkFail sends after its
		// error callback.
		JniMgr.OnReconnect();
		try
		{
			JniMgr.OnConnect();
		} catch (Exception | UnsatisfiedLinkError e)
		{
			logger.error("not find native");
		}
	}

	@Override
	public void OnReady(Connector con)
	{
		try
		{
			JniMgr.OnReady();
		} catch (Exception | UnsatisfiedLinkError e)
		{
			logger.error("not find native");
		}

	}

	@Override
    public void OnDisconnect(Connector con)
    {
		logger.debug("[网关]OnDisconnect");
		// Both flags are cleared whether or not the connection had logged in; the native
		// OnDisconnect fires only if it had, and isLogin is reset first so a repeated disconnect
		// is not reported twice.
		JniMgr.isGateDisconnect = true;
		JniMgr.isLoginGate=false;
		if(con.isLogin)
		{
		    con.isLogin = false;
		    try
			{
				JniMgr.OnDisconnect();
			} catch (Exception | UnsatisfiedLinkError e)
			{
				logger.error("not find native");
			}
		}
		
        // closeByHand is true only while JniMgr closes connections on purpose, so only other drops
        // reconnect here. That reconnect goes to the dispatch server with the version,
        // credentials, address and reconnect flag saved by the last JniMgr.Connect, found under
        // this connector's id.
        if (!JniMgr.closeByHand)
        {
        	con.reConnect=false;
        	logger.debug("网关断开 重连分派");
        	Connector dispatchCon=JniMgr.getDisCon(con.id);
            JniMgr.Connect(dispatchCon.version,dispatchCon.username,dispatchCon.password,dispatchCon.IP,dispatchCon.PORT,JniMgr.gateReconnect);
        }
    }

	@Override
	public void OnAccessDenied(Connector con,int type)
	{
		try
		{
			JniMgr.OnAccessDenied(type);
		} catch (Exception | UnsatisfiedLinkError e)
		{
			logger.error("not find native");
		}
	}

	@Override
	public void OnConnect(Connector con)
	{
		// Native code hears of the connection first; OnReady comes later, only when OnCommand
		// receives a TYPE_OK reply to the login sent here.
		JniMgr.isGateDisconnect = false;
		logger.debug("[网关]OnConnect");
		try
		{
			JniMgr.OnConnect();
		} catch (Exception | UnsatisfiedLinkError e)
		{
			logger.error("not find native");
		}
		requestGateLogin(con);
	}

    /**
     * Field order is the login wire format: CMD_LOGIN, client kind byte, client_id as a short,
     * version, username, password, JniMgr.checkkey, sessionId. Holding the send packet's lock
     * keeps another thread's writeBegin..writeEnd from interleaving with these fields. Returns the
     * result of SendData.
     */
    public boolean requestGateLogin(Connector con)
    {
    	logger.debug("requestGateLogin");
    	synchronized(con.getSendDataPacket())
    	{
            con.writeBegin(GameData.CMD_LOGIN);
            con.writeByte(JniConnectFace.SingleCleint);
	        con.writeShort(con.client_id);
	        con.writeInt(con.version);
	        con.writeString(con.username);
	        con.writeString(con.password);
	        con.writeInt(JniMgr.checkkey);
	        con.writeInt(con.sessionId);
	        con.writeEnd();
	        return con.SendData(con.getSendBytes());
    	}
    }
	
    /**
     * Ids 22 and 19 are kept out of the per-packet debug log; every other id returns true.
     */
    public boolean isLogCmd(int cmdid)
    {
    	if(22==cmdid||19==cmdid)
    		return false;
    		
    	return true;
    }
	@Override
	public void OnCommand(Connector con,DataPacket packet)
	{
		// typeIdx comes from header field empty1 and is the value OnOutPlay and OnCommand receive.
		int typeIdx=packet.empty1;
		int cmdId=packet.cmdId;
		if(isLogCmd(cmdId))
			logger.debug("网关服务器命令" + cmdId);

		// After its state byte is read, a login reply also reaches the final else below, because
		// CMD_LOGIN is neither CMD_CLOSEU nor CMD_NotFindServer, so it is forwarded to
		// JniMgr.OnCommand too.
		if (cmdId == GameData.CMD_LOGIN)
		{
			byte state = con.readByte();
			logger.debug(getLoginZhMsg(state));
			// Both login flags are set before OnReady, so native code can call JniMgr.SendData
			// from inside it; any other state, such as 8 (TYPE_USER_FULL), goes to OnAccessDenied.
			if (state == TYPE_OK)
			{
				con.isLogin=true;
				try
				{
					JniMgr.isLoginGate = true;
					JniMgr.OnReady();
				} catch (Exception | UnsatisfiedLinkError e)
				{
					logger.error("not find native");
				}
			}
			else
			{
				try
				{
					JniMgr.OnAccessDenied(state);
				} catch (Exception | UnsatisfiedLinkError e)
				{
					logger.error("not find native");
				}
			}
		}

		if (cmdId == GameData.CMD_CLOSEU)
		{

			logger.debug(" OnOutPlayer (" + typeIdx + ")");
			try
			{
				JniMgr.OnOutPlay(typeIdx);
			} catch (Exception | UnsatisfiedLinkError e)
			{
				logger.error("not find native");
			}
		}

		else if (cmdId == GameData.CMD_NotFindServer)
		{
			// The client type from header field empty2_1 is used only in the log; like CMD_CLOSEU,
			// this case ends in OnOutPlay with the same typeIdx.
			byte clienttype = packet.empty2_1;
			logger.debug("OnOutPlay NotFindServer (连线id" + typeIdx + " 客户端类型:"+clienttype+")");
			JniMgr.OnOutPlay(typeIdx);
		}
		else
		{
			logger.debug("[JniMgr]OnCommand(typeIdx,cmdId)"+typeIdx+"->"+cmdId);
			try
			{
				JniMgr.OnCommand(typeIdx,cmdId, con.data());
			} catch (Exception | UnsatisfiedLinkError e)
			{
				logger.error("not find native");
			}
		}
	}

	/**
	 * Builds log text for a login state; TYPE_SERVER_NOTFOUND and any code outside 1..14 get the
	 * number appended, so 20 gives the unknown-error text followed by 20.
	 */
	public String getLoginZhMsg(byte state)
	{
		String str;
		switch (state)
        {
            case TYPE_OK:
            	str="登录成功";
                break;
            case TYPE_UNKNOWN_USER:
            	str="无此账号";
                break;
            case TYPE_DUPLICATE:
            	str="此账号已在线";
                break;
            case TYPE_INVALID_ACCOUNT:
            	str="不合法用户";
                break;
            case TYPE_ACCESS_DENIED:
            	str="用户或密码错误";
                break;
            case TYPE_CONNECTION_FAILED:
            	str="Can not keep conection.";
                break;
            case TYPE_CREDIT_UNSUCCESS:
            	str="Credit points not enough";
                break;
            case TYPE_USER_FULL:
            	str="玩家已满，请稍候再试";
                break;
            case TYPE_VERSION_FAILED:
            	str="版本号不对";
                break;
            case TYPE_ACCOUNT_DISABLE:
            	str="您的账号已被停用";
                break;
            case TYPE_ACCOUNT_LOCK:
            	str="您的账号锁定";
                break;
            case TYPE_ACCOUNT_ERROR:
            	str="您的账号异常";
                break;
            case TYPE_CLIENTID_NOTFOUND:
            	str="客户端id错误";
                break;
            case TYPE_SERVER_NOTFOUND:
            	str="异常:"+state;
                break;
            default:
            	str="未知错误"+state;
                break;
        }
		return str;
	}

	/**
	 * Timeouts change no flags and make no native call.
	 */
	@Override
	public void OnTimeout(Connector con)
	{
	}

}
