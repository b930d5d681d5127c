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
 * Holds configured low temp threshold, will return default if not in permanent storage
 */

public class LowTempThresholdProbe1 extends BaseDataObject implements IDataObject {

// holds the current value of the data object as returned from the UPS
private String theCurrentValue = null;
/**
 * Receives a change notification only when setData stores a value that differs from the cache.
 */
private IStateMonitor theStateMonitor;
private IPermanentStorage thePermanentStorage;
private ComponentID theComponentId;

/**
 * This one object id is the only id every public method here accepts; any other id, or null,
 * raises InvalidObjectIdException.
 */
private static final ObjectId kObjectId = com.meldevo.m11.ds.environment.temperature.LowTempThresholdProbe1.kOid;
/**
 * Key under which the threshold is read and written in permanent storage for this component id.
 */
private static final String kConfigurationKey = "LowTempThresholdProbe1";
private static final String kDataObjectName = "LowTempThresholdProbe1";
/**
 * Widened to 5.0f by getNonCachedData when the storage read throws StorageEntryException.
 */
private static final int kDefaultValue = 5;

// cached value
private Float theCachedValue;

/**
 * Constructs a LowTempThresholdProbe1 object
 * @param theConfiguration  configuration providing permanent storage and component id
 * @param stateMonitor  object to notify upon data changes
 */
public LowTempThresholdProbe1 (IConfiguration theConfiguration, IStateMonitor stateMonitor)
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
                // Assumes the stored object is a Float, as setData writes.
                theCachedValue = (Float)tempValue.getValue();
                } catch (Exception e) {
                    DEBUG.Trace("LowTempThresholdProbe1 Exception");
                }
            }
            theResult.setValue(new Float(theCachedValue.floatValue()));
            break;
        // availability
        case 1:
            // Reports availability from the cache alone, so it reads false until the value has
            // been loaded or set.
            theResult.setValue(
                new Availability(theCachedValue != null));
            break;

        // number formatter
        case 3:
            // Formatter arguments 2 and 0 are passed as is for this object's value.
            theResult.setValue(new NumberFormatter(kDataObjectName, 2, 0));
            break;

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

        // Starts from the default so a missing entry still yields 5.0f.
        Float tempValue = new Float(kDefaultValue);

        try {
        // A successful read replaces the default; only StorageEntryException is swallowed.
        tempValue = (Float) thePermanentStorage.readData(theComponentId, kConfigurationKey);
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
    // A value that is not a Float makes the cast in the check below throw ClassCastException
    // rather than InvalidValueException.
    if (oid != null && oid.equals(kObjectId))
    {

        // Check the number.
        if (value != null && verifyValue((Float)value))
        {
            try {
            // Storage is written before the cache, so a failed write leaves the cache and
            // listeners unchanged.
            thePermanentStorage.writeData(theComponentId, kConfigurationKey, value);
            } catch (StorageEntryException e) {
                DEBUG.Trace("LowTempThresholdProbe1 Storage Entry Exception");
                theResult.setSuccessful(false);
                throw new CommunicationException(e);
            }

            // Float.equals compares exact bits, so listeners are notified only on a real change.
            if (theCachedValue == null || !value.equals(theCachedValue)) {
                theCachedValue = (Float)value;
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
 * @param value is the value to be verified (in float form)
 * @return boolean true if the value is valid
 */
private boolean verifyValue(Float value) {
    // Valid range is 0 to 80 inclusive; for example 0.0 and 80.0 pass, -0.5 and 80.5 fail.
    boolean validValue = true;
    // Perform range checking on the number.
    if ((value).floatValue () > 80f || (value).floatValue () < 0f)
    {
        if (OEMDebug.OEM) OEMDebug.log ("LowTempThresholdProbe1 unknown response " + value);
        validValue = false;
    }

    return validValue;
}
}
