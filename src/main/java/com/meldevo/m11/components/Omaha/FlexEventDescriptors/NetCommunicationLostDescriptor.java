/*
 * Describes the net-communication-lost flex event through the IFlexEventDescriptor methods: its
 * object id, name and description formatters, the "Communications" group and an HTML id.
 */
package com.meldevo.m11.components.Omaha.FlexEventDescriptors;

import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.omaha.formatters.EventDescriptionFormatter;
import com.meldevo.m11.components.omaha.formatters.EventNameFormatter;
import com.meldevo.m11.ds.events.flexEvents.powerSource.comm.NetCommunicationLost;
import com.meldevo.m11.ds.services.omaha.IFlexEventDescriptor;

public class NetCommunicationLostDescriptor implements IFlexEventDescriptor 
{

    /**
     * Each call builds a new ObjectId from NetCommunicationLost.kOid; none is cached.
     */
    public ObjectId getObjectId()
    {
        return new ObjectId(NetCommunicationLost.kOid);
    }

    public IFormatter getNameFormatter()
    {
        // The same key string goes to both formatters and is returned as the HTML id, so a rename
        // must change all three.
        return new EventNameFormatter("NetCommunicationLost");
    }

    public IFormatter getDescriptionFormatter()
    {
        return new EventDescriptionFormatter("NetCommunicationLost");
    }

    public String getGroup()
    {
        return "Communications";
    }

    public String getHTMLId()
    {
        return "NetCommunicationLost";
    }

    /**
     * Returns true for any oid, null included, since the argument is never read.
     */
    public boolean isFlexEventActionAllowed(ObjectId oid)
    {
        return true;
    }

}
