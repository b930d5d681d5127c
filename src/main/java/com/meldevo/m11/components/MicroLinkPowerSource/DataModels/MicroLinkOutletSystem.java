package com.meldevo.m11.components.MicroLinkPowerSource.DataModels;

import com.meldevo.m11.components.MicroLinkPowerSource.Device.Interfaces.IMicroLinkSlave;
import com.meldevo.datamodel.DataModelException;
import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IEventGenerator;
import com.meldevo.datamodel.IMainOutletGroup;
import com.meldevo.datamodel.IOSShutdown;
import com.meldevo.datamodel.IOutletCommandValidator;
import com.meldevo.datamodel.IOutletSystem;
import com.meldevo.datamodel.ISwitchedOutletGroup;
import com.meldevo.interfaces.IDetectCallback;
import com.meldevo.interfaces.IMicroLinkConstants;
import com.meldevo.lib.microlink.TimeoutException;
import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.arch.storage.StorageEntryException;
import com.meldevo.m11.components.MicroLinkPowerSource.Device.modules.shutdown.adapters.CadillacAdapter;
import com.meldevo.m11.components.MicroLinkPowerSource.Device.modules.shutdown.adapters.IAdapter;
import com.meldevo.m11.components.MicroLinkPowerSource.Device.modules.shutdown.adapters.LynxAdapter;
import com.meldevo.m11.components.MicroLinkPowerSource.Exceptions.MicroLinkWriteException;
import com.meldevo.util.IM11ConfigConstants;

import java.util.ArrayList;
import java.util.Locale;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Outlet system of a MicroLink connected UPS. Discovers the outlet groups once the
 * device is detected and sends outlet commands through the shutdown adapter.
 */
public class MicroLinkOutletSystem implements IOutletSystem, IDetectCallback, IMicroLinkConstants
{
    private static final Logger theLogger = LogManager.getLogger(MicroLinkOutletSystem.class);
    private static String theLastLogStatement = "";

    private static final boolean UNUSED_INDICATOR = false;

    /** Number of milliseconds to wait after cancelling a command that includes the PCBE outlet group. */
    private static final int CANCEL_DELAY = 2000;

    /** Constant for storing to permanent storage that the outlets have been configured. */
    private static final String kOutletsConfigured = "1";
    /** Temporary copy of whether the outlets have been configured, to reduce reads to Permanent storage. */
    private static String theHaveOutletsBeenConfigured = null;

    private ISwitchedOutletGroup theDefaultOutletGroup = null;
    private ArrayList<ISwitchedOutletGroup> switchedOutletGroups = new ArrayList<ISwitchedOutletGroup>();
    private IMainOutletGroup unswitchedOutletGroup;

    // the outlet command validator
    private IOutletCommandValidator theOutletCommandValidator;

    private IMicroLinkSlave theMicroLinkSlave;
    private IPermanentStorage thePermanentStorage;
    private ComponentID theComponentID;
    private IAdapter theShutdownAdapter;
    private IOSShutdown theOSShutdown;

    // MicroLink bit field values identifying each outlet group
    private int microLinkUnswitchedOutlet = 0x100;
    private int microLinkFirstSwitchedOutlet = 0x200;
    private int microLinkSecondSwitchedOutlet = 0x400;
    private int microLinkThirdSwitchedOutlet = 0x800;
    private int microLinkOutletBits[] = { microLinkUnswitchedOutlet,
                                          microLinkFirstSwitchedOutlet,
                                          microLinkSecondSwitchedOutlet, 
                                          microLinkThirdSwitchedOutlet };

    private boolean isDeviceReady = false;

    private IEventGenerator theEventGenerator;

    public MicroLinkOutletSystem(IMicroLinkSlave theMicroLinkSlave,
                                 IPermanentStorage thePermanentStorage,
                                 ComponentID theComponentID) {

        MicroLinkOutletSystem.theLogger.debug("new MicroLinkOutletSystem");
        this.theMicroLinkSlave = theMicroLinkSlave;
        this.theMicroLinkSlave.addDetectCallbackListener(this);
        this.thePermanentStorage = thePermanentStorage;
        this.theComponentID = theComponentID;
        this.theOutletCommandValidator = new OutletCommandValidator();
    }

    /**
     * Does the ArrayList contain a PCBE outlet group
     * @param outletsToCheck ArrayList of OutletGroup indices.
     * @return true if the PCBE outlet group exists within the ArrayList
     */
    @Override
    public boolean containsPCBEOutletGroup(ArrayList<Integer> outletsToCheck)
    {
        boolean isPcbeOutlet = false;
        for (Integer outletIndex : outletsToCheck)
        {
            ISwitchedOutletGroup outletGroup = getOutletGroup(outletIndex);
            if (outletGroup != null)
            {
                if (outletGroup.ispcbeOutlet())
                {
                    isPcbeOutlet = true;
                    break;
                }
            }
        }
        return isPcbeOutlet;
    }

    /**
     * Does the ArrayList contain a Main outlet group
     * @param outletsToCheck ArrayList of OutletGroup indices.
     * @return true if the Main outlet group exists within the ArrayList
     */
    public boolean containsMainOutletGroup(ArrayList<Integer> outletsToCheck)
    {
        boolean isMainOutletGroup = false;
        for (Integer outletIndex : outletsToCheck)
        {
            ISwitchedOutletGroup outletGroup = getOutletGroup(outletIndex);
            if (outletGroup != null)
            {
                if (outletGroup.isMainOutlet())
                {
                    isMainOutletGroup = true;
                    break;
                }
            }
        }
        return isMainOutletGroup;
    }

    /**
     * Find the indices in the ArrayList that are not a valid IOutletGroup.
     * @param outletsToCheck ArrayList of OutletGroup indices.
     * @return the indices that do not match an existing outlet group
     */
    public ArrayList<Integer> containsInvalidOutletGroup(ArrayList<Integer> outletsToCheck)
    {
        ArrayList<Integer> invalidOutletGroupList = new ArrayList<Integer>();
        
        for (int outletIndex : outletsToCheck)
        {
            if (getOutletGroup(outletIndex) == null)
            {
                invalidOutletGroupList.add(outletIndex);
            }
        }
        return invalidOutletGroupList;
    }

    /**
     * Get all outlet groups, the main outlet group first if present.
     * @return all outlet groups
     */
    @Override
    public ArrayList<ISwitchedOutletGroup> getAllOutletGroups()
    {
        ArrayList<ISwitchedOutletGroup> outletGroupList = new ArrayList<ISwitchedOutletGroup>();
        // The main group always comes first. Lookups by index or type return the first match in
        // this order.
        if (isMainOutletGroup())
        {
            outletGroupList.add(unswitchedOutletGroup);
        }
        outletGroupList.addAll(switchedOutletGroups);
        return outletGroupList;
    }

