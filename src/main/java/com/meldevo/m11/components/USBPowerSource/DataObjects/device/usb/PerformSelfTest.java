package com.meldevo.m11.components.USBPowerSource.DataObjects.device.usb;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.USBPowerSource.BaseDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.DataChange;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IPowerSourceDataSource;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IWritableDataObject;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.powersource.diagnostics.TestState;
import com.meldevo.m11.ds.powersource.diagnostics.runtimeCalibration.CalibrationStatus;
import com.meldevo.m11.ds.powersource.diagnostics.selfTest.SelfTestStatus;

/**
 * Provides support to perform a self test on the device.
 */
public class PerformSelfTest extends BaseDataObject implements IWritableDataObject 
{
	private static final String kDataObjectName = "PerformSelfTest";

	/**
	 * This is the only OID accepted; the status OIDs below are only read as preconditions.
	 */
	private static final ObjectId kPerformTestOid = com.meldevo.m11.ds.powersource.diagnostics.selfTest.PerformSelfTest.kOid;

	private static final ObjectId kACPresentId = com.meldevo.m11.ds.powersource.state.ACPresent.kOid;
	private static final ObjectId kBCStatusId = CalibrationStatus.kOid;
	private static final ObjectId kSTStatusId = SelfTestStatus.kOid;
	private static final ObjectId kTestStatusId = TestState.kOid;

	private IPowerSourceDataSource thePowerSource;

	/**
	 * The command value written to the test state OID to start a test.
	 */
	private static final Integer kTestCommand = new Integer( 1 );
	

	/**
	 * Constructs an instance for the specified power source.
	 */
	public PerformSelfTest( IPowerSourceDataSource powerSource ) 
	{
		// Every status read and the test command go through this power source.
		thePowerSource = powerSource;

		setDataObjectName( kDataObjectName );
		
		addSupportedOid( kPerformTestOid );

	}	// constructor


	/**
	 * Causes the device to perform a self test.
	 */
	public DataChange setData( ObjectId id, Object value, SetResult result ) throws InvalidObjectIdException, CommunicationException, InvalidValueException
	{
		// check to make sure we support this oid
		if ( !supportsOid( id ) )
		{
			DEBUG.Trace( "PerformSelfTest invalid oid exception" );
			throw new InvalidObjectIdException();
		}

		// A null result is rejected before any device access, because success is reported through
		// it.
		if ( result == null ) 
		{
			throw new InvalidValueException();
		}
		
		// give back a null result
		DataChange myDataChange = null;

		// Every failure inside, including a refused precondition, ends as an unsuccessful result
		// rather than an exception.
		try
		{
			if ( !okToExecute() )
			{
				throw new InvalidValueException();
			}

			// The test is started by writing the command to the test state OID, not to the perform
			// self test OID.
			result.setSuccessful( thePowerSource.set( kTestStatusId, kTestCommand ).wasSuccessful() );
		}
		catch ( Exception e )
		{
			result.setSuccessful( false );
		}

		// Always null; starting a test reports no data change.
		return myDataChange;
	}	

	/**
	 * Verifies that the caller is allowed to execute the request.  A perform self test is allowed to be executed
	 * if : AC is present, there is no Battery Capacity test being performed, and there is no Self Test being
	 * performed.
	 * @return Returns true if the self test request is valid.
	 */
	private boolean okToExecute()
	{
		// Starts true; a failed check or an exception while reading the status clears it.
		boolean validTestRequest = true;

		try
		{

			// AC presence is read fresh from the device, while the two test statuses below come
			// from the cache.
			Boolean acPresent = (Boolean) thePowerSource.getNonCached( kACPresentId ).getValue();

			if ( acPresent.booleanValue() )
			{
				// A battery capacity test in progress blocks the self test, and the self test
				// status is then not read.
				Boolean active = (Boolean) thePowerSource.get( kBCStatusId ).getValue();
            	
				if ( active.booleanValue() )
				{
					validTestRequest = false;
				}
				else
				{
			    		active = (Boolean) thePowerSource.get( kSTStatusId ).getValue();

					if ( active.booleanValue() )
				       {
					validTestRequest = false;
				       }
					
				}
			}
			else
			{
				validTestRequest = false;
			}
	
		}
		catch ( Exception e )
		{
			// could not verify the device status
			validTestRequest = false;
		}

		return validTestRequest;

	}

}	// PerformSelfTest
