/*
 * Describes the ContactNormal3 event in the "Environment" group. Both formatters and the HTML id
 * share the "ContactNormal3" key, and each getter creates a new instance.
 */
package com.meldevo.m11.components.Omaha.FlexEventDescriptors;

import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.omaha.formatters.EventDescriptionFormatter;
import com.meldevo.m11.components.omaha.formatters.EventNameFormatter;
import com.meldevo.m11.ds.actions.flexActions.Shutdown;
import com.meldevo.m11.ds.events.flexEvents.environment.ContactNormal3;
import com.meldevo.m11.ds.services.omaha.IFlexEventDescriptor;

public class ContactNormal3Descriptor implements IFlexEventDescriptor {
	public ObjectId getObjectId() { return new ObjectId(ContactNormal3.kOid); }
	public IFormatter getNameFormatter() {
        return new EventNameFormatter("ContactNormal3"); }
	public IFormatter getDescriptionFormatter() {
        return new EventDescriptionFormatter("ContactNormal3"); }

	public String getGroup() { return "Environment"; }

	public String getHTMLId() { return "ContactNormal3"; }
    /**
     * Shutdown is the one action refused, unlike ContactFault3; passing null throws
     * NullPointerException because equals is called on id.
     */
    public boolean isFlexEventActionAllowed(ObjectId id) {
        return !id.equals(Shutdown.kOid);
    }
}
