package com.meldevo.m11.components.MicroLinkPowerSource.protocols.microlink.dataobjects;

import com.meldevo.lib.microlink.interfaces.IMicrolinkUpdate;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.components.MicrolinkSlave.Interfaces.IMicroLinkUpdatablePublicDataCache;
import com.meldevo.components.MicrolinkSlave.Interfaces.IReasonStateValue;
import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IUsageDescriptor;
import com.meldevo.m11.components.MicroLinkPowerSource.ds;
import com.meldevo.components.MicrolinkSlave.protocols.ReasonStateValue;
import com.meldevo.components.MicrolinkSlave.protocols.microlink.IMicroLinkDataObject;
import com.meldevo.components.MicrolinkSlave.protocols.microlink.dataobjects.MicroLinkDataObject;
import com.meldevo.m11.debug.M11Debug;

import java.util.Map;

/**
 * CommunicationStateDO determines the CommunicationState value of the Device
 * Base Class - MicroLinkDataObject
 */
public class CommunicationStateDO
	extends MicroLinkDataObject
{
	
	/**
	 * Its string form serves both as the usage id passed to the base class and as the fixed key
	 * put into the data object map.
	 */
	private static final ObjectId kObjectId = ds.communication.CommunicationState.kOid;

	// Comm state values
	private static final Integer kEstablishedStateValue = new Integer(0);
	private static final Integer kUnknownStateValue		= new Integer(1);
	private static final Integer kNoDeviceStateValue	= new Integer(2);
	private static final Integer kLostStateValue		= new Integer(3);

	// Currently there are no reason values we pass up for CommState
	private static final Integer kUnknownReasonValue	= new Integer(0);
	
	// Currently the values never changed, so they can became static final values
	private static final IReasonStateValue kEstablishedReasonStateValue	= new ReasonStateValue(kEstablishedStateValue, kUnknownReasonValue);
	/**
	 * This is public because the cache uses it as its starting comm state.
	 */
	public static final IReasonStateValue kUnknownReasonStateValue		= new ReasonStateValue(kUnknownStateValue, kUnknownReasonValue);

	// True until comms have been established once; a lost state then reports "No Dev" instead of "Lost".
	private boolean theNoCommYetFlag = true;

	
	/**
	 * Constructor when communications is determined over uLink
	 * 
	 * @param aNoCommSupportFlag
	 * @param theUsageDescriptor
	 */
	public CommunicationStateDO(boolean aNoCommSupportFlag, IUsageDescriptor theUsageDescriptor)
	{
		super(kObjectId.toString(), aNoCommSupportFlag, theUsageDescriptor);

		if (M11Debug.Development) M11Debug.log("CommunicationStateDO - constructed");
	}
	
	/* (non-Javadoc)
	 * @see com.meldevo.m11.components.MicroLinkPowerSource.protocols.microlink.IMicroLinkDataObject#reset(java.util.Map, boolean, com.meldevo.lib.microlink.interfaces.IMicrolinkUpdate, com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IMicroLinkUpdatablePublicDataCache)
	 */
	public void reset(Map<String, IMicroLinkDataObject> anUsageDataObjectMap, boolean aCommEstablishedFlag, IMicrolinkUpdate aMicrolinkUpdate, IMicroLinkUpdatablePublicDataCache aMicroLinkUpdatablePublicDataCache) 
	{
		if (M11Debug.Development) M11Debug.log("CommunicationStateDO.reset() - called, theCommEstablishedMode = " + this.theCommEstablishedMode);

		// Each reset makes a later lost state report No Device again until comms are
		// re-established.
		this.theNoCommYetFlag = true;

		// The flag is set here instead of through super.reset, so this object is always put in the
		// map and never probes the snapshot for support.
		this.theCommEstablishedMode = aCommEstablishedFlag;

		// we always insert a never-changing fqun into the map
		anUsageDataObjectMap.put(kObjectId.toString(), this);
	}
	
	/* (non-Javadoc)
	 * @see com.meldevo.m11.components.MicroLinkPowerSource.protocols.microlink.IMicroLinkDataObject#update(com.meldevo.lib.microlink.interfaces.IMicrolinkUpdate, com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IMicroLinkUpdatablePublicDataCache)
	 */
	public void update(IMicrolinkUpdate aMicrolinkUpdate, IMicroLinkUpdatablePublicDataCache aMicroLinkUpdatablePublicDataCache) 
	{
		// The raw protocol codes handled here are 3 for established and 2 for lost; any other code
		// maps to Unknown.
		int theUpdateState = aMicrolinkUpdate.getCommState();

		// only track the comm state when comms are established or no-comm support is enabled
		if (this.theCommEstablishedMode || this.theNoCommSupportFlag)
		{
			// how we set the Comm State value depends on what mode we are in.
			switch (theUpdateState)
			{
				// The cached reason state value object is reused because this value never changes.
				case 3: // established
					aMicroLinkUpdatablePublicDataCache.setCommStateValue(kEstablishedReasonStateValue);
					// set this to false the first time we have comms.
					this.theNoCommYetFlag = false;
					break;
					
				case 2: // lost
					// Lost before the first established update reports No Device; after it, Lost.
					if (this.theNoCommYetFlag) 
					{
						// if we never had comms before, then we are in "No Dev" (until we have comms)
						aMicroLinkUpdatablePublicDataCache.setCommStateValue(new ReasonStateValue(kNoDeviceStateValue , kUnknownReasonValue));
					}
					else
					{
						// if we had comms before, and lost them, then we are definitely "Lost" at this point
						aMicroLinkUpdatablePublicDataCache.setCommStateValue(new ReasonStateValue(kLostStateValue, kUnknownReasonValue));
					}
					break;
	
				// When neither the mode nor no-comm support is on, nothing is written and the
				// cache keeps its last comm state.
				default:
					if (M11Debug.Development) M11Debug.log("IMicrolinkUpdate.kCommStateUnknown");
					aMicroLinkUpdatablePublicDataCache.setCommStateValue(kUnknownReasonStateValue);
					break;
			}
		}
	}
	
	// no setValue() code - no one can change this from the outside.
	
}
