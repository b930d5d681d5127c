package com.meldevo.m11.components.MicroLinkPowerSource.DataModels;

import com.meldevo.m11.components.MicroLinkPowerSource.Device.Interfaces.IMicroLinkSlave;
import com.meldevo.components.MicrolinkSlave.Exceptions.CommunicationException;
import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IBinaryPointIntegerDescriptor;
import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IBitFieldDescriptor;
import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IEnumerationDescriptor;
import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IStringDescriptor;
import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IUsageData;
import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IUsageDescriptor;
import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.ISwitchedOutletGroup;
import com.meldevo.datamodel.IUPSCapabilities;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.debug.M11Debug;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Provides access to control and configuration for a group of switched outlets
 */
public class MicroLinkSwitchedOutletGroup extends AbstractOutletGroup implements ISwitchedOutletGroup, IMicroLinkOutletSupport {

	
	/** This is the format of the FQUN for usages within a Switch Outlet Group */
	static final private String kSOGFQUNTemplate = "%s[%d].%s";

	/** Usage names for switch outlet groups are like: '[prefix][1-based-index]' */
	static final private String kSOGPrefix = "SOG";

	/** the lowest value for the Load Shed Time On Battery Setting */
	private int theMinLoadShedTimeOnBattery = 0;
	
	/** the highest value for the Load Shed Time On Battery Setting */
	private int theMaxLoadShedTimeOnBattery = 65535;

	/** the lowest value for the Load Shed Run Time Remaining Setting */
	private int theMinLoadShedRunTimeRemaining = 0;
	
	/** the highest value for the Load Shed Run Time Remaining Setting */
	private int theMaxLoadShedRunTimeRemaining = 65535;

	/** the lowest integer for the Load Shed Threshold % Setting */
	private int theMinLoadShedThreshold_Pct = 0;
	
	/** the highest integer for the Load Shed Threshold % Setting */
	private int theMaxLoadShedThreshold_Pct = 100;

	/** the lowest integer for the Load Restart Threshold % Setting */
	private int theMinLoadRestartThreshold_Pct = 0;
	
	/** the highest integer for the Load Restart Threshold % Setting */
	private int theMaxLoadRestartThreshold_Pct = 100;
	
	private List<Integer> allowedTurnOffCountdownValues = null;
	
	private List<Integer> allowedTurnOnCountdownValues = null;
	
	private List<Integer> allowedMinimumReturnValues = null;
	
	/** Defines the static logger */
	private static final Logger theLogger = LogManager.getLogger(MicroLinkSwitchedOutletGroup.class);
	
	/**
	 * Constructor
	 */
	public MicroLinkSwitchedOutletGroup (IMicroLinkSlave microLinkSlave, IPermanentStorage thePermanentStorage, ComponentID theComponentId, int outletGroupIndex) {
		super(microLinkSlave, thePermanentStorage, theComponentId, outletGroupIndex);
		// The group enum must be resolved before updateMinMaxValues runs, because the debug output
		// of the bit-field helpers prints theOutletGroup.
		initOutletGroup();
		// Limits read from the device descriptors replace the field defaults, for example 0..65535
		// and 0..100. Wherever a descriptor is null, the default stays in place.
		updateMinMaxValues();
	}
	
	public void initOutletGroup() {
		try {
			// The enum constant name is built from the prefix and the 1-based index. For example,
			// theIndex 2 gives "SOG3". If no constant has that name, the failure is logged and
			// theOutletGroup stays unset instead of aborting construction.
			theOutletGroup = ISwitchedOutletGroup.OutletGroup.valueOf(kSOGPrefix+getOutletGroupIndex());
		} catch (Exception e) {
			M11Debug.log(M11Debug.kSeverityCritical, "Could not initialise 'theOutletGroup' with: "+kSOGPrefix+getOutletGroupIndex());
		}
	}

	/**
	 * Gets the outlet group index as a 1-based index
	 * @return the outlet group index
	 */
	public synchronized int getOutletGroupIndex() {
		// theIndex is 0-based internally. Labels, enum names and the PCBE outlet list all use this
		// 1-based value.
		return theIndex + 1;
	}
	
