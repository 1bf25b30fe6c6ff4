package com.zalberel.policeradiolib;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zalberel.policeradiolib.standin.StandInApplication;

import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;

/** Shared by the tests: the application as robolectric.properties names it, and waiting on it. */
public class TestSupport {
	public static StandInApplication app() {
		return (StandInApplication) RuntimeEnvironment.getApplication();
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
}
