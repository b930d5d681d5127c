/*
 * Exposes the device's output voltage selection as a string value, limited to a list of allowed
 * values derived from region options and a view code. The cache, get and set paths match the other
 * EEPROM select objects: getData answers from the cache, getNonCachedData reads and validates the
 * device reply, setData writes and requires an echo, and updateData polls and notifies on change.
 * resetAllowedValues builds the allowed list in the constructor and is public, so it can be
 * rebuilt later with other options.
 */
package com.meldevo.m11.components.PowerSource.DataObjects;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.PowerSource.BaseDataObject;
import com.meldevo.m11.components.PowerSource.Formatters.NumberFormatter;
import com.meldevo.m11.components.PowerSource.Interfaces.IDataObject;
import com.meldevo.m11.components.PowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.PowerSource.Interfaces.IEepromSelectDataObject;
import com.meldevo.m11.components.PowerSource.Interfaces.IStateMonitor;
import com.meldevo.m11.components.PowerSource.Interfaces.IUpdatable;
import com.meldevo.m11.components.PowerSource.NotInitializedException;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.util.OEMDebug.OEMDebug;

import java.util.Vector;

public class OutputVoltageSelection extends BaseDataObject implements IDataObject, IUpdatable, IEepromSelectDataObject
{
    private IDeviceTranslator theDeviceTranslator = null;
    private IStateMonitor theStateMonitor = null;
    /**
     * Null until a successful read or write. It is not cleared when the allowed list is rebuilt,
     * so it may then hold a value the new list no longer contains.
     */
    private String theCachedValue = null;
    /**
     * Replaced as a whole on each resetAllowedValues call; validation and selector 2 of getData
     * always read the current list.
     */
    private Vector theAvailableValues = null;

    private static final ObjectId kObjectId = com.meldevo.m11.ds.powersource.configuration.OutputVoltageSelection.kOid;
	/**
	 * Besides being the device command, its first character is the key used to look up allowed
	 * values.
	 */
	private static final String kUPSLinkCommand = "o";
    private static final String kDataObjectName = "OutputVoltageSelection";
	/**
	 * If the lookup for view 'A' yields nothing, the lookup is repeated with view 'J'.
	 */
	private static final char k100VACCompatibility    = 'A';
    private static final char kJapaneseCompatibility  = 'J';

	public OutputVoltageSelection(IStateMonitor stateMonitor, IDeviceTranslator deviceTranslator,
								  String regionOptions, char smartsView)
	{
		theDeviceTranslator = deviceTranslator;
		theStateMonitor = stateMonitor;

        // Must run before any get or set, because validation and selector 2 dereference the
        // allowed list.
        resetAllowedValues(regionOptions, smartsView);

        setDataObjectName(kDataObjectName);
        addSupportedOid(kObjectId);
    }
	
	public GetResult getData(ObjectId oid, int data) throws InvalidObjectIdException, NotInitializedException
	{
		if ((oid != null) && oid.equals(kObjectId))
	    {
            GetResult result = new GetResult();
	    	// Selector 0 gives the cached value, 1 availability, 2 a clone of the allowed list, 3
	    	// a formatter; any other selector gives an error result.
	    	switch(data)
	    	{
				case 0:
                    if (this.theCachedValue == null)
                    {
                        // Asking for the value before any successful update or set throws rather
                        // than returning an error result.
                        throw new NotInitializedException();
                    }
					result.setValue(new String(theCachedValue));
					break;
				case 1:
					result.setValue(new Availability(this.theCachedValue != null));
					break;
				case 2:
					result.setValue(this.theAvailableValues.clone());						
					break;
                case 3:
                    result.setValue(new NumberFormatter(this.kDataObjectName,3,0));
                    break;
				default:
					result.setError();
					break;
			}
			return result;
	    }
	    else
	    {
	    	throw new InvalidObjectIdException();
	    }
    }

