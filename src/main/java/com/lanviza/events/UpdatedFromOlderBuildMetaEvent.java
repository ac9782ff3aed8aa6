/*
 * Meta event whose data carries meta code 15, UPDATED_FROM_OLDER_BUILD.
 */
package com.lanviza.events;

public class UpdatedFromOlderBuildMetaEvent extends MetaEvent {

    public UpdatedFromOlderBuildMetaEvent() {
        super(Event.UPDATED_FROM_OLDER_BUILD);
    }

}
