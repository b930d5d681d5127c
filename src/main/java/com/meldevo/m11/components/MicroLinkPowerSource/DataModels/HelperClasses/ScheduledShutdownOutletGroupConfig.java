package com.meldevo.m11.components.MicroLinkPowerSource.DataModels.HelperClasses;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * This enum contains the possible targeting scenarios for ScheduledShutdownEntries
 *
 */
public enum ScheduledShutdownOutletGroupConfig
{
    /**
     * Each constant names a set of outlet groups 1 to 3; MOG_X_X_X instead matches any list
     * holding 0.
     */
    SOG1(),
    SOG2(),
    SOG1SOG2(),
    SOG3(),
    SOG1SOG3(),
    SOG2SOG3(),
    SOG1SOG2SOG3(),
    MOG_X_X_X();

    /**
     * Evaluates if the given vector of Outlet Group targets is equal to the underlying object
     *
     * @param theOutletGroupTargetList  vector of Outlet Group Targets
     * @return  true if the given list is equal to the underlying object, false otherwise
     */
    public boolean isEqualTo(ArrayList<Integer> theOutletGroupTargetList)
    {
        boolean toReturn = false;

        switch(this)
        {
            case SOG1:
                // The size check together with containsAll makes this an exact set match, so [1,1]
                // fails and [1,2] fails too.
                toReturn = theOutletGroupTargetList.size() == 1 &&
                    theOutletGroupTargetList.containsAll(Arrays.asList(1));
                break;

            case SOG2:
                toReturn = theOutletGroupTargetList.size() == 1 &&
                    theOutletGroupTargetList.containsAll(Arrays.asList(2));
                break;

            case SOG1SOG2:
                // Order does not matter: [2,1] matches SOG1SOG2, but [1,1] does not, because it
                // lacks 2.
                toReturn = theOutletGroupTargetList.size() == 2 &&
                    theOutletGroupTargetList.containsAll(Arrays.asList(1,2));
                break;

            case SOG3:
                toReturn = theOutletGroupTargetList.size() == 1 &&
                    theOutletGroupTargetList.containsAll(Arrays.asList(3));
                break;

            case SOG1SOG3:
                toReturn = theOutletGroupTargetList.size() == 2 &&
                    theOutletGroupTargetList.containsAll(Arrays.asList(1,3));
                break;

            case SOG2SOG3:
                toReturn = theOutletGroupTargetList.size() == 2 &&
                    theOutletGroupTargetList.containsAll(Arrays.asList(2,3));
                break;

            case SOG1SOG2SOG3:
                toReturn = theOutletGroupTargetList.size() == 3 &&
                    theOutletGroupTargetList.containsAll(Arrays.asList(1,2,3));
                break;

            case MOG_X_X_X:
                // No size check here: [0,1,2] also counts as equal to MOG_X_X_X.
                toReturn = theOutletGroupTargetList.contains(0);
                break;
        }

        // A null list throws NullPointerException in every case, before or inside the switch.
        return toReturn;
    }

    /**
     * Determines if the given vector of Outlet Group Targets has any intersection
     * with the underlying ScheduledShutdownOutletGroupConfig object.  This is useful
     * for checking to see if a ScheduleEntry has a potential race condition with these
     * filters (i.e. the brute force algorithm using this method will have to consider the
     * current ScheduleEntry and the respective Scheduled Shutdown Run in their race condition
     * checks.
     *
     * @param theOutletGroupTargetList  vector of Outlet Group Targets
     * @return  true if the given vector intersects with this filters functionality.
     */
    public boolean intersectsWith(ArrayList<Integer> theOutletGroupTargetList)
    {
        boolean toReturn = false;
        // Only groups 0 to 3 are looked at; any other number in the list never causes a match.
        boolean isSOG1Targeted = theOutletGroupTargetList.contains(1);
        boolean isSOG2Targeted = theOutletGroupTargetList.contains(2);
        boolean isSOG3Targeted = theOutletGroupTargetList.contains(3);

        switch(this)
        {
            case SOG1:
                toReturn = isSOG1Targeted;
                break;

            case SOG2:
                toReturn = isSOG2Targeted;
                break;

            case SOG1SOG2:
                // Overlap rather than equality: [2,3] intersects SOG1SOG2 through group 2 alone.
                toReturn = (isSOG1Targeted || isSOG2Targeted);
                break;

            case SOG3:
                toReturn = isSOG3Targeted;
                break;

            case SOG1SOG3:
                toReturn = (isSOG1Targeted || isSOG3Targeted);
                break;

            case SOG2SOG3:
                toReturn = (isSOG2Targeted || isSOG3Targeted);
                break;

            case SOG1SOG2SOG3:
                toReturn = (isSOG1Targeted || isSOG2Targeted || isSOG3Targeted);
                break;

            case MOG_X_X_X:
                // Group 0 is handled apart from 1 to 3, so [0] intersects only MOG_X_X_X and [1]
                // never intersects it.
                toReturn = theOutletGroupTargetList.contains(0);
                break;
        }
        return toReturn;
    }
}
