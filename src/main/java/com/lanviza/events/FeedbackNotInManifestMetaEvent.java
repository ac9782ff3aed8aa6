/*
 * Meta event whose data carries meta code 30, FEEDBACK_ACTIVITY_NOT_IN_MANIFEST.
 */
package com.lanviza.events;

public class FeedbackNotInManifestMetaEvent extends MetaEvent {

    public FeedbackNotInManifestMetaEvent() {
        super(Event.FEEDBACK_ACTIVITY_NOT_IN_MANIFEST);
    }

}
