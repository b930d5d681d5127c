package com.meldevo.m11.components.MicroLinkPowerSource.DataModels;

import java.util.ArrayList;

import com.meldevo.components.MicrolinkSlave.Device.Interfaces.IMicroLinkSlave;
import com.meldevo.components.MicrolinkSlave.Exceptions.CommunicationException;
import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IBinaryPointIntegerDescriptor;
import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IBitFieldDescriptor;
import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IEnumerationDescriptor;
import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IStringDescriptor;
import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IUsageData;
import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IUsageDescriptor;
import com.meldevo.datamodel.ISwitchedOutletGroup;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.debug.M11Debug;

import org.apache.log4j.Logger;

/**
 * One switched outlet group of a MicroLink device, addressed by a zero-based index; usage values
 * are read and written through FQUNs built from the group's collection FQUN, that index and a
 * usage name.
 */
public class MicroLinkSwitchedOutletGroup extends AbstractOutletGroup implements ISwitchedOutletGroup, IMicroLinkOutletSupport 
{
	// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
	//	CONSTANTS
	// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
	private static final String kSOGFQUNTemplate = "%s[%d].%s";
	private static final String kSOGPrefix = "SOG";
	
	
	// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
	// MEMBER DATA
	// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
	private int theMinLoadShedTimeOnBattery = 0;
	/**
	 * These defaults stay in force whenever the device gives no descriptor for the usage, or a
	 * communication error stops updateMinMaxValues before it reaches it.
	 */
	private int theMaxLoadShedTimeOnBattery = 65535;
	
	private int theMinLoadShedRunTimeRemaining = 0;
	private int theMaxLoadShedRunTimeRemaining = 65535;
	
	private int theMinLoadShedThreshold_Pct = 0;
	private int theMaxLoadShedThreshold_Pct = 100;
	
	private int theMinLoadRestartThreshold_Pct = 0;
	private int theMaxLoadRestartThreshold_Pct = 100;
	
	private static final Logger theLogger	    = Logger.getLogger(MicroLinkSwitchedOutletGroup.class);
	
	// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
	// CLASS METHODS
	// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
	
	public MicroLinkSwitchedOutletGroup(IMicroLinkSlave microLink,IPermanentStorage storage, ComponentID componentID, int index) 
	{
		// Both steps below must run after the super constructor, since they use theIndex and
		// theMicroLinkSlave set there; updateMinMaxValues also needs theCollectionFQUN to build
		// its names.
		super(microLink,storage, componentID, index);
		
		// Initialise the OutletGroup
		initOutletGroup();
		
		// Calculate min and max values from the descriptors
		updateMinMaxValues();
	}	
	
	/**
	 * Maps the one-based group index to the OutletGroup constant of the same name, e.g. index 0
	 * gives "SOG1"; with no such constant theOutletGroup keeps its earlier value and only a
	 * critical log is written.
	 */
	public void initOutletGroup()
	{
		try
		{
			theOutletGroup = OutletGroup.valueOf(kSOGPrefix + getOutletGroupIndex());
		}
		catch(Exception e)
		{
			M11Debug.log(
					M11Debug.kSeverityCritical,
					"Could not initialise 'theOutletGroup' with: " + kSOGPrefix + getOutletGroupIndex());
		}
	}
	/**
	 * On any failure theCollectionFQUN is left unchanged and later FQUNs are built from that
	 * value.
	 */
	protected void discoverFQUNs()
	{
		try
		{
			// Query the collection FQUN of this switched outlet group (the XPath index is 1-based)
			theCollectionFQUN =
				theMicroLinkSlave.getFQUN(String.format("//collection[@name='SwitchedOutletGroup'][%d]/fqun", theIndex+1))[0];
		}
		catch(Exception e)
		{
			M11Debug.log("There was an error while querying the device for FQUNs: " + e);
		}
	}
	
