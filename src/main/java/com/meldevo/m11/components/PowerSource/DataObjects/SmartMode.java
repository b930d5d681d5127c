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

/**
 * Smart mode is turned on.  Response should be capital S capital M.
 * <br><br>
 * Transmit: Y<br>
 * Receive:  Expected: SM<br>
 * 
 * Notes:
 *  Y - command to put UPS in Smart Mode
 */
public class SmartMode extends BaseDataObject implements IDataObject 
{
	private IDeviceTranslator theDeviceTranslator = null;
	private IStateMonitor theStateMonitor;
	private static final ObjectId kObjectId = com.meldevo.m11.ds.powersource.device.SmartMode.kOid;
	private static final String kUPSLinkCommand = "Y";
	private static final String kExpectedResponse = "SM";
	private static final String kDataObjectName = "SmartMode";
	
	public SmartMode (IStateMonitor aStateMonitor, IDeviceTranslator aDeviceTranslator ) 
	{
		theDeviceTranslator = aDeviceTranslator;
		theStateMonitor = aStateMonitor;
		setDataObjectName(kDataObjectName);
		addSupportedOid( kObjectId );
	}

	/**
	 * The command is sent twice and only the second reply is checked. The first exchange's reply
	 * is discarded.
	 */
	public void setData(ObjectId oid, Object value, SetResult result)
			throws InvalidObjectIdException, CommunicationException, 
				   InvalidValueException 
	{
		// Check to make sure object ID is correct
		if ((oid == null) || (!oid.equals(kObjectId))) 
		{
			throw new InvalidObjectIdException();
		}
		
		String responseString = null;
	
		ControlDataObject.controlObjectSet( theDeviceTranslator, kUPSLinkCommand );
		OEMDebug.log("skip");
		responseString = ControlDataObject.controlObjectSet( theDeviceTranslator, kUPSLinkCommand );
		// The reply is cleaned before comparison, so the match is exact on "SM" after cleaning.
		responseString = cleanResponse(responseString);
		result.setSuccessful( validateResponse( responseString ) );
	}
	
	private boolean validateResponse(String response) 
	{
		boolean valid = false;
		
		if (response != null) 
		{
			// check that the response is correct
			if (response.equals(kExpectedResponse)) 
			{
				valid = true;
			} 
			else 
			{
				// unknown response.
				// Log the response string as a HEX String
				if (OEMDebug.OEM) 
				{
					String str = new String("");
					for (int i = 0; i < response.length(); i++) 
					{
						// Logged as hex so unprintable characters are visible. For example, "S!"
						// logs as "5321".
						str += Integer.toHexString (response.charAt(i));
					}
					
					OEMDebug.log("Invalid response to Smart Mode signal (HEX): " + str);
				}
			}
		}

		return valid;
	}
}
