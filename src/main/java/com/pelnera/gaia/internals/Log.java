/*
 * Holds static switches that gate logging for the whole process. d writes only after
 * setDebugMode(true) has been called. Both e overloads always pass straight through to
 * android.util.Log.
 */
package com.pelnera.gaia.internals;

/**
 * Gaia's log: wraps android.util.Log and writes debug lines only in debug mode.
 */

public class Log
{
	private static boolean m_debugMode = false;
	private static boolean m_debugServer = false;

	public static void setDebugMode(boolean p_debugMode)
	{
		m_debugMode = p_debugMode;
	}

	public static boolean isDebugMode()
	{
		return m_debugMode;
	}

	public static void setDebugServer(boolean p_debugServer)
	{
		m_debugServer = p_debugServer;
	}

	public static void d(String p_tag, String p_msg)
	{
		if( m_debugMode )
			android.util.Log.d(p_tag, p_msg);
	}

	public static void e(String p_tag, String p_msg)
	{
		android.util.Log.e(p_tag, p_msg);
	}

	public static void e(String p_tag, String p_msg, Throwable p_error)
	{
		android.util.Log.e(p_tag, p_msg, p_error);
	}
}
