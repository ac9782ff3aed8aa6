/*
 * Contract for undoing one temporary view change made for a capture.
 */
package com.lanviza.capture;

public interface Restorable {
	void restore();
}
