package com.meldevo.m11.components.MicroLinkPowerSource.DataModels;

import com.meldevo.components.MicrolinkSlave.Device.Interfaces.IMicroLinkSlave;
import com.meldevo.components.MicrolinkSlave.Exceptions.CommunicationException;
import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IUsageData;
import com.meldevo.datamodel.ISwitchedOutletGroup;
import com.meldevo.interfaces.IMicroLinkConstants;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.arch.storage.StorageEntryException;
import com.meldevo.m11.debug.M11Debug;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

/**
 * Abstract implementation of ISwitchedOutletGroup. ISwitchedOutletGroup
 * defines all of the functionality for the outlet group and this class
 * implements the basic functionality.
 */
public abstract class AbstractOutletGroup implements ISwitchedOutletGroup {
	/** Used for logging the state of this class with Log4J **/
	private static final Logger theLogger = Logger
			.getLogger(AbstractOutletGroup.class);

	/**
	 * The upper and lower boundaries of the setting values
	 */
	protected int theMinTurnOffCountdownSetting = 0;
	/**
	 * The Setting bounds limit the values a user may enter, while the bounds below describe what
	 * the outlet itself supports, so the two ranges differ.
	 */
	protected int theMaxTurnOffCountdownSetting = 1800;

	protected int theMinStayOffCountdownSetting = 8;
	protected int theMaxStayOffCountdownSetting = 300;

	protected int theMinTurnOnCountdownSetting = 0;
	protected int theMaxTurnOnCountdownSetting = 1800;

	protected int theMinMinimumReturnRuntimeSetting = 0;
	protected int theMaxMinimumReturnRuntimeSetting = 3600;

	/**
	 * The actual supported outlet values
	 */
	protected int theMinTurnOffCountdown = 30;
	protected int theMaxTurnOffCountdown = 1800;

	protected int theMinStayOffCountdown = 0;
	/**
	 * In seconds, 1209600 is 14 days (14 × 24 × 3600).
	 */
	protected int theMaxStayOffCountdown = 1209600;

	protected int theMinTurnOnCountdown = 0;
	protected int theMaxTurnOnCountdown = 1800;

	protected int theMaxNameLength = 16;

	/** The current outlet status for this outlet index **/
	protected int theOutletStatus = 0;

	/** This outlet index **/
	protected int theIndex = 0;

	protected String theCollectionFQUN = "";

	/** The outlet group this outlet represents **/
	protected OutletGroup theOutletGroup = OutletGroup.UNKNOWN;

	/** Whether or not the outlet control is shutting down this outlet group **/
	protected boolean theShutdownIssuedByPCBE = false;

	/** microlink slave interface */
	protected IMicroLinkSlave theMicroLinkSlave;

	/** data storage interface */
	protected IPermanentStorage thePermanentStorage;

	/** my component id */
	protected ComponentID theComponentID;

	public AbstractOutletGroup(IMicroLinkSlave microlinkSlave,
			IPermanentStorage permanentStorage, ComponentID componentId,
			int outletIndex) {
		theMicroLinkSlave = microlinkSlave;
		thePermanentStorage = permanentStorage;
		theComponentID = componentId;
		theIndex = outletIndex;
		// Called from the constructor, so a subclass override runs before the subclass's own field
		// initializers; it may rely only on the fields set above.
		discoverFQUNs();
	}

	protected abstract void discoverFQUNs();

	/**
	 * Returns the FULL FQUN as required by the MicroLinkSlave from the given
	 * usage key. This depends on the theIndex of the outlet group.
	 */
	protected abstract String getFullFQUN(String usage);

