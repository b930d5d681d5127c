/*
 * Contract for a monitored value that can be reset against the other data objects it depends on
 * and refreshed from MicroLink updates into an updatable public data cache. It can also be written
 * back through a SlaveEngine, which yields an int result. getObjectId supplies the identity that
 * MicroLinkDOComparator uses to order objects.
 */
package com.meldevo.m11.components.MicroLinkPowerSource.protocols.microlink;

import com.meldevo.lib.microlink.SlaveEngine;
import com.meldevo.lib.microlink.interfaces.IMicrolinkUpdate;
import com.meldevo.lib.microlink.xml.IDataInterpreter;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IUpdatablePublicDataCache;

import java.util.Map;

public interface IDataObject
{
    public void reset (Map theDependentObjects, boolean thePreserveData, IMicrolinkUpdate theMicrolinkUpdate, IUpdatablePublicDataCache theUpdatablePublicDataCache);
    public void update (IMicrolinkUpdate theMicrolinkUpdate, IUpdatablePublicDataCache theUpdatablePublicDataCache);
    public int setValue (SlaveEngine theEngine, Object theObject, IDataInterpreter theDataInterpreter);
    public ObjectId getObjectId ();
}