    /**
     * @param newLocale the locale of the page that shows the outlet groups, handed to each group
     */
    public void setLocale(Locale newLocale) {
        for (ISwitchedOutletGroup currentOutletGroup : getAllOutletGroups()) {
            currentOutletGroup.setLocale(newLocale);
        }
    }

    
    /**
     * Get the indices of all outlet groups, the main outlet group first if present.
     * @return all outlet group indices
     */
    public ArrayList<Integer> getAllOutletGroupIndices()
    {
        ArrayList<Integer> outletGroupIndicesList = new ArrayList<Integer>();
        if (isMainOutletGroup())
        {
            outletGroupIndicesList.add(unswitchedOutletGroup.getOutletGroupIndex());
        }
        for (ISwitchedOutletGroup specificOutletGroup : switchedOutletGroups)
        {
            outletGroupIndicesList.add(specificOutletGroup.getOutletGroupIndex());
        }
        return outletGroupIndicesList;
    }
    
    
    /**
     * Return the ArrayList containing the switched outlets.
     * @return ArrayList of switched outlet groups
     */
    public ArrayList<ISwitchedOutletGroup> getAllSwitchedOutletGroups() {
        // Returns the internal list itself, so changes made by callers alter this outlet system.
        return switchedOutletGroups;
    }

    
    /**
     * Returns the default PCBE OutletGroup
     * @return the default outlet group
     */
    public ISwitchedOutletGroup getDefaultPCBEOutletGroup()
    {
        return theDefaultOutletGroup;
    }
    
    
    /**
     * Get the utility to validate commands against states.
     * @return IOutletCommandValidator
     */
    public IOutletCommandValidator getOutletCommandValidator() {
        return theOutletCommandValidator;
    }

    
    /**
     * Return the outlet group at the desired index.
     * @param outletGroupIndex
     * @return the outlet group, or null if none has this index
     */
    public ISwitchedOutletGroup getOutletGroup(int outletGroupIndex) {
        ISwitchedOutletGroup outletGroupToReturn = null;
        
        // does the OutletGroup exist
        for (ISwitchedOutletGroup specificOutletGroup : getAllOutletGroups())
        {
            if (specificOutletGroup.getOutletGroupIndex() == outletGroupIndex)
            {
                outletGroupToReturn = specificOutletGroup;
                break;
            }
        }
        return outletGroupToReturn;
    }

    
    /**
     * Return the outlet group of the desired type.
     * @param outletGroup
     * @return the outlet group, or null if none matches
     */
    @Override
    public ISwitchedOutletGroup getOutletGroup(ISwitchedOutletGroup.OutletGroup outletGroup) {
        ISwitchedOutletGroup outletGroupToReturn = null;
        
        // does the OutletGroup exist
        for (ISwitchedOutletGroup specificOutletGroup : getAllOutletGroups())
        {
            if ((specificOutletGroup.getOutletGroup() != null) && (specificOutletGroup.getOutletGroup() == outletGroup))
            {
                outletGroupToReturn = specificOutletGroup;
                break;
            }
        }
        return outletGroupToReturn;
    }

    
    /**
     * Get the outlet groups with the index given in 'outletGroupIndices'
     * @param outletGroupIndices
     * @return an ArrayList of the outlet groups with the given indices, if the index doesn't exist then it is not added
     */
    @Override
    public ArrayList<ISwitchedOutletGroup> getOutletGroups(ArrayList<Integer> outletGroupIndices)
    {
        ArrayList<ISwitchedOutletGroup> outletGroupList = new ArrayList<ISwitchedOutletGroup>();
        for (ISwitchedOutletGroup specificOutletGroup : getAllOutletGroups())
        {
            if (outletGroupIndices.contains(specificOutletGroup.getOutletGroupIndex()))
            {
                outletGroupList.add(specificOutletGroup);
            }
        }
        return outletGroupList;
    }
    
    
    /**
     * Get the PCBE outlet group.
     * @return the PCBE outlet group, or null if there is none
     */
    @Override
    public ISwitchedOutletGroup getPCBEOutletGroup()
    {
        ISwitchedOutletGroup pcbeOG = null;
        for (ISwitchedOutletGroup specificOG : getAllOutletGroups())
        {
            if (specificOG.ispcbeOutlet())
            {
                pcbeOG = specificOG;
                break;
            }
        }
        return pcbeOG;
    }


    /**
     * Get the main outlet group.
     * @return the main outlet group, or null if there is none
     */
    @Override
    public ISwitchedOutletGroup getMainOutletGroup()
    {
        ISwitchedOutletGroup mainOG = null;
        for (ISwitchedOutletGroup specificOG : getAllOutletGroups())
        {
            if (specificOG.isMainOutlet())
            {
                mainOG = specificOG;
                break;
            }
        }
        return mainOG;
    }


    /**
     * Read the target outlet indices from permanent storage.
     * @return the target outlet indices, empty if they could not be read
     */
    @Override
    public synchronized ArrayList<Integer> getTargetOutlets()
    {
        ArrayList<Integer> targetOutlets = new ArrayList<Integer>();
        try
        {
            // A stored value of another type, or a list holding non-Integer elements, is not
            // caught here. Non-Integer elements fail later, when the list is iterated as Integer.
            targetOutlets = (ArrayList<Integer>)thePermanentStorage.readData(theComponentID, "TargetOutlets");
        }
        catch (StorageEntryException se)
        {
            // A failed read returns the empty list created above, not null.
            if (theLogger.isDebugEnabled())
            {
                theLogger.debug("Could not read data from the permanent storage: " + se);
            }
        }
        catch (ClassCastException cce)
        {
            if (theLogger.isDebugEnabled())
            {
                theLogger.debug("Did not retrieve target outlets from permanent storage as an Integer: " + cce);
            }
        }
        return targetOutlets;
    }

