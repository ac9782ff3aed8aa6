package com.lanviza.session;

import com.lanviza.core.SessionInfo;
import com.lanviza.crash.CrashHandler;
import com.lanviza.crash.CrashListener;
import com.lanviza.utils.StackTraceStore;

import java.util.TimerTask;

class ReportTask extends TimerTask {
	private final CrashListener report;
	private final SessionInfo config;

	ReportTask(CrashListener report, SessionInfo config) {
		this.report = report;
		this.config = config;
	}

	@Override
	public void run() {
		// Installs the crash handler when the timer fires. The stack trace file path is built from
		// the files dir and the session token.
		CrashHandler.install(report, StackTraceStore.buildFilePath(this.config.getFilesDirPath(), config.getSession().getSessionToken()));
	}
}
