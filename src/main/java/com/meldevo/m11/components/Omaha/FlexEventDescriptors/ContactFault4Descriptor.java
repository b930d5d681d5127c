/*
 * Describes the ContactFault4 event in the "Environment" group. Each getter creates a new ObjectId
 * or formatter, and the formatters and HTML id share the "ContactFault4" key.
 */
package com.meldevo.m11.components.Omaha.FlexEventDescriptors;

import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.omaha.formatters.EventDescriptionFormatter;
import com.meldevo.m11.components.omaha.formatters.EventNameFormatter;
import com.meldevo.m11.ds.events.flexEvents.environment.ContactFault4;
import com.meldevo.m11.ds.services.omaha.IFlexEventDescriptor;

public class ContactFault4Descriptor implements IFlexEventDescriptor {
	public ObjectId getObjectId() { return new ObjectId(ContactFault4.kOid); }
	public IFormatter getNameFormatter() {
        return new EventNameFormatter("ContactFault4"); }
	public IFormatter getDescriptionFormatter() {
        return new EventDescriptionFormatter("ContactFault4"); }

	public String getGroup() { return "Environment"; }

	public String getHTMLId() { return "ContactFault4"; }
    /**
     * Allows all actions, Shutdown included; because id is not read, a null argument still yields
     * true.
     */
    public boolean isFlexEventActionAllowed(ObjectId id) { return true; }
}
