/*
 * Meta event whose data carries meta code 31, AUTOUPDATE_ACTIVITY_NOT_IN_MANIFEST.
 */
package com.lanviza.events;

public class AutoUpdateNotInManifestMetaEvent extends MetaEvent {

    public AutoUpdateNotInManifestMetaEvent() {
        super(Event.AUTOUPDATE_ACTIVITY_NOT_IN_MANIFEST);
    }

}
