package com.meldevo.m11.components.PowerSource.DataObjects;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.PowerSource.BaseDataObject;
import com.meldevo.m11.components.PowerSource.DateConverter;
import com.meldevo.m11.components.PowerSource.Formatters.DateFormatter;
import com.meldevo.m11.components.PowerSource.Interfaces.IDataObject;
import com.meldevo.m11.components.PowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.PowerSource.Interfaces.IStateMonitor;
import com.meldevo.m11.components.PowerSource.Interfaces.IUpdatable;
import com.meldevo.m11.components.PowerSource.NotInitializedException;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.util.OEMDebug.OEMDebug;

import java.util.Date;

/*
****************************************
Data Object class for the last battery replacement date.

Methods:
	getData
	getNonCachedData
	setData
	updateData
	isDynamic
	
*/
public class LastBatteryReplacementDate extends BaseDataObject implements IDataObject, IUpdatable
{
	private IDeviceTranslator theDeviceTranslator = null;
	private IStateMonitor theStateMonitor = null;
	private static final ObjectId kObjectId = com.meldevo.m11.ds.powersource.battery.LastBatteryReplacementDate.kOid;
	private static final String kUPSLinkCommand = "x";
	private static final String kDataObjectName = "LastBatteryReplacementDate";
	private DateConverter dateConverter = new DateConverter();
	private Date theCachedValue = null;
	
	/*
	******************
	Creator
	Params: IStateMonitor theStateMonitor - in, the UPS object's state monitor
			IDeviceTranslator theDeviceTranslator - in, the UPS object's device translator
	
	*/
	public LastBatteryReplacementDate(IStateMonitor theStateMonitor, IDeviceTranslator theDeviceTranslator)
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
					// The value is only filled by a successful poll or set, so reading it before
					// then throws instead of returning an empty result.
					if (this.theCachedValue == null)		
						throw new NotInitializedException();
					// The clone keeps callers from changing the cached Date in place, because Date
					// is mutable.
					ret.setValue((Date)(this.theCachedValue.clone()));
					break;
					
				case 1: /* availability */
					// Availability is true once any date has been cached; nothing here ever clears
					// it back to null.
					ret.setValue(new Availability((this.theCachedValue != null)));
					break;
				
				case 3: /* format */
					ret.setValue(new DateFormatter(kDataObjectName));
					break;
					
				// Attribute 2 and any other number fall through to an error result rather than an
				// exception.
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
				theSpecificUPSResponse = EepromEditDataObject.editGetNonCached(theDeviceTranslator,kUPSLinkCommand);
			}
			catch(Exception e)
			{
				throw new CommunicationException(e);
			}
			// The raw reply is cleaned before conversion, so the converter never sees the
			// unformatted device text.
			theSpecificUPSResponse = cleanResponse(theSpecificUPSResponse);
			try
			{
				ret.setValue(dateConverter.convertStringToDate(theSpecificUPSResponse));
			}
			catch(Exception e)
			{
				if (OEMDebug.OEM)
				{
					OEMDebug.log("LastBatteryReplacementDate unknown response " + theSpecificUPSResponse);
				}
				ret.setError();
			}
			
			return ret;
		}
		else
		{
			throw new InvalidObjectIdException();
		}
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
			if ((value == null) || (result == null))
			{
				throw new InvalidValueException();
			}
			else
			{
				// A value that is not a Date fails this cast with ClassCastException, which is not
				// one of the declared exceptions.
				Date tempDate = (Date)value;
				// An equal date skips the device write entirely and still reports success.
				if ((theCachedValue != null) && (theCachedValue.equals(tempDate)))
				{
					result.setSuccessful(true);
				}
				else
				{
					String tempDateString = dateConverter.convertDateToString(tempDate);
					//An empty string means the date could not be converted.
					if(tempDateString.equals(""))
					{
						throw new InvalidValueException();
					}

					try
					{
						theSpecificUPSResponse = EepromEditDataObject.eepromEditSet(theDeviceTranslator,tempDateString,kUPSLinkCommand);
						theSpecificUPSResponse = cleanResponse(theSpecificUPSResponse);
					}
					catch(Exception e)
					{
						throw new CommunicationException(e);
					}
					// Only an exact "OK" reply after cleaning counts as success; the cache and
					// notification change only then.
					if ((theSpecificUPSResponse != null) && (theSpecificUPSResponse.equals("OK")))
					{
						this.theCachedValue = tempDate;
						this.theStateMonitor.dataChangeNotify(kObjectId,theCachedValue);
						result.setSuccessful(true);
					}
					else
					{
						result.setSuccessful(false);
					}
				}
			}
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
		
			// A parse failure is thrown out of updateData, while communication failures are
			// handled inside it.
			if (result.hasError())
			{
				throw new InvalidValueException();
			}
			else
			{
				/* Update the cached values if they have been changed */
				Date tempValue = (Date)result.getValue();
				// Listeners are notified only when the polled date differs from the cache, so
				// repeated polls of the same date stay silent.
				if ((this.theCachedValue == null) || (!this.theCachedValue.equals(tempValue)))
				{
					this.theCachedValue = tempValue;
					this.theStateMonitor.dataChangeNotify(this.kObjectId,theCachedValue);
				}
			}
		}
		catch (CommunicationException e)
		{
			DEBUG.Trace("LastBatteryReplacementDate comm err");
			/* Report the communication failure to the device detection */
			this.theStateMonitor.dataChangeNotify(kDetectDeviceId,new Integer(2));
		}
		catch (InvalidObjectIdException e)
		{
			DEBUG.Trace("LastBatteryReplacementDate invalid object id");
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
}
