/*
 * Callback contract for a Connector's lifecycle events and received packets, each call naming the
 * Connector concerned; setConnectorMgr supplies the owning manager.
 */
package com.wd.jni;

import com.wd.nio.DataPacket;

public interface IConnectFace
{
	public void OnNetworkFail(Connector con, int error);
	public void OnReconnect(Connector con);
	public void OnConnect(Connector con);
	public void OnCommand(Connector con,DataPacket packet);
	public void OnTimeout(Connector con);
	public void OnDisconnect(Connector con);
	public void OnReady(Connector con);
	public void OnAccessDenied(Connector con,int type);

	public void setConnectorMgr(ConnectorMgr conMgr);
}
