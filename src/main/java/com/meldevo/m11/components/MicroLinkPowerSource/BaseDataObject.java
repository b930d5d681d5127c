package com.meldevo.m11.components.MicroLinkPowerSource;

import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IUsageData;
import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IDataObject;
import com.meldevo.m11.debug.M11Debug;

import java.util.Enumeration;
import java.util.Vector;

/**
 *
 *  Base UsageObject
 *
 */
public class BaseDataObject implements IDataObject {

    private static final String kDefaultTemplateName = "template";

    private String baseDataObjectName;
    private Vector<ObjectId> baseSupportedOids = new Vector<ObjectId>();
    /**
     * Objects are not dynamic until a subclass calls setDynamic(true).
     */
    private boolean baseDynamic = false;

    final protected static Availability kAvailable = new Availability(true);
    final protected static Availability kNotAvailable = new Availability(false);

    private static final int kNumberOfPollingAttempts = 5;
    private static final int kPollingDelay = 100;

    protected BaseDataObject() {
    }

    protected boolean supportsOid(ObjectId i_theOid) {
        boolean found = false;

        // A null OID is never reported as supported.
        if (baseSupportedOids != null && i_theOid != null) {
            for (int k = 0; k < baseSupportedOids.size(); k++) {
                if (i_theOid.equals(baseSupportedOids.elementAt(k))) {
                    found = true;
                    break;
                }
            }
        }

        return found;
    }

    protected void setDynamic(boolean i_bool) {
        baseDynamic = i_bool;
    }

    public boolean isDynamic() {
        return baseDynamic;
    }

    protected void setDataObjectName(String theName) {
        baseDataObjectName = theName;
    }

    protected void addSupportedOid(ObjectId i_oid) {
        baseSupportedOids.addElement(i_oid);
    }

    @Override
    public Enumeration<ObjectId> getSupportedOids() {
        // Returns null only if the list field is null, which the field initializer prevents unless
        // changed.
        Enumeration<ObjectId> theList = null;
        if (baseSupportedOids != null) {
            theList = baseSupportedOids.elements();
        }

        return theList;
    }

    @Override
    public String getDataObjectName() {
        return baseDataObjectName;
    }

    @Override
    public String getTemplateNameForValue(Object i_value) {
        // Every value maps to the same template unless a subclass overrides this.
        return kDefaultTemplateName;
    }

    /**
     * A simple helper method for getting a boolean value from a long and a bitmask.
     * Using a mask ffffffffh means that bits 31-0 will contribute to the result. Using a mask of 00000008h means that
     * only bit 3 will contribute to the result.
     *
     * @param i_name           The name of the boolean UsageObject that will be accessing this method. Used for the debugging, if set.
     * @param i_usageData      A reference to the UsageData structure.
     * @param i_mask           The bitmask to AND a long value with to get a boolean value.
     * @return                 The boolean value.
     * @throws InvalidValueException  Throws an invalid value exception if the usage data can't be converted to a Long value.
     */
    protected boolean getBooleanValue(String i_name, IUsageData i_usageData, long i_mask) throws InvalidValueException {
        boolean theResult = false;
        Long longTrue = i_usageData.toLong();
        if (longTrue != null) {
            // The value is true if any masked bit is set; with mask 8 and value 12 the result is
            // true, with value 4 it is false.
            if((longTrue.longValue() & i_mask) != 0)
                theResult = true;
        }
        else {
            if(M11Debug.Development) M11Debug.log(i_name + " validate failed " + i_usageData);
            throw new InvalidValueException();
        }

        return  theResult;
    }




    /**
     * Returns true only if the device value read back equals the given value within the polling
     * attempts.
     */
    protected boolean isUPSDataCurrent(ObjectId oid, Object value) throws CommunicationException, InvalidValueException {
        boolean success = false;

        // Holding the monitor keeps concurrent checks on this object from interleaving their
        // reads.
        synchronized (this) {

            // Polls up to 5 times with 100 ms sleeps between mismatches, so a value that never
            // matches holds this object's lock for about half a second.
            for(int loop = 0; loop < kNumberOfPollingAttempts; loop++) {

                if(M11Debug.Development) M11Debug.log("Checking UPS has been updated for OID: " + oid.toString());

                GetResult tempData = null;

                try {
                    // An InvalidObjectIdException leaves tempData null, so that attempt is skipped
                    // without sleeping and the loop moves straight on.
                    tempData = getNonCachedData(oid);
                    // An error result ends polling at once by throwing InvalidValueException
                    // instead of retrying.
                    if(tempData.hasError())
                        throw new InvalidValueException();

                } catch (InvalidObjectIdException e) {

                }

                if(tempData != null)
                {
                    // Values are compared by their toString forms, so a Long 5 matches the String
                    // "5"; a null value argument throws NullPointerException here.
                    String UPSValue = tempData.getValue().toString();
                    String incomingValue = value.toString();

                    if(M11Debug.Development) M11Debug.log(">> UPSValue: " + UPSValue + " incomingValue: " + incomingValue);

                    if(UPSValue.equals(incomingValue))
                    {
                        success = true;
                        break;
                    }
                    else // sleep before trying again
                    {
                        try {
                            Thread.sleep(kPollingDelay);
                        } catch (Exception e) {
                        }
                    }

                }
            }
        }

        return success;
    }

    /**
     * Default returns a result whose value is an empty string, so isUPSDataCurrent matches only a
     * value whose string form is empty.
     */
    protected GetResult getNonCachedData(ObjectId i_oid) throws InvalidObjectIdException, CommunicationException, InvalidValueException
    {
        GetResult theResult = new GetResult();
        theResult.setValue("");

        return theResult;
    }

}
