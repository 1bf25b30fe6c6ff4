package com.zalberel.policeradiolib;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.zalberel.policeradiolib.standin.StandInApplication;

import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.robolectric.RuntimeEnvironment;

/** The tests' base: the application as robolectric.properties names it, its broadcasts, and waiting on it. */
public abstract class TestSupport {
	public static StandInApplication app() {
		return (StandInApplication) RuntimeEnvironment.getApplication();
	}

	public static long sent(String action) {
		return shadowOf(app()).getBroadcastIntents().stream()
				.filter(i -> ("com.zalberel.policeradiolib." + action).equals(i.getAction())).count();
	}

	/** Runs the main looper while background threads go on, until the condition holds (10 s at most). */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long deadline = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > deadline) {
				fail("timed out");
			}
			Thread.sleep(20);
		}
	}

	/** The app's background tasks end within the test that started them, not in a later one. */
	@After
	public void settle() throws Exception {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		waitFor(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty() && shadowOf(Looper.getMainLooper()).isIdle());
	}
}
