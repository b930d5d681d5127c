package com.meldevo.m11.components.USBPowerSource.DataObjects.device;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.USBPowerSource.BaseDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.DataChange;
import com.meldevo.m11.components.USBPowerSource.Formatters.DateFormatter;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IUpdatableDataObject;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IWritableDataObject;
import com.meldevo.m11.components.USBPowerSource.NotInitializedException;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.powersource.battery.LastBatteryReplacementDate;

import java.util.Date;
import java.util.Vector;

public class BatteryDate extends BaseDataObject implements IReadableDataObject, IUpdatableDataObject, IWritableDataObject
{

    /**
     *    Data member that contains a reference to the device translator
     *    used to communicate with the device on request
     */
    private IDeviceTranslator      theDeviceTranslator;

    /**
     *    Data member that caches the value
     */
    private Date                   theCachedValue;

    /**
     *    Data object name
     */
    private static final String kDataObjectName   = "BatteryDate";

    /**
     *    Supported Oid
     */
    private static final ObjectId kObjectId       =
        LastBatteryReplacementDate.kOid;


    /**
     *  Constructor
     *
     */
    public BatteryDate(IDeviceTranslator aDeviceTranslator)
    {
        theDeviceTranslator = aDeviceTranslator;
        setDataObjectName(kDataObjectName);
        // Marked dynamic because the value comes from the device and is refreshed through
        // updateData.
        setDynamic(true);
	addSupportedOid(kObjectId);
    }



    /**
     *   Returns the cached value, its availability or a formatter,
     *   depending on the level of access.
     *
     *   @param   anOid             ObjectId
     *   @param   aLevelOfAccess    Level of Access
     *
     *   @return The data requested.
     *   @exception NotInitializedException if the value is requested before it was cached
     */
    public GetResult getData(ObjectId anOid, int aLevelOfAccess)
        throws InvalidObjectIdException, NotInitializedException
    {

	if (!supportsOid(anOid)) {
                   DEBUG.Trace("BatteryDate invalid oid exception");
           throw new InvalidObjectIdException();
        }

        GetResult theGetResult = new GetResult();

        switch (aLevelOfAccess)  {

        case 0: // value
          // The cache is filled only by updateData, including the refresh after setData; before
          // that a value read throws.
          if(null != theCachedValue)
          {
              theGetResult.setValue(theCachedValue);
          }

          else
          {
              throw new NotInitializedException();
          }

          break;

        case 1: // availability

          theGetResult.setValue( 
              	null == theCachedValue ? kNotAvailable : kAvailable);
          break;

        case 3: // formatter
          theGetResult.setValue(new DateFormatter(this));
          break;

        default:
          // Levels other than 0, 1 and 3 give an error result rather than an exception.
          theGetResult.setError();
        }
        return theGetResult;
    }


    /**
     *    This function accesses the data directly from the translator
     *    it does not read from the cached value.
     */
    public GetResult getNonCachedData(ObjectId anOid)
	throws InvalidObjectIdException,
	       CommunicationException,
               InvalidValueException
    {
            Object theValue = null;

	    GetResult theGetResult = null;

                                     // Is the oid supported by this DataObject?
	if (!supportsOid(anOid)) {
                   DEBUG.Trace("BatteryDate invalid oid exception");
           throw new InvalidObjectIdException();
        }

	theGetResult = new GetResult();

	try {
                theValue = theDeviceTranslator.queryDevice(kObjectId.toString());
	}
        catch(Exception e) {
		// Device errors are remapped to this method's exception types; anything unexpected becomes
		// a CommunicationException.
		if( e instanceof InvalidValueException)
            throw new InvalidValueException();
		else if( e instanceof InvalidObjectIdException)
            throw new InvalidObjectIdException();
		else
            throw new CommunicationException();
        }


	// Anything other than a Date, including null, is rejected so the cache only ever holds a Date.
	if (theValue instanceof Date) {
            theGetResult.setValue(theValue);
	}
	else {
		   DEBUG.Trace("BatteryDate invalid type "+theValue);
		throw new InvalidValueException();
	}


	return (theGetResult);
    }


    /**
     *   This method takes the supplied value, and writes it to the
     *   device if possible. Then it refreshes its cached value from
     *   the device.
     *
     *   @param   anOid      ObjectId of the data object
     *   @param   anObject   Value to send to the device
     *   @param   aSetResult Result object
     *   @return    DataChange object containing the cached value of
     *               this data object after the write.
     *
     */
    public DataChange setData(ObjectId anOid, Object anObject, SetResult aSetResult)
         throws InvalidObjectIdException, CommunicationException, InvalidValueException
    {
	    DataChange theDataChange = null;
        // Is the oid supported by this DataObject?
        if(!supportsOid(anOid)) {
	    DEBUG.Trace("BatteryDate invalid oid exception");
             throw new InvalidObjectIdException();
        }


        // Check for the correct object type
        if(aSetResult == null ||
           null == anObject || !(anObject instanceof Date)) {
                   DEBUG.Trace("BatteryDate invalid value exception");
            throw new InvalidValueException();
        }


	try {
	    // The device value is written first; a failure here throws before the cache or result is
	    // touched.
	    theDeviceTranslator.writeToDevice(kObjectId.toString(),
					      anObject);
	}
        catch(Exception e) {
            if( e instanceof InvalidObjectIdException)
                throw new InvalidObjectIdException();
            else if( e instanceof InvalidValueException )
                throw new InvalidValueException();
            else
                throw new CommunicationException();
        }

	// The cache is refreshed from the device rather than set from anObject, so it holds what the
	// device reports after the write. A failed refresh is ignored and leaves the earlier cached
	// value.
	try {
	    // Refresh the cached value
		updateData();
	}
        catch (Exception e) {
	    // ignore exception
        }

        // A change is returned after every successful write, even when the value did not change;
        // it may carry null if no refresh has ever succeeded.
        theDataChange = new DataChange(kObjectId, theCachedValue);
	aSetResult.setSuccessful(true);

	return(theDataChange);
    }


    /**
     *    This method will request data from the device translator under
     *    any circumstances, and it will update the cache with the data
     *    that was received. If the value has changed, the change is
     *    returned.
     */
    public Vector updateData() throws InvalidValueException,
                                      CommunicationException
     {
	 GetResult theGetResult = null;
         Vector vector = null;

         try {
		 theGetResult = this.getNonCachedData(kObjectId);
                if(theGetResult.hasError())
                {
                    // The catch below only covers InvalidObjectIdException, so this exception
                    // reaches the caller.
                    throw new InvalidValueException();
                }
         }
         catch (InvalidObjectIdException e) {
             throw new InvalidValueException(e);
         }
         Date theDateValue = (Date)theGetResult.getValue();
	// Equal dates return null rather than an empty vector.
	if((null == theCachedValue) || !theCachedValue.equals(theDateValue)) {
                    // The cached value is different
            theCachedValue = theDateValue;
            vector = new Vector();
            vector.addElement(new DataChange(kObjectId,theCachedValue));
        }
        return vector;
    }
}