	/**
	 * Gets the PBRC Turn Off Countdown Time
	 * @return the PBRC Turn Off Countdown Time
	 */
	public synchronized int getTurnOffCountdownSetting() {
		IUsageData turnOffCountdown = getData("B8");
		assert(turnOffCountdown != null);
		return turnOffCountdown.toInteger();
	}

	/**
	 * Sets the PBRC Turn Off Countdown Time
	 */
	public synchronized void setTurnOffCountdownSetting(int turnOffCountdownSetting) {
		theLogger.debug("turnOffCountdownSetting: "+turnOffCountdownSetting);
		setData("B8", turnOffCountdownSetting);
	}

	/**
	 * Gets the Stay Off Countdown Time
	 * @return the Stay Off Countdown Time
	 */
	public synchronized int getStayOffCountdownSetting() {
		IUsageData stayOffCountdown = getData("B7");
		assert(stayOffCountdown != null);
		return stayOffCountdown.toInteger();
	}

	/**
	 * Sets the Stay Off Countdown Time
	 */
	public synchronized void setStayOffCountdownSetting(int stayOffCountdownSetting) {
		theLogger.debug("stayOffCountdownSetting: "+stayOffCountdownSetting);
		setData("B7", stayOffCountdownSetting);
	}
	
	/**
	 * Does this switch outlet group power the output of the switch
	 * @return always false for a switched outlet group
	 */
	@Override
	public synchronized boolean isMainOutlet() {
		return false;
	}

	/**
	 * Is this outlet switch controlled by the PCBE shutdown
	 * @return true if PCBE power this outlet
	 */
	@Override
	public synchronized boolean ispcbeOutlet() {
		boolean returnCode = false;
		List<Integer> pcbeOutlets = getConfigFileArrayList("PCBEOutlets");
		// The config list holds 1-based group numbers, so it is compared against
		// getOutletGroupIndex() and not theIndex.
		if (pcbeOutlets.contains(getOutletGroupIndex())) {
			returnCode = true;
		}
		return returnCode;
	}
	
	/**
	 * Sets whether this outlet switch is controlled by the PCBE shutdown
	 * @param isPBRCOutlet true if PCBE powers this outlet
	 */
	@Override
	public synchronized void setPCBEOutlet(boolean isPBRCOutlet) {
		setOutletInConfigFile(isPBRCOutlet, "PCBEOutlets");
		// The turn-off minimum depends on PCBE membership. The limit must be recomputed
		// immediately after the membership changes, or it would keep reflecting the old
		// membership.
		updateTurnOffDelay();
	}

	/**
	 * Gets the Turn On Countdown Time
	 * @return the Turn On Countdown Time
	 */
	public synchronized int getTurnOnCountdownSetting() {
		IUsageData turnOnCountdown = getData("B9");
		assert(turnOnCountdown != null);
		return turnOnCountdown.toInteger();
	}

	/**
	 * Sets the Turn On Countdown Time
	 */
	public synchronized void setTurnOnCountdownSetting(int turnOnCountdownSetting) {
		theLogger.info("turnOnCountdownSetting: "+turnOnCountdownSetting);
		setData("B9", turnOnCountdownSetting);
	}
	
	/**
	 * Sets the Stay Off Countdown
	 */
	public synchronized void setStayOffCountdown(int stayOffCountdown) {
		theLogger.debug("stayOffCountdown: "+stayOffCountdown);
		setData("2E", stayOffCountdown);
	}

     /**
	 * Gets the status of this outlet
	 * @return the status of this outlet
	 */
	public synchronized int getOutletStatus() {
		IUsageData outletStatus = getData("B6");
		assert(outletStatus != null);
		return outletStatus.toInteger();
	}

	/**
	 * Gets the main outlet label
	 */
	@Override
	public String getOutletLabel() {
		return super.getOutletLabel("SwitchedOutletGroupLabel") + " " + getOutletGroupIndex();
	}

	/**
	 * Gets the outlet name
	 * @return the outlet name
	 */
	public synchronized String getOutletName() {
		// When names are not supported, the generated label, for example "<label> 2", stands in
		// for the device name.
		if (isOutletNameSupported) {
			IUsageData outletName = getData("82");
			assert(outletName != null);
			// The device string is trimmed, so any padding around the name is not returned.
			return outletName.toString().trim();
		} else {
			return getOutletLabel();
		}
	}

