/*
 * Polls the device's status register with the "Q" inquiry, turns the two-digit hex reply into a
 * bit field, and keeps the last accepted value for reads. updateData drives each poll:
 * getNonCachedData fetches the reply, validateResponse rejects impossible bit combinations and may
 * add the self-test bit, and a changed value is cached and passed to the state monitor. The cached
 * value also serves as the previous reading, which areInDiagnostic consults while a new reply is
 * judged. beenOnBattery carries across polls so that a first on-battery reading is held back.
 */
package com.meldevo.m11.components.PowerSource.DataObjects;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.components.PowerSource.BaseDataObject;
import com.meldevo.m11.components.PowerSource.Interfaces.IDataObject;
import com.meldevo.m11.components.PowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.PowerSource.Interfaces.IPowerSourceDataSource;
import com.meldevo.m11.components.PowerSource.Interfaces.IStateMonitor;
import com.meldevo.m11.components.PowerSource.Interfaces.IUpdatable;
import com.meldevo.m11.components.PowerSource.NotInitializedException;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.powersource.diagnostics.runtimeCalibration.CancelCalibration;
import com.meldevo.m11.ds.powersource.state.LineQuality;

public class StatusRegister extends BaseDataObject implements IDataObject, IUpdatable{
	
	private IDeviceTranslator   		theDeviceTranslator 			= null;
	private IStateMonitor				theStateMonitor;
	private IPowerSourceDataSource		thePowerSourceDataSource;
	private static final ObjectId		kObjectId						= com.meldevo.m11.ds.powersource.state.StatusRegister.kOid; 
	private static final String   		kUPSLinkCommand 				= "Q"; 			   				  		
	private static final String 		kDataObjectName					= "StatusRegister";
	
	/**
	 * Bit 8 lies above what two hex digits can hold (0xFF is 255), so a device reply never carries
	 * it; only checkIfInSelfTest sets it.
	 */
	private static final int kSelftestMask 			= 1<<8; //256
	
	private static final int kReplaceMask  			= 1<<7; //128
	private static final int kLowBatteryMask 		= 1<<6; //64
	private static final int kOverloadMask 			= 1<<5; //32
	private static final int kOnBatteryMask 		= 1<<4; //16 
	private static final int kOnlineMask 			= 1<<3; //8
	private static final int kBoostMask 			= 1<<2; //4
	private static final int kTrimMask 				= 1<<1; //2
	private static final int kCalibrationMask 		= 1<<0; //1
		
	/**
	 * Last value accepted by updateData; it stays null until the first successful poll, and while
	 * null getData attribute 0 throws NotInitializedException and attribute 1 reports unavailable.
	 */
	private Integer						theCachedValue;
	/**
	 * True once an on-battery reading outside self test and calibration has been held back, so the
	 * next such reading in a row is reported as it stands.
	 */
	private boolean                     beenOnBattery = false;
	
	public StatusRegister(IStateMonitor theStateMonitor, IDeviceTranslator theDeviceTranslator, IPowerSourceDataSource thePowerSourceDataSource ) {
		this.theDeviceTranslator    	= theDeviceTranslator;
		this.theStateMonitor        	= theStateMonitor;
		this.thePowerSourceDataSource	= thePowerSourceDataSource;
		this.setDataObjectName(kDataObjectName);
		this.addSupportedOid(kObjectId);	
	}
	
	/**
	 * Attribute 0 returns a copy of the cached bit field and attribute 1 whether one exists yet;
	 * any other attribute yields an error result rather than an exception.
	 */
	public GetResult getData(ObjectId oid, int attributeId) throws InvalidObjectIdException, NotInitializedException {
		if( oid == null || !oid.equals(kObjectId) ) {
			throw new InvalidObjectIdException();
		}
		GetResult getResult = new GetResult();
		
		switch (attributeId) {
			case 0:
				if( theCachedValue != null ) {
					getResult.setValue( new Integer(theCachedValue.intValue()) );
				} else {
					throw new NotInitializedException();
				}
				break;
			
			case 1:
				getResult.setValue(new Availability(theCachedValue != null));
				break;
			
			default:
				getResult.setError();
				break;
		}
		
		return getResult;
	}

