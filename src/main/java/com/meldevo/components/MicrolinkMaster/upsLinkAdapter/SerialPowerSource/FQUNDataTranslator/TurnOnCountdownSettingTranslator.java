/*
 * Turn-on countdown variant of EnumTranslator; its only change is to pass the allowed values to
 * the switched outlet group as turn-on countdown settings.
 */
package com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.FQUNDataTranslator;

import com.meldevo.datamodel.ISwitchedOutletGroup;

import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TurnOnCountdownSettingTranslator extends EnumTranslator {

    private static final Logger theLogger = LogManager.getLogger(TurnOnCountdownSettingTranslator.class);

    public TurnOnCountdownSettingTranslator(String anUpslinkCommand) {
        super(anUpslinkCommand);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.FQUNDataTranslator
     * .EnumTranslator#setAllowedValues(java.util.ArrayList,
     * com.meldevo.datamodel.ISwitchedOutletGroup)
     */
    @Override
    protected void setAllowedValues(ArrayList<Integer> allowedValues, ISwitchedOutletGroup switchedOutletGroup) {
        theLogger.traceEntry("Parameters: {}", new Object[] { allowedValues });

        // With a null group nothing is stored and the inherited isMinMaxFromUPS flag is left
        // unchanged.
        if (null != switchedOutletGroup) {
            switchedOutletGroup.setAllowedTurnOnCountdownSettings(allowedValues);
            theLogger.debug("Successfully defined allowed values");
            isMinMaxFromUPS = true;
        }
    }
}
