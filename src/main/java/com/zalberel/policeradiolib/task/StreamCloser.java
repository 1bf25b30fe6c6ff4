package com.zalberel.policeradiolib.task;

import java.io.Closeable;

/**
 * Closes streams quietly.
 */
public class StreamCloser {
	/**
	 * Closes the stream, if any, ignoring failures.
	 */
	public static void close(Closeable stream) {
		try {
			if (stream != null) {
				stream.close();
			}
		} catch (Exception ignored) {
		}
	}
}
