package com.meldevo.m11.components.USBPowerSource.DataObjects.device;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.components.USBPowerSource.BaseDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.DataChange;
import com.meldevo.m11.components.USBPowerSource.Formatters.DateFormatter;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IUpdatableDataObject;
import com.meldevo.m11.components.USBPowerSource.NotInitializedException;
import com.meldevo.m11.debug.DEBUG;

import java.util.Date;
import java.util.Vector;

/******************************************************************************
 * Class:    ManufactureDate<P>
 * Overview: DataObject implementation for ManufactureDate<P>
 ******************************************************************************/
public class ManufactureDate extends BaseDataObject implements IReadableDataObject,
                                                               IUpdatableDataObject
{
    private IDeviceTranslator theDeviceTranslator;
    /**
     * Cached date; null until the first successful update.
     */
    private Date theCachedValue;
    private static final String     kDataObjectName = "ManufactureDate";

    private static final ObjectId   kObjectId       = com.meldevo.m11.ds.powersource.identification.ManufactureDate.kOid;

    /*************************************************************************
     * Constructor:ManufactureDate<P>
     * Description: Constructor
     * @param       theDeviceTranslator, IDeviceTranslator
     * @return      none
     *************************************************************************/
    public ManufactureDate(IDeviceTranslator theDeviceTranslator)
    {
       this.theDeviceTranslator = theDeviceTranslator;

       setDataObjectName(kDataObjectName);
       // Marked static, unlike the readings that change over time.
       setDynamic(false);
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
            DEBUG.Trace("ManufactureDate" + " invalid oid exception");
            throw new InvalidObjectIdException();
        }

        GetResult result = new GetResult();

        switch(field)
        {
            case 0: // cached value
                    if(null == theCachedValue)
                       throw new NotInitializedException();

                    result.setValue(theCachedValue);
                    break;

            case 1: // availability
                   result.setValue( (null == theCachedValue) ? kNotAvailable : kAvailable);
                   break;

            case 3: // formatter
                    // A DateFormatter is used here because the value is a Date rather than a
                    // number.
                    result.setValue(new DateFormatter(this));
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
                DEBUG.Trace("ManufactureDate" + " invalid oid exception");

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

          // Only a Date is accepted, so the cast in the trace and in the cache assignment cannot
          // fail.
          if(newValue instanceof Date)
          {
                result.setValue(newValue);
          }
          else
          {
                DEBUG.Trace("ManufactureDate" + " invalid type " + newValue);

                throw new InvalidValueException();
          }

          return(result);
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
            GetResult result = null;
            Vector event = null;
            try
            {
                // Passing its own id means the id check always succeeds, so the empty catch below
                // does not hide an error in practice.
                result  = getNonCachedData(kObjectId);

                if(result.hasError())
                        throw new InvalidValueException();
            }
            catch(InvalidObjectIdException ioie)
            {
                throw new InvalidValueException(ioie);
            }

            Object newValue = result.getValue();
            // The cast is safe because getNonCachedData returns only a Date or throws.
            DEBUG.Trace("USBPowerSource MANUFACTURE DATE " + ((Date) newValue).toString());
            // An event is produced on the first read and then only when the date differs by
            // Date.equals.
            if(null == theCachedValue || !theCachedValue.equals(newValue))
            {
                        theCachedValue = (Date)newValue;
                        event = new Vector();
                        event.addElement(new DataChange(kObjectId, theCachedValue));

            }

            return(event);
    }
}
