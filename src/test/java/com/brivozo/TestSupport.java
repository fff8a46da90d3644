package com.brivozo;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.brivozo.util.UserInfo;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/** Shared by the tests: a fresh UserInfo per test, and waiting for background work. */
public final class TestSupport {

	/** UserInfo is a process-wide singleton: each test's application gets a new one. */
	public static void freshUserInfo() throws Exception {
		Field instance = UserInfo.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		UserInfo.getInstance().init(RuntimeEnvironment.getApplication());
	}

	/** Runs the main looper until the condition holds; fails after ten seconds. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			Thread.sleep(20);
		}
	}
}