    /**
     * Returns an ArrayList of those targets that are in a valid state for the command
     * @param desiredCommand the command
     * @param targetOutletIndices target outlets as a list of integers
     * @return ArrayList<Integer> target outlets as a list of integers that are valid for command
     */
    @Override
    public ArrayList<Integer> removeTargetOutletsInInvalidState(ISwitchedOutletGroup.OutletGroupCommand desiredCommand, ArrayList<Integer> targetOutletIndices)
    {
        ArrayList<Integer> validTargetOutletIndices = new ArrayList<Integer>();

        // Logs "g n" when the list is null, otherwise "g " followed by its size.
        String v = (null==targetOutletIndices) ? "g n" : "g " + targetOutletIndices.size();
        theLogger.warn(v);
        // if nothing passed in make empty
        if (targetOutletIndices == null)
        {
            targetOutletIndices = new ArrayList<Integer>();
        }

        for (Integer specificOutletGroupIndex : targetOutletIndices)
        {
            ISwitchedOutletGroup specificOutletGroup = getOutletGroup(specificOutletGroupIndex);
            boolean isTargetValid = true;
            if (specificOutletGroup == null)
            {
                theLogger.info("OG Index: " +  specificOutletGroupIndex + " does not exist, skipping...");
                continue;
            }

            int theOutletStatusType = specificOutletGroup.getOutletStatus();
            theLogger.warn("OG Index: " + specificOutletGroupIndex + " outletStatus: " + theOutletStatusType);

            // Every command that is not an ON command, CANCEL_COMMAND included, is checked against
            // the off and pending-off bits.
            if ( (desiredCommand != ISwitchedOutletGroup.OutletGroupCommand.ON_IMMEDIATELY)
                && (desiredCommand != ISwitchedOutletGroup.OutletGroupCommand.ON_DELAY))
            {
                // off type commands are rejected for outlet groups already off or going off
                if( ISwitchedOutletGroup.OutletStatusBF_bit.isStatusbitSet(theOutletStatusType, ISwitchedOutletGroup.OutletStatusBF_bit.STATE_OFF) ||
                        ISwitchedOutletGroup.OutletStatusBF_bit.isStatusbitSet(theOutletStatusType, ISwitchedOutletGroup.OutletStatusBF_bit.PROCESS_REBOOT) ||
                        ISwitchedOutletGroup.OutletStatusBF_bit.isStatusbitSet(theOutletStatusType, ISwitchedOutletGroup.OutletStatusBF_bit.PROCESS_SHUTDOWN) ||
                        ISwitchedOutletGroup.OutletStatusBF_bit.isStatusbitSet(theOutletStatusType, ISwitchedOutletGroup.OutletStatusBF_bit.PROCESS_SLEEP) ||
                        ISwitchedOutletGroup.OutletStatusBF_bit.isStatusbitSet(theOutletStatusType, ISwitchedOutletGroup.OutletStatusBF_bit.PENDING_OFF_DELAY) )
                {
                    isTargetValid = false;
                }
            }
            else
            {
                // on commands are rejected for outlet groups already on
                if (ISwitchedOutletGroup.OutletStatusBF_bit.isStatusbitSet(theOutletStatusType, ISwitchedOutletGroup.OutletStatusBF_bit.STATE_ON))
                {
                    isTargetValid = false;
                }
                if (desiredCommand == ISwitchedOutletGroup.OutletGroupCommand.ON_DELAY)
                {
                    theLogger.warn("Full validation of on with delay command not implemented, as currently only hit through outlet control screen which validates.");
                }
            }

            if (isTargetValid)
            {
                validTargetOutletIndices.add(specificOutletGroupIndex);
                theLogger.warn( "target added: " + specificOutletGroup.getOutletLabel() + " for command: " + desiredCommand.toString() + " outlet status: " + theOutletStatusType );
            }
            else
            {
                theLogger.warn( "target rejected: " + specificOutletGroup.getOutletLabel() + " for command: " + desiredCommand.toString() + " outlet status: " + theOutletStatusType );
            }
        }

        return validTargetOutletIndices;
    }

    
    
    
    /**
     * Get the outlets that are the target from permanent storage
     * @return OutletGroups that are the targets
     */
    @Override
    public ArrayList<ISwitchedOutletGroup> getTargetOutletGroups()
    {
        ArrayList<ISwitchedOutletGroup> targetOutletGroups = new ArrayList<ISwitchedOutletGroup>();
        for (Integer specificTarget : this.getTargetOutlets())
        {
            ISwitchedOutletGroup specificOutletGroup = getOutletGroup(specificTarget);
            if (specificOutletGroup != null)
            {
                targetOutletGroups.add(specificOutletGroup);
            }
        }
        return targetOutletGroups;
    }

    
    /**
     * Is there a Main OutletGroup.
     * @return true if the main outlet group exists, false if not
     */
    public boolean isMainOutletGroup()
    {
        return (this.unswitchedOutletGroup != null);
    }

    /**
     * Check if tooltips are to be shown.
     * @return true if the tooltips are to be shown, true as well if the setting could not be read
     */
    public boolean isShowOutletCfgTooltips()
    {
        boolean showTooltips = true;
        try
        {
            // If the stored value is null, unboxing throws NullPointerException; only
            // StorageEntryException falls back to true.
            showTooltips = (Boolean) thePermanentStorage.readData(IM11ConfigConstants.kPicardComponentID, "OutletCfgTooltips");            
        }
        catch (StorageEntryException se)
        {
            theLogger.error("Failed to read from permanent storage: " + se);
        }
        return showTooltips;
    }
    

    /**
     * Set whether the tooltips should be shown
     * @param showToolTips
     */
    public void setShowOutletCfgTooltips(boolean showToolTips)
    {
        try
        {
            thePermanentStorage.writeData(IM11ConfigConstants.kPicardComponentID, "OutletCfgTooltips", showToolTips);
        }
        catch (StorageEntryException se)
        {
            theLogger.error("Could not write to the permanent storage: " + se);
        }        
    }


    /**
     * Set whether the outlet group has been turned off as part of a shutdown command issued by the PCBE display (etc).
     *
     * @param targetOutletGroups Set of outlet Groups to set
     * @param hasBeenShutdown Flag for shutdown so far of OutletGroup.
     */
    public void setOutletGroupShutdownIssuedByPCBE(ArrayList<Integer> targetOutletGroups, boolean hasBeenShutdown)
    {
        // iterate the OutletGroups and call the setShutdownIssuedByPCBE()
        for (Integer specificTarget : targetOutletGroups)
        {
            ISwitchedOutletGroup specificOutletGroup = getOutletGroup(specificTarget);
            // Assertions are usually disabled, so an unknown index throws NullPointerException on
            // the next line.
            assert(specificOutletGroup != null);
           specificOutletGroup.setOutletGroupShutdownIssuedByPCBE(hasBeenShutdown);
        }
    }    


    /**
     * Are there any Outlet Groups that support load shedding.
     * @return true if load shedding is supported
     */
    public boolean isLoadSheddingSupported()
    {
        boolean isSupported = false;
        for (ISwitchedOutletGroup thisOutletGroup : this.getAllOutletGroups())
        {
            if (thisOutletGroup.isLoadShedding_supported())
            {
                isSupported = true;
                break;
            }
        }
        return isSupported;
    }


    /**
     * Whether any of the outlets have load shedding enabled.
     * @return true if load shedding is currently enabled for at least one Outlet Group
     */
    public boolean isLoadSheddingEnabled()
    {
        boolean isEnabled = false;
        for (ISwitchedOutletGroup thisOutletGroup : this.getAllOutletGroups())
        {
            // Once one group reports enabled, the remaining groups are no longer queried.
            if (!isEnabled)
            {
                isEnabled = (thisOutletGroup.isRunTimeRemaining_enabled() ||
                        thisOutletGroup.isTimeOnBattery_enabled() ||
                        thisOutletGroup.isLoadThreshold_enabled());
            }
        }
        return isEnabled;
    }


    /**
     * Is the outlet setup feature supported.
     *
     * @return true if the outlet setup is supported.
     */
    public boolean isOutletSetupSupported()
    {
        // Outlet setup is offered when there are two or more groups, or when any group can be
        // renamed.
        return ((getAllOutletGroups().size() > 1) || isRenamingOutletGroupsSupported());
    }

    
    /**
     * Is the Manual Turn on Feature Enabled
     * @return true if the stored shutdown type is manual turn on
     */
    public boolean isManualTurnOn()
    {
        boolean manualOn = false;
        Integer shutdownType = IMicroLinkConstants.kShutdownValue;
        try
        {
            // If the stored value is null, the equals call below throws NullPointerException.
            shutdownType = (Integer) thePermanentStorage.readData(
                    IM11ConfigConstants.kPicardComponentID, "ShutdownType");
        }
        catch (StorageEntryException se)
        {
            theLogger.error("Could not write to the permanent storage: " + se);
        }
        if (shutdownType.equals(IMicroLinkConstants.kManualTurnOnValue))
        {
            manualOn = true;
        }
        return manualOn;
    }

    
    /**
     * Returns true if Outlet/OutletGroups feature is present for the UPS.
     * @return true if the Outlet/OutletGroups feature is present for the UPS
     */
    public boolean isOutletGroupsSupported()
    {
        int numberOfOutletGroups = switchedOutletGroups.size();
        if (isMainOutletGroup())
        {
            numberOfOutletGroups++;
        }
        return numberOfOutletGroups > 0;
    }
    

