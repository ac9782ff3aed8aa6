package com.lanviza.session;

import com.lanviza.events.Event;

import java.util.TimerTask;

class TimeoutTask extends TimerTask {
	private com.lanviza.event.EventQueue sink;

	private boolean paused = false;
	private boolean stopped = false;

	TimeoutTask(com.lanviza.event.EventQueue sink) {
		this.sink = sink;
	}

	public boolean isPaused() {
		return this.paused;
	}

	public void pause() {
		this.paused = true;
	}

	public void stop() {
		this.stopped = true;
	}

	public void resume() {
		this.paused = false;
	}

	@Override
	public void run() {
		// A paused task skips its run until resume is called. Nothing here clears stopped, so a
		// stopped task stays silent.
		if (paused || stopped) {
			return;
		}

		// flush right away, so the event is not lost if the process is terminated while in background
		Event timeout = new Event(Event.NOP);
		sink.addEvent(timeout);
		sink.flush();
	}
}
