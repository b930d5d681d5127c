package com.meldevo.m11.components.PowerSource.DataObjects;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.components.PowerSource.BaseDataObject;
import com.meldevo.m11.components.PowerSource.Formatters.NumberFormatter;
import com.meldevo.m11.components.PowerSource.Interfaces.IDataObject;
import com.meldevo.m11.components.PowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.PowerSource.Interfaces.IStateMonitor;
import com.meldevo.m11.components.PowerSource.Interfaces.IUpdatable;
import com.meldevo.m11.components.PowerSource.NotInitializedException;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.environment.EnvironmentCommunicationStatus;
import com.meldevo.m11.ds.environment.humidity.HumidityProbe1;
import com.meldevo.m11.ds.environment.humidity.HumidityProbe2;
import com.meldevo.util.OEMDebug.OEMDebug;

import java.util.Vector;

/**
 *	The environment card reports environment humidity when humidity data
 *	is requested.
 *
 */
public class EnvironmentHumidity extends BaseDataObject implements IDataObject, IUpdatable
{
	private IStateMonitor theStateMonitor;
	private static final String kUPSLinkCommand = "H";
	private static final ObjectId kObjectId = com.meldevo.m11.ds.environment.humidity.EnvironmentHumidity.kOid;
	private static final ObjectId kCommLostId = EnvironmentCommunicationStatus.kOid;
	private static final String kDataObjectName = "EnvironmentHumidity";
	private static final String kNoCard = "";

	private Float theCachedProbe1Value 	= null;	// eg 21.4
	private Float theCachedProbe2Value	= null;	// eg 21.4

	// the device translator to communicate with
	private IDeviceTranslator theDeviceTranslator = null;


	/**
	 * Constructor:  Sets properties.
	 *
	 * @param theStateMonitor 		the state monitor
	 * @param theDeviceTranslator 	the device translator
	 */
	public EnvironmentHumidity(IStateMonitor theStateMonitor, IDeviceTranslator theDeviceTranslator)
	{
		this.theDeviceTranslator = theDeviceTranslator;
		this.theStateMonitor = theStateMonitor;
		setDataObjectName(kDataObjectName);
		addSupportedOid(HumidityProbe1.kOid);
		addSupportedOid(HumidityProbe2.kOid);
		addSupportedOid(kObjectId);
	}

	/**
	 * Retrieves the humidity probe humidity measurements.
	 *
	 * @param		oid			the data source tag to query
	 * @param		bid			the bid to query
	 * @return					the requested value
	 * @exception 	InvalidObjectIdException, if oid is not supported
	 * @exception	NotInitializedException, if cached data has not been initialized
	 */
	public GetResult getData(ObjectId oid, int bid)
	throws InvalidObjectIdException, NotInitializedException
	{
		// Only the probe ids can be read here; the combined id is used solely for
		// getNonCachedData.
		if(oid == null || (!oid.equals(HumidityProbe1.kOid) && !oid.equals(HumidityProbe2.kOid)))
		{
			throw new InvalidObjectIdException();
		}
		GetResult theResult = new GetResult();
		switch(bid)
		{
			case 3 :	// formatter
				// The formatter uses three integer digits and one decimal, matching replies such
				// as "023.4".
				theResult.setValue(new NumberFormatter(kDataObjectName,3,1));
				break;
			case 1 :	// availability
			{
				if (oid.equals(HumidityProbe1.kOid))
					theResult.setValue(new Availability(theCachedProbe1Value != null));
				else
					theResult.setValue(new Availability(theCachedProbe2Value != null));
			}
			break;
			case 0 :	// value
			{
				if (oid.equals(HumidityProbe1.kOid))
				{
					if (theCachedProbe1Value == null)
						throw new NotInitializedException();
					Float copiedValue = new Float(theCachedProbe1Value.floatValue());
					theResult.setValue(copiedValue);
				}
				else
				{
					if (theCachedProbe2Value == null)
						throw new NotInitializedException();
					Float copiedValue = new Float(theCachedProbe2Value.floatValue());
					theResult.setValue(copiedValue);
				}
			}
			break;
			default :
				theResult.setError();
		}
		return theResult;
	}

