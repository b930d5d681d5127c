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
import com.meldevo.m11.components.USBPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IUpdatableDataObject;
import com.meldevo.m11.components.USBPowerSource.NotInitializedException;
import com.meldevo.m11.debug.DEBUG;

import java.util.Vector;

/******************************************************************************
 * Class:    LoadCurrent<P>
 * Overview: DataObject implementation for LoadCurrent<P>
 ******************************************************************************/
public class LoadCurrent extends BaseDataObject implements IReadableDataObject,
                                                                         IUpdatableDataObject
{
    private IDeviceTranslator theDeviceTranslator;
    /**
     * Last reading from updateData; null until the first successful update, which is what getData
     * reports as not initialised or not available.
     */
    private Float theCachedValue;
    private static final String     kDataObjectName = "LoadCurrent";

    /**
     * The id is used both to match requests and, as a string, as the key sent to the translator.
     */
    private static final ObjectId   kObjectId       = com.meldevo.m11.ds.powersource.battery.LoadCurrent.kOid;

    /*************************************************************************
     * Constructor:LoadCurrent<P>
     * Description: Constructor
     * @param       theDeviceTranslator, IDeviceTranslator
     * @return      none
     *************************************************************************/
    public LoadCurrent(IDeviceTranslator theDeviceTranslator)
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
            DEBUG.Trace("LoadCurrent" + " invalid oid exception");
            throw new InvalidObjectIdException();
        }

        GetResult result = new GetResult();

        // Field 2 (allowed settings) has no case because this reading cannot be written, so it
        // falls to the default and is marked as an error.
        switch(field)
        {
            case 0: // cached value
                    // Reading the value before any update throws, whereas field 1 reports the same
                    // state as kNotAvailable without throwing.
                    if(null == theCachedValue)
                       throw new NotInitializedException();

                    result.setValue(theCachedValue);
                    break;

            case 1: // availability
                   // Availability depends only on whether a value has ever been cached, not on how
                   // recent it is.
                   result.setValue( (null == theCachedValue) ? kNotAvailable : kAvailable);
                   break;

            case 3: // formatter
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
                DEBUG.Trace("LoadCurrent" + " invalid oid exception");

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
                // The instanceof chain keeps the declared exception types and wraps every other
                // failure, including runtime ones, as a CommunicationException.
                if(e instanceof InvalidValueException)
                         throw new InvalidValueException(e);
                else
                if(e instanceof InvalidObjectIdException)
                         throw new InvalidObjectIdException(e);
                else
                         throw new CommunicationException(e);

          }

          // Only a Float is accepted; a null reply or any other type is refused, so the cast in
          // updateData cannot fail.
          if(newValue instanceof Float)
          {
                result.setValue(newValue);
          }
          else
          {
                DEBUG.Trace("LoadCurrent" + " invalid type " + newValue);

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
                result  = getNonCachedData(kObjectId);

                if(result.hasError())
                        throw new InvalidValueException();
            }
            catch(InvalidObjectIdException ioie)
            {
                throw new InvalidValueException(ioie);
            }

            Object newValue = result.getValue();
            // An event is produced on the first reading and then only when the value differs by
            // Float.equals, so repeated equal readings return null.
            if(null == theCachedValue || !theCachedValue.equals(newValue))
            {
                        theCachedValue = (Float)newValue;
                        event = new Vector();
                        event.addElement(new DataChange(kObjectId, theCachedValue));
            }

            return(event);
    }
}