	/**
	 * Sets the outlet name
	 * @param outletName the outlet name
	 */
	public synchronized void setOutletName(String outletName) {
		setData("82", outletName);
	}

	/**
	 * Sets the Load Shed Config Setting Bit Field for the outlet group
	 * @param loadShedConfigSetting the Load Shed Config Setting Bit Field for the outlet group
	 */
	public synchronized void setLoadShedConfigSetting_BF(int loadShedConfigSetting) {
		setData("3:21", loadShedConfigSetting);
	}

	/**
	 * Gets whether User Turn Off Delay Field is supported for this outlet group
	 * @return true if supported, otherwise false
	 */
	@Override
	public synchronized boolean isUseOffDelay_supported() {
		// "Supported" reads the descriptor mask, while "enabled" further down reads the current
		// value. A bit can be present in the mask and still be cleared in the value.
		return isBitInMask("3:21", 0x00000001);
	}

	/**
	 * Gets whether the User Turn Off Delay Field for this outlet group is enabled
	 * @return true if enabled, false if disabled
	 */
	public synchronized boolean isLoadShed_UseOffDelay_enabled() {
		return isBitSet("3:21", 0x00000001);
	}
	
	/**
	 * Sets the User Turn Off Delay Field for this outlet group
	 * @param loadShedUseOffDelay_enabled true to enable, false to disable
	 */
	public synchronized void setLoadShed_UseOffDelay_enabled(boolean loadShedUseOffDelay_enabled) {
		changeBitfieldUsageBit("3:21", 0x00000001, loadShedUseOffDelay_enabled);
	}

	/**
	 * Gets whether Manual Restart Required for Load Shed Field is supported for this outlet group
	 * @return true if supported, otherwise false
	 */
	public synchronized boolean isManRestartRequired_supported() {
		return isBitInMask("3:21", 0x00000002);
	}

	 /**
	 * Gets whether the Manual Restart Required for Load Shed Field for this outlet group is enabled
	 * @return true if enabled, false if disabled
	 */
	@Override
	public synchronized boolean isLoadShed_ManRestartRequired_enabled() {
		return isBitSet("3:21", 0x00000002);
	}

	/**
	 * Sets whether the Manual Restart Required for Load Shed Field for this outlet group is enabled
	 * @param loadShedManual_RestartRequired_enabled true to enable, false to disable
	 */
	@Override
	public synchronized void setLoadShed_ManRestartRequired_enabled(boolean loadShedManual_RestartRequired_enabled) {
		changeBitfieldUsageBit("3:21", 0x00000002, loadShedManual_RestartRequired_enabled);
	}

	/**
	 * Reports whether the Time On Battery Field for this outlet group is supported
	 * @return True if Time On Battery Field is supported
	 */
	public synchronized boolean isTimeOnBattery_supported() {
		// A field counts as supported only if its bit is in the "3:21" mask and the matching value
		// usage can also be read. The non-short-circuit & means both checks always run.
		return isBitInMask("3:21", 0x00000008) & getData("3:1F") != null;
	}

	/**
	 * Reports whether the Time On Battery Field for this outlet group is enabled
	 * @return true if enabled
	 */
	@Override
	public synchronized boolean isTimeOnBattery_enabled() {
		return isBitSet("3:21", 0x00000008);
	}
	
	/**
	 * Enables the Time On Battery Field for this outlet group
	 * @param TimeOnBattery_enabled true to enable, false to disable
	 */
	@Override
	public synchronized void setTimeOnBattery_enabled(boolean TimeOnBattery_enabled) {
		changeBitfieldUsageBit("3:21", 0x00000008, TimeOnBattery_enabled);
	}

	
	/**
	 * Sets the Load Shed Time On Battery Setting
	 * If this outlet group is set to non-essential this setting provides the 
	 * time on battery operation before the outlet is permanently shut down.
	 * @param loadShedTimeOnBatterySetting the Load Shed Time On Battery Setting
	 */
	@Override
	public synchronized void setLoadShedTimeOnBatterySetting(int loadShedTimeOnBatterySetting) {
		setData("3:1F", loadShedTimeOnBatterySetting);
	}

	/**
	 * Gets the Load Shed Time On Battery Setting
	 * @return the Load Shed Time On Battery Setting
	 */
	@Override
	public synchronized int getLoadShedTimeOnBatterySetting() {
		IUsageData timeOnBattery = getData("3:1F");
		assert (timeOnBattery != null);
		return timeOnBattery.toInteger();
	}

