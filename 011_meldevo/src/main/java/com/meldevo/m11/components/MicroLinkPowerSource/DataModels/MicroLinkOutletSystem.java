package com.meldevo.m11.components.MicroLinkPowerSource.DataModels;

import com.meldevo.components.MicrolinkSlave.Device.Interfaces.IMicroLinkSlave;
import com.meldevo.datamodel.DataModelException;
import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IEventGenerator;
import com.meldevo.datamodel.IMainOutletGroup;
import com.meldevo.datamodel.IOSShutdown;
import com.meldevo.datamodel.IOutletCommandValidator;
import com.meldevo.datamodel.IOutletSystem;
import com.meldevo.datamodel.ISwitchedOutletGroup;
import com.meldevo.datamodel.ISwitchedOutletGroup.OutletGroup;
import com.meldevo.datamodel.ISwitchedOutletGroup.OutletGroupCommand;
import com.meldevo.datamodel.ISwitchedOutletGroup.OutletStatusBF_bit;
import com.meldevo.interfaces.IDetectCallback;
import com.meldevo.interfaces.IMicroLinkConstants;
import com.meldevo.lib.microlink.TimeoutException;
import com.meldevo.m11.application.IM11ConfigConstants;
import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.arch.storage.StorageEntryException;
import com.meldevo.m11.components.MicroLinkPowerSource.Device.modules.shutdown.adapters.CadillacAdapter;
import com.meldevo.m11.components.MicroLinkPowerSource.Device.modules.shutdown.adapters.IAdapter;
import com.meldevo.m11.components.MicroLinkPowerSource.Device.modules.shutdown.adapters.LynxAdapter;
import com.meldevo.m11.components.MicroLinkPowerSource.Exceptions.MicroLinkWriteException;

import java.util.ArrayList;
import java.util.Locale;

import org.apache.log4j.Logger;

/**
 * A MicroLink based outlet system
 */
public class MicroLinkOutletSystem implements IOutletSystem, IDetectCallback, IMicroLinkConstants {
    /**
     * logger
     */
    private final static Logger theLogger = Logger
            .getLogger(MicroLinkOutletSystem.class);

    /**
     * the status of last log statement
     */
    private static String theLastLogStatement = ""; // $NON-NLS-1$

    /**
     * constant for an unused boolean value
     */
    private static final boolean UNUSED_INDICATOR = false;

    /**
     *
     * the delay in ms between sending a cancel command and
     * sending the next command. The delay is only used when a pcbe
     * outlet group is involved
     */
    private static final int CANCEL_DELAY = 2000;

    /**
     * the permanent storage value that is written when the outlets have
     * been configured
     */
    private static final String kOutletsConfigured = "1";

    /**
     * Has the outlets been configured yet
     */
    private static String theHaveOutletsBeenConfigured = null;

    /**
     * the default outlet for each device
     */
    private ISwitchedOutletGroup theDefaultOutletGroup = null;

    /**
     * the list of all the switched outlet groups
     */
    private ArrayList<ISwitchedOutletGroup> switchedOutletGroups =
            new ArrayList<ISwitchedOutletGroup>();

    /**
     * The unswitched outlet group
     */
    private IMainOutletGroup unswitchedOutletGroup;

    /**
     * the outlet command validator
     */
    private IOutletCommandValidator theOutletCommandValidator;

    /**
     * A micro link slave
     */
    private IMicroLinkSlave theMicroLinkSlave;

    /**
     * A permanent storage instance
     */
    private IPermanentStorage thePermanentStorage;

    /**
     * the ID of the MicroLinkSlave
     */
    private ComponentID theComponentID;

    /**
     * The shutdown adapter pattern used to switch between Cadillac and Lynx
     */
    private IAdapter theShutdownAdapter;

    /**
     * The OS Shutdown component, required before outlets can be commanded
     */
    private IOSShutdown theOSShutdown;

    /**
     * Bits to send to Microlink to command outlets
     */
    private int microLinkUnswitchedOutlet = 1 << 8;
    private int microLinkFirstSwitchedOutlet = 1 << 9;
    private int microLinkSecondSwitchedOutlet = 1 << 10;
    private int microLinkThirdSwitchedOutlet = 1 << 11;
    /**
     * This array is indexed by outlet group index (0 to 3), so it must keep the same order as the
     * fields above.
     */
    private int[] microLinkOutletBits = { microLinkUnswitchedOutlet,
                                          microLinkFirstSwitchedOutlet,
                                          microLinkSecondSwitchedOutlet,
                                          microLinkThirdSwitchedOutlet };

    /**
     * Member to store the status of the UPS device
     */
    private boolean isDeviceReady = false;

    /**
     * Event generator for MicroLink events
     */
    private IEventGenerator theEventGenerator;

    /**
     * Constructor
     *
     * @param theMicroLinkSlave A MicroLink slave to use.
     * @param thePermanentStorage Permanent storage to use
     * @param theComponentID The component ID of the MicroLink Slave
     */
    public MicroLinkOutletSystem(IMicroLinkSlave theMicroLinkSlave,
            IPermanentStorage thePermanentStorage, ComponentID theComponentID) {
        this.theMicroLinkSlave = theMicroLinkSlave;
        this.theMicroLinkSlave.addDetectCallbackListener(this);
        this.thePermanentStorage = thePermanentStorage;
        this.theComponentID = theComponentID;
        this.theOutletCommandValidator = new OutletCommandValidator();
    }

    /**
     * {@inheritDoc}
     */
    public boolean containsPCBEOutletGroup(ArrayList<Integer> outletGroups) {
        boolean pcbeOutletGroupPresent = false;

        for (Integer index : outletGroups) {
            ISwitchedOutletGroup switchedOutletGroup =
                    getOutletGroup(index.intValue());
            if ((switchedOutletGroup != null)
                    && switchedOutletGroup.ispcbeOutlet()) {
                pcbeOutletGroupPresent = true;
                break;
            }
        }

        return pcbeOutletGroupPresent;
    }

    /**
     * Does the list of outlet groups contain the main outlet group?
     *
     * @param outletGroups - list of outlet groups
     * @return true - if contains the main outlet group
     *         false - otherwise
     */
    public boolean containsMainOutletGroup(ArrayList<Integer> outletGroups) {
        boolean mainOutletGroupPresent = false;

        for (Integer index : outletGroups) {
            ISwitchedOutletGroup switchedOutletGroup =
                    getOutletGroup(index.intValue());
            if ((switchedOutletGroup != null)
                    && switchedOutletGroup.isMainOutlet()) {
                mainOutletGroupPresent = true;
                break;
            }
        }

        return mainOutletGroupPresent;
    }

