/*
 * Shared protocol constants: client and lobby kind codes, connection slot numbers, command ids and
 * packet header values.
 */
package com.wd.jni;

public class GameData
{
	public static final byte CType_Client_InnerNet = 10;
	public static final byte CType_Client_External = 11;


	public static final byte LobbyKindOfSingle = 0;
	public static final byte LobbyKindOfLive = 1;

	public static final int version = 1;

	public static final int ConLobbyServer = 0;
	public static final int ConGameServer1 = 1;
	public static final int ConGameServer2 = 2;
	public static final int ConGameServer3 = 3;
	
	/**
	 * JniConnectFace compares these ids with each packet's cmdId, and CMD_LOGIN is also the id
	 * requestGateLogin writes, so changing it changes both sides.
	 */
	public static final int CMD_LOGIN = 1;
	public static final int CMD_HEARTBEAT = 2;
	public static final int CMD_CLOSEU = 3;
	public static final int CMD_NotFindServer = 4;
	public static final int CMD_DISPATCH = 11;
	public static final short HEADER = (short)0x71AB;
	public static final int HEADER_PACKET_SIZE = 18;
	public static final int MIN_PACKET_SIZE = 10;
	
}
