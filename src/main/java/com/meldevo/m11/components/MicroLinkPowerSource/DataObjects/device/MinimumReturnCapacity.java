package com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device;

import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IUsageData;
import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.MicroLinkPowerSource.BaseDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.DataChange;
import com.meldevo.m11.components.MicroLinkPowerSource.Exceptions.NotInitializedException;
import com.meldevo.m11.components.MicroLinkPowerSource.Formatters.NumberFormatter;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IUpdatableDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IWritableDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.utils.DelayStringValidator;
import com.meldevo.m11.debug.M11Debug;

import java.util.Vector;

/**
 * DataObject: MinimumReturnCapacity
 */
public class MinimumReturnCapacity
extends      BaseDataObject
implements   IReadableDataObject, IUpdatableDataObject, IWritableDataObject
{
    //================================================================
    // Instance Variables
                                               // UPS link device translator
    private IDeviceTranslator                  theDeviceTranslator;
                                               // Cache the current value
    private String                             theCachedValue;
                                               // Validator for a string comparison (range/list)
    private DelayStringValidator               theValidator;

    //================================================================
    // Constants
                                               // Set of allowed values
    private static final String kValuesArray[] = {"0", "15", "90"};
                                               // The mnemonic name
    private static final String kDataObjectName = "MinimumReturnCapacity";
                                               // OID for this object
    private static final ObjectId kObjectId = com.meldevo.m11.ds.powersource.configuration.MinimumReturnCapacity.kOid;
                                               // Dummy return value
    private static final String kDummyReturnValue = "0";


    //================================================================
    /**
     * Constructor: MinimumReturnCapacity
     * @param iDeviceTranslator The UPS device translator
     */
    public MinimumReturnCapacity(IDeviceTranslator iDeviceTranslator)
    {   //================================================================
        // Save the device translator
        theDeviceTranslator = iDeviceTranslator;

        // Set the data object name
        setDataObjectName(kDataObjectName);
        // Set as a dynamic data object
        setDynamic(true);
        // Add supported oids
        addSupportedOid(kObjectId);
        // Init a validator with a set of allowed values
        theValidator = new DelayStringValidator(kValuesArray);
    }


    //================================================================
    /***********************
     * getData()
     *
     * @param oid The Object ID of user request
     * @param attributeId  The attribute of the data object
     *     (present value, timestamp, etc)
     * @return  GetResult containing the requested value in
     *     original, string or filtered format
     *
     * @throws NotInitializedException This exception is thrown
     *     if the data object has been requested
     *     before the data is retreived from the UPS.
     */
    public GetResult getData(
        ObjectId oid,
        int      attributeId)
    throws InvalidObjectIdException,
           NotInitializedException
    {   //================================================================
        // Validate the Object ID
        if (!supportsOid(oid))
        {
            // The oid check runs before any attribute lookup, so an unsupported oid always fails
            // even for attributes the switch would reject anyway.
            if (M11Debug.Development)
                M11Debug.log("MinimumReturnCapacity invalid oid exception");
            throw new InvalidObjectIdException();
        }

        GetResult getResult = new GetResult();
        // Attribute 0 is the cached value, 1 its availability, 2 the allowed-value list and 3 a
        // number formatter; any other id returns an error result instead of throwing.
        switch (attributeId)
        {
            //========================================================
            // Get the present value
            case 0:
                // Check for initialization
                if(null == theCachedValue)
                    // Not yet initialized
                    throw new NotInitializedException();
                // Return the value
                getResult.setValue(theCachedValue);
                // The cached value is only set by updateData, so until one successful read from
                // the device this case throws NotInitializedException.
                break;

            //========================================================
            // Get the time of the present value
            case 1:
                // This data object does not contain timestamps
                // return status of the cached value
                getResult.setValue(
                    null == theCachedValue ?
                    kNotAvailable :
                    kAvailable);
                // No timestamp is kept; this only reports whether a value has been cached yet, and
                // never throws.
                break;

            //========================================================
            // Get set of allowed values
            case 2:
                // Return the string
                getResult.setValue(theValidator.getAllowedValues());
                // The list comes from the validator built on the three allowed values "0", "15"
                // and "90".
                break;

            //========================================================
            // Get the filtered value
            case 3:
                // Return the value formatted for number access
                // Note, this might be out of range for this element,
                // but may be useful for debugging.
                getResult.setValue(new NumberFormatter(this));
                // The formatter wraps this object rather than the current value, so it works even
                // before the cache is filled.
                break;

            //========================================================
            // Not covered attributes
            default:
                // Signal an error
                getResult.setError();
        }

        // Return the get result
        return getResult;
    }


    //================================================================
    /***********************
     * getNonCachedData()
     *
     * This member method directly accesses the UPS to retrieve a new
     *      value and returns that value
     *
     * @param oid The Object ID corresponding to the DataObject
     * @return  GetResult reference containing the newly retrieved
     *      current value of the attribute
     * @exception CommunicationException
     * @exception InvalidValueException
     * @exception InvalidObjectIdException
     */
    public GetResult getNonCachedData(ObjectId oid)
    throws InvalidObjectIdException,
           CommunicationException,
           InvalidValueException
    {   //================================================================
        // Validate the Object ID
        if (!supportsOid(oid))
        {
            // Same oid rule as getData; the device is never queried for an unsupported oid.
            if (M11Debug.Development)
                M11Debug.log("MinimumReturnCapacity invalid oid exception");
            throw new InvalidObjectIdException();
        }

        GetResult getResult = new GetResult();
        //================================================================
        /// Retrieve the current status from the device

        // Device status entry
        Object deviceStatus = null;
        // The translator is keyed by the oid's string form, so both reads and writes for this
        // object use the same key.
        IUsageData iUsageData = null;
        // Query data
        try
        {
            // Do the query
            iUsageData = theDeviceTranslator.queryDevice(kObjectId.toString());
        }
        // Catch device communication exceptions
        catch (Exception e)
        {
            // Check for invalid value exception
            if (e instanceof com.meldevo.m11.arch.InvalidValueException)
                // Pass on this exception
                throw new InvalidValueException(e);
            // Check for invalid object ID exception
            else if (e instanceof com.meldevo.m11.arch.InvalidObjectIdException)
                // Pass on this exception
                throw new InvalidObjectIdException(e);
            else
                // Pass on all other exceptions as communication failure
                throw new CommunicationException(e);
        }
        // Check for successfull results
        // Throw exception if not possible
        if ((null == iUsageData) ||
            (!iUsageData.isDataPresent()))
        {
            // A null reply and a reply flagged as not present are treated alike, as an invalid
            // value rather than a communication failure.
            if (M11Debug.Development)
                M11Debug.log("MinimumReturnCapacity not present " + iUsageData);
            throw new InvalidValueException();
        }
        else
        {
            // Save the value
            deviceStatus = iUsageData.toString();
            // Check if we found a status
            if (null != deviceStatus)
            {
                // Validate the received value
                if (!theValidator.validateValue(iUsageData.toString()))
                {
                    // Only the exact strings "0", "15" or "90" pass; any other device reply fails
                    // here rather than being cached.
                    if (M11Debug.Development)
                        M11Debug.log("MinimumReturnCapacity validate failed " + iUsageData);
                    throw new InvalidValueException();
                }
                // Return the status
                getResult.setValue(deviceStatus);
            }
        }

        // Return the get result
        return getResult;
    }

    //================================================================
    /***********************
     * setData()
     *
     * This member method uses the new value to write to the UPS.
     * It records the news value if successful and returns a new DataChange
     * record which can then be used to update interested parties outside
     * the application throught M11Publish.
     *
     * @param oid The Object ID of data to write to
     * @param data The Object containing the new value
     * @param changeResult Reference to the SetResult indicationg the succes/failure and
     *      potentially carrying an aditional message from the data object
     * @return  DataChange reference if a change took place
     * @exception CommunicationException
     * @exception InvalidValueException
     * @exception InvalidObjectIdException
     */
    public DataChange setData(
        ObjectId    oid,
        Object      data,
        SetResult   changeResult)
        throws InvalidObjectIdException,
               CommunicationException,
               InvalidValueException
    {
        // The change record to be used
        DataChange changeRec = null;

        // Validate the Object ID
        if (!supportsOid(oid))
        {
            // The oid is checked before the data, so a wrong oid with bad data reports the oid
            // error.
            if (M11Debug.Development)
                M11Debug.log("MinimumReturnCapacity invalid oid exception");
            throw new InvalidObjectIdException();
        }

        /**
         * Verify the change result and data are valid.  If not, throw invalid
         * value exception.
         */
        if ( ( null == changeResult ) || ( null == data ) || ( !(data instanceof String) ) )
        {
            // Only a String is accepted because the value is written to the device as is and later
            // compared to the string read back.
            if (M11Debug.Development)
                M11Debug.log("MinimumReturnCapacity invalid value exception");
            throw new InvalidValueException();
        }

        /**
         * Verify that we can communicate with the device.
         */
        try
        {
            /**
             * Write to the device an expect no value to actually be returned.
             */
            theDeviceTranslator.writeToDevice(kObjectId.toString(), data);
        }
        // Catch the communication exceptions
        catch (Exception e)
        {
            // Check for invalid object ID exception
            if (e instanceof com.meldevo.m11.arch.InvalidObjectIdException)
                // Pass on this exception
                throw new InvalidObjectIdException(e);
            // Check for invalid value exception
            else if (e instanceof com.meldevo.m11.arch.InvalidValueException)
                // Pass on this exception
                throw new InvalidValueException(e);
            else
                // Pass on all other exceptions as communication failure
                throw new CommunicationException(e);
        }

        /**
         * The information has been written to the device, check if the write
         * was actually done by accessing the device and comparing the
         * result.
         */
        if (! isUPSDataCurrent(kObjectId, data))
        {
            // The expected data could not be written for some reason
            if (M11Debug.Development) M11Debug.log("Expected value not yet written to UPS: " + data.toString());
        }

        // Update the data
        for (int countCharge = 0; countCharge < 3; countCharge++)
        {
            // Up to three read attempts, 50 ms apart, to refresh the cache after the write; if all
            // three fail the cache keeps its old value and the set still reports success.
            try
            {
                // Get the latest value
                updateData();
                // Break on success
                break;
            }
            catch (Exception e)
            {
                // Wait before retrying to give it a chance to take affect
                try 
                {
                    // The pause gives the device time to apply the written value before the next
                    // read.
                    Thread.sleep(50);
                }
                // Ignore any failure
                catch (Exception ee)
                {
                }
            }
        }
        /**
         * The information has been written to the device, we will construct
         * a datachange record and return it.
         */
        changeRec = new DataChange (kObjectId, theCachedValue);

        // Set succesfull
        changeResult.setSuccessful (true);

        // Return the change record
        return changeRec;
    }


    //================================================================
    /***********************
     * updateData()
     *
     * This member method directly accesses the UPS to retrieve a new
     * current value and returns that value if it has changed from
     * the cached value
     *
     * @return  Vector reference containing one ore more DataChange
     *      describing groups of attributes and the cached value that
     *      changed
     * @exception CommunicationException
     * @exception InvalidValueException
     */
    public Vector updateData()
    throws InvalidValueException,
           CommunicationException
    {
        // The get result obtained from the UPS
        GetResult getResult = null;
        // The vector containing the changes
        Vector changes = null;

        // Only InvalidObjectIdException is caught here; communication and value failures from the
        // read pass straight out to the caller.
        try
        {   //================================================================
            // Get the value from the UPS
            getResult = getNonCachedData (kObjectId);

            // Check for failure
            if ( getResult.hasError() )
            {
                // A result with its error flag set is turned into an InvalidValueException, which
                // this method throws on.
                throw new com.meldevo.m11.arch.InvalidValueException();
            }
        }
        catch (InvalidObjectIdException e)
        {
            // We are here because we got an error condition, report it as an invalid value.
            throw new InvalidValueException(e);
        }

        // Save the new value to compare with previously saved value
        String newValue = (String)getResult.getValue();

        // Check if the object changed it's value
        if (    (null == theCachedValue) ||
                (!theCachedValue.equals (newValue) ) )
        {   //================================================================
            // Value did change, save latest value
            theCachedValue = newValue;
            // A change is reported only when the value differs from the cache or the cache is
            // empty, so an unchanged read returns null rather than an empty vector.
            changes = new Vector();
            changes.addElement (new DataChange (kObjectId, theCachedValue));
        }

        // Return the optional change
        return changes;
    }
};