    /**
     * @param outletGroups The outlet groups to look for
     * @return A list of outlet groups as found on the outlet system.
     *         The return list contains the invalid outlet groups.
     */
    public ArrayList<Integer> containsInvalidOutletGroup(ArrayList<Integer> outletGroups) {
        ArrayList<Integer> invalidGroups = new ArrayList<Integer>();

        for (int currentOutlet : outletGroups) {
            ISwitchedOutletGroup switchedOutletGroup =
                    getOutletGroup(currentOutlet);
            if (null == switchedOutletGroup) {
                invalidGroups.add(currentOutlet);
            }
        }

        return invalidGroups;
    }


    /**
     * {@inheritDoc}
     */
    public ArrayList<ISwitchedOutletGroup> getAllOutletGroups() {
        ArrayList<ISwitchedOutletGroup> allOutletGroups = new ArrayList<ISwitchedOutletGroup>();

        // The main group, when present, comes first, so index lookups find it before any switched
        // group that shares its index.
        if (isMainOutletGroup()) {
            allOutletGroups.add(unswitchedOutletGroup);
        }
        allOutletGroups.addAll(switchedOutletGroups);

        return allOutletGroups;
    }

    /**
     * {@inheritDoc}
     */
    public ArrayList<Integer> getAllOutletGroupIndices() {
        ArrayList<Integer> allOutletGroups = new ArrayList<Integer>();

        if (isMainOutletGroup()) {
            allOutletGroups.add(unswitchedOutletGroup.getOutletGroupIndex());
        }

        for (ISwitchedOutletGroup outletGroup : switchedOutletGroups) {
            allOutletGroups.add(outletGroup.getOutletGroupIndex());
        }

        return allOutletGroups;
    }

    /**
     * {@inheritDoc}
     */
    public ArrayList<ISwitchedOutletGroup> getAllSwitchedOutletGroups() {
        // This returns the live internal list, and discovery or a loss of communication clears and
        // refills that same list.
        return switchedOutletGroups;
    }

    /**
     * {@inheritDoc}
     */
    public ISwitchedOutletGroup getDefaultPCBEOutletGroup() {
        return theDefaultOutletGroup;
    }

    /**
     * @return the outlet command validator.
     */
    public IOutletCommandValidator getOutletCommandValidator() {
        return theOutletCommandValidator;
    }

    /**
     * @param outletGroup The outlet group to search for
     * @return The outlet group that matches the given outlet group identifier
     */
    public ISwitchedOutletGroup getOutletGroup (int outletGroup) {
        ISwitchedOutletGroup foundOutletGroup = null;

        for (ISwitchedOutletGroup currentOutletGroup : getAllOutletGroups()) {
            if (currentOutletGroup.getOutletGroupIndex() == outletGroup) {
                foundOutletGroup = currentOutletGroup;
                break;
            }
        }

        return foundOutletGroup;
    }

    /**
     * {@inheritDoc}
     */
    public ISwitchedOutletGroup getOutletGroup(OutletGroup outletGroup) {
        ISwitchedOutletGroup foundOutletGroup = null;

        for (ISwitchedOutletGroup currentOutletGroup : getAllOutletGroups()) {
            if ((currentOutletGroup.getOutletGroup() != null) &&
                    (currentOutletGroup.getOutletGroup() == outletGroup))
            {
                foundOutletGroup = currentOutletGroup;
                break;
            }
        }

        return foundOutletGroup;
    }

    /**
     * {@inheritDoc}
     */
    public ArrayList<ISwitchedOutletGroup> getOutletGroups(ArrayList<Integer> outletGroups) {
        ArrayList<ISwitchedOutletGroup> foundOutletGroup = new ArrayList<ISwitchedOutletGroup>();

        for (ISwitchedOutletGroup currentOutletGroup : getAllOutletGroups()) {
            if (outletGroups.contains(currentOutletGroup.getOutletGroupIndex())) {
                foundOutletGroup.add(currentOutletGroup);
            }
        }

        return foundOutletGroup;
    }

    /**
     * {@inheritDoc}
     */
    public ISwitchedOutletGroup getPCBEOutletGroup() {
        ISwitchedOutletGroup foundOutletGroup = null;

        for (ISwitchedOutletGroup currentOutletGroup : getAllOutletGroups()) {
            if (currentOutletGroup.ispcbeOutlet()) {
                foundOutletGroup = currentOutletGroup;
                break;
            }
        }

        return foundOutletGroup;
    }

    /**
     * {@inheritDoc}
     */
    public ISwitchedOutletGroup getMainOutletGroup() {
        ISwitchedOutletGroup foundOutletGroup = null;

        for (ISwitchedOutletGroup currentOutletGroup : getAllOutletGroups()) {
            if (currentOutletGroup.isMainOutlet()) {
                foundOutletGroup = currentOutletGroup;
                break;
            }
        }

        return foundOutletGroup;
    }

    /**
     * {@inheritDoc}
     */
    public synchronized ArrayList<Integer> getTargetOutlets() {
        ArrayList<Integer> targetOutlets = new ArrayList<Integer>();
        
        try {
            // The stored object is cast without checking its elements. A failed read or a wrong
            // type gives an empty list.
            targetOutlets = (ArrayList<Integer>) thePermanentStorage
                    .readData(theComponentID, "TargetOutlets");
        } catch (StorageEntryException e) {
            if (theLogger.isDebugEnabled()) {
                theLogger.debug("Could not read data from the permanent storage: " + e);
            }
        } catch (ClassCastException cce) {
            if (theLogger.isDebugEnabled()) {
                theLogger.debug("Did not retrieve target outlets from permanent storage as an Integer: " + cce);
            }
        }

        return targetOutlets;
    }

