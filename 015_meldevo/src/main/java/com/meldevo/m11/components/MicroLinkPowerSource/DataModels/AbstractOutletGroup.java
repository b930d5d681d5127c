package com.meldevo.m11.components.MicroLinkPowerSource.DataModels;

import com.meldevo.datamodel.ISwitchedOutletGroup;
import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.arch.storage.StorageEntryException;
import com.meldevo.m11.components.MicroLinkPowerSource.Device.Interfaces.IMicroLinkSlave;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IMicroLinkConstants;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.UsageObjects.IUsageData;
import com.meldevo.m11.debug.M11Debug;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * AbstractOutletGroup.java This class acts as a base class for all {@link ISwitchedOutletGroup} classes.
 */
public abstract class AbstractOutletGroup implements ISwitchedOutletGroup {

	// Stored parameters of the enclosing part
	protected IMicroLinkSlave theMicroLinkSlave = null;
	protected IPermanentStorage thePermanentStorage = null;

	/** Id of the component */
	protected ComponentID theComponentID = null;

	/** The outlet status bit field */
	protected int theOutletStatus = 0;

	/** The internal outlet group index */
	protected int theIndex = 0;

	/** The outlet FQUN collection. 
	This collection hold all FQUNs for this outlet group. */
	protected String theCollectionFQUN = "";

	/** The outlet group */
	protected OutletGroup theOutletGroup = ISwitchedOutletGroup.OutletGroup.UNKNOWN;

	// Turn off countdown settings.
	protected int theMinTurnOffCountdownSetting = 30;
	protected int theMaxTurnOffCountdownSetting = 1800;

	// Stay off countdown settings.
	protected int theMinStayOffCountdownSetting = 8;
	protected int theMaxStayOffCountdownSetting = 300;

	// Turn on countdown settings.
	protected int theMinTurnOnCountdownSetting = 0;
	protected int theMaxTurnOnCountdownSetting = 1800;
	
	// Minimum return runtime settings.
	protected int theMinMinimumReturnRuntimeSetting = 0;
	protected int theMaxMinimumReturnRuntimeSetting = 3600;

	// Turn off countdown.
	protected int theMinTurnOffCountdown = 30;
	protected int theMaxTurnOffCountdown = 1800;

	// Stay off countdown.
	protected int theMinStayOffCountdown = 0;
	protected int theMaxStayOffCountdown = 1209600;

	// Turn on countdown.
	protected int theMinTurnOnCountdown = 0;
	protected int theMaxTurnOnCountdown = 1800;
	
	// Max outlet name length
	protected int theMaxNameLength = 16;
	
	// Field to track whether or not this outlet group was targeted as part of a PCBE command
	protected boolean theShutdownIssuedByPCBE = false;

	// Caches the ResourceBundle
	private Hashtable<Locale, ResourceBundle> theResourceBundleCache = new Hashtable<Locale, ResourceBundle>();
	/**
	 * Labels use the platform default locale until setLocale is called.
	 */
	private Locale theLocale = Locale.getDefault();
	
	// Name of the resource file
	private static final String kResourceBundle = "com.meldevo.m11.components.MicroLinkPowerSource.Resources.MicroLinkPowerSourceResources";

	/**
	 * Constructor
	 * 
	 * @param microLinkSlave
	 *            {@link IMicroLinkSlave}
	 * @param permanentStorage
	 *            {@link IPermanentStorage}
	 * @param compID
	 *            {@link ComponentID} container component id
	 * @param index
	 *            <code>int</code> index
	 */
	public AbstractOutletGroup(IMicroLinkSlave microLinkSlave, IPermanentStorage permanentStorage, ComponentID compID,
			int index) {
		theMicroLinkSlave = microLinkSlave;
		thePermanentStorage = permanentStorage;
		theComponentID = compID;
		theIndex = index;
		// Runs from the base constructor, so an overriding discoverFQUNs sees the subclass's own
		// fields at their default values, before its initializers and constructor body run. Only
		// the four fields assigned just above are set by then.
		discoverFQUNs();

	}

