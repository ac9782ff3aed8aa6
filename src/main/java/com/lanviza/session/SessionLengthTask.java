package com.lanviza.session;

import android.util.Log;

import com.lanviza.SessionStateListener;
import com.lanviza.LogTags;
import com.lanviza.events.SessionCappedMetaEvent;
import com.lanviza.event.EventQueue;
import com.lanviza.options.Config;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Ends a session once the configured length limit, in milliseconds, is reached.
 */
public class SessionLengthTask extends TimerTask {

	/**
	 * Callback for the Limiter Task
	 *
	 */
	public interface LengthCallback {
		public void onExpire();
	}

	/**
	 * Set by invalidate or by any expiry, so a later run does nothing.
	 */
	private volatile boolean cancelled = false;
	/**
	 * Set by expire or finish, so the session is ended once.
	 */
	private boolean expired = false;

	private EventQueue sink;
	private Config settings;
	private Timer timer;


	private LengthCallback callback;
	private List<SessionStateListener> listeners;

	public SessionLengthTask(EventQueue sink,
			Config settings,
			Timer timer,
			List<SessionStateListener> listeners,
			LengthCallback callback) {
		this.sink = sink;
		this.settings = settings;
		this.listeners = listeners;
		this.timer = timer;
		this.callback = callback;
	}


	public final synchronized void expire() {
		fireExpiry(true);
	}

	/**
	 * Reschedule this invocation for some time in the future (delay)
	 */
	public SessionLengthTask reschedule() {
		synchronized (this) {
			// A TimerTask can be scheduled only once, so this one is disabled and a fresh copy is
			// scheduled. Callers must keep the returned task to cancel or finish it later.
			this.invalidate();

			SessionLengthTask task = new SessionLengthTask(this.sink, this.settings, this.timer, this.listeners, this.callback);
			this.timer.schedule(task, settings.getSessionLengthLimit());

			return task;
		}
	}

	/**
	 * Schedule the Task to be executed
	 */
	public void schedule() {
		timer.schedule(this, settings.getSessionLengthLimit());
	}

	/**
	 * Mark the job as finished (i.e. we are done and hence just ensure we are not produce an expiry event)
	 */
	public final synchronized void finish() {
		// Runs the callback like expire, but no limit was reached: no listener call, no capped event.
		if (!expired) {
			fireExpiry(false);
		}
	}

	public final synchronized void invalidate() {
		cancelled = true;
	}

	@Override
	public final synchronized void run() {
		if (!cancelled) {
			expire();
		}
	}

	private void fireExpiry(boolean fireEvent)
	{
		cancelled = true;
		expired = true;
		Log.v(LogTags.TAG, "Session is longer than limit of "
				+ Math.floor(settings.getSessionLengthLimit()) + " miliseconds");

		if (fireEvent) {
			for (SessionStateListener listener: listeners) {
				// Listeners and the event get whole seconds; for example 90500 ms gives 90.
				listener.onSessionLengthReached(settings.getSessionLengthLimit() / 1000L);
			}

			sink.addEvent(new SessionCappedMetaEvent(settings.getSessionLengthLimit() / 1000L));
		}
		callback.onExpire();
	}
}