	/**
	 * See Interface Description
	 */
	@Override
	public synchronized String[] getDescribedOutletStatus() {
		ArrayList<String> outletStatusList = new ArrayList<String>();

		// The status is read fresh from the UPS on every call and cached in theOutletStatus, so
		// the field holds whatever the last call saw.
		theOutletStatus = getOutletStatus();
		ArrayList<OutletStatusBF_bit> tmpOutletStatusEnumList = OutletStatusBF_bit
				.getEnumConstArray(theOutletStatus);

		// First, determine if we are on or off.
		if (tmpOutletStatusEnumList
				.contains(OutletStatusBF_bit.STATE_ON)) {
			outletStatusList.add(OutletStatusBF_bit.STATE_ON.getName());
		} else {
			outletStatusList.add(OutletStatusBF_bit.STATE_OFF.getName());
		}

		// Next, determine what is going on.
		// Only one of these conditions should hold at one time.
		if (tmpOutletStatusEnumList
				.contains(OutletStatusBF_bit.PROCESS_REBOOT)) {
			outletStatusList.add("Rebooting");
		} else if (tmpOutletStatusEnumList
				.contains(OutletStatusBF_bit.PROCESS_SHUTDOWN)) {
			// A pending load shed is reported as load shedding only when the shutdown was not
			// started by the outlet control; otherwise the same bits read as a plain shutdown.
			if (tmpOutletStatusEnumList
					.contains(OutletStatusBF_bit.PENDING_LOADSHED)
					&& !isOutletGroupShutdownIssuedByPCBE()) {
				outletStatusList.add("LoadShedding");
			} else {
				outletStatusList.add("ShuttingDown");
			}
		} else if (tmpOutletStatusEnumList
				.contains(OutletStatusBF_bit.PROCESS_SLEEP)) {
			outletStatusList.add("Sleeping");
		} else if (tmpOutletStatusEnumList
				.contains(OutletStatusBF_bit.PENDING_OFF_DELAY)) {
			if (tmpOutletStatusEnumList
					.contains(OutletStatusBF_bit.PENDING_LOADSHED)
					&& !isOutletGroupShutdownIssuedByPCBE()) {
				outletStatusList.add("TurnOffLoadShedding");
			} else {
				outletStatusList.add("TurningOff");
			}
		} else if (tmpOutletStatusEnumList
				.contains(OutletStatusBF_bit.PENDING_ON_DELAY)) {
			outletStatusList.add("TurningOn");
		}

		// Only the on/off entry is guaranteed; at most one process entry follows, and a status
		// with no process or pending bit yields a one-element array.
		return (String[]) outletStatusList.toArray(new String[0]);
	}

	/**
	 * @see ISwitchedOutletGroup#getMaxMinimumReturnRuntimeSetting()
	 */
	public synchronized int getMaxMinimumReturnRuntimeSetting() {
		return theMaxMinimumReturnRuntimeSetting;
	}

	/**
	 * @see ISwitchedOutletGroup#getMaxNameLength()
	 */
	public int getMaxNameLength() {
		return theMaxNameLength;
	}

	/**
	 * @see ISwitchedOutletGroup#getMaxStayOffCountdown()
	 */
	public synchronized int getMaxStayOffCountdown() {
		return theMaxStayOffCountdown;
	}

	/**
	 * @see ISwitchedOutletGroup#getMaxStayOffCountdownSetting()
	 */
	public synchronized int getMaxStayOffCountdownSetting() {
		return theMaxStayOffCountdownSetting;
	}

	/**
	 * @see ISwitchedOutletGroup#getMaxTurnOffCountdown()
	 */
	public synchronized int getMaxTurnOffCountdown() {
		return theMaxTurnOffCountdown;
	}

	/**
	 * @see ISwitchedOutletGroup#getMaxTurnOffCountdownSetting()
	 */
	public synchronized int getMaxTurnOffCountdownSetting() {
		return theMaxTurnOffCountdownSetting;
	}

	/**
	 * @see ISwitchedOutletGroup#getMaxTurnOnCountdown()
	 */
	public synchronized int getMaxTurnOnCountdown() {
		return theMaxTurnOnCountdown;
	}

	/**
	 * @see ISwitchedOutletGroup#getMaxTurnOnCountdownSetting()
	 */
	public synchronized int getMaxTurnOnCountdownSetting() {
		return theMaxTurnOnCountdownSetting;
	}

