/*
 * Reads the UPS serial number with a one-letter inquiry and treats it as an identity that should
 * not change while connected. The first valid reply is cached silently. After that, updateData
 * works through processUpdate, which replaces the cache and notifies the state monitor only when a
 * differing value persists across a fixed number of re-reads spaced 50 ms apart. Replies are
 * accepted by length alone, from 8 to 16 characters after cleaning. getData serves the cached
 * value or its availability, offers no allowed-values list, and the class has no setter.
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

/**
 * SerialNumber - used to get 'serial number' data from the UPS
 */
public class SerialNumber extends BaseDataObject 
    implements IDataObject, IUpdatable 
{
    private IDeviceTranslator theDeviceTranslator = null;
    private IStateMonitor theStateMonitor = null;
    private static final ObjectId kObjectId = 
            com.meldevo.m11.ds.powersource.identification.SerialNumber.kOid;
    private static final String kUPSLinkCommand = "n";
    /**
     * The number of consecutive differing reads needed before a new serial number is accepted.
     * Each updateData call starts again from this value.
     */
    private static final int kDefaultRetryLimit = 5;
    private static final String kDataObjectName = "SerialNumber";
    /**
     * Set without notification on the first valid read; afterwards it changes only through the
     * retry path in processUpdate.
     */
    private String theCachedValue = null;

    /**
     * SerialNumber - the constructor.
     */
    public SerialNumber(IStateMonitor aStateMonitor,
            IDeviceTranslator aDeviceTranslator)
    {
        super();

        theDeviceTranslator = aDeviceTranslator;
        theStateMonitor = aStateMonitor;

        setDataObjectName(kDataObjectName);
        addSupportedOid(kObjectId);
    }

    /*
     * Retrieve data from the data object: the cached value or its
     * availability.
     */
    public GetResult getData(ObjectId oid, int response)
        throws InvalidObjectIdException, NotInitializedException
    {
        if ((oid == null) || (!oid.equals(kObjectId)))
            throw new InvalidObjectIdException();

        GetResult result = new GetResult();

        switch(response)
        {
        /*
         * Return the cached values.
         */
        case 0: // current value
            if (theCachedValue != null)
                result.setValue(new String(theCachedValue));
            else
                throw new NotInitializedException();
            break;
        case 1: // availability
            // There is no allowed-values case; that request falls to the error branch.
            result.setValue(new Availability(theCachedValue != null));
            break;
        case 3: // no formatter: the value is its own text
            result.setValue(null);
            break;
            
        default:
            result.setError();
        }
        return result;
    }

    /**
     * getNonCachedData - queries the current value from the UPS.
     * 
     * @param oid
     * 
     * @return GetResult
     * 
     * @throws InvalidObjectIdException
     * @throws CommunicationException
     */
    public GetResult getNonCachedData(ObjectId oid)
            throws InvalidObjectIdException, CommunicationException
    {
        if ((oid == null) || (!oid.equals(kObjectId)))
            throw new InvalidObjectIdException();

        GetResult result = new GetResult();
        String response = null;

        // Any exception from the inquiry is wrapped in CommunicationException, which updateData
        // reports to the state monitor.
        try
        {
            // Issue the inquiry to the UPS.
            response = InquiryDataObject.inquiryGetNonCached
                (theDeviceTranslator, kUPSLinkCommand);
        }
        catch (Exception e)
        {
            throw new CommunicationException(e);
        }

        response = cleanResponse(response);

        if (!validateResponse(response))
        {
            if (OEMDebug.OEM)
                OEMDebug.log(kDataObjectName 
                    + " unknown response" + response);

            result.setError();
        }
        else
            result.setValue(response);

        return result;
    }

    public void updateData() throws InvalidValueException
    {
        // Each call begins a fresh retry chain with the full limit.
        processUpdate(kDefaultRetryLimit);
    }

    // A changed serial number is re-read until the retries run out before it is reported.
    private void processUpdate(int theRetryCount) throws InvalidValueException
    {
        try 
        {
            GetResult result = getNonCachedData(kObjectId);

            if (!result.hasError())
            {
                String newResult = (String)result.getValue();

                // The first value is cached without notifying the state monitor; only later
                // changes are announced.
                if (theCachedValue == null)
                {
                    theCachedValue = newResult;

                    if (OEMDebug.OEM)
                        OEMDebug.log(newResult);
                }
                else if (!theCachedValue.equals(newResult))
                {
                    // Example with the limit of 5: when A is cached and every read returns B, the
                    // counts go 4, 3, 2 and 1, each followed by a 50 ms pause and a nested call,
                    // and on the fifth differing read the count reaches 0 and B is cached and
                    // announced. If any re-read returns A again, the chain stops and A stays. The
                    // differing replies need not match one another.
                    theRetryCount--;

                    if (theRetryCount <= 0)
                    {
                        if (OEMDebug.OEM)
                            OEMDebug.log("Communication will be lost. "
                                + kDataObjectName + " value has changed :"  
                                + newResult);

                        theCachedValue = newResult;

                        theStateMonitor.dataChangeNotify(kObjectId,
                                theCachedValue);
                    }
                    else
                    {
                        try {
                            // Any exception from the sleep, including interruption, is dropped and
                            // the re-read goes ahead.
                            Thread.sleep(50);
                        } catch (Exception e) {}

                        // Each retry is a nested call, so the depth is bounded by the retry limit.
                        // A communication failure in a nested read is handled at that level, while
                        // InvalidValueException escapes through every level.
                        processUpdate(theRetryCount);
                    }
                }
            }
            else
                throw new InvalidValueException();
        }

        catch (CommunicationException e)
        {
            if (OEMDebug.OEM)
                OEMDebug.log(kDataObjectName + " comm err");

            // Reported under the inherited device-detection id with the fixed code 2, not under
            // the serial-number id.
            theStateMonitor.dataChangeNotify(kDetectDeviceId, new Integer(2));
        }

        catch (InvalidObjectIdException e)
        {
            if (OEMDebug.OEM)
                OEMDebug.log(kDataObjectName + " invalid object id");
        }
    }

    public boolean isDynamic()
    {
        return true;
    }

    private boolean validateResponse(String s)
    {
        boolean ok = true;

        // Example: a 10-character reply passes, while a null reply or one of 7 or 17 characters
        // produces an error result.
        if ((s == null) || (s.length() < 8) || (s.length() > 16))
            ok = false;

        return ok;
    }
}
