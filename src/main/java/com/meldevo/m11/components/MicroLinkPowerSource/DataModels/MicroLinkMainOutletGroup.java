/*
 * Models the UPS main outlet group as a switched outlet group fixed to the MOG group, which
 * reports itself as a main outlet and returns false for load-shedding support. Its usage names are
 * built under the UnswitchedOutletGroup collection: discoverFQUNs looks up that collection's FQUN,
 * and getFullFQUN appends each stem to it.
 */
package com.meldevo.m11.components.MicroLinkPowerSource.DataModels;

import com.meldevo.m11.components.MicroLinkPowerSource.Device.Interfaces.IMicroLinkSlave;
import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IMainOutletGroup;
import com.meldevo.datamodel.ISwitchedOutletGroup;
import com.meldevo.datamodel.IUPSCapabilities;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.storage.IPermanentStorage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MicroLinkMainOutletGroup extends MicroLinkSwitchedOutletGroup implements IMainOutletGroup {
	private static final Logger theLogger = LogManager.getLogger(MicroLinkMainOutletGroup.class);

	private static final String kMOGFQUNTemplate = "%s.%s";

	public MicroLinkMainOutletGroup(IMicroLinkSlave theMicroLinkSlave, IPermanentStorage pStorage, ComponentID theComponentId) {
		super(theMicroLinkSlave, pStorage, theComponentId, 0);

		// initOutletGroup sets the same value, so either path leaves the group as MOG.
		theOutletGroup = ISwitchedOutletGroup.OutletGroup.MOG;

		// UPSLink and BackUPS on M11 have no Outlet Configurations, so it's possible to run the code assuming these defaults
		// The UI does not support these attributes for BackUPS or UPSLink, so assume just average defaults will be set.
	    IUPSCapabilities upsCapabilities = DataModelRegistry.getDataModel(IUPSCapabilities.class);
	    // If the capabilities model is not registered, the inherited defaults stay and only a
	    // warning is logged.
	    if (upsCapabilities != null)
	    {
	    	if ( upsCapabilities.isUPSLinkUPS() || 
				 upsCapabilities.isBackUPS() )
			{
	    		theMaxMinimumReturnRuntimeSetting = 100;
				isOutletNameSupported = false;
			}
	    }
	    else
	    {
	    	theLogger.warn("Cannot retrieve the UPS Capabilities data model");
	    }
	}

    @Override
    public void initOutletGroup()
    {
        theOutletGroup = ISwitchedOutletGroup.OutletGroup.MOG;
    }

    @Override
    public synchronized int getOutletGroupIndex()
    {
        return theIndex;
    }

	@Override
    public String getOutletLabel() {
        return super.getOutletLabel("MainOutletGroupLabel");
    }

    @Override
    public boolean isLoadShedding_supported() {
    	return false;
    }

    //Always return TRUE
    @Override
    public synchronized boolean isMainOutlet() {
        return true;
    }

    @Override
    protected void discoverFQUNs() {
    	// Only the first FQUN returned is used; if the lookup throws, theCollectionFQUN keeps its
    	// previous value.
    	try{
        //given the UPSCollection the UnswitchedOutletGroup collection
    		theCollectionFQUN = theMicroLinkSlave.getFQUN("/root/namespace[@name='Power1']/collection[@name='UPSSystem']/collection[@name='UnswitchedOutletGroup']/fqun")[0];
    	} catch (Exception e) {}
    }

    @Override
    protected String getFullFQUN(final String stem) {
        // For example, a collection FQUN "A" and stem "B" give "A.B".
        return  String.format(kMOGFQUNTemplate, theCollectionFQUN, stem);

    }



}
