package com.meldevo.m11.components.USBPowerSource.DataObjects.device.usb;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.components.USBPowerSource.BaseDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.DataChange;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IPowerSourceDataSource;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IUpdatableDataObject;
import com.meldevo.m11.components.USBPowerSource.NotInitializedException;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.debug.M11Debug;

/**
 * Represents if a UPS is in High Efficiency mode or not.
 */
public class HighEfficiency extends BaseDataObject implements IReadableDataObject, IUpdatableDataObject
{


	/**
	 * Starts as FALSE rather than null, so getData never reports this object as uninitialized.
	 */
	private Boolean theCachedValue = Boolean.FALSE;

	/**
	 * Stored but never used; no method here queries the power source.
	 */
	private IPowerSourceDataSource thePowerSource;

	private static final String kDataObjectName = "HighEfficiency";

	private static final ObjectId kObjectId = com.meldevo.m11.ds.powersource.state.HighEfficiency.kOid;
	
				
	/**
	 * Constructs an instance of this class for the specified power source.
	 */
	public HighEfficiency( IPowerSourceDataSource thePowerSource ) 
	{
		// setup the rest of the internals

		this.thePowerSource = thePowerSource;
		
		setDataObjectName( kDataObjectName );
		// Marked dynamic although the value never changes from its initial FALSE.
		setDynamic( true );

		addSupportedOid( kObjectId );

	}	



	/**
	 * Gets the data represented by this Data Object.
	 */
	public GetResult getData( ObjectId id, int requestedProperty ) throws InvalidObjectIdException, NotInitializedException
	{
		// check to make sure we support this oid
		if ( !supportsOid( id ) )
		{
			DEBUG.Trace( "HighEfficiency invalid oid exception" );
			throw new InvalidObjectIdException();
		}

		// Every property number, including accessibility and formatter, gets the same cached
		// Boolean.
		if ( M11Debug.Development )
		{
			M11Debug.log("com.meldevo.m11.components.USBPowerSource.DataObjects.device.usb.HighEfficiency is not implemented. Only 5G UPS's " +
			    "currently implement this fumctionality. Returning 'Boolean.FALSE'.");
		}
			
		// setup the get result
		GetResult result = new GetResult();

		result.setValue( theCachedValue );
				
		return result;

	}	// end getData



	/**
	 * Returns the cached value; the device is not queried.
	 */
	public GetResult getNonCachedData( ObjectId id ) throws  InvalidObjectIdException, CommunicationException, InvalidValueException
	{
		// check to make sure we support this Oid
		if ( !supportsOid( id ) )
		{
			DEBUG.Trace( "HighEfficiency invalid oid exception" );
			throw new InvalidObjectIdException();
		}


		// setup the get result
		GetResult result = new GetResult();

		result.setValue( theCachedValue );

		// return the results
		return result;

	}	// getNonCachedData


	/**
	 * Requests that the data managed by this data object be updated.
	 */
	public java.util.Vector updateData() throws InvalidValueException, CommunicationException
	{
		Boolean newHighEfficiencyFac = null;
		GetResult getResult = null;

		// Stays null when nothing changed, so callers must accept a null Vector as well as one
		// with entries.
		java.util.Vector dataChanges = null;

		// Do not ask UPS for high efficiency
		
		try
		{
			// This only reads back the cache, so the comparison below always finds the value
			// unchanged and the method returns null.
			getResult = this.getNonCachedData( kObjectId );
			newHighEfficiencyFac = (Boolean) getResult.getValue();
		}
		catch (InvalidObjectIdException sje)
		{
			throw new CommunicationException( sje.getMessage(),sje );
		}
		catch (java.lang.ClassCastException cce)
		{
			throw new InvalidValueException( cce.getMessage() );
		}

		// if the new state is different from the cached state, then update the cache
		if ( theCachedValue == null || !newHighEfficiencyFac.equals( theCachedValue ) )
		{
			if( M11Debug.Development )
			{
				M11Debug.log( "com.meldevo.m11.components.USBPowerSource.DataObjects.device.usb.HighEfficiency " +
						      "[Cached Value = " + theCachedValue + ", New Value = " + newHighEfficiencyFac + "]");
			}

			theCachedValue = newHighEfficiencyFac;

			// create a data change object
			dataChanges = new java.util.Vector();
			dataChanges.addElement( new DataChange( kObjectId, theCachedValue ) );
		}

		// return the results to the caller
		return dataChanges;
	}	// updateData

}	// class HighEfficiency
