/*
 * Turns changes in the battery system's replacement-needed flag into paired event log calls, once
 * per create() call. The last seen flag is kept in a field, so only transitions are logged, and
 * only while no battery is disconnected.
 */
package com.meldevo.m11.components.MicroLinkPowerSource;

import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IBatterySystem;
import com.meldevo.datamodel.IEventGenerator;
import com.meldevo.util.Utils;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

// Generates the root level battery replacement events, keeping the last state to detect changes.
public class EventCreator {
    private static final Logger theLogger = LogManager.getLogger(EventCreator.class);

    /**
     * Starts false, so a replacement need already present at the first call counts as a new
     * transition.
     */
    private boolean isLastBatteryStateReplacementNeeded = false;

    public void create() {
        IBatterySystem battery_system = DataModelRegistry.getDataModel(IBatterySystem.class);
        IEventGenerator eventGenerator = DataModelRegistry.getDataModel(IEventGenerator.class);

        try {
            final boolean disconnected = battery_system.isAnyBatteryDisconnected();
            final boolean replacementNeeded = battery_system.isBatteryReplacementRequired();
            // While any battery is disconnected neither branch runs and the stored state stays
            // put, so a change during disconnection is logged at the first call after
            // reconnection.
            if (!isLastBatteryStateReplacementNeeded && replacementNeeded && !disconnected) {
                // Replacement was not needed before, but is now.
                eventGenerator.logBatteryReplaced(false);
                eventGenerator.logBatteryNeedsReplacement(true);
                isLastBatteryStateReplacementNeeded = true;
            } else if (isLastBatteryStateReplacementNeeded && !replacementNeeded && !disconnected) {
                // Replacement was needed before, but is not now.
                eventGenerator.logBatteryNeedsReplacement(false);
                eventGenerator.logBatteryReplaced(true);
                isLastBatteryStateReplacementNeeded = false;

            }
        } catch (Exception e) {
            // A failure from either data model query skips this round and leaves the stored state
            // unchanged.
            Utils.logWithThreshold(theLogger, Level.ERROR, "Couldn't get top level battery disconnected or replacement needed: " + e);
        }
    }
}
