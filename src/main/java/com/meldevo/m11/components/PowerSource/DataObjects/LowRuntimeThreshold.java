package com.meldevo.m11.components.PowerSource.DataObjects;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.arch.storage.StorageEntryException;
import com.meldevo.m11.components.PowerSource.BaseDataObject;
import com.meldevo.m11.components.PowerSource.Formatters.NumberFormatter;
import com.meldevo.m11.components.PowerSource.Interfaces.IConfiguration;
import com.meldevo.m11.components.PowerSource.Interfaces.IDataObject;
import com.meldevo.m11.components.PowerSource.Interfaces.IStateMonitor;
import com.meldevo.m11.components.PowerSource.NotInitializedException;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.util.OEMDebug.OEMDebug;

/**
 * Holds configured low runtime threshold, will return default if not in permanent storage
 */

public class LowRuntimeThreshold extends BaseDataObject implements IDataObject {

// holds the current value of the data object as returned from the UPS
private String theCurrentValue = null;
/**
 * Receives a change notification only when setData stores a value that differs from the cache, not
 * when getData first loads it.
 */
private IStateMonitor theStateMonitor;
private IPermanentStorage thePermanentStorage;
private ComponentID theComponentId;

/**
 * This one object id is the only id every public method here accepts; any other id, or null,
 * raises InvalidObjectIdException.
 */
private static final ObjectId kObjectId = com.meldevo.m11.ds.powersource.battery.LowRuntimeThreshold.kOid;
/**
 * Key under which the threshold is read and written in permanent storage for this component id.
 */
private static final String kConfigurationKey = "LowRuntimeThreshold";
private static final String kDataObjectName = "LowRuntimeThreshold";
/**
 * Returned by getNonCachedData when the storage read throws StorageEntryException, so a threshold
 * never set reads as 5.
 */
private static final int kDefaultValue = 5;

// cached value
private Integer theCachedValue;

/**
 * Constructs a LowRuntimeThreshold object
 * @param theConfiguration  configuration providing permanent storage and component id
 * @param stateMonitor  object to notify upon data changes
 */
public LowRuntimeThreshold (IConfiguration theConfiguration, IStateMonitor stateMonitor)
{
    theStateMonitor = stateMonitor;

    thePermanentStorage = theConfiguration.getPermanentStorage();
    theComponentId = theConfiguration.getComponentId();

    // call BaseDataObject to set up the object id
    super.setDataObjectName(kDataObjectName);
    super.addSupportedOid(kObjectId);

}

/**
 * returns data in an instance of some class that implements GetResultBase interface
 * reads from permanent storage if nothing is cached yet
 * @param theOID ObjectID of data to be retrieved
 * @param theAttribute attribute to be retrieved
 * @exception InvalidObjectIdException if object id is wrong
 * @return an instance of some object that implements GetResultBase interface (attribute-specific)
 * and will contain data if request was successful
 */
@Override
public GetResult getData (ObjectId theOID, int theAttribute)
    throws InvalidObjectIdException, NotInitializedException
{
    // Null and unknown ids are rejected before any attribute is handled.
    if (theOID != null && theOID.equals(kObjectId))
    {
        GetResult theResult = new GetResult();
        switch (theAttribute)
        {
        // object value
        case 0:
            // The cache is filled once from storage and kept until setData replaces it; later
            // storage changes made elsewhere are not seen.
            if (theCachedValue == null) {
                try {
                // Any exception here is only traced, so the cache stays null and the unboxing
                // below throws.
                GetResult tempValue = getNonCachedData(kObjectId);
                // Assumes the stored object is an Integer; setData writes only Integers that pass
                // verifyValue.
                theCachedValue = (Integer)tempValue.getValue();
                } catch (Exception e) {
                    DEBUG.Trace("LowRuntimeThreshold Exception");
                }
            }
            theResult.setValue(new Integer(theCachedValue.intValue()));
            break;
        // availability
        case 1:
            // Reports availability from the cache alone, so it reads false until attribute 0 or
            // setData has filled it.
            theResult.setValue(
                new Availability(theCachedValue != null));
            break;

        // number formatter
        case 3:
            // Formatter arguments 4 and 0 are passed as is for this object's value.
            theResult.setValue(new NumberFormatter(kDataObjectName, 4, 0));
            break;

        // Attribute 2 has no case, so there is no list of possible values for this object.
        default:
            // All other attributes are considered invalid for this data object.
            theResult.setError();
            break;
        }
        return theResult;
    }
    else
    {
        throw new InvalidObjectIdException();
    }
}


/**
 * returns data in an instance of some class that implements GetResultBase interface
 * gets fresh data,
 * @param oid ObjectID of data to be retrieved
 * @exception InvalidObjectIdException if object id is wrong
 * @exception CommunicationException if could not communicate
 * @return an instance of some object that implements GetResultBase interface (attribute-specific)
 * and will contain data if request was successful
 */
@Override
public GetResult getNonCachedData(ObjectId oid)
    throws InvalidObjectIdException, CommunicationException
{
    if (oid != null && oid.equals(kObjectId))
    {
        GetResult theResult = new GetResult();

        // Starts from the default so a missing entry still yields a value.
        Integer tempValue = new Integer(kDefaultValue);

        try {
        // A successful read replaces the default; only StorageEntryException is swallowed.
        tempValue = (Integer) thePermanentStorage.readData(theComponentId, kConfigurationKey);
        } catch (StorageEntryException e) {
        }

        theResult.setValue(tempValue);

        return theResult;
    }
    else
    {
        throw new InvalidObjectIdException();
    }
}

/**
 * sets object value of an object whose value is not retrieved from UPS.
 * @param oid object id of data to be set
 * @param value new value
 * @param theResult instance of SetResult to let UPS Process know whether the call was successful
 * and who needs to be notified about value changes
 * @exception InvalidObjectIdException if object id is wrong
 * @exception CommunicationException if could not communicate to UPS properly
 * @exception InvalidValueException if new value is invalid
 */
@Override
public void setData (ObjectId oid,Object value,SetResult theResult)
    throws InvalidObjectIdException, CommunicationException, InvalidValueException
{
    // Only Integer values from 2 to 70 inclusive are accepted; anything else raises
    // InvalidValueException.
    if (oid != null && oid.equals(kObjectId))
    {

        // Check the number.
        if (value != null && value instanceof Integer && verifyValue((Integer)value))
        {
            try {
            // Storage is written before the cache, so a failed write leaves the cache and
            // listeners unchanged and reports CommunicationException.
            thePermanentStorage.writeData(theComponentId, kConfigurationKey, value);
            } catch (StorageEntryException e) {
                DEBUG.Trace("LowRuntimeThreshold Storage Entry Exception");
                theResult.setSuccessful(false);
                throw new CommunicationException(e);
            }

            // Listeners are told only when the value really changes; storing the same number again
            // is still successful but silent.
            if (theCachedValue == null || !theCachedValue.equals((Integer)value)) {
                theCachedValue = (Integer)value;
                theStateMonitor.dataChangeNotify(kObjectId, theCachedValue);
            }
            theResult.setSuccessful(true);
            return;
        }
        else
        {
            throw new InvalidValueException();
        }

    }
    else //Otherwise throw an exception since this is not good.
    {
        throw new InvalidObjectIdException();
    }
}

/**
 * helper method - verifies that the value is within the valid min/max range
 * @param value is the value to be verified (in interger form)
 * @return boolean true if the value is valid
 */
private boolean verifyValue(Integer value) {
    // Valid range is 2 to 70 inclusive; for example 2 and 70 pass, 1 and 71 fail.
    boolean validValue = true;
    // Perform range checking on the number.
    if (value.intValue() < 2 || value.intValue() > 70)
    {
        if (OEMDebug.OEM) OEMDebug.log ("LowRuntimeThreshold unknown response " + value);
        validValue = false;
    }

    return validValue;
}
}