    /**
     * Method to tell the client that the renaming of a outlet group is allowed
     *
     * @return boolean whether renaming is allowed
     */
    public boolean isRenamingOutletGroupsSupported()
    {
        boolean isNameSupported = false;
        for (ISwitchedOutletGroup thisOutletGroup : this.getAllOutletGroups())
        {
            if (thisOutletGroup.isOutletNameSupported())
            {
                isNameSupported = true;
                break;
            }
        }
        return isNameSupported;
    }
    
    
    /**
     * Sets whether the turn on feature is enabled.
     * @param enabled
     */
    public void setManualTurnOn(boolean enabled)
    {
        Integer shutdownType = IMicroLinkConstants.kShutdownValue;
        if (enabled)
        {
            shutdownType = IMicroLinkConstants.kManualTurnOnValue;
        }
    
        try 
        {
            thePermanentStorage.writeData(IM11ConfigConstants.kPicardComponentID, "ShutdownType", shutdownType);
        } 
        catch (StorageEntryException se)
        {
            theLogger.error("Could not write to the permanent storage: " + se);
        }
    }

    
    /**
     * Set a flag to say that the Outlet Groups have been configured.
     */
    public void setOutletsHaveBeenConfigured()
    {
        // Only write this out, if it is not already set.
        if ((theHaveOutletsBeenConfigured == null) || (!theHaveOutletsBeenConfigured.equals(kOutletsConfigured)))
        {
            try
            {
                thePermanentStorage.writeData(IM11ConfigConstants.kPicardComponentID, "OutletGroupsConfigured", kOutletsConfigured);
                theHaveOutletsBeenConfigured = kOutletsConfigured;
            }
            catch (StorageEntryException se)
            {
                if (theLogger.isDebugEnabled())
                {
                    theLogger.debug("Failure writing kOutletsConfigured to permanent storage: " + se);
                }
            }
        }
    }

    
    /**
     * Has the outlets been configured. Always true when there is only one outlet group.
     *
     * @return true if the outlets have been configured.  Otherwise false.
     */
    public boolean getOutletsHaveBeenConfigured()
    {
        boolean configured = false;
        // With exactly one outlet group, the outlets count as configured without reading storage.
        // With zero groups, storage is read.
        if (getAllOutletGroups().size() == 1)
        {
            configured = true;
        }
        else
        {
            try
            {
                String readValue = (String) thePermanentStorage.readData(IM11ConfigConstants.kPicardComponentID, "OutletGroupsConfigured");
                // A missing or null stored value throws NullPointerException here; it is not
                // caught as StorageEntryException.
                if (readValue.equals(kOutletsConfigured))
                {
                    configured = true;
                }
            }
            catch (StorageEntryException se)
            {
            }
        }
        return configured;
    }


    /**
     * Issue command to the specified outletGroupIndices.
     * Target outlet groups not in a valid state for the command are skipped.
     *
     * @param command
     * @param outletGroupIndices
     * @throws DataModelException
     */
    @Override
    public void issueCommandToTargetOutlets(ISwitchedOutletGroup.OutletGroupCommand command, ArrayList<Integer> outletGroupIndices)
        throws DataModelException
    {
        theLogger.info(String.format("issueCommandToTargetOutlets(%s) - called", command));
        // iterate around the targets
        if ((command != null) && (outletGroupIndices != null))
        {
            // Each case maps the command to the delayOrDelayOff, rebootOrSleep and sleeping flags
            // of commandTargetOutlets. For example, REBOOT_DELAY sends (true, true, true) and
            // ON_DELAY sends (false, true, true). Commands not listed here are ignored.
            switch(command)
            {
                case ON_IMMEDIATELY:
                    commandTargetOutlets(ISwitchedOutletGroup.OutletGroupCommand.ON_IMMEDIATELY, false, false, true, outletGroupIndices);
                    break;
                case ON_DELAY:
                    commandTargetOutlets(ISwitchedOutletGroup.OutletGroupCommand.ON_DELAY, false, true, true, outletGroupIndices);
                    break;
                case OFF_IMMEDIATELY:
                    commandTargetOutlets(command, false, false, false, outletGroupIndices);
                    break;
                case OFF_DELAY:
                    commandTargetOutlets(command, true, false, false, outletGroupIndices);
                    break;
                case SHUTDOWN_IMMEDIATELY:
                    commandTargetOutlets(command, false, true, false, outletGroupIndices);
                    break;
                case SHUTDOWN_DELAY:
                    commandTargetOutlets(command, true, true, false, outletGroupIndices);
                    break;
                case REBOOT_IMMEDIATELY:
                    commandTargetOutlets(command, false, true, true, outletGroupIndices);
                    break;
                case REBOOT_DELAY:
                    commandTargetOutlets(command, true, true, true, outletGroupIndices);
                    break;
                case CANCEL_COMMAND:
                    // Cancel skips removeTargetOutletsInInvalidState and checkDeviceReady. If the
                    // device was never detected, theShutdownAdapter is null and the call fails
                    // with a DataModelException.
                    cancelCommand(outletGroupIndices);
                    break;
                default:
                    break;
            }
        }
        else
        {
            theLogger.info("issueCommandToTargetOutlets() - null passed in");
        }
    }


    /**
     * Request to the UPS to cancel the last command to the specified Outlet Groups.
     * @param outletGroupIndices
     * @throws DataModelException
     */
    public void cancelCommand(ArrayList<Integer> outletGroupIndices)
        throws DataModelException
    {
        // This is not filtered by state, so an invalid index throws here, before anything is sent.
        int outletBitField = convertTargetOutletsToBitfieldTotal(outletGroupIndices);
        logOutletGroupsCommanded(ISwitchedOutletGroup.OutletGroupCommand.CANCEL_COMMAND, outletBitField);

        // First, cancel in MicroLink
        try
        {
            theLogger.warn("canceling outlet SD");
            theShutdownAdapter.cancelCommand(outletBitField);
        }
        catch (Exception e)
        {
            theLogger.warn(e.toString());
            // convert to an DataModelException
            throw convertException(e, ISwitchedOutletGroup.OutletGroupCommand.CANCEL_COMMAND.toString());
        }

        // wait a moment when the PCBE outlet group is among the cancelled ones
        if (containsPCBEOutletGroup(outletGroupIndices))
        {
            try
            {
                // An interrupt cuts the pause short and is swallowed without restoring the
                // thread's interrupt flag.
                Thread.sleep(CANCEL_DELAY);
            }
            catch (InterruptedException ie)
            {
                // Do nothing
            }
        }
        setOutletGroupShutdownIssuedByPCBE(outletGroupIndices, false);
    }

    
    ///////////////////////////////////
    // public commands
    ///////////////////////////////////
    