	/**
	 * @see ISwitchedOutletGroup#getMinimumReturnRuntimeSetting()
	 */
	public synchronized int getMinimumReturnRuntimeSetting() {
		// This and the other countdown getters ask the UPS on each call and are not cached.
		IUsageData _iusageMinimumReturnRuntime = getData("30");
		return usageToInteger(_iusageMinimumReturnRuntime);
	}

	/**
	 * @see ISwitchedOutletGroup#getMinMinimumReturnRuntimeSetting()
	 */
	public synchronized int getMinMinimumReturnRuntimeSetting() {
		return theMinMinimumReturnRuntimeSetting;
	}

	/**
	 * @see ISwitchedOutletGroup#getMinStayOffCountdown()
	 */
	public synchronized int getMinStayOffCountdown() {
		return theMinStayOffCountdown;
	}

	/**
	 * @see ISwitchedOutletGroup#getMinStayOffCountdownSetting()
	 */
	public synchronized int getMinStayOffCountdownSetting() {
		return theMinStayOffCountdownSetting;
	}

	/**
	 * @see ISwitchedOutletGroup#getMinTurnOffCountdown()
	 */
	public synchronized int getMinTurnOffCountdown() {
		return theMinTurnOffCountdown;
	}

	/**
	 * @see ISwitchedOutletGroup#getMinTurnOffCountdownSetting()
	 */
	public synchronized int getMinTurnOffCountdownSetting() {
		return theMinTurnOffCountdownSetting;
	}

	/**
	 * @see ISwitchedOutletGroup#getMinTurnOnCountdown()
	 */
	public synchronized int getMinTurnOnCountdown() {
		return theMinTurnOnCountdown;
	}

	/**
	 * @see ISwitchedOutletGroup#getMinTurnOnCountdownSetting()
	 */
	public synchronized int getMinTurnOnCountdownSetting() {
		return theMinTurnOnCountdownSetting;
	}

	/**
	 * @see ISwitchedOutletGroup#getOutletGroup()
	 */
	public synchronized OutletGroup getOutletGroup() {
		return theOutletGroup;
	}

	/**
	 * See Interface Description
	 */
	public synchronized ArrayList<OutletStatusBF_bit> getOutletStatusAsEnumArrayList() {
		return OutletStatusBF_bit.getEnumConstArray(getOutletStatus());
	}

	/**
	 * See Interface Description
	 */
	public synchronized int getStayOffCountdown() {
		IUsageData _iusageStayOff = getData("2E");
		return usageToInteger(_iusageStayOff);
	}

	/**
	 * See Interface Description
	 */
	public synchronized int getTurnOffCountdown() {
		IUsageData _iusageTurnOff = getData("2D");
		return usageToInteger(_iusageTurnOff);
	}

	/**
	 * See Interface Description
	 */
	public synchronized int getTurnOnCountdown() {
		IUsageData _iusageTurnOn = getData("AD");
		return usageToInteger(_iusageTurnOn);
	}

	/**
	 * @see ISwitchedOutletGroup#isLoadShedding_supported()
	 */
	public boolean isLoadShedding_supported() {
		// Load shedding is reported as supported, but the load shed settings below are fixed stubs
		// that subclasses must override to be useful.
		return true;
	}

	/**
	 * See Interface Description
	 */
	public synchronized boolean isManualTurnOn() {
		// source should only turn on outlet if LASTSHUTDOWNCODE is equal to
		// MANUALTURNONCODE
		boolean manualTurnOn = false;
		// Starts as the shutdown value so that a failed storage read reports no manual turn on.
		Integer readValue = IMicroLinkConstants.kShutdownValue;
		try {
			// The flag is stored under a fixed component id rather than theComponentID, so every
			// outlet group reads and writes the same shared value.
			readValue = (Integer) thePermanentStorage.readData(
					new ComponentID("PicardComponent"),
					"ShutdownType");
		} catch (StorageEntryException e) {
			M11Debug.log(M11Debug.kSeverityCritical,
					"Could not write to the permanent storage: " + e);
		}

		// readValue is an Integer, so this compares by value only if the constant is a primitive
		// int; if the constant were an Integer, this would compare references.
		if (readValue == IMicroLinkConstants.kManualTurnOnValue) {
			manualTurnOn = true;
		}
		return manualTurnOn;
	}

