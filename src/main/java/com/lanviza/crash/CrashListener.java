package com.lanviza.crash;

/**
 * Receives crashes either as a live throwable or as a prebuilt backtrace string.
 */
public interface CrashListener {

	/**
	 * Request to save a stack trace from the crash handler thread.
	 *
	 * @param thread the thread that crashed
	 * @param cause  the uncaught throwable
	 */
	void didCrash(Thread thread, Throwable cause);

	/**
	 * Send stack trace
	 * @param backtrace the stack trace as a basic string
	 */
	void didCrash(String backtrace, String version);
}