    /**
     * Reboot the target outlet groups read from permanent storage.
     *
     * @param delayOff whether the turn off should be delayed
     * @param firstFlag passed to the shutdown adapter as its first reboot flag
     * @param secondFlag passed to the shutdown adapter as its second reboot flag
     * @throws DataModelException in the event an exception occurs
     */
    public synchronized void rebootTargetOutlets(boolean delayOff, boolean firstFlag, boolean secondFlag)
        throws DataModelException
    {
        rebootTargetOutlets(delayOff, firstFlag, secondFlag, getTargetOutlets());
    }


    /**
     * Reboot the given outlet groups.
     *
     * @param delayOff whether the turn off should be delayed
     * @param firstFlag passed to the shutdown adapter as its first reboot flag
     * @param secondFlag passed to the shutdown adapter as its second reboot flag
     * @param outletGroupIndices list of outlet groups to be sent the command
     * @throws DataModelException in the event an exception occurs
     */
    public synchronized void rebootTargetOutlets(boolean delayOff, boolean firstFlag, boolean secondFlag,
                                                 ArrayList<Integer> outletGroupIndices)
        throws DataModelException
    {
        if (theLogger.isDebugEnabled())
        {
            theLogger.debug("rebootTargetOutlets() started");
        }

        commandTargetOutlets(ISwitchedOutletGroup.OutletGroupCommand.REBOOT_DELAY, delayOff, firstFlag, secondFlag, outletGroupIndices);
        
        if (theLogger.isDebugEnabled())
        {
            theLogger.debug("rebootTargetOutlets() finished");
        }
    }


    /**
     * Turn off the target outlet groups read from permanent storage.
     *
     * @param waitBeforeTurningOff Whether the turn off should be delayed
     * @throws DataModelException in the event an exception occurs
     */
    public synchronized void turnOffTargetOutlets(boolean waitBeforeTurningOff)
        throws DataModelException
    {
        turnOffTargetOutlets(waitBeforeTurningOff, getTargetOutlets());
    }
    
    
    /**
     * Turn off the given outlet groups.
     *
     * @param waitBeforeTurningOff Whether the turn off should be delayed
     * @param outletGroupIndices outlets to be commanded
     * @throws DataModelException in the event an exception occurs
     */
    public synchronized void turnOffTargetOutlets(boolean waitBeforeTurningOff, ArrayList<Integer> outletGroupIndices) throws DataModelException
    {
        if (theLogger.isDebugEnabled())
        {
            theLogger.debug("turnOffTargetOutlets() started");
        }
        
        commandTargetOutlets(ISwitchedOutletGroup.OutletGroupCommand.OFF_DELAY, waitBeforeTurningOff, false, false, outletGroupIndices);
        
        if (theLogger.isDebugEnabled())
        {
            theLogger.debug("turnOffTargetOutlets() finished");
        }
    }

    
    /**
     * Turn on the target outlet groups read from permanent storage.
     *
     * @param waitToTurnOn
     * @param stayOff
     * @throws DataModelException
     */
    public synchronized void turnOnTargetOutlets(boolean waitToTurnOn, boolean stayOff)
        throws DataModelException
    {
        turnOnTargetOutlets(waitToTurnOn, stayOff, getTargetOutlets());
    }


    /**
     * Turn on the given outlet groups.
     *
     * @param waitToTurnOn
     * @param stayOff
     * @param outletGroupIndices
     * @throws DataModelException
     */
    public synchronized void turnOnTargetOutlets(boolean waitToTurnOn, boolean stayOff, ArrayList<Integer> outletGroupIndices)
        throws DataModelException
    {
        if (theLogger.isDebugEnabled())
        {
            theLogger.debug("turnOnTargetOutlets() started");
        }

        commandTargetOutlets(ISwitchedOutletGroup.OutletGroupCommand.ON_DELAY, false, waitToTurnOn, stayOff, outletGroupIndices);

        if (theLogger.isDebugEnabled())
        {
            theLogger.debug("turnOnTargetOutlets() finished");
        }
    }

    /**
     * Start the shutdown process on the target outlet groups read from permanent storage.
     *
     * @param waitBeforeTurningOff - Whether the turn off should be delayed
     * @param stayOff - passed to the shutdown adapter
     * @throws DataModelException
     */
    public synchronized void shutdownTargetOutlets(boolean waitBeforeTurningOff, boolean stayOff)
        throws DataModelException
    {
        shutdownTargetOutlets(waitBeforeTurningOff, stayOff, getTargetOutlets());
    }
    
    
    /**
     * Start the shutdown process on the given outlet groups.
     *
     * @param waitBeforeTurningOff - Whether the turn off should be delayed
     * @param stayOff - passed to the shutdown adapter
     * @param outletGroupIndices list of outlet groups to be sent the command
     * @throws DataModelException
     */
    public synchronized void shutdownTargetOutlets(boolean waitBeforeTurningOff, boolean stayOff,
                                                   ArrayList<Integer> outletGroupIndices)
        throws DataModelException
    {
        if (theLogger.isDebugEnabled())
        {
            theLogger.debug("shutdownTargetOutlets() started");
        }

        commandTargetOutlets(ISwitchedOutletGroup.OutletGroupCommand.SHUTDOWN_DELAY, waitBeforeTurningOff, stayOff, false, outletGroupIndices);

        if (theLogger.isDebugEnabled())
        {
            theLogger.debug("shutdownTargetOutlets() finished");
        }
    }


    ////////
    // interface methods
    ////////

    /**
     * Check if the outlet is shutting down.
     * @param outletStatus
     * @return true if any of the shutting down status bits is set
     */
    @Override
    public boolean isOutletShuttingDown(long outletStatus)
    {
        boolean retVal = false;
        // A negative status is logged and treated as not shutting down.
        if (outletStatus >= 0L)
        {
            if (((outletStatus & 0x4L) == 0x4L) ||
                ((outletStatus & 0x8L) == 0x8L) ||
                ((outletStatus & 0x10L) == 0x10L) ||
                ((outletStatus & 0x200L) == 0x200L))
            {
                retVal = true;
                // Repeats of the same debug line are suppressed through a static field shared by
                // every instance and by all threads without synchronisation. The field is never
                // reset, so after the first message the line is never logged again.
                if (!theLastLogStatement.equals("Outlet is shutting down"))
                {
                    if (theLogger.isDebugEnabled())
                    {
                        theLogger.debug("Outlet is shutting down");
                    }
                    theLastLogStatement = "Outlet is shutting down";
                }
            }
        }
        else
        {
            theLogger.info(String.format("isOutletShuttingDown(%d) - outletstatus can not be negative!", outletStatus));
        }
        return retVal;
    }


