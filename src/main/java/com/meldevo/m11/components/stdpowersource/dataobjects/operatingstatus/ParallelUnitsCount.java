/*
 * Reads the integer count held in data store entry "08", whose text is either a plain decimal
 * count or "count:status"; only the part before the colon is returned. A missing store or lost
 * connection throws CommunicationException code 1, while failures inside the read, including a
 * null entry and malformed text, leave the method as code 3. getAvailability reports the entry as
 * available exactly when it reads as non-null, and writes are always refused. Values are formatted
 * with IntegerFormatter.
 */
package com.meldevo.m11.components.stdpowersource.dataobjects.operatingstatus;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.IAllowedValues;
import com.meldevo.m11.arch.datasource.IAvailability;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.stdpowersource.DataStore;
import com.meldevo.m11.components.stdpowersource.dataobjects.AbstractDataObject;
import com.meldevo.m11.components.stdpowersource.formatters.IntegerFormatter;

import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ParallelUnitsCount extends AbstractDataObject {
    private static final Logger logger = LogManager.getLogger (ParallelUnitsCount.class);

    public ParallelUnitsCount (DataStore dataStore) {
        super (dataStore);
    }

    @Override
    public Object getValue() throws CommunicationException {
        Integer result = null;
        String rawStr = null;

        //if data source is connected
        if ((null != getDataStore ()) && isCommEstablished ()) {
            try {
                String dataIdentifier = "08";
                rawStr = getDataStore ().readValue (dataIdentifier);

                // This code 1 is thrown inside the outer try, so the catch-all below rethrows it
                // as code 3.
                if (null == rawStr)
                {
                    throw new CommunicationException (1);
                }
                try
                {
                    // value is either "count" or "count:status"
                    if(rawStr.contains(":")){
                        StringTokenizer st = new StringTokenizer(rawStr,":");
                        String parallelCount = st.nextToken();
                        // A second token is required even though it is only traced. "3:" yields a
                        // single token, and ":" yields none, so nextToken throws
                        // NoSuchElementException in both cases.
                        String silconStatus = st.nextToken();
                        logger.trace("silcon_status:" + silconStatus);
                        // The count is parsed as decimal, so text such as " 3" or "0x3" throws
                        // NumberFormatException.
                        result = Integer.valueOf(parallelCount);
                    }else {
                        result = Integer.valueOf(rawStr);
                    }
                }
                catch (NoSuchElementException e)
                {
                    logger.warn (e);
                    // Like the null check above, these inner code 1 exceptions fall into the outer
                    // catch, so the caller receives code 3.
                    throw new CommunicationException (1);
                }
                catch (NumberFormatException e)
                {
                    logger.warn (e);
                    throw new CommunicationException (1);
                }
            }
            catch (Exception e) {
                logger.warn (e);
                throw new CommunicationException (3);
            }
        }
        else {
            // This branch is outside the try, so a missing store or lost connection is the one
            // path that reaches the caller with code 1.
            throw new CommunicationException (1);
        }

        return result;
    }

    @Override
    public void setValue (Object value, SetResult rc) throws InvalidValueException, CommunicationException {
        // Refuses every write. rc is set unsuccessful first so the outcome is visible even if the
        // exception is only logged.
        rc.setSuccessful (false);
        throw new InvalidValueException (3);
    }

    @Override
    public IAvailability getAvailability () {
        IAvailability result = null;
        // Availability checks only that "08" reads as non-null; malformed text still counts as
        // AVAILABLE. Any exception maps to UNAVAILABLE.
        if ((null != getDataStore ()) && isCommEstablished ()) {
            try {
                if (null != getDataStore ().readValue ("08")) {
                    result = Availability.AVAILABLE;
                }
                else {
                    result = Availability.UNAVAILABLE;
                }
            }
            catch (Exception e) {
                result = Availability.UNAVAILABLE;
            }
        }
        else {
            result = Availability.UNAVAILABLE;
        }

        return result;
    }

    @Override
    public IAllowedValues getAllowedValues () {
        return null;
    }

    @Override
    public IFormatter getFormatter () {
        return new IntegerFormatter ();
    }

}