    /**
     * Removes the target outlets whose state is not valid for the given command.
     *
     * @param command the outlet command to validate against
     * @param theOutlets - Outlets to check
     * @return new list of outlet groups
     *         containing outlets which are in the valid state.
     */
    public ArrayList<Integer> removeTargetOutletsInInvalidState(
            OutletGroupCommand command, ArrayList<Integer> theOutlets) {

        boolean isValidState;
        ArrayList<Integer> validOutlets = new ArrayList<Integer>();
        String str = (null == theOutlets)
                         ? "g n"
                         : "g " + theOutlets.size();
        theLogger.warn(str);

        // A null list is only handled for the log text above; iterating over it here still throws
        // NullPointerException.
        for (Integer currentOutlet : theOutlets) {
            ISwitchedOutletGroup foundOutletGroup = getOutletGroup(currentOutlet);

            /* Nothing to do if the outlet does not exist */
            if (null == foundOutletGroup) {
                theLogger.info("OG Index: " + currentOutlet +
                        " does not exist, skipping...");
                continue;
            }

            isValidState = true;
            int fullStatus = foundOutletGroup.getOutletStatus();
            theLogger.warn("OG Index: " + currentOutlet +
                           " outletStatus: " + fullStatus);
            // On commands are rejected only when the outlet is already on. Every other command is
            // rejected when the outlet is off or already rebooting, shutting down, sleeping, or
            // pending an off delay.
            if (command == OutletGroupCommand.ON_IMMEDIATELY
                    || command == OutletGroupCommand.ON_DELAY) {
                // On commands are not valid for outlets that are already on
                if  (OutletStatusBF_bit.isStatusbitSet(fullStatus, OutletStatusBF_bit.STATE_ON)) {
                    isValidState = false;
                }

                /* full validation of turn on with delay has not been implemented */
                if (command == OutletGroupCommand.ON_DELAY) {
                    theLogger.warn("Full validation of on with delay command not implemented, as currently only hit through outlet control screen which validates.");
                }
            } else {
                // Other commands are not valid for outlets that are off or already turning off
                if (OutletStatusBF_bit.isStatusbitSet(fullStatus, OutletStatusBF_bit.STATE_OFF)) {
                    isValidState = false;
                } else if (OutletStatusBF_bit.isStatusbitSet(fullStatus, OutletStatusBF_bit.PROCESS_REBOOT)) {
                    isValidState = false;
                } else if (OutletStatusBF_bit.isStatusbitSet(fullStatus, OutletStatusBF_bit.PROCESS_SHUTDOWN)) {
                    isValidState = false;
                } else if (OutletStatusBF_bit.isStatusbitSet(fullStatus, OutletStatusBF_bit.PROCESS_SLEEP)) {
                    isValidState = false;
                } else if (OutletStatusBF_bit.isStatusbitSet(fullStatus, OutletStatusBF_bit.PENDING_OFF_DELAY)) {
                    isValidState = false;
                }
            }

            if (isValidState) {
                validOutlets.add(currentOutlet);
                theLogger
                        .warn("target added: "
                                        + getOutletGroup(currentOutlet)
                                        .getOutletLabel()
                                        + " for command: "
                                        + command.toString()
                                        + " outlet status: "
                                        + fullStatus);

            } else {
                theLogger
                        .warn("target rejected: "
                                        + getOutletGroup(currentOutlet)
                                        .getOutletLabel()
                                        + " for command: "
                                        + command.toString()
                                        + " outlet status: "
                                        + fullStatus);
            }
        }

        return validOutlets;
    }

