/*
 * Typed counterpart of IDataObject: dependents come as a map keyed by string, updates go to a
 * MicroLink-specific public data cache, writes need no data interpreter, and objects expose no
 * ObjectId.
 */
package com.meldevo.m11.components.MicroLinkPowerSource.protocols.microlink;

import com.meldevo.lib.microlink.SlaveEngine;
import com.meldevo.lib.microlink.interfaces.IMicrolinkUpdate;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IMicroLinkUpdatablePublicDataCache;

import java.util.Map;

public interface IMicroLinkDataObject
{
    public void reset (Map<String, IMicroLinkDataObject> theDependentObjects, boolean thePreserveData, IMicrolinkUpdate theMicrolinkUpdate, IMicroLinkUpdatablePublicDataCache theUpdatablePublicDataCache);
    public void update (IMicrolinkUpdate theMicrolinkUpdate, IMicroLinkUpdatablePublicDataCache theUpdatablePublicDataCache);
    public int setValue (SlaveEngine theEngine, Object theObject);
}
