package com.meldevo.m11.components.USBPowerSource.DataObjects.config;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.arch.storage.StorageEntryException;
import com.meldevo.m11.components.USBPowerSource.BaseDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.DataChange;
import com.meldevo.m11.components.USBPowerSource.Formatters.SimpleFormatter;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IConfiguration;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IWritableDataObject;
import com.meldevo.m11.components.USBPowerSource.NotInitializedException;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.powersource.communication.CommunicationType;
import com.meldevo.m11.ds.powersource.communication.serial.ComPort;
import com.meldevo.m11.ds.powersource.communication.usb.USBId;

/**
 *  DataObject implementation for the USBPowerSource, implements the device URL.
 */
public class DeviceURL extends BaseDataObject implements
        IReadableDataObject, IWritableDataObject {

    private IPermanentStorage thePermanentStorage;
    private ComponentID theComponentId;
   
    /**
     * Holds the whole URL. Each derived OID is parsed from it on every read rather than being
     * cached on its own.
     */
    private String theCachedValue;

    private static final String kDataObjectName = "DeviceURL";
    private static final ObjectId kObjectId = com.meldevo.m11.ds.powersource.device.DeviceURL.kOid;
    private static final String kConfigurationKey = "DeviceURL";
    private static final String kDefaultValue = "";
 
    public DeviceURL(IConfiguration theConfig) {
        thePermanentStorage = theConfig.getPermanentStorage();
        theComponentId = theConfig.getComponentId();

        setDataObjectName(kDataObjectName);
                
        addSupportedOid(kObjectId);
        // All four OIDs are served from the same cached URL.
        addSupportedOid(CommunicationType.kOid);
        addSupportedOid(ComPort.kOid);
        addSupportedOid(USBId.kOid);
    }

    public GetResult getData(ObjectId anOid, int theAttributeId)
            throws InvalidObjectIdException, NotInitializedException{
        
        if (!supportsOid(anOid)) {
            DEBUG.Trace("DeviceURL invalid oid exception");
            throw new InvalidObjectIdException();
        }

        GetResult result = new GetResult();

        switch (theAttributeId) {
            
        case 0: // value
            // The load always uses the URL OID because getNonCachedData accepts no other. If it
            // throws, the cache stays null and the derived branches below find no matching type.
            if (null == theCachedValue) {
                try {
                    result = getNonCachedData(kObjectId);
                    theCachedValue = (String)result.getValue();
                } catch (Exception ex) {
                    // leave the cached value unset
                }
            }
            if (anOid.equals(kObjectId)) {
                // return the data as a string
                result.setValue(theCachedValue);
            }
            else if (anOid.equals(CommunicationType.kOid)) {
                // Yields 3 for a USB URL and 0 for anything else, including RS232 and a null
                // cache.
                int devProtocol = 0;
                if (isUSB(theCachedValue))
                    devProtocol = 3;
                else if (isRS232(theCachedValue)) {}
                result.setValue(new Integer(devProtocol));
            }
            else if (anOid.equals(ComPort.kOid) && isRS232(theCachedValue)) {
                result.setValue(getCOMPort(theCachedValue));
            }
            else if (anOid.equals(USBId.kOid) && isUSB(theCachedValue)) {
                result.setValue(getUSBId(theCachedValue));
            }
            else {
                DEBUG.Trace("DeviceURL invalid oid exception");
                throw new InvalidObjectIdException();
            }
            break;

        case 1: // availability
            // Availability is judged on the whole URL whatever OID is asked for, and it never
            // triggers the load.
            result.setValue(null == theCachedValue ? kNotAvailable : kAvailable);
            break;
            
        case 3: // formatter
            // the simple formatter is used for all OIDs, even those that are not strings
            result.setValue(new SimpleFormatter(this));
            break;

        default:
            result.setError();
        }

        return result;
    }

    public GetResult getNonCachedData(ObjectId anOid)
            throws InvalidObjectIdException, CommunicationException,
            InvalidValueException {
        
    	// Only the URL OID is accepted here, although getData accepts all four registered OIDs.
    	if (null == anOid || !anOid.equals(kObjectId)) {
            throw new InvalidObjectIdException();
    	}
    	
        GetResult result = new GetResult();
        String value = kDefaultValue;

        try {
            value = (String)thePermanentStorage.readData(theComponentId, kConfigurationKey);
            // A stored URL with an unknown scheme, or a USB or RS232 URL with nothing after the
            // host colon, is replaced by the default.
            if (false == verifyValue(value))
            	value = kDefaultValue;
        } catch (StorageEntryException ex) {
        	value = kDefaultValue;
        }
        result.setValue(value);
        return result;
    }

    public DataChange setData(ObjectId anOid, Object aValue,
            SetResult result) throws InvalidObjectIdException,
            CommunicationException, InvalidValueException {
        
        if (!supportsOid(anOid)) {
            DEBUG.Trace("DeviceURL invalid oid exception");
            throw new InvalidObjectIdException();
        }

        if (null == result || null == aValue) {
            DEBUG.Trace("DeviceURL value parameter exception");
            throw new InvalidValueException();
        }

	   	String url = "";
	   	DataChange dataChange = null;

        // a USB id or COM port alone is turned into a full URL of the current type
        if (anOid.equals(kObjectId)) {
	   		if (false == (aValue instanceof String)) {
	            DEBUG.Trace("DeviceURL value exception");
	            throw new InvalidValueException();
	   		}
	   		url = (String)aValue;
        }
	    else if (anOid.equals(USBId.kOid) && isUSB(theCachedValue)) {
	   		if (false == (aValue instanceof String)) {
	            DEBUG.Trace("DeviceURL value exception");
	            throw new InvalidValueException();
	   		}
	   		url = makeUSBURL((String)aValue);
	    }
	    else if (anOid.equals(ComPort.kOid) && isRS232(theCachedValue)) {
	   		if (false == (aValue instanceof String)) {
	            DEBUG.Trace("DeviceURL value exception");
	            throw new InvalidValueException();
	   		}
	   		url = makeRS232URL((String)aValue, getRS232Signaling(theCachedValue));
	    }
	    else {
            // Reached for the CommunicationType OID, which cannot be set, and for a port or id
            // whose type does not match the cached URL, including when nothing is cached.
            DEBUG.Trace("DeviceURL oid exception");
            throw new InvalidObjectIdException();
	    }
	   	
        // Rebuilt URLs are verified as well, so an empty port or id is rejected here.
        if (false == verifyValue(url)) {
            DEBUG.Trace("DeviceURL Verification failed");
            throw new InvalidValueException();
        }

        try {
            if (null == theCachedValue || !url.equals(theCachedValue)) {
                // store the new value and report the change
                thePermanentStorage.writeData(theComponentId, kConfigurationKey, url);
                theCachedValue = url;
                // The change is reported under the OID that was set, but it carries the full URL
                // rather than the port or id that was given.
                dataChange = new DataChange(anOid, theCachedValue);
            }
            result.setSuccessful(true);
        } catch (StorageEntryException ex) {
            DEBUG.Trace("DeviceURL Storage Entry Exception");
            result.setSuccessful(false);
        }
        return dataChange;
    }

    private boolean verifyValue(String url) {
    	// A URL passes only if its scheme is USB or RS232, ignoring case, and the part the
    	// matching getter extracts is non-empty.
    	boolean response = true;
    	
    	if (isUSB(url)) {
    		if (getUSBId(url).equals(""))
    			response = false;
    	}
    	else if (isRS232(url)) {
    		if (getCOMPort(url).equals(""))
    			response = false;
    	}
    	else
    		response = false;
    	
    	return response;
    }
    
	private String makeUSBURL(String busId)
	{
		return "USB://localhost:" + busId;
	}
	private String makeRS232URL(String comPort, int signaling)
	{
		String url = "RS232://localhost:" + comPort;
		// Signaling 4 appends ":simple" and 1 appends ":smart"; any other value leaves no suffix,
		// the same mapping getRS232Signaling reads back.
		if (signaling == 4)
			url = url + ":simple";
		else if (signaling == 1)
			url = url + ":smart";
		return url;
	}
	
	public static boolean isUSB(String url)
	{
		return (0 == getCommType(url).compareToIgnoreCase("USB"));
	}

	public static boolean isRS232(String url)
	{
		return (0 == getCommType(url).compareToIgnoreCase("RS232"));
	}
	
	public static String getCommType(String url)
	{
		String type = "";
		try
		{
			// The scheme is everything before the first colon. With no colon, substring(0, -1)
			// throws, and a null url throws on indexOf; both are caught and an empty type is
			// returned.
			type = url.substring(0, url.indexOf(':'));
		}
		catch (Exception e) {}
		
		return type;
	}
	
	public static String getUSBId(String url)
	{
		String id = "";
		if (isUSB(url))
		{
			int index = url.indexOf(':', "USB".length() + 1);
			if (-1 != index)
			{
				id = url.substring(index + 1);
			}
		}
		return id;		
	}
	
	public static String getCOMPort(String url)
	{
		String comPort = "";
		if (isRS232(url))
		{
			int index = url.indexOf(':', "RS232".length() + 1);
			if (-1 != index)
			{
				String sub = url.substring(index + 1);
				index = sub.indexOf(':');
				if (-1 != index)
					comPort = sub.substring(0, index);
				else
					comPort = sub;
			}
		}
		return comPort;
	}
	
	public static int getRS232Signaling(String url)
	{
		String s = "";
		int signal = 0;
		
		if (isRS232(url))
		{
			int index = url.indexOf(':', "RS232".length() + 1);
			if (-1 != index)
			{
				String sub = url.substring(index + 1);
				index = sub.indexOf(':');
				if (-1 != index)
					s = sub.substring(index + 1);
			}
		}
		
		// The text after the port is compared ignoring case. "smart" maps to 1, "simple" to 4, and
		// anything else, including no suffix, to 0.
		if (0 == s.compareToIgnoreCase("smart"))
			signal = 1;
		else if (0 == s.compareToIgnoreCase("simple"))
			signal = 4;
		
		return signal;
	}
	
}
