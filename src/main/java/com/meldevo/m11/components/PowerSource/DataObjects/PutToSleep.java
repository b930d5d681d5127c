package com.meldevo.m11.components.PowerSource.DataObjects;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.PowerSource.BaseDataObject;
import com.meldevo.m11.components.PowerSource.Interfaces.IDataObject;
import com.meldevo.m11.components.PowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.PowerSource.Interfaces.IPowerSourceDataSource;
import com.meldevo.m11.components.PowerSource.Interfaces.IStateMonitor;
import com.meldevo.m11.ds.events.internalEvents.shutdown.DeviceVerifiedShutdown;
import com.meldevo.m11.ds.powersource.control.Sleep;
import com.meldevo.util.OEMDebug.OEMDebug;

/**
 * The purpose of this class is to accept SET requests for the Redwolf UPS Put
 * To Sleep function.
 * 
 */
public class PutToSleep extends BaseDataObject implements IDataObject
{

    /**
     * The ID of this data object's OID.
     */
    private static final ObjectId kObjectId = Sleep.kOid;

    /**
     * The format of a command to access this device.
     */
    private static final String kUPSLinkCommand = "@";

    /**
     * The name of this data object.
     */
    private static final String kDataObjectName = "PutToSleep";

    /**
     * The response expected from the device after a successful writing of the OID.
     */
    private static final String kExpectedResponse = "";

    /**
     * Characters used in place of the hundreds part of deci-hour values
     * above 999; the remaining two digits are appended after the character.
     */
    private static final char[] kTranslateTime = {};

    /**
     * The largest deci-hour value accepted for the sleep time.
     */
    private static final int kMaxSleepTime = 3599;

    private IDeviceTranslator theDeviceTranslator = null;

    private IPowerSourceDataSource theDataSource;

    private IStateMonitor theStateMonitor;

    /**
     * Constructor.
     * @param theStateMonitor a reference to the parent state machine aggregator
     * @param theDeviceTranslator a reference to the device translating agent, to
     * produce the commands for the device
     * @param theDataSource a reference to the parent powerSource data source
     */
    public PutToSleep(IStateMonitor theStateMonitor,
                      IDeviceTranslator theDeviceTranslator,
                      IPowerSourceDataSource theDataSource)
    {
        super();
        this.theDeviceTranslator = theDeviceTranslator;
        this.theStateMonitor = theStateMonitor;
        this.theDataSource = theDataSource;
        setDataObjectName(kDataObjectName);
        // add our supported OIDs
        this.addSupportedOid(kObjectId);
    }

    /**
     * This method puts the UPS to sleep for the given time in seconds. If no
     * time is given, the sleep time stored in the data source is used.
     * 
     * @param id the OID of the desired object
     * @param data the sleep time in seconds, or null
     * @param result a reference back to the caller
     * @exception InvalidObjectIdException if the OID is not supported
     * @exception InvalidValueException if the sleep time is not valid
     */
    public void setData(ObjectId id, Object data, SetResult result) throws InvalidObjectIdException, 
    						CommunicationException, InvalidValueException
    {
        if (OEMDebug.OEM) OEMDebug.log("Putting the UPS to sleep. (PutToSleep)");
        if ((id != null) && id.equals(kObjectId))
        {
            // if we have no sleep time, then get the sleep time that has 
            // already been stored in the data source.
            if (data == null)
            {
                try
                {
                    data = theDataSource.get(com.meldevo.m11.ds.powersource.configuration.SleepTime.kOid).getValue();
                }
                catch (Exception e)
                {                	
                    if (OEMDebug.OEM) OEMDebug.log(e);
                }
            }
            if (verifySetValue(data) == false)
            {
                if (OEMDebug.OEM) OEMDebug.log("Sleep set value verification failed. (PutToSleep)");
                throw new InvalidValueException();
            }
            String response = null;
            try
            {
                theDeviceTranslator.lockDevice();
            }
            catch (Exception e)
            {
                throw new CommunicationException(e);
            }
            try
            {
                // construct the command to be sent
                Integer newSleepTime = (Integer) data;
                String deciHours = convertToDeciHours(newSleepTime.intValue());
                String sleepTime = (deciHours != null) ? kUPSLinkCommand.concat(deciHours) : null;
                if (sleepTime != null)
                {
                    // Add new data to cached values
                    theDataSource.set(com.meldevo.m11.ds.powersource.configuration.SleepTime.kOid, data); 
                    // Write the command to the device
                    response = ControlDataObject.controlObjectSet(theDeviceTranslator,
                                                                  sleepTime);
                    // clean up the response
                    response = cleanResponse(response);
                }
            }
            catch (CommunicationException e)
            {
                if (OEMDebug.OEM) OEMDebug.log(e);
                throw e;
            }
            finally
            {
                theDeviceTranslator.unlockDevice();
                boolean valid = validateResponse(response);
                result.setSuccessful(valid);
                if (valid)
                {
                    Event sleepEvent = new Event(DeviceVerifiedShutdown.kOid, true);
                    theStateMonitor.throwEvent(sleepEvent);
                    if (OEMDebug.OEM) OEMDebug.log("UPS successfully put to sleep. (PutToSleep)");
                }
                else if (OEMDebug.OEM) OEMDebug.log("Failed to put UPS to sleep. Response: " + 
                                                    response + " (PutToSleep)");
            }
        }
        else
        {
            throw new InvalidObjectIdException();
        }
    }

