package com.zalberel.policeradiolib.task;

import android.os.AsyncTask;
import android.os.Build;

/**
 * Utilities for use with {@link AsyncTask} classes.
 */
public class AsyncTaskExecutor {
	/**
	 * Compatibility method for using THREAD_POOL_EXECUTOR when supported by the operating system.
	 * In older versions, execute() is called as normal.
	 */
	public static <Params, Progress, Result> void executeCompat(
			AsyncTask<Params, Progress, Result> task,
			Params... params) {
		// From Honeycomb onward execute() runs tasks one at a time; the thread pool lets them run
		// in parallel.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
	        task.execute(params);
	    } else {
	        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
	    }
	}
}
