/*
 * Exposes a read-only integer taken from data store entry "18", where the hex text is parsed and
 * mapped to 2 when BitField reports bit 7 set and to 1 otherwise. getValue and getAvailability
 * both read the same entry through the inherited data store, so the value is reported as available
 * exactly when that entry reads as non-null. A missing store or lost connection makes getValue
 * return null rather than throw, while any failure during the read is logged and rethrown as
 * CommunicationException code 3. Writes are always refused.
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
import com.meldevo.m11.components.stdpowersource.dataobjects.BitField;
import com.meldevo.m11.components.stdpowersource.formatters.IntegerFormatter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ParallelRedundancyStatus extends AbstractDataObject  {
    private static final Logger logger = LogManager.getLogger (ParallelRedundancyStatus.class);

    public ParallelRedundancyStatus (DataStore dataStore) {
        super (dataStore);
    }

    @Override
    public Object getValue() throws CommunicationException {
        // Stays null when the store is absent, communication is down or the entry reads as null,
        // so callers must handle a null result rather than an exception in those cases.
        Integer result = null;
        String rawStr = null;

        //if data source is connected
        if ((null != getDataStore ()) && isCommEstablished ()) {
            try
            {
                String dataIdentifier = "18";
                rawStr = getDataStore ().readValue (dataIdentifier);

                if(null != rawStr)
                {
                    logger.info(">> ^E :"+rawStr);

                    // The raw text is treated as hexadecimal, so text such as "1G" throws
                    // NumberFormatException, which the catch below turns into code 3.
                    int rawStrInt = Integer.parseInt(rawStr, 16);

                    // 2 when bit 7 is set, 1 otherwise
                    if(BitField.isBitSet(rawStrInt, 7L))
                    {
                        result = 2;
                    }
                    else
                    {
                        result = 1;
                    }
                }
            }
            catch (Exception e) {
                // Every failure inside the try, from the data store or from parsing, is reported
                // to the caller as the same code 3.
                logger.warn (e);
                throw new CommunicationException (3);
            }
        }

        return result;
    }


    @Override
    public void setValue(Object value, SetResult rc) throws InvalidValueException, CommunicationException{
        // rc is marked unsuccessful before throwing so a caller that inspects rc after catching
        // the exception sees the refusal.
        rc.setSuccessful(false);
        throw new InvalidValueException (3);
    }

    @Override
    public IAvailability getAvailability() {
        IAvailability result = null;
        // Availability depends only on whether entry "18" reads as non-null; it does not check
        // whether the text would parse, and exceptions become UNAVAILABLE instead of propagating.
        if ((null != getDataStore ()) && isCommEstablished ()) {
            try {
                if (null != getDataStore ().readValue ("18")) {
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
    public IAllowedValues getAllowedValues() {
        // No allowed-values constraint is offered because the value cannot be written.
        return null;
    }

    @Override
    public IFormatter getFormatter() {
        return new IntegerFormatter();
    }

}
