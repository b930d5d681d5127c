package com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device;

import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IUsageData;
import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.components.MicroLinkPowerSource.BaseDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.DataChange;
import com.meldevo.m11.components.MicroLinkPowerSource.Exceptions.NotInitializedException;
import com.meldevo.m11.components.MicroLinkPowerSource.Formatters.SimpleFormatter;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IUpdatableDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IValidator;
import com.meldevo.m11.components.MicroLinkPowerSource.utils.StringValidator;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.powersource.identification.ModelName;

import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * DataObject: Model
 */
public class Model
    extends      BaseDataObject
    implements   IReadableDataObject, IUpdatableDataObject
{
    /**
     * Every new model value is logged at warn level when it replaces the cached one.
     */
    private static final Logger theLogger = Logger.getLogger(Model.class);

    //================================================================
    // Instance Variables
                                               // UPS link device translator
    private IDeviceTranslator                  theDeviceTranslator;
                                               // Cache the current value
    private String                             theCachedValue;
                                               // Validator for String element
    private IValidator                         theValidator;

    //================================================================
    // Constants
                                               // The mnemonic name
    private static final String kDataObjectName = "Model";
                                               // OID for this object
    private static final ObjectId kObjectId = ModelName.kOid;


    //================================================================
    /**
     * Constructor: Model
     * @param iDeviceTranslator The UPS device translator
     */
    public Model(IDeviceTranslator iDeviceTranslator)
    {   //================================================================
        // Save the device translator
        theDeviceTranslator = iDeviceTranslator;

        // Set the data object name
        setDataObjectName(kDataObjectName);
        // Set as a persistent data object
        setDynamic(false);
        // Add supported oids
        addSupportedOid(kObjectId);
                                               // Init the validator with min/max length
        theValidator = new StringValidator(1,
                                           32,
                                           0,
                                           null);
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
            // The oid check comes first, so an unsupported oid fails for every attribute id.
            DEBUG.Trace("Model invalid oid exception");
            throw new InvalidObjectIdException();
        }

        // Attribute 0 is the cached value, 1 its availability and 3 a string formatter; there is
        // no allowed-value list, so 2 falls to the error default.
        GetResult getResult = new GetResult();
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
                // The cache is set only by updateData, so this throws until a first successful
                // device read.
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
                // No timestamp is kept; this only reports whether a value has been cached.
                break;

            //========================================================
            // Get the filtered value
            case 3:
                // Return the value formatted for String access
                // Note, this might be out of range for this element,
                // but may be useful for debugging.
                getResult.setValue(new SimpleFormatter(this));
                break;

            //========================================================
            // Not covered attributes
            default:
                // Signal error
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
            // Same oid rule as getData; no device query is made for an unsupported oid.
            DEBUG.Trace("Model invalid oid exception");
            throw new InvalidObjectIdException();
        }

        GetResult getResult = new GetResult();
        //================================================================
        /// Retrieve the current status from the device

        // Device status entry
        Object            deviceStatus   = null;
        // A null string from the reply is rejected along with a missing reply, so later string
        // handling never sees null.
        IUsageData        iUsageData     = null;
        // Query data
        try
        {
            // Do the query
            iUsageData =
                theDeviceTranslator.queryDevice(
                    kObjectId.toString());
        }
        // Catch device communication exceptions
        catch (Exception e)
        {
                                               // Pass on this exception
            if (e instanceof com.meldevo.m11.arch.InvalidValueException)
                throw new InvalidValueException(e);
                                               // Pass on this exception
            else if (e instanceof com.meldevo.m11.arch.InvalidObjectIdException)
                throw new InvalidObjectIdException(e);
            else
                // Pass on all other exceptions
                // as communication failure
                throw new CommunicationException(e);
        }
        // Check for successfull results
        // Throw exception if not possible
        if ((null == iUsageData) ||
            (!iUsageData.isDataPresent()) ||
            (null == iUsageData.toString()))
        {
            // A missing reply is reported as an invalid value, not as a communication failure.
            if (M11Debug.Development)
                M11Debug.log("Model not present " + iUsageData);
            throw new InvalidValueException();
        }
        else
        {
            // Validate the read value
            if(!theValidator.validateValue(iUsageData.toString()))
            {
                // The raw reply must be 1 to 32 characters long; it is checked before cleaning, so
                // padding counts toward the length.
                if (M11Debug.Development)
                    M11Debug.log("Model validate failed " + iUsageData);
                throw new InvalidValueException();
            }
                                               // Save the value
            deviceStatus = iUsageData.toString();
                                               // Check if we found a status
            if (null != deviceStatus)
                // Return the status
                getResult.setValue(clean(deviceStatus.toString()));
        }

        // Return the get result
        return getResult;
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
                                               // Catch an error if it occures
        try
        {   //================================================================
            // Get the value from the UPS
            getResult = getNonCachedData (kObjectId);
                                               // Check for failure
            if (getResult.hasError())
                throw new com.meldevo.m11.arch.InvalidValueException();
        }
        catch (InvalidObjectIdException e)
        {
            // We are here because we
            // got an error condition,
            // pass it on as an invalid value.
            throw new InvalidValueException(e);
        }
                                               // Pull out the actual new
                                               // value to compare with
                                               // cached value.
        String newValue = (String)getResult.getValue();
                                               // Check if value changed
        if((null == theCachedValue) || (!theCachedValue.equals(newValue)))
        {   //================================================================
                                               // Value did change, save latest value
            theLogger.warn(newValue);
            theCachedValue = newValue;
                                               // Create change vector
            changes = new Vector();
                                               // Add changed element
            changes.addElement(new DataChange(kObjectId, theCachedValue));
        }

        // Return the optional change
        return changes;
    }

    /**
     * This method will "clean" the model value received from the device
     * (replace 0x01 characters with spaces, collapse duplicate spaces, trim)
     * @param value String
     * @return String
     */
    private String clean(String value)
    {
        value = value.replace( (char) 0x1, ' ' );
        // Runs of spaces collapse to one, so "Smart  UPS " becomes "Smart UPS ".
        value = value.replaceAll( "[ ]+", " " );
        // Leading and trailing spaces are removed last, giving "Smart UPS"; a reply made only of
        // 0x01 characters and spaces becomes empty.
        value = value.trim();
        
        return value;
    }
}
