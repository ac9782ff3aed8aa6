/*
 * Meta event with meta code META_TYPE (16). It copies the parent's payload and adds an int
 * "reason" beside "type" before storing it back.
 */
package com.lanviza.events;

import com.lanviza.transport.events.SafeJsonObject;

public class ReasonMetaEvent extends MetaEvent {

    public ReasonMetaEvent(int reason) {
        super(Event.META_TYPE);
        SafeJsonObject data = SafeJsonObject.fromJsonObject(getData());
        data.put("reason", reason);
        setData(data);
    }
}