    /**
     * Get the total off delay for the locally connected target outlet.
     *
     * @param outletGroupIndices
     * @return total off delay in seconds
     */
    @Override
    public int getMaxTotalOffDelay(ArrayList<Integer> outletGroupIndices) throws DataModelException
    {
        ArrayList<ISwitchedOutletGroup> selectedOutletGroups =  getOutletGroups(outletGroupIndices);
        int maxDelaySeconds = 0;
        
        for (ISwitchedOutletGroup specificOutletGroup : selectedOutletGroups)
        {
            // A group whose getOutletGroup() returns null, or whose type is shared with another
            // group, is resolved by type and may measure a different group than the one selected.
            int specificDelay = getTotalOffDelay(specificOutletGroup.getOutletGroup());
            if (specificDelay > maxDelaySeconds)
            {
                maxDelaySeconds = specificDelay;
            }
        }
        return maxDelaySeconds;
    }


    /**
     * Get the total off delay for the locally connected targetOG.
     *
     * @param targetOutletGroup the outlet group to get delay for
     * @return total off delay in seconds
     */
    public int getTotalOffDelay(ISwitchedOutletGroup.OutletGroup targetOutletGroup) throws DataModelException
    {
        ISwitchedOutletGroup specificOutletGroup = getOutletGroup(targetOutletGroup);
        assert(specificOutletGroup != null);
        return getTotalOffDelay(specificOutletGroup);
    }


    /**
     * Get the total off delay for the locally connected targetOG.
     *
     * @param targetOutletGroup the outlet group to get delay for
     * @return total off delay in seconds
     */
    public int getTotalOffDelay(ISwitchedOutletGroup targetOutletGroup) throws DataModelException
    {
        // Worked example for the main group: main TOD 10 and SOD 20, switched TODs 30 and 5,
        // switched SODs 40 and 25. SOD becomes max(20+10, 40) = 40 and TOD becomes 30, giving 70.
        // For a switched group the result is just its own TOD + SOD.
        double currentTOD = targetOutletGroup.getTurnOffCountdownSetting();
        double currentSOD = targetOutletGroup.getStayOffCountdownSetting();
            
        // For the main outlet group, the total delay also takes the highest
        // switched group delays into account.
        if (targetOutletGroup.isMainOutlet())
        {
            ArrayList<ISwitchedOutletGroup> switchedOGs = getAllSwitchedOutletGroups();
            double highestTOD = 0;
            double highestSOD = 0;
            
            for (ISwitchedOutletGroup specificSwitchedOG : switchedOGs)
            {
                double specificSwitchedTOD = specificSwitchedOG.getTurnOffCountdownSetting();
                if (specificSwitchedTOD > highestTOD)
                {
                    highestTOD = specificSwitchedTOD;
                }
                double specificSwitchedSOD = specificSwitchedOG.getStayOffCountdownSetting();
                if (specificSwitchedSOD > highestSOD)
                {
                    highestSOD = specificSwitchedSOD;
                }
            }
            // The main group's own turn off delay is folded into its stay off delay, because for
            // the main group currentTOD is then replaced by the highest switched turn off delay.
            currentSOD += currentTOD;
            if (highestSOD > currentSOD)
            {
                currentSOD = highestSOD;
            }
            currentTOD = highestTOD;
        }
        // Truncates toward zero when converting to int.
        return (int)(currentTOD + currentSOD);
    }
    
    
    /**
     * Get the max turn off delay of all switched outlet groups.
     * @return delay in seconds
     */
    public int getMaxSogTurnOffDelay()
    {
        // Indices come from every group, but the main group is skipped in the loop.
        return getMaxSogTurnOffDelay(getAllOutletGroupIndices());
    }
    
    
    /**
     * Get the max turn off delay for drop down.
     * This should be the largest delay of the switched outlet groups.
     * @return delay in seconds
     */
    @Override
    public int getMaxSogTurnOffDelay(ArrayList<Integer> outletGroupIndices)
    {
        int longestTurnOffDelay = 0;
        
        for (int specificOutletIndex : outletGroupIndices)
        {
            ISwitchedOutletGroup specificOutletGroup = getOutletGroup(specificOutletIndex);
            assert(specificOutletGroup != null);
            int specificTurnOffDelay = specificOutletGroup.getTurnOffCountdownSetting();
            // The main group is skipped, so with only the main group selected the result is 0. An
            // unknown index makes specificOutletGroup null and throws NullPointerException here
            // when assertions are off.
            if (!specificOutletGroup.isMainOutlet())
            {
                longestTurnOffDelay = (specificTurnOffDelay > longestTurnOffDelay) ? specificTurnOffDelay : longestTurnOffDelay;
            }
        }
        return longestTurnOffDelay;
    }
    
    
    /**
     * For calculation of shutdown timings for outlet groups, get the MAX stay off delay length of an OutletGroup.
     * @return highest stay off delay value found
     */
    public int getMaxStayOffDelay(ArrayList<ISwitchedOutletGroup> switchedOutletGroupsRequested)
    {
        int highestJustInTimeTurnOnDelay = 0;

        for (ISwitchedOutletGroup specificSOG : switchedOutletGroupsRequested)
        {
            // Returns 0 for an empty list. The list is read directly and is not checked for null.
            int specificJustInTimeTurnOnDelay = specificSOG.getStayOffCountdownSetting();
            highestJustInTimeTurnOnDelay = (specificJustInTimeTurnOnDelay > highestJustInTimeTurnOnDelay) ? specificJustInTimeTurnOnDelay : highestJustInTimeTurnOnDelay; 
        }

        if (theLogger.isDebugEnabled())
        {
            theLogger.debug("getMaxStayOffDelay() - returns: " + highestJustInTimeTurnOnDelay);
        }
        return highestJustInTimeTurnOnDelay;
    }
    
    
    /**
     * Get the MAX turn on delay length of an outlet group/s.
     * @return always 0
     */
    public int getMaxTurnOnDelayIncludingMogWait(ArrayList<ISwitchedOutletGroup> switchedOutletGroupsRequested)
    {
        int maxTurnOnDelay = 0;

        if (theLogger.isDebugEnabled())
        {
            theLogger.debug("getMaxTurnOnDelayIncludingMogWait() - returns: " + maxTurnOnDelay);
        }
        return maxTurnOnDelay;
    }



    ////////
    // Discovery on connection
    ////////
    