	/**
	 * Sends a humidity request to the environment card and parses the response
	 *
	 * @param		oid			the data source tag to query
	 * @return	theResult is a Vector containing the Strings reported for humidity
	 * 			probe 1 and 2, in that order, or an error if the reported humidity
	 * 			values are invalid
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
		String theResponse1 = null;
		String theResponse2 = null;

		try
		{
			theResponse = InquiryDataObject.inquiryGetNonCached(theDeviceTranslator, kUPSLinkCommand);
		}
		catch (Exception e)
		{
			throw new CommunicationException(e);
		}

		theResponse = cleanResponse(theResponse);
			// A blank response clears both probes and reports communication lost, but processing
			// goes on and the missing comma below turns it into an error result.
			if (theResponse.equals(kNoCard))
			{
				theCachedProbe1Value = null; //invalid response
				theCachedProbe2Value = null; //invalid response
				theStateMonitor.dataChangeNotify(kCommLostId,new Integer(3)); // communication not established
			}

		// A valid reply holds two comma-separated items, probe 1 then probe 2; either item may be
		// empty when that probe is not connected.
		if (theResponse.indexOf(',') == -1)
		{
			theResult.setError();
		}
		else
		{
			theResponse1 = getListItem(theResponse,0);
			theResponse2 = getListItem(theResponse,1);

			// An empty item skips validation, so a missing probe is not treated as an error.
			if (theResponse1.length() > 0 && !validateResponse(theResponse1))
			{
				if (OEMDebug.OEM) OEMDebug.log("EnvironmentHumidity unknown response " + theResponse);
				theResult.setError();
			}
			else if (theResponse2.length() > 0 && !validateResponse(theResponse2))
			{
				if (OEMDebug.OEM) OEMDebug.log("EnvironmentHumidity unknown response " + theResponse);
				theResult.setError();
			}
			else
			{
				Vector itemValues = new Vector();
				itemValues.addElement(theResponse1);
				itemValues.addElement(theResponse2);
				theResult.setValue(itemValues);
			}

		}
		return theResult;
	}

	 /**
	  * Updates data with current humidity readings if they validate and have changed form the
	  * cached values.  sends a change notifier.
	  *
	  * @exception	InvalidValueException, if the response was invalid
	  */
	  public void updateData()
	 	throws InvalidValueException

	 {
		Float theValue1 = null; // eg 21.4
		String theResponse1 = null; //eg "023.4"
		String theResponse2 = null; //eg "023.4"
		Float theValue2 = null; // eg 21.4

		try
		{
			GetResult aResult = getNonCachedData(kObjectId);
			if(aResult.hasError())throw new InvalidValueException();
			Vector theResponseValues = (Vector)aResult.getValue();
			theResponse1 = (String) theResponseValues.elementAt(0);
			// An empty item means that probe is absent; a cached value is cleared and null is sent
			// to the state monitor once.
			if (theResponse1.length() > 0) //this two step checks the infrequent occasion that your are not plugged in to any probes.
			{
				// The text was already validated as five characters with three integer digits, so
				// this parse does not throw; for example "023.4" gives 23.4.
				theValue1 = new Float(theResponse1);
				// Notification happens only on a change, so steady readings produce no traffic.
				if(theCachedProbe1Value == null || !theCachedProbe1Value.equals(theValue1))
				{
					theCachedProbe1Value = theValue1;
					theStateMonitor.dataChangeNotify(HumidityProbe1.kOid,theCachedProbe1Value);
				}
			}
			else
				if(theCachedProbe1Value != null)
				{
					theCachedProbe1Value = null;
					theStateMonitor.dataChangeNotify(HumidityProbe1.kOid,theCachedProbe1Value);
				}
			theResponse2 = (String) theResponseValues.elementAt(1);
			if (theResponse2.length() > 0) //this two step checks the infrequent event that your are not plugged in to any probes.
			{
				theValue2 = new Float(theResponse2);
				if(theCachedProbe2Value == null || !theCachedProbe2Value.equals(theValue2))
				{
					theCachedProbe2Value = theValue2;
					theStateMonitor.dataChangeNotify(HumidityProbe2.kOid,theCachedProbe2Value);
				}
			}
			else
				if(theCachedProbe2Value != null)
				{
					theCachedProbe2Value = null;
					theStateMonitor.dataChangeNotify(HumidityProbe2.kOid,theCachedProbe2Value);
				}
		}
		catch(CommunicationException ce) // no communication with EMM
		{
          DEBUG.Trace("EnvironmentHumidity comm err");
          // A failed inquiry reports a device error with code 2 and leaves both cached probe
          // values unchanged.
          theStateMonitor.dataChangeNotify(kDetectDeviceId, new Integer(2)); // device error
		}
		catch(InvalidObjectIdException oe)
			{ DEBUG.Trace("EnvironmentHumidity invalid object id");}  // programming error.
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
	 * Determines whether or not a single probe reading is in a valid format:
	 * five characters with three digits before the decimal point, eg "023.4"
	 *
	 * @param		theResponse			the response to validate
	 * @return							if it is in the correct format
	 */
	private boolean validateResponse(String theResponse)
	{
		boolean valid = true;

		// must be in the format found above

		if(theResponse == null
				|| theResponse.length() != 5 || !isDecimalString(theResponse,3))
		{
			valid = false;
		}
		return valid;
	}
}
