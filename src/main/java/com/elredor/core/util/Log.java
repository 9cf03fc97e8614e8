/*
 * Writes each message to Android's debug log under tag IDTK, whatever the level.
 */
package com.elredor.core.util;

public class Log
{
	public enum LogLevel
	{
		IDTK_LOG_DEBUG
	}

	private static final String TAG = "IDTK";

	public static void log(LogLevel level, String message)
	{
		android.util.Log.d(TAG, message);
	}
}