	/**
	 * Gets the minimum value that can be used for Load Shed Time On Battery Setting
	 * @return the minimum value
	 */
	@Override
	public synchronized int getMinLoadShedTimeOnBattery() {
		return theMinLoadShedTimeOnBattery;
	}

	/**
	 * Gets the maximum value that can be used for Load Shed Time On Battery Setting
	 * @return the maximum value
	 */
	@Override
	public synchronized int getMaxLoadShedTimeOnBattery() {
		return theMaxLoadShedTimeOnBattery;
	}
	
	/**
	 * Reports whether the Run Time Remaining Field for this outlet group is supported
	 * @return true if supported
	 */
	public synchronized boolean isRunTimeRemaining_supported() {
		return isBitInMask("3:21", 0x00000010) & getData("3:20") != null;
	}

	/**
	 * Reports whether the Run Time Remaining Field for this outlet group is enabled
	 * @return true if enabled
	 */
	@Override
	public synchronized boolean isRunTimeRemaining_enabled() {
		return isBitSet("3:21", 0x00000010);
	}
	
	/**
	 * Enables whether the Run Time Remaining Field for this outlet group
	 * @param isRunTimeRemaining_enabled true to enable, false to disable
	 */
	@Override
	public synchronized void setRunTimeRemaining_enabled(boolean isRunTimeRemaining_enabled) {
		changeBitfieldUsageBit("3:21", 0x00000010, isRunTimeRemaining_enabled);
	}


	/**
	 * Sets the Load Shed Run Time Remaining Setting
	 * If this outlet group is set to non-essential this setting provides a minimum 
	 * run time remaining to be available before load shedding.
	 * @param loadShedRunTimeRemainingSetting the Load Shed Run Time Remaining Setting
	 */
	public synchronized void setLoadShedRunTimeRemainingSetting(int loadShedRunTimeRemainingSetting) {
		setData("3:20", loadShedRunTimeRemainingSetting);
	}
	
	/**
	 * Gets the Load Shed Run Time Remaining Setting
	 * @return the Load Shed Run Time Remaining Setting
	 */
	public synchronized int getLoadShedRunTimeRemainingSetting() {
		IUsageData runTimeRemaining = getData("3:20");
		assert (runTimeRemaining != null);
		return runTimeRemaining.toInteger();
	}
	
	/**
	 * Gets the minimum value that can be used for Load Shed Run Time Remaining Setting
	 * @return the minimum value
	 */
	public synchronized int getMinLoadShedRunTimeRemaining() {
		return theMinLoadShedRunTimeRemaining;
	}
	
	/**
	 * Gets the maximum value that can be used for Load Shed Run Time Remaining Setting
	 * @return the maximum value
	 */
	public synchronized int getMaxLoadShedRunTimeRemaining() {
		return theMaxLoadShedRunTimeRemaining;
	}
	
	/**
	 * Reports whether the Load Threshold % Field for this outlet group is supported
	 * @return true if supported
	 */
	public synchronized boolean isLoadThreshold_supported() {
		return isBitInMask("3:21", 0x00000020);
	}

	/**
	 * Reports whether the Load Threshold % Field for this outlet group is enabled
	 * @return threshold_enabled
	 */
	@Override
	public synchronized boolean isLoadThreshold_enabled() {
		return isBitSet("3:21", 0x00000020);
	}
	
	/**
	 * Enables the Load Threshold % Field for this outlet group
	 * @param threshold_enabled - true - enable / false - disable
	 */
	@Override
	public synchronized void setLoadThreshold_enabled(boolean threshold_enabled) {
		changeBitfieldUsageBit("3:21", 0x00000020, threshold_enabled);
	}

	/**
	 * Reports whether the Load Shed Threshold % Field for this outlet group is supported
	 * @return true if supported
	 */
	public synchronized boolean isLoadShedThreshold_Pct_supported() {
		return isBitInMask("3:21", 0x00000020) & getData("3:10") != null;
	}

	/**
	 * Sets the Load Shed Threshold % Setting
	 * @param loadShedThreshold_PctSetting the Load Shed Threshold % Setting
	 */
	public synchronized void setLoadShedThreshold_Pct(int loadShedThreshold_PctSetting) {
		setData("3:10", loadShedThreshold_PctSetting);
	}