	/**
	 * See Interface Description
	 */
	public boolean isOutletGroupShutdownIssuedByPCBE() {
		return theShutdownIssuedByPCBE;
	}

	/**
	 * See Interface Description
	 */
	public synchronized boolean isTargetOutlet() {
		int index = 0;
		ArrayList<Integer> targetOutlets = getConfigFileArrayList("TargetOutlets");

		return targetOutlets.contains(getOutletGroupIndex());
	}

	/**
	 * See interface description for ISwitchedOutletGroup
	 */
	public synchronized void setLoadShedConfigSetting_BF(int bf) {
		// Do nothing...if function is required then implement and override
		// pertinent class.
	}

	/**
	 * See Interface Description
	 */
	public void setLocale(Locale theLocale) {
		this.theLocale = theLocale;
	}

	/**
	 * See Interface Description
	 */
	public synchronized void setManualTurnOn(boolean turnOn) {
		// set PCBE_PICARD::LASTSHUTDOWNCODE to MANUALTURNONCODE
		Integer writeValue = IMicroLinkConstants.kShutdownValue;
		if (turnOn == true) {
			writeValue = IMicroLinkConstants.kManualTurnOnValue;
		}

		try {
			thePermanentStorage.writeData(
					new ComponentID("PicardComponent"),
					"ShutdownType", writeValue);
		} catch (StorageEntryException e) {
			M11Debug.log(M11Debug.kSeverityCritical,
					"Could not write to the permanent storage: " + e);
		}
	}

	/**
	 * Set the maximum length of the name field. Allow subclasses to override
	 * this value. Default is 16 characters.
	 * 
	 */
	public void setMaxNameLength(int length) {
		theMaxNameLength = length;
	}

	/**
	 * See Interface Description
	 */
	public synchronized void setMinimumReturnRuntimeSetting(int runtime) {
		setData("30", runtime);
	}

	/**
	 * See Interface Description
	 */
	public void setOutletGroupShutdownIssuedByPCBE(boolean onOff) {
		theShutdownIssuedByPCBE = onOff;
	}

	/**
	 * See Interface Description
	 */
	public synchronized void setTargetOutlet(boolean isTargetOutlet) {
		setOutletInConfigFile(isTargetOutlet, "TargetOutlets");
	}

	/**
	 * See Interface Description
	 */
	public synchronized void setTurnOffCountdown(int turnOffCountdown) {
		theLogger.debug("turnOffCountdown: " + turnOffCountdown);
		setData("2D", turnOffCountdown);
	}

	/**
	 * See Interface Description
	 */
	public synchronized void setTurnOnCountdown(int turnOnCountdown) {
		theLogger.debug("turnOnCountdown: " + turnOnCountdown);
		setData("AD", turnOnCountdown);

	}

	// NOT SUPPORTED FEATURES BELOW!!!!!!!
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

	/**
	 * @see com.meldevo.datamodel.ISwitchedOutletGroup#isOutletNameSupported()
	 */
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

	public synchronized void setLoadRestartThreshold(int value) {
	}

	public synchronized void setLoadShedRunTimeRemainingSetting(int value) {
	}

	public synchronized void setLoadShedThreshold_Pct(int value) {
	}

	public synchronized void setLoadShedTimeOnBatterySetting(int value) {
	}

	public synchronized void setLoadShed_ManRestartRequired_enabled(
			boolean onOff) {
	}

	public synchronized void setLoadShed_UseOffDelay_enabled(boolean onOff) {
	}

	public synchronized void setLoadThreshold_enabled(boolean onOff) {
	}

