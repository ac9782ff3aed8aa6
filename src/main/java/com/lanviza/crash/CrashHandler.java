/*
 * Installs a process-wide uncaught-exception handler. On the first uncaught throwable it notifies
 * the stored CrashListener and then passes the throwable to the default handler saved at install
 * time. When the native crash module class is present, it also starts that module through
 * reflection. All state is static and shared: the listener, the saved handler, the crashing flag
 * and the native teardown Runnable. Call install before setCrashFile, because setCrashFile reuses
 * the listener that install stored.
 */
package com.lanviza.crash;

import android.util.Log;

import com.lanviza.LogTags;
import com.lanviza.utils.ReflectUtils;

import java.lang.reflect.Method;

public class CrashHandler {
	private static Thread.UncaughtExceptionHandler defaultHandler;
	private static Thread.UncaughtExceptionHandler previousHandler;
	/**
	 * Set on the first uncaught throwable and never reset, so the listener runs at most once per
	 * process.
	 */
	private static boolean crashing;
	private static CrashListener listener;

	/**
	 * A single shared instance, so install can tell by identity whether it is already the default
	 * handler.
	 */
	private final static Thread.UncaughtExceptionHandler uncaughtHandler = new Thread.UncaughtExceptionHandler() {
		@Override
		public void uncaughtException(Thread t, Throwable e) {
			handleUncaught(t, e);
		}
	};

	/**
	 * Non-null only while a native handler is initialized; setCrashFile and uninstall run it to
	 * deinitialize the native handler.
	 */
	private static Runnable nativeCleanup = null;

	public static void install(final CrashListener listener, final String crashFilePath) {
		CrashHandler.listener = listener;

		// A repeated install only replaces the listener. Without this check, defaultHandler would
		// be overwritten with uncaughtHandler and would then forward throwables to itself.
		if (Thread.getDefaultUncaughtExceptionHandler() != uncaughtHandler) {
			previousHandler = defaultHandler;
			defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(uncaughtHandler);

			initNativeHandler(listener, crashFilePath);
		}
	}


	public static boolean isCrashing() {
		return crashing;
	}

	// Tears down the native handler, if any, and initializes it again
    public static void setCrashFile(final String crashFilePath, final String sessionToken) {
		if (nativeCleanup != null) {
			nativeCleanup.run();
		}
		initNativeHandler(listener, crashFilePath);
    }

	public static void uninstall() {
		// If install never ran, the current default handler is left in place.
		if (defaultHandler != null) {
			Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
		}

		if (nativeCleanup != null) {
			nativeCleanup.run();
		}
	}

	/**
	 * Loads the native library, initializes the handler, then logs the result, all through
	 * reflection. A missing class is ignored silently, and any other failure is logged; in both
	 * cases nativeCleanup is not replaced.
	 */
	private static void initNativeHandler(final CrashListener l, final String crashFilePath) {
		try {
			Class<?> cls = Class.forName("com.lanviza.modules.crash.NativeCrashHandler");

			Log.v(LogTags.TAG, "Native crash handler was found in app, initializing C++ handler");

			final Method initializeCrashHandler = ReflectUtils.findMethod(cls, "initializeCrashHandler");
			final Method deinitializeCrashHandler = ReflectUtils.findMethod(cls, "deinitializeCrashHandler");
			final Method loadNativeLibrary = ReflectUtils.findMethod(cls, "loadNativeLibrary");
			final Method logInitializationResult = ReflectUtils.findMethod(cls, "logInitializationResult");

			loadNativeLibrary.invoke(null);
			Object initializationResult = initializeCrashHandler.invoke(null, l, crashFilePath);
			logInitializationResult.invoke(null, initializationResult);

			// Used by uninstall and setCrashFile to tear the native handler down; it clears itself
			// only if deinitialization succeeds.
			nativeCleanup = new Runnable() {
				@Override
				public void run() {
					try {
						deinitializeCrashHandler.invoke(null);
						nativeCleanup = null;
					} catch (Throwable ignored) {}
				}
			};
		} catch (ClassNotFoundException ex) {
			/* module is not included in AAR, ignore this exception intentionally */
		} catch (Throwable e) {
			Log.e(LogTags.TAG, "Failed to initialize native crash handler", e);
		}
	}

	private static void handleUncaught(Thread toNotify, Throwable exception) {
		// A second throwable, for example one thrown inside the listener, goes straight to the
		// saved handler without notifying the listener again.
		if (crashing) {
			defaultHandler.uncaughtException(toNotify, exception);
			return;
		}

		crashing = true;

		if (listener != null) {
			listener.didCrash(toNotify, exception);
		}

		defaultHandler.uncaughtException(toNotify, exception);
	}

}
