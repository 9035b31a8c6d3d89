package com.cmcm.ospicture.util;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.security.InvalidParameterException;

/**
 * Creates one handler per type on first use. THREAD_UI wraps the main looper; each other type gets
 * its own HandlerThread, which is started once and never quit.
 */
public class ThreadUtils {
	//internal component's default thread.
	public static final byte THREAD_UI = 0;
	public static final byte THREAD_IO = 1;
	public static final byte THREAD_NET = 2;
	public static final byte THREAD_BACKGROUND = 3;

	private static final Object LOCK = new Object();

	private static Handler mainHandler = null;

	/**
	 * Name of each handler thread.Defined the order is as the type of those thread
	 */
	private static final String[] THREAD_NAMES = { "thread_ui", "thread_io",
			"thread_net", "thread_background" };

	/**
	 * Indexed by the THREAD_* constants, so the order of THREAD_NAMES must match their values 0 to
	 * 3.
	 */
	private static final Handler[] handlers = new Handler[THREAD_NAMES.length];


	/**
	 * Any thread value outside 0 to 3 throws InvalidParameterException in getHandler.
	 */
	public static void post(int thread, Runnable r) {
		postDelayed(thread, r, 0);
	}


	public static void postDelayed(int thread, Runnable r, long delay) {
		Handler h = getHandler(thread);
		h.postDelayed(r, delay);
	}

	/**
	 * Get the thread's handler; if there is none yet, create and start it.
	 * 
	 * @param thread
	 *            thread type
	 */
	public static Handler getHandler(int thread) {
		if (thread < 0 || thread >= THREAD_NAMES.length) {
			throw new InvalidParameterException();
		}

		// Checked again under the lock, so concurrent first calls create only one thread per type.
		if (null == handlers[thread]) {
			synchronized (handlers) {
				if (null == handlers[thread]) {
					if (thread == THREAD_UI) {
						handlers[thread] = new Handler(Looper.getMainLooper());

					} else {
						HandlerThread t = new HandlerThread(THREAD_NAMES[thread]);

						if (thread != ThreadUtils.THREAD_UI) {
							// Non-UI threads run at the maximum Java thread priority.
							t.setPriority(Thread.MAX_PRIORITY);
						}
						t.start();
						Handler handler = new Handler(t.getLooper());
						handlers[thread] = handler;
					}
				}
			}
		}
		return handlers[thread];
	}

	/**
	 * If the handler doesn't exist yet, this creates it, and for non-UI types starts its thread.
	 */
	public static boolean isCurrentThread(int thread){
		Handler handler = getHandler(thread);
		return handler.getLooper() == Looper.myLooper();
	}

	/**
	 * Run the runnable on ui thread immediately when the invoker is on ui
	 * thread, otherwise post the runnable to the ui thread
	 */
	public static void runOnUiThread(Runnable runnable) {
		// On the main thread, the runnable runs synchronously before this method returns.
		if (isCurrentThread(ThreadUtils.THREAD_UI)) {
			runnable.run();
		} else {
			postDelayed(THREAD_UI, runnable, 0);
		}
	}

	/**
	 * Run the runnable on io thread immediately when the invoker is on io
	 * thread, otherwise post the runnable to the io thread
	 */
	public static void runOnIoThread(Runnable runnable) {
		if (isCurrentThread(ThreadUtils.THREAD_IO)) {
			runnable.run();
		} else {
			postDelayed(THREAD_IO, runnable, 0);
		}
	}
}