	// Interface defined methods.

	/**
	 * This method populates the data member theCollectionFQUN with the 
	 * usages that are available for this device and outletGroup
	 */
	protected abstract void discoverFQUNs();

	/**
	 * Returns the FQUN for the specified usage
	 * 
	 * @return <code>String</code> the fully qualified usage name
	 */
    protected abstract String getFullFQUN(String usageName);
	
	public synchronized String[] getDescribedOutletStatus() {

		ArrayList<String> describedOutletStatus = new ArrayList<String>();

		// Refreshes the cached status field as a side effect, so later reads of theOutletStatus
		// see this value.
		theOutletStatus = getOutletStatus();

		ArrayList<OutletStatusBF_bit> bfBitList = OutletStatusBF_bit.getEnumConstArray(theOutletStatus);

		// The first entry is always the on/off state. At most one activity label follows, tested
		// in the order reboot, shutdown, sleep, off delay, on delay. A status with reboot and
		// shutdown bits both set therefore reads only "Rebooting".
		if (bfBitList.contains(OutletStatusBF_bit.STATE_ON)) {
			describedOutletStatus.add(OutletStatusBF_bit.STATE_ON.getName());
		} else {
			describedOutletStatus.add(OutletStatusBF_bit.STATE_OFF.getName());
		}
		if (bfBitList.contains(OutletStatusBF_bit.PROCESS_REBOOT)) {
			describedOutletStatus.add("Rebooting");
		} else if (bfBitList.contains(OutletStatusBF_bit.PROCESS_SHUTDOWN)) {
			// The load-shed wording is used only when the group was not targeted by a PCBE
			// command. A PCBE-issued shutdown reads "ShuttingDown" even with the load-shed bit
			// set.
			if (bfBitList.contains(OutletStatusBF_bit.PENDING_LOADSHED) && (!isShutdownIssuedByPCBE())) {
				describedOutletStatus.add("LoadShedding");
			} else {
				describedOutletStatus.add("ShuttingDown");
			}
		} else if (bfBitList.contains(OutletStatusBF_bit.PROCESS_SLEEP)) {
			describedOutletStatus.add("Sleeping");
		} else if (bfBitList.contains(OutletStatusBF_bit.PENDING_OFF_DELAY)) {
			if (bfBitList.contains(OutletStatusBF_bit.PENDING_LOADSHED) && (!isShutdownIssuedByPCBE())) {
				describedOutletStatus.add("TurnOffLoadShedding");
			} else {
				describedOutletStatus.add("TurningOff");
			}
		} else if (bfBitList.contains(OutletStatusBF_bit.PENDING_ON_DELAY)) {
			describedOutletStatus.add("TurningOn");
		}

		// Always returns one or two entries, never an empty array.
		return describedOutletStatus.toArray(new String[0]);
	}

	public synchronized int getMaxMinimumReturnRuntimeSetting() {
		return theMaxMinimumReturnRuntimeSetting;
	}

	public int getMaxNameLength() {
		return theMaxNameLength;
	}

	public synchronized int getMaxStayOffCountdown() {
		return theMaxStayOffCountdown;
	}

	public synchronized int getMaxStayOffCountdownSetting() {
		return theMaxStayOffCountdownSetting;
	}

	public synchronized int getMaxTurnOffCountdown() {
		return theMaxTurnOffCountdown;
	}

	public synchronized int getMaxTurnOffCountdownSetting() {
		return theMaxTurnOffCountdownSetting;
	}

	public synchronized int getMaxTurnOnCountdown() {
		return theMaxTurnOnCountdown;
	}

	public synchronized int getMaxTurnOnCountdownSetting() {
		return theMaxTurnOnCountdownSetting;
	}

