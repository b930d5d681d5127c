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
import com.meldevo.m11.ds.powersource.battery.LoadPowerPercent;

import java.util.Vector;

/******************************************************************************
 * Class:    LoadPowerInPercent<P>
 * Overview: DataObject implementation for LoadPowerInPercent<P>
 ******************************************************************************/
public class LoadPowerInPercent extends BaseDataObject implements IReadableDataObject,
                                                      IUpdatableDataObject
{
    private IDeviceTranslator theDeviceTranslator;
    /**
     * Last percentage reading from updateData; null until the first successful update.
     */
    private Float theCachedValue;
    private static final String     kDataObjectName = "LoadPowerInPercent";

    /**
     * Requests are matched against the LoadPower id, the same one LoadPower answers to, so callers
     * reach this object with that id.
     */
    private static final ObjectId   kObjectId       = com.meldevo.m11.ds.powersource.battery.LoadPower.kOid;
    /**
     * The device is queried with this separate percentage id, not with kObjectId; swapping the two
     * would read a different quantity.
     */
    private static final ObjectId   kDeviceObjectId = LoadPowerPercent.kOid;

    /*************************************************************************
     * Constructor:LoadPowerInPercent<P>
     * Description: Constructor
     * @param       theDeviceTranslator, IDeviceTranslator
     * @return      none
     *************************************************************************/
    public LoadPowerInPercent(IDeviceTranslator theDeviceTranslator)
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
            DEBUG.Trace("LoadPowerInPercent" + " invalid oid exception");
            throw new InvalidObjectIdException();
        }

        GetResult result = new GetResult();

        // Field 2 (allowed settings) is not handled and falls to the default error.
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
                   // Availability depends only on whether a value has ever been cached.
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
                DEBUG.Trace("LoadPowerInPercent" + " invalid oid exception");

                throw new InvalidObjectIdException();
          }

          GetResult result = new GetResult();

          Object newValue = null;

          try
          {
                // The request id is checked against kObjectId, but the device is read with
                // kDeviceObjectId.
                newValue = theDeviceTranslator.queryDevice(kDeviceObjectId.toString());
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

          // Only a Float is accepted, so the cast in updateData cannot fail.
          if(newValue instanceof Float)
          {
                result.setValue(newValue);
          }
          else
          {
                DEBUG.Trace("LoadPowerInPercent" + " invalid type " + newValue);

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
                // The request id is passed here, not the device id, because getNonCachedData
                // checks it with supportsOid.
                result  = getNonCachedData(kObjectId);

                if(result.hasError())
                        throw new InvalidValueException();
            }
            catch(InvalidObjectIdException ioie)
            {
                throw new InvalidValueException(ioie);
            }

            Object newValue = result.getValue();
            // Events are published under kObjectId, the shared LoadPower id, not under the
            // percentage id.
            if(null == theCachedValue || !theCachedValue.equals(newValue))
            {
                        theCachedValue = (Float)newValue;
                        event = new Vector();
                        event.addElement(new DataChange(kObjectId, theCachedValue));
            }

            return(event);
    }
}
