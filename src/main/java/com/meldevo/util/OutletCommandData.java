package com.meldevo.util;

import com.meldevo.datamodel.ISwitchedOutletGroup;

import java.util.ArrayList;

/**
 * Represents the data of an outlet group command.
 */
public class OutletCommandData {
    /**
     * Every field starts unset: command and targets null, delay 0.
     */
    private ISwitchedOutletGroup.OutletGroupCommand command = null;
    private ArrayList<Integer> targetedOutlets = null;
    private int stayOffDelay = 0;

    /**
     * Returns the command to be sent to the ups.
     *
     * @return the command to be sent to the ups.
     */
    public ISwitchedOutletGroup.OutletGroupCommand getCommand() {
        return command;
    }

    /**
     * Sets the command to be sent to the ups.
     *
     * @param aCommand the command that is being sent to the ups.
     */
    public void setCommand(ISwitchedOutletGroup.OutletGroupCommand aCommand) {
        command = aCommand;
    }

    /**
     * Returns an arraylist containing the outlets targeted for the command
     * being given to the ups.
     * @return an arraylist containing the outlets targeted for the command
     * being given to the ups.
     */
    public ArrayList<Integer> getTargetedOutlets() {
        // Returns the stored list itself, so callers share it. It may be null if never set.
        return targetedOutlets;
    }

    /**
     * Sets the outlets targeted for the command being given to the ups.
     * @param someTargetedOutlets
     */
    public void setTargetedOutlets(ArrayList<Integer> someTargetedOutlets) {
        targetedOutlets = someTargetedOutlets;
    }

    /**
     * Returns the time to stay off from a shutdown or reboot command.
     *
     * @return the time to stay off from a shutdown or reboot command.
     */
    public int getStayOffDelay() {
        return stayOffDelay;
    }

    /**
     * Sets the time to stay off from a shutdown or reboot command.
     */
    public void setStayOffDelay(int aDelay) {
        stayOffDelay = aDelay;
    }

    @Override
    public String toString() {
        // Example: command null, delay 0, outlets [1, 2] gives "OutletCommandData - cmd: null,
        // stayoffdly: 0, target_outlets: | 1| 2".
        StringBuilder sb = new StringBuilder(String.format("OutletCommandData - cmd: %s, stayoffdly: %d, target_outlets: ", command, stayOffDelay));
        // A null target list leaves nothing after the label.
        if (targetedOutlets != null) {
            for (Integer target : targetedOutlets) {
                sb.append("| ").append(target);
            }
        }

        return sb.toString();
    }
}