	public synchronized void setRunTimeRemaining_enabled(boolean onOff) {
	}

	public synchronized void setTimeOnBattery_enabled(boolean onOff) {
	}

	/**
	 * Reads the list of outlet indexes stored under the given usage key.
	 */
	protected ArrayList<Integer> getConfigFileArrayList(String usageKey) {
		// Starts empty so that a missing entry or one of the wrong type gives an empty list rather
		// than null, and callers can use contains and add directly.
		ArrayList<Integer> targetOutlets = new ArrayList<Integer>();

		// Now, get the target outlet list from permanent storage.
		try {
			// The cast is unchecked, so only a value that is not an ArrayList fails here; a list
			// holding other element types passes and fails later at its use.
			targetOutlets = (ArrayList<Integer>) thePermanentStorage
					.readData(theComponentID, usageKey);
		} catch (StorageEntryException e) {
			if (M11Debug.Development) {
				M11Debug.log("Could not read data from the permanent storage: "
						+ e);
			}
		} catch (ClassCastException cce) {
			if (M11Debug.Development) {
				M11Debug.log("Did not retrieve target outlets from permanent storage as an Integer: "
						+ cce);
			}
		}

		return targetOutlets;
	}

	/**
	 * Gets the data from the UPS
	 * 
	 * @param usageKey
	 *            the usage key used to create the FQUN to get the data for
	 */
	protected IUsageData getData(final String usageKey) {
		// Returns null when the key is null or the UPS call throws a CommunicationException, and
		// the getters above read the result through usageToInteger, which gives 0 for null.
		IUsageData iusage = null;

		if (usageKey != null) {
			String tmpFQUN;
			try {
				tmpFQUN = getFullFQUN(usageKey);

				// ask the ups
				iusage = theMicroLinkSlave.getData(tmpFQUN);
			} catch (CommunicationException ce) {
				theLogger.error("Exception thrown in getData(" + usageKey
						+ "): " + ce);
			}
		} else {
			if (M11Debug.Development) {
				M11Debug.log("getData() - null usage passed in");
			}
		}
		return iusage;
	}

	/**
	 * Returns the integer value of the given usage data, or 0 when it is null.
	 */
	private int usageToInteger(IUsageData data) {
		return (data != null) ? data.toInteger() : 0;
	}

	/**
	 * The cache of resource bundles, keyed by locale, so that a bundle is not
	 * loaded again each time a label is requested.
	 */
	private Hashtable<Locale, ResourceBundle> theResourceBundleCache = new Hashtable<Locale, ResourceBundle>();

	/**
	 * The resource bundle from which to retrieve properties
	 */
	private static final String kResourceBundle = "com.meldevo.m11.components.MicroLinkPowerSource.Resources.MicroLinkPowerSourceResources";

	/**
	 * The locale to be used for reading the resource bundles
	 */
	private Locale theLocale = Locale.getDefault();

	/**
	 * Binds the provided key with a resource bundle based on the current locale
	 * and returns a value from the resource bundle. If the specified key is not
	 * found, or its value is empty, then this method will return a default
	 * outlet label.
	 * 
	 * @param resourcesKey
	 *            The name of the key contained in the underlying message bundle
	 * @return the value associated with the specified key
	 */
	protected String getOutletLabel(String resourcesKey) {
		String result;
		// First, we should check the cache to see if the resource bundle
		// using the locale exists in the cache.
		ResourceBundle iBundle = theResourceBundleCache.get(theLocale);
		try {
			// A cache miss loads the bundle once per locale; the Hashtable keeps the cache
			// consistent under concurrent calls even though this method is not synchronized.
			if (null == iBundle) {

				iBundle = ResourceBundle.getBundle(kResourceBundle, theLocale);

				// Put the bundle in the cache for future use.
				theResourceBundleCache.put(theLocale, iBundle);
			}

			// Any failure, such as a missing bundle or key, falls back to the default label, and a
			// failed bundle load is not cached, so the next call tries again.
			result = iBundle.getString(resourcesKey);
		} catch (Exception ex) {
			// The key was not found so use the default label
			result = getDefaultOutletLabel(resourcesKey);
		}

		// A null or empty value also falls back to the default outlet label.
		if (result == null || result.equals("")) {
			result = getDefaultOutletLabel(resourcesKey);

		}

		return result;
	}