	public synchronized int getMinimumReturnRuntimeSetting() {
		// Reads the live value from the device through the usage FQUN, not from the bounds fields.
		return usageToInteger(getData("30"));
	}

	public synchronized int getMinMinimumReturnRuntimeSetting() {
		return theMinMinimumReturnRuntimeSetting;
	}

	public synchronized int getMinStayOffCountdown() {
		return theMinStayOffCountdown;
	}

	public synchronized int getMinStayOffCountdownSetting() {
		return theMinStayOffCountdownSetting;
	}

	public synchronized int getMinTurnOffCountdown() {
		return theMinTurnOffCountdown;
	}

	public synchronized int getMinTurnOffCountdownSetting() {
		return theMinTurnOffCountdownSetting;
	}

	public synchronized int getMinTurnOnCountdown() {
		return theMinTurnOnCountdown;
	}

	public synchronized int getMinTurnOnCountdownSetting() {
		return theMinTurnOnCountdownSetting;
	}

	public synchronized OutletGroup getOutletGroup() {
		return theOutletGroup;
	}

	public synchronized ArrayList<OutletStatusBF_bit> getOutletStatusAsEnumArrayList() {
		return OutletStatusBF_bit.getEnumConstArray(getOutletStatus());
	}

	public synchronized int getStayOffCountdown() {
		return usageToInteger(getData("2E"));
	}

	public synchronized int getTurnOffCountdown() {
		return usageToInteger(getData("2D"));
	}

	public synchronized int getTurnOnCountdown() {
		return usageToInteger(getData("AD"));
	}

	public boolean isLoadShedding_supported() {
		return true;
	}

	public synchronized boolean isManualTurnOn() {
		boolean manualTurnOn = false;
		// Starts from the shutdown value, so a failed storage read leaves manual turn-on reported
		// as false.
		Integer data = IMicroLinkConstants.kShutdownValue;
		try {
			// Reads from a fixed component id rather than theComponentID, so this flag is shared
			// by every outlet group, not kept per group.
			data = (Integer) thePermanentStorage.readData(new ComponentID("PicardComponent"),
					"ShutdownType");
		} catch (StorageEntryException e) {
			M11Debug.log(M11Debug.kSeverityCritical, "Could not write to the permanent storage: " + e);
		}
		if (data == IMicroLinkConstants.kManualTurnOnValue) {
			manualTurnOn = true;
		}
		return manualTurnOn;
	}

	public boolean isShutdownIssuedByPCBE() {
		return theShutdownIssuedByPCBE;
	}

	public synchronized boolean isTargetOutlet() {
		// True only when this group's index is in the stored TargetOutlets list. A failed read
		// yields an empty list and so returns false.
		ArrayList<Integer> targetOutletsList = getConfigFileArrayList("TargetOutlets");
		int outletGroupIndex = getOutletGroupIndex();

		return targetOutletsList.contains(outletGroupIndex);
	}
	
	/**
	 * Not synchronized. The new locale takes effect on the next getOutletLabel call, which reuses
	 * a cached bundle if one exists for it.
	 */
	public void setLocale(Locale locale) {
		theLocale = locale;
	}

	public synchronized void setManualTurnOn(boolean on) {
		Integer data = IMicroLinkConstants.kShutdownValue;
		if (on) {
			data = IMicroLinkConstants.kManualTurnOnValue;
		}

		try {
			// Writes under the same shared component id and key that isManualTurnOn reads. Setting
			// it on one group changes it for all groups.
			thePermanentStorage.writeData(new ComponentID("PicardComponent"),
					"ShutdownType", data);
		} catch (StorageEntryException e) {
			M11Debug.log(M11Debug.kSeverityCritical, "Could not write to the permanent storage: " + e);
		}
	}

	public void setMaxNameLength(int maxLength) {
		theMaxNameLength = maxLength;
	}

	public synchronized void setMinimumReturnRuntimeSetting(int minReturnRuntimeSetting) {
		setData("30", minReturnRuntimeSetting);
	}