	/**
	 * Gets the Load Shed Threshold % Setting
	 * @return the Load Shed Threshold % Setting
	 */
	public synchronized int getLoadShedThreshold_Pct() {
		IUsageData loadShedThreshold_Pct = getData("3:10");
		assert (loadShedThreshold_Pct != null);
		return loadShedThreshold_Pct.toInteger();
	}
	
	/**
	 * Gets the minimum value for Load Shed % Threshold Setting
	 * @return the minimum value
	 */
	public synchronized int getMinLoadShedThreshold_Pct() {
		return theMinLoadShedThreshold_Pct;
	}
	
	/**
	 * Gets the maximum value for Load Shed % Threshold Setting
	 * @return the maximum value
	 */
	public synchronized int getMaxLoadShedThreshold_Pct() {
		return theMaxLoadShedThreshold_Pct;
	}

	/**
	 * Reports whether the Load Restart Threshold % Field for this outlet group is supported
	 * @return true if supported
	 */
	public synchronized boolean isLoadRestartThreshold_supported() {
		return isBitInMask("3:21", 0x00000020);
	}
	
	/**
	 * Sets the Load Restart Threshold % Setting
	 * @param loadRestartThreshold_PctSetting the Load Restart Threshold % Setting
	 */
	public synchronized void setLoadRestartThreshold(int loadRestartThreshold_PctSetting) {
		setData("3:11", loadRestartThreshold_PctSetting);
	}

	/**
	 * Gets the Load Restart Threshold % Setting
	 * @return the Load Restart Threshold % Setting
	 */
	public synchronized int getLoadRestartThreshold() {
		IUsageData loadRestartThreshold_Pct = getData("3:11");
		assert (loadRestartThreshold_Pct != null);
		return loadRestartThreshold_Pct.toInteger();
	}

	/**
	 * Gets the minimum value for Load Restart % Threshold Setting
	 * @return the minimum value
	 */
	public synchronized int getMinLoadRestartThreshold_Pct() {
		return theMinLoadRestartThreshold_Pct;
	}
	
	/**
	 * Gets the maximum value for Load Restart % Threshold Setting
	 * @return the maximum value
	 */
	public synchronized int getMaxLoadRestartThreshold_Pct() {
		return theMaxLoadRestartThreshold_Pct;
	}
	
	/**
	 * Get the turn on delay for this outlet
	 */
	@Override
	public synchronized IUsageData getTurnOnDelay() {
		return getData("B9");
	}
	
	/**
	 * Get the turn off delay for this outlet
	 */
	@Override
	public synchronized IUsageData getTurnOffDelay() {
		return getData("B8");
	}
	
	/**
	 * Get the stay off delay for this outlet
	 */
	@Override
	public synchronized IUsageData getStayOffDelay() {
		return getData("B7");
	}
	
	/**
	 * Discovers and sets up the FQUNs for the switched outlet group
	 */
	@Override
	protected void discoverFQUNs() {
		try {
			// The XPath selector uses theIndex+1 because the collection position in the query is
			// 1-based. Only the first returned FQUN is kept, as the collection FQUN. If the query
			// fails, theCollectionFQUN keeps whatever value it had before, and every later
			// getFullFQUN call is built on that value.
			String[] returnFQUNS = theMicroLinkSlave.getFQUN("/root/namespace[@name='Power1']/collection[@name='UPSSystem']/collection[@name='SwitchedOutletGroup']["+(theIndex+1)+"]/fqun");
			theCollectionFQUN = returnFQUNS[0];
		}
		catch (Exception e) {
			M11Debug.log("There was an error while querying the device for FQUNs: "+e);
		}
	}
	
	/**
	 * Gets the full FQUN of the usage
	 * @param usageName the name of the usage
	 * @return the full FQUN of the given usage name
	 */
	@Override
	protected String getFullFQUN(String usageName) {
		// The index placed in the brackets is the raw 0-based theIndex, not the 1-based group
		// number. For example, with theIndex 0 and usage "B8" the result is "<collection>[0].B8".
		return String.format(kSOGFQUNTemplate, theCollectionFQUN, theIndex, usageName);
	}
	
