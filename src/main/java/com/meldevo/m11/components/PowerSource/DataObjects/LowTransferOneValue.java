package com.meldevo.m11.components.PowerSource.DataObjects;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.PowerSource.BaseDataObject;
import com.meldevo.m11.components.PowerSource.Formatters.NumberFormatter;
import com.meldevo.m11.components.PowerSource.Interfaces.IDataObject;
import com.meldevo.m11.components.PowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.PowerSource.Interfaces.IEepromSelectDataObject;
import com.meldevo.m11.components.PowerSource.Interfaces.IStateMonitor;
import com.meldevo.m11.components.PowerSource.Interfaces.IUpdatable;
import com.meldevo.m11.components.PowerSource.NotInitializedException;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.util.OEMDebug.OEMDebug;

import java.util.Vector;

/**
 * Handles low transfer voltage (one value).
 */

public class LowTransferOneValue extends BaseDataObject implements IDataObject,
                                                   IUpdatable,
                                                   IEepromSelectDataObject
{

/**
 * Used for every read and write, including the read done by the constructor.
 */
private IDeviceTranslator theDeviceTranslator = null;
private IStateMonitor theStateMonitor;

private static final ObjectId kObjectId =
        com.meldevo.m11.ds.powersource.configuration.LowTransferVoltage.kOid;
/**
 * Command string passed to the EEPROM select helpers for both reading and setting this value.
 */
private static final String kUPSLinkCommand = "l";
private static final String kDataObjectName = "LowTransferOneValue";

/**
 * Holds the last value confirmed by the device; null until updateData or a successful setData.
 */
private String theCachedValue;
/**
 * Stays empty if the constructor read fails or is not numeric, and validateValue then rejects
 * every value.
 */
private Vector theAvailableValues;

/**
 * Constructs a LowTransferOneValue object
 * @param theStateMonitor  object to notify upon data changes and errors
 * @param theDeviceTranslator  device translator that this data object uses to communicate to UPS
 * @param theAllowedValues is a String representing allowed values separated by a delimiter
 * @param theDelimiter is the character used to separate the values
 */
public LowTransferOneValue (IStateMonitor theStateMonitor,
                            IDeviceTranslator theDeviceTranslator,
                            String theAllowedValues,
                            char theDelimiter) {
    
    // save references
    this.theDeviceTranslator = theDeviceTranslator;
    // Must be assigned before resetAllowedValues runs, because that method reads through the
    // translator.
    this.theStateMonitor = theStateMonitor;

    // call method to set up available values
    resetAllowedValues (theAllowedValues, theDelimiter);

    // call BaseDataObject to set up the object id
    super.setDataObjectName(kDataObjectName);
    // Registers the single id that every public method accepts.
    super.addSupportedOid(kObjectId);
}

/**
 * returns data in an instance of some class that implements GetResultBase interface
 * @param theOID ObjectID of data to be retrieved
 * @param theAttribute attribute to be retrieved
 * @exception InvalidObjectIdException if object id is wrong
 * @exception NotInitializedException if the value has not been read yet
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
            // Unlike the stored thresholds, nothing is fetched here; the value must first come
            // from updateData or setData.
            if (theCachedValue != null)
                theResult.setValue(new String(theCachedValue));
            else
                throw new NotInitializedException();

            break;
        // availability
        case 1:
            theResult.setValue(new Availability(theCachedValue != null));
            break;

        // possible values
        case 2:
            // Hands out a clone so callers cannot change the list that validateValue checks
            // against.
            theResult.setValue(theAvailableValues.clone());
            break;

        // number formatter
        case 3:
            // Formatter arguments 3 and 0 are passed as is for this object's value.
            theResult.setValue(new NumberFormatter(kDataObjectName, 3, 0));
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
        String theTransferValue = null;

        // retrieve data
        String theResponse =
            EepromSelectDataObject.selectGetNonCached(theDeviceTranslator, kUPSLinkCommand);

        // clean up the response & check for valid data
        theResponse = cleanResponse(theResponse);
        // Accepts only the one value captured by resetAllowedValues, so any other reading comes
        // back as an error result.
        if (!validateValue(theResponse)) {
            if (OEMDebug.OEM) OEMDebug.log ("LowTransferOneValue unknown response " + theResponse);
            theResult.setError();
            return theResult;
        } else {
            theTransferValue = theResponse;
        }
        
        theResult.setValue(theTransferValue);
        return theResult;
    }
    else
    {
        throw new InvalidObjectIdException();
    }
}

/**
 * sets object value of an object, performs data retrieves of involved UPS objects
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
    // Only String values are accepted; anything else raises InvalidValueException.
    if (oid != null && oid.equals(kObjectId))
    {
        // Check the string value.
        if (value != null && value instanceof String)
        {
            // Will set the data only if the new value is different from the current value.
            if (theCachedValue == null || !theCachedValue.equals(value))
            {

                // set method - validates value and performs set via EEPROM select
                if (!validateValue((String)value)) {
                    // Checked before any device write, so an unlisted value never reaches the
                    // device.
                    throw new InvalidValueException();
                }
                // The device echoes the value it now holds, and this is compared with the
                // requested one.
                String theReturnedValue =
                    EepromSelectDataObject.eepromSelectSet(
                        theDeviceTranslator, (String)value, kUPSLinkCommand);

                // set unsuccessful
                if (theReturnedValue == null || !theReturnedValue.equals(value))
                {
                    // A null or different echo leaves the cache untouched.
                    throw new CommunicationException();
                }
                
                // set was successful, notify clients, update cache
                theCachedValue = theReturnedValue;
                // Listeners are notified only after the device confirms the new value.
                theStateMonitor.dataChangeNotify(kObjectId, theCachedValue);
            }

            // Also reached when the value equals the cache, which then counts as success with no
            // device write.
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
 * updates cached data 
 */
@Override
public void updateData() throws InvalidValueException {

    // Refreshes the cache from the device, notifying listeners only when the reading changes.
    try 
    {
        GetResult theResult = getNonCachedData(kObjectId);

        if (theResult.hasError()) {
            // An error result, such as a reading outside the allowed list, is reported to the
            // caller as InvalidValueException.
            throw new InvalidValueException();
        } else {
            String tempValue = (String) theResult.getValue();
            if (theCachedValue == null || !tempValue.equals(theCachedValue))
            {
                theCachedValue = tempValue;
                theStateMonitor.dataChangeNotify(kObjectId, theCachedValue);
            }
        }
    }
	catch (CommunicationException ce) 
	{
        // Communication failures are not rethrown; they are reported to the state monitor under
        // kDetectDeviceId with the value 2.
        DEBUG.Trace("LowTransferOneValue comm err");
        theStateMonitor.dataChangeNotify (kDetectDeviceId, new Integer(2));
	} catch (InvalidObjectIdException e) { 	DEBUG.Trace("LowTransferOneValue invalid object id"); }
}

/** 
 * getter method - tells EEPROM data objects if they are dynamic
 * @return boolean is true
 */
@Override
public boolean isDynamic() {
    // Always true for this object.
    return true;
}

/** 
 * resets values for this low transfer voltage data object to the value currently reported by the UPS.
 */
@Override
public void resetAllowedValues (String theAllowedValues, char theDelimiter) {

    // A failed read is traced and keeps the previous list, or an empty list on first
    // use.
    try {
        String theResponse = null;
        
        // retrieve data
        theResponse =
            EepromSelectDataObject.selectGetNonCached(theDeviceTranslator, kUPSLinkCommand);
        
        // clean up the response
        theResponse = cleanResponse(theResponse);

        // The allowed list becomes exactly the one numeric value the device reports now;
        // theAllowedValues and theDelimiter are not read.
        if (theResponse != null && isNumericString(theResponse)) {
            theAvailableValues = new Vector();
            theAvailableValues.add(theResponse);
        }
    }
    catch (Exception ex) {
        DEBUG.Trace("LowTransferOneValue read err");
    }
    if (theAvailableValues == null) {
        theAvailableValues = new Vector();
    }
}


/**
 * helper method - verifies that the value is one of the valid values
 * @param value is the value to be verified (in String form)
 * @return boolean true if the value is valid
 */
private boolean validateValue(String value)
{
    // Null is rejected before the list lookup; the lookup uses String.equals, so "108" and " 108"
    // differ.
    return (value != null && theAvailableValues.indexOf(value) != -1);
}


}