	/**
	 * @param shutdownIssuedByPCBE the shutdownByPCBE to set
	 */
	public void setShutdownIssuedByPCBE(boolean shutdownIssuedByPCBE) {
		// Not synchronized, unlike most accessors. getDescribedOutletStatus reads this flag while
		// holding the instance lock.
		this.theShutdownIssuedByPCBE = shutdownIssuedByPCBE;
	}

	public synchronized void setTargetOutlet(boolean targetOutlet) {
		// Adds or removes this group's index in the stored TargetOutlets list.
		setOutletInConfigFile(targetOutlet, "TargetOutlets");
	}

	public synchronized void setTurnOffCountdown(int turnOffCountdown) {
		setData("2D", turnOffCountdown);
	}

	public synchronized void setTurnOnCountdown(int turnOnCountdown) {
		setData("AD", turnOnCountdown);
	}

	// Default implementations for LoadShedding specific commands.
	// These need to be overridden in classes where the commands are supported.
	public synchronized int getLoadRestartThreshold() {
		return 0;
	}

	public synchronized int getLoadShedRunTimeRemainingSetting() {
		return 0;
	}

	public synchronized int getLoadShedThreshold_Pct() {
		return 0;
	}

	public synchronized int getLoadShedTimeOnBatterySetting() {
		return 0;
	}

	public synchronized int getMaxLoadRestartThreshold_Pct() {
		return 0;
	}

	public synchronized int getMaxLoadShedRunTimeRemaining() {
		return 0;
	}

	public synchronized int getMaxLoadShedThreshold_Pct() {
		return 0;
	}

	public synchronized int getMaxLoadShedTimeOnBattery() {
		return 0;
	}

	public synchronized int getMinLoadRestartThreshold_Pct() {
		return 0;
	}

	public synchronized int getMinLoadShedRunTimeRemaining() {
		return 0;
	}

	public synchronized int getMinLoadShedThreshold_Pct() {
		return 0;
	}

	public synchronized int getMinLoadShedTimeOnBattery() {
		return 0;
	}

	public synchronized boolean isLoadRestartThreshold_supported() {
		return false;
	}

	public synchronized boolean isLoadShedThreshold_Pct_supported() {
		return false;
	}

	public synchronized boolean isLoadShed_ManRestartRequired_enabled() {
		return false;
	}

	public synchronized boolean isLoadShed_UseOffDelay_enabled() {
		return false;
	}

	public synchronized boolean isLoadThreshold_enabled() {
		return false;
	}

	public synchronized boolean isLoadThreshold_supported() {
		return false;
	}

	public synchronized boolean isManRestartRequired_supported() {
		return false;
	}
	
	public boolean isOutletNameSupported() {
		return true;
	}

	public synchronized boolean isRunTimeRemaining_enabled() {
		return false;
	}

	public synchronized boolean isRunTimeRemaining_supported() {
		return false;
	}

	public synchronized boolean isTimeOnBattery_enabled() {
		return false;
	}

	public synchronized boolean isTimeOnBattery_supported() {
		return false;
	}

	public synchronized boolean isUseOffDelay_supported() {
		return false;
	}

	public synchronized void setLoadRestartThreshold(int loadRestartThresholdPct) {
	}

	public synchronized void setLoadShedConfigSetting_BF(int loadShedConfigSetting_BF) {
	}

	public synchronized void setLoadShedRunTimeRemainingSetting(int loadShedRunTimeRemainingSetting) {
	}

	public synchronized void setLoadShedThreshold_Pct(int loadShedThresholdPct) {
	}

	public synchronized void setLoadShedTimeOnBatterySetting(int loadShedTimeOnBatterySetting) {
	}

	public synchronized void setLoadShed_ManRestartRequired_enabled(boolean manRestartRequired) {
	}

	public synchronized void setLoadShed_UseOffDelay_enabled(boolean useOffDelay) {
	}