	public GetResult getNonCachedData(ObjectId oid) throws InvalidObjectIdException, CommunicationException {
		if( oid == null || !oid.equals(kObjectId) ) {
			throw new InvalidObjectIdException();
		}
		GetResult nonCachedResult = new GetResult();
		
        // Any failure of the inquiry, whatever its type, surfaces as CommunicationException, which
        // updateData turns into a detect-device notification.
        Object rawData = null;
        try {
            rawData = InquiryDataObject.inquiryGetNonCached(theDeviceTranslator, kUPSLinkCommand);
        } catch( Exception ex ) {
            throw new CommunicationException();
        }
        String cleanData = cleanResponse( (String)rawData );
        int dataValue = validateResponse( cleanData );
        // An unreadable reply leaves beenOnBattery untouched, so an on-battery reading that is
        // already held back still counts as seen.
        if( -1 == dataValue )
        {
        	DEBUG.Trace("StatusRegister unknown response" + cleanData);
            nonCachedResult.setError();
        }
        else if( 0 != (dataValue & kOnBatteryMask) && 0 == (dataValue & (kSelftestMask | kCalibrationMask))  )
        {
        	// On battery with neither self test nor calibration flagged, the first such poll
        	// returns the previous cached value (or an error when there is none), and only a
        	// second consecutive one is returned. Example: cached 0x08, then two polls of 0x10
        	// give 8 and then 16.
        	if( !beenOnBattery )
        	{
        	    beenOnBattery = true;
        	    if( null != theCachedValue )
        	    {
                    nonCachedResult.setValue( theCachedValue );
        	    }
        	    else
        	    {
                    nonCachedResult.setError();
        	    }
        	}
        	else
        	{
                nonCachedResult.setValue( new Integer(dataValue) );
        	}
        }
        else
        {
        	// Any other state ends the hold-back, so a later on-battery reading again needs two
        	// polls in a row.
        	beenOnBattery = false;
            nonCachedResult.setValue( new Integer(dataValue) );
        }

		return nonCachedResult;
	}
	
	public void updateData() throws InvalidValueException {
		try {
			GetResult newData = getNonCachedData(kObjectId);
			// The InvalidValueException thrown here is not handled by either catch below, so it
			// reaches the caller.
			if( newData.hasError() ) {
				throw new InvalidValueException();
			}
			Integer newValue = (Integer)newData.getValue();
			// The monitor is notified only when the value differs from the cache, so repeated
			// identical polls raise nothing.
			if( (theCachedValue == null) || !theCachedValue.equals(newValue) ) {
				theCachedValue = newValue;
				theStateMonitor.dataChangeNotify( kObjectId, theCachedValue );
			}
		} catch( CommunicationException comEx ) {
			DEBUG.Trace("StatusRegister comm err");
			theStateMonitor.dataChangeNotify( kDetectDeviceId, new Integer(2) );
		} catch( InvalidObjectIdException invalidOidEx ) {
			DEBUG.Trace("StatusRegister invalid object id");
		}	
	}
	
	public boolean isDynamic()
	{
		return true;
	}
	
	/**
	 * Returns -1 for a reply that is not exactly two hex digits or whose bits conflict, and 0 when
	 * neither online nor on battery is set, discarding all other bits. Otherwise it returns the
	 * bit field, possibly with the self-test bit added. Example: "50" parses to 80, on battery
	 * plus low battery, which passes isLogicalState; "18" parses to 24, online and on battery
	 * together, and gives -1.
	 */
	private int validateResponse(String response )
	{
		int retVal;
		if (null != response && response.length() == 2 && isHexString(response))
		{
			int bitField = Integer.parseInt(response,16);
			if ((bitField & (kOnBatteryMask | kOnlineMask)) == 0 )
			{
				retVal = 0;
			}
			else
			{
				// Conflicting bits are rejected first. areInDiagnostic then judges the previous
				// cached reading, not this one, so a diagnostic already under way decides the
				// branch.
				if (!isLogicalState(bitField))
				{
					retVal = -1;
				}
				else if (areInDiagnostic())
				{
					if (isLineQualityBad())
					{
	                    /*
	                     * if line quality is bad during diagnostic it catches a power fail 
	                     * and shouldn't be trusted, so cancel out calibration
	                     */
						retVal = bitField;
						handlePowerFailDuringDiagnostic();
					}
					else
					{
						retVal = checkIfInSelfTest(bitField);
					}
				}
				else  //not in diagnostic or self test
				{
					retVal = checkIfInSelfTest(bitField);
				}
			}
		}
		else
		{
			retVal = -1;
		}
		return retVal;
	}