    /**
     * A Slave UPS communications has been lost.
     * @param slaveAddress
     * @param slaveAddressStr
     */
    public void deviceCommsLost(String slaveAddress, String slaveAddressStr)
    {
        // clear the outlet arraylist
        this.switchedOutletGroups.clear();
        // nullify the uOG
        unswitchedOutletGroup = null;
        // set the status flag to false
        isDeviceReady = false;
    }
    
    
    /**
     * A device has been detected, discover its outlet groups and set up the shutdown adapter.
     * @param slaveAddress
     * @param slaveAddressStr
     * @param isAdmin
     */
    @Override
    public void deviceDetected(String slaveAddress, String slaveAddressStr, boolean isAdmin)
    {
        // Discovery runs only once per connection. deviceCommsLost resets isDeviceReady so that
        // the next detection discovers again.
        if (!isDeviceReady)
        {
            try
            {
                discoverOutletGroups();
    
                refreshAdapters();
                
                // The ready flag is set only after the groups and the adapter both exist, so
                // checkDeviceReady never lets a command reach a null adapter.
                isDeviceReady = true;
            }
            catch (Exception e)
            {
                // A failure leaves isDeviceReady false, so the next detect callback retries
                // discovery.
                theLogger.error("There was an error while discovering the outlet groups: " + e);
            }
        }
    }
    
    
    /**
     * Sends the passed command for the target OutletGroups data model.
     *
     * @param command
     * @param delayOrDelayOff is the turn off delay flag
     * @param rebootOrSleep first flag passed to the shutdown adapter
     * @param sleeping second flag passed to the shutdown adapter
     * @param outletGroupIndices
     * @throws DataModelException
     */
    private void commandTargetOutlets(ISwitchedOutletGroup.OutletGroupCommand command,
                                      boolean delayOrDelayOff,
                                      boolean rebootOrSleep,
                                      boolean sleeping,
                                      ArrayList<Integer> outletGroupIndices) throws DataModelException
    {
        // Throws NullPointerException if command is null. Only issueCommandToTargetOutlets guards
        // against null; the turn on, off, shutdown and reboot wrappers always pass a constant.
        theLogger.info("Received " + command.toString() + " command for outlet groups: " + outletGroupIndices);
        // check the device is ready for commanding
        checkDeviceReady();

        // for all targeted switched outlets
        outletGroupIndices = removeTargetOutletsInInvalidState(command, outletGroupIndices);
        // The bit field is built from the filtered list, so groups rejected for their state are
        // left out of the command. If every target is filtered out, the adapter is still called,
        // with 0.
        int outletBitField = convertTargetOutletsToBitfieldTotal(outletGroupIndices);

        // log the command event
        logOutletGroupsCommanded(command, outletBitField);

        // set the shutdown by PCBE boolean
        if (theLogger.isDebugEnabled())
        {
            theLogger.debug("set setShutdownIssuedByPCBE to " + command.isOffShutdownRebootCommand() +
                    " on targeted outlets");
        }
        
        // The PCBE shutdown flag is set before the adapter call, so it stays set even if that call
        // throws.
        if (command.isOffShutdownRebootCommand())
        {
            this.setOutletGroupShutdownIssuedByPCBE(outletGroupIndices, command.isOffShutdownRebootCommand());
            theLogger.warn("issued 1");
        }
        else
        {
            theLogger.warn("issued 0");
        }

        try
        {
            if (command.isOffImmediately() || command.isOffDelay())
            {
                theLogger.warn("Off_delay " + delayOrDelayOff);
                // Off commands pass only the delay flag to the adapter; rebootOrSleep and sleeping
                // are ignored here.
                theShutdownAdapter.turnOff(delayOrDelayOff, outletBitField);
            }
            else if (command.isRebootImmediately() || command.isRebootDelay()) // reboot
            {
                // reboot
                theLogger.warn("reboot_delay " + delayOrDelayOff + ", " + rebootOrSleep + ", " + sleeping);
                theShutdownAdapter.reboot(delayOrDelayOff, rebootOrSleep, sleeping, outletBitField);
            }
            else if (command.isShutdownImmediately() || command.isShutdownDelay()) // shutdown
            {
                // shutdown
                theLogger.warn("shutdown_delay " + delayOrDelayOff + ", " + rebootOrSleep + ", " + sleeping);
                // Shutdown passes only the first two flags; the sleeping flag is not used.
                theShutdownAdapter.shutdown(delayOrDelayOff, rebootOrSleep, outletBitField);
            }
            else if (command.isOnImmediately() || command.isOnDelay()) // on
            {
                // on
                theLogger.warn("on_delay " + rebootOrSleep + ", " + sleeping);
                // On commands never pass delayOrDelayOff. Every caller sets it to false for ON
                // commands, and the waiting choice travels in rebootOrSleep instead.
                theShutdownAdapter.turnOn(rebootOrSleep, sleeping, outletBitField);
            }
        }
        catch (Exception e)
        {
            // convert to an DataModelException
            throw convertException(e, command.toString());
        }

        // A verified shutdown event is logged only when the adapter call did not throw. At this
        // point theEventGenerator has already been looked up by logOutletGroupsCommanded, but it
        // can still be null if the registry had none, and then this line throws
        // NullPointerException.
        if (command.isOffShutdownRebootCommand())
        {
            // log a device verified shutdown event
            theEventGenerator.logDeviceVerifiedShutdown();
        }
    }
    
    
    /**
     * Log the outletCommand to the event log.
     *
     * @param outletGroupCommand OutletGroupCommand enum field
     * @param outletBitField Integer field denoting which outlets are to be commanded
     */
    private void logOutletGroupsCommanded(ISwitchedOutletGroup.OutletGroupCommand outletGroupCommand, int outletBitField)
    {
        // The event generator is looked up lazily and cached once found. If it is missing, the
        // command is still sent but no event is logged.
        if ( null == theEventGenerator )
        {
            theEventGenerator = DataModelRegistry.getDataModel(IEventGenerator.class);
            assert (theEventGenerator != null); // detect during testing
            if (theEventGenerator == null)
            {
                theLogger.info("Cannot retrieve Event Generator data model");
            }
        }

        if ( null != theEventGenerator )
        {
            if(isBitSet(outletBitField, microLinkUnswitchedOutlet))
            {
                theEventGenerator.logOutletGroupCommanded(outletGroupCommand, ISwitchedOutletGroup.OutletGroup.MOG);
            }
            if(isBitSet(outletBitField, microLinkFirstSwitchedOutlet))
            {
                theEventGenerator.logOutletGroupCommanded(outletGroupCommand, ISwitchedOutletGroup.OutletGroup.SOG1);
            }
            if(isBitSet(outletBitField, microLinkSecondSwitchedOutlet))
            {
                theEventGenerator.logOutletGroupCommanded(outletGroupCommand, ISwitchedOutletGroup.OutletGroup.SOG2);
            }
            if(isBitSet(outletBitField, microLinkThirdSwitchedOutlet))
            {
                theEventGenerator.logOutletGroupCommanded(outletGroupCommand, ISwitchedOutletGroup.OutletGroup.SOG3);
            }
        }
    }

    /**
     * Get whether a outletbit is set on an supplied bitfield.
     * @param bitField     the bitfield to search within
     * @param bitSet       the bits to test for
     * @return whether the bit has been set
     */
    private boolean isBitSet(int bitField, int bitSet)
    {
        // All the bits of bitSet must be present. Passing 0 always returns true.
        return ((bitField & bitSet) == bitSet);
    }


