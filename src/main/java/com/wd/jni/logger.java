/*
 * Static console logger: every level prints to standard error, and only while isDebug is true;
 * JniMgr.setDebug sets that flag.
 */
package com.wd.jni;

public class logger
{
	public static boolean isDebug=false;
	public static final String TAG = "jni";
	public static void debug(String msg)
	{
		if(isDebug)
			System.err.println(msg);
	}
	
	public static void trace(String msg)
	{
		if(isDebug)
			System.err.println(msg);
	}
	
	public static void info(String msg)
	{
		if(isDebug)
			System.err.println(msg);
	}
	
	public static void warn(String msg)
	{
		if(isDebug)
			System.err.println(msg);
	}
	
	public static void error(String msg)
	{
		if(isDebug)
			System.err.println(msg);
	}

}