	protected String getFullFQUN(String anUsageName)
	{
		// theIndex is used as is, so the FQUN is zero-based while the XPath lookup in
		// discoverFQUNs adds one.
		return String.format(kSOGFQUNTemplate, theCollectionFQUN, theIndex, anUsageName);
	}

	
	/**
	 * Reads the ranges from the device descriptors in a fixed order; a CommunicationException ends
	 * the whole pass, so every range after the failing one keeps its previous or default value.
	 */
	protected void updateMinMaxValues()
	{
		// - - - - - - - - -
		// 	Retrieve the usage descriptors for each attribute, to ascertain the min,max and enum values
		// - - - - - - - - -
		IBinaryPointIntegerDescriptor pointIntDescriptor;
		IEnumerationDescriptor enumDescriptor;
		IStringDescriptor sodStringDescriptor;
		
		try
		{
			String lFQUName = "";			// Fully Qualified Unique Name
			
			// - - - - - - - - - - - - - - - - - - - - -
			//	Stay off countdown setting
			// - - - - - - - - - - - - - - - - - - - - -

			updateTurnOffDelay();
			
			// Build up the FQUN
			lFQUName = getFullFQUN("B7");
			// Each cast assumes the device reports the expected descriptor type for that usage;
			// another type throws ClassCastException, which is not caught here.
			pointIntDescriptor = (IBinaryPointIntegerDescriptor)theMicroLinkSlave.getUsageDescriptor(lFQUName);
			
			if (pointIntDescriptor != null)
			{
				theMinStayOffCountdownSetting = (int)pointIntDescriptor.getMin();
				theMaxStayOffCountdownSetting = (int)pointIntDescriptor.getMax();
			}
			
			// - - - - - - - - - - - - - - - - - - - - -
			//	Turn on countdown setting
			// - - - - - - - - - - - - - - - - - - - - -
			
			lFQUName = getFullFQUN("B9");
			enumDescriptor = (IEnumerationDescriptor)theMicroLinkSlave.getUsageDescriptor(lFQUName);
					
			if (enumDescriptor != null)
			{
				theMinTurnOnCountdownSetting = enumDescriptor.getEnumRange().getStartIndex();
				theMaxTurnOnCountdownSetting = enumDescriptor.getEnumRange().getEndIndex();
			}
			
			
			// - - - - - - - - - - - - - - - - - - - - -
			//	Minimum Return Runtime Setting (MRR)
			// - - - - - - - - - - - - - - - - - - - - -
			
			// Build up the FQUN
			lFQUName = getFullFQUN("30");
			pointIntDescriptor = (IBinaryPointIntegerDescriptor)theMicroLinkSlave.getUsageDescriptor(lFQUName);
			
			if (pointIntDescriptor != null)
			{
				theMinMinimumReturnRuntimeSetting = (int)pointIntDescriptor.getMin();
				theMaxMinimumReturnRuntimeSetting = (int)pointIntDescriptor.getMax();
			}
			
			// Turn off countdown: only the max is taken, from the enum range of 2D
			lFQUName = getFullFQUN("2D");
			enumDescriptor = (IEnumerationDescriptor)theMicroLinkSlave.getUsageDescriptor(lFQUName);
			
			if (enumDescriptor != null)
			{
				theMaxTurnOffCountdown = enumDescriptor.getEnumRange().getEndIndex();
			}
			
			
			
			// - - - - - - - - - - - - - - - - - - - - -
			//	Stay off enumeration from MicroLink
			// - - - - - - - - - - - - - - - - - - - - -	
			
			// Build up the FQUN
			lFQUName = getFullFQUN("2E");
			enumDescriptor = (IEnumerationDescriptor)theMicroLinkSlave.getUsageDescriptor(lFQUName);
			
			if (enumDescriptor != null)
			{
				theMinStayOffCountdown = enumDescriptor.getEnumRange().getStartIndex();
				theMaxStayOffCountdown = enumDescriptor.getEnumRange().getEndIndex();
			}
			
			// - - - - - - - - - - - - - - - - - - - - -
			//	Turn on enumeration from MicroLink
			// - - - - - - - - - - - - - - - - - - - - -	
			
			lFQUName = getFullFQUN("AD");
			enumDescriptor = (IEnumerationDescriptor)theMicroLinkSlave.getUsageDescriptor(lFQUName);
			
			if (enumDescriptor != null)
			{
				theMinTurnOnCountdown = enumDescriptor.getEnumRange().getStartIndex();
				theMaxTurnOnCountdown = enumDescriptor.getEnumRange().getEndIndex();
			}
			
			// - - - - - - - - - - - - - - - - - - - - - - - - - 
			// 	Load Shed Time On Battery
			// - - - - - - - - - - - - - - - - - - - - - - - - -
			lFQUName = getFullFQUN("3:1F");
			pointIntDescriptor = (IBinaryPointIntegerDescriptor)theMicroLinkSlave.getUsageDescriptor(lFQUName);
			
			if (pointIntDescriptor != null)
			{
				theMinLoadShedTimeOnBattery = (int)pointIntDescriptor.getMin();
				theMaxLoadShedTimeOnBattery = (int)pointIntDescriptor.getMax();
			}

			// - - - - - - - - - - - - - - - - - - - - - - - - - 
			// 	Load Shed RunTime Remaining
			// - - - - - - - - - - - - - - - - - - - - - - - - -
			lFQUName = getFullFQUN("3:20");
			pointIntDescriptor = (IBinaryPointIntegerDescriptor)theMicroLinkSlave.getUsageDescriptor(lFQUName);
			
			if (pointIntDescriptor != null)
			{
				theMinLoadShedRunTimeRemaining = (int)pointIntDescriptor.getMin();
				theMaxLoadShedRunTimeRemaining = (int)pointIntDescriptor.getMax();
			}
			
			// - - - - - - - - - - - - - - - - - - - - - - - - - 
			// 	Load Shed Threshold_pct
			// - - - - - - - - - - - - - - - - - - - - - - - - -
			lFQUName = getFullFQUN("3:10");
			pointIntDescriptor = (IBinaryPointIntegerDescriptor)theMicroLinkSlave.getUsageDescriptor(lFQUName);
			
			if (pointIntDescriptor != null)
			{
				theMinLoadShedThreshold_Pct = (int)pointIntDescriptor.getMin();
				theMaxLoadShedThreshold_Pct = (int)pointIntDescriptor.getMax();
			}
			
			// - - - - - - - - - - - - - - - - - - - - - - - - - 
			// 	Load Shed Restart Threshold_pct
			// - - - - - - - - - - - - - - - - - - - - - - - - -
			lFQUName = getFullFQUN("3:11");
			pointIntDescriptor = (IBinaryPointIntegerDescriptor)theMicroLinkSlave.getUsageDescriptor(lFQUName);
			
			if (pointIntDescriptor != null)
			{
				theMinLoadRestartThreshold_Pct = (int)pointIntDescriptor.getMin();
				theMaxLoadRestartThreshold_Pct = (int)pointIntDescriptor.getMax();
			}


			
			
			// - - - - - - - - - - - - - - - - - - - - - - - - - 
			// 	Get the maximum number of characters allowed for the outlet name
			//
			//	Name is represented by a UsageString, so we can get the maximum number of characters:
			// 	from the SOD string entry
			// - - - - - - - - - - - - - - - - - - - - - - - - -
			lFQUName = getFullFQUN("82");
			sodStringDescriptor = (IStringDescriptor)theMicroLinkSlave.getUsageDescriptor(lFQUName);
			
			if (sodStringDescriptor != null)
			{
				// The size of the string usage is taken as the upper limit on the outlet name
				// length.
				theMaxNameLength = sodStringDescriptor.getSize();
			}
			
		}
		catch (CommunicationException e)
		{
			M11Debug.log("Problem retrieving descriptor for min and max values: " + e);
		}
	}
	
	// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

	// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
	// ISwitchedOutletGroup METHODS
	// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
	public synchronized int getOutletGroupIndex()
	{
		// Converts the stored zero-based index to the one-based number used in labels, OutletGroup
		// names and the PCBEOutlets list.
		return theIndex + 1;
	}
	
	public synchronized int getTurnOffCountdownSetting()
	{
		// The getters that call toInteger on getData throw NullPointerException when the usage is
		// not supported and getData returns null.
		return getData("B8").toInteger();
	}
	

	public synchronized void setTurnOffCountdownSetting(int turnOffCountdownSetting)
	{
		theLogger.debug("turnOffCountdownSetting: " + turnOffCountdownSetting);
		setData("B8", turnOffCountdownSetting);

	}

	public synchronized int getStayOffCountdownSetting()
	{
		return getData("B7").toInteger();
	}


	public synchronized void setStayOffCountdownSetting(int stayOffCountdownSetting)
	{
		
		theLogger.debug("stayOffCountdownSetting: " + stayOffCountdownSetting);
		setData("B7", stayOffCountdownSetting);
	}

	public synchronized boolean isMainOutlet()
	{
		return false;
	}

	public synchronized boolean ispcbeOutlet()
	{
		int outletIndex = 0;
		outletIndex = getOutletGroupIndex(); 
		
		ArrayList<Integer> tempOutletList;
		// The list holds one-based group numbers, so the check uses getOutletGroupIndex and not
		// theIndex.
		tempOutletList = getConfigFileArrayList("PCBEOutlets");

		if(tempOutletList.contains(outletIndex))
			return true;
		else
			return false;
	}

