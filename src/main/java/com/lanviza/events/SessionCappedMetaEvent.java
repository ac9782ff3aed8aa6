/*
 * Meta event with code SESSION_CAPPED (2), stamped with the caller's timestamp.
 */
package com.lanviza.events;

public class SessionCappedMetaEvent extends MetaEvent {

    public SessionCappedMetaEvent(double timestamp) {
        super(Event.SESSION_CAPPED);

        this.setTimestamp(timestamp);
    }
}
