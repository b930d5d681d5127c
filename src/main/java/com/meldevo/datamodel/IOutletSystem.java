package com.meldevo.datamodel;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The interface that has the outlet system configuration
 * 
 */
public interface IOutletSystem
{
    /**
     * The constant used to identify the outlet system in the data model
     */
    public static final String OUTLET_SYSTEM_KEY = "outletSystem";
    /**
     * Identifies the turn-off delay; a caller choosing between the two delays must use one of
     * these two constants.
     */
    public static final int DELAY_NAME_TURN_OFF = 0;
    /**
     * Identifies the stay-off delay; a caller choosing between the two delays must use one of
     * these two constants.
     */
    public static final int DELAY_NAME_STAY_OFF = 1;

    /**
     * @param aOutletGroupIndices the indices of the outlet groups to search
     * @return true if the PCBE outlet group is in the given list
     */
    public boolean containsPCBEOutletGroup(ArrayList<Integer> aOutletGroupIndices);

    /**
     * @return a list of all outlet groups of the device
     */
    public ArrayList<ISwitchedOutletGroup> getAllOutletGroups();

    /**
     * @param locale the locale of the page that shows the outlet groups
     */
    public void setLocale(Locale locale);

    /**
     * 
     * @return the current outlet command validator
     */
    public IOutletCommandValidator getOutletCommandValidator();

    /**
     * 
     * @param aIndex the position in the outlet groups list
     * @return an outlet group at a given index number
     */
    public ISwitchedOutletGroup getOutletGroup(int aIndex);

    /**
     * 
     * @param aOutletGroupID The switched outlet group ID token
     * @return the Switched Outlet Group with the matching ID token
     */
    public ISwitchedOutletGroup getOutletGroup(ISwitchedOutletGroup.OutletGroup aOutletGroupID);

    /**
     * @param aOutletGroupIndices the indices of the switched outlet groups
     * @return list of switched outlet groups
     */
    public ArrayList<ISwitchedOutletGroup> getOutletGroups(ArrayList<Integer> aOutletGroupIndices);

    /**
     * @return the PCBE outlet group
     */
    public ISwitchedOutletGroup getPCBEOutletGroup();

    /**
     * Generates a sorted list of target outlets
     * 
     * @return a sorted list of target outlets
     */
    public ArrayList<Integer> getTargetOutlets();

    /**
     * @param aCommand the command being validated against
     * @param aOutlets the outlets being modified
     * @return a subset of aOutlets where the aCommand is allowable
     */
    public ArrayList<Integer> removeTargetOutletsInInvalidState(ISwitchedOutletGroup.OutletGroupCommand aCommand, ArrayList<Integer> aOutlets);

    /**
     * Generates a list of {@link ISwitchedOutletGroup}s that contain target outlets
     * 
     * @return a list of {@link ISwitchedOutletGroup}s that contain target outlets
     */
    public ArrayList<ISwitchedOutletGroup> getTargetOutletGroups();

    /**
     * determines whether on this platform the main group (i.e. OG1) is different from the default group1
     * 
     * @return true when main group is the same as outlet group 1
     */
    public boolean isMainOutletGroup();

    /**
     * @return true when load shedding is supported
     */
    public boolean isLoadSheddingSupported();

    /**
     * @return true when outlet setup is supported
     */
    public boolean isOutletSetupSupported();

    /**
     * @return a boolean for whether the outlet configuration tooltips should be displayed
     */
    public boolean isShowOutletCfgTooltips();

    /**
     * determines whether platform supports renaming of outlet groups
     */
    public boolean isRenamingOutletGroupsSupported();

    /**
     * Sets whether outlet configuration tooltips should be displayed
     * 
     * @param aEnableFlag flag to indicate wheter the config tooltips will be displayed
     */
    public void setShowOutletCfgTooltips(boolean aEnableFlag);

    /**
     * Indicates what capability the ups has for turning on the outlet
     * 
     * @return true if the outlet is turned on manually, false if automatically
     */
    public boolean isManualTurnOn();


    /**
     * updates the outlet groups with the new capability for turning on the outlet
     * 
     * @param aNewValue new turn on capability for the outlet
     */
    public void setManualTurnOn(boolean aNewValue);

    /**
     * Takes no argument, so it can only mark the outlets as configured and never clear that mark.
     */
    public void setOutletsHaveBeenConfigured();

    /**
     * Reads the flag that setOutletsHaveBeenConfigured sets.
     */
    public boolean getOutletsHaveBeenConfigured();

    /**
     * cancel shutdown for aTargetOutletGroups
     * 
     * @throws DataModelException when failure occurs
     */
    public void cancelCommand(ArrayList<Integer> aTargetOutletGroups) throws DataModelException;

    /**
     * Issues the given command to the given target outlet groups
     */
    public void issueCommandToTargetOutlets(ISwitchedOutletGroup.OutletGroupCommand aCommand, ArrayList<Integer> aTargetOutletGroups) throws DataModelException;