    /**
     * Discover what OutletGroups are present for the connected UPS and
     * create an OutletGroup object for each of them.
     *
     * @throws Exception
     */
    private void discoverOutletGroups() throws Exception
    {
        // The old groups are dropped before rediscovery. If discovery throws partway, a partial
        // set stays in place while isDeviceReady stays false.
        switchedOutletGroups.clear();
        unswitchedOutletGroup = null;
        
        // Lynx DSP devices get only a main outlet group and no switched groups. Other devices read
        // the count of each group kind from the FQUN lists.
        if (theMicroLinkSlave.isLynxDSP())
        {
            unswitchedOutletGroup = new LynxMainOutletGroup(theMicroLinkSlave,
                    thePermanentStorage,
                    theComponentID);
        }
        else
        {
            // the FQUNs give the number of outlet groups, empty if there are none
            String[] swFQUIDs = theMicroLinkSlave.getFQUN("/root/namespace[@name='Power1']/collection[@name='UPSSystem']/collection[@name='SwitchedOutletGroup']/fqun");
            String[] uswFQUIDs = theMicroLinkSlave.getFQUN("/root/namespace[@name='Power1']/collection[@name='UPSSystem']/collection[@name='UnswitchedOutletGroup']/fqun");
    
            // populate the SOG arraylist
            for (int sogIndex = 0; sogIndex < swFQUIDs.length; sogIndex ++)
            {
                // A switched group's position in this list becomes its index, and that index
                // selects its bit in microLinkOutletBits, so more than three switched groups
                // cannot be commanded.
                switchedOutletGroups.add(new MicroLinkSwitchedOutletGroup(theMicroLinkSlave,
                        thePermanentStorage,
                        theComponentID, sogIndex));
            }
    
            // set the mainOutletGroup if it is present
            if (uswFQUIDs.length > 0)
            {
                unswitchedOutletGroup = new MicroLinkMainOutletGroup(theMicroLinkSlave,
                    thePermanentStorage,
                    theComponentID);
            }
        }

        // see if any of the outletsgroups are the PCBE outlet group
        if (null == getPCBEOutletGroup())
        {
            // check if there is at least one switched outlet
            if (switchedOutletGroups.size() > 0)
            {
                switchedOutletGroups.get(0).setPCBEOutlet(true);
            }
            else if (isMainOutletGroup())
            {
                unswitchedOutletGroup.setPCBEOutlet(true);
            }
        }

        
        // the default outlet group is the first switched one, otherwise the main one
        theDefaultOutletGroup = null;
        if (switchedOutletGroups.size() > 0)
        {
            theDefaultOutletGroup = switchedOutletGroups.get(0);
        }
        else if (isMainOutletGroup())
        {
            theDefaultOutletGroup = unswitchedOutletGroup;
        }

        
        // if no targets are stored, target all outlet groups
        ArrayList<Integer> targetList = getTargetOutlets();
        // An empty list also results when storage could not be read, so a read failure makes every
        // group a target.
        if (targetList.size() == 0)
        {
            ArrayList<ISwitchedOutletGroup> allOG = getAllOutletGroups();
            for (ISwitchedOutletGroup specificOutletGroup : allOG )
            {
                specificOutletGroup.setTargetOutlet(true);
                theLogger.warn(specificOutletGroup.getOutletLabel() + ", " +
                    specificOutletGroup.getOutletName() + ", " + specificOutletGroup.getOutletStatus());
            }
        
        }
    }


    /**
     * If the device is not ready for commanding, then throw an DataModelException.
     * @throws DataModelException
     */
    private void checkDeviceReady() throws DataModelException
    {
        // not ready
        if (!isDeviceReady)
        {
            throw new DataModelException("Cannot communicate with the UPS device.");
        }

        // The OS shutdown model is looked up lazily and cached once found. Commands are refused
        // until the registry provides it.
        if (theOSShutdown == null)
        {
            theOSShutdown = DataModelRegistry.getDataModel(IOSShutdown.class);
        }
        if (theOSShutdown == null)
        {
            // state error
            throw new DataModelException("Cannot retrieve OS Shutdown component");
        }
    }


    /**
     * Convert a generic Exception into a DataModelException.
     * @param originalException
     * @param method
     * @return the converted exception
     */
    private DataModelException convertException(Exception originalException, String method)
    {
        // Exceptions of any other type keep this generic message. The null check below always
        // succeeds.
        DataModelException dataModelException = new DataModelException("Problem occured when setting data on Outlet System, original exception details: " + originalException.getLocalizedMessage());
        if (originalException instanceof MicroLinkWriteException)
        {
            if (theLogger.isDebugEnabled())
            {
                theLogger.debug("Problem writing " + method + " data to UPS: " + originalException);
            }
            dataModelException = new DataModelException("Problem writing " + method + " data to UPS, original exception details: " + originalException.getLocalizedMessage());
        }
        else if (originalException instanceof CommunicationException)
        {
            if (theLogger.isDebugEnabled())
            {
                theLogger.debug("Problem communicating with Slave: " + originalException);
            }
            dataModelException = new DataModelException("Problem communicating with UPS, original exception details: " + originalException.getLocalizedMessage());
        }
        else if (originalException instanceof TimeoutException)
        {
            if (theLogger.isDebugEnabled())
            {
                theLogger.debug("Timed out while setting " + method + " data on UPS: " + originalException);
            }
            dataModelException = new DataModelException("Timed out while setting " + method + " data on UPS, original exception details: " + originalException.getLocalizedMessage());
        }
        if (dataModelException != null)
        {
            theLogger.warn(dataModelException.toString() + "");
        }
        return dataModelException;
    }


    /**
     * Create the shutdown adapter for the connected UPS.
     *
     * @throws Exception
     */
    private void refreshAdapters() throws Exception
    {
        if (theMicroLinkSlave.isLynxDSP())
        {
            theShutdownAdapter = new LynxAdapter(theMicroLinkSlave,
                                                            thePermanentStorage,
                                                            theComponentID);
        }
        else
        {
            theShutdownAdapter = new CadillacAdapter(theMicroLinkSlave,
                                                            thePermanentStorage,
											   	            theComponentID);
        }
    }



    /**
     * Set the outlet field based on outlet indices
     * @param targetOutletIndices targetted outlet indices
     * @return total of the bitfield
     */
    private int convertTargetOutletsToBitfieldTotal(ArrayList<Integer> targetOutletIndices)
    {
        int bitFieldSetTotal = 0;
        for (int outletIndicesLoop = 0; outletIndicesLoop < targetOutletIndices.size(); outletIndicesLoop++)
        {
            // The list position in microLinkOutletBits is the outlet group index, so index 0 adds
            // the main group bit 0x100 and index 2 adds 0x400. An index outside 0..3 throws
            // ArrayIndexOutOfBoundsException. The bits are ORed, so a repeated index sets its bit
            // only once and never carries into another group's bit.
            bitFieldSetTotal |= microLinkOutletBits[targetOutletIndices.get(outletIndicesLoop)];            

            ISwitchedOutletGroup isog = getOutletGroup(targetOutletIndices.get(outletIndicesLoop));
            assert(isog != null);

            int microLinkInt = isog.getOutletStatus();
            final int allOffState = ISwitchedOutletGroup.OutletStatusBF_bit.STATE_OFF.getuLBitFieldValue();
            // This reports "off" only when no status bit other than those of STATE_OFF is set. A
            // status of 0 also counts as off. The result is only logged and does not change the
            // bit field.
            if((microLinkInt & allOffState) == microLinkInt)
            {
                theLogger.warn(isog.getOutletLabel() + ": off");
            }
            else
            {
                theLogger.warn(isog.getOutletLabel() + ": on");
            }
        }
        return bitFieldSetTotal;
    }

}
