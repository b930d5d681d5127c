/*
 * Wraps an independent power source as a named data object whose lookups, cached or not, throw
 * InvalidObjectIdException, while change notifications return null.
 */
package com.meldevo.m11.components.USBPowerSource;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IIndependentPowerSource;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IStateDataObject;

import java.util.Vector;

/**
 * Data object for access to state data.
 * No object ids are served; every read is rejected.
 */

public class StateDataObject extends BaseDataObject
implements IStateDataObject, IReadableDataObject {

	private String 						kDataObjectName 				= "StateDataObject";
	
	private IIndependentPowerSource			thePowerSource;
	
	private String 						theCachedValue;					
	
	/**
	 * Private, so only this class can create instances; the name field is already initialised when
	 * this body runs, because field initialisers run first.
	 */
	private StateDataObject(IIndependentPowerSource independentPowerSource) {
		thePowerSource = independentPowerSource;
		setDataObjectName(kDataObjectName);
	}

	@Override
	public GetResult getData(ObjectId objPId, int snmpSetFormatNumber)
	throws InvalidObjectIdException, NotInitializedException {
		// Thrown before any argument is read, so a null objPId or any format number gives the same
		// exception.
		throw new InvalidObjectIdException();
	}

	@Override
	public GetResult getNonCachedData(ObjectId objPId)
	throws InvalidObjectIdException, CommunicationException {
		throw new InvalidObjectIdException();
	}

	@Override
	public Vector dataChangeNotify(ObjectId objPId, Object snmpChangeEvent) {
		// Returns null rather than an empty Vector, so callers must check for null before
		// iterating.
		return null;
	}

}
