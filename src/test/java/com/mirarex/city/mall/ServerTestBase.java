package com.mirarex.city.mall;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.ListView;
import android.widget.TextView;

import com.mirarex.city.mall.util.HttpConn;

import stubserver.ShopServer;

/** Starts the stand-in shop server once per test class and points the app's HttpConn at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {

	protected static ShopServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new ShopServer(0);
		server.start();
		System.setProperty("mall.server", server.baseUrl());
		HttpConn.cartNum = 0; // the app's statics outlive a test class in Robolectric's sandbox
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/**
	 * Lets the screens' worker threads answer within the test, and takes the screens' windows down, so
	 * that nothing (such as a 60-second resend countdown) lays a screen out during the next test's start.
	 */
	@After
	public void finishWorkers() throws Exception {
		waitFor(() -> {
			for (Thread t : Thread.getAllStackTraces().keySet())
				if (t.getName().startsWith("Thread-")) return false;
			return ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0;
		});
		WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
		for (String name : windows.getViewRootNames())
			windows.removeView(windows.getRootView(name), true);
	}

	/** Runs the main looper until the condition holds, as the screens answer from worker threads. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				if (Boolean.TRUE.equals(condition.call())) {
					return;
				}
			} catch (RuntimeException e) {
				// not there yet
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(20);
		}
	}

	/** Saves a login as UserLogin does. */
	/** Runs a step with the server out of reach, as with no network. */
	protected static void offline(Callable<?> step) throws Exception {
		System.setProperty("mall.server", "http://127.0.0.1:1");
		try {
			step.call();
		} finally {
			System.setProperty("mall.server", server.baseUrl());
		}
	}

	/** Lets the workers answer, their messages still queued, then lays the list out anew as a resize does. */
	protected static void laidOutBeforeNotice(ListView lv) throws Exception {
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20))
			if (Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("Thread-"))) break;
		lv.layout(lv.getLeft(), lv.getTop(), lv.getRight(), lv.getBottom() + 1);
		assertEquals(lv.getCount(), lv.getAdapter().getCount());
	}

	protected static void loginAs(String name, String pwd, String payPw) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("name", name).putString("pwd", pwd).putString("PayPW", payPw)
				.putBoolean("islogin", true).commit();
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	protected static void click(Activity activity, int id) {
		View v = activity.findViewById(id);
		v.performClick();
	}

	protected static Intent nextStarted(Activity activity) {
		return Shadows.shadowOf(activity).getNextStartedActivity();
	}

	protected static String lastToast() {
		return ShadowToast.getTextOfLatestToast();
	}
}
