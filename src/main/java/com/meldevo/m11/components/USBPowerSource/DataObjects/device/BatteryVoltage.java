package com.meldevo.m11.components.USBPowerSource.DataObjects.device;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.components.USBPowerSource.BaseDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.DataChange;
import com.meldevo.m11.components.USBPowerSource.Formatters.NumberFormatter;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IPowerSourceDataSource;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IUpdatableDataObject;
import com.meldevo.m11.components.USBPowerSource.NotInitializedException;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.powersource.battery.BatteryDisconnected;

import java.util.Vector;

public class BatteryVoltage extends BaseDataObject implements IReadableDataObject, IUpdatableDataObject
{

    /**
     *    Data member that contains a reference to the device translator
     *    used to communicate with the device on request
     */
    private IDeviceTranslator      theDeviceTranslator;

    /**
     *  Data member that references the power source DAL
     */
    private IPowerSourceDataSource thePowerSource;

    /**
     *    Data member that caches the value
     */
    private Float                  theCachedValue;

    /**
     *    Data object name
     */
    private static final String kDataObjectName   = "BatteryVoltage";

    /**
     *    Supported Oid
     */
    private static final ObjectId kObjectId       =
        com.meldevo.m11.ds.powersource.battery.BatteryVoltage.kOid;

    private static final ObjectId kBatteryDisconnectOid =
        BatteryDisconnected.kOid;

    /**
     * Voltage reported while the battery is disconnected.
     */
    private static final Float kDisconnectedBatteryDefault = new Float(0);


    /**
     *  Constructor
     *
     */
    public BatteryVoltage(IDeviceTranslator aDeviceTranslator,
	IPowerSourceDataSource aPowerSourceDataSource)
    {
        thePowerSource = aPowerSourceDataSource;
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
     *              aLevelOfAccess       Level of Access
     *
     *   @return The data requested.
     *   @exception NotInitializedException if the value is requested before it was cached
     */
    public GetResult getData(ObjectId anOid, int aLevelOfAccess)
        throws InvalidObjectIdException, NotInitializedException
    {

	// Is the oid supported by this DataObject?
	if (!supportsOid(anOid)) {
	    DEBUG.Trace("BatteryVoltage invalid oid exception");
            throw new InvalidObjectIdException();
	}

        GetResult theGetResult = new GetResult();

        switch (aLevelOfAccess)  {

        case 0: // value
          // A value read never fills the cache; until updateData has run once it throws.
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
          theGetResult.setValue(new NumberFormatter(this));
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
	    DEBUG.Trace("BatteryVoltage invalid oid exception");
            throw new InvalidObjectIdException();
	}

        // A disconnected battery is reported with a default value instead of querying the device
        Boolean theDisconnectValue = Boolean.FALSE;
        try
        {
            // If this lookup fails or returns an error, the battery is treated as connected and
            // the device is queried.
            GetResult tmpResult = thePowerSource.get(kBatteryDisconnectOid);
            if(!tmpResult.hasError())
            {
                theDisconnectValue = (Boolean)tmpResult.getValue();
            }

        }
        catch(Exception e)
        {
            // ignore for now
        }

	theGetResult = new GetResult();


        // With a disconnected battery the device is not queried at all and 0 is returned.
        if(false == theDisconnectValue.booleanValue())
        {
	    try {
                theValue = theDeviceTranslator.queryDevice(kObjectId.toString());
	    }
            catch(Exception e) {
                if( e instanceof InvalidValueException)
                    throw new InvalidValueException();
                else if( e instanceof InvalidObjectIdException)
                    throw new InvalidObjectIdException();
                else
                    throw new CommunicationException();
            }
        }
        else
        {
            theValue = kDisconnectedBatteryDefault;
        }


	// Anything other than a Float, including null, is rejected so the cache only ever holds a
	// Float.
	if (theValue instanceof Float) {
            theGetResult.setValue(theValue);
	}
	else {
	    DEBUG.Trace("BatteryVoltage invalid type "+theValue);
	    throw new InvalidValueException();
	}
	return theGetResult;
    }


    /**
     *    This method requests fresh data and updates the cache with
     *    the data that was received. If the value has changed, the
     *    change is returned.
     */
    public Vector updateData() throws InvalidValueException,
	             		      CommunicationException {

	GetResult theGetResult = null;
        Vector vector = null;


        try {
	    theGetResult = this.getNonCachedData(kObjectId);
            if(theGetResult.hasError())
            {
                // The catch below only covers InvalidObjectIdException, so this exception reaches
                // the caller.
                throw new InvalidValueException();
            }
        }
        catch (InvalidObjectIdException e) {
            throw new InvalidValueException(e);
        }
        Float theFloatValue = (Float)theGetResult.getValue();
	// Equal values return null rather than an empty vector; a first read always reports a change.
	if((null == theCachedValue) || !theCachedValue.equals(theFloatValue)) {
	    // The cached value is different
	    theCachedValue = theFloatValue;
            vector = new Vector();
            vector.addElement(new DataChange(kObjectId,theCachedValue));
        }
        return vector;
    }
}
