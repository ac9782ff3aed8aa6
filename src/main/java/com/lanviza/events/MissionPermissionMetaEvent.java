package com.lanviza.events;

/**
 * Meta event with meta code 32 and no other data fields.
 */
public class MissionPermissionMetaEvent extends MetaEvent {

    public MissionPermissionMetaEvent() {
        super(Event.MISSION_PERMISSION_ACCESS_NETWORK_STATE);
    }

}
