/*
 * Event of type META (16) whose payload holds only the given meta code under "type", which
 * toString looks up in META_TYPE_NAMES.
 */
package com.lanviza.events;

import com.lanviza.transport.events.SafeJsonObject;

public class MetaEvent extends Event {

    public MetaEvent(int metaType) {
        super(Event.META);
        SafeJsonObject data = new SafeJsonObject();
        data.put("type", metaType);
        this.setData(data);
    }

}
