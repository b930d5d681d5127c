/*
 * Reads one parameter string from the device by sending a fixed inquiry command, keeps the last
 * agreed reading in theCachedValue, and serves it through getData. updateData takes two readings
 * 50 ms apart and accepts them when they are equal; otherwise a third reading must match one of
 * the first two. A changed value is stored and pushed to the state monitor, while a communication
 * failure instead reports the value 2 under kDetectDeviceId. getData only reads the cache, so type
 * 0 throws NotInitializedException until updateData has succeeded once.
 */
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
import com.meldevo.util.OEMDebug.OEMDebug;

public class EepromParams extends BaseDataObject
implements IDataObject, IUpdatable
{
	private static final ObjectId 			kObjectId 			= com.meldevo.m11.ds.powersource.device.EepromParams.kOid;
	private static final String				kUPSLinkCommand 	= "\u001A";							// UPS Link(26)

	private IDeviceTranslator				theDeviceTranslator = null;
	private static final String 			kDataObjectName				= "EepromParams";
	private IStateMonitor					theStateMonitor;
	/**
	 * Null until the first accepted reading; while it is null, getData type 1 reports the value as
	 * unavailable.
	 */
	private String							theCachedValue;

	public EepromParams(IStateMonitor stateMonitor, IDeviceTranslator deviceTranslator)
	{
		super();
		theDeviceTranslator							= deviceTranslator;
		theStateMonitor								= stateMonitor;

		setDataObjectName(kDataObjectName);
		addSupportedOid(kObjectId);
	}
	/**
	 * Type 0 returns a new String copy of the cache, type 1 an Availability, and any other type a
	 * result flagged as error; any oid other than kObjectId, including null, throws
	 * InvalidObjectIdException.
	 */
	public GetResult getData(ObjectId oid, int getType)
	throws InvalidObjectIdException, NotInitializedException
	{
		if( oid != null && oid.equals(kObjectId) )
		{
			GetResult getResult = new GetResult();

			switch (getType)
			{
			case 0:
				if( theCachedValue != null )
				{
					getResult.setValue( new String(theCachedValue) );
				}
				else
				{
					if( OEMDebug.OEM )
					{
						OEMDebug.log( "NotInitializedException" );
					}
					throw new NotInitializedException();
				}
				break;
			case 1:
				getResult.setValue(new Availability(theCachedValue != null) );
				break;
			default:
				getResult.setError();
			}

			return( getResult );
		}
		else
		{
			throw new InvalidObjectIdException();
		}
	}

	/**
	 * Goes to the device on every call without reading or writing the cache; whatever the inquiry
	 * throws is wrapped in CommunicationException, and the reply passes through stripCrLf before
	 * validateResponse picks between value and error.
	 */
	public GetResult getNonCachedData(ObjectId oid)
	throws InvalidObjectIdException,CommunicationException
	{
		if( oid != null && oid.equals(kObjectId) )
		{
			GetResult	getResult				= new GetResult();
			String		rawUpsLinkResponse		= null;

			try
			{
				rawUpsLinkResponse = InquiryDataObject.inquiryGetNonCached( theDeviceTranslator, kUPSLinkCommand );
			}
			catch( Exception e )
			{
				throw new CommunicationException( e );
			}
			
			rawUpsLinkResponse = stripCrLf( rawUpsLinkResponse );
			
			if( !validateResponse( rawUpsLinkResponse ) )
			{
				if( OEMDebug.OEM )
				{
					OEMDebug.log( "EepromParams unknown response " + rawUpsLinkResponse );
				}

				getResult.setError();
			}
			else
			{
				getResult.setValue( rawUpsLinkResponse );
			}

			return( getResult );
		}
		else
		{
			throw new InvalidObjectIdException();
		}
	}
	
	/**
	 * Example: readings "A" then "B" disagree, so a third is taken; "B" is accepted because it
	 * matches the second, while "C" would leave new_val null and throw InvalidValueException.
	 * InvalidValueException is not caught here, so it reaches the caller with the cache unchanged.
	 */
	public void updateData() throws InvalidValueException
	{
		try
		{
			GetResult 		rspA		= null;
			GetResult 		rspB		= null;
			GetResult 		rspC		= null;
			String 			val1		= null;
			String 			val2		= null;
			String 			val3		= null;
			String 			new_val;

			new_val					= null;
			rspA					= getNonCachedData( kObjectId );

			try
			{
				Thread.sleep(50);
			}
			catch(Exception e){};

			rspB					= getNonCachedData( kObjectId );

			if( rspA.hasError() || rspB.hasError() )
			{
				if( OEMDebug.OEM )
				{
					OEMDebug.log( "InvalidValueException. failed new_val 1 or 2" );
				}
				throw new InvalidValueException();
			}

			val1					= (String) rspA.getValue();
			val2					= (String) rspB.getValue();

			if( val1.equals(val2) )
			{
				new_val				= val1;
			}
			else
			{
				if( OEMDebug.OEM )
				{
					OEMDebug.log( "retry " + val1.length() + ", " + val2.length() );
				}

				try
				{
					Thread.sleep(50);
				}
				catch(Exception e){};

				rspC				= getNonCachedData( kObjectId );

				if( rspC.hasError() )
				{
					if( OEMDebug.OEM )
					{
						OEMDebug.log( "InvalidValueException value_3" );
					}
					throw new InvalidValueException();
				}

				val3				= (String) rspC.getValue();

				if( val3.equals(val2) || val3.equals(val1) )
				{
					new_val			= val3;
				}
			}

			if( new_val == null )
			{
				if( OEMDebug.OEM )
				{
					OEMDebug.log( "InvalidValueException new_val" );
				}
				throw new InvalidValueException( kDataObjectName );
			}

			// An unchanged value is neither stored again nor notified, so the monitor only hears
			// of real changes.
			if( ( theCachedValue != null ) && theCachedValue.equals( new_val ) )
			{
				if( OEMDebug.OEM )
				{
					OEMDebug.log( "update " + new_val.length() );
				}
			}
			else
			{
				if( OEMDebug.OEM )
				{
					OEMDebug.log( "update new " + new_val.length() );
				}
				theCachedValue	= new_val;
				theStateMonitor.dataChangeNotify(kObjectId, theCachedValue);
			}
		}
		catch( CommunicationException e )
		{
			if( OEMDebug.OEM )
			{
				OEMDebug.log( "EepromParams comm err" );
			}
			// Communication errors are reported to the monitor rather than thrown, and the cache
			// keeps its last value.
			theStateMonitor.dataChangeNotify( kDetectDeviceId, new Integer( 2 ) );
		}
		catch( InvalidObjectIdException ioie )
		{
			if( OEMDebug.OEM )
			{
				OEMDebug.log( "EepromParams invalid object id :" + ioie.toString() );
			}
		}
	}

	public boolean isDynamic()
	{
		return( false );
	}

	// Accepts every response; there is no per-model validation of the UPSLink response.
	private boolean validateResponse(String value) {
		return true;
	}
}