	public synchronized void setPCBEOutlet(boolean pcbeOutlet)
	{
		setOutletInConfigFile(pcbeOutlet, "PCBEOutlets");
		// The PCBE flag changes the turn off minimum, so the range is read again right after the
		// flag is stored.
		updateTurnOffDelay();
	}

	

	public synchronized int getTurnOnCountdownSetting()
	{
		return getData("B9").toInteger();
	}
	
	/**
	 * This function sets the turn on count down of the outlet
	 * @param turnOnCountdownSetting
	 */
	public synchronized void setTurnOnCountdownSetting(int turnOnCountdownSetting)
	{		
		theLogger.info("turnOnCountdownSetting: " + turnOnCountdownSetting);
		setData("B9", turnOnCountdownSetting);
	}
	
	public synchronized void setStayOffCountdown(int stayOffCountdown)
	{
		theLogger.debug("stayOffCountdown: " + stayOffCountdown);
		setData("2E", stayOffCountdown);
	
	}
	
	
	public synchronized int getOutletStatus()
	{
		// Caches the last read status in theOutletStatus as a side effect.
		theOutletStatus = getData("B6").toInteger();
		return theOutletStatus;
	}
	
	public String getOutletLabel()
	{
		String outletLabel = super.getOutletLabel("SwitchedOutletGroupLabel");
		return (outletLabel + " " + getOutletGroupIndex());
	}
	
	public synchronized String getOutletName()
	{
		return getData("82").toString().trim();
	}


	public synchronized void setOutletName(String outletName)
	{
		setData("82", outletName);
	}
	
	public synchronized void setLoadShedConfigSetting_BF(int value)
	{
		setData("3:21", value);
	}

	/**
	 * This function checks if the use off delay option is supported
	 * @return Boolean value indicating whether the use off delay option is supported
	 */
	public synchronized boolean isUseOffDelay_supported()
	{
		// Bits of usage 3:21: 1 use off delay, 2 manual restart required, 8 time on battery, 16
		// run time remaining, 32 load threshold; "supported" checks the descriptor mask, "enabled"
		// checks the current value.
		return isBitInMask("3:21", 1);
	}

	/**
	 * This function checks if the use off delay option is enabled
	 * @return Boolean value indicating whether the use off delay option is enabled
	 */
	public synchronized boolean isLoadShed_UseOffDelay_enabled()
	{
		return isBitSet("3:21", 1);
	}

	/**
	 * This function enables/disables the use off delay option
	 * @param	enabled	(boolean to enable or disable the option)
	 */
	public synchronized void setLoadShed_UseOffDelay_enabled(boolean enabled)
	{
		changeBitfieldUsageBit("3:21", 1, enabled);
	}

	/**
	 * This function checks if the man restart required option is supported
	 * @return Boolean value indicating whether the man restart required option is supported
	 */
	public synchronized boolean isManRestartRequired_supported()
	{
		return isBitInMask("3:21", 2);
	}

	/**
	 * This function checks if the man restart required option is enabled
	 * @return Boolean value indicating whether the man restart required option is enabled
	 */
	public synchronized boolean isLoadShed_ManRestartRequired_enabled()
	{
		return isBitSet("3:21", 2);
	}

	/**
	 * This function enables/disables the man restart required option
	 * @param enabled	(boolean to enable or disable the option)
	 */
	public synchronized void setLoadShed_ManRestartRequired_enabled(boolean enabled)
	{
		changeBitfieldUsageBit("3:21", 2, enabled);
	}

	/**
	 * This function checks if the time on battery option is supported
	 * @return Boolean value indicating whether the time on battery option is supported
	 */
	public synchronized boolean isTimeOnBattery_supported()
	{
		// Also requires the time setting usage 3:1F to return data; both sides are always
		// evaluated because the operator is the non-short-circuit &.
		return (isBitInMask("3:21", 8) & !(getData("3:1F") == null));
	}


	/**
	 * This function checks if the time on battery option is enabled
	 * @return Boolean value indicating whether the time on battery option is enabled 
	 */
	public synchronized boolean isTimeOnBattery_enabled()
	{
		return isBitSet("3:21", 8);
	}


