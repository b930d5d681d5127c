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
import com.meldevo.m11.components.MicroLinkPowerSource.Formatters.NumberFormatter;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IConfiguration;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IWritableDataObject;
import com.meldevo.m11.debug.DEBUG;

/**
 * Encapsulates reading/writing of the output load threshold, a load
 * percentage between 20 and 100 kept in the permanent storage.
 */
public class OutputLoadThreshold extends BaseDataObject implements
        IReadableDataObject, IWritableDataObject {

    private IPermanentStorage thePermanentStorage;

    private Integer theCachedValue;

    private static final String kConfigurationKey = "OutputLoadThreshold";

    private ComponentID theComponentId;

    /**
     * Used when storage has no entry or holds a value outside 20 through 100.
     */
    private static final Integer kDefaultValue = 100;

    private static final int kMinValue = 20;
    
    private static final int kMaxValue = 100;

    private static final String kDataObjectName = "OutputLoadThreshold";

    private static final ObjectId kObjectId = 
    	com.meldevo.m11.ds.powersource.output.OutputLoadThreshold.kOid;


    /**
     * Default constructor
     * 
     * @param oConfig
     *            configuration providing the permanent storage and the
     *            component id.
     */
    public OutputLoadThreshold(IConfiguration oConfig) {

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
            DEBUG.Trace("OutputLoadThreshold invalid oid exception");
            throw new InvalidObjectIdException();
        }

        GetResult oResult = new GetResult();

        switch (oIndexArg1) {
        case 0: // value
            // Storage is read only while nothing is cached. After the first successful read or
            // write, the cached Integer is served.
            if (theCachedValue == null) {
                try {
                    oResult = getNonCachedData(kObjectId);
                    // If the read throws, theCachedValue stays null and the value is set to null,
                    // so the next call tries storage again.
                    theCachedValue = (Integer) oResult.getValue();
                } catch (Exception e) {
                    // no validation
                }
            }
            oResult.setValue(theCachedValue);
            break;

        case 1: // availability
            // Reports "not available" until a value has been loaded through index 0 or written
            // through setData.
            oResult.setValue(null==theCachedValue ?kNotAvailable :kAvailable);
            break;

        case 3: // data renderer
            oResult.setValue(new NumberFormatter(this));
            break;

        default:
            oResult.setError();
        }
        return oResult;
    }

    /**
     * Method gives the OutputLoadThreshold value. Reads the value from the
     * permanent storage and makes it available in the GetResult object. 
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
            DEBUG.Trace("OutputLoadThreshold invalid oid exception");
            throw new InvalidObjectIdException();
        }

        GetResult oResult = new GetResult();
        // A missing entry or an out-of-range stored number falls back to 100.
        Integer oVal = kDefaultValue;
        try {
            oVal = (Integer) thePermanentStorage.readData(theComponentId,
                                                          kConfigurationKey);
            if (!validateResponse(oVal))
                oVal = kDefaultValue;
        } catch (StorageEntryException e) {
            // no validation
        }

        oResult.setValue(oVal);

        return oResult;
    }// method

    /**
     * Stores the new value in the permanent storage.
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
            DEBUG.Trace("OutputLoadThreshold invalid oid exception");
            throw new InvalidObjectIdException();
        }
        // The value must be an Integer between 20 and 100 inclusive and the result holder
        // non-null; for example 19 and 101 are rejected.
        if (null != oArg2 && null != oArg1 && oArg1 instanceof Integer
                && validateResponse((Integer) oArg1)) {
        	Integer oNewValue = (Integer)oArg1;
            DataChange oDataChg = null;
            try {
                // Do not write or notify if the new value hasn't changed
            	if (null==theCachedValue || !oNewValue.equals(theCachedValue)) {
                    thePermanentStorage.writeData(theComponentId,
                                                  kConfigurationKey, oNewValue);
                    // The cache changes only after a successful write, so a failed write leaves
                    // the previous value served by getData.
                    theCachedValue = oNewValue;
                    oDataChg = new DataChange(oArg0, theCachedValue);
                }
                oArg2.setSuccessful(true);
            } catch (StorageEntryException e) {
                DEBUG.Trace("OutputLoadThreshold Storage Entry Exception");
                // A storage failure is reported only through oArg2, and the method returns null
                // without throwing.
                oArg2.setSuccessful(false);
            }
            return oDataChg;

        } else {
            DEBUG.Trace("OutputLoadThreshold Verification failed");
            throw new InvalidValueException();
        }
    }

    /**
     * Method validates new setting of the OutputLoadThreshold key in
     * configuration data base
     * 
     * @param oIntegerArg0
     *            Desired value of the load in percentage
     * @return true if the value lies between 20-100, false otherwise
     */
    private boolean validateResponse(Integer oIntegerArg0) {
        boolean res = true;
        // Both bounds are inclusive: 20 and 100 are valid.
        if (oIntegerArg0>kMaxValue || oIntegerArg0<kMinValue) res = false;
        return res;
    }
}