	protected void updateMinMaxValues() {
	    try {
	    	String fullFQUN = "";
	    	IBinaryPointIntegerDescriptor binaryPointDescriptor;
	    	IEnumerationDescriptor enumDescriptor;

		 	// Get Min/Max Turn Off Delay
	    	//B8 PBRC Turn Off Countdown Time
	    	updateTurnOffDelay();
			
		 	// Get Min/Max Stay Off Countdown Setting
		 	//B7 Stay Off Countdown Time
	    	fullFQUN = getFullFQUN("B7");
			binaryPointDescriptor = (IBinaryPointIntegerDescriptor) theMicroLinkSlave.getUsageDescriptor(fullFQUN);
		    if (binaryPointDescriptor != null) {
		    	// The binary-point limits are narrowed to int by the cast, so any fractional part
		    	// of the descriptor's min and max is dropped.
		    	theMinStayOffCountdownSetting = (int) binaryPointDescriptor.getMin();
		    	theMaxStayOffCountdownSetting = (int) binaryPointDescriptor.getMax();
		    }
		    
		 	// Get Min/Max Turn On Countdown Setting
		 	//B9 Power On Countdown Time
	    	fullFQUN = getFullFQUN("B9");
	    	enumDescriptor = (IEnumerationDescriptor) theMicroLinkSlave.getUsageDescriptor(fullFQUN);
		    if (enumDescriptor != null) {
		    	// Enumerated usage: the range is given by its start and end indexes
		    	theMinTurnOnCountdownSetting = enumDescriptor.getEnumRange().getStartIndex();
		    	theMaxTurnOnCountdownSetting = enumDescriptor.getEnumRange().getEndIndex();
		    }
		    
		 	// Get Min/Max Minimum Return Runtime Setting
		 	//30 Minimum Return Runtime
	    	fullFQUN = getFullFQUN("30");
			binaryPointDescriptor = (IBinaryPointIntegerDescriptor) theMicroLinkSlave.getUsageDescriptor(fullFQUN);
		    if (binaryPointDescriptor != null) {
		    	theMinMinimumReturnRuntimeSetting = (int) binaryPointDescriptor.getMin();
		    	theMaxMinimumReturnRuntimeSetting = (int) binaryPointDescriptor.getMax();
		    }
		    
		 	// Get Max Turn Off Delay Setting
		 	//2D User Turn Off Delay
	    	fullFQUN = getFullFQUN("2D");
	    	enumDescriptor = (IEnumerationDescriptor) theMicroLinkSlave.getUsageDescriptor(fullFQUN);
		    if (enumDescriptor != null) {
		    	// Only the maximum is taken from this descriptor. The matching minimum is left
		    	// untouched.
		    	theMaxTurnOffCountdown = enumDescriptor.getEnumRange().getEndIndex();
		   }
		    
		 	// Get Min/Max Stay Off Countdown Setting
		 	//2E User Stay Off Delay
	    	fullFQUN = getFullFQUN("2E");
	    	enumDescriptor = (IEnumerationDescriptor) theMicroLinkSlave.getUsageDescriptor(fullFQUN);
		    if (enumDescriptor != null) {
		    	// Enumerated usage: the range is given by its start and end indexes
		    	theMinStayOffCountdown = enumDescriptor.getEnumRange().getStartIndex();
		    	
		    	theMaxStayOffCountdown = enumDescriptor.getEnumRange().getEndIndex();
		    }
		    
		 	// Get Min/Max Power On Countdown Setting
		 	//AD User Power On Delay
	    	fullFQUN = getFullFQUN("AD");
	    	enumDescriptor = (IEnumerationDescriptor) theMicroLinkSlave.getUsageDescriptor(fullFQUN);
		    if (enumDescriptor != null) {
		    	// Enumerated usage: the range is given by its start and end indexes
		    	theMinTurnOnCountdown = enumDescriptor.getEnumRange().getStartIndex();
		    	theMaxTurnOnCountdown = enumDescriptor.getEnumRange().getEndIndex();
		    }
		    
		 	// Get Min/Max Load Shed Time On Battery Setting
		 	//3:1F Load Shed Time On Battery
	    	fullFQUN = getFullFQUN("3:1F");
			binaryPointDescriptor = (IBinaryPointIntegerDescriptor) theMicroLinkSlave.getUsageDescriptor(fullFQUN);
		    if (binaryPointDescriptor != null) {
		    	theMinLoadShedTimeOnBattery = (int) binaryPointDescriptor.getMin();
		    	theMaxLoadShedTimeOnBattery = (int) binaryPointDescriptor.getMax();
		    }
		    
		 	// Get Min/Max Shed Run Time Remaining Setting
		 	//3:20 Load Shed Run Time Remaining
	    	fullFQUN = getFullFQUN("3:20");
			binaryPointDescriptor = (IBinaryPointIntegerDescriptor) theMicroLinkSlave.getUsageDescriptor(fullFQUN);
		    if (binaryPointDescriptor != null) {
		    	theMinLoadShedRunTimeRemaining = (int) binaryPointDescriptor.getMin();
		    	theMaxLoadShedRunTimeRemaining = (int) binaryPointDescriptor.getMax();
		    }
		    
		 	// Get Min/Max Load Shed Threshold_Pct Setting
		 	//3:10 Load Shed Threshold %
	    	fullFQUN = getFullFQUN("3:10");
			binaryPointDescriptor = (IBinaryPointIntegerDescriptor) theMicroLinkSlave.getUsageDescriptor(fullFQUN);
		    if (binaryPointDescriptor != null) {
		    	theMinLoadShedThreshold_Pct = (int) binaryPointDescriptor.getMin();
		    	theMaxLoadShedThreshold_Pct = (int) binaryPointDescriptor.getMax();
		    }
		    
		 	// Get Min/Max Load Restart Threshold_Pct Setting
		 	//3:11 Load Restart Threshold %
	    	fullFQUN = getFullFQUN("3:11");
			binaryPointDescriptor = (IBinaryPointIntegerDescriptor) theMicroLinkSlave.getUsageDescriptor(fullFQUN);
		    if (binaryPointDescriptor != null) {
		    	theMinLoadRestartThreshold_Pct = (int) binaryPointDescriptor.getMin();
		    	theMaxLoadRestartThreshold_Pct = (int) binaryPointDescriptor.getMax();
		    }
		    
		 	// Get Max length for User Name
		 	//82 User Name
	    	fullFQUN = getFullFQUN("82");
			IStringDescriptor descriptor = (IStringDescriptor) theMicroLinkSlave.getUsageDescriptor(fullFQUN);
		    if (descriptor != null) {
		    	// The size from the string descriptor caps the name length accepted for this
		    	// group.
		    	theMaxNameLength = descriptor.getSize();
			}
	    } catch (CommunicationException e) {
		    	M11Debug.log("Problem retrieving descriptor for min and max values: "+e);
	    }
	}