	/**
	 * This function enables/disables the time on battery option
	 * @param	enabled	(boolean to enable or disable the option)
	 */
	public synchronized void setTimeOnBattery_enabled(boolean enabled)
	{
		changeBitfieldUsageBit("3:21", 8, enabled);
	}


	/**
	 * This function sets the load shed time on battery setting
	 * @param	value
	 */
	public synchronized void setLoadShedTimeOnBatterySetting(int value)
	{
		setData("3:1F", value);
	}


	/**
	 * This function gets the load shed time on battery setting 
	 * @return	value		Integer, value of load shed time on battery.
	 */
	public synchronized int getLoadShedTimeOnBatterySetting()
	{
		return getData("3:1F").toInteger();
	}



	/**
	 * This function gets the minimum load shed time on battery setting
	 * @return	Minimum load shed time on battery setting (Integer)
	 */
	public synchronized int getMinLoadShedTimeOnBattery()
	{
		return theMinLoadShedTimeOnBattery;
	}


	/**
	 * This function gets the maximum load shed time on battery setting
	 * @return	maximum load shed time on battery setting (Integer)
	 */
	public synchronized int getMaxLoadShedTimeOnBattery()
	{
		return theMaxLoadShedTimeOnBattery;
	}



	/**
	 * This function checks if the run time remaining option is supported
	 * @return	Boolean value indicating whether the run time remaining option is supported
	 */
	public synchronized boolean isRunTimeRemaining_supported()
	{
		return (isBitInMask("3:21", 16) & !(getData("3:20") == null));
	}


	/**
	 * This function checks if the run time remaining option is enabled
	 * @return	Boolean value indicating whether the run time remaining option is enabled
	 */
	public synchronized boolean isRunTimeRemaining_enabled()
	{
		return isBitSet("3:21", 16);
	}


	/**
	 * This function enables/disables the time remaining option
	 * @param enabled	(boolean to enable or disable the option)
	 */
	public synchronized void setRunTimeRemaining_enabled(boolean enabled)
	{
		changeBitfieldUsageBit("3:21", 16, enabled);
	}


	/**
	 * This function sets the time remaining setting
	 * @param	value
	 */
	public synchronized void setLoadShedRunTimeRemainingSetting(int value)
	{
		setData("3:20", value);
	}


	/**
	 * This function gets the time remaining setting
	 * @return	time remaining setting (Integer)	
	 */
	public synchronized int getLoadShedRunTimeRemainingSetting()
	{
		return getData("3:20").toInteger();
	}


	/**
	 * This function gets the minimum time remaining setting
	 * @return	minimum time remaining setting (Integer)
	 */
	public synchronized int getMinLoadShedRunTimeRemaining()
	{
		return theMinLoadShedRunTimeRemaining;
	}




	/**
	 * This function gets the maximum time remaining setting
	 * @return	maximum time remaining setting (Integer)
	 */
	public synchronized int getMaxLoadShedRunTimeRemaining()
	{
		return theMaxLoadShedRunTimeRemaining;
	}


	/**
	 * isLoadThreshold_supported()
	 * 
	 * This function checks if the load threshold option is supported
	 * @return	Boolean value indicating whether the load threshold is supported
	 */
	public synchronized boolean isLoadThreshold_supported()
	{
		return isBitInMask("3:21", 32);
	}


	/**
	 * isLoadThreshold_enabled()
	 * 
	 * This function checks if the load threshold option is enabled
	 * @return	Boolean value indicating whether the load threshold is enabled
	 */
	public synchronized boolean isLoadThreshold_enabled()
	{
		return isBitSet("3:21", 32);
	}


	/**
	 * setLoadThreshold_enabled
	 * 
	 * This function enables/disables the load threshold option
	 * @param	enabled	(boolean to enable or disable the option)
	 */
	public synchronized void setLoadThreshold_enabled(boolean enabled)
	{
		changeBitfieldUsageBit("3:21", 32, enabled);
	}


	/**
	 * isLoadShedThreshold_Pct_supported()
	 * This function checks if the load shed threshold is supported
	 * @return	Boolean value indicating whether the load shed threshold is supported
	 */
	public synchronized boolean isLoadShedThreshold_Pct_supported()
	{
		return ((isBitInMask("3:21", 32)) & !(getData("3:10") == null));
	}


