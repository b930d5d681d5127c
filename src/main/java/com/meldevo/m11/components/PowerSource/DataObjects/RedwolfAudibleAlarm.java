package com.meldevo.m11.components.PowerSource.DataObjects;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.PowerSource.BaseDataObject;
import com.meldevo.m11.components.PowerSource.Formatters.TranslatingFormatter;
import com.meldevo.m11.components.PowerSource.Interfaces.IDataObject;
import com.meldevo.m11.components.PowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.PowerSource.Interfaces.IStateMonitor;
import com.meldevo.m11.components.PowerSource.Interfaces.IUpdatable;
import com.meldevo.m11.components.PowerSource.NotInitializedException;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.powersource.configuration.CompositeAudibleAlarm;
import com.meldevo.util.OEMDebug.OEMDebug;

import java.util.Vector;

/**
 * The purpose of this class is to provide access to the set/get requests for 
 * the Redwolf UPS audible alarm flag.  Since the UPS does not notify a host
 * that this setting has changed, the device has to be queried periodically
 * to detect changes.  This class serves this purpose by implementing the 
 * IUpdatable interface.
 */
public class RedwolfAudibleAlarm extends BaseDataObject implements IDataObject, IUpdatable
{
    /**
     * The ID of this data object's OID.
     */
    private static final ObjectId kAlarmObjectId = com.meldevo.m11.ds.powersource.configuration.AlarmDelay.kOid;

    /**
     * The ID of this data object's OID.
     */
    private static final ObjectId kCompositeObjectId = CompositeAudibleAlarm.kOid;

    /**
     * The name of this data object.
     */
    private static final String kDataObjectName = "AlarmDelay";

    /**
     * The format of a command to access this device.
     */
    private static final String kAudibleAlarmUPSLink = "";

    /**
     * There is no option when sending the mute option.
     */
    private static final String kMuteOption = "";

    private IDeviceTranslator theDeviceTranslator = null;

    private IStateMonitor theStateMonitor;

    private String theCachedValue;

    private Vector theAvailableValues;

    /**
     * Constructor.
     * @param theStateMonitor a reference to the parent state machine aggregator
     * @param theDeviceTranslator a reference to the device translating agent,
     * to produce the commands for the device
     * @param availableValues the available values for this data object
     * @param valueDelimiter the delimiter for the available values
     */
    public RedwolfAudibleAlarm(IStateMonitor theStateMonitor,
        IDeviceTranslator theDeviceTranslator,
        String availableValues,
        char valueDelimiter)
    {
        super();
        this.theDeviceTranslator = theDeviceTranslator;
        this.theStateMonitor = theStateMonitor;
        this.theAvailableValues = EepromSelectDataObject.setAvailableValues(
                                      availableValues, 
                                      kAudibleAlarmUPSLink.charAt(0), 
                                      valueDelimiter);
        int index = theAvailableValues.indexOf(kMuteOption);
        if (index > 0)
        {
            theAvailableValues.remove(index);
        }

        setDataObjectName(kDataObjectName);
        // add our supported OIDs
        this.addSupportedOid(kAlarmObjectId);
        this.addSupportedOid(kCompositeObjectId);
    }

    /**
     * This method returns the cached value, its availability, the available
     * values or the formatter, depending on the selector.
     * 
     * @param id the OID of the desired object
     * @param selector the type of access being performed
     * @exception InvalidObjectIdException if the OID is not supported
     * @exception NotInitializedException if the value has not been read yet
     */
    public GetResult getData(ObjectId id, int selector)
                throws InvalidObjectIdException, NotInitializedException
    {
        GetResult result;

        if ((id != null) && (id.equals(kCompositeObjectId) || id.equals(kAlarmObjectId)))
        {
            result = new GetResult();
            switch (selector)
            {
                case 0:
                    if (theCachedValue != null)
                    {
                        result.setValue(new String(theCachedValue));
                    }
                    else
                    {
                        throw new NotInitializedException();
                    }
                    break;
                case 1:
                {
                    Availability availability = new Availability(false);
                    if (theCachedValue != null)
                    {
                        availability = new Availability(true);
                    }
                    result.setValue(availability);
                    break;
                }
                case 2:
                    result.setValue(theAvailableValues.clone());
                    break;
                case 3:
                {
                    TranslatingFormatter formatter = new TranslatingFormatter(kDataObjectName);
                    result.setValue(formatter);
                    break;
                }
                default:
                    result.setError();
                    break;
            }
        }
        else
        {
            throw new InvalidObjectIdException();
        }
        return result;
    }

