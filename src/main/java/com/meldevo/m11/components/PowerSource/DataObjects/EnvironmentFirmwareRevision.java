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
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.environment.EnvironmentCommunicationStatus;
import com.meldevo.util.OEMDebug.OEMDebug;

/**
 *	EnvironmentFirmwareRevision is an implementation of an IDataObject that
 *	handles communication with the ACM/EMM card, and caches the current firmware
 *	revision level.
 *
 */
public class EnvironmentFirmwareRevision extends BaseDataObject implements IDataObject, IUpdatable
{
	private IStateMonitor theStateMonitor;
	private static final ObjectId kObjectId = com.meldevo.m11.ds.environment.EnvironmentFirmwareRevision.kOid;
	private static final ObjectId kCommLostId = EnvironmentCommunicationStatus.kOid;
	private static final String kUPSLinkCommand = "v";
	private static final String kDataObjectName = "EnvironmentFirmwareRevision";

	private String theCachedValue = null;
	private static final String kNoCard ="";
	
	// the device translator to communicate with
	private IDeviceTranslator theDeviceTranslator = null;


	/**
	 * Sets the device translator, state monitor, object name and supported objectId.
	 *
	 * @param theStateMonitor 		the state monitor
	 * @param theDeviceTranslator 	the device translator
	 */
	public EnvironmentFirmwareRevision(IStateMonitor theStateMonitor, IDeviceTranslator theDeviceTranslator)
		{
			this.theDeviceTranslator = theDeviceTranslator;
			this.theStateMonitor = theStateMonitor;
			setDataObjectName(kDataObjectName);
			addSupportedOid(kObjectId);
		}
	

	/**
	 * The firmware revision is returned.
	 *
	 * @param		oid			the data source tag to query
	 * @param		bid			the bid to query
	 * @return					the requested value
	 * @exception 	InvalidObjectIdException, if oid is not supported
	 * @exception	NotInitializedException, cached data has not been initialized
	 */
	public GetResult getData(ObjectId oid, int bid)
	throws InvalidObjectIdException, NotInitializedException
	{
		if(oid == null || !oid.equals(kObjectId))
		{
			throw new InvalidObjectIdException();
		}
		GetResult theResult = new GetResult();
		switch(bid)
		{
			case 1 :	// availability
				theResult.setValue(new Availability(theCachedValue != null));
				break;
			case 0 :	// value
			{
				if (theCachedValue == null)
					throw new NotInitializedException();
				String copiedValue = new String(theCachedValue);
				theResult.setValue(copiedValue);
				break;
			}				
			default :
				theResult.setError();
		}
		return theResult;
	}
	
	/**
	 * This method queries the environment firmware card for its revision level.
	 * a non-cached version is returned.
	 *
	 * @param oid the oid to query
	 * @return the value that was requested
	 * @exception InvalidObjectIdException, if oid is not supported
	 * @exception CommunicationException, if communication with the device fails
	 */
	public GetResult getNonCachedData(ObjectId oid)
	throws InvalidObjectIdException, CommunicationException
	{
		if(oid == null || !oid.equals(kObjectId))
		{
			throw new InvalidObjectIdException();
		}
		GetResult theResult = new GetResult();
		String theResponse = null;

		try
		{
			theResponse = InquiryDataObject.inquiryGetNonCached(theDeviceTranslator, kUPSLinkCommand);
		}
		catch (Exception e)
		{
			throw new CommunicationException(e);
		}
		
		theResponse = cleanResponse(theResponse);
		// A blank response means no card is present and marks communication lost with code 3; any
		// other invalid text is only logged. Both cases return an error result.
		if (!validateResponse(theResponse))
		{
			// This is tested after cleanResponse, so the no-card check applies to the cleaned
			// text.
			if (theResponse.equals(kNoCard))
			{
				theCachedValue = null; //invalid response
				theStateMonitor.dataChangeNotify(kCommLostId,new Integer(3)); // communication not established
			}
			else
					if (OEMDebug.OEM)OEMDebug.log("EnvironmentFirmwareRevision unknown response " + theResponse);
			theResult.setError();
		}
		else
		{
			theResult.setValue(theResponse);
		}
		return theResult;
	}

	 /**
	  * Updates the firmware revision level and sends a change notification via the
	  * state monitor on a change.
	  *
	  * @exception	InvalidValueException, if the response was invalid
	  */
	 public void updateData()
	 throws InvalidValueException
	 {
		try
		{
			GetResult aResult = getNonCachedData(kObjectId);
			// An error result becomes InvalidValueException, which this method does not catch, so
			// it reaches the caller.
			if (aResult.hasError()) throw new InvalidValueException();
			String newData = (String)aResult.getValue();
			// The state monitor is only notified when the revision actually differs from the
			// cached one, including the first valid reading.
			if(theCachedValue == null || !theCachedValue.equals(newData))
			{
				theCachedValue = newData;
				theStateMonitor.dataChangeNotify(kObjectId, theCachedValue);
			}
		}
		catch(CommunicationException ce)
        {
          DEBUG.Trace("EnvironmentFirmwareRevision comm err"); //no communication with EMM
          // A communication failure is reported as a device error with code 2, and the cached
          // revision is left unchanged.
          theStateMonitor.dataChangeNotify(kDetectDeviceId, new Integer(2)); // device error
        }
		catch(InvalidObjectIdException oe)
			{ DEBUG.Trace("EnvironmentFirmwareRevision invalid object id");}  // programming error.
	 }

	/**
	 * This data object is dynamic.
	 *
	 * @return true
	 */
	public boolean isDynamic()
	{
		return true;
	}

	/**
	 * Determines whether or not the response is in a valid format:
	 * must be length = 3, starting with '4', a letter in the middle and ending with 'x'
	 * @param		theResponse			the response to validate
	 * @return							if it is in the correct format
	 */
	private boolean validateResponse(String theResponse)
	{
		boolean valid = true;

		// the length should be 3
		if (theResponse == null || theResponse.length() != 3)
			valid = false;
		else if (theResponse.charAt(0) != '4' || !isAlphaString(theResponse.substring(1,2))
				|| theResponse.charAt(2) != 'x') valid = false;

		return valid;
	}
}
