package com.meldevo.m11.components.PowerSource.DataObjects;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.components.PowerSource.BaseDataObject;
import com.meldevo.m11.components.PowerSource.Interfaces.IDataObject;
import com.meldevo.m11.components.PowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.PowerSource.Interfaces.IPowerSourceDataSource;
import com.meldevo.m11.components.PowerSource.Interfaces.IStateMonitor;
import com.meldevo.m11.components.PowerSource.Interfaces.IUpdatable;
import com.meldevo.m11.components.PowerSource.NotInitializedException;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.util.OEMDebug.OEMDebug;

/**
 * Placeholder data object: its value starts as FALSE and is never read from the device, so it
 * always reports FALSE.
 */
public class HighEfficiency extends BaseDataObject
									implements	IDataObject,
											IUpdatable
{
	/**	A reference to the deviceTranslator for this data object.  This reference
	 *  is used to communicate with the downstream deviceTranslator
	 *  This reference is initialized in the constructor
	 */
	private IDeviceTranslator theDeviceTranslator = null;

	/**
	 * A reference to the state monitor for this data object.  This reference
	 * is used to alert the state monitor when the data object's value
	 * has changed.  It is initialized in the constructor and used by
	 * the <code>updateData()</code> operation, i.e. <code>getData()</code> does
	 * not alter the data state.
	 */
	private IStateMonitor theStateMonitor;
	
	/**
	 * The power source data source passed to the constructor.
	 */
	private IPowerSourceDataSource thePowerSourceDataSource;	

	/**
	 * A pointer to a constant holding this data object's OID.
	 * Initialized at the declaration.
	 */
	private static final ObjectId kObjectId = com.meldevo.m11.ds.powersource.state.HighEfficiency.kOid;
	
	private static final String kDataObjectName = "HighEfficiency";
	
	/**
	 * High Efficiency boolean data
	 */
	private Boolean theCachedValue = Boolean.FALSE;

	/**
		 * The Constructor.
		 * @param aStateMonitor The corresponding IStateMonitor for this data
		 * object.  This monitor is used to notify the component database when
		 * this data object's value has changed.
		 * @param aDeviceTranslator The interface used to communicate with the device
		 */	
	public HighEfficiency(IStateMonitor aStateMonitor, IDeviceTranslator aDeviceTranslator, IPowerSourceDataSource aPowerSourceDataSource)
	{
		super();
		
		theDeviceTranslator = aDeviceTranslator;

		theStateMonitor = aStateMonitor;
		
		thePowerSourceDataSource = aPowerSourceDataSource;

		setDataObjectName(kDataObjectName);
		
		addSupportedOid(kObjectId);
	}

	/**
	 * Generic getter for the HighEfficiency data object.  The cached value
	 * is returned for every attribute.
	 * @param anObjectId The ObjectId of the data object we are requesting is
	 * "HighEfficiency"
	 * @param anAttribute The attribute being requested.
	 */
	public GetResult getData(ObjectId anObjectId, int anAttribute)
			throws InvalidObjectIdException, NotInitializedException 
	{	
		
	    if (anObjectId == null || anObjectId.equals(kObjectId) == false)
			throw new InvalidObjectIdException();
			
		// Logged on every get in development builds, as the value is fixed.
		if(M11Debug.Development)
			M11Debug.log("com.meldevo.m11.components.PowerSource.DataObjects.HighEfficiency is not implemented. Only 5G UPS's currently implement this fumctionality. Returning 'Boolean.FALSE'.");

		GetResult result = new GetResult();
		// Every attribute, including unknown ones, returns the cached Boolean; no availability,
		// formatter or error result is produced.
		result.setValue(theCachedValue);
		
		return result;
	}

	/**
	 * Returns the cached value; the value is not read from the device.
	 * @param anObjectId The ObjectId of the data object we are requesting is
	 * "HighEfficiency"
	 * @exception InvalidObjectIdException is thrown if the specified
	 * objectId is not "HighEfficiency".
	 * @exception CommunicationException 
	 */
	public GetResult getNonCachedData(ObjectId anObjectId)
			throws InvalidObjectIdException, CommunicationException
	{
		if (anObjectId == null || anObjectId.equals(kObjectId) == false)
			throw new InvalidObjectIdException();

		GetResult getResult = new GetResult();
		// No device read is done; this returns the same cached value as getData.
		getResult.setValue(theCachedValue);
		
		return getResult;
	}


	/**
	 * Implementation of the operation defined by IUpdatable interface.
	 * This operation updates the cached data of the data object with the
	 * data from the downstream framework.  State change notifications are
	 * dispatched to the state monitor as necessary.
	 * If any error occurs during updating of this data object, they are
	 * handled internally to this operation.
	 * </p>This operation is called by the ComponentMonitor.
	 */
	public void updateData() throws InvalidValueException
	{
		try
		{
			GetResult newResult = getNonCachedData(kObjectId);
			
			// newResult is not null, check to ensure there are no errors and a value
			if (newResult.hasError() == true)
			{
				throw new InvalidValueException();
			}
				
			Boolean newValue = (Boolean) newResult.getValue();
			
			// Because getNonCachedData returns the cache itself, this comparison is always equal
			// and no notification is sent.
			if (theCachedValue == null || theCachedValue.equals(newValue) == false)			
			{
				if(M11Debug.Development)
					M11Debug.log("HighEfficiency [Cached Value = " + theCachedValue + ", New Value = " + newValue + "]");
				theCachedValue = newValue;				
				theStateMonitor.dataChangeNotify(kObjectId, theCachedValue);									
			}										
		}
		catch (CommunicationException e1)
		{
			if (OEMDebug.OEM) OEMDebug.log("HighEfficiency comm err");
		}		
		catch (InvalidObjectIdException ex)
		{
			if (OEMDebug.OEM) OEMDebug.log("HighEfficiency invalid object id");
		}

	}

	/**
	 * Returns true, to specify that this data object has an updatable
	 * data image.
	 */
	public boolean isDynamic()
	{
		return true;
	}
}
