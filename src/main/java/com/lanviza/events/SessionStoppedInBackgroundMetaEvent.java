/*
 * Meta event with code 17, carrying the given timestamp instead of the -1 default.
 */
package com.lanviza.events;

public class SessionStoppedInBackgroundMetaEvent extends MetaEvent {

    public SessionStoppedInBackgroundMetaEvent(double timestamp) {
        super(Event.SESSION_STOPPED_WHILE_WAS_IN_BACKGROUND);

        this.setTimestamp(timestamp);
    }
}
