/*
 * Exposes one device configuration setting whose value must be one of three single-letter codes,
 * and keeps the last known value in a cache. getData answers only from the cache and fixed
 * metadata. getNonCachedData reads the device through the EEPROM select helper and checks the
 * reply against the allowed codes. setData writes through the same helper and insists the device
 * echo the value back. updateData polls the device, refreshes the cache and notifies the state
 * monitor when the value changes.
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
import com.meldevo.m11.components.PowerSource.Formatters.TranslatingFormatter;
import com.meldevo.m11.components.PowerSource.Interfaces.IDataObject;
import com.meldevo.m11.components.PowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.PowerSource.Interfaces.IStateMonitor;
import com.meldevo.m11.components.PowerSource.Interfaces.IUpdatable;
import com.meldevo.m11.components.PowerSource.NotInitializedException;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.util.OEMDebug.OEMDebug;

import java.util.Vector;

public class OutputVoltageReporting extends BaseDataObject implements IDataObject, IUpdatable
{
    private IDeviceTranslator theDeviceTranslator = null;
    private IStateMonitor theStateMonitor = null;
    /**
     * Null until a successful updateData or setData. It is only ever assigned validated, non-null
     * values, so once filled it never returns to null.
     */
    private String theCachedValue = null;
    /**
     * Filled once in the constructor with the three allowed codes; both validation and selector 2
     * of getData use it.
     */
    private Vector theAvailableValues = null;

    private static final ObjectId kObjectId = com.meldevo.m11.ds.powersource.configuration.OutputVoltageReporting.kOid;
	/**
	 * Command handed to the EEPROM select helper for both reads and writes.
	 */
	private static final String kUPSLinkCommand = "\u0016";
	private static final String kDataObjectName = "OutputVoltageReporting";

	public OutputVoltageReporting(IStateMonitor stateMonitor, IDeviceTranslator deviceTranslator,
								  String regionOptions, char smartsView)
	{
		theDeviceTranslator = deviceTranslator;
		theStateMonitor = stateMonitor;
		theAvailableValues = new Vector();
		
		theAvailableValues.addElement(new String("A"));
		theAvailableValues.addElement(new String("I"));
		theAvailableValues.addElement(new String("M"));

        setDataObjectName(kDataObjectName);
        addSupportedOid(kObjectId);
    }
	
	public GetResult getData(ObjectId oid, int data) throws InvalidObjectIdException, NotInitializedException
	{
		if ((oid != null) && oid.equals(kObjectId))
	    {
            GetResult result = new GetResult();
	    	// The data argument picks what is returned: 0 the cached value, 1 availability, 2 the
	    	// allowed codes, 3 a formatter. Any other number gives an error result.
	    	switch(data)
	    	{
				case 0:
                    // Before the first successful read or write, asking for the value throws
                    // NotInitializedException rather than returning an error result.
                    if (this.theCachedValue == null)
                    {
                        throw new NotInitializedException();
                    }
					result.setValue(new String(theCachedValue));
					break;
				case 1:
					result.setValue(new Availability(this.theCachedValue != null));
					break;
				case 2:
					// Returns a clone, so a caller changing the list cannot change the codes used
					// for validation.
					result.setValue(this.theAvailableValues.clone());						
					break;
                case 3:
                    result.setValue(new TranslatingFormatter(kDataObjectName));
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

            // A null reply, or one not among the allowed codes, becomes an error result instead of
            // an exception. Only the helper itself can throw CommunicationException.
            value = EepromSelectDataObject.selectGetNonCached(theDeviceTranslator, kUPSLinkCommand);
            value = cleanResponse(value);
			if (!validateValue(value))
			{
                if (OEMDebug.OEM)
                {
                    OEMDebug.log("OutputVoltageReporting unknown response "+value);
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
			
			// If the requested value equals the cache, the device is not contacted and no
			// notification is sent, yet success is still reported. Example: cache "A", set "A",
			// immediate success.
			if ((theCachedValue == null) || !theCachedValue.equals(data))
			{
				// Checked before writing, so codes outside the allowed list never reach the
				// device.
				if (!validateValue((String)data))
                {
                    throw new InvalidValueException();
                }            

				value = EepromSelectDataObject.eepromSelectSet(theDeviceTranslator, data, kUPSLinkCommand);
				// The helper's return must equal the requested value. Anything else, null
				// included, throws and leaves the cache unchanged.
				if ((value == null) || !value.equals(data))
				{
					throw new CommunicationException();
				}

				theCachedValue = value;
				// The monitor is told only after the cache holds the new value.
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
			// An error result becomes InvalidValueException, which is not caught below and reaches
			// the caller of updateData.
			GetResult result = getNonCachedData(kObjectId);
			if (result.hasError()) 
            {
                throw new InvalidValueException();
            }
            
            String value = (String)result.getValue();           

            // The first successful poll always notifies, because the cache starts null; later
            // polls notify only on an actual change.
            if ((theCachedValue == null) || !value.equals(theCachedValue))
            {
                theCachedValue = value;
                theStateMonitor.dataChangeNotify(kObjectId, theCachedValue);
            }
        }
        catch(CommunicationException exp)
		{
			DEBUG.Trace("OutputVoltageReporting comm err");
            //report the comm failure as a device state change
            theStateMonitor.dataChangeNotify(kDetectDeviceId, new Integer(2));                
		}
		catch(InvalidObjectIdException exp)
		{
			//ignore
			DEBUG.Trace("OutputVoltageReporting invalid object id");
		}
	}
	public boolean isDynamic()
	{
		return true;
	}	
	/**
	 * indexOf compares with equals, so a match must be exact and case-sensitive; for example "a"
	 * is rejected.
	 */
	private boolean validateValue(String response)
	{
        boolean isValid = true;
		if (response == null) 
        {
            isValid = false;
        }
		else if (theAvailableValues.indexOf(response) == -1)
		{
			isValid = false;
		}
		return isValid;
	}		
}
