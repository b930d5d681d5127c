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
import com.meldevo.m11.components.PowerSource.Interfaces.IConfiguration;
import com.meldevo.m11.components.PowerSource.Interfaces.IDataObject;
import com.meldevo.m11.components.PowerSource.Interfaces.IStateMonitor;
import com.meldevo.m11.components.PowerSource.NotInitializedException;
import com.meldevo.m11.debug.DEBUG;

import java.util.Enumeration;
import java.util.Vector;

import gnu.io.CommPortIdentifier;

/**
 * Serial port selection: the chosen port name is kept in permanent storage and must be one of the
 * serial ports found when this object was built.
 */
public class ComPort extends BaseDataObject implements IDataObject{

private IStateMonitor theStateMonitor;
private IPermanentStorage thePermanentStorage;
private ComponentID theComponentId;

private static final ObjectId kObjectId = com.meldevo.m11.ds.powersource.communication.serial.ComPort.kOid;
private static final String kConfigurationKey = "COMPort";
private static final String kDataObjectName = "COMPort";
private static final String kDefaultValue = " ";

private String theCachedValue;
private Vector theAllowedValues;

//***************************************************************************************
// Constructor - creates the data object name and adds the supported object Id.
// The constructor also caches the available com port values
//
// parameters:\
// aConfiguration - the configuration containing needed interfaces
// aStateMonitor - the interface to the component state monitor
//***************************************************************************************
public ComPort (IConfiguration aConfiguration,IStateMonitor aStateMonitor){

	theStateMonitor = aStateMonitor;

	thePermanentStorage = aConfiguration.getPermanentStorage();
	theComponentId = aConfiguration.getComponentId();

	setDataObjectName(kDataObjectName);
	addSupportedOid(kObjectId);

	theAllowedValues = new Vector();
	// The allowed list is fixed at construction; ports appearing later are rejected by setData
	// until a new instance is made.
	Enumeration thePortList = CommPortIdentifier.getPortIdentifiers();
	while (thePortList.hasMoreElements()) {
		CommPortIdentifier thePossiblePort = (CommPortIdentifier) thePortList.nextElement();
		if (thePossiblePort.getPortType() ==  CommPortIdentifier.PORT_SERIAL) {
			theAllowedValues.addElement (thePossiblePort.getName());
		}
	}
}  

//***************************************************************************************
// getData - creates a GetResult and sets the data according to the given Object ID
//
// parameters:\
// anOid - the Object ID of the data object requested by the user
//***************************************************************************************
public GetResult getData (ObjectId anOid,int aMode) throws InvalidObjectIdException,NotInitializedException {
	if((anOid != null) && anOid.equals(kObjectId)){
		GetResult theResult = new GetResult();
		switch(aMode) {
			case 0:
						// The stored value is read once, on the first mode 0 request, and then
						// served from the cache.
						if (theCachedValue == null) {
							try { 
								theResult = getNonCachedData(kObjectId);
								theCachedValue = (String)theResult.getValue();
							} catch(Exception e) { 
								DEBUG.Trace("COMPort Exception");
							}
						}
						theResult.setValue(new String(theCachedValue));
						break;
			case 1:
						// Availability reports only whether the cache is filled, not whether the
						// port exists.
						theResult.setValue(new Availability(theCachedValue != null));
						break;
			case 2:
						// A clone is handed out so callers cannot change the list used by
						// verifyValue.
						theResult.setValue(theAllowedValues.clone());
						break;
			default:	theResult.setError();
						break;
		}	
		return theResult;
	} else
		throw new InvalidObjectIdException();
}

//***************************************************************************************
// getNonCachedData - creates a GetResult, sets the data according to the given Object ID and 
//					  checks the permanent storage given by the configuration for the 
//					  requested data, using the com port configuration key. 
// 					  The returned data is the default value for com port specified in storage.
//                    If the default value is not found in storage it returns a space(" ")
//                    as the default port.
//
// parameters:\
// anOid - the Object ID of the data object requested by the user
//***************************************************************************************
public GetResult getNonCachedData(ObjectId anOid) throws InvalidObjectIdException,CommunicationException{
		if((anOid != null) && anOid.equals(kObjectId)){
			GetResult theResult = new GetResult();

			// A missing storage entry leaves the single space default, which is not a port name
			// from the allowed list.
			String theReturnedValue = kDefaultValue;
			try { 
				theReturnedValue = (String)thePermanentStorage.readData(theComponentId,kConfigurationKey);
			} catch (StorageEntryException e) { }
			theResult.setValue(theReturnedValue);

			return theResult;

		} else
			throw new InvalidObjectIdException();
}

//***************************************************************************************
// setData - sets the corresponding data given an object ID and the port value. It checks if 
// 			 the new set value is in the list of accepted values and if it is not it throws 
// 			 an invalid value exception.
//
//			On success the data object will store the updated value in persistent storage 
//			and notify its state monitor.
//
// parameters:\
// anOid - the Object ID of the data object requested by the user
// aValue - the new value that will be set for the given Object ID
//***************************************************************************************
public void setData (ObjectId anOid, Object aValue,SetResult aResult)
			throws InvalidObjectIdException,CommunicationException,InvalidValueException {
	if((anOid != null) && anOid.equals(kObjectId)) {
		// The value must be a String; any other type fails the cast with ClassCastException rather
		// than InvalidValueException.
		if (aValue != null && verifyValue((String)aValue)) {
			try {
					// Storage is written before the cache, so a failed write leaves the cached
					// value and the state monitor unchanged.
					thePermanentStorage.writeData(theComponentId,kConfigurationKey,aValue);
				} catch (StorageEntryException e) {
					DEBUG.Trace("COMPort Storage Entry Exception");
					aResult.setSuccessful(false);
					throw new CommunicationException();
				}
			// The monitor is notified only when the value actually changes; rewriting the same
			// port stores it again but raises no notification.
			if (theCachedValue == null || !aValue.equals(theCachedValue)) {
				theCachedValue = (String)aValue;
				theStateMonitor.dataChangeNotify(kObjectId,theCachedValue);
			}
			aResult.setSuccessful(true);
		} else
			throw new InvalidValueException();
	} else 
		throw new InvalidObjectIdException();
}

//***************************************************************************************
// verifyValue - checks if the value is in the list of accepted values
//
// parameters:\
// thePort - the port requested by the user
//***************************************************************************************
private boolean verifyValue(String thePort) {
	boolean theReturn = true;
	if (theAllowedValues.indexOf(thePort) == -1) {
		theReturn = false;
	}
	return theReturn;
}
}
