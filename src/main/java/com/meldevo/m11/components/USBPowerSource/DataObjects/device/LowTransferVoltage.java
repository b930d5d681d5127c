package com.meldevo.m11.components.USBPowerSource.DataObjects.device;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.USBPowerSource.BaseDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.DataChange;
import com.meldevo.m11.components.USBPowerSource.Formatters.NumberFormatter;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IUpdatableDataObject;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IWritableDataObject;
import com.meldevo.m11.components.USBPowerSource.NotInitializedException;
import com.meldevo.m11.debug.DEBUG;

import java.util.Vector;

/******************************************************************************
 * Class:    LowTransferVoltage<P>
 * Overview: DataObject implementation for LowTransferVoltage<P>
 ******************************************************************************/
public class LowTransferVoltage extends BaseDataObject implements IReadableDataObject,
                                                                         IUpdatableDataObject,
                                                                         IWritableDataObject
{
    private IDeviceTranslator theDeviceTranslator;
    /**
     * The cached value is kept as the String the translator returns, not as a number; it is null
     * until the first successful read.
     */
    private String theCachedValue;
    private static final String     kDataObjectName = "LowTransferVoltage";

    /**
     * This id is used both to match requests and as the key for reads, writes and the allowed
     * values lookup.
     */
    private static final ObjectId   kObjectId       = com.meldevo.m11.ds.powersource.configuration.LowTransferVoltage.kOid;

    /*************************************************************************
     * Constructor:LowTransferVoltage<P>
     * Description: Constructor
     * @param       theDeviceTranslator, IDeviceTranslator
     * @return      none
     *************************************************************************/
    public LowTransferVoltage(IDeviceTranslator theDeviceTranslator)
    {
       this.theDeviceTranslator = theDeviceTranslator;

       setDataObjectName(kDataObjectName);
       setDynamic(true);
       addSupportedOid(kObjectId);
    }


    // -----------------------------------------------------
    // IReadableDataObject interface
    // to the table of data
    // -----------------------------------------------------

    /*************************************************************************
     * Method: getData
     * Description: get just the cached data
     * @param       id, power source object id
     *              field, data field id
     * @return      GetResult result
     * @exception   InvalidObjectIdException, this class does not support this
     *              NotInitializedException, cached data value contains a null object
     *************************************************************************/
    public GetResult getData(ObjectId id, int field) throws InvalidObjectIdException, NotInitializedException
    {
        if(!supportsOid(id))
        {
            DEBUG.Trace("LowTransferVoltage" + " invalid oid exception");
            throw new InvalidObjectIdException();
        }

        GetResult result = new GetResult();

        switch(field)
        {
            case 0: // cached value
                    // Reading the value before any update throws, whereas field 1 reports the same
                    // state as kNotAvailable.
                    if(null == theCachedValue)
                       throw new NotInitializedException();

                    result.setValue(theCachedValue);
                    break;

            case 1: // availability
                   result.setValue( (null == theCachedValue) ? kNotAvailable : kAvailable);
                   break;

            case 2: // allowed settings
                 // The allowed settings come from the translator on each call and are not cached.
                 result.setValue(theDeviceTranslator.getAllowedValues(kObjectId.toString()));

                 break;

            case 3: // formatter
                    // A NumberFormatter is returned even though the cached value is a String.
                    result.setValue(new NumberFormatter(this));
                   break;

            default:
                   result.setError();
                   break;

        }

        return(result);
    }

    /*************************************************************************
     * Method: getNonCachedData
     * Description: get non cached data
     * @param       id, power source object id
     * @return      GetResult result
     * @exception   InvalidObjectIdException, this class does not support this
     *              CommunicationException, exception related to device
     *                                      communications occurred
     *              InvalidValueException, the read data's type does not match the
     *                                     expected type
     *************************************************************************/
    public GetResult getNonCachedData(ObjectId id)
                                         throws InvalidObjectIdException,
                                                CommunicationException,
                                                InvalidValueException
    {
          if(!supportsOid(id))
          {
                DEBUG.Trace("LowTransferVoltage" + " invalid oid exception");

                throw new InvalidObjectIdException();
          }

          GetResult result = new GetResult();

          Object newValue = null;

          try
          {
                // Reads straight from the device and leaves the cache untouched; only updateData
                // stores the result.
                newValue = theDeviceTranslator.queryDevice(kObjectId.toString());
          }
          catch(Exception e)
          {
                // Known exception types keep their type and every other failure is wrapped as a
                // CommunicationException.
                if(e instanceof InvalidValueException)
                         throw new InvalidValueException(e);
                else
                if(e instanceof InvalidObjectIdException)
                         throw new InvalidObjectIdException(e);
                else
                         throw new CommunicationException(e);

          }

          // Only a String is accepted, which matches the type of the cached value.
          if(newValue instanceof String)
          {
                result.setValue(newValue);
          }
          else
          {
                DEBUG.Trace("LowTransferVoltage" + " invalid type " + newValue);

                throw new InvalidValueException();
          }

          return(result);
    }

    // -----------------------------------------------------
    // IWritableDataObject interface
    // -----------------------------------------------------

    /*************************************************************************
     * Method: setData
     * Description: write data to hardware
     * @param       id, power source object id
     *              value, data to write
     *              result, the result passed back to caller
     * @return      event, data change event for the written value
     * @exception   InvalidObjectIdException, this class does not support this
     *                                        object id.
     *              CommunicationException, exception related to device
     *                                      communications occurred
     *              InvalidValueException, an invalid value input parameters
     *                                     occurred
     *************************************************************************/
    public DataChange setData(ObjectId id, Object value, SetResult result)
        throws InvalidObjectIdException, CommunicationException, InvalidValueException
    {
        // The id is checked before the value, so a bad id is reported as InvalidObjectIdException
        // even when the value is also bad.
        if(!supportsOid(id))
        {
            DEBUG.Trace("LowTransferVoltage" + " invalid oid exception");
            throw new InvalidObjectIdException();
        }
        else
        if(null == result || null == value || !(value instanceof String))
        {
                DEBUG.Trace("LowTransferVoltage" + " invalid value exception");
                throw new InvalidValueException();
        }
        else
        {
            try
            {
                // The String is passed on as given; checking it against the allowed values is left
                // to the translator.
                theDeviceTranslator.writeToDevice(kObjectId.toString(), value);
            }
            catch(Exception e)
            {
                if(e instanceof InvalidObjectIdException)
                         throw new InvalidObjectIdException(e);
                else
                if(e instanceof InvalidValueException)
                         throw new InvalidValueException(e);
                else
                         throw new CommunicationException(e);

            }
        }

        // The device is read back up to 3 times after the write, with a 50 ms pause after each
        // failure, so at most about 150 ms is added.
        final int READ_RETRIES = 3;

        //
        // this is added here for convenience, to
        // cause quick return of the written value
        //

        for(int i = 0; i < READ_RETRIES; i++)
        {
                try
                {
                        updateData();
                }
                catch(Exception e)
                {
                     // Read errors are swallowed here because the write already succeeded; if all
                     // retries fail, the cache keeps its old value.
                     try{ Thread.sleep(50); }catch(Exception e1){;}

                     continue;
                }

                break;
        }

        // The change is built from the cache whether or not the read-back worked, so it may hold
        // the value from before the write, or null if nothing was ever read.
        DataChange change = new DataChange(kObjectId, theCachedValue);

        result.setSuccessful(true);

        return(change);
    }

    // -----------------------------------------------------
    //  IUpdatableDataObject interface
    // -----------------------------------------------------

    /*************************************************************************
     * Method: updateData
     * Description: refresh the local data cache, called by the background updater
     *              after this data object is added to the background updater
     *              table. This method should be called to refresh the local data
     *              cache with fresh data.
     * @param       none
     * @return      event, an array of data change events for any data that changed,
     *                      null if no data changes occurred.
     * @exception   InvalidValueException, the read data's type does not match the
     *                                     expected type
     *              CommunicationException, exception related to device, communications
     *************************************************************************/
    public Vector updateData() throws InvalidValueException, CommunicationException
    {
            // Also called from setData to read back a value just written.
            GetResult result = null;
            Vector event = null;
            try
            {
                result  = getNonCachedData(kObjectId);

                if(result.hasError())
                        throw new InvalidValueException();
            }
            catch(InvalidObjectIdException ioie)
            {
                throw new InvalidValueException(ioie);
            }

            Object newValue = result.getValue();
            // Events are produced on the first reading and then only when the value differs by
            // String.equals.
            if(null == theCachedValue || !theCachedValue.equals(newValue))
            {
                        theCachedValue = (String)newValue;
                        event = new Vector();
                        event.addElement(new DataChange(kObjectId, theCachedValue));
            }

            return(event);
    }
}
