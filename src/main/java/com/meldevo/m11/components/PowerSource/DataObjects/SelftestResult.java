/*
 * Tracks the outcome of the last UPS self-test, read with a one-letter inquiry command, and keeps
 * it across restarts in permanent storage under the component id and a fixed key. The constructor
 * restores any stored result into the cache. updateData then polls the device through
 * getNonCachedData and accepts only four known reply codes. On a change it writes the new value to
 * storage before notifying the state monitor. getData serves only the cached value, its
 * availability or a formatter; the value is read-only, with no allowed-values list and no setter.
 */
package com.meldevo.m11.components.PowerSource.DataObjects;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.arch.storage.StorageEntryException;
import com.meldevo.m11.components.PowerSource.BaseDataObject;
import com.meldevo.m11.components.PowerSource.Formatters.TranslatingFormatter;
import com.meldevo.m11.components.PowerSource.Interfaces.IConfiguration;
import com.meldevo.m11.components.PowerSource.Interfaces.IDataObject;
import com.meldevo.m11.components.PowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.PowerSource.Interfaces.IStateMonitor;
import com.meldevo.m11.components.PowerSource.Interfaces.IUpdatable;
import com.meldevo.m11.components.PowerSource.NotInitializedException;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.powersource.diagnostics.selfTest.LastSelfTestResult;
import com.meldevo.util.OEMDebug.OEMDebug;

/**
 * SelftestResult - used to get the last self-test result from the UPS.
 */
public class SelftestResult extends BaseDataObject 
        implements IDataObject, IUpdatable 
{
    private IDeviceTranslator theDeviceTranslator = null;
    private IStateMonitor theStateMonitor = null;
    /**
     * Supplies the stored result at construction and receives each accepted change, so the cache
     * outlives a restart.
     */
    private IPermanentStorage thePermanentStorage;
    private ComponentID theComponentId;

    private static final ObjectId kObjectId =
        LastSelfTestResult.kOid;
    private static final String kUPSLinkCommand = "X";
    private static final String kDataObjectName = "SelftestResult";
    private static final String kConfigurationKey= "SelftestResult";

    /**
     * Stays null when storage held nothing usable under the key, and remains null until the first
     * valid poll; until then getData refuses the current value.
     */
    private String theCachedValue = null;

    /**
     * SelftestResult - the constructor.
     * 
     * @param aStateMonitor
     * @param aDeviceTranslator
     * @param aConfiguration
     */
    public SelftestResult(IStateMonitor aStateMonitor,
            IDeviceTranslator aDeviceTranslator, IConfiguration aConfiguration)
    {
        super();

        theDeviceTranslator = aDeviceTranslator;
        theStateMonitor = aStateMonitor;
        thePermanentStorage = aConfiguration.getPermanentStorage();
        theComponentId = aConfiguration.getComponentId();

        setDataObjectName(kDataObjectName);
        addSupportedOid(kObjectId);

        /*
         * Restore the last self-test result from permanent storage.
         */
        try 
        {
            // When the read raises StorageEntryException, the exception is dropped and the object
            // starts with no cached value.
            theCachedValue = (String)thePermanentStorage.
                readData(theComponentId, kConfigurationKey);
        } 
        catch (StorageEntryException e) 
        {
        }
    }

    /*
     * Retrieve data from the data object: the cached value, its availability
     * or the formatter.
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
            result.setValue(new Availability(theCachedValue != null));
            break;

        case 3: // formatter
            result.setValue(new TranslatingFormatter(kDataObjectName));
            break;
        // Request code 2 (allowed values) has no case here, so it lands in this branch and returns
        // an error result.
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

        // Any exception from the inquiry, checked or not, is wrapped in CommunicationException, so
        // callers see link trouble through a single type.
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

        // Only the replies OK, BT, NO and NG pass. Anything else is logged when the OEM debug flag
        // is set and returned as an error result.
        if (!validateResponse(response))
        {
            if (OEMDebug.OEM)
                OEMDebug.log(kDataObjectName 
                    + " unknown response " + response);
            result.setError();
        }
        else
            result.setValue(response);

        return result;
    }

    /**
     * Polls the device once. An error result becomes InvalidValueException, which escapes to the
     * caller. Communication failures are reported under the inherited device-detection id with
     * code 2, and object-id failures are only traced.
     */
    public void updateData() throws InvalidValueException
    {
        try 
        {
            GetResult result = getNonCachedData(kObjectId);

            if (!result.hasError())
            {
                String newResult = (String)result.getValue();

                // Once a value is cached, a "NO" response does not replace it.
                if ((theCachedValue == null) || 
                    (!theCachedValue.equals(newResult) && !newResult.equals("NO")))
                {
                    // Reached when the cache was empty, or when the reply differs and is not NO.
                    // Example: with cache OK, a reply of NO leaves OK in place and a reply of NG
                    // replaces it; with an empty cache, even NO is stored.
                    theCachedValue = newResult;
                    
                    try 
                    {
                        // Storage is written before listeners are notified. A
                        // StorageEntryException is dropped, so the in-memory value and the
                        // notification still go ahead when persisting fails.
                        thePermanentStorage.writeData(theComponentId, 
                            kConfigurationKey, newResult);
                    } 
                    catch (StorageEntryException e) {}
                    
                    theStateMonitor.dataChangeNotify(kObjectId,
                        theCachedValue);
                }
            }
            else
                throw new InvalidValueException();
        }

        catch (CommunicationException e)
        {
            DEBUG.Trace(kDataObjectName + " comm err");

            theStateMonitor.dataChangeNotify(kDetectDeviceId, new Integer(2));
        }

        catch (InvalidObjectIdException e)
        {
            DEBUG.Trace(kDataObjectName + " invalid object id");
        }
    }

    public boolean isDynamic()
    {
        return true;
    }

    private boolean validateResponse(String s)
    {
        boolean ok = true;

        if (!s.equals("OK") && !s.equals("BT") && !s.equals("NO") && 
            !s.equals("NG"))
            ok = false;

        return ok;
    }
}
