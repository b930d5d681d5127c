/*
 * Maintains a status bit mask for the power source as a data object that can be read and polled.
 * getNonCachedData checks that the device answers for the status OID with an integer. It then
 * builds the mask in getStatusData from states of the agent state machine and from Boolean flags
 * read through the power source data source. updateData caches that Integer and reports a
 * DataChange when it differs, and getData serves the cache, throwing until the first successful
 * update. The agent state machine is fetched from the component manager at construction, so the
 * manager must already provide it then.
 */
package com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device;

import com.meldevo.components.AgentHSM.IAgentHsm;
import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IUsageData;
import com.meldevo.m11.application.PCBE_M11ComponentManager;
import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.components.MicroLinkPowerSource.BaseDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.DataChange;
import com.meldevo.m11.components.MicroLinkPowerSource.Exceptions.NotInitializedException;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IPowerSourceDataSource;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IUpdatableDataObject;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.powersource.device.SmartBoostStatus;
import com.meldevo.m11.ds.powersource.device.SmartTrimStatus;
import com.meldevo.m11.ds.powersource.state.StatusRegisterData;

import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class StatusRegister extends BaseDataObject implements IReadableDataObject, IUpdatableDataObject
{
	private static final Logger       theLogger = LogManager.getLogger( StatusRegister.class );

	private IDeviceTranslator         theDeviceTranslator; 
	private IPowerSourceDataSource    thePowerSource;	
	/**
	 * Last mask built by updateData. It stays null until then.
	 */
	private Integer            		  theCachedValue = null;
	private static final String       kDataObjectName 	= "StatusRegister";
	private static final ObjectId     kObjectId       	= com.meldevo.m11.ds.powersource.state.StatusRegister.kOid;
	
	private static final ObjectId kSmartTrimId   = SmartTrimStatus.kOid;
	private static final ObjectId kSmartBoostId  = SmartBoostStatus.kOid;
	private static final ObjectId kOverloadId    = com.meldevo.m11.ds.powersource.state.Overload.kOid;
	
	/**
	 * Single-bit masks, each a distinct power of two, used to address bits in the status word.
	 */
	public static final int kMLIndexStatusChange      = 1;
	public static final int kMLIndexStateOnLine       = 2;
	public static final int kMLIndexStateOnBattery	  = 4;
	public static final int kMLIndexStateBypass		  = 8;
	public static final int kMLIndexStateOutputOff	  = 16;
	public static final int kMLIndexFault			  = 32;
	public static final int kMLIndexInputBad		  = 64;
	public static final int kMLIndexTest			  = 128;
	public static final int kMLIndexPendingOutputOn	  = 256;
	public static final int kMLIndexPendingOutputOff  = 512;
	public static final int kMLIndexCommanded		  = 1024;
	public static final int kMLIndexMaintenance		  = 2048;
	public static final int kMLIndexInquiring 		  = 4096;
	
	
	private IAgentHsm theAgenthsm = null;
	
	public StatusRegister(IDeviceTranslator theDeviceTranslator, IPowerSourceDataSource thePowerSource)
	{
		this.theDeviceTranslator = theDeviceTranslator;
		theAgenthsm = PCBE_M11ComponentManager.getInstance().getAgentHsm();
		this.thePowerSource   = thePowerSource;
		setDataObjectName(kDataObjectName);
		this.setDynamic(true);
		this.addSupportedOid(kObjectId);
	}

	public GetResult getData(ObjectId oid, int index) throws InvalidObjectIdException, NotInitializedException
	{
		GetResult 		toReturn;

		if (!supportsOid(oid))
		{
			if (M11Debug.Development)
				M11Debug.log("StatusRegister invalid oid exception");

			throw new InvalidObjectIdException();
		}

		toReturn = new GetResult();

		// Index 0 is the cached mask and index 1 says whether one exists. Any other index gives an
		// error result.
		switch (index)
		{
			case 0	:	if (null == theCachedValue)
							throw new NotInitializedException();
						toReturn.setValue(theCachedValue);
						break;
				
			case 1	:	toReturn.setValue(null == theCachedValue? kNotAvailable : kAvailable);
						break;
			default			:	toReturn.setError();
		}

		return toReturn;
	}

	public GetResult getNonCachedData(ObjectId oid) throws InvalidObjectIdException, CommunicationException, InvalidValueException
	{
		IUsageData  	whatStatusRegister;
		GetResult		toReturn;

		toReturn          = new GetResult();
		
		if (!supportsOid(oid))
		{
			if (M11Debug.Development)
				M11Debug.log("StatusRegister invalid oid exception");

			throw new InvalidObjectIdException();
		}

		try
		{
			// Exceptions from the query follow the same mapping used elsewhere. Value and OID
			// errors are wrapped again as their own types, and everything else becomes
			// CommunicationException.
			whatStatusRegister = theDeviceTranslator.queryDevice(kObjectId.toString());
		}
		catch (Exception e)
		{
			if 		(e instanceof InvalidValueException)
				throw new InvalidValueException(e);
			else if (e instanceof InvalidObjectIdException)
				throw new InvalidObjectIdException(e);
			else
				throw new CommunicationException(e);
		}

		if (null == whatStatusRegister || !whatStatusRegister.isDataPresent())
		{
			if (M11Debug.Development)
				M11Debug.log("StatusRegister not present " + whatStatusRegister);

			throw new InvalidValueException();
		}
		else
		{
			// The reply must convert to an Integer. If it does not, the read fails with
			// InvalidValueException rather than returning an empty result.
			if (null != whatStatusRegister.toInteger() )
			{
				if (M11Debug.Development)
					M11Debug.log(kDataObjectName + "newValue " + whatStatusRegister);
				
				toReturn.setValue(getStatusData(whatStatusRegister.toInteger()));
			}
			else
			{
				if (M11Debug.Development)
					M11Debug.log(kDataObjectName + " validate failed " + whatStatusRegister);
				throw new InvalidValueException();
			}
		}

		return toReturn;
	}

	public Vector updateData() throws InvalidValueException, CommunicationException
	{
		GetResult            		retrievalResult	= null;
		Integer              		newValue       	= null;
		Vector						changes     	= null;
		
		try
		{
			retrievalResult = getNonCachedData(kObjectId);
			// A value that is not an Integer is caught below as a ClassCastException and becomes
			// InvalidValueException. An invalid OID becomes CommunicationException, so the method
			// keeps its declared exceptions.
			newValue = (Integer)retrievalResult.getValue();
			if (M11Debug.Development)
				M11Debug.log("0x" + Integer.toHexString(newValue));
		}
		catch(InvalidObjectIdException sue)
		{
			throw new CommunicationException(sue.getMessage(), sue);
		}
		catch(ClassCastException sue)
		{
			throw new InvalidValueException(sue.getMessage(), sue);
		}
		
		// Example: with cache 0x4 and a new mask of 0x4 the method returns null. A new mask of
		// 0x14 replaces the cache and returns a Vector with one DataChange.
		if (null == theCachedValue || !newValue.equals(theCachedValue) )
		{
			theCachedValue = newValue;
			
			changes = new Vector();
			changes.addElement(new DataChange(kObjectId, theCachedValue));
			theLogger.warn(theCachedValue.toString() + " 0x" + Integer.toHexString(newValue));
		}

		return changes;
	}
	
	
	// builds the status mask from the agent state machine; the device value itself is not evaluated
	private Integer getStatusData(int deviceValue) throws InvalidObjectIdException, CommunicationException, InvalidValueException
	{
		int           valueToReturn = 0;
		boolean       isValueSet;
		boolean       isOnLine;
		// The mask starts at zero. Each updateBitValue call is given one flag together with the
		// state that drives it, and getRegisterData returns the accumulated value.
		StatusRegisterData statusRegister = new StatusRegisterData(valueToReturn);
		
		if (M11Debug.Development)
			M11Debug.log("Creating mask for status");

		if (  0 == (valueToReturn & kMLIndexFault)				)
		{
			statusRegister.updateBitValue(kMLIndexStatusChange, 
										  theAgenthsm.isIn("UPS_CALIBRATING_STATE"));


			isValueSet = theAgenthsm.isIn("UPS_ON_BATTERY_STATE");
			statusRegister.updateBitValue(8,  isValueSet);

			isOnLine = theAgenthsm.isIn("UPS_ONLINE_STATE");
			statusRegister.updateBitValue(kMLIndexStateOutputOff,  isOnLine);

			isValueSet = isStateSet(kOverloadId);
			statusRegister.updateBitValue(kMLIndexFault, isValueSet);


			// Low battery and battery discharged share one bit.
			isValueSet = theAgenthsm.isIn("UPS_LOW_BATTERY_STATE") || theAgenthsm.isIn("UPS_BATTERY_DISCHARGED_STATE");
			statusRegister.updateBitValue(kMLIndexInputBad, isValueSet);

			statusRegister.updateBitValue(kMLIndexPendingOutputOn, theAgenthsm.isIn("UPS_SELFTEST_STATE"));
			// This flag is always passed false.
			statusRegister.updateBitValue(kMLIndexPendingOutputOff, false);
			// The trim and boost flags are read and updated only while the agent is in the online
			// state. Otherwise they are not updated at all.
			if (isOnLine)
			{
				  isValueSet = isStateSet(kSmartTrimId);
				  statusRegister.updateBitValue(kMLIndexStateOnLine,  isValueSet);

				  isValueSet = isStateSet(kSmartBoostId);
				  statusRegister.updateBitValue(kMLIndexStateOnBattery,  isValueSet);
			}

		}
			
		if (M11Debug.Development)
			M11Debug.log("mask at end: " + statusRegister.getRegisterData());

		return statusRegister.getRegisterData();
	}
	
	
	/**
	 * Reads a flag through the power source data source. Only a Boolean true counts as set, and
	 * any other value, including null, gives false. Exceptions from the data source propagate
	 * unchanged.
	 */
	private boolean isStateSet(ObjectId oid) throws InvalidObjectIdException, CommunicationException, InvalidValueException
	{
		GetResult   retrievalResult = null;
		Object      whatIsSmartTrim;
		boolean     isThisStateSet  = false;
		
		retrievalResult = thePowerSource.get(oid);
		whatIsSmartTrim = retrievalResult.getValue();
		
		if (whatIsSmartTrim instanceof Boolean)
			isThisStateSet = ((Boolean)whatIsSmartTrim).booleanValue();

		return isThisStateSet;
	}
}