	/**
	 * setLoadShedThreshold_Pct
	 * 
	 * This function sets the load shed threshold 
	 * @param	value	The value of the load shed threshold
	 */
	public synchronized void setLoadShedThreshold_Pct(int value)
	{
		setData("3:10", value);
	}


	/**
	 * getLoadShedThreshold_Pct()
	 * 
	 * This function gets the load shed threshold
	 * @return	value The value of the load shed threshold
	 */
	public synchronized int getLoadShedThreshold_Pct()
	{
		return getData("3:10").toInteger();
	}


	/**
	 * getMinLoadShedThreshold_Pct()
	 * This function gets the minimum allowed load shed threshold 
	 * @return	value The minimum load shed threshold
	 */
	public synchronized int getMinLoadShedThreshold_Pct()
	{
		return theMinLoadShedThreshold_Pct;
	}


	/**
	 * getMaxLoadShedThreshold_Pct()
	 * 
	 * This function gets the maximum load shed threshold
	 * @return	value The maximum load shed threshold
	 */
	public synchronized int getMaxLoadShedThreshold_Pct()
	{
		return theMaxLoadShedThreshold_Pct;
	}


	/**
	 * isLoadRestartThreshold_supported()
	 * This function checks if the load restart threshold is supported
	 * @return	Boolean value indicating whether the load restart threshold is supported
	 */
	public synchronized boolean isLoadRestartThreshold_supported()
	{
		// Like the load shed threshold check, this tests bit 32 of 3:21 and also requires the
		// threshold usage 3:11 to return data.
		return ((isBitInMask("3:21", 32)) & !(getData("3:11") == null));
	}


	/**
	 * setLoadRestartThreshold()
	 * This function sets the load restart threshold 
	 * @param	value	The value of the load restart threshold
	 */
	public synchronized void setLoadRestartThreshold(int value)
	{
		setData("3:11", value);
	}



	/**
	 * getLoadRestartThreshold()
	 * 
	 * This function gets the load restart threshold
	 * @return	value The value of the load restart threshold
	 */
	public synchronized int getLoadRestartThreshold()
	{
		return getData("3:11").toInteger();
	}




	/**
	 * getMinLoadRestartThreshold_Pct()
	 * This function gets the minimum allowed load restart threshold 
	 * @return	value The minimum load restart threshold
	 */
	public synchronized int getMinLoadRestartThreshold_Pct()
	{
		return theMinLoadRestartThreshold_Pct;
	}


	/**
	 * getMaxLoadRestartThreshold_Pct()
	 * This function gets the maximum load restart threshold 
	 * @return	value The maximum load restart threshold
	 */
	public synchronized int getMaxLoadRestartThreshold_Pct()
	{
		return theMaxLoadRestartThreshold_Pct;
	}


	/**
	 * getTurnOnDelay()
	 * This function gets the Power ON delay
	 * @return	the usage data of the turn on countdown setting
	 */
	public synchronized IUsageData getTurnOnDelay()
	{
		return getData("B9");
	}


	/**
	 * getTurnOffDelay()
	 * This function gets the Power OFF delay
	 * @return	the usage data of the turn off countdown setting
	 */
	public synchronized IUsageData getTurnOffDelay()
	{
		return getData("B8");
	}
	
	
	
	/**
	 * getStayOffDelay()
	 * This function gets the Stay OFF delay
	 * @return	the usage data of the stay off countdown setting
	 */
	public synchronized IUsageData getStayOffDelay()
	{
		return getData("B7");
	}
	
