package com.meldevo.m11.components.PowerSource.DataObjects;

import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.components.PowerSource.BaseDataObject;
import com.meldevo.m11.components.PowerSource.Interfaces.IDataObject;
import com.meldevo.m11.components.PowerSource.Interfaces.IStateDataObject;
import com.meldevo.m11.components.PowerSource.NotInitializedException;
import com.meldevo.m11.ds.events.internalEvents.powerSource.ComPortChanged;

import java.util.Vector;

/**
 * Turns changes of the COM port setting into a ComPortChanged event; its own cached value is never
 * set here.
 */
public class ComPortState extends BaseDataObject implements IDataObject,IStateDataObject {

private IDataSource thePowerSourceDataSource;

private static final ObjectId kObjectId = com.meldevo.m11.ds.powersource.communication.serial.ComPort.kOid;
private static final ObjectId kEventId = ComPortChanged.kOid;
private static final String kDataObjectName = "ComPortState";

private Integer theCachedValue = null;

//***************************************************************************************
// Constructor - creates the date object name and adds the supported object IDs
//
//***************************************************************************************
public ComPortState(IDataSource aPowerSourceDataSource) {
	thePowerSourceDataSource = aPowerSourceDataSource;
	setDataObjectName(kDataObjectName);

	addSupportedOid(kObjectId);
}  

//***************************************************************************************
// getData - creates a GetResult and sets the data according to the given Object ID
//
// parameters:\
// anOid - the Object ID of the data object requested by the user
//***************************************************************************************
public GetResult getData (ObjectId anOid,int aMode) throws InvalidObjectIdException,NotInitializedException {
	if((anOid != null) && (anOid.equals(kObjectId))) {
		GetResult theResult = new GetResult();
		switch(aMode) {
			case 0: 
						// theCachedValue is never assigned in this class, so mode 0 always throws
						// and mode 1 always reports unavailable.
						if(theCachedValue != null)
							theResult.setValue(new Integer(theCachedValue.intValue()));
						else
							throw new NotInitializedException();
						break;
			case 1:
						theResult.setValue(new Availability(theCachedValue != null));
						break;
			// Mode 3 returns an empty result with no value and no error.
			case 3:
						break;
			default:	theResult.setError();
						break;
		}
		return theResult;
	} else
		throw new InvalidObjectIdException();
}

//***************************************************************************************
// dataChangeNotify - creates a new vector for the generated events and, if the com port
// 		changed, adds a com port changed event into the events vector. 
//
// parameters:\
// anOid - the Object ID of the data object requested by the user
//***************************************************************************************
public Vector dataChangeNotify(ObjectId anOid,Object aValue) {
	Vector theRetVal = new Vector();
	// anOid must not be null. Every notification for the port OID raises an event, without
	// comparing with a previous value.
	if (anOid.equals(kObjectId)) {	
		theRetVal.addElement(makeEvent(kEventId));
	}
	return theRetVal;
}
}
