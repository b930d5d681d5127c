/*
 * Describes the ContactNormal1 event in the "Environment" group. Both formatters and the HTML id
 * are keyed by "ContactNormal1", and each getter allocates a new object.
 */
package com.meldevo.m11.components.Omaha.FlexEventDescriptors;

import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.omaha.formatters.EventDescriptionFormatter;
import com.meldevo.m11.components.omaha.formatters.EventNameFormatter;
import com.meldevo.m11.ds.actions.flexActions.Shutdown;
import com.meldevo.m11.ds.events.flexEvents.environment.ContactNormal1;
import com.meldevo.m11.ds.services.omaha.IFlexEventDescriptor;

public class ContactNormal1Descriptor implements IFlexEventDescriptor {
	public ObjectId getObjectId() { return new ObjectId(ContactNormal1.kOid); }
	public IFormatter getNameFormatter() {
        return new EventNameFormatter("ContactNormal1"); }
	public IFormatter getDescriptionFormatter() {
        return new EventDescriptionFormatter("ContactNormal1"); }

	public String getGroup() { return "Environment"; }

	public String getHTMLId() { return "ContactNormal1"; }
    /**
     * In contrast to ContactFault1, Shutdown is refused here: only Shutdown.kOid gives false, and
     * a null id throws NullPointerException from the equals call.
     */
    public boolean isFlexEventActionAllowed(ObjectId id) {
        return !id.equals(Shutdown.kOid);
    }
}
