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
import com.meldevo.util.OEMDebug.OEMDebug;

/*
****************************************
Data Object class for the UPS Firmware Revision.
Should be only used with legacy models

Methods:
	getData
	getNonCachedData
	updateData
	isDynamic
	
*/
public class LegacyFirmwareRevision extends BaseDataObject implements IDataObject, IUpdatable
{
	private IDeviceTranslator theDeviceTranslator = null;
	private IStateMonitor theStateMonitor = null;
	private static final ObjectId kObjectId = com.meldevo.m11.ds.powersource.identification.LegacyFirmwareRevision.kOid;
	private static final String kUPSLinkCommand = "V";
	private static final String kDataObjectName = "LegacyFirmwareRevision";
	private String theCachedValue = null;
	
	/*
	******************
	Creator
	Params: IStateMonitor theStateMonitor - in, the UPS object's state monitor
			IDeviceTranslator theDeviceTranslator - in, the UPS object's device translator
	
	*/
	public LegacyFirmwareRevision(IStateMonitor theStateMonitor, IDeviceTranslator theDeviceTranslator)
	{
		this.theDeviceTranslator = theDeviceTranslator;
		this.theStateMonitor = theStateMonitor;
		this.setDataObjectName(kDataObjectName);
		this.addSupportedOid(kObjectId);
	}

 	/*
	**************************
	Method:  getData 

	Parameters:
		id (ObjectId) - in, Object id
		attribute (int) - in, Attribute
	
	Returns:
		GetResult - if fail, error will be set
	
	Exceptions:
		InvalidObjectIdException
		NotInitializedException
	*/
	public GetResult getData(ObjectId id,int attribute) throws InvalidObjectIdException, NotInitializedException
	{
		/* The object id is supported */
		if ((id != null) && (id.equals(kObjectId)))
		{
			GetResult ret;
			ret = new GetResult();			
			switch (attribute)
			{
				case 0: /* value */
					if (theCachedValue == null)
					{
						throw new NotInitializedException();
					}
					else
					{
						// A new String is returned, so callers never hold the cached instance.
						ret.setValue(new String(theCachedValue));	
					}
					break;
					
				case 1: /* availability */
					ret.setValue(new Availability((theCachedValue != null)));
					break;
					
				// Format is not supported here and falls into the error result with unknown
				// attributes.
				case 3: /* format */
				default:
					ret.setError();
					break;
			}
			
			return ret;
		}
		else
		{
			throw new InvalidObjectIdException();
		}	
	}
	
 	/*
	**************************
	Method:  getNonCachedData 

	Parameters:
		id (ObjectId) - in, Object id
	
	Returns:
		GetResult - if fail, error will be set
	
	Exceptions:
		InvalidObjectIdException
		CommunicationException
	*/
	public GetResult getNonCachedData(ObjectId id) throws InvalidObjectIdException, CommunicationException
	{
		/* The object id is supported */
		if ((id != null) && (id.equals(kObjectId)))
		{
			GetResult ret = new GetResult();
			String theSpecificUPSResponse = null;
			try
			{
				theSpecificUPSResponse = InquiryDataObject.inquiryGetNonCached(theDeviceTranslator,kUPSLinkCommand);
			}
			catch(Exception e)
			{
				throw new CommunicationException(e);
			}
			theSpecificUPSResponse = cleanResponse(theSpecificUPSResponse);
			// The reply must be exactly 3 alphanumeric characters, for example "A1B"; anything
			// else, including null, is an error result.
			if (this.validateResponse(theSpecificUPSResponse) == false)
			{
				if (OEMDebug.OEM)
				{
					OEMDebug.log("LegacyFirmwareRevision unknown response >" + theSpecificUPSResponse + "<");
				}
				ret.setError();
			}
			else
			{
				ret.setValue(theSpecificUPSResponse);
			}
			
			return ret;
		}
		else
		{
			throw new InvalidObjectIdException();
		}
	}

	/*
	***************
	Method:  updateData 

	Exceptions:
		InvalidValueException
	*/
	public void updateData() throws InvalidValueException
	{
		try
		{
			/* Get the new data */
			GetResult result = this.getNonCachedData(kObjectId);
		
			if (result.hasError())
			{
				// A malformed reply is thrown to the caller; the cached revision is left as it
				// was.
				throw new InvalidValueException();
			}
			else
			{
				/* Update the cached values if they have been changed */
				String tempValue = (String)result.getValue();
				if ((this.theCachedValue == null) || (!this.theCachedValue.equals(tempValue)))
				{
					this.theCachedValue = tempValue;
					this.theStateMonitor.dataChangeNotify(this.kObjectId,theCachedValue);
				}
			}
		}
		catch (CommunicationException e)
		{
			DEBUG.Trace("LegacyFirmwareRevision comm err");
			/* Report the communication failure to the device detection */
			this.theStateMonitor.dataChangeNotify(kDetectDeviceId,new Integer(2));
		}
		catch (InvalidObjectIdException e)
		{
			DEBUG.Trace("LegacyFirmwareRevision invalid object id");
		}
	}
	
	/*
	***********************
	Method:  isDynamic 
	
	Returns:
		boolean - is dynamic (true), otherwise false
		
	*/
	public boolean isDynamic()
	{
		// Returning false marks the revision as static data rather than a value that changes
		// between polls.
		return false;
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
		if ((response == null) || (response.length() != 3) || (this.isAlphaNumericString(response) == false))
		{
			ret = false;
		}
		return ret;
	}
}
