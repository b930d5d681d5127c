package com.meldevo.m11.components.MicroLinkPowerSource.DataModels;

import com.meldevo.m11.components.MicroLinkPowerSource.Device.Interfaces.IMicroLinkSlave;
import com.meldevo.components.MicrolinkSlave.Exceptions.CommunicationException;
import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IUsageData;
import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IUsageDescriptor;
import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IPCBESettings;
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

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class AbstractOutletGroup implements ISwitchedOutletGroup {

	private static final Logger theLogger = LogManager.getLogger(AbstractOutletGroup.class);

    protected IMicroLinkSlave theMicroLinkSlave;
    protected IPermanentStorage thePermanentStorage;
    protected ComponentID theComponentID;
    protected int theOutletStatus = 0;
    protected int theIndex = 0;
    protected String theCollectionFQUN = "";
    protected OutletGroup theOutletGroup = OutletGroup.UNKNOWN;
    protected int theMinTurnOffCountdownSetting = 0;
    /**
     * The "...Setting" limits bound configurable values, while the fields without the suffix bound
     * the live countdowns. Both are in seconds, for example up to 1800 s, which is 30 minutes, for
     * turn-off.
     */
    protected int theMaxTurnOffCountdownSetting = 1800;

    protected int theMinStayOffCountdownSetting = 8;
    protected int theMaxStayOffCountdownSetting = 300;
    
    protected int theMinTurnOnCountdownSetting = 0;
    protected int theMaxTurnOnCountdownSetting = 1800;
    protected int theMinMinimumReturnRuntimeSetting = 0;
    protected int theMaxMinimumReturnRuntimeSetting = 3600;
    
    protected int theMinTurnOffCountdown = 30;
    protected int theMaxTurnOffCountdown = 1800;
    
    protected int theMinStayOffCountdown = 0;
    /**
     * 1209600 s equals 14 days (14 × 86400), the upper bound for the live stay-off countdown.
     */
    protected int theMaxStayOffCountdown = 1209600;
    
    protected int theMinTurnOnCountdown = 0;
    protected int theMaxTurnOnCountdown = 1800;
    protected int theMaxNameLength = 16;
    
    //Flag to keep track of who or what caused the outlet group to be shutdown
    //It is true if the shutdown was issued by PCBE
    protected boolean theShutdownIssuedByPCBE = false;    
    //flag for the outlet nameability feature...if false the label cannot be reset
    protected boolean isOutletNameSupported = true;

    /**
     * Hashtable is synchronized itself, so getOutletLabel can fill it without holding the object
     * lock.
     */
    private Hashtable<Locale, ResourceBundle> theResourceBundleCache;
    private static final String kResourceBundle =
        "com.meldevo.m11.components.MicroLinkPowerSource.Resources.MicroLinkPowerSourceResources";

    /**
     * Constructor
     */
    public AbstractOutletGroup(IMicroLinkSlave theMicroLinkSlave,
                               IPermanentStorage thePermanentStorage,
                               ComponentID theComponentID,
                               int theIndex) {
    	theResourceBundleCache = new Hashtable<Locale, ResourceBundle>();
        this.theMicroLinkSlave = theMicroLinkSlave;
        this.thePermanentStorage = thePermanentStorage;
        this.theComponentID = theComponentID;
        this.theIndex = theIndex;
        // Runs from the constructor, so an override executes before any subclass field
        // initializers or subclass constructor body have run; it may rely only on the fields
        // assigned above.
        discoverFQUNs();
    }

    /**
     * To be implemented by child classes to devices specific to a micro-link
     * slave.
     */
    protected abstract void discoverFQUNs();

    /**
     * To be implemented by child classes. Given an abbreviated FQUN, will
     * return a fully qualified FQUN based on slave type.
     *
     * @param abrvFQUN
     * @return String
     */
    protected abstract String getFullFQUN(String abrvFQUN);

    /**
     * Returns an array of strings describing the outlet status
     *
     * @return String[]
     */
    public synchronized String[] getDescribedOutletStatus() {
        ArrayList<String> theArrayList = new ArrayList<String>();

        // Refreshes the cached theOutletStatus field before decoding it. The local list declared
        // next shadows that field, which is why the decode call reads it through
        // this.theOutletStatus.
        theOutletStatus = getOutletStatus();
        ArrayList<OutletStatusBF_bit> theOutletStatus = OutletStatusBF_bit.getEnumConstArray(this.theOutletStatus);

        // First decide on On or Off
        if (theOutletStatus.contains(OutletStatusBF_bit.STATE_ON))
            theArrayList.add(OutletStatusBF_bit.STATE_ON.getName());
        else
            theArrayList.add(OutletStatusBF_bit.STATE_OFF.getName());

        // Now decide on the various states
        if (theOutletStatus.contains(OutletStatusBF_bit.PROCESS_REBOOT))
            theArrayList.add("Rebooting");
        else if (theOutletStatus.contains(OutletStatusBF_bit.PROCESS_SHUTDOWN))
            if (theOutletStatus.contains(OutletStatusBF_bit.PENDING_LOADSHED) && !isOutletGroupShutdownIssuedByPCBE())
                theArrayList.add("LoadShedding");
            else theArrayList.add("ShuttingDown");
        else if (theOutletStatus.contains(OutletStatusBF_bit.PROCESS_SLEEP))
            theArrayList.add("Sleeping");
        else if (theOutletStatus.contains(OutletStatusBF_bit.PENDING_OFF_DELAY))
            if (theOutletStatus.contains(OutletStatusBF_bit.PENDING_LOADSHED) && !isOutletGroupShutdownIssuedByPCBE())
                theArrayList.add("TurnOffLoadShedding");
            else theArrayList.add("TurningOff");
        else if (theOutletStatus.contains(OutletStatusBF_bit.PENDING_ON_DELAY))
            theArrayList.add("TurningOn");

        // The result always holds at least one entry, the On or Off state, followed by at most one
        // process or pending state.
        return theArrayList.toArray(new String[0]);
    }

    /***************** Smart IO Model Parameters ********************/
    /***************** Maximum parameter values ********************/

    /**
     * getMaxMinimumReturnRuntimeSetting
     *
     * @return int
     */
    public synchronized int getMaxMinimumReturnRuntimeSetting() {
        return theMaxMinimumReturnRuntimeSetting;
    }
    
    public int getMaxNameLength(){
    	return theMaxNameLength;
    }

    /**
     * getMaxStayOffCountdown
     *
     * @return int
     */
    public synchronized int getMaxStayOffCountdown() {
        return theMaxStayOffCountdown;
    }

    /**
     * getMaxStayOffCountdownSetting
     *
     * @return int
     */
    public synchronized int getMaxStayOffCountdownSetting() {
        return theMaxStayOffCountdownSetting;
    }

    /**
     * getMaxTurnOffCountdown
     *
     * @return int
     */
    public synchronized int getMaxTurnOffCountdown() {
        return theMaxTurnOffCountdown;
    }

    /**
     * getMaxTurnOffCountdownSetting
     *
     * @return int
     */
    public synchronized int getMaxTurnOffCountdownSetting() {
        return theMaxTurnOffCountdownSetting;
    }

    /**
     * getMaxTurnOnCountdown
     *
     * @return int
     */
    public synchronized int getMaxTurnOnCountdown() {
        return theMaxTurnOnCountdown;
    }

    /**
     * getMaxTurnOnCountdownSetting
     *
     * @return int
     */
    public synchronized int getMaxTurnOnCountdownSetting() {
        return theMaxTurnOnCountdownSetting;
    }

    /***************** Minimum parameter values ******************/

    /**
     * getMinimumReturnRuntimeSetting
     *
     * @return int
     */
    public synchronized int getMinimumReturnRuntimeSetting() {
    	// The data item "30" is shared with setMinimumReturnRuntimeSetting and
    	// isMinimumReturnRuntimeSupported; all three must use the same abbreviated FQUN.
    	IUsageData usage = getData("30");
        return (usage != null) ? usage.toInteger() : 0;
    }

    /**
     * getMinMinimumReturnRuntimeSetting
     *
     * @return int
     */
    public synchronized int getMinMinimumReturnRuntimeSetting() {
        return theMinMinimumReturnRuntimeSetting;
    }

    /**
     * getMinStayOffCountdown
     *
     * @return int
     */
    public synchronized int getMinStayOffCountdown() {
        return theMinStayOffCountdown;
    }

    public synchronized int getMinStayOffCountdownSetting() {
        return theMinStayOffCountdownSetting;
    }

    /**
     * getMinTurnOffCountdown
     *
     * @return int
     */
    public synchronized int getMinTurnOffCountdown() {
        return theMinTurnOffCountdown;
    }

    /** getMinTurnOffCountdownSetting
        @return int   */
    public synchronized int getMinTurnOffCountdownSetting() {
        return theMinTurnOffCountdownSetting;
    }

    /** setMinTurnOffCountdownSetting
        @param turnOffCountdown int   */
    public synchronized void setMinTurnOffCountdownSetting(int turnOffCountdown) {
        this.theMinTurnOffCountdownSetting = turnOffCountdown;
    }

    /** setMaxTurnOffCountdownSetting
        @param turnOffCountdown int   */
    public synchronized void setMaxTurnOffCountdownSetting(int turnOffCountdown) {
        this.theMaxTurnOffCountdownSetting = turnOffCountdown;
    }

    /**
     * getMinTurnOnCountdown
     *
     * @return int
     */
    public synchronized int getMinTurnOnCountdown() {
        return theMinTurnOnCountdown;
    }

   /**
     * getMinTurnOnCountdownSetting
     *
     * @return int
     */
    public synchronized int getMinTurnOnCountdownSetting() {
        return theMinTurnOnCountdownSetting;
    }

    /**
     * getOutletGroup
     *
     * @return OutletGroup
     */
    @Override
    public synchronized OutletGroup getOutletGroup() {
        return theOutletGroup;
    }

    /**
     * getOutletStatusAsEnumArrayList
     *
     * @return ArrayList
     */
    public synchronized ArrayList<OutletStatusBF_bit> getOutletStatusAsEnumArrayList() {
        return OutletStatusBF_bit.getEnumConstArray(getOutletStatus());
    }

    /**
     * Returns an Integer representing the current stay off countdown value.
     *
     * @return int
     */
    @Override
    public synchronized int getStayOffCountdown() {
    	IUsageData usage = getData("2E");
    	return (usage != null) ? usage.toInteger() : 0;
    }

    /**
     * Returns an Integer representing the current turn off countdown value.
     *
     * @return int
     */
    @Override
    public synchronized int getTurnOffCountdown() {
    	// "2D" is the same item written by setTurnOffCountdown.
    	IUsageData usage = getData("2D");
    	return (usage != null) ? usage.toInteger() : 0;
    }

    /**
     * Returns an Integer representing the current turn on countdown value.
     *
     * @return int
     */
    @Override
    public synchronized int getTurnOnCountdown() {
    	// "AD" is the same item written by setTurnOnCountdown.
    	IUsageData usage = getData("AD");
    	return (usage != null) ? usage.toInteger() : 0;
    }


    /***************** Supported Attributes (Implemented for MicroLink Groups) ********************/

    // Load Shedding Configuration
    /**
     * Returns true; load shedding is always reported as supported.
     *
     * @return boolean
     */
    @Override
    public boolean isLoadShedding_supported() {
        // This is hard-coded true, independent of the connected slave, unlike the
        // minimum-return-runtime support check, which queries the descriptor.
        return true;
    }

    /***************** Additional Methods (Not defined in Interface) **********************************/

    /**
     * isManualTurnOn
     *
     * @return boolean
     */

    public synchronized boolean isManualTurnOn() {

        boolean isManualTurnOn = false;

        Integer shutdownType = IMicroLinkConstants.kShutdownValue;
        try {
            // The shutdown type is kept under a fixed "PicardComponent" ID rather than
            // theComponentID, so every outlet group reads and writes the same single value.
            shutdownType = (Integer)thePermanentStorage.readData(new ComponentID("PicardComponent"),
                                                                 "ShutdownType");
        } catch (StorageEntryException ex) {
            M11Debug.log(M11Debug.kSeverityCritical,
                         "Could not write to the permanent storage: " +
                         ex);

        }

        // The unboxed value is compared as an int. When the read fails, shutdownType keeps
        // kShutdownValue, so a storage error reports false. A successful read of a stored null
        // would throw NullPointerException at this comparison.
        if (shutdownType == IMicroLinkConstants.kManualTurnOnValue)
            isManualTurnOn = true;

        return isManualTurnOn;

    }

    /**
     * Returns the value of the theShutdownIssuedByPCBE flag
     *
     * @return boolean
     */
    public boolean isOutletGroupShutdownIssuedByPCBE() {
        return this.theShutdownIssuedByPCBE;
    }

    /**
     * isTargetOutlet
     *
     * @return boolean
     */
    public synchronized boolean isTargetOutlet() {

        // When the stored list cannot be read, getConfigFileArrayList returns an empty list, so
        // this outlet group is then reported as not a target.
        ArrayList<Integer> targetOutlets = getConfigFileArrayList("TargetOutlets");
        return targetOutlets.contains(getOutletGroupIndex());

    }

    /**
     * setManualTurnOn
     *
     * @param tof boolean
     */
    public synchronized void setManualTurnOn(boolean tof) {


        // Only two values are ever written here: kManualTurnOnValue for true and kShutdownValue
        // for false. A failed write is logged and otherwise ignored.
        Integer shutdownType = IMicroLinkConstants.kShutdownValue;
        if (tof) shutdownType = IMicroLinkConstants.kManualTurnOnValue;
        try {
            thePermanentStorage.writeData(new ComponentID("PicardComponent"),
                                     "ShutdownType",
                                     shutdownType);
        } catch (StorageEntryException ex) {
            M11Debug.log(M11Debug.kSeverityCritical,
                         "Could not write to the permanent storage: " +
                         ex);


        }
    }
    
    /**
     * Not synchronized, unlike most setters here. A change may not be seen immediately by threads
     * calling getMaxNameLength.
     */
    public void setMaxNameLength(int maxNameLength) {
        this.theMaxNameLength = maxNameLength;
    }

    /**
     * Stup the minimum return runtime setting.
     *
     * @param minRunTime int
     */
    public synchronized void setMinimumReturnRuntimeSetting(int minRunTime) {
        setData("30", minRunTime);
    }

    /**
     * Sets a flag to indicate whether PCBE issued the IMicroLinkSlave shutdown
     *
     * @param isPCBEShutdown boolean
     */
    @Override
    public void setOutletGroupShutdownIssuedByPCBE(boolean isPCBEShutdown) {
        this.theShutdownIssuedByPCBE = isPCBEShutdown;
    }

    /**
     * setTargetOutlet
     *
     * @param isTargetOutlet boolean
     */
    @Override
    public synchronized void setTargetOutlet(boolean isTargetOutlet) {

        setOutletInConfigFile(isTargetOutlet, "TargetOutlets");

    }

    /**
     * Stup the turn off countdown.
     *
     * @param turnOffCountdown int
     */
    public synchronized void setTurnOffCountdown(int turnOffCountdown) {
        theLogger.debug("turnOffCountdown: " + turnOffCountdown);
        setData("2D", turnOffCountdown);
    }


    /**
     * Stup the turn on countdown.
     *
     * @param turnOnCountdown int
     */
    public synchronized void setTurnOnCountdown(int turnOnCountdown) {
        theLogger.debug("turnOnCountdown: " + turnOnCountdown);
        setData("AD", turnOnCountdown);
    }


    /***************** Unspported Methods (Not implemented for MicroLink groups) ********************/
    /************************************************************************************************/

    /**
     * Unsupported method, returns 0.
     * Feature not supported on this product.
     *
     * @return int
     */
    public synchronized int getLoadRestartThreshold() {
        return 0;
    }

    /**
     * Unsupported method, returns 0.
     * Feature not supported on this product.
     *
     * @return int
     */
    public synchronized int getLoadShedRunTimeRemainingSetting() {
        return 0;
    }

    /**
     * Unsupported method, returns 0.
     * Feature not supported on this product.
     *
     * @return int
     */
    public synchronized int getLoadShedThreshold_Pct() {
        return 0;
    }

    /**
     * Unsupported method, returns 0.
     * Feature not supported on this product.
     *
     * @return int
     */
    public synchronized int getLoadShedTimeOnBatterySetting() {
        return 0;
    }

    /**
     * Unsupported method, returns 0.
     * Feature not supported on this product.
     *
     * @return int
     */
    public synchronized int getMaxLoadRestartThreshold_Pct() {
        return 0;
    }

    /**
     * Unsupported method, returns 0.
     * Feature not supported on this product.
     *
     * @return int
     */
    public synchronized int getMaxLoadShedRunTimeRemaining() {
        return 0;
    }

    /**
     * Unsupported method, returns 0.
     * Feature not supported on this product.
     *
     * @return int
     */
    public synchronized int getMaxLoadShedThreshold_Pct() {
        return 0;
    }

    /**
     * Unsupported method, returns 0.
     * Feature not supported on this product.
     *
     * @return int
     */
    public synchronized int getMaxLoadShedTimeOnBattery() {
        return 0;
    }

    /**
     * Unsupported method, returns 0.
     * Feature not supported on this product.
     *
     * @return int
     */
    public synchronized int getMinLoadRestartThreshold_Pct() {
        return 0;
    }

    /**
     * Unsupported method, returns 0.
     * Feature not supported on this product.
     *
     * @return int
     */
    public synchronized int getMinLoadShedRunTimeRemaining() {
        return 0;
    }

    /**
     * Unsupported method, returns 0.
     * Feature not supported on this product.
     *
     * @return int
     */
    public synchronized int getMinLoadShedThreshold_Pct() {
        return 0;
    }

    /**
     * Unsupported method, returns 0.
     * Feature not supported on this product.
     *
     * @return int
     */
    public synchronized int getMinLoadShedTimeOnBattery() {
        return 0;
    }

    /**
     * Unsupported method, returns false.
     * Feature not supported on this product.
     *
     * @return boolean
     */
    @Override
    public synchronized boolean isLoadRestartThreshold_supported() {
        return false;
    }

    /**
     * Unsupported method, returns false.
     * Feature not supported on this product.
     *
     * @return boolean
     */
    @Override
    public synchronized boolean isLoadShedThreshold_Pct_supported() {
        return false;
    }

    /**
     * Unsupported method, returns false.
     * Feature not supported on this product.
     *
     * @return boolean
     */
    @Override
    public synchronized boolean isLoadShed_ManRestartRequired_enabled() {
        return false;
    }

    /**
     * Unsupported method, returns false.
     * Feature not supported on this product.
     *
     * @return boolean
     */
    @Override
    public synchronized boolean isLoadShed_UseOffDelay_enabled() {
        return false;
    }

    /**
     * Unsupported method, returns false.
     * Feature not supported on this product.
     *
     * @return boolean
     */
    @Override
    public synchronized boolean isLoadThreshold_enabled() {
        return false;
    }

    /**
     * Unsupported method, returns false.
     * Feature not supported on this product.
     *
     * @return boolean
     */
    @Override
    public synchronized boolean isLoadThreshold_supported() {
        return false;
    }

    /**
     * Unsupported method, returns false.
     * Feature not supported on this product.
     *
     * @return boolean
     */
    public synchronized boolean isManRestartRequired_supported() {
        return false;
    }

    /**
     * Returns the value of the outlet nameability flag.
     *
     * @return boolean
     */
    @Override
    public boolean isOutletNameSupported() {
        return isOutletNameSupported;
    }

    /**
     * Unsupported method, returns false.
     * Feature not supported on this product.
     *
     * @return boolean
     */
    @Override
    public synchronized boolean isRunTimeRemaining_enabled() {
        return false;
    }

    /**
     * Unsupported method, returns false.
     * Feature not supported on this product.
     *
     * @return boolean
     */
    public synchronized boolean isRunTimeRemaining_supported() {
        return false;
    }

    /**
     * Unsupported method, returns false.
     * Feature not supported on this product.
     *
     * @return boolean
     */
    @Override
    public synchronized boolean isTimeOnBattery_enabled() {
        return false;
    }

    /**
     * Unsupported method, returns false.
     * Feature not supported on this product.
     *
     * @return boolean
     */
    public synchronized boolean isTimeOnBattery_supported() {
        return false;
    }

    /**
     * Unsupported method, returns false.
     * Feature not supported on this product.
     *
     * @return boolean
     */
    public synchronized boolean isUseOffDelay_supported() {
        return false;
    }

    /**
     * Check to see if the UPS that we are paired to supports this feature
     *
     * @return boolean
     */
    public boolean isMinimumReturnRuntimeSupported() {
        boolean isMinimumReturnRuntimeSupported = false;

        // Check for resource descriptor
        IUsageDescriptor descriptor = getDescriptor("30");

    	if (null != descriptor) {
            isMinimumReturnRuntimeSupported = true;
        } else
            if (M11Debug.Development) M11Debug.log("Descriptor not supported by UPS");

        return isMinimumReturnRuntimeSupported;
    }

    /**
     * Unsupported method.
     * Feature not supported on this product.
     */
    public synchronized void setLoadRestartThreshold(int loadRestartThreshold) {

    }

    /**
     * Unsupported method.
     * Feature not supported on this product.
     */
    public synchronized void setLoadShedConfigSetting_BF(int aloadShedConfigSetting_BF) {

    }

    /**
     * Unsupported method.
     * Feature not supported on this product.
     */
    public synchronized void setLoadShedRunTimeRemainingSetting(int loadShedRunTimeRemainingSetting) {

    }

    /**
     * Unsupported method.
     * Feature not supported on this product.
     */
    public synchronized void setLoadShedThreshold_Pct(int loadShedThreshold_Pct) {

    }

    /**
     * Unsupported method.
     * Feature not supported on this product.
     */
    public synchronized void setLoadShedTimeOnBatterySetting(int loadShedTimeOnBatterySetting) {

    }

    /**
     * Unsupported method.
     * Feature not supported on this product.
     */
    public synchronized void setLoadShed_ManRestartRequired_enabled(boolean aloadShed_ManRestartRequired_enabled) {

    }

    /**
     * Unsupported method.
     * Feature not supported on this product.
     */
    public synchronized void setLoadShed_UseOffDelay_enabled(boolean loadShed_UseOffDelay_enabled) {

    }

    /**
     * Unsupported method.
     * Feature not supported on this product.
     */
    public synchronized void setLoadThreshold_enabled(boolean aloadThreshold_enabled) {

    }

    /**
     * Unsupported method.
     * Feature not supported on this product.
     */
    public synchronized void setRunTimeRemaining_enabled(boolean arunTimeRemaining_enabled) {

    }

    /**
     * Unsupported method.
     * Feature not supported on this product.
     */
    public synchronized void setTimeOnBattery_enabled(boolean atimeOnBattery_enabled) {

    }

    /**
     * Gets the value of the ArrayList stored in the TargetOutlets for the
     * current outlet.
     *
     * @return ArrayList
     */
    protected ArrayList<Integer> getConfigFileArrayList(String theWToken) {
        ArrayList<Integer> theOutletArrayList = new ArrayList<Integer>();

        try {
            // The cast is unchecked. It only catches a stored value that is not an ArrayList;
            // elements that are not Integers pass through, and contains() on them will simply not
            // match an Integer index.
            theOutletArrayList =
                    (ArrayList<Integer>)thePermanentStorage.readData(theComponentID,
                                                                     theWToken);
        } catch (StorageEntryException ex) {
            if (M11Debug.Development)
                M11Debug.log("Could not read data from the permanent storage: " +
                             ex);

        } catch (ClassCastException ex) {
            if (M11Debug.Development)
                M11Debug.log("Did not retrieve target outlets from permanent storage as an Integer: " +
                             ex);
        }

        // This is never null after a read exception, because the empty list assigned above is
        // kept. After a successful read it is whatever the storage returned, which may be null for
        // an absent entry.
        return theOutletArrayList;
    }

    /**
     * Retrieves an IUsageDescriptor from the MicroLink slave. If the item is not available
     * this method returns null. Also, if the item's descriptor is not supported, null
     * is returned.
     *
     * @param abrvFQUN The full or partial FQUN of the item to retrieve.
     * @return An IUsageDescriptor for the specified usage.
     */
    protected IUsageDescriptor getDescriptor(String abrvFQUN) {
        IUsageDescriptor data = null;

        if (null != abrvFQUN) {
            try {
                String fqun = getFullFQUN(abrvFQUN);
                // Any failure, including one thrown by getFullFQUN, is swallowed and yields null.
                // Callers such as isMinimumReturnRuntimeSupported treat null as "not supported".
                data = theMicroLinkSlave.getUsageDescriptor(fqun);
            } catch (Exception e) {
                if(M11Debug.Development) M11Debug.log(String.format("Exception thrown in getOneDescriptor(%s), Exception: %s", abrvFQUN, e));
            }
        }
        else if(M11Debug.Development) M11Debug.log("getData() - null usage passed in");

        return data;
    }

    /**
     * getData is used to retrieve one piece of data from the MicroLink slave. If the item
     * is not available this method returns null.
     *
     * @param abrvFQUN The full or partial FQUN of the item to retrieve. If a partial FQUN is
     * specified, the specific outlet will be used to find the full FQUN.
     * @return An object holding the data.
     */
    protected IUsageData getData(String abrvFQUN) {
        IUsageData data = null;

	if ( null != abrvFQUN ) {
            try {
                String fqun = getFullFQUN(abrvFQUN);
                // A CommunicationException is logged and null is returned; the countdown getters
                // read null as 0.
                data = theMicroLinkSlave.getData(fqun);
            } catch (CommunicationException e) {
                theLogger.error("Exception thrown in getData(" + abrvFQUN + "): " + e);
            }
        } else {
            if(M11Debug.Development) M11Debug.log("getData() - null usage passed in");
        }

	    return data;
    }

    /**
     * The labels follow the agent's locale (IPCBESettings.getLocale()), so this one is not kept.
     */
    public void setLocale(Locale locale) {
    }

    protected String getOutletLabel(String outletLabel) {
        String resString = null;
        ResourceBundle resBundle = null;
        IPCBESettings theConfig =
            DataModelRegistry.getDataModel(IPCBESettings.class);

        // check to see if the bundle is in the cache, if so, don't recompute it.
        resBundle = theResourceBundleCache.get(theConfig.getLocale());

        try {
            if (null == resBundle) {
                // The no-fallback control stops the lookup from falling back to the default
                // locale's bundle. A missing bundle for the configured locale throws, and the
                // hard-coded English default label is used instead.
                resBundle =
                        ResourceBundle.getBundle(kResourceBundle, theConfig.getLocale(), ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES));
                theResourceBundleCache.put(theConfig.getLocale(), resBundle);
            }
            resString = resBundle.getString(outletLabel);
        } catch (Exception e) {
            resString = getDefaultOutletLabel(outletLabel);
        }
        
        // Catches a bundle entry that is present but empty as well as a null result, so the caller
        // always receives a non-empty label.
        if(resString==null || resString.equals(""))
        	resString = getDefaultOutletLabel(outletLabel);

        return resString;
    }

    /**
     * Sets the default outlet name if the component bundle is not available.
     *
     * @param outletLabel Name of the outlet.
     * @return the resouce string of the outlet label
     */
    private String getDefaultOutletLabel(String outletLabel){
        // This logs on every call, including the empty-string path above. It is not limited to
        // missing bundles.
        M11Debug.log("Cannot load a needed resource called: " + outletLabel);
        String defaultoutletlabel = "Outlet Group";
        // Only "MainOutletGroupLabel" gets a distinct default. Every other key falls back to the
        // generic label. A null outletLabel would throw here.
        if (outletLabel.equals("MainOutletGroupLabel")) {
            defaultoutletlabel = "Main Outlet Group";
        }

        return defaultoutletlabel;
    }

    /**
     * readData returns via the permanent storage class the value of the key/value pair from the
     * perminantStorage class
     *
     * @param theWToken String
     * @return Object
     */
    protected Object readData(String theWToken) {
        Object value = null;
        try {
            value = thePermanentStorage.readData(theComponentID, theWToken);
        } catch (StorageEntryException ex) {
            if (M11Debug.Development)
                M11Debug.log(M11Debug.kSeverityCritical,
                             "Could not read data from the permanent storage: " + ex);
        }
        // Returns null both for a failed read and for an absent entry, so callers cannot tell the
        // two apart.
        return value;

    }

    /**
     * Define some methods to read and write data
     *
     * @param abrvFQUN The abbreviated FQUN of the item to set data for. This FQUN
     * will be converted to a full FQUN using the specific outlet used by this
     * object.
     * @param value
     */
    protected void setData(String abrvFQUN, Object value) {
        // Initialized so the error log below can print an empty fqun when getFullFQUN itself
        // throws.
        String fqun = "";
        try {
            fqun = getFullFQUN(abrvFQUN);
            // Any exception is logged and swallowed, so callers such as setTurnOffCountdown get no
            // indication that the slave rejected the write or was unreachable.
            theMicroLinkSlave.setData(fqun, value);
        } catch (Exception e) {
            theLogger.error(String.format("Exception thrown in setData(%s,%s), fqun: %s Exception: %s",
                               abrvFQUN, value, fqun, e));
        }

    }

    /**
     * Sets the targetOutlet value of the MAP that is stored in the PermanentStorage class
     * targetOutlet is stored as a ArrayList of Integers, with the value of the Integer represented
     * by the outletGroup index.
     * The outlet index is added or remove depending on the value of 'enable'
     *
     * @param enable boolean
     * @param theWToken String
     */
    protected void setOutletInConfigFile(boolean enable, String theWToken) {

        boolean isDirty = true;
        // Read-modify-write on the shared token. The list is rewritten as a whole, so concurrent
        // updates from different group instances under the same component ID could overwrite each
        // other. This method itself is not synchronized and relies on its synchronized callers.
        ArrayList<Integer> theOutletArrayList = getConfigFileArrayList(theWToken);

        if (enable) {
            // Guards against duplicates, so each index appears at most once and the remove below
            // needs only one removal.
            if (!theOutletArrayList.contains(getOutletGroupIndex()))
                theOutletArrayList.add(getOutletGroupIndex());
            else
                isDirty = false;
        } else {
            // Removal goes through indexOf so that the int overload remove(index) is called.
            // Calling remove with the boxed index directly would remove by value instead.
            if (theOutletArrayList.contains(getOutletGroupIndex()))
                theOutletArrayList.remove(theOutletArrayList.indexOf(getOutletGroupIndex()));
            else
                isDirty = false;

        }

        // Storage is only written when the membership actually changed, which avoids rewriting
        // persistent storage for a no-op toggle.
        if (isDirty)
            try {
                thePermanentStorage.writeData(theComponentID, theWToken,
                                              theOutletArrayList);
            } catch (StorageEntryException ex) {
                M11Debug.log(M11Debug.kSeverityCritical,
                             "Could not write to the permanent storage: " + ex);
            }

    }

    /**
     * writeData is used to write the specified data to local, non volatile memory. The data will be
     * serialized in the storage process so the data must support Serializable or
     * SmartSerializable. This method does nothing if the storage token is null.
     *
     * @param theWToken String
     * @param theData Object
     */
    protected void writeData(String theWToken, Object theData) {

        try {
            // A null token is silently skipped rather than passed to storage.
            if (null != theWToken)
                thePermanentStorage.writeData(theComponentID,
                                              theWToken, theData);
        } catch (StorageEntryException ex) {
            if(M11Debug.Development)M11Debug.log(M11Debug.kSeverityCritical,
                         "Could not write to the permanent storage: " + ex);


        }

    }

}
