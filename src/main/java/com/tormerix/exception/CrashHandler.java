package com.tormerix.exception;

import android.content.Context;

import com.tormerix.log.LogUtil;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * The app's uncaught-exception handler: logs the crash with its stack trace, then hands it on to
 * the handler that was the default before init.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
	private static CrashHandler instance = null;
	private Thread.UncaughtExceptionHandler previousHandler = null;

	private CrashHandler() {
	}

	public static synchronized CrashHandler getInstance() {
		if (instance == null) {
			instance = new CrashHandler();
		}
		return instance;
	}

	/** Installs this handler as the default one; a second call keeps the handler found first. */
	public void init(Context context) {
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		if (current != this) {
			previousHandler = current;
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
		LogUtil.si(getClass(), "crash handler installed for " + context.getPackageName());
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		StringWriter trace = new StringWriter();
		ex.printStackTrace(new PrintWriter(trace));
		LogUtil.e(getClass(), "uncaught exception in thread " + thread.getName() + ": " + trace);
		if (previousHandler != null) {
			previousHandler.uncaughtException(thread, ex);
		}
	}
}
