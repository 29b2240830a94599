/*
 * Polls a condition from the test thread. Each round drains the main looper so results posted by
 * background threads run, then checks the condition, then sleeps 20 ms. It fails with an
 * AssertionError after about 20 seconds.
 */
package it.axa.previsio;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/**
 * Shared by the tests: runs the main looper while the app's background work (AsyncTask, threads
 * talking to the server replacements of stubs/) goes on, until a condition holds.
 */
public final class TestSupport {

	private TestSupport() {
	}

	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("condition not met in 20 s");
			Thread.sleep(20);
		}
	}
}
