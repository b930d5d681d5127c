package com.meldevo.m11.components.MicroLinkPowerSource.DataModels;

import com.meldevo.m11.components.MicroLinkPowerSource.Device.Interfaces.IMicroLinkSlave;
import com.meldevo.m11.components.MicroLinkPowerSource.Device.UsageObjects.MicroLinkEnumerationUsageData;
import com.meldevo.components.MicrolinkSlave.Exceptions.CommunicationException;
import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IBinaryPointIntegerDescriptor;
import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IEnumerationDescriptor;
import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IUsageData;
import com.meldevo.datamodel.IMainOutletGroup;
import com.meldevo.datamodel.ISwitchedOutletGroup;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.debug.M11Debug;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Concrete class representing a Lynx MainOutletGroup
 * All abstract methods will need to be overridden
 */
public class LynxMainOutletGroup extends AbstractOutletGroup implements
		IMainOutletGroup, IMicroLinkOutletSupport {

    private static Logger logger = LogManager.getLogger(LynxMainOutletGroup.class);
	/* device specific FQUN fragments */
	private final static String kMOGFQUNTemplate = "%s.%s";  // Collection value plus usage value  = FQUN
	private String theUPSStatusFQUN;

	/**
	 * Defaults used until the constructor finds an Integer stored under "TurnOff", "StayOff" or
	 * "TurnOn"; a missing or non-Integer value keeps them.
	 */
	private int theTurnOffCountdownSetting = 30;
	private int theStayOffCountdownSetting = 8;
	private int theTurnOnCountdownSetting = 0;
	
    /**
     * Held only in memory: it starts at 0 on each construction and is never read back from
     * storage, unlike the settings.
     */
    private int theStayOffCountdown = 0;
    
	
	/**
	 * Constructor for this object will accept and pass the MicroLink Slave
	 * object along to the AbstractOutletGroup constructor.
	 * 
	 * @param pSlave
	 */
	public LynxMainOutletGroup(IMicroLinkSlave pSlave, IPermanentStorage pStorage, ComponentID pComponentID) {
		// Index 0 is passed to the base class, and getOutletGroupIndex returns it.
		super(pSlave, pStorage, pComponentID, 0);
		Object lValue = readData("TurnOff");
		if (lValue != null && lValue instanceof Integer) {
			theTurnOffCountdownSetting = (Integer)lValue;
		}
		lValue = readData("StayOff");
		if (lValue != null && lValue instanceof Integer) {
			theStayOffCountdownSetting = (Integer)lValue;
		}
		lValue = readData("TurnOn");
		if (lValue != null && lValue instanceof Integer) {
			theTurnOnCountdownSetting = (Integer)lValue;
		}
		// Bounds are read from the device after the stored settings are loaded; updateMinMaxValues
		// calls getFullFQUN, which needs the FQUNs the base class discovers.
		initOutletGroup();
		updateMinMaxValues();
	}

	public void initOutletGroup() {
		theOutletGroup = ISwitchedOutletGroup.OutletGroup.MOG;
	}

	public synchronized int getOutletGroupIndex() {
		return theIndex;
	}

	public String getOutletLabel() {
		return super.getOutletLabel("MainOutletGroupLabel");
	}

	public synchronized String getOutletName() {
		/* Outlet group names are not supported */
		return "";
	}


	public synchronized int getOutletStatus() {
        // The status comes from the UPS-wide status usage, not from the outlet collection; a
        // suffix containing a dot makes getFullFQUN return that FQUN.
        IUsageData statusData = getData(theUPSStatusFQUN);
        assert(statusData != null);
        theOutletStatus = translateUPSStatusToOutletStatus( statusData.toInteger() );
		return theOutletStatus;
	}


	public synchronized int getStayOffCountdownSetting() {
		return theStayOffCountdownSetting;
	}


	public synchronized int getTurnOffCountdownSetting() {
		return theTurnOffCountdownSetting;
	}

	/**
	 * The device counter is read on each call; the stored TurnOn setting is not used here.
	 */
	public synchronized int getTurnOnCountdown() {
		// LMOGTimeToActive             | r--p  | 2F | 0
		IUsageData data = getData("2F");
		assert(data != null);
		return data.toInteger();
	}    


	public synchronized int getTurnOnCountdownSetting() {
		return theTurnOnCountdownSetting;
	}
    


	public boolean isLoadShedding_supported() {
		return false;
	}
	

	public boolean isOutletNameSupported() {
		return false;
	}


	public synchronized boolean isMainOutlet() {
		return true;
	}

	
	public synchronized boolean ispcbeOutlet() {
		return true;
	}

	
	public synchronized void setOutletName(String pOutletName) {
	}
    
    
	public synchronized void setPCBEOutlet(boolean pPCBEOutlet) {
	}
    
    
	/**
	 * Set the stay off countdown and persist it.
	 */
	public synchronized void setStayOffCountdown(int pStayOffCountdown) {
		/*
		 * Only persist the new Stay Off value if it differs from the
		 * existing value.
		 */
		if (logger.isDebugEnabled()) {
            logger.debug(String.format("setStayOffCountdown writing %d to %s in m11.cfg", pStayOffCountdown, "StayOffCountdown"));
    	}
		// Writes only when the value changes, so repeating the same value does not write storage;
		// the debug line above is logged either way.
		if (pStayOffCountdown != theStayOffCountdown) {
			theStayOffCountdown = pStayOffCountdown;
            writeData("StayOffCountdown", pStayOffCountdown);
		}
	}

    /**
     * Set the stay off countdown setting and persist it.
     * 
     * @param pStayOffCountdownSetting the stay off value.
     */
	public synchronized void setStayOffCountdownSetting(int pStayOffCountdownSetting) {
		/*
		 * Only persist the new Stay Off value if it differs from the
		 * existing value.
		 */
		if (logger.isDebugEnabled()) {
            logger.debug(String.format("setStayOffCountdownSetting writing %d to %s in m11.cfg", pStayOffCountdownSetting, "StayOff"));
    	}
		if (pStayOffCountdownSetting != theStayOffCountdownSetting) {
			theStayOffCountdownSetting = pStayOffCountdownSetting;
            writeData("StayOff", pStayOffCountdownSetting);
		}
	}
    
    /**
     * Set the turn off countdown setting value
     * 
     * @param pTurnOffCountdownSetting the turn off value setting.
     */
	public synchronized void setTurnOffCountdownSetting(int pTurnOffCountdownSetting) {
		/*
		 * Only persist the new Turn Off value if it differs from the
		 * existing value.
		 */
		if (pTurnOffCountdownSetting != theTurnOffCountdownSetting) {
			theTurnOffCountdownSetting = pTurnOffCountdownSetting;
            writeData("TurnOff", pTurnOffCountdownSetting);
		}
	}
    

    /**
     * Set the turn on countdown setting value.
     * 
     * @param pTurnOnCountdownSetting the turn on value setting.
     */
	public synchronized void setTurnOnCountdownSetting(int pTurnOnCountdownSetting) {
		/*
		 * Only persist the new Turn On value if it differs from the
		 * existing value.
		 */
		if (pTurnOnCountdownSetting != theTurnOnCountdownSetting) {
			theTurnOnCountdownSetting = pTurnOnCountdownSetting;
            writeData("TurnOn", pTurnOnCountdownSetting);
		}
	}
    

    /**
     * Write the turn on countdown to the device.
     * 
     * @param pTurnOnCountdown the turn on down counter.
     */
	public synchronized void setTurnOnCountdown(int pTurnOnCountdown) {
		setData("2F", pTurnOnCountdown);
	}


	@Override
	protected void discoverFQUNs() {
		try {
			// Only the first match of each query is used. If a query throws, the error is logged
			// and the FQUN keeps its earlier value, so later lookups build names from it.
			theCollectionFQUN = theMicroLinkSlave.getFQUN("/root/namespace[@name='Power1']/collection[@name='UPSSystem']/collection[@name='OutputSystem']/fqun")[0]; 
			theUPSStatusFQUN  = theMicroLinkSlave.getFQUN("/root/namespace[@name='Power1']/collection[@name='UPSSystem']/usage[@name='UPSStatus_BF']/fqun")[0]; 
		} catch (Exception e) {
			M11Debug.log("There was an error while querying the device for FQUNs: " + e);
		}
	}
    
    
    @Override
    protected String getFullFQUN(String aFQUNSuffix) {
        String lFullFQUN = "";
        // Any suffix with a dot maps to the UPS status FQUN whatever the rest of the suffix says;
        // others are prefixed with the collection FQUN.
        if (aFQUNSuffix.contains(".")) {
            lFullFQUN = theUPSStatusFQUN;
        }
        else {
            lFullFQUN = (String.format(kMOGFQUNTemplate, theCollectionFQUN, aFQUNSuffix));
        }
        return lFullFQUN;
    }
    
    
    protected void updateMinMaxValues() {
    	try {
			// Fixed floors for turn-off and stay-off; device descriptors only supply the other
			// bounds.
			theMinTurnOffCountdownSetting = 30;
			theMinStayOffCountdownSetting = 8;
			theMaxStayOffCountdownSetting = 300;
            
			// Max Turn Off Countdown Setting
	        String lFullFQUN = getFullFQUN("2D");
		    // A null descriptor leaves that bound as it was. A CommunicationException skips every
		    // later bound, including theMaxNameLength.
		    IEnumerationDescriptor desc = (IEnumerationDescriptor) theMicroLinkSlave.getUsageDescriptor(lFullFQUN);
		    if (desc != null) {
		    	// The setting and the live countdown share the same upper bound, the end index of
		    	// the enumeration range.
		    	theMaxTurnOffCountdownSetting = desc.getEnumRange().getEndIndex();
		    	theMaxTurnOffCountdown = desc.getEnumRange().getEndIndex();
		    }
            
			// Min/Max Stay Off Countdown
	        lFullFQUN = getFullFQUN("2E");
		    desc = (IEnumerationDescriptor) theMicroLinkSlave.getUsageDescriptor(lFullFQUN);
		    if (desc != null) {
		    	theMinStayOffCountdown = desc.getEnumRange().getStartIndex();
		    	theMaxStayOffCountdown = desc.getEnumRange().getEndIndex();
		    }
            
			// Max Turn On Countdown Setting
	        lFullFQUN = getFullFQUN("AD");
		    desc = (IEnumerationDescriptor) theMicroLinkSlave.getUsageDescriptor(lFullFQUN);
		    if (desc != null) {
		    	theMaxTurnOnCountdownSetting = desc.getEnumRange().getEndIndex();
		    	theMinTurnOnCountdown = desc.getEnumRange().getStartIndex();
		    	theMaxTurnOnCountdown = desc.getEnumRange().getEndIndex();
		    }

	        lFullFQUN = getFullFQUN("30");
	        // The minimum-return runtime bounds come from a binary-point descriptor; its min and
	        // max are cast to int, so any fraction is dropped.
	        IBinaryPointIntegerDescriptor desc1 = (IBinaryPointIntegerDescriptor) theMicroLinkSlave
					.getUsageDescriptor(lFullFQUN);
	        if(desc1 != null) {
	        	theMinMinimumReturnRuntimeSetting = (int) desc1.getMin();
	        	theMaxMinimumReturnRuntimeSetting = (int) desc1.getMax();
	        }
			// Outlet names are not supported
			theMaxNameLength = 0;
    	} catch (CommunicationException ce) {
    		M11Debug.log("Problem retrieving descriptor for min and max values: " + ce);
    	}
    }
    
	public IUsageData getStayOffDelay() {
		return getDelay("2E",theStayOffCountdownSetting);
	}
    
	public IUsageData getTurnOffDelay() {
		return getDelay("2D", theTurnOffCountdownSetting);
	}

	public IUsageData getTurnOnDelay() {
		return getDelay("AD",theTurnOnCountdownSetting);
	}

	/**
	 * Wraps the cached setting with the device's descriptor; returns null if the descriptor cannot
	 * be fetched.
	 */
	private IUsageData getDelay(String pFoundationFQUN, int pDelay) {
		MicroLinkEnumerationUsageData data = null;

		try {
			String lFQUN = getFullFQUN(pFoundationFQUN);
			data = new MicroLinkEnumerationUsageData(pDelay,
					(IEnumerationDescriptor) theMicroLinkSlave.getUsageDescriptor(lFQUN));
		} catch (CommunicationException ce) {
			/* descriptor unavailable; null is returned */
		}
		return data;
	}
	
	private int translateUPSStatusToOutletStatus(int pUPSStatus) {
        int lOutletStatus = 0;
        try {
            // Bits 2, 4 and 8 each mean the outlet is on; the first match wins and all give the
            // same value.
            if ( (pUPSStatus & 2) == 2 ) {
                lOutletStatus = ISwitchedOutletGroup.OutletStatusBF_bit.STATE_ON.getuLBitFieldValue();
            }
            else if ( (pUPSStatus & 4) == 4 ) {
                lOutletStatus = ISwitchedOutletGroup.OutletStatusBF_bit.STATE_ON.getuLBitFieldValue();
            }
            else if ( (pUPSStatus & 8) == 8 ) {
                lOutletStatus = ISwitchedOutletGroup.OutletStatusBF_bit.STATE_ON.getuLBitFieldValue();
            }
            /* Bit 512 maps to a pending off delay, except when the status is exactly 580 */
            if ( ((pUPSStatus & 512) == 512) && (pUPSStatus != 580) ) {
                lOutletStatus = lOutletStatus + ISwitchedOutletGroup.OutletStatusBF_bit.PENDING_OFF_DELAY.getuLBitFieldValue();
            }
            return lOutletStatus;
        } catch (RuntimeException e) {
            M11Debug.log("Error translating UPSStatus_BF to OutletStatus_BF");
            throw e;
        }
    }


	public boolean isTurnOffCountdownSettingDiscrete() {
		return false;
	}


	public List<Integer> getAllowedTurnOffCountdownSettings() {
		return null;
	}

	public void setAllowedTurnOffCountdownSettings(
			List<Integer> pAllowedTurnOffCountdownSettings) {
		
	}


	public void setAllowedTurnOnCountdownSettings(
			List<Integer> pAllowedTurnOnCountdownSettings) {
		
	}


	public List<Integer> getAllowedTurnOnCountdownSettings() {
		return null;
	}


	public void setAllowedMinimumReturnSettings(
			List<Integer> pAllowedMinimumReturnSettings) {

	}


	public List<Integer> getAllowedMinimumReturnSettings() {
		return null;
	}
}
