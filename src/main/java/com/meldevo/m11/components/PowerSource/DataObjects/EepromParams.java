/*
 * Keeps a cached copy of a text block read from the power source device and publishes changes to a
 * state monitor. updateData is the only writer of the cache: it reads the device through
 * getNonCachedData until two readings agree, stores the agreed text, and notifies the state
 * monitor only when that text differs from the cached copy. getData serves the copy or its
 * availability, and it refuses the value until one update has succeeded.
 */
package com.meldevo.m11.components.PowerSource.DataObjects;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.components.PowerSource.BaseDataObject;
import com.meldevo.m11.components.PowerSource.Interfaces.IDataObject;
import com.meldevo.m11.components.PowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.PowerSource.Interfaces.IStateMonitor;
import com.meldevo.m11.components.PowerSource.Interfaces.IUpdatable;
import com.meldevo.m11.components.PowerSource.NotInitializedException;
import com.meldevo.util.OEMDebug.OEMDebug;

public class EepromParams extends BaseDataObject implements IDataObject, IUpdatable
{
    private IDeviceTranslator theDeviceTranslator = null;
    private IStateMonitor theStateMonitor;
    private static final ObjectId kObjectId = com.meldevo.m11.ds.powersource.device.EepromParams.kOid;
    private static final String kUPSLinkCommand = "\u001A";
    private static final String kDataObjectName = "EepromParams";
    /**
     * Null until the first successful updateData; after that it changes only to a new agreed
     * reading.
     */
    private String theCachedValue;

    public EepromParams(IStateMonitor theStateMonitor, IDeviceTranslator theDeviceTranslator)
    {
        this.theDeviceTranslator = theDeviceTranslator;
        this.theStateMonitor = theStateMonitor;
        setDataObjectName("EepromParams");
        addSupportedOid(kObjectId);
    }

    public GetResult getData(ObjectId id, int attribute)
        throws InvalidObjectIdException, NotInitializedException
    {
        if ((id == null) || (!id.equals(kObjectId)))
            throw new InvalidObjectIdException();
        GetResult result = new GetResult();
        switch (attribute)
        {
        case 0:
            // The value handed out is a new String copy of the cache.
            if (this.theCachedValue != null)
                result.setValue(new String(this.theCachedValue));
            else
            {
                if (OEMDebug.OEM)
                    OEMDebug.log("NotInitializedException");
                // An empty cache is reported by throwing NotInitializedException rather than by an
                // error result.
                throw new NotInitializedException();
            }
            break;
        case 1:
            result.setValue(new Availability(this.theCachedValue != null));
            break;
        default:
            result.setError();
        }
        return result;
    }

    public GetResult getNonCachedData(ObjectId id)
        throws InvalidObjectIdException, CommunicationException
    {
        if ((id == null) || (!id.equals(kObjectId)))
            throw new InvalidObjectIdException();
        GetResult result = new GetResult();
        String response = null;
        try
        {
            // Any failure of the device query, of whatever type, becomes CommunicationException,
            // which updateData handles apart from bad readings.
            response = InquiryDataObject.inquiryGetNonCached(this.theDeviceTranslator, "\u001A");
        }
        catch (Exception e)
        {
            throw new CommunicationException();
        }
        // Carriage returns and line feeds are stripped before the response is checked and
        // returned, so readings are compared without line endings.
        String stripped = stripCrLf(response);
        if (!validateResponse(stripped))
        {
            if (OEMDebug.OEM)
                OEMDebug.log("EepromParams unknown response " + stripped);
            result.setError();
        }
        else
        {
            result.setValue(stripped);
        }
        return result;
    }

    public void updateData()
        throws InvalidValueException
    {
        String newValue;
        try
        {
            // read twice and accept the value only when two reads agree
            GetResult firstResult = getNonCachedData(kObjectId);
            try
            {
                // The 50 ms pause separates the two reads; an interrupt only cuts it short.
                Thread.sleep(50L);
            }
            catch (Exception e)
            {
            }
            GetResult secondResult = getNonCachedData(kObjectId);
            // An error result from either read ends the update with InvalidValueException, which
            // the handlers below do not catch, so it reaches the caller and the cache stays
            // unchanged.
            if ((firstResult.hasError()) || (secondResult.hasError()))
            {
                if (OEMDebug.OEM)
                    OEMDebug.log("InvalidValueException. failed new_val 1 or 2");
                throw new InvalidValueException();
            }
            newValue = null;
            String firstValue = (String)firstResult.getValue();
            String secondValue = (String)secondResult.getValue();
            if (firstValue.equals(secondValue))
            {
                newValue = firstValue;
            }
            else
            {
                if (OEMDebug.OEM)
                    OEMDebug.log("retry " + firstValue.length() + ", " + secondValue.length());
                try
                {
                    Thread.sleep(50L);
                }
                catch (Exception e)
                {
                }
                GetResult thirdResult = getNonCachedData(kObjectId);
                if (thirdResult.hasError())
                {
                    if (OEMDebug.OEM)
                        OEMDebug.log("InvalidValueException value_3");
                    throw new InvalidValueException();
                }
                String thirdValue = (String)thirdResult.getValue();
                // On disagreement a third read settles it by matching either earlier read: reads
                // A, B, B give B and A, B, A give A, while A, B, C match neither, leave newValue
                // null and end in InvalidValueException.
                if ((thirdValue.equals(secondValue)) || (thirdValue.equals(firstValue)))
                    newValue = thirdValue;
            }
            if (newValue == null)
            {
                if (OEMDebug.OEM)
                    OEMDebug.log("InvalidValueException new_val");
                throw new InvalidValueException("EepromParams");
            }
            // An unchanged reading is only logged, so the state monitor hears about the value on
            // the first success and after that only when it changes.
            if ((this.theCachedValue != null) && (this.theCachedValue.equals(newValue)))
            {
                if (OEMDebug.OEM)
                    OEMDebug.log("update " + newValue.length());
            }
            else
            {
                if (OEMDebug.OEM)
                    OEMDebug.log("update new " + newValue.length());
                this.theCachedValue = newValue;
                // The cache is replaced before the monitor is notified with the new text.
                this.theStateMonitor.dataChangeNotify(kObjectId, this.theCachedValue);
            }
        }
        catch (CommunicationException e)
        {
            if (OEMDebug.OEM)
                OEMDebug.log("EepromParams comm err");
            // A communication failure on any read is reported to the state monitor under
            // kDetectDeviceId with the value 2 instead of being thrown, and the cache keeps its
            // previous text.
            this.theStateMonitor.dataChangeNotify(kDetectDeviceId, new Integer(2));
        }
        catch (InvalidObjectIdException e)
        {
            if (OEMDebug.OEM)
                OEMDebug.log("EepromParams invalid object id :" + e.toString());
        }
    }

    public boolean isDynamic()
    {
        return false;
    }

    private boolean validateResponse(String response)
    {
        return true;
    }
}