    /**
     * @return the target outlet groups
     */
    public ArrayList<ISwitchedOutletGroup> getTargetOutletGroups() {
        ArrayList<ISwitchedOutletGroup> targetOutletGroups =
                new ArrayList<ISwitchedOutletGroup>();
        ArrayList<Integer> targetOutlets = getTargetOutlets();

        for (Integer currentTargetOutlet : targetOutlets) {
            ISwitchedOutletGroup currentOutletGroup =
                    getOutletGroup(currentTargetOutlet.intValue());
            if (currentOutletGroup != null) {
                targetOutletGroups.add(currentOutletGroup);
            }
        }

        return targetOutletGroups;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isMainOutletGroup(){
        return unswitchedOutletGroup != null;
    }

    /**
     * @return Should tooltips be displayed on the outlet configuration screen?
     */
    public boolean isShowOutletCfgTooltips() {
        // Tooltips default to shown when storage cannot be read.
        boolean isShowTooltips = true;
        try {
            isShowTooltips =
                (Boolean) thePermanentStorage.readData(IM11ConfigConstants.kPicardComponentID, "OutletCfgTooltips");
        } catch (StorageEntryException e) {
            theLogger.error("Failed to read from permanent storage: " + e);
        }

        return isShowTooltips;
    }

    /**
     * Persists whether tooltips should be shown on the outlet configuration screen
     * @param newStatus the new status of the M11OutletConfig tooltips
     */
    public void setShowOutletCfgTooltips(boolean newStatus) {
        try {
            thePermanentStorage.writeData(IM11ConfigConstants.kPicardComponentID, "OutletCfgTooltips",newStatus);
        } catch (StorageEntryException e) {
            theLogger.error("Could not write to the permanent storage: " + e);
        }
    }

    /**
     * Sets the shutdown issued by PCBE property on the given outlet groups.
     * @param outletGroups the outlet groups to set the status on
     * @param status the new status of the property
     */
    public void setOutletGroupShutdownIssuedByPCBE(ArrayList<Integer> outletGroups,
            boolean status) {
        for (Integer index : outletGroups) {
            // There is no null check, so an index that matches no group throws
            // NullPointerException.
            getOutletGroup(index).setOutletGroupShutdownIssuedByPCBE(status);
        }
    }

    /**
     *
     * @return true if load shed supported on any outlet groups, false
     *         otherwise
     */
    public boolean isLoadSheddingSupported() {
        boolean isLoadShedSupported = false;

        for (ISwitchedOutletGroup currentOutletGroup : getAllOutletGroups()) {
            if (currentOutletGroup.isLoadShedding_supported()) {
                isLoadShedSupported = true;
                break;
            }
        }

        return isLoadShedSupported;
    }


    /**
     * @return true if there is more than one group configured or renaming
     *         outlet groups is supported.
     */
    public boolean isOutletSetupSupported() {
        // Setup is offered when there is more than one group, or when any group supports renaming.
        return (getAllOutletGroups().size() > 1 ||
                        isRenamingOutletGroupsSupported());
    }

    /**
     * @return the manual turn on failure action.
     */
    public boolean isManualTurnOn() {

        boolean action = false;
        Integer actionDef = IMicroLinkConstants.kShutdownValue;
        
        try {
            // If the stored value is absent or unreadable, the default shutdown value is kept,
            // which means manual turn-on is false.
            actionDef = (Integer) thePermanentStorage.readData(IM11ConfigConstants.kPicardComponentID, "ShutdownType");
        } catch (StorageEntryException e) {
            theLogger.error("Could not write to the permanent storage: " + e);
        }

        if (actionDef.equals(IMicroLinkConstants.kManualTurnOnValue)) {
            action = true; // Turn on Action
        }

        return action;
    }

    /**
     *
     * @return true if the device has at least one outlet group, the main
     * outlet group included.
     */
    public boolean isOutletGroupsSupported() {

        int sizeOfGroups = switchedOutletGroups.size();

        if (isMainOutletGroup()) {
            /* include main outlet group in the size */
            sizeOfGroups++;
        }

        return (sizeOfGroups > 0);
    }

    /**
     * @return true if the slave supports renaming outlets
     */
    public boolean isRenamingOutletGroupsSupported() {
        boolean isRenameOutletGroupSupported = false;

        for (ISwitchedOutletGroup currentOutletGroup : getAllOutletGroups()) {
            if (currentOutletGroup.isOutletNameSupported()) {
                isRenameOutletGroupSupported = true;
                break;
            }
        }

        return isRenameOutletGroupSupported;
    }

    /**
     * @param newLocale locale to set
     */
    public void setLocale(Locale newLocale) {
        for (ISwitchedOutletGroup currentOutletGroup : getAllOutletGroups()) {
            currentOutletGroup.setLocale(newLocale);
        }

    }

    /**
     * @param newStatus the turn on failure action.
     */
    public void setManualTurnOn(boolean newStatus) {

        Integer newDef = IMicroLinkConstants.kShutdownValue;

        if (newStatus) { // true - manual
            newDef = IMicroLinkConstants.kManualTurnOnValue;
        }

        try {
            thePermanentStorage.writeData(IM11ConfigConstants.kPicardComponentID, "ShutdownType", newDef);
        } catch (StorageEntryException e) {
            theLogger.error("Could not write to the permanent storage: "
                    + e);
        }
    }

    /**
     * Persists that all the outlets have been configured.
     */
    public void setOutletsHaveBeenConfigured() {
        // The static cache skips repeat writes once a write has succeeded. It is shared by all
        // instances and is never cleared.
        if ((theHaveOutletsBeenConfigured == null) ||
                (!theHaveOutletsBeenConfigured.equals(kOutletsConfigured))) {
            try {
                thePermanentStorage.writeData(IM11ConfigConstants.kPicardComponentID,
                        "OutletGroupsConfigured", kOutletsConfigured);
                theHaveOutletsBeenConfigured = kOutletsConfigured;
            } catch (StorageEntryException e) {
                if (theLogger.isDebugEnabled()) {
                    theLogger.debug("Failure writing kOutletsConfigured to permanent storage: " + e);
                }
            }
        }
    }

    /**
     * @return If the outlets have been already configured.
     */
    public boolean getOutletsHaveBeenConfigured() {
        boolean isOutletsConfigured = false;
        // A system with exactly one group always counts as configured. Otherwise the stored marker
        // must equal "1".
        if (getAllOutletGroups().size() == 1) {
            isOutletsConfigured = true;
        } else {
            try {
                String outletsAlreadyConfigured =  (String) thePermanentStorage.readData(IM11ConfigConstants.kPicardComponentID,
                        "OutletGroupsConfigured");

                if (outletsAlreadyConfigured.equals(kOutletsConfigured)) {
                    isOutletsConfigured = true;
                }
            } catch (StorageEntryException e) {
                // do nothing since the default isOutletsConfigured=false
            }
        }


        return isOutletsConfigured;
    }

    /**
     * {@inheritDoc}
     */
    public void issueCommandToTargetOutlets(OutletGroupCommand command,
            ArrayList<Integer> outletGroups) throws DataModelException {
        theLogger
                .info(String.format(
                        "issueCommandToTargetOutlets(%s) - called",
                        command));


        // A null command or list is ignored quietly rather than raising an error.
        if ((command == null) || (outletGroups == null)) {
            theLogger.info("issueCommandToTargetOutlets() - null passed in");
            return;
        }

        // The three flags are passed to commandTargetOutlets as (delayOffValueInvolved,
        // rebootOrShutdownDelay, rebootRestoreTimeInvolved). A command type not listed here does
        // nothing.
        switch (command) {
        case ON_DELAY:
            commandTargetOutlets(OutletGroupCommand.ON_DELAY, false, true,
                    true, outletGroups);
            break;

        case ON_IMMEDIATELY:
            commandTargetOutlets(OutletGroupCommand.ON_IMMEDIATELY, false,
                    false, true, outletGroups);
            break;

        case OFF_DELAY:
            commandTargetOutlets(command, true, false, false, outletGroups);
            break;

        case OFF_IMMEDIATELY:
            commandTargetOutlets(command, false, false, false, outletGroups);
            break;

        case SHUTDOWN_DELAY:
            commandTargetOutlets(command, true, true, false, outletGroups);
            break;

        case SHUTDOWN_IMMEDIATELY:
            commandTargetOutlets(command, false, true, false, outletGroups);
            break;

        case REBOOT_DELAY:
            commandTargetOutlets(command, true, true, true, outletGroups);
            break;

        case REBOOT_IMMEDIATELY:
            commandTargetOutlets(command, false, true, true, outletGroups);
            break;

        case CANCEL_COMMAND:
            cancelCommand(outletGroups);
            break;


        default:
            // invalid
            break;
        }
    }

    /**
     * Sends a cancel command to the given outlet groups.
     *
     * @param outletGroups the outlet groups to cancel.
     * @throws DataModelException if any error.
     */
    public void cancelCommand(ArrayList<Integer> outletGroups)
            throws DataModelException {

        // The bitfield is built from the unfiltered list, so a cancel goes to every listed group
        // whatever its state. Indices outside 0 to 3 throw before anything is sent.
        int totalOutletsTargeted = convertTargetOutletsToBitfieldTotal(outletGroups);

        try {
            theLogger.warn("canceling outlet SD");
            theShutdownAdapter.cancelCommand(totalOutletsTargeted);
        } catch (Exception e) {
            theLogger.warn(e.toString());
            throw convertException(e, OutletGroupCommand.CANCEL_COMMAND.toString());
        }
        // The pause is taken only after a successful cancel that involved a PCBE group, so the
        // next command does not follow too closely. An interrupt cuts the wait short and is
        // swallowed.
        if (containsPCBEOutletGroup(outletGroups)) {
            try {
                /*
                 * Wait between issuing the cancel command and the
                 * next command.
                 */
                Thread.sleep(CANCEL_DELAY);
            } catch (InterruptedException e) {
            }

        }
        // This is reached only when the cancel did not throw. Every index in the list must match a
        // group, or setOutletGroupShutdownIssuedByPCBE throws NullPointerException.
        setOutletGroupShutdownIssuedByPCBE(outletGroups, false);
    }

    /**
     * Reboots the target outlets.
     *
     * @param isChecked - turn off vote up delay checked?
     * @param isChecked2 - restore power after outage checked?
     * @param isChecked3 - restore power after mxg wait?
     * @throws DataModelException if the outlets cannot be commanded
     */
    public synchronized void rebootTargetOutlets(boolean isChecked,
        boolean isChecked2, boolean isChecked3)
                throws DataModelException {
        rebootTargetOutlets(isChecked, isChecked2, isChecked3,
            getTargetOutlets());
    }

    /**
     * Reboots the target outlets.
     *
     * @param isChecked - turn off vote up delay checked?
     * @param isChecked2 - restore power after outage checked?
     * @param isChecked3 - restore power after mxg wait?
     * @param outletGroups - the outlet groups
     * @throws DataModelException if the outlets cannot be commanded
     */
    public synchronized void rebootTargetOutlets(boolean isChecked,
        boolean isChecked2, boolean isChecked3, ArrayList<Integer> outletGroups)
                throws DataModelException {

        if (theLogger.isDebugEnabled()) {
            theLogger.debug("rebootTargetOutlets() started");
        }

        commandTargetOutlets(OutletGroupCommand.REBOOT_DELAY, isChecked,
            isChecked2, isChecked3, outletGroups);

        if (theLogger.isDebugEnabled()) {
            theLogger.debug("rebootTargetOutlets() finished");
        }

    }

    /**
     * Turns off the target outlets.
     *
     * @param isChecked - fast off delay?
     * @throws DataModelException if the outlets cannot be commanded
     */
    public synchronized void turnOffTargetOutlets(boolean isChecked)
                    throws DataModelException {
        turnOffTargetOutlets(isChecked, getTargetOutlets());
    }

    /**
     * Turns off the target outlets.
     *
     * @param isChecked - fast off delay?
     * @throws DataModelException if the outlets cannot be commanded
     */
    public synchronized void turnOffTargetOutlets(boolean isChecked,
        ArrayList<Integer> outletGroups) throws DataModelException {

        if (theLogger.isDebugEnabled()) {
            theLogger.debug("turnOffTargetOutlets() started");
        }

        commandTargetOutlets(OutletGroupCommand.OFF_DELAY, isChecked, false,
                false, outletGroups);

        if (theLogger.isDebugEnabled()) {
            theLogger.debug("turnOffTargetOutlets() finished");
        }

    }

    /**
     * Turns on the target outlets.
     *
     * @param isChecked - ms wait?
     * @param isChecked2 - restore power?
     * @throws DataModelException if the outlets cannot be commanded
     */
    public synchronized void turnOnTargetOutlets(boolean isChecked,
        boolean isChecked2) throws DataModelException {
        turnOnTargetOutlets(isChecked, isChecked2, getTargetOutlets());
    }

    /**
     * Turns on the target outlets.
     *
     * @param isChecked - ms wait?
     * @param isChecked2 - restore power?
     * @throws DataModelException if the outlets cannot be commanded
     */
    public synchronized void turnOnTargetOutlets(boolean isChecked,
        boolean isChecked2, ArrayList<Integer> outletGroups)
                throws DataModelException {

        if (theLogger.isDebugEnabled()) {
            theLogger.debug("turnOnTargetOutlets() started");
        }

        commandTargetOutlets(OutletGroupCommand.ON_DELAY, false, isChecked,
                isChecked2, outletGroups);

        if (theLogger.isDebugEnabled()) {
            theLogger.debug("turnOnTargetOutlets() finished");
        }

    }

    /**
     * Shutdown the target outlets.
     *
     * @param isChecked - turn off vote up delay checked?
     * @param isChecked2 - restore power after outage checked?
     * @throws DataModelException if the outlets cannot be commanded
     */
    public synchronized void shutdownTargetOutlets(boolean isChecked,
        boolean isChecked2) throws DataModelException {
        shutdownTargetOutlets(isChecked, isChecked2, getTargetOutlets());
    }

    /**
     * Shutdown the target outlets.
     *
     * @param isChecked - turn off vote up delay checked?
     * @param isChecked2 - restore power after outage checked?
     * @throws DataModelException if the outlets cannot be commanded
     */
    public synchronized void shutdownTargetOutlets(boolean isChecked,
        boolean isChecked2, ArrayList<Integer> outletGroups)
                throws DataModelException {

        if (theLogger.isDebugEnabled()) {
            theLogger.debug("shutdownTargetOutlets() started");
        }

        commandTargetOutlets(OutletGroupCommand.SHUTDOWN_DELAY, isChecked,
                isChecked2, false, outletGroups);

        if (theLogger.isDebugEnabled()) {
            theLogger.debug("shutdownTargetOutlets() finished");
        }

    }

    /**
     * {@inheritDoc}
     */
    public synchronized void voteUpDelayForTargetedOutlets(int whichDelay,
            int delayValue, boolean shouldDelayBeOverridden,
            ArrayList<Integer> outletGroups) {

        for (ISwitchedOutletGroup currentOutletGroup : getOutletGroups(outletGroups)) {

            theLogger.warn("voting up delay for outlet group "
                    + currentOutletGroup.getOutletName());

            int voteUpDelayValue = delayValue;

            // Only whichDelay values 0 and 1 have any effect; other values leave every group
            // unchanged.
            switch (whichDelay) {
            case 0: // turn off delay
                // Unless overridden, the requested delay is added to the group's current turn-off
                // setting. The result is clamped at 0, so a negative delayValue can lower the
                // setting but never below zero.
                if (shouldDelayBeOverridden == false) {
                    voteUpDelayValue += currentOutletGroup
                            .getTurnOffCountdownSetting();
                }

                if (voteUpDelayValue < 0) { // can't be less than 0.
                    voteUpDelayValue = 0;

                }

                theLogger.info("Voting up turn off delay from: "
                                + currentOutletGroup
                                .getTurnOffCountdownSetting()
                                + " to: "
                                + voteUpDelayValue
                                + ", delay overwritten: "
                                + shouldDelayBeOverridden);
                currentOutletGroup
                        .setTurnOffCountdown(voteUpDelayValue);

                break;

            case 1: // stay off delay
                // Unless overridden, the delay is added to the current stay-off setting. The
                // result is then raised to at least 8.
                if (!shouldDelayBeOverridden) {
                    voteUpDelayValue += currentOutletGroup
                            .getStayOffCountdownSetting();
                }

                // You can never have zero stay off delay
                if (voteUpDelayValue < 8) {
                    voteUpDelayValue = 8;
                }

                theLogger
                        .info("Voting up stay off delay from: "
                                        + currentOutletGroup
                                        .getStayOffCountdownSetting()
                                        + " to: "
                                        + voteUpDelayValue
                                        + ", delay overwritten: "
                                        + shouldDelayBeOverridden);
                currentOutletGroup
                        .setStayOffCountdown(voteUpDelayValue);
                break;


            default:
                break;
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public boolean isOutletShuttingDown(long outletStatus) {
        boolean outletIsShuttingDown = false;

        // A negative status is rejected as not shutting down.
        if (outletStatus < 0) {
            theLogger.info(String.format(
                            "isOutletShuttingDown(%d) - outletstatus can not be negative!", outletStatus));
            return outletIsShuttingDown;
        }

        // The status is treated as shutting down when any of the bits 0x4, 0x8, 0x10 or 0x200 is
        // set.
        if ((outletStatus & 0x4) == 0x4) { // uc_pendingoffdelay.
            outletIsShuttingDown = true;


        } else if ((outletStatus & 0x8) == 0x8) { // uc_pendingoffmxg
            outletIsShuttingDown = true;

        } else if ((outletStatus & 0x10) == 0x10) { // uc_shutdown_inprocess

            outletIsShuttingDown = true;


        } else if ((outletStatus & 0x200) == 0x200) { // uc_shutting_down.
            outletIsShuttingDown = true;

        }

        if (outletIsShuttingDown) {
            // The message is logged only when it differs from the last logged statement. Because
            // that statement is held in a static field, suppression is shared by all instances.
            if ((!theLastLogStatement.equals("Outlet is shutting down"))) {
                if (theLogger.isDebugEnabled()) {
                    theLogger.debug("Outlet is shutting down");
                }
                theLastLogStatement = "Outlet is shutting down"; // $NON-NLS-1$
            }
        }

        return outletIsShuttingDown;

    }

    /**
     * {@inheritDoc}
     */
    public int getMaxTotalOffDelay(ArrayList<Integer> selectedOutletGroupIndices)
            throws DataModelException {

        ArrayList<ISwitchedOutletGroup> selectedOutletGroups = getOutletGroups(selectedOutletGroupIndices);
        int maxTotalOffDelay = 0;

        for (ISwitchedOutletGroup outletGroup : selectedOutletGroups) {

            int totalDelay = getTotalOffDelay(outletGroup
                    .getOutletGroup());

            if (totalDelay > maxTotalOffDelay) {
                maxTotalOffDelay = totalDelay;
            }

        }

        return maxTotalOffDelay;
    }

    /**
     * @param whichGroup outlet group to use
     * @return how long a computer will stay off for including the MOG
     *         Wait time
     * @throws DataModelException if the outlet group which is passed in is invalid
     */
    public int getTotalOffDelay(OutletGroup whichGroup)
         throws DataModelException {
        ISwitchedOutletGroup foundOutletGroup = getOutletGroup(whichGroup);

        return getTotalOffDelay(foundOutletGroup);
    }

    /**
     * @param whichGroup outlet group to use
     * @return how long a computer will stay off for
     * @throws DataModelException if the outlet group which is passed in is invalid
     */
    public int getTotalOffDelay(ISwitchedOutletGroup whichGroup)
            throws DataModelException {

        double turnOffDelay = whichGroup.getTurnOffCountdownSetting();
        double stayOffDelay = whichGroup.getStayOffCountdownSetting();

        // For the main group the result is the longest switched-group turn-off delay, plus
        // whichever is longer: its own turn-off plus stay-off, or the longest switched stay-off.
        // For example, with main values 10/20 and switched values 30/60, the result is 30 +
        // max(30, 60) = 90. A null group throws NullPointerException.
        if (whichGroup.isMainOutlet()) {
            // find the longest delays of the switched outlet groups

            ArrayList<ISwitchedOutletGroup> sogs = getAllSwitchedOutletGroups();
            double maxSogTurnOff = 0;
            double maxSogStayOff = 0;
            for (ISwitchedOutletGroup currentSog : sogs) {
                if (currentSog.getTurnOffCountdownSetting() > maxSogTurnOff) {
                    maxSogTurnOff = currentSog.getTurnOffCountdownSetting();
                }
                if (currentSog.getStayOffCountdownSetting() > maxSogStayOff) {
                    maxSogStayOff = currentSog.getStayOffCountdownSetting();
                }
            }

            /*
             * The main outlet group stays off for its turn off delay plus its
             * stay off delay, or for the longest switched outlet group stay
             * off delay if that is longer.
             */
            stayOffDelay = turnOffDelay + stayOffDelay;
            if (maxSogStayOff > stayOffDelay) {
                stayOffDelay = maxSogStayOff;
            }

            /* Use the longest switched outlet group turn off delay. */
            turnOffDelay = maxSogTurnOff;
        }

        // The delays are summed as doubles and then truncated back to an int.
        return (int) (turnOffDelay + stayOffDelay);
    }

    /**
     * @return max turn off delay of any outlet group
     */
    public int getMaxSogTurnOffDelay() {

        return getMaxSogTurnOffDelay(getAllOutletGroupIndices());
    }

    /**
     * {@inheritDoc}
     */
    public int getMaxSogTurnOffDelay(ArrayList<Integer> whichGroups)
    {
        int currentValue = 0;

        for (Integer currentOutletGroup : whichGroups) {
            ISwitchedOutletGroup currentSwitchedOutletGroup =
                    getOutletGroup(currentOutletGroup);
            // An index that matches no group throws NullPointerException here. Main groups are
            // skipped, so a list holding only the main group gives 0.
            int turnOffCountdownSetting = currentSwitchedOutletGroup
                    .getTurnOffCountdownSetting();

            // Skip over MOGs when finding maximum of SOGs
            if (!currentSwitchedOutletGroup.isMainOutlet()) {
                if (turnOffCountdownSetting > currentValue) {
                    currentValue = turnOffCountdownSetting;
                }
            }
        }

        return currentValue;
    }

    /**
     * {@inheritDoc}
     */
    public int getMaxStayOffDelay(ArrayList<ISwitchedOutletGroup> targetOutletsSelected) {
        int currentValue = 0;
        for (ISwitchedOutletGroup currentOutletGroup : targetOutletsSelected) {
            int stayOffCountdownSetting = currentOutletGroup
                    .getStayOffCountdownSetting();

            if (stayOffCountdownSetting > currentValue) {
                currentValue = stayOffCountdownSetting;
            }

        }
        theLogger.debug("getMaxStayOffDelay() - returns: " + currentValue);
        return currentValue;
    }

    /**
     * {@inheritDoc}
     */
    public int getMaxTurnOnDelayIncludingMogWait(
            ArrayList<ISwitchedOutletGroup> targetOutletsSelected) {
        // This always returns 0 and ignores its argument.
        int currentValue = 0;
        theLogger.debug("getMaxTurnOnDelayIncludingMogWait() - returns: "
                        + currentValue);
        return currentValue;

    }

    /**
     * Device has lost communication with the UPS
     * @param deviceName The name of the device
     * @param deviceType The type of device
     */
    public void deviceCommsLost(String deviceName, String deviceType) {
        // Losing communication drops the switched groups and marks the device not ready, so
        // commands are refused until the next detection rediscovers the groups.
        switchedOutletGroups.clear();
        isDeviceReady = false;
    }

    /**
     * Device has been detected
     * @param deviceName The name of the device
     * @param deviceType The type of device
     * @param refreshUserInterface Does the UI need to be refreshed
     */
    public void deviceDetected(String deviceName, String deviceType, boolean refreshUserInterface) {
        // need to rediscover outlet groups
        if (!isDeviceReady) {
            // Discovery must finish before the adapter is built, and isDeviceReady is set only
            // after both steps succeed. On failure it stays false, so the next detection tries
            // again.
            try {
                discoverOutletGroups();
                refreshAdapters();

                isDeviceReady = true;
            } catch (Exception e) {
                theLogger.error("There was an error while discovering the outlet groups: " + e);
            }
        }
    }

    /**
     * Issues a command to the target outlets
     * @param command The command to issue to the outlets
     * @param delayOffValueInvolved Is a turn off countdown used
     * @param rebootOrShutdownDelay Does a shutdown or reboot need a delay
     * @param rebootRestoreTimeInvolved Does a reboot need a restore time
     * @param outletGroups The list of outlet groups to command
     * @throws DataModelException Thrown if there is a problem
     */
    private void commandTargetOutlets(OutletGroupCommand command,
        boolean delayOffValueInvolved, boolean rebootOrShutdownDelay,
        boolean rebootRestoreTimeInvolved, ArrayList<Integer> outletGroups)
                throws DataModelException {

        theLogger.info("Received " + command.toString() + " command for outlet groups: " + outletGroups);

        // Commands are refused while the device is not ready, or while no OS shutdown data model
        // can be found in the registry.
        checkDeviceReady();

        // Outlets whose current state does not fit the command are dropped before the bitfield is
        // built. This can leave zero targets, and the adapter is still called with a total of 0.
        ArrayList<Integer> validTargetOutlets = removeTargetOutletsInInvalidState(command,
                outletGroups);

        // The bitfield is built from the filtered list, so the event log and the adapter both see
        // only the accepted groups.
        int totalOutletsTargeted = convertTargetOutletsToBitfieldTotal(validTargetOutlets);

        logOutletGroupsCommanded(command, totalOutletsTargeted);

        if (theLogger.isDebugEnabled()) {
            theLogger.debug("set setShutdownIssuedByPCBE to "
                            + command.isOffShutdownRebootCommand() + " on targeted outlets");
        }

        // The PCBE-issued flag is only ever set to true here. It is cleared in cancelCommand.
        if (command.isOffShutdownRebootCommand()) {
            setOutletGroupShutdownIssuedByPCBE(validTargetOutlets,
                    command.isOffShutdownRebootCommand());
            theLogger.warn("issued 1");
        } else {
            theLogger.warn("issued 0");
        }

        try {
            // Exactly one adapter call is made, chosen by command family. A command outside these
            // families, such as cancel, sends nothing but still passes the checks above.
            if (command.isOffImmediately() || command.isOffDelay()) {

                theLogger.warn("Off_delay " + delayOffValueInvolved);

                theShutdownAdapter.turnOff(delayOffValueInvolved,
                        totalOutletsTargeted);

            } else if (command.isRebootImmediately() || command.isRebootDelay()) {

                theLogger.warn("reboot_delay " + delayOffValueInvolved + ", " + rebootOrShutdownDelay + ", " + rebootRestoreTimeInvolved);

                theShutdownAdapter.reboot(delayOffValueInvolved,
                        rebootOrShutdownDelay, rebootRestoreTimeInvolved,
                        totalOutletsTargeted);

            } else if (command.isShutdownImmediately() || command.isShutdownDelay()) {

                theLogger.warn("shutdown_delay " + delayOffValueInvolved + ", " + rebootOrShutdownDelay + ", " + rebootRestoreTimeInvolved);

                theShutdownAdapter.shutdown(delayOffValueInvolved,
                        rebootOrShutdownDelay, totalOutletsTargeted);

            } else if (command.isOnImmediately() || command.isOnDelay()) {

                theLogger.warn("on_delay " + rebootOrShutdownDelay + ", " + rebootRestoreTimeInvolved);

                theShutdownAdapter.turnOn(rebootOrShutdownDelay,
                        rebootRestoreTimeInvolved, totalOutletsTargeted);
            }


        } catch (Exception e) {

            throw convertException(e, command.toString());

        }

        // This runs only when the adapter call did not throw. It assumes the event generator was
        // found by logOutletGroupsCommanded; if the registry returned null there, an off, shutdown
        // or reboot command ends in a NullPointerException.
        if (command.isOffShutdownRebootCommand()) {
            theEventGenerator.logDeviceVerifiedShutdown();
        }
    }

    /**
     * For each outlet group that is being commanded, logs an event that
     * the outlet group had been commanded.
     *
     * @param command the command being issued to the outlet groups.
     * @param totalOutletsTargeted total outlets being commanded.
     */
    private void logOutletGroupsCommanded(
            final OutletGroupCommand command,
            final int totalOutletsTargeted) {
        /* Look up the event generator data model on first use */
        if (null == theEventGenerator) {
            theEventGenerator = (IEventGenerator)
                    DataModelRegistry.getDataModel(IEventGenerator.class);
            if (theEventGenerator == null) {
                theLogger.info("Cannot retrieve Event Generator data model");
            }
        }

        if (null != theEventGenerator) {
            // One event is logged for each group whose bit is set in the total. A total that was
            // corrupted by a duplicate index would log the wrong groups.
            if (isBitSet(totalOutletsTargeted, microLinkUnswitchedOutlet)) {
                theEventGenerator.logOutletGroupCommanded(command, OutletGroup.MOG);
            }

            if (isBitSet(totalOutletsTargeted, microLinkFirstSwitchedOutlet)) {
                theEventGenerator.logOutletGroupCommanded(command, OutletGroup.SOG1);
            }

            if (isBitSet(totalOutletsTargeted, microLinkSecondSwitchedOutlet)) {
                theEventGenerator.logOutletGroupCommanded(command, OutletGroup.SOG2);
            }

            if (isBitSet(totalOutletsTargeted, microLinkThirdSwitchedOutlet)) {
                theEventGenerator.logOutletGroupCommanded(command, OutletGroup.SOG3);
            }
        }
    }

    /**
     * Determine if a bit is set or not.
     *
     * @param value the value to check.
     * @param bit the bit to check for.
     * @return true if the bit is set else false.
     */
    private boolean isBitSet(final int value, final int bit) {
        // This is true only when every bit of the mask is set in value. The masks used here are
        // single bits.
        return (value & bit) == bit;
    }

    /**
     * Discovers the outlet groups from the Slave
     * @throws Exception Thrown if the outlet groups failed to initialise
     */
    private void discoverOutletGroups() throws Exception {
        // The groups are rebuilt from scratch, so a group that has disappeared from the slave does
        // not survive a re-detection.
        switchedOutletGroups.clear();
        unswitchedOutletGroup = null;

        // On a Lynx DSP only a main outlet group is created and there are no switched groups.
        // Other slaves get one switched group for each switched FQUN returned, with the position
        // in that array as its index.
        if (theMicroLinkSlave.isLynxDSP()) {
            unswitchedOutletGroup = new LynxMainOutletGroup(theMicroLinkSlave,
                    thePermanentStorage, theComponentID);
        } else {

            String[] sogFqun =
                    theMicroLinkSlave.getFQUN("//collection[@name='SwitchedOutletGroup']/fqun");
            String[] mogFqun =
                    theMicroLinkSlave.getFQUN("//collection[@name='UnswitchedOutletGroup']/fqun");

            for (int sogFqunIndex = 0;
                    sogFqunIndex < sogFqun.length;
                    sogFqunIndex++) {
                switchedOutletGroups.add(new MicroLinkSwitchedOutletGroup(theMicroLinkSlave,
                        thePermanentStorage, theComponentID, sogFqunIndex));
            }

            // A main outlet group exists only when the slave reports at least one unswitched FQUN.
            if (mogFqun.length > 0) {
                unswitchedOutletGroup = new MicroLinkMainOutletGroup(theMicroLinkSlave,
                        thePermanentStorage, theComponentID);
            }

        }

        // If no group reports itself as the PCBE outlet, the first switched group is marked as
        // PCBE. When there are no switched groups, the main group is marked instead. Nothing is
        // marked when neither exists.
        if (null == getPCBEOutletGroup()) {
            if (switchedOutletGroups.size() > 0) {
                switchedOutletGroups.get(0).setPCBEOutlet(true);
            } else if (isMainOutletGroup()) {
                unswitchedOutletGroup.setPCBEOutlet(true);
            }
        }

        theDefaultOutletGroup = null;
        if (switchedOutletGroups.size() > 0) {
            theDefaultOutletGroup = switchedOutletGroups.get(0);
        }
        else if (isMainOutletGroup()) {
            theDefaultOutletGroup = unswitchedOutletGroup;
        }
         // When storage holds no target list (a read failure also returns an empty list), every
         // discovered group is made a target.
         if (getTargetOutlets().size() == 0) {

            for (ISwitchedOutletGroup currentOutletGroup : getAllOutletGroups()) {
                currentOutletGroup.setTargetOutlet(true);
                theLogger.warn("" + currentOutletGroup.getOutletLabel() + ", " +
                                currentOutletGroup.getOutletName() + ", " + currentOutletGroup.getOutletStatus());
            }
        }

    }

    /**
     * Checks to see if the device connection has completed its
     * initialization and is ready to receive requests
     * @throws DataModelException Thrown if the device does not initialise properly
     */
    private void checkDeviceReady() throws DataModelException {
        if (!isDeviceReady) {
            throw new DataModelException("Cannot communicate with the UPS device.");
        }

        if (theOSShutdown == null) {
            theOSShutdown = (IOSShutdown)DataModelRegistry.
                                            getDataModel(IOSShutdown.class);
        }

        if (theOSShutdown == null) {
            throw new DataModelException("Cannot retrieve OS Shutdown component");
        }
    }

    /**
     * Converts exceptions that can occur during command execution into a
     * DataModelException to provide more useful error data to the user.
     *
     * @param exception the exception to convert
     * @param commandName the name of the command being done to the slave
     * @return DataModelException used to tell user about the exception
     */
    private DataModelException convertException(final Exception exception,
            final String commandName) {

        DataModelException convertedException = new DataModelException(
            "Problem occured when setting data on Outlet System, original" +
            " exception details: " + exception.getLocalizedMessage());

        // Any exception type not matched below keeps the generic message built above.
        // convertedException is never null, so the warning is always logged.
        if (exception instanceof MicroLinkWriteException) {

            if (theLogger.isDebugEnabled()) {
                theLogger.debug("Problem writing " + commandName +
                        " data to UPS: " + exception);
            }

            convertedException = new DataModelException("Problem writing " +
                commandName + " data to UPS, " +
                "original exception details: " +
                exception.getLocalizedMessage());
        } else if (exception instanceof CommunicationException) {
            if (theLogger.isDebugEnabled()) {
                theLogger.debug("Problem communicating with Slave: " + exception);
            }

            convertedException = new DataModelException("Problem communicating "
                            + "with UPS, original exception details: "
                            + exception.getLocalizedMessage());

        } else if (exception instanceof TimeoutException) {
            if (theLogger.isDebugEnabled()) {
                theLogger.debug("Timed out while setting " + commandName +
                        " data on UPS: " + exception);
            }

            convertedException = new DataModelException("Timed out while" +
                " setting " + commandName + " data on UPS, " +
                "original exception details: " +
                exception.getLocalizedMessage());
        }

        if (convertedException != null) {
            theLogger.warn(convertedException.toString());

        }

        return convertedException;
    }

    private void refreshAdapters() throws Exception {
        // The adapter type follows the slave type and is rebuilt on every detection. Before the
        // first detection succeeds it is null, so cancelCommand would fail and wrap the resulting
        // NullPointerException.
        if (theMicroLinkSlave.isLynxDSP()) {
            theShutdownAdapter = new LynxAdapter(theMicroLinkSlave,
                    thePermanentStorage, theComponentID);
        } else {
            theShutdownAdapter = new CadillacAdapter(theMicroLinkSlave,
                    thePermanentStorage, theComponentID);
        }
    }

    /**
     * Given the list of outlet groups, returns an integer that is the bitfield in which a bit is set
     * if the particular outlet group index is in the list.
     */
    private int convertTargetOutletsToBitfieldTotal(final ArrayList<Integer> outletGroups) {
        int totalOutletsTargeted = 0;

        for(int i = 0; i < outletGroups.size(); i++){
            // Each group index is used directly as a position in microLinkOutletBits, so only
            // indices 0 to 3 are accepted; any other index throws ArrayIndexOutOfBoundsException.
            // Bits are OR-ed, so a repeated index sets its bit only once and never carries into
            // another group's bit.
            totalOutletsTargeted |= microLinkOutletBits[outletGroups.get(i)];
            Integer group = outletGroups.get(i);
            // This throws NullPointerException for an index that matches no discovered group, even
            // when the index is inside the bit table.
            int outletStatus = getOutletGroup(group.intValue()).getOutletStatus();
            // The test holds only when the status has no bits set other than STATE_OFF, so a
            // status of 0 is also logged as off.
            if ((outletStatus & OutletStatusBF_bit.STATE_OFF.getuLBitFieldValue()) == outletStatus) {
                theLogger.warn(getOutletGroup(group.intValue()).
                               getOutletLabel() + ": off");
            } else {
                theLogger.warn(getOutletGroup(group.intValue()).
                               getOutletLabel() + ": on");
            }
        }

        return totalOutletsTargeted;
    }
}
