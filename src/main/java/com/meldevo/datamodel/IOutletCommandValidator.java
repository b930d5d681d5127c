package com.meldevo.datamodel;

import java.util.ArrayList;

/**
 * Provides zero or more possible OutletGroupCommands depending on a particular system state.
 *
 */
public interface IOutletCommandValidator {
    
    //******************************************************************************
    //
    // Public Methods
    //
    //******************************************************************************
    /**
     * Get the allowed commands for outlets.
     * 
     * @param inCaller The Outlet Group associated with outlets that need to be commanded.
     * @param inAvailableOutletCount The number of outlets available on the main group.
     * @param inCurrentlyUnavailableOutlets Outlet indices of outlets which are currently unavailable.
     * @param inGlobalMinimumDelay The global minimum execution delay for the group
     * @param inGlobalOnDelay The global on delay for the group
     * @return The array of allowed outlet commands
     */
    public ISwitchedOutletGroup.OutletGroupCommand[] getAllowedOutletCommands(ISwitchedOutletGroup.OutletGroup inCaller,
            int inAvailableOutletCount, int[] inCurrentlyUnavailableOutlets, int inGlobalMinimumDelay, int inGlobalOnDelay);

    /**
     * Get the allowed commands for outlets, using a list of outlet groups.
     * @param inCaller The Outlet Group associated with data being validated
     * @param inArrayList The outlet groups whose states are used for the validation.
     * @return Commands available for the particular outlet context
     */
    public ISwitchedOutletGroup.OutletGroupCommand[] getAllowedOutletCommands(ISwitchedOutletGroup.OutletGroup inCaller,
            ArrayList<ISwitchedOutletGroup> inArrayList);

}
