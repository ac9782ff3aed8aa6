/*
 * Callbacks a log reader uses to deliver entries and report stopping.
 */
package com.lanviza.logging;

public interface LogListener {
    void onReaderStopped();
    void onLogEntry(long timestamp, String level, String tag, String text);
}
