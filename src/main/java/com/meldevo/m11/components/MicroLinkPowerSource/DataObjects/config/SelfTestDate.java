package com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.config;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.arch.storage.StorageEntryException;
import com.meldevo.m11.components.MicroLinkPowerSource.BaseDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.DataChange;
import com.meldevo.m11.components.MicroLinkPowerSource.Exceptions.NotInitializedException;
import com.meldevo.m11.components.MicroLinkPowerSource.Formatters.DateFormatter;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IConfiguration;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IWritableDataObject;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.powersource.diagnostics.selfTest.LastSelfTestDate;

import java.util.Date;

/**
 * Encapsulates battery's self test date related data.
 */
public class SelfTestDate extends BaseDataObject implements
        IReadableDataObject, IWritableDataObject {

    private IPermanentStorage thePermanentStorage;

    /**
     * Null means no date has been loaded or written; there is no default date.
     */
    private Date theCachedValue;

    private static final String kConfigurationKey = "SelfTestDate";

    private ComponentID theComponentId;

    private static final String kDataObjectName = "SelfTestDate";
    
    private static final ObjectId kObjectId = LastSelfTestDate.kOid;
    

    /**
     * Default constructor
     * 
     * @param oConfig
     *            configuration providing the permanent storage and the
     *            component id.
     */
    public SelfTestDate(IConfiguration oConfig) {

        thePermanentStorage = oConfig.getPermanentStorage();
        theComponentId = oConfig.getComponentId();

        // Set the name of the data object.
        setDataObjectName(kDataObjectName);

        // Register the OID supported by this data object.
        addSupportedOid(kObjectId);

    }

    /**
     * Returns the requested attribute.
     * @param oArg0
     *            object identifier. Identifies the data as the one caller is
     *            interested.
     * @param oIndexArg1
     *            Depending on the object identifier this parameter can be
     *            ignored.
     * @return GetResult object that encapsulates the data get operation's
     *         results.
     * @exception InvalidObjectIdException
     *                is thrown if the object id is not supported by this object
     */
     public synchronized GetResult getData(ObjectId oArg0, int oIndexArg1)
             throws InvalidObjectIdException, NotInitializedException {

        if (!supportsOid(oArg0)) {
            DEBUG.Trace("SelfTestDate invalid oid exception");
            throw new InvalidObjectIdException();
        }

        GetResult oResult = new GetResult();

        switch (oIndexArg1) {
        case 0: // value
            // Only reads storage while nothing is cached. A missing stored date keeps the cache
            // null, so each call retries storage.
            if (theCachedValue == null) {
                try {
                    oResult = getNonCachedData(kObjectId);
                    // When no date is stored, getNonCachedData returns an error result and its
                    // value is cast here; the cache stays null in that case.
                    theCachedValue = (Date) oResult.getValue();
                } catch (Exception e) {
                    // no validation
                }
            }
            oResult.setValue(theCachedValue);
            break;

        case 1: // availability
            // Becomes "available" only after a date has been read or set.
            oResult.setValue(null==theCachedValue ?kNotAvailable :kAvailable);
            break;

        case 3: // data renderer
            oResult.setValue(new DateFormatter(this));
            break;

        default:
            oResult.setError();
        }
        return oResult;
    }

    /**
     * Method gives the battery LastSelfTestDate value. Reads the value from
     * the permanent storage and makes it available in the GetResult object.
     * 
     * @param oArg0
     *            object identifier. Identifies the data as the one caller is
     *            interested.
     * @return GetResult object that encapsulates the data get operation's
     *         results.
     * @exception InvalidObjectIdException
     *                is thrown if the object id is not supported by this object
     */
    public synchronized GetResult getNonCachedData(ObjectId oArg0)
            throws InvalidObjectIdException, CommunicationException,
            InvalidValueException {

        if (!supportsOid(oArg0)) {
            DEBUG.Trace("SelfTestDate invalid oid exception");
            throw new InvalidObjectIdException();
        }

        GetResult oResult = new GetResult();
        // Null stands for "no date", so a missing entry yields an error result instead of a
        // default value.
        Date oVal = null;
        try {
        	oVal = (Date)thePermanentStorage.readData(theComponentId,
                    kConfigurationKey);
            if (!validateResponse(oVal))
                oVal = null;        
        } catch (StorageEntryException e) {
            // no validation
        }
        // The caller sees an error result rather than a null value when no date exists.
        if (null!=oVal)
            oResult.setValue(oVal);
        else // not available, not read or invalid
            oResult.setError();
        return oResult;
    }// method

    /**
     * Stores the new date in the permanent storage.
     * 
     *
     * @param oArg0
     *            object identifier. Identifies the data as the one caller is
     *            interested.
     * @param oArg1
     *            The format depends on the object identifier.
     * @param oArg2
     *            Reference to set result object.
     * @return DataChange object to inform of data change.
     * @exception InvalidObjectIdException
     *                is thrown if the object id is not supported by this object
     */
    public synchronized DataChange setData(ObjectId oArg0, Object oArg1,
            SetResult oArg2) throws InvalidObjectIdException,
            CommunicationException, InvalidValueException {

        if (!supportsOid(oArg0)) {
            DEBUG.Trace("SelfTestDate invalid oid exception");
            throw new InvalidObjectIdException();
        }
        // Any non-null Date with a non-null result holder is accepted, because validateResponse
        // always returns true.
        if (null != oArg2 && null != oArg1 && oArg1 instanceof Date
                && validateResponse((Date) oArg1)) {
            Date oNewSelfTestValue = (Date)oArg1;
            DataChange oDataChg = null;
            try {
                // Do not write or notify if the new value hasn't changed
            	if (null==theCachedValue || !oNewSelfTestValue.equals(theCachedValue)) {
                    thePermanentStorage.writeData(theComponentId,
                                                  kConfigurationKey,
                                                  oNewSelfTestValue);
                    // The stored Date object itself is cached, not a copy.
                    theCachedValue = oNewSelfTestValue;
                    oDataChg = new DataChange(oArg0, theCachedValue);
                }
                oArg2.setSuccessful(true);
            } catch (StorageEntryException e) {
                DEBUG.Trace("SelfTestDate Storage Entry Exception");
                // Storage failure only marks the result unsuccessful; null is returned without
                // throwing.
                oArg2.setSuccessful(false);
            }

            return oDataChg;

        } else {
            DEBUG.Trace("SelfTestDate Verification failed");
            throw new InvalidValueException();
        }
    }

    /**
     * Method validates new setting of the self test date; every date is
     * accepted.
     * 
     * @param oDateArg0
     *            Desired self test date
     * @return always true
     */
    private boolean validateResponse(Date oDateArg0) {
        boolean res = true;
        // Should check its validity
        return res;
    }
}
