/*
 * Groups command-id constants by message direction between client, gateway, dispatch and lobby or
 * game servers, with one nested class per direction.
 */
package com.wd.jni;

public class GatewayProtocol
{
	public static class Client2Gateway{
		public static int CMD_BEGIN=20;
	}
	public static class all2Gateway{
		public static int CMD_SingleLobby=1000 ;
		public static int CMD_SingleGame=2000;
		public static int CMD_SingleMain=3000;
		public static int CMD_LiveLobby=4000;
		public static int CMD_LiveGame=5000;
		public static int CMD_LiveMain=6000;
		public static int CMD_Client_Login=7000;
	}	
	public static class Gateway2Client
	{
		public static int CMD_what=11;
	}
	
	public static class Gateway2Dispatch
	{

	}
	
	public static class Dispatch2Gateway
	{
		public static int CMD_DISPATCHUSER=11;
	}
	
	public static class Gateway2LobbyGame
	{
		public static int CMD_UserDisconnect=3;
	}
	
	public static class LobbyGame2Gateway
	{
		/**
		 * Only these two are final, so they are compile-time constants that Java inlines into
		 * callers; changing them needs those callers recompiled, while the other ids can be
		 * reassigned at runtime.
		 */
		public static final int CMD_BEGIN=20;
		public static final int CMD_OutPlayer=3;
	}
}