    /**
     * The getNonCachedData method is used to get the current data if waiting 
     * is not acceptable.
     */
    public GetResult getNonCachedData(ObjectId id)
        throws InvalidObjectIdException, CommunicationException
    {
        GetResult result;
        if ((id != null) && (id.equals(kCompositeObjectId) || id.equals(kAlarmObjectId)))
        {
            result = new GetResult();
            String alarm = EepromSelectDataObject.selectGetNonCached(theDeviceTranslator, kAudibleAlarmUPSLink);
            alarm = cleanResponse(alarm);

            if (!validateValue(alarm, id))
            {
                if (OEMDebug.OEM) OEMDebug.log(kDataObjectName + " unknown response " + alarm);
                result.setError();
            }
            else
            {
                result.setValue(alarm);
            }
        }
        else
        {
            throw new InvalidObjectIdException();
        }
        return (result);
    }

    /**
     * This method is used to set the UPS audible alarm flag.  It validates
     * the new value against the available value list, and writes it only if
     * it differs from the current cached value.
     * @param id the OID of the desired object
     * @param data the new value
     * @param result a reference back to the caller
     * @exception InvalidObjectIdException if the OID is not supported
     * @exception InvalidValueException if the new value is not valid
     */
    public void setData(ObjectId id, Object data, SetResult result)
                throws InvalidObjectIdException, CommunicationException, InvalidValueException 
    {
        if ((id != null) &&
                (id.equals(kCompositeObjectId) || id.equals(kAlarmObjectId)))
        {
            if ((data != null) && (data instanceof String))
            {
                // Write the memory location to device
                String sentValue = (String) data;
                String fromDevice = new String("");
                boolean result2 = true;

                if ((theCachedValue == null) || (!theCachedValue.equals(sentValue)))
                {
                    if (!validateValue(sentValue, id))
                    {
                        throw new InvalidValueException();
                    }
                    else if (writeNewValue(id, sentValue, kMuteOption))
                    {
                        theCachedValue = sentValue;
                    }
                    else
                    {
                        result2 = false;
                    }
                }
                result.setSuccessful(result2);
            }
            else
            {
                throw new InvalidValueException();
            }
        }
        else
        {
            throw new InvalidObjectIdException();
        }
    }

    /**
     * This method is used to exchange the data relationship's data at 
     * an update interval.  This method checks to see if the data has changed, 
     * and if so, it calls the dataChangeNotify method in the state machine to 
     * trigger any required actions.
     * 
     * @exception InvalidValueException if the data retrieved is not valid.
     */
    public void updateData() throws InvalidValueException
    {
        try
        {
            GetResult result = getNonCachedData(kAlarmObjectId);
            if (result.hasError())
            {
                throw new InvalidValueException();
            }

            String value = (String) result.getValue();

            if ((theCachedValue == null) || (!value.equals(theCachedValue)))
            {
                theCachedValue = value;
                theStateMonitor.dataChangeNotify(kAlarmObjectId, theCachedValue);
            }
        }
        catch (CommunicationException e)
        {
            DEBUG.Trace(kDataObjectName + " comm err");
            theStateMonitor.dataChangeNotify(kDetectDeviceId, 
                                             new Integer(2));
        }
        catch (InvalidObjectIdException e)
        {
            DEBUG.Trace(kDataObjectName + " invalid object id");
        }
    }

    /**
     * The isDynamic method overrides the base classes to indicate that this
     * data object is updated periodically.
     */
    public boolean isDynamic()
    {
        return true;
    }

    /**
     * This method checks the entered value against the list of available
     * values.
     * @param dataToBeValidated
     * @return boolean result
     */
    private boolean validateValue(String dataToBeValidated, ObjectId id)
    {
        boolean result = true;

        if (dataToBeValidated == null)
        {
            result = false;
        }
        if (theAvailableValues.indexOf(dataToBeValidated) == -1)
        {
            result = false;
        }
        return (result);
    }

    private boolean writeNewValue(ObjectId id, String value, String muteOption)
    {
        boolean result = false;
        try
        {
            String response = EepromSelectDataObject.eepromSelectSet(theDeviceTranslator, 
                                                                     value, 
                                                                     muteOption);
            if (response != null && response.equals(value))
            {
                theStateMonitor.dataChangeNotify(id, value);
                result = true;
            }
        }
        catch (CommunicationException e)
        {
            result = false;
        }
        return (result);
    }
}
