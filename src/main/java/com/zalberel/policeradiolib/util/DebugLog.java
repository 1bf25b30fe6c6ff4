package com.zalberel.policeradiolib.util;

import android.util.Log;

/**
 * Writes messages to the debug log.
 */
public class DebugLog {
	public static void log(String message) {
		Log.d("DebugLog", message);
	}
}
