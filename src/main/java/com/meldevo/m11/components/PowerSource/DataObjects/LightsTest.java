package com.meldevo.m11.components.PowerSource.DataObjects;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.PowerSource.BaseDataObject;
import com.meldevo.m11.components.PowerSource.Interfaces.IDataObject;
import com.meldevo.m11.components.PowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.PowerSource.Interfaces.IStateMonitor;
import com.meldevo.util.OEMDebug.OEMDebug;

/*
****************************************
Data Object class for the Lights Test.

Methods:
	setData
	
*/
public class LightsTest extends BaseDataObject implements IDataObject
{
	private IDeviceTranslator theDeviceTranslator = null;
	private IStateMonitor theStateMonitor = null;
	private static final String kUPSLinkCommand = "A";
	private static final String kDataObjectName = "LightsTest";
	private static final String kExpectedResponse = "OK";
	private static final ObjectId kObjectId = com.meldevo.m11.ds.powersource.control.LightsTest.kOid;
	
	/*
	******************
	Creator
	Params: IStateMonitor theStateMonitor - in, the UPS object's state monitor
			IDeviceTranslator theDeviceTranslator - in, the UPS object's device translator
	
	*/
	public LightsTest(IStateMonitor theStateMonitor, IDeviceTranslator theDeviceTranslator)
	{
		this.theDeviceTranslator = theDeviceTranslator;
		this.theStateMonitor = theStateMonitor;
		this.setDataObjectName(kDataObjectName);
		this.addSupportedOid(kObjectId);
	}
	
	/*
	****************************
	Method:  setData 

	Parameters:
		id (ObjectId) - in, Object id
		value (Object) - in, Object value to set to
		result (SetResult) - out, SetResult object
	
	Exceptions:
		InvalidObjectIdException
		CommunicationException
		InvalidValueException
	*/
	public void setData(ObjectId id,Object value, SetResult result) throws InvalidObjectIdException,
		CommunicationException,InvalidValueException
	{
		/* The object id is supported */
		if ((id != null) && (id.equals(kObjectId)))
		{
			String theSpecificUPSResponse = null;

			// Communication failures are not caught here, so they reach the caller from
			// controlObjectSet.
			theSpecificUPSResponse = ControlDataObject.controlObjectSet(this.theDeviceTranslator,this.kUPSLinkCommand);
			theSpecificUPSResponse = cleanResponse(theSpecificUPSResponse);
			// The outcome is reported only through the result; a null result fails here with
			// NullPointerException.
			result.setSuccessful(this.validateResponse(theSpecificUPSResponse));
		}
		else
		{
			throw new InvalidObjectIdException();
		}
	}
		
	/*
	**************************
	Method:  validateResponse 

	Parameters:
		response (String) - in, Raw response form UPS
	
	Returns:
		boolean - If valid (true), otherwise false
	*/
	private boolean validateResponse(String response)
	{
		boolean ret = true;
		// Only an exact "OK" after cleaning is success; a null or any other reply is logged when
		// OEM logging is on and counts as failure.
		if ((response == null) || (response.equals(kExpectedResponse) == false))
		{
			if (OEMDebug.OEM)
			{
				OEMDebug.log("LightsTest unknown response " + response);
			}
			ret = false;
		}
		return ret;
	}
}