	/**
	 * A failed or missing line-quality read counts as good, so errors never make this true.
	 */
	private boolean isLineQualityBad() {
		boolean retVal = false;
		LineQuality lineQuality = null;
		try
		{
			ObjectId lineQualityOid = com.meldevo.m11.ds.powersource.state.LineQuality.kOid;
			lineQuality = (LineQuality)((IDataSource)(thePowerSourceDataSource)).get(lineQualityOid).getValue();
		}catch( Exception ex )
		{}
		
		if( ( null != lineQuality ) && (!lineQuality.isGood()) )
		{
			retVal = true;
		}
		return retVal;
	}

	private void handlePowerFailDuringDiagnostic() 
	{
	    /*
	     * a power fail during diagnostic can't be trusted, so cancel out calibration
	     */
		try
		{
			ObjectId cancelDiagnosticOid = CancelCalibration.kOid;
			((IDataSource)(thePowerSourceDataSource)).set( cancelDiagnosticOid, new Integer(0) );
		}catch( Exception ex )
		{}
	}

	/**
	 * True when the cached value has the calibration or self-test bit; false before the first
	 * cached reading.
	 */
	private boolean areInDiagnostic() 
	{
		boolean retVal = false;
		
		if ( null != theCachedValue )
		{
			int bitField = theCachedValue.intValue();
			if((bitField & kCalibrationMask) != 0) 
			{
				retVal = true;
			}
			else if((bitField & kSelftestMask) != 0)
			{
				retVal = true;
			}
		}
		return retVal;
	}

	/**
	 * For an on-battery reading outside calibration with acceptable line quality, reads the input
	 * line fail cause without cache. A value of "S" adds the self-test bit, so 0x10 becomes 272,
	 * and that bit lets the reading pass the hold-back in getNonCachedData. Any failure leaves the
	 * bit field as given.
	 */
	private int checkIfInSelfTest(int bitField) {
		int retVal = bitField;
		if( ( (bitField & kOnBatteryMask) != 0) && ( (bitField & kCalibrationMask) == 0) && (!isLineQualityBad() ) )
		{
			try 
			{
				ObjectId inputLineFailCauseOid = com.meldevo.m11.ds.powersource.input.InputLineFailCause.kOid;
				GetResult inLineFailCauseResult = thePowerSourceDataSource.getNonCached(inputLineFailCauseOid);
				if ( null != inLineFailCauseResult && !inLineFailCauseResult.hasError())
				{
					String inLineFailCause = (String)inLineFailCauseResult.getValue();
					if( (null != inLineFailCause) && (inLineFailCause.equals("S")))
					{
						retVal =  bitField | kSelftestMask;
					}
				}
			}catch( Exception ex )
			{}
		}
		return retVal;
	}
	
	/**
	 * Rejects combinations that cannot occur together: online with on battery, boost with trim,
	 * and calibration without on battery or with low battery. It also rejects trim, boost,
	 * overload or replace without online.
	 */
	private boolean isLogicalState(int bitField)
	{
		boolean isLogical = true;
		
		if(((bitField & kOnlineMask) != 0) && ((bitField & kOnBatteryMask) != 0)) 
		{
			isLogical = false;
		} 
		else if(((bitField & kOnBatteryMask) == 0) && ((bitField & kCalibrationMask) != 0)) 
		{
			isLogical = false;
		} 
		else if(((bitField & kBoostMask) != 0) && ((bitField & kTrimMask) != 0)) 
		{
			isLogical = false;
		} 
		else if(((bitField & kOnlineMask) == 0) && ((bitField & kTrimMask) != 0)) 
		{
			isLogical = false;
		} 
		else if(((bitField & kOnlineMask) == 0) && ((bitField & kBoostMask) != 0)) 
		{
			isLogical = false;
		} 
		else if(((bitField & kOnlineMask) == 0) && ((bitField & kOverloadMask) != 0)) 
		{
			isLogical = false;
		} 
		else if(((bitField & kOnlineMask) == 0) && ((bitField & kReplaceMask) != 0)) 
		{
			isLogical = false;
		} 
		else if(((bitField & kLowBatteryMask) != 0) && ((bitField & kCalibrationMask) != 0)) 
		{
			isLogical = false;
		} 
		return isLogical;
	}
}