	public GetResult getNonCachedData(ObjectId oid) throws InvalidObjectIdException, CommunicationException
	{
		String value = null;

		if ((oid != null) && oid.equals(kObjectId))
	    {
            GetResult result = new GetResult();

            // A reply that is null or outside the current allowed list becomes an error result,
            // and is logged when OEM debugging is on.
            value = EepromSelectDataObject.selectGetNonCached(theDeviceTranslator, kUPSLinkCommand);
            value = cleanResponse(value);
			if (!validateValue(value))
			{
                if (OEMDebug.OEM)
                {
                    OEMDebug.log("OutputVoltageSelection unknown response "+value);
                }
                result.setError();
			}
			else
			{
				result.setValue(value);
			}
							
			return result;
	    }
	    else
	    {
	    	throw new InvalidObjectIdException();
	    }
    }
	
	public void setData(ObjectId oid, Object data, SetResult result) throws InvalidObjectIdException, CommunicationException, InvalidValueException
	{
		String value = null;
		
	    if ((oid != null) && oid.equals(kObjectId))
	    {
			//ignore repeated sets
            if (data == null || !(data instanceof String))
            {
                throw new InvalidValueException();
            }
			
			// Setting the cached value again skips the device and the notification but still
			// reports success.
			if ((theCachedValue == null) || !theCachedValue.equals(data))
			{
				if (!validateValue((String)data))
                {
                    throw new InvalidValueException();
                }            

				value = EepromSelectDataObject.eepromSelectSet(theDeviceTranslator, data, kUPSLinkCommand);
				// The device must echo exactly the requested value; otherwise
				// CommunicationException is thrown and the cache keeps its old value.
				if ((value == null) || !value.equals(data))
				{
					throw new CommunicationException();
				}

				theCachedValue = value;
				theStateMonitor.dataChangeNotify(kObjectId, theCachedValue);
			}
			result.setSuccessful(true);
	    }
	    else
	    {
	    	throw new InvalidObjectIdException();
	    }
    }
	
    public void updateData() throws InvalidValueException
	{	
		try
        {
			// An error result from the device read turns into InvalidValueException, which
			// propagates to the caller.
			GetResult result = getNonCachedData(kObjectId);
			if (result.hasError()) 
            {
                throw new InvalidValueException();
            }
            
            String value = (String)result.getValue();           

            // Notifies only when the polled value differs from the cache, or when the cache was
            // still empty.
            if ((theCachedValue == null) || !value.equals(theCachedValue))
            {
                theCachedValue = value;
                theStateMonitor.dataChangeNotify(kObjectId, theCachedValue);
            }
        }
        catch(CommunicationException exp)
		{
			DEBUG.Trace("OutputVoltageSelection comm err");
            //report the comm failure as a device state change
            theStateMonitor.dataChangeNotify(kDetectDeviceId, new Integer(2));                
		}
		catch(InvalidObjectIdException exp)
		{
			//ignore
			DEBUG.Trace("OutputVoltageSelection invalid object id");
		}
	}
	public boolean isDynamic()
	{
		return true;
	}
	/**
	 * Example: with smartsView 'A' and an empty first lookup, the list is rebuilt using 'J'. If
	 * that is also empty, or the view is not 'A', the list stays empty. Every set then throws
	 * InvalidValueException and every device read gives an error result.
	 */
	public void resetAllowedValues(String regionOptions, char smartsView)
	{
		theAvailableValues =
			EepromSelectDataObject.setAvailableValues(regionOptions,
													  kUPSLinkCommand.charAt(0),
													  smartsView);
		if (theAvailableValues.size() == 0)
		{
			//fall back to the Japanese compatibility values
			if (smartsView == this.k100VACCompatibility)
			{
				theAvailableValues = EepromSelectDataObject.setAvailableValues
					(regionOptions, kUPSLinkCommand.charAt(0),
					 this.kJapaneseCompatibility);
			}
		}
	}
	private boolean validateValue(String value)
	{
        boolean isValid = true;
		// An exact equals match against the current allowed list is required; a null value is
		// always rejected.
		if ((value == null) || (theAvailableValues.indexOf(value) == -1))
		{
			isValid = false;
		}
		return isValid;
	}		
}
