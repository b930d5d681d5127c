/*
 * Binds one usage id to a descriptor and moves that usage's value from the uLink snapshot into the
 * public data cache. On reset, it records the comm mode and checks whether the device reports the
 * usage. If it does, the object registers itself in the caller's map and fetches its Usage. On
 * update, it converts the snapshot characters through the matching descriptor interface and stores
 * the result under the same id. Reset, update and the support check all act only while comms are
 * established or no-comm support is on, so reset must run first to set the mode they read.
 */
package com.meldevo.m11.components.MicroLinkPowerSource.protocols.microlink.dataobjects;

import com.meldevo.lib.microlink.SlaveEngine;
import com.meldevo.lib.microlink.Usage;
import com.meldevo.lib.microlink.interfaces.IMicrolinkUpdate;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IMicroLinkUpdatablePublicDataCache;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.UsageObjects.IBinaryPointIntegerDescriptor;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.UsageObjects.IBitFieldDescriptor;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.UsageObjects.IEnumerationDescriptor;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.UsageObjects.IStringDescriptor;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.UsageObjects.IUsageData;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.UsageObjects.IUsageDescriptor;
import com.meldevo.m11.components.MicroLinkPowerSource.protocols.microlink.IMicroLinkDataObject;
import com.meldevo.m11.debug.M11Debug;

import java.util.Map;

/**
 * MicroLinkDataObject 
 * Base class for the microlink data objects
 */
public class MicroLinkDataObject
	implements IMicroLinkDataObject
{
	
	/**
	 * When true, reset, update and the support check proceed even without established comms.
	 */
	protected boolean theNoCommSupportFlag;
	/**
	 * The same id is the snapshot lookup key, the object map key and the cache key.
	 */
	protected String theUsageId;
	/**
	 * Set only by reset: the update's Usage for this id when supported, otherwise null.
	 */
	protected Usage theUsage;
	protected IUsageDescriptor theUsageDescriptor;

	/**
	 * Copied from the flag given to reset; false until the first reset.
	 */
	protected boolean theCommEstablishedMode;
	
	/**
	 * Constructor
	 *  */
	public MicroLinkDataObject(String aUsageId, boolean aNoCommFlag, IUsageDescriptor aUsageDescriptor)
	{
		this.theUsageId = aUsageId;
		this.theNoCommSupportFlag = aNoCommFlag;
		this.theUsageDescriptor = aUsageDescriptor;
	}

	/* (non-Javadoc)
	 * @see com.meldevo.m11.components.MicroLinkPowerSource.protocols.microlink.IMicroLinkDataObject#reset(java.util.Map, boolean, com.meldevo.lib.microlink.interfaces.IMicrolinkUpdate, com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IMicroLinkUpdatablePublicDataCache)
	 */
	public void reset(Map<String, IMicroLinkDataObject> anUsageDataObjectMap, boolean aCommEstablishedFlag, IMicrolinkUpdate aMicrolinkUpdate, IMicroLinkUpdatablePublicDataCache aMicroLinkUpdatablePublicDataCache) 
	{
		// Stored before the support check because isFqunSupported reads it; a stale mode could
		// register or drop the usage wrongly.
		this.theCommEstablishedMode = aCommEstablishedFlag;

		if (this.isFqunSupported(aMicrolinkUpdate))
		{
			// A supported object replaces any object already mapped to the same id; an unsupported
			// one is not removed from the map.
			anUsageDataObjectMap.put(this.theUsageId, this);
			theUsage = (aMicrolinkUpdate != null) ? aMicrolinkUpdate.getUsage(this.theUsageId) : null; 
		}
		else
			theUsage = null;
	}
	
	/* (non-Javadoc)
	 * @see com.meldevo.m11.components.MicroLinkPowerSource.protocols.microlink.IMicroLinkDataObject#update(com.meldevo.lib.microlink.interfaces.IMicrolinkUpdate, com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IMicroLinkUpdatablePublicDataCache)
	 */
	public void update(IMicrolinkUpdate aMicrolinkUpdate, IMicroLinkUpdatablePublicDataCache anMicroLinkUpdatablePublicDataCache)
	{
		// We need comms if we have microlines USAGEs
		if (this.theCommEstablishedMode || this.theNoCommSupportFlag)
		{
            // A null result is only logged below and leaves the cached value for this id
            // unchanged.
            char[] theValueReturned = aMicrolinkUpdate.getSnapshotValue(this.theUsageId);
            // if we got something back
            if (theValueReturned != null)
            {
            	try
            	{
                	IUsageData theUsageData = null;
                	
                	// The first of these interfaces the descriptor implements decides the
                	// conversion, so the order of the checks matters for a descriptor implementing
                	// several.
                	if (this.theUsageDescriptor instanceof IStringDescriptor)
                	{
                		theUsageData = ((IStringDescriptor)this.theUsageDescriptor).createUsageData(theValueReturned);
                	}
                	else if (this.theUsageDescriptor instanceof IBinaryPointIntegerDescriptor)
                	{
                		theUsageData = ((IBinaryPointIntegerDescriptor)this.theUsageDescriptor).createUsageData(theValueReturned);
                	}
                	else if (this.theUsageDescriptor instanceof IBitFieldDescriptor)
                	{
                		theUsageData = ((IBitFieldDescriptor)this.theUsageDescriptor).createUsageData(theValueReturned);
                	}
                	else if (this.theUsageDescriptor instanceof IEnumerationDescriptor)
                	{
                		theUsageData = ((IEnumerationDescriptor)this.theUsageDescriptor).createUsageData(theValueReturned);
                	}
                	
                	// other descriptor types give no data; a null is not passed up
                	if (theUsageData != null)
                	{
                		// Stored under the same id used for the snapshot lookup, so readers of the
                		// cache find it by the usage id.
                		anMicroLinkUpdatablePublicDataCache.setValue(this.theUsageId, theUsageData);
                	}
            	}
            	catch (Exception e)
            	{
            		// translation failures are only logged
        			if (M11Debug.Development) M11Debug.log(this.theUsageId + ": problem translating from uLink, Exception: " + e);
            	}
            }
            else
            {
    			if (M11Debug.Development) M11Debug.log(this.theUsageId + ": problem translating from uLink. Null update value.");
            }
		}
	}
	
	/* (non-Javadoc)
	 * @see com.meldevo.m11.components.MicroLinkPowerSource.protocols.microlink.IMicroLinkDataObject#setValue(com.meldevo.lib.microlink.SlaveEngine, java.lang.Object)
	 */
	public int setValue(SlaveEngine aSlaveEngine, Object aValue)
	{
		// The base object accepts no writes: it ignores both arguments and returns -13.
		return -13;
	}
	
	protected boolean isFqunSupported(IMicrolinkUpdate anMicrolinkUpdate)
	{
		// Stays false, with nothing logged, when neither comms nor no-comm support is active.
		boolean result = false;

		// We need comms if we have microlines USAGEs
		if (this.theCommEstablishedMode || this.theNoCommSupportFlag)
		{
			if ( ("".equals(this.theUsageId))  // This is used for utility purposes, so it is supported, even if not in the microlines
					|| (anMicrolinkUpdate != null && anMicrolinkUpdate.getSnapshotValue(this.theUsageId) != null) ) //indicating it in the Microlink snapShot.
			{
				result = true;
			}
			else
			{
				if (M11Debug.Development) M11Debug.log(this.theUsageId + ": Usage not supported by this device");
			}
		}

		return result;
	}
	
}
