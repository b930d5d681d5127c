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
import com.meldevo.m11.components.PowerSource.Interfaces.IPowerSourceDataSource;
import com.meldevo.m11.components.PowerSource.Interfaces.IStateMonitor;
import com.meldevo.m11.components.PowerSource.Interfaces.IUpdatable;
import com.meldevo.m11.components.PowerSource.NotInitializedException;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.util.OEMDebug.OEMDebug;

/*
****************************************
Data Object class for the Load Current.

Methods:
	getData
	getNonCachedData
	updateData
	isDynamic
	
*/
public class LoadCurrent extends BaseDataObject implements IDataObject, IUpdatable
{
	private IDeviceTranslator theDeviceTranslator = null;
	private IStateMonitor theStateMonitor;
	private IPowerSourceDataSource thePowerSourceDataSource;
	private static final ObjectId kObjectId = com.meldevo.m11.ds.powersource.battery.LoadCurrent.kOid;
	private static final String kUPSLinkCommand = "/";
	private static final String kDataObjectName = "LoadCurrent";
	private Float theCachedValue = null;
	
	/*
	******************
	Creator
	Params: IStateMonitor theStateMonitor - in, the UPS object's state monitor
			IDeviceTranslator theDeviceTranslator - in, the UPS object's device translator
			IPowerSourceDataSource thePowerSourceDataSource - in, the power source data source
	
	*/
	public LoadCurrent(IStateMonitor theStateMonitor, IDeviceTranslator theDeviceTranslator, IPowerSourceDataSource thePowerSourceDataSource)
	{
		this.theDeviceTranslator = theDeviceTranslator;
		this.theStateMonitor = theStateMonitor;
		this.thePowerSourceDataSource = thePowerSourceDataSource;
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
						// A new Float is returned so the caller never receives the cached object.
						ret.setValue(new Float(theCachedValue.floatValue()));	
					break;
					
				case 1: /* availability */
					ret.setValue(new Availability((theCachedValue != null)));
					break;
					
				case 3: /* format */
					// The formatter is built with 3 and 1 as its numeric arguments.
					ret.setValue(new NumberFormatter(kDataObjectName,3,1));
					break;
								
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
				theSpecificUPSResponse = InquiryDataObject.inquiryGetNonCached(this.theDeviceTranslator,this.kUPSLinkCommand);
			}
			catch(Exception e)
			{
				throw new CommunicationException(e);
			}
			theSpecificUPSResponse = this.cleanResponse(theSpecificUPSResponse);
			// Validation runs first so malformed text never reaches the Float parse; the parse
			// still has its own catch as a second guard.
			if (this.validateResponse(theSpecificUPSResponse) == false)
			{
				if (OEMDebug.OEM)
				{
					OEMDebug.log("LoadCurrent unknown response " + theSpecificUPSResponse);
				}
				ret.setError();
			}
			else
			{
				try
				{
					// For example, the reply "012.5" becomes the value 12.5.
					ret.setValue(new Float(theSpecificUPSResponse));
				}
				catch(Exception e)
				{
					if (OEMDebug.OEM)
					{
						OEMDebug.log("LoadCurrent unknown response " + theSpecificUPSResponse);
					}
					ret.setError();
				}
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
			/* Get the new polled data */
			GetResult result = this.getNonCachedData(kObjectId);
		
			if (result.hasError())
			{
				throw new InvalidValueException();
			}
			else
			{
				/* Update the cached values if they have been changed */
				Float tempValue = (Float)result.getValue();
				// Float.equals compares bit patterns, so only a reading that actually changes
				// triggers a notification.
				if ((this.theCachedValue == null) || (!this.theCachedValue.equals(tempValue)))
				{
					this.theCachedValue = tempValue;
					this.theStateMonitor.dataChangeNotify(this.kObjectId,theCachedValue);
				}
			}
		}
		catch (CommunicationException e)
		{
			DEBUG.Trace("LoadCurrent comm err");
			/* Report the communication failure to the device detection */
			this.theStateMonitor.dataChangeNotify(kDetectDeviceId,new Integer(2));
		}
		catch (InvalidObjectIdException e)
		{
			DEBUG.Trace("LoadCurrent invalid object id");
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
		return true;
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
		// A valid reply is exactly 5 characters and must pass isDecimalString with 2 as its second
		// argument, for example "012.5".
		if ((response == null) || (response.length() != 5) || (this.isDecimalString(response,2) == false))
		{
			ret = false;
		}
		return ret;
	}
}
