/*
 * Reads the model name from the device with an inquiry, keeps it as a trimmed string of 1 to 32
 * characters, and caches it for getData. updateData refreshes the cache and notifies the state
 * monitor only when the name is new or changed, logging the new name when OEM debugging is on.
 * getData never reads the device, so service 0 throws NotInitializedException until an update
 * succeeds. isDynamic returns false, unlike the battery-pack counters in this package.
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
import com.meldevo.m11.ds.powersource.identification.ModelName;
import com.meldevo.util.OEMDebug.OEMDebug;

/**
 * Model / ModelName for M11 project
 * Command: 0x01
 * Response: up to 32 characters
 */
public class Model
    extends BaseDataObject
    implements IDataObject, IUpdatable
{
    private IDeviceTranslator	theDeviceTranslator     = null;		// Reference to the device translator
    private IStateMonitor 	theStateMonitor         = null;		// Reference to the state monitor

    private static final ObjectId kObjectId         = ModelName.kOid;
    private static final String kUPSLinkCommand     = "\001";
    private static final String kDataObjectName     = "Model";

    /**
     * Null until the first valid reply; assigned only by updateData.
     */
    private String  theCachedValue         = null;        // Cached value


    public Model(IStateMonitor theStateMonitor,
                 IDeviceTranslator theDeviceTranslator )
    {
        // Set initial data objects
        this.theDeviceTranslator = theDeviceTranslator;
        this.theStateMonitor = theStateMonitor;

        this.setDataObjectName( kDataObjectName );
        this.addSupportedOid( kObjectId );
    }

    public GetResult getData(ObjectId oid, int service)
        throws com.meldevo.m11.arch.InvalidObjectIdException, NotInitializedException
    {
        if ((oid == null) || (!oid.equals( kObjectId )))
            throw new InvalidObjectIdException();

            GetResult data= new GetResult();
        switch (service)
        {
            // Service 0 returns a new String copy of the cached name, with no device fallback.
            case 0:
            {
                // ok to return cached data
                if (theCachedValue != null)
                    data.setValue(new String( theCachedValue ));
                else
                    throw new NotInitializedException();
                break;
            }
            // Service 1 reports whether a value has been cached; there is no service 2.
            case 1:
            {
                data.setValue(new Availability(theCachedValue != null));
                break;				
            }
            // No formatter: the value is its own text.
            case 3:
            {
                data.setValue(null);
                break;
            }
            default:
            {
                data.setError();
                break;
            }
        }
        return data;
    }


    public GetResult getNonCachedData(ObjectId oid)
        throws InvalidObjectIdException, CommunicationException
    {
        if ((oid == null) || (!oid.equals( kObjectId )))
            throw new InvalidObjectIdException();

        GetResult data = new GetResult();
        String value = null;

        String rawResponse = null;  // String response
        try
        {
        	// Any exception from the inquiry, checked or unchecked, is rethrown as
        	// CommunicationException.
        	rawResponse = InquiryDataObject.inquiryGetNonCached( this.theDeviceTranslator, kUPSLinkCommand );
        }
        catch (Exception e)
        {
            throw new CommunicationException(e);
        }
        // Trimming happens before the length check, so surrounding whitespace neither counts
        // toward the 32-character limit nor makes an unchanged name look different.
        value = cleanResponse( rawResponse ).trim();

        // An empty or over-long name yields an error result instead of a value; a name of exactly
        // 32 characters is still accepted.
        if (validateResponse( value ))
        {
            data.setValue(value);
        }
        else
        {
            // Diag Log this
            if (OEMDebug.OEM)
            {
                OEMDebug.log( "Model" + " unknown response " + value );
            }
            data.setError();
        }
        return data;
    }

    public void updateData() throws com.meldevo.m11.arch.InvalidValueException
    {
        // for updatable
        try
        {
            // getNonCachedData throws an exception.
            GetResult data = getNonCachedData(kObjectId);

            // An error result becomes InvalidValueException, which propagates out without changing
            // the cache.
            if(data.hasError())
            {
                throw new InvalidValueException();
            }

            String newValue = (String) data.getValue();

            // The early return keeps equal polls from logging or notifying; the log and notify
            // below run only for a first or changed name.
            if ((theCachedValue != null) && (theCachedValue.equals(newValue)))
            {
                return;
            }

            if (OEMDebug.OEM)
            {
                OEMDebug.log( "Model :" +newValue);
            }


            theCachedValue = newValue;

            // Listeners receive the cached String itself.
            theStateMonitor.dataChangeNotify( kObjectId, theCachedValue );
        }
        catch (CommunicationException theCommunicationException)
        {
            if ( OEMDebug.OEM )
            {
                OEMDebug.log( "Model" + " comm err" );
            }
            // The cached name survives a lost link; the monitor is told kDetectDeviceId with the
            // Integer 2.
            theStateMonitor.dataChangeNotify( kDetectDeviceId, new Integer(2));
        }
        catch (InvalidObjectIdException theInvalidObjectIdException)
        {
            // Reached only if the OID check fails, which the call with kObjectId above does not
            // trigger.
            if ( OEMDebug.OEM )
            {
                OEMDebug.log( "Model" + " invalid object id" );
            }
        }
    }

    public boolean isDynamic()
    {
        return false;
    }

    // Test validity of passed response
    // Return true if it is a valid response
    private boolean validateResponse(String response)
    {
        boolean result = true;
        // Null, empty or longer than 32 characters is rejected; the check sees the already-trimmed
        // value.
        if (response == null || response.length()==0 || response.length() > 32)
        {
            result = false;
        };
        return result;
    }
}
