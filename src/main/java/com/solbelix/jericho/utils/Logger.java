package com.solbelix.jericho.utils;

import android.util.Log;

/**
 * Debug logging for requests, replies and events. Every message gets a text prefix, so a null
 * value is logged as "null" instead of making Log throw.
 */
public class Logger
{
	public static void debug(String tag, String msg)
	{
		Log.d(tag, String.valueOf(msg));
	}

	/**
	 * Logs the envelope of a parsed reply.
	 */
	public static void debug(String tag, String status, int code, String message)
	{
		Log.d(tag, "status: " + status + ", code: " + code + ", message: " + message);
	}

	public static void debugRequest(String tag, String url)
	{
		Log.d(tag, "request: " + url);
	}

	public static void debugRequest(String tag, String url, String body)
	{
		Log.d(tag, "request: " + url + ", body: " + body);
	}

	public static void debugResponse(String tag, String response)
	{
		Log.d(tag, "response: " + response);
	}
}
