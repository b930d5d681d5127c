/*
 * Declares the outlet-system contract: looking up ISwitchedOutletGroup objects (all of them, by
 * outlet number, the target groups and those in the on state), outlet numbers carried as
 * ArrayList<Integer>, settings for locale, tooltips, manual turn-on and command overridability,
 * and the commands that cancel, reboot, shut down, turn off or turn on outlets. Every one of those
 * command methods declares DataModelException, so callers must handle a failed command. The
 * reboot, shutdown, turn-off and turn-on commands each come as two overloads, one of which takes
 * an explicit outlet list.
 */
package com.meldevo.datamodel;

import java.util.ArrayList;
import java.util.Locale;

//
// Outlet api
//
public interface IOutletSystem {

	// Key used to register the class as being available in the DataModelRegistry
	public final static String OUTLET_SYSTEM_KEY = "outletSystem";
	
	public abstract boolean containsPCBEOutletGroup(ArrayList<Integer> outlets);

	public abstract ArrayList<ISwitchedOutletGroup> getAllOutletGroups();

	public abstract IOutletCommandValidator getOutletCommandValidator();

	public abstract ISwitchedOutletGroup getOutletGroup(int outletNum);

	public abstract ISwitchedOutletGroup getPCBEOutletGroup();

	public abstract ArrayList<Integer> getTargetOutlets();

	public abstract ArrayList<Integer> getTargetOutletsInOnState();
	
	// This method is used to remove outlets that are not in the On state from an outlet list
	public abstract ArrayList<Integer> removeTargetOutletsInOffState(ArrayList<Integer> outletList);

	public abstract ArrayList<ISwitchedOutletGroup> getTargetOutletGroups();

	public abstract ArrayList<ISwitchedOutletGroup> getTargetOutletGroupsInOnState();
	
	public abstract boolean isMainOutletGroup();

	public abstract boolean isLoadSheddingSupported(); // returns true if this instrument outlet system supports load
														// shedding configuration

	public abstract boolean isShowOutletCfgTooltips();

	public abstract boolean isRenamingOutletGroupsSupported();

	public abstract void setLocale(Locale locale);

	public abstract void setShowOutletCfgTooltips(boolean show);

	public abstract boolean isManualTurnOn();

	public abstract void setManualTurnOn(boolean manualTurnOn);

	/**
	 * Takes no argument, and no method here clears the flag, so through this interface it can only
	 * be set and then read back by getOutletsHaveBeenConfigured.
	 */
	public abstract void setOutletsHaveBeenConfigured();

	public abstract boolean getOutletsHaveBeenConfigured();

	public abstract void cancelCommand(ArrayList<Integer> targetOutlets) throws DataModelException;

	public abstract void cancelPendingCommandsOnTargetedOutlets() throws DataModelException;

	public abstract void rebootTargetOutlets(boolean reboot, boolean delay, boolean exitOS, ArrayList<Integer> outlets)
			throws DataModelException;

	/**
	 * Both reboot overloads lead with three booleans and this one has no list, so swapping its
	 * flag arguments still compiles; only the parameter order (noTimeout, exit_OsEsx,
	 * timeoutOverride) tells the flags apart.
	 */
	public abstract void rebootTargetOutlets(boolean noTimeout, boolean exit_OsEsx, boolean timeoutOverride)
			throws DataModelException;

	public abstract void shutdownTargetOutlets(boolean delay, boolean noTimeout)
			throws DataModelException;

	public abstract void shutdownTargetOutlets(boolean delay, boolean localshutdown, ArrayList<Integer> outlets)
			throws DataModelException;

	public abstract void turnOffTargetOutlets(boolean delay) throws DataModelException;

	public abstract void turnOffTargetOutlets(boolean delay, ArrayList<Integer> outlets) throws DataModelException;

	public abstract void turnOnTargetOutlets(boolean lockoutHold, boolean delay) throws DataModelException;

	public abstract void turnOnTargetOutlets(boolean lockoutHold, boolean delay, ArrayList<Integer> outlets) throws DataModelException;

	public abstract ISwitchedOutletGroup getDefaultPCBEOutletGroup();

	public abstract boolean isCommandOverridable();

	public abstract void setCommandOverridable(boolean overridable);

	public abstract void setShutdownIssuedByPCBE(ArrayList<Integer> outlets,boolean shutdownByPCBE);

}
