/*
 * Queries the UPS for its command support on a schedule and passes the answers to
 * UPSSupportedCommandsUtil; readData always returns null. Each Ctrl-Z reply is passed on with a #
 * prefix. The "a" reply is passed on when UPSSupportedCommandsUtil accepts it, for at most three
 * tries. Between queries a turn counter spaces them out, and writeData can request a number of
 * immediate queries.
 */
package com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.FQUNDataTranslator;

import com.meldevo.components.MicrolinkMaster.data.IMicroLinkDataType;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.Interfaces.IFQUIDDataTranslator;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.Interfaces.ISerialUPS;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.UPSSupportedCommandsUtil;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Parses the 'a' upslink command and populates the UPSSupportedCommandsUtil
 */
public class SupportedCommandsTranslator implements IFQUIDDataTranslator {

    private static final Logger logger = LogManager
        .getLogger(SupportedCommandsTranslator.class);
    private static final int MAX_READS = 10;

    /**
     * Cycles from 0 to 5 across readData calls and only turn 0 queries the UPS, so with no pending
     * reads the query runs on calls 1, 7, 13 and so on.
     */
    private int turn =0;
    /**
     * Counts 'a' attempts. A valid reply sets it to 3 and the increment then makes it 4, so either
     * a success or three failures stop further 'a' reads.
     */
    private int attemptsToGetSupportedValues = 0;
    
    // the number of times we can directly ask the UPS - set by writeData
    private int readsRemaining = 0;
    
    @Override
    public boolean writeData(ISerialUPS upslinkDevice, char[] ddData)
            throws IOException {
        if(ddData != null && ddData.length > 0){
            logger.debug("Setting number of times we want readData() to directly call UPS to {}",ddData[0]);
            try{
                // The char's numeric value is used, not the digit it shows. A char with value 3
                // grants three reads, while the character 5 has value 53 and is capped to 10.
                readsRemaining = ddData[0];
                if(readsRemaining > MAX_READS){
                    logger.info("More than maximum read remaining value requested, adjusting to maximum.");
                    readsRemaining = MAX_READS;
                }
            } catch(Exception e){
                logger.error("Invalid read remaining value.");
            }
        }
        // Always reports false, whether or not the count was stored.
        return false;
    }

    @Override
    public IMicroLinkDataType readData(ISerialUPS upslinkDevice) throws Exception {
    
        /*
         * Read ctrl-z
         * Read 'a'
         * return null
         */
        logger.debug("Checking supported commands, turn {}, attempts {}, readsRemaining {}",turn,attemptsToGetSupportedValues,readsRemaining);
        
        // Each pending read forces turn 0, so that call queries the UPS wherever the cycle was.
        if(readsRemaining > 0){
            turn = 0; //reset to start of the sequence
            //use an attempt
            readsRemaining--;
        }
        
        switch (turn) {
        case 0:
            logger.debug ("Start get Ctrl-Z");
            // Sends Ctrl-Z (octal 032); the reply is prefixed with # before it is handed on.
            String result = read(upslinkDevice,"\032");
            logger.debug("RESULT FROM CTRL Z: "+ result);
            UPSSupportedCommandsUtil.setAvailableString("#"+result);
            logger.debug ("parsed Ctrl-Z");
            
            if(attemptsToGetSupportedValues < 3)
            {
                logger.debug ("Start get 'a' command");
                result = read(upslinkDevice,"a");
                logger.debug ("Result from 'a' Command: " + result);
                if (UPSSupportedCommandsUtil.isValidValue(result))
                {
                    UPSSupportedCommandsUtil.setSupportedCommands(result);
                    attemptsToGetSupportedValues = 3;
                }
                attemptsToGetSupportedValues++;
            }
            turn++;
            break;
        // Turn 5 returns to 0 without querying, which closes the six-call cycle.
        case 5:
            turn = 0;
            break;
        default:
            turn++;
        }        
        return null;
    }

    @Override
    public Integer[] getRange(ISerialUPS upslinkDevice) {
        // no range
        return null;
    }

}