	/**
	 * If we were missing a label, then let's provide a reasonable default on
	 * what the label should be.
	 * 
	 * @param resourcesKey
	 *            the label being used
	 * @return a default label that should be used instead
	 */
	private String getDefaultOutletLabel(String resourcesKey) {
		M11Debug.log("Cannot load a needed resource called: "
				+ resourcesKey);
		String result = "Outlet Group";
		// Only this exact key gets the main group label; every other missing key gets the generic
		// one.
		if (resourcesKey.equals("MainOutletGroupLabel")) {
			result = "Main Outlet Group";
		}
		return result;
	}

	/**
	 * Reads a value for this component from permanent storage.
	 */
	protected Object readData(final String usage) {
		Object data = null;
		try {
			data = thePermanentStorage.readData(theComponentID, usage);
		} catch (StorageEntryException e) {
			if (M11Debug.Development) {
				M11Debug.log(M11Debug.kSeverityCritical,
						"Could not read data from the permanent storage: " + e);
			}
		}
		return data;
	}

	/**
	 * Sends a value for the given usage key to the UPS.
	 */
	protected void setData(final String usage, final Object value) {
		// Kept empty until the FQUN is resolved, so the error log shows an empty fqun when
		// getFullFQUN itself throws.
		String fqun = "";
		try {
			fqun = getFullFQUN(usage);

			theMicroLinkSlave.setData(fqun, value);
		} catch (final Exception e) {
			theLogger.error(String.format(
					"Exception thrown in setData(%s,%s), fqun: %s Exception: %s", usage, value, fqun, e));
		}

	}

	/**
	 * Adds this outlet group index to, or removes it from, the list stored
	 * under the given usage key.
	 */
	protected void setOutletInConfigFile(final boolean onOff,
			final String usageKey) {
		// The list is read, changed and written back as a whole, so two groups changing the same
		// key at once on different objects can lose an update.
		ArrayList<Integer> indexArray = getConfigFileArrayList(usageKey);
		boolean _storagePutNeeded = false;

		// Adding an index already present or removing one that is absent leaves storage untouched,
		// so repeated calls do no extra writes.
		if (onOff) {
			// Is the named outlet in the list?
			if (!indexArray.contains(getOutletGroupIndex())) {
				// No, add the named outlet index to the list.
				indexArray.add(Integer.valueOf(getOutletGroupIndex()));
				_storagePutNeeded = true;
			}

		} else {
			// Is the named outlet in the list?
			if (indexArray.contains(getOutletGroupIndex())) {
				// Yes, remove the named outlet index from the list.
				indexArray.remove(indexArray.indexOf(Integer
						.valueOf(getOutletGroupIndex())));
				_storagePutNeeded = true;
			}
		}

		if (_storagePutNeeded) {
			// Put the outlet array back into permanent storage.
			try {
				thePermanentStorage.writeData(theComponentID, usageKey,
						indexArray);
			} catch (StorageEntryException e) {
				M11Debug.log(M11Debug.kSeverityCritical,
						"Could not write to the permanent storage: " + e);
			}
		}

	}

	/**
	 * Writes a value for this component to permanent storage.
	 */
	protected void writeData(final String usage, final Object data) {
		try {
			// A null key is ignored without a log, while a storage error is logged only in
			// development builds.
			if (usage != null) {
				thePermanentStorage.writeData(theComponentID, usage, data);
			}
		} catch (StorageEntryException e) {
			if (M11Debug.Development) {
				M11Debug.log(M11Debug.kSeverityCritical,
						"Could not write to the permanent storage: " + e);
			}
		}
	}
}
