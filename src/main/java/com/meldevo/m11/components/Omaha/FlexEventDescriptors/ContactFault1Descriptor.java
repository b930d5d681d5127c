/*
 * Describes the ContactFault1 event in the "Environment" group. It returns a new ObjectId or
 * formatter on each call, keyed by "ContactFault1", the same string returned as the HTML id.
 */
package com.meldevo.m11.components.Omaha.FlexEventDescriptors;

import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.omaha.formatters.EventDescriptionFormatter;
import com.meldevo.m11.components.omaha.formatters.EventNameFormatter;
import com.meldevo.m11.ds.events.flexEvents.environment.ContactFault1;
import com.meldevo.m11.ds.services.omaha.IFlexEventDescriptor;

public class ContactFault1Descriptor implements IFlexEventDescriptor {
	public ObjectId getObjectId() { return new ObjectId(ContactFault1.kOid); }
	public IFormatter getNameFormatter() {
        return new EventNameFormatter("ContactFault1"); }
	public IFormatter getDescriptionFormatter() {
        return new EventDescriptionFormatter("ContactFault1"); }

	public String getGroup() { return "Environment"; }

	public String getHTMLId() { return "ContactFault1"; }
    /**
     * Every action is allowed, Shutdown included; id is never examined, so null also returns true.
     */
    public boolean isFlexEventActionAllowed(ObjectId id) { return true; }
}