	public synchronized void setLoadThreshold_enabled(boolean loadThresholdEnabled) {
	}

	public synchronized void setRunTimeRemaining_enabled(boolean runTimeRemainingEnabled) {
	}

	public synchronized void setTimeOnBattery_enabled(boolean timeOnBatteryEnabled) {
	}

	/**
	 * Utility to read a list of outlet group indices from the permanent storage.
	 * 
	 * @param udpKey
	 *            The UPD key used to read the entry from the permanent storage
	 * 
	 * @return An array list of integers
	 */
	@SuppressWarnings("unchecked")
	protected ArrayList<Integer> getConfigFileArrayList(String udpKey) {
		ArrayList<Integer> theArrayList = new ArrayList<Integer>();

		try {
			// Replaces the empty default only when the read succeeds and the cast passes. On a
			// storage error or wrong type, callers get a new empty list, never null from this
			// path.
			theArrayList = (ArrayList<Integer>) thePermanentStorage.readData(theComponentID, udpKey);
		} catch (StorageEntryException e) {
			if (M11Debug.Development) {
				M11Debug.log("Could not read data from the permanent storage: " + e);
			}
		} catch (ClassCastException e) {
			if (M11Debug.Development) {
				M11Debug.log("Did not retrieve target outlets from permanent storage as an Integer: " + e);
			}
		}

		return theArrayList;
	}

	/**
	 * Utility to get a data element for a given usage.
	 * 
	 * @param usage
	 *            A <code>String</code> containing the name of the usage to get.
	 * 
	 * @return The data for the usage
	 */
	protected IUsageData getData(String usage) {
		IUsageData theData = null;
		// Returns null when usage is null or when the slave throws CommunicationException, which
		// is logged; the countdown getters read null as 0.
		if (usage != null) {
			try {
				String theFQUN = getFullFQUN(usage);
				theData = theMicroLinkSlave.getData(theFQUN);
			} catch (CommunicationException e) {
				M11Debug.log("getData(" + usage + ") - " + e);
			}
		} else {
			if (M11Debug.Development) {
				M11Debug.log("getData() - null usage passed in");
			}
		}
		return theData;
	}

	/**
	 * Returns the integer value of the given usage data, or 0 when it is null.
	 */
	private int usageToInteger(IUsageData data) {
		return (data != null) ? data.toInteger() : 0;
	}
	/**
	 * Utility to retrieve the displayable label for a given outlet (or outlet group)
	 * 
	 * @param outletKey
	 *            The key identifying the outlet label (ex: MainOutletGroupLabel)
	 * @return The outlet label
	 */
	protected String getOutletLabel(String outletKey) {
		String outletLabel = null;
		// Bundles are cached per locale, so each locale is loaded at most once per instance.
		// Hashtable keeps individual get and put calls synchronized.
		ResourceBundle theResourceBundle = (ResourceBundle) theResourceBundleCache.get(theLocale);

		try {
			if (null == theResourceBundle) {
				theResourceBundle = ResourceBundle.getBundle(kResourceBundle, theLocale);
				theResourceBundleCache.put(theLocale, theResourceBundle);
			}
			outletLabel = theResourceBundle.getString(outletKey);
		} catch (Exception e) { // if there is a problem that even default doesn't work.
			outletLabel = getDefaultOutletLabel(outletKey);
		}

		// if no resource entry, just use English
		if ((outletLabel == null) || outletLabel.equals("")) {
			outletLabel = getDefaultOutletLabel(outletKey);
		}

		return outletLabel;
	}

	/*
	 * This method returns English labels. It should only be called in the 
	 * case where a specific resource could not be loaded.
	 */
	private String getDefaultOutletLabel(String outletKey){
		// Logs on every fallback, not only the first, since nothing caches the default label.
		M11Debug.log("Cannot load a needed resource called: " + outletKey);		
		String defLabel = "Outlet Group";
		
		// Only this key has its own English text; every other key becomes the generic group label.
		if (outletKey.equals("MainOutletGroupLabel")){
			defLabel = "Main Outlet Group";
		}
		return defLabel;
	}