	private void updateTurnOffDelay() {
	    try {
		    // The UPS capabilities model must already be registered. Any exception here, including
		    // a failed cast, is caught and only logged.
		    IUPSCapabilities ups = DataModelRegistry.getDataModel(IUPSCapabilities.class);
		    assert (null != ups);

		    String fullFQUN = getFullFQUN("B8");
	    	IEnumerationDescriptor enumDescriptor = (IEnumerationDescriptor) theMicroLinkSlave.getUsageDescriptor(fullFQUN);
		    // If the descriptor is null, both turn-off limits keep their previous values.
		    if (enumDescriptor != null) {
		    	// using B8 for outlet groups
		    	if (ispcbeOutlet()) {
			  		if (ups.isUPSLinkUPS()) {
			    		theMinTurnOffCountdownSetting = 90;
			    	} else {
			    		theMinTurnOffCountdownSetting = 30; 				
			    	}      	
		    	} else {
			    	theMinTurnOffCountdownSetting = enumDescriptor.getEnumRange().getStartIndex();
		    	}
		    	theMaxTurnOffCountdownSetting = enumDescriptor.getEnumRange().getEndIndex();
		    }
	    } catch (Exception e) {
		    	M11Debug.log("Problem retrieving min and max values: "+e);
	    } 
	}
	
	/**
	 * Returns whether a bit is set
	 * @return true if set. false otherwise.
	 */
	private boolean isBitSet(String usageName, int theBit) {
		IUsageData usageData = getData(usageName);
		// A usage the device does not expose reads as false instead of throwing.
		if (null == usageData) {
    			M11Debug.log(String.format("isBitSet(%s,%d) - Usage not supported, returning false", usageName, theBit));
    			return false;
		}
		int theBFValue = usageData.toInteger();
		// Every bit in theBit must be set. With a multi-bit argument, a partial match returns
		// false.
		return ((theBFValue & theBit) == theBit) ? true : false;
	}

