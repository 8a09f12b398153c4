/*
 * Static logger with one shared tag; init can switch debug output off, but not error output.
 */
package org.eclipse.paho.android.service.utils;

import android.util.Log;

public final class PushLog {

	private static boolean sDebug = true;

	private static String sTag = "Push";

	public static void init(boolean debug, String tag) {
		sDebug = debug;
		sTag = tag;
	}

	public static void d(String msg) {
		if (sDebug) {
			// String.valueOf turns a null message into "null" before it is logged.
			Log.d(sTag, String.valueOf(msg));
		}
	}

	public static void e(String msg) {
		Log.e(sTag, String.valueOf(msg));
	}
}
