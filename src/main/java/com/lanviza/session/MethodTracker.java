/*
 * Reports each method name as a METHOD_USE event at most once per tracker, holding names in a
 * pending set until a sink is supplied. Both setSink and queueMethod lock the tracker and then the
 * pending set, so a name queued during a flush waits rather than slipping between the loop and the
 * clear.
 */
package com.lanviza.session;

import com.lanviza.events.Event;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class MethodTracker {
	private com.lanviza.event.EventQueue sink;
	private final HashSet<String> pending = new HashSet<String>();
	private final HashSet<String> sent = new HashSet<String>();

	private void sendMethod(String methodName) {
		if (!sent.contains(methodName)) {
			this.sink.addEventWithField(Event.METHOD_USE, "method", methodName);
			// The name is marked only after the event call returns, so a sink that throws leaves
			// it eligible to be sent again.
			sent.add(methodName);
		}
	}

	public synchronized void setSink(com.lanviza.event.EventQueue sink) {
		this.sink = sink;

		// flush pending, one by one
		synchronized (pending) {
			if (pending.size() > 0) {
				for (String methodName : pending) {
					this.sendMethod(methodName);
				}
				pending.clear();
			}
		}
	}

	Set<String> getPending() {
		return Collections.unmodifiableSet(pending);
	}

	synchronized void queueMethod(String methodName) {
		if (sink == null) {
			// store pending, until sink is ready
			synchronized (pending) {
				pending.add(methodName);
			}
		} else {
			this.sendMethod(methodName);
		}
	}

	Set<String> getSent() {
		return Collections.unmodifiableSet(sent);
	}
}
