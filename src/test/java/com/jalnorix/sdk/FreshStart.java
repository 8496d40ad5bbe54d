package com.jalnorix.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.HandlerThread;

import com.jalnorix.sdk.activty.ActivityCollector;
import com.jalnorix.sdk.service.KBBLECoreService;
import com.jalnorix.sdk.service.KBLanDeviceService;
import com.jalnorix.sdk.service.M2MClient;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * Test support. Robolectric gives each test a new Application but keeps the SDK's static fields
 * (instances bound to the previous test's app), so start() clears them, as a new process would
 * have them, and runs the app's onCreate again.
 */
public final class FreshStart {

	public static void start() throws Exception {
		for (Class<?> c : new Class<?>[] { JalnoRixSDK.class, JYYLSDKDevelop.class, JYYSDKHttpPOST.class,
				M2MClient.class, KBLanDeviceService.class, KBBLECoreService.class }) {
			for (Field f : c.getDeclaredFields()) {
				int m = f.getModifiers();
				if (Modifier.isStatic(m) && !Modifier.isFinal(m) && !f.getType().isPrimitive()) {
					f.setAccessible(true);
					f.set(null, null);
				}
			}
		}
		ReflectionHelpers.setStaticField(KBLanDeviceService.class, "is_Bond_Scan", false);
		ReflectionHelpers.setStaticField(KBBLECoreService.class, "isEnableScan", true);
		ActivityCollector.activities.clear();
		((JalnoRixSDK) RuntimeEnvironment.getApplication()).onCreate();
		// onCreate's X5 set-up commits preferences on its own thread while holding a lock that the
		// next onCreate needs: it must end within this test, or Robolectric's reset between tests
		// leaves it waiting for ever.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t instanceof HandlerThread && t.getName().equals("TbsHandlerThread")) {
				shadowOf(((HandlerThread) t).getLooper()).idle();
			}
		}
	}

	/** Runs the main looper, its clock too, until done, for at most 20 s. */
	public static void await(BooleanSupplier done) {
		await("timed out", done);
	}

	/** The same, failing with what when it times out. */
	public static void await(String what, BooleanSupplier done) {
		long deadline = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			assertTrue(what, System.currentTimeMillis() < deadline);
			ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
