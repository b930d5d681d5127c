/*
 * Reports a UPS operating state as an integer code through the IDataObject interface, reading
 * everything from a DataStore. getValue first confirms the link through the "UC" entry, then reads
 * the "51" status as hex text and hands it to one of two bit decoders, chosen by matching the "01"
 * model string. Both decoders test status bits in a fixed priority and return the first match, and
 * the wider one also reports boost and trim. The value cannot be set, and availability depends
 * only on whether the status read returns anything.
 */
package com.meldevo.m11.components.StdPowerSource.DataObjects;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.IAllowedValues;
import com.meldevo.m11.arch.datasource.IAvailability;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.StdPowerSource.DataStore;
import com.meldevo.m11.components.StdPowerSource.IDataObject;
import com.meldevo.m11.components.StdPowerSource.InvalidDataIdentifierException;
import com.meldevo.m11.debug.DEBUG;

/**
 * Abstracts the operating state of the UPS
 *      0 - fault
 *      1 - discharging
 *      2 - bypass
 *      3 - boost
 *      5 - online
 *      6 - trim
 *      7 - remote shutdown waiting pending
 */
public class OutputState implements IDataObject {

    /**
     * Source of every value read here; it may be null, in which case getValue throws code 1 and
     * getAvailability reports unavailable.
     */
    private DataStore theDataStore;


    /**
     * Constructor.
     * @param aDataStore dataStore providing the data.
     */
    public OutputState( DataStore aDataStore ) {
        theDataStore = aDataStore;
    }

    /**
     * @see IDataObject#getValue()
     */
    public Object getValue() throws CommunicationException {
        Object iReturn = new Integer(0);
        
        if( theDataStore != null ) {
            if( isCommEstablished()) {
                try {
                    String sStatus = theDataStore.readValue("51");
                    // This code-1 exception is thrown inside the try, so the catch below replaces
                    // it with code 3; a caller sees 3 for a missing status.
                    if( sStatus == null ) throw new CommunicationException(1);
                    // The status is hex text, so "1A" parses to 26; a non-hex string throws
                    // NumberFormatException, which the catch also turns into code 3.
                    int nStatus = Integer.parseInt(sStatus, 0x10);
                
                    // The model decides which bits are decoded: only the first decoder looks at
                    // the boost and trim bits.
                    if( is_smartups()) {
                        iReturn = check_state_with_boost_and_trim(nStatus);
                    } else {
                        iReturn = check_state_without_boost_and_trim(nStatus);
                    }
                    
                } catch (Exception e) {
                    // Any failure here, including one raised by a decoder or the model read, is
                    // logged and rethrown as code 3.
                    DEBUG.Log( "StdPowerSource", e.toString());
                    throw new CommunicationException(3);
                }
            } else {
                // No status read is attempted until the data store reports an established link.
                throw new CommunicationException(1);
            }
        } else {
            throw new CommunicationException(1);
        }
        
        return iReturn;
    }

    /**
     * @see IDataObject#setValue(java.lang.Object, com.meldevo.m11.arch.datasource.SetResult)
     */
    public void setValue(Object object, SetResult setResult) throws InvalidValueException, CommunicationException {
        // The state is read-only: every set is marked unsuccessful before failing with code 3.
        setResult.setSuccessful(false);
        throw new InvalidValueException(3);
    }

    /**
     * @see IDataObject#getAvailability()
     */
    public IAvailability getAvailability() {
        Availability avail = null;

        if( theDataStore != null ) {
            if( isCommEstablished()) {
                try {
                    // do a dummy read to see whether we get a value back
                    String sStatus = theDataStore.readValue("51");
                    if( sStatus != null ) {
                        avail = new Availability(true);
                    } else {
                        avail = new Availability(false);
                    }
                    
                } catch (Exception e) {
                    // Read exceptions count as unavailable instead of propagating, so availability
                    // checks do not throw.
                    avail = new Availability(false);
                }
            } else {
                avail = new Availability(false);
            }
        } else {
            avail = new Availability(false);
        }

        return avail;
    }

    /**
     * @see IDataObject#getAllowedValues()
     */
    public IAllowedValues getAllowedValues() {
        // No value range or formatter is offered, so callers must accept null from both methods.
        return null;
    }

