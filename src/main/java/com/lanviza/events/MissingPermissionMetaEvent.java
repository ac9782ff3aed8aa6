package com.lanviza.events;

/**
 * Meta event with meta code 32 and no other data fields.
 */
public class MissingPermissionMetaEvent extends MetaEvent {

    public MissingPermissionMetaEvent() {
        super(Event.MISSING_PERMISSION_ACCESS_NETWORK_STATE);
    }

}
