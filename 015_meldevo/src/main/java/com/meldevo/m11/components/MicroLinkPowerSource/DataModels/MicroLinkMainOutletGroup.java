/*
 * Models a MicroLink main outlet group by reusing the switched outlet group behaviour with index 0
 * and the MOG group type. It reports itself as the main outlet without load shedding. Usage names
 * are resolved against the unswitched outlet group collection.
 */
package com.meldevo.m11.components.MicroLinkPowerSource.DataModels;

import com.meldevo.datamodel.IMainOutletGroup;
import com.meldevo.datamodel.ISwitchedOutletGroup;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.components.MicroLinkPowerSource.Device.Interfaces.IMicroLinkSlave;

/**
 * Defines a MicroLink main outlet group
 */
public class MicroLinkMainOutletGroup extends MicroLinkSwitchedOutletGroup implements IMainOutletGroup
{
	/**
	 * collectionTemplate
	 */
	private static final String kMOGFQUNTemplate 
													= "%s.%s";
		
    public MicroLinkMainOutletGroup(IMicroLinkSlave aMicroLinkSlave, IPermanentStorage aPermanentStorageDevice, ComponentID aComponentId)
    {
    	// The group type is assigned after the superclass constructor returns, so MOG holds for
    	// every call made afterwards.
    	super(aMicroLinkSlave, aPermanentStorageDevice, aComponentId, 0);
		theOutletGroup = ISwitchedOutletGroup.OutletGroup.MOG;
    }
	
	/*
	 * @see com.meldevo.datamodel.IOutletGroup#getOutletGroupIndex()
	 */
	public synchronized int getOutletGroupIndex()
	{
		return theIndex;
	}

	public String getOutletLabel()
	{
		return super.getOutletLabel("MainOutletGroupLabel");
	}
	
	public boolean isLoadShedding_supported()
	{
		return false;
	}
	
	public synchronized boolean isMainOutlet()
	{
		return true;
	}

	/*
	 * @see com.meldevo.m11.components.MicroLinkPowerSource.DataModels.AbstractOutletGroup#discoverFQUNs()
	 */
	protected void discoverFQUNs()
	{
		try
		{
			// Only the first FQUN is used; on any failure, including an empty result, the
			// collection FQUN keeps its prior value.
			theCollectionFQUN = theMicroLinkSlave.getFQUN("//collection[@name='UnswitchedOutletGroup']/fqun")[0];
		} 
		catch(Exception e) 
		{
			// Leave the collection FQUN unset if the device does not report it
		}
	}

	protected String getFullFQUN(String anUsage)
	{
	    // Joins the collection and the usage with a dot, so collection C and usage 11 give C.11.
	    return String.format(kMOGFQUNTemplate, new Object[] { theCollectionFQUN, anUsage });
	}
}
