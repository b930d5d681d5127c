/*
 * Registers a configuration oid and builds a validator, yet each read and write entry point
 * rejects every request with InvalidObjectIdException carrying a fixed message. updateData never
 * contacts the device and returns null, so this object never reports a DataChange. The cached
 * string is never assigned by the methods here, so it stays null.
 */
package com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.MicroLinkPowerSource.BaseDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.DataChange;
import com.meldevo.m11.components.MicroLinkPowerSource.Exceptions.NotInitializedException;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IUpdatableDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IWritableDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.utils.DelayStringValidator;
import com.meldevo.m11.components.MicroLinkPowerSource.utils.StringValidatorConverter;

import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LowBatteryRuntime extends BaseDataObject implements IReadableDataObject, IWritableDataObject,IUpdatableDataObject 
{

	private static final Logger theLogger = LogManager.getLogger(LowBatteryRuntime.class);

	private IDeviceTranslator theDeviceTranslator;
 
	private static final String kDataObjectName = "LowBatteryRuntime";
	private static final ObjectId kObjectId = com.meldevo.m11.ds.powersource.configuration.LowBatteryRuntime.kOid;
	private static final int kSecInMinutes = 60;

	
	/**
	 * No method here assigns this field, so it stays null for the object's lifetime.
	 */
	private String theCachedValue = null;

	private StringValidatorConverter theValidatorConverter;
	private DelayStringValidator theValidator;
	
 
	public LowBatteryRuntime(IDeviceTranslator theDeviceTranslator)
	{
		super();
		this.theDeviceTranslator = theDeviceTranslator;
		
		setDataObjectName(kDataObjectName);
		setDynamic(true);
		
		// The oid is still registered, so supportsOid reports it even though every access below is
		// refused.
		this.addSupportedOid(kObjectId);

		theValidator = new DelayStringValidator(2, 23, 3);

	}
 

	
	/**
	 * Throws before looking at aOid or aAttributeId, so even the registered oid is refused and no
	 * GetResult is ever returned.
	 */
	public GetResult getData(ObjectId aOid, int aAttributeId) 
	throws InvalidObjectIdException, NotInitializedException 
	{
		
			throw new InvalidObjectIdException("LowBatteryRuntime Oid no longer supported");
	
	}

	/**
	 * Same as getData: the device translator is never queried.
	 */
	public GetResult getNonCachedData(ObjectId aOid) 
	throws InvalidObjectIdException, CommunicationException,InvalidValueException 
	{
		
		throw new InvalidObjectIdException("LowBatteryRuntime Oid no longer supported");
		
	}
	
	/**
	 * Every set is refused before aResult is touched, so the result is never marked successful and
	 * nothing is written to the device.
	 */
	public DataChange setData(ObjectId aOid, Object aValue, SetResult aResult) 
	throws InvalidObjectIdException,CommunicationException,	InvalidValueException 
	{
		
		throw new InvalidObjectIdException("LowBatteryRuntime Oid no longer supported");
		
	}
	
	
	public Vector updateData() 
	throws InvalidValueException,CommunicationException {

		String aValue = null;
		
		
		// Returning null tells the caller that nothing changed; no device query takes place.
		return null;
	}
	
}