	//	- - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
	// Helper methods (private methods)
	//	- - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
	private void updateTurnOffDelay()
	{
		IEnumerationDescriptor enumDescriptor;
		
		try
		{
			String lFQUName = "";			// Fully Qualified Unique Name
			
			// - - - - - - - - - - - - - - - - - - - - -
			//	Turn Off enumeration from MicroLink
			// - - - - - - - - - - - - - - - - - - - - -	
			
			// Build up the FQUN
			lFQUName = getFullFQUN("B8");
			enumDescriptor = (IEnumerationDescriptor)theMicroLinkSlave.getUsageDescriptor(lFQUName);
			
			if (enumDescriptor != null)
			{
				// A PCBE outlet gets a fixed minimum of 30 in place of the descriptor's start
				// index; the maximum always comes from the descriptor.
				if(ispcbeOutlet())
					theMinTurnOffCountdownSetting = 30;
				else
					theMinTurnOffCountdownSetting = enumDescriptor.getEnumRange().getStartIndex();

				theMaxTurnOffCountdownSetting = enumDescriptor.getEnumRange().getEndIndex();
			}
		}
		catch (CommunicationException e)
		{
			M11Debug.log("Problem retrieving descriptor for min and max values: " + e);
		}
	}
	
	
	/**
	 * This function tests whether an option bit is set in the current value of a usage.
	 * @param usage
	 * @param optionBit
	 * @return	boolean
	 */
	private boolean isBitSet(String usage, int optionBit)
	{
		IUsageData data = getData(usage);
		if (data == null)
		{
			M11Debug.log(String.format("isBitSet(%s,%d) - Usage %s not supported, returning false", usage, optionBit, usage) );
			return false;
		}
		int currentLoadShedConfigValue = data.toInteger();

		// Requires every bit of optionBit to be set, so a multi-bit argument needs all its bits
		// and not just any one.
		if ((currentLoadShedConfigValue & optionBit) == optionBit)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	
	/**
	 * This method checks whether the given bits are in the mask of the usage's bit field descriptor
	 * @param usageName
	 * @param bitMask
	 * @return		boolean
	 */
	private boolean isBitInMask(String usageName, int bitMask)
	{
		boolean retval = false;
		IUsageDescriptor usageDescriptor=null;
				
		// - - - - - - - - - - - - - - - - - - -
		//  Build the FQUN
		// - - - - - - - - - - - - - - - - - - -
		String lFQUN = getFullFQUN(usageName);
		
		// try to get the usage descriptor
		try
		{
			// Only CommunicationException is handled; a null descriptor fails the instanceof test
			// below and also returns false.
			usageDescriptor = theMicroLinkSlave.getUsageDescriptor(lFQUN);
		}
		catch(CommunicationException e)
		{
			M11Debug.log(String.format("isBitInMask(%s,%d) - Usage not supported, returning false", usageName,bitMask));
			return false;
		}
		
		// Only bitfield descriptors have a mask
		if (usageDescriptor instanceof IBitFieldDescriptor)
		{
			IBitFieldDescriptor bitFieldDescriptor = (IBitFieldDescriptor)usageDescriptor;
			
			int currentMask = (int)bitFieldDescriptor.getMask();

			// True only when all requested bits are in the mask; e.g. mask 0x19 with bitMask 8 is
			// true, with bitMask 2 false.
			retval = ((currentMask & bitMask) == bitMask);
		}
		else
		{
			if (M11Debug.Development)
				M11Debug.log(String.format("isBitInMask(%s,%d) - Usage not supported, returning false", usageName,bitMask));
			retval = false;
		}
		
		return retval;
	}
	
	
	
	/**
	 * This function sets or clears a bit in a bit field usage, writing only when the value changes.
	 * @param usageName	String
	 * @param bit		Integer
	 * @param setBit	Boolean ('true' or 'false')
	 */
	private void changeBitfieldUsageBit( String usageName, int bit, boolean setBit)
	{
		int currentValue, newValue;
		// A read-modify-write on the whole bit field: other bits keep their current values, and an
		// unsupported usage is left untouched without error.
		IUsageData data = getData(usageName);
		if(data == null)
		{
			if(M11Debug.Development)
			{
				M11Debug.log(String.format("changeBitfieldUsageBit(%s) - Outlet: %s, getData(%s) returned null",
						usageName,theOutletGroup,usageName));
			}
			return;
		}
		
		currentValue = data.toInteger();
		newValue = currentValue;
		
		if (setBit)
			newValue |= bit;
		else
			newValue &= ~bit;	
		
		// Writes only on a real change, so setting a bit that is already set sends nothing to the
		// device.
		if (currentValue != newValue)
		{
			if (M11Debug.Development)
			{
				M11Debug.log(String.format("changeBitfieldUsageBit(%s, %d, %b) - Outlet: %s, writing %d (old value was %d)", 
						usageName, bit, setBit, theOutletGroup, newValue, currentValue));
			}
			setData(usageName, newValue);
		}
		else
		{
			if (M11Debug.Development)
			{
			M11Debug.log(String.format("changeBitfieldUsageBit(%s, %d, %b) - Outlet: %s, value(%d) has not changed", 
					usageName, bit, setBit, theOutletGroup, currentValue));
			}
		}
	}
}