    /**
     * @see IDataObject#getFormatter()
     */
    public IFormatter getFormatter() {
        return null;
    }

    
    /**
     * The link counts as established only when the "UC" entry reads "1" ignoring case; a null
     * value or either caught exception gives false. This dereferences theDataStore, so callers
     * check it for null first.
     */
    protected boolean isCommEstablished() {
        boolean bReturn = false;
        try {
            String sStatus = theDataStore.readValue("UC");
            if( (sStatus != null) && sStatus.equalsIgnoreCase("1") ) {
                bReturn = true;
            } 
        } catch (CommunicationException e) {
            bReturn = false;
        } catch (InvalidDataIdentifierException e) {
            bReturn = false;
        }
        return bReturn;
    }
    
    
    /**
     * Either "DP" marker found after the first character, or the first prefix at the start
     * (case-insensitive), rules the model out before the second prefix is tested, so a string with
     * that prefix that also contains a marker still gives false. Null, unmatched strings and read
     * failures all give false.
     */
    private boolean is_smartups() {
        boolean bSmartUps;
        try {
            String sUpsModel = theDataStore.readValue("01");
            if( sUpsModel == null ) {
                bSmartUps = false;
            } else if( sUpsModel.indexOf("DP3") >0 ) {
                bSmartUps = false;
            } else if(sUpsModel.regionMatches(true, 0, "SYMMETRA", 0, "SYMMETRA".length())) {
                bSmartUps = false;
            } else if( sUpsModel.indexOf("DP ") >0 ) {
                bSmartUps = false;
            } else if(sUpsModel.regionMatches(true, 0, "SMART-UPS", 0, "SMART-UPS".length())) {
                bSmartUps = true;
            } else {
                bSmartUps = false;
            }            
        } catch (Exception e) {
            // no answer, indicates comm-failure case
            // we assume non-smart ups
            bSmartUps = false;
        }
        return bSmartUps;
    }
        
    
    // ups with boost and trim
    //   0 = fail,          ->0
    //   1 = batt,          ->1
    //   2 = bypass/eco,    ->2
    //   3 = boost//avr,    ->3
    //   5 = online,        ->5
    //   6 = trim,          ->6
    //   7 = remShutdnPend  ->7
    private Object check_state_with_boost_and_trim( int nStatus) throws CommunicationException {
        Integer iReturn = null;
        try {
            // Tests run in a fixed priority and the first matching bit decides, so a status with
            // the fail bit and any other bit set gives 0, and bypass outranks boost and trim.
            if(BitField.isBitSet(nStatus, 0L)) {                     // fail
                iReturn = new Integer(0);
            } else if(BitField.isBitSet(nStatus, 5L)) {              // remote shutdown pending
                iReturn = new Integer(7);
            } else if(BitField.isBitSet(nStatus, 4L)) {              // bypass
                // check for eco mode
                String sEcoMode = theDataStore.readValue("47");
                // A bypass with an eco-mode value of "S" or no value is a plain bypass, which
                // also gives the bypass code 2.
                if( (sEcoMode != null) && !sEcoMode.equalsIgnoreCase("S")) {
                    iReturn = new Integer(2);                   // eco mode
                } else {
                    iReturn = new Integer(2);                   // bypass
                }
            } else if(BitField.isBitSet(nStatus, 2L)) {              // boost
                iReturn = new Integer(3);
            } else if(BitField.isBitSet(nStatus, 1L)) {              // trim
                iReturn = new Integer(6);
            } else if(BitField.isBitSet(nStatus, 3L)) {              // on battery
                iReturn = new Integer(1);
            } else {
                // No tested bit set means normal operation, code 5.
                iReturn = new Integer(5);
            }
        } catch (Exception e) {
            // This also covers a failed "47" read in the bypass branch, which aborts with code 3
            // instead of returning 2.
            DEBUG.Log( "StdPowerSource", e.toString());
            throw new CommunicationException(3);
        }
        return iReturn;
    }
    

    // ups without boost and trim
    //   0 = fai,          ->0
    //   1 = batt,         ->1
    //   2 = bypass/eco,   ->2
    //   3 = boost/avr,    ->N.A.
    //   5 = online,       ->5
    //   6 = trim,         ->N.A.
    //   7 = remShutdnPend ->7
    private Object check_state_without_boost_and_trim( int nStatus) throws CommunicationException {
        Integer iReturn = null;
        try {
            // Same order as the other decoder minus the boost and trim tests, so those bits are
            // ignored here and a status with only the boost bit set falls through to 5.
            if(BitField.isBitSet(nStatus, 0L)) {                     // fail
                iReturn = new Integer(0);
            } else if(BitField.isBitSet(nStatus, 5L)) {              // remote shutdown pending
                iReturn = new Integer(7);
            } else if(BitField.isBitSet(nStatus, 4L)) {              // bypass
                // check for eco mode
                String sEcoMode = theDataStore.readValue("47");
                // Both outcomes give 2; the eco-mode read matters only because a failure there
                // aborts with code 3.
                if( (sEcoMode != null) && !sEcoMode.equalsIgnoreCase("S")) {
                    iReturn = new Integer(2);                   // eco mode
                } else {
                    iReturn = new Integer(2);                   // bypass
                }
            } else if(BitField.isBitSet(nStatus, 3L)) {              // on battery
                iReturn = new Integer(1);
            } else {
                iReturn = new Integer(5);
            }
        } catch (Exception e) {
            DEBUG.Log( "StdPowerSource", e.toString());
            throw new CommunicationException(3);
        }
        return iReturn;
    }

}