	/**
	 * Utility to read a field from the permanent storage.
	 * 
	 * @param udpKey
	 *            The UPD key used to read the entry from the permanent storage
	 * 
	 * @return Whatever was read from the permanent storage
	 */
	protected Object readData(String udpKey) {
		Object data = null;

		try {
			data = thePermanentStorage.readData(theComponentID, udpKey);
		} catch (StorageEntryException e) {
			// Failures are logged only in development builds, and null is returned, which is the
			// same result as an entry that holds null.
			if (M11Debug.Development) {
				M11Debug.log(M11Debug.kSeverityCritical, "Could not read data from the permanent storage: " + e);
			}
		}

		return data;
	}

	/**
	 * Utility to set a data element whose interpretation depends on the type of object sent.
	 * 
	 * @param usage
	 *            A <code>String</code> containing the name of the usage to set.
	 * @param data
	 *            An <code>Object</code> containing the data for the usage
	 *            <p>
	 *            Note: Exceptions thrown by the method are only logged
	 */
	protected void setData(String usage, Object data) {
		// Stays empty in the log message if getFullFQUN itself throws.
		String theFQUN = "";
		try {
			theFQUN = getFullFQUN(usage);
			theMicroLinkSlave.setData(theFQUN, data);
		} catch (Exception e) {
			if (M11Debug.Critical) {
				M11Debug.log(String.format("Exception thrown in setData(%s,%s), fqun: %s Exception: %s", usage, data,
						theFQUN, e));
			}
		}
	}

	/**
	 * Utility to manage an arrayList of indices stored on the permanent storage.
	 * 
	 * @param inConfigFile
	 *            true to add switchable outlet groups index. False to remove it.
	 * @param udpKey
	 *            A <code>String</code> identifying the entry in the permanent storage
	 */
	protected void setOutletInConfigFile(boolean inConfigFile, String udpKey) {
		// The list read here is edited and written back whole. Two groups updating the same key
		// are each serialized only on their own instance.
		ArrayList<Integer> theArrayList = getConfigFileArrayList(udpKey);
		// Storage is written only when membership actually changes. Adding an index already
		// present, or removing one absent, leaves storage untouched.
		boolean changed = true;
		if (inConfigFile) {
			if (!theArrayList.contains(getOutletGroupIndex())) {
				theArrayList.add(getOutletGroupIndex());
			} else {
				changed = false;
			}
		} else { // outlet group should not be in the list
			if (theArrayList.contains(getOutletGroupIndex())) {
				// Removes by position from indexOf because the index is an int. Passing it to
				// remove directly would pick the remove(int) overload and drop whatever entry sits
				// at that position.
				theArrayList.remove(theArrayList.indexOf(getOutletGroupIndex()));
			} else {
				changed = false;
			}
		}

		if (changed) {
			try {
				thePermanentStorage.writeData(theComponentID, udpKey, theArrayList);
			} catch (StorageEntryException e) {
				M11Debug.log(M11Debug.kSeverityCritical, "Could not write to the permanent storage: " + e);
			}
		}
	}

	/**
	 * Utility to write a field to the permanent storage.
	 * 
	 * @param udpKey
	 *            The UPD key used to write the entry to the permanent storage
	 * @param srcData
	 *            The object to write
	 */
	protected void writeData(String udpKey, Object srcData) {
		try {
			// A null key skips the write silently, without a log entry.
			if (null != udpKey) {
				thePermanentStorage.writeData(theComponentID, udpKey, srcData);
			}
		} catch (StorageEntryException e) {
			if (M11Debug.Development) {
				M11Debug.log(M11Debug.kSeverityCritical, "Could not write to the permanent storage: " + e);
			}
		}
	}
}