    /**
     * This overload acts only on the given outlet groups.
     */
    public void rebootTargetOutlets(boolean aScheduleShutdown, boolean aCycleUPS, boolean aCheckFileSystem, ArrayList<Integer> aTargetOutletGroups) throws DataModelException;
    /**
     * This overload acts on the current target outlets rather than on a given list.
     */
    public void rebootTargetOutlets(boolean aScheduleShutdown, boolean aCycleUPS, boolean aCheckFileSystem) throws DataModelException;

    /**
     * This overload acts on the current target outlets rather than on a given list.
     */
    public void shutdownTargetOutlets(boolean aScheduleShutdown, boolean aCheckFileSystem) throws DataModelException;
    /**
     * This overload acts only on the given outlet groups.
     */
    public void shutdownTargetOutlets(boolean aScheduleShutdown, boolean aCheckFileSystem, ArrayList<Integer> aTargetOutletGroups) throws DataModelException;

    /**
     * This overload acts on the current target outlets rather than on a given list.
     */
    public void turnOffTargetOutlets(boolean aCheckFileSystem) throws DataModelException;
    /**
     * This overload acts only on the given outlet groups.
     */
    public void turnOffTargetOutlets(boolean aCheckFileSystem, ArrayList<Integer> aTargetOutletGroups) throws DataModelException;

    /**
     * This overload acts on the current target outlets rather than on a given list.
     */
    public void turnOnTargetOutlets(boolean aScheduleShutdown, boolean aCheckFileSystem) throws DataModelException;
    /**
     * This overload acts only on the given outlet groups.
     */
    public void turnOnTargetOutlets(boolean aScheduleShutdown, boolean aCheckFileSystem, ArrayList<Integer> aTargetOutletGroups) throws DataModelException;

    /**
     * gets the default outlet group containing all outlets
     */
    public ISwitchedOutletGroup getDefaultPCBEOutletGroup();

    /**
     * Set the shutdown status for the outlet group for which the delay is updated.
     * When the status is true, the outlet group delay update is issued by PCBE.
     * 
     * @param aTargetOutletGroups list of TargetOutletGroups.
     * @param aStatus status to be set
     */
    public void setOutletGroupShutdownIssuedByPCBE(ArrayList<Integer> aTargetOutletGroups, boolean aStatus);

    /**
     * Use this to figure out if there are multiple Outlet Groups supported or only one OG one
     */
    public boolean isOutletGroupsSupported();

    /**
     * Finds out whether there is an outlet group which contains the given outlet and if that outlet group was in state 'shuttingDown'.
     * If there exist more than outlet group which contain the given outlet, if one of those outlet groups was in state 'shuttingDown' then return true
     * 
     * @param aOutletNumber outlet index
     * @return boolean value stating whether the given outlet belongs to an outlet group in shutting down state.
     */
    public boolean isOutletShuttingDown(long aOutletNumber);

    /**
     * @return a list of the switched outlet groups of the device
     */
    public ArrayList<ISwitchedOutletGroup> getAllSwitchedOutletGroups();

    /**
     * @param outletGroups The {@link ISwitchedOutletGroup outletgroups} in which the maximum of the StayOffDelay will be found
     * @return The maximum stay-off delay of the given {@link ISwitchedOutletGroup outletgroups}
     */
    public int getMaxStayOffDelay(ArrayList<ISwitchedOutletGroup> outletGroups);

    /**
     * @param indicesToEvaluate to check for the Main outlet group
     * @return true when array of given indices has Main outlet group
     */
    public boolean containsMainOutletGroup(ArrayList<Integer> indicesToEvaluate);

    /**
     * This overload covers all outlet groups; the overload that takes a list limits the result to
     * the given indices.
     */
    public int getMaxSogTurnOffDelay();

    /**
     * Use containsMainOutletGroup to test whether a list of indices includes this group.
     */
    public ISwitchedOutletGroup getMainOutletGroup();

    /**
     * @param indicesToEvaluate indices of outlet groups to be checked for validity. ie: are they really there ?
     * @return list of invalid outlet group indices from given list (empty list if all valid)
     */
    public ArrayList<Integer> containsInvalidOutletGroup(ArrayList<Integer> indicesToEvaluate);

    /**
     * @return integer value which is total outlet group off delay for a outlet group
     */
    public int getTotalOffDelay(ISwitchedOutletGroup.OutletGroup outletGroup) throws DataModelException;

    /**
     * @return integer value which is max total outlet group off delay for a list of given outlet group(s)
     */
    public int getMaxTotalOffDelay(ArrayList<Integer> outletGroupIndices) throws DataModelException;

    /**
     * @return integer value which is total outlet group off delay for a outlet group
     */
    public int getTotalOffDelay(ISwitchedOutletGroup outletGroup) throws DataModelException;

    /**
     * @param aTargetOutletGroups on which SOG turn off delays would be extracted
     * @return The maximum turn-off delay of the outlet groups in the given {@link ArrayList}
     */
    public int getMaxSogTurnOffDelay(ArrayList<Integer> aTargetOutletGroups);

    /**
     * @return get the indices of all outlet groups
     */
    public ArrayList<Integer> getAllOutletGroupIndices();

}