    /**
     * In this case, the only valid reponse is "".
     * @param response 
     * @return boolean - true if the response is correct, false otherwise
     */
    private boolean validateResponse(String response)
    {
        boolean result = true;

        if ((response == null) || !response.equals(kExpectedResponse))
        {
            result = false;
        }
        return result;
    }

    /**
     * @param dataToVerify the object that we are going to verify
     * @return boolean - true if the value is valid, false otherwise
     */
    private boolean verifySetValue(Object dataToVerify)
    {
        boolean result = true;

        if (dataToVerify != null && dataToVerify instanceof Integer)
        {
            Integer value = (Integer) dataToVerify;
            // positive values must be whole deci-hours (divisible by 360 seconds)
            if (value.intValue() > 0 && value.intValue() % 360 != 0)
            {
                result = false;
            }
        }
        else
        {
            result = false;
        }
        return (result);
    }

    /**
     * This method takes data that has been passed in as seconds and converts
     * it to the deci-hour string sent to the UPS.
     * 
     * @param seconds the seconds value to set sleep time to
     */
    private String convertToDeciHours(int seconds) throws InvalidValueException
    {
        String sleepTime = null;
        Integer deciHours = new Integer(seconds / 360);
        // 1. Values below 10 are padded with "00" in front.
        // 2. Values below 100 are padded with "0" in front.
        // 3. Values from 100 to 999 are used as they are.
        // 4. Larger values use the alphanumeric form.
        if (deciHours.intValue() < 10)
        {
            sleepTime = new String("00").concat(deciHours.toString());
        }
        else if (deciHours.intValue() < 100)
        {
            sleepTime = new String("0").concat(deciHours.toString());
        }
        else if ((deciHours.intValue() >= 100) && 
                 (deciHours.intValue() <= 999))
        {
            sleepTime = deciHours.toString();
        }
        else if (deciHours.intValue() > 999)
        {
            sleepTime = convertToAlphaNumeric(deciHours);
        }
        return sleepTime;
    }

    private String convertToAlphaNumeric(Integer deciHours) throws InvalidValueException
    {
        String dataToReturn = null;

        if (deciHours.intValue() > kMaxSleepTime) throw new InvalidValueException();
        int firstDigit = deciHours.intValue() / 100;
        Integer lastTwo = new Integer(deciHours.intValue() % 100);

        if (firstDigit > 0 && firstDigit < kTranslateTime.length)
        {
            try
            {
                Character data = new Character(kTranslateTime[firstDigit]);
                dataToReturn = new String(data.toString());
                if (lastTwo.intValue() < 10)
                {
                    dataToReturn = dataToReturn.concat("0");
                }
                dataToReturn = dataToReturn.concat(lastTwo.toString());
            }
            catch (Exception e)
            {
            }
        }
        return dataToReturn;
    }
}
