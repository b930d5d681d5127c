package com.meldevo.m11.components.PowerSource.DataObjects;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.arch.storage.StorageEntryException;
import com.meldevo.m11.components.PowerSource.BaseDataObject;
import com.meldevo.m11.components.PowerSource.Formatters.DateFormatter;
import com.meldevo.m11.components.PowerSource.Interfaces.IConfiguration;
import com.meldevo.m11.components.PowerSource.Interfaces.IDataObject;
import com.meldevo.m11.components.PowerSource.Interfaces.IStateMonitor;
import com.meldevo.m11.components.PowerSource.NotInitializedException;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.powersource.diagnostics.selfTest.LastSelfTestDate;
import com.meldevo.util.OEMDebug.OEMDebug;

import java.util.Date;

/*
****************************************
******* M11 specific file - Data Object class for the Last Selftest Date.  
********This is m11 specific implementation of LastSelftestDate

Methods:
	getData
	getNonCachedData
	setData
	
*/
public class LastSelftestDate extends BaseDataObject implements IDataObject
{
	private IStateMonitor theStateMonitor;
	private IPermanentStorage thePermanentStorage;
	private ComponentID theComponentId;
	private Date theCachedValue;
	private String theCurrentValue = null;
	private static final ObjectId kObjectId = LastSelfTestDate.kOid; 
	private static final String kConfigurationKey = "LastSelftestDate";
	private static final String kDataObjectName = "LastSelftestDate";
	
	/*
	******************
	Creator
	Params: IConfiguration theConfiguration - in, supplies the permanent storage and the ComponentID
			IStateMonitor theStateMonitor - in, the UPS object's state monitor
	*/
	public LastSelftestDate(IConfiguration theConfiguration, IStateMonitor theStateMonitor)
	{       
		this.theStateMonitor = theStateMonitor;
	    this.thePermanentStorage = theConfiguration.getPermanentStorage();
	    this.theComponentId = theConfiguration.getComponentId();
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
				// With nothing cached, the first value read loads the date from permanent storage
				// and caches a copy on success.
				if (theCachedValue == null) 
				{
					try{
						ret = getNonCachedData(kObjectId);
						 if(!ret.hasError())
							 theCachedValue = (Date)(((java.util.Date)(ret.getValue())).clone());
					}
					catch(Exception e)
					{
						DEBUG.Trace("LastSelftestDate Exception");
						// If getNonCachedData threw, ret is still the fresh result made above, so
						// the error lands on it.
						ret.setError();
					}
				}
				else 
					ret.setValue(theCachedValue.clone());
				break;
					
				case 1: /* availability */					 
					// Availability reflects only the cache, so it stays false until a value read
					// or a set has filled it.
					ret.setValue(new Availability((theCachedValue != null) ));
					break;
				
				case 3: /* format */
					ret.setValue(new DateFormatter(kDataObjectName));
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
			Date tempDate = null;
			try
			{
				// A stored entry of another type fails this cast with ClassCastException, which is
				// not caught here.
				tempDate = (Date)thePermanentStorage.readData(theComponentId,kConfigurationKey);
				ret.setValue(tempDate);
			}
			catch(StorageEntryException e)
			{
				DEBUG.Trace("LastSelftestDate StorageEntry Exception" );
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
	public void setData(ObjectId id,Object value, SetResult result) throws InvalidObjectIdException,CommunicationException,
		InvalidValueException
	{
		/* The object id is supported */
		if ((id != null) && (id.equals(kObjectId)))
		{
			// The instanceof check makes the later Date casts sound; null and other types are
			// rejected before any write.
			if ((value == null) ||(!(value instanceof Date)))
			{
				throw new InvalidValueException();
			}
			else
			{
				try{
					// Storage is written before the cache, so a failed write leaves the cached
					// date unchanged.
					thePermanentStorage.writeData(theComponentId,kConfigurationKey,(Date)value);
					if (OEMDebug.OEM)
                      OEMDebug.log("set LastSelftestDate " +((Date)value).toString());
				}
				catch(StorageEntryException e)
				{
					DEBUG.Trace("LastSelftestDate Storage Entry Exception");
					// The result is marked failed before the exception is thrown, so a caller that
					// keeps the SetResult sees the failure too.
					result.setSuccessful(false);
					throw (new CommunicationException(e));
				}  
				if (theCachedValue == null || (!value.equals(theCachedValue)))
				{
					// The caller's Date is stored without a copy, so later changes the caller
					// makes to it also reach the cache.
					theCachedValue = (Date)value;
					theStateMonitor.dataChangeNotify(kObjectId,theCachedValue);
				}
				result.setSuccessful(true);	
			}
		}
		else
		{
			throw new InvalidObjectIdException();
		}
	}
}