	/**
	 * Returns whether a given bit is within the mask of an IBitFieldDescriptor
	 * @return true if set. false otherwise.
	 */
	private boolean isBitInMask(String usageName, int theBit) {
		boolean bitInMask = false;
	   	 IUsageDescriptor descriptor = null;
    	String fullFQUN = getFullFQUN(usageName);
		try {
			descriptor = theMicroLinkSlave.getUsageDescriptor(fullFQUN);
			// A descriptor that is missing, or is not a bit field, is treated the same as an
			// absent bit.
			if (descriptor instanceof IBitFieldDescriptor) {
					// Every bit of theBit must lie within the mask for the result to be true.
					bitInMask = (((IBitFieldDescriptor) descriptor).getMask() & theBit) == theBit;
			} else {
				if (M11Debug.Development)M11Debug.log(String.format("isBitInMask(%s,%d) - Usage not supported, returning false",usageName, theBit));
			}
		} catch (CommunicationException e) {
			M11Debug.log(String.format("isBitInMask(%s,%d) - Usage not supported, returning false",usageName, theBit));
		}
		return bitInMask;
	}

	/**
	 * Sets or clears a bit of a bit field usage, writing only if the value changes
	 */
	private void changeBitfieldUsageBit(String usageName, int theBit, boolean enabled) {
    		IUsageData usageData = getData(usageName);
    		// If the usage cannot be read, the request is dropped silently. No write is attempted.
    		if (null == usageData) {
    			if (M11Debug.Development)M11Debug.log(String.format("changeBitfieldUsageBit(%s) - Outlet: %s, getData(%s) returned null", usageName, theOutletGroup, usageName));
    			return;
    		}
    		int theOldValue = usageData.toInteger();
    		// Only the requested bits change, and all other bits keep their device value. For
    		// example, old 0x11 with bit 0x02 enabled gives 0x13, and the same old value with bit
    		// 0x10 disabled gives 0x01.
    		int theNewValue = ((enabled)?(theOldValue | theBit):(theOldValue & ~theBit));
    		// Writing is skipped when nothing changes, so repeating the same setting does not
    		// touch the device.
    		if (theOldValue != theNewValue) {
    			if (M11Debug.Development)M11Debug.log(String.format("changeBitfieldUsageBit(%s, %d, %b) - Outlet: %s, writing %d (old value was %d)", usageName, theBit, enabled, theOutletGroup, theNewValue, theOldValue));
    			setData(usageName, theNewValue);
    		} else {
    			if (M11Debug.Development)M11Debug.log(String.format("changeBitfieldUsageBit(%s, %d, %b) - Outlet: %s, value(%d) has not changed", usageName, theBit, enabled, theOutletGroup, theOldValue));
    		}
    }

	
	public void setAllowedTurnOffCountdownSettings (List<Integer> values) {
		// The caller's list is stored as given, not copied. It stays null until it is set.
		allowedTurnOffCountdownValues = values;
	}
	
	public List<Integer> getAllowedTurnOffCountdownSettings() {
		return allowedTurnOffCountdownValues;
	}

	public void setAllowedTurnOnCountdownSettings (List<Integer> values) {
		allowedTurnOnCountdownValues = values;
	}
	
	public List<Integer> getAllowedTurnOnCountdownSettings() {
		return allowedTurnOnCountdownValues;
	}
	
	public void setAllowedMinimumReturnSettings (List<Integer> values) {
		allowedMinimumReturnValues = values;
	}
	
	public List<Integer> getAllowedMinimumReturnSettings() {
		return allowedMinimumReturnValues;
	}
	
	@Override
	public boolean isTurnOffCountdownSettingDiscrete() {
		boolean returnValue = false;
	    IUPSCapabilities ups = DataModelRegistry.getDataModel(IUPSCapabilities.class);
	    assert (null != ups);

	    // The setting counts as discrete only for these two UPS types. All others report a
	    // continuous range.
	    if (ups.isUPSLinkUPSSerialOnly() || ups.isBackUPS()) {
	    	returnValue = true;
	    }
		return returnValue;
	}

}
