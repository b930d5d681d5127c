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
import com.meldevo.m11.components.PowerSource.Formatters.NumberFormatter;
import com.meldevo.m11.components.PowerSource.Interfaces.IConfiguration;
import com.meldevo.m11.components.PowerSource.Interfaces.IDataObject;
import com.meldevo.m11.components.PowerSource.Interfaces.IStateMonitor;
import com.meldevo.m11.components.PowerSource.NotInitializedException;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.util.OEMDebug.OEMDebug;

/** 
 * This object models a Data Object that supports the 
 * attributes of the configured threshold for TimeOnBattery.
 * 
 * This class does not currently have a Dynamic Update target.
 * 
 * @see TimeOnBattery
 */
public class TimeOnBatteryThreshold extends BaseDataObject implements IDataObject {
	
	//attributes
	private IStateMonitor							theStateMonitor;   //to whom events and updates are sent
	private IPermanentStorage   					thePermanentStorage;
	private ComponentID							theComponentId;
	private String								theCurrentValue = null;
	
	//constants
	private final static ObjectId              	kObjectId = com.meldevo.m11.ds.powersource.battery.TimeOnBatteryThreshold.kOid;
	private final static String 	               kConfigurationKey = "TimeOnBatteryThreshold";
	private final static String 	               kDataObjectName = "TimeOnBatteryThreshold";
	private final static int				kDefaultValue = 300;
	private final static int				kMaxValue = 3600;
	
	//cached data
	private Integer                              theCachedValue;  //storage for datasource returns
	
	
	/** Constructor
	  * 
	  *  @param configuration interface by which details for this Data Object
	  *         are configured.
	  *  @param stateMonitor interface to which events of this Data Object 
	  *         should be sent
	  */
	public TimeOnBatteryThreshold(IConfiguration configuration, IStateMonitor stateMonitor) {
		
		//save references & pointers passed in
		theStateMonitor = stateMonitor;
		thePermanentStorage = configuration.getPermanentStorage();
		theComponentId = configuration.getComponentId();
		
		//register data object name
		setDataObjectName(kDataObjectName);
		
		//register with superclass which OIDs are supported
		addSupportedOid(kObjectId);
	}
	
	/** 
	  * Returns data
	  *
	  * @param oid the object id 
	  * @param type query parameter (value|availability|formatter...)
	  * @return the data
	  * @throws InvalidObjectIdException if the request was misdirected
	  */ 		  
	public GetResult getData(ObjectId oid, int type) throws InvalidObjectIdException, NotInitializedException {
		
		if (oid==null || !oid.equals(kObjectId)) {
			throw new InvalidObjectIdException();
		}
			
		GetResult theResult = new GetResult();
	
		switch (type) {
	    
			 
			case 0: //value
				// The value is loaded from permanent storage once, falling back to the default of
				// 300 when no entry exists, and is afterwards served from the cache.
				if (theCachedValue == null) {
					try {
						theResult = getNonCachedData(kObjectId);
						theCachedValue = (Integer) theResult.getValue();
					} catch (Exception e) {
						DEBUG.Trace("TimeOnBatteryThreshold Exception");
					}
				}
				// If the storage read threw, the cache is still null here and this line throws
				// NullPointerException instead of NotInitializedException.
				theResult.setValue(new Integer(theCachedValue.intValue()));
				break;
		 			
			case 1: //availability
				// Reports unavailable until the value has been read or set at least once.
				theResult.setValue(new Availability(theCachedValue != null));
				break;
				 
			case 3: //formatter
				theResult.setValue(new NumberFormatter(kDataObjectName, 4, 0));
				break;
				
			default: 
				theResult.setError();
		}

		return theResult;
	}

	/** 
	  * Returns non-cached data
	  *
	  * @param oid the object id 
	  * @return the data
	  * @throws InvalidObjectIdException if this DO does not support the OID
	  * @throws CommunicationException
	  */ 		 
   public GetResult getNonCachedData(ObjectId oid)    throws InvalidObjectIdException, CommunicationException{

		if (oid==null || !oid.equals(kObjectId)) {
			throw new InvalidObjectIdException();
		}

		GetResult theResult = new GetResult();
		
		Integer value;
		try {
			value = (Integer) thePermanentStorage.readData(theComponentId,kConfigurationKey);
		} catch (StorageEntryException exc) {
			value = new Integer(kDefaultValue);
		}
		theResult.setValue(value);
	
		return theResult;
	}

	/**
	  * Sets Data
	  *
	  * @param oid the object id 
	  * @param data the data to set
	  * @param result an indication of the result of the call
	  * @throws InvalidObjectIdException if this DO does not support the OID
	  * @throws InvalidValueException if the value passed in was not valid
	  * @throws CommunicationException if the value could not be written to permanent storage
	  */
  	public void setData(ObjectId oid, Object data, SetResult result) throws InvalidObjectIdException, CommunicationException, InvalidValueException
   {
  		
		if (oid==null || !oid.equals(kObjectId)) {
			throw new InvalidObjectIdException();
		}
		
		// Verify that the data object to be set is in permissible range
		if (data == null || !(data instanceof Integer) || !verifyValue((Integer) data)) 
		{
			throw new InvalidValueException();
		}
	
		try {
			//Try to write data to PermanentStorage
			thePermanentStorage.writeData(theComponentId,kConfigurationKey,data);
		}
		
		// Storage write failed
		catch (StorageEntryException exc) {
			DEBUG.Trace("TimeOnBatteryThreshold Storage Entry Exception");
			result.setSuccessful(false);
			throw new CommunicationException(exc);
		}
  	
	  	// If the stored data was NOT already the same 
	   if (theCachedValue==null || !theCachedValue.equals((Integer) data)) {
			// Update the cache & notify the monitor
		   theCachedValue = (Integer) data;
			theStateMonitor.dataChangeNotify(kObjectId, theCachedValue);
	   }
		       
	   // Set result for successful execution.
	   result.setSuccessful(true);
   }
	
   /** 
	  * Verifies value
	  *
	  * @param value the value to validate
	  * @return whether the value is valid
	  */ 		 
   private boolean verifyValue(Integer value)
   {
   	boolean flag = true;
   	
		int data = value.intValue();
		if ((data < 0) || (data > kMaxValue)) 
		{
			if (OEMDebug.OEM) OEMDebug.log("TimeOnBatteryThreshold unknown response " + value);
			flag = false;
		}

		return flag;
   }
}
