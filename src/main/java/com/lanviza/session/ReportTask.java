package com.lanviza.session;

import com.lanviza.core.SessionInfo;
import com.lanviza.crash.CrashHandler;
import com.lanviza.crash.CrashListener;
import com.lanviza.utils.StackTraceStore;

import java.util.TimerTask;

class ReportTask extends TimerTask {
	private final CrashListener listener;
	private final SessionInfo session;

	ReportTask(CrashListener listener, SessionInfo session) {
		this.listener = listener;
		this.session = session;
	}

	@Override
	public void run() {
		// Installs the crash handler when the timer fires. The stack trace file path is built from
		// the files dir and the session token.
		CrashHandler.install(listener, StackTraceStore.buildFilePath(this.session.getFilesDirPath(), session.getSession().getSessionToken()));
	}
}
