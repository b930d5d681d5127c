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
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.util.OEMDebug.OEMDebug;

/** This DataObject models the read-only trip register of the UPS, read from the UPS with the "8" inquiry command.
*/
public class TripRegister extends BaseDataObject implements IDataObject, IUpdatable {

	private IStateMonitor 					  theStateMonitor;   //to whom events are thrown
	private IDeviceTranslator				  theDeviceTranslator = null; //on whom inquiries are initiated

	private final static ObjectId	kObjectId = com.meldevo.m11.ds.powersource.device.TripRegister.kOid;
	private static final String 		kUPSLinkCommand = "8";
	private final static String 	kDataObjectName = "TripRegister";

	//cached data
	private Integer      					  theCachedValue;  //storage for update returns

	/** Constructor: creates a new TripRegister Data Object.
	  * @param stateMonitor - to dispatch events
	  * @param deviceTranslator - to submit inquiries to
	  */
	public TripRegister(IStateMonitor stateMonitor, IDeviceTranslator deviceTranslator) {

		//save references & pointers passed in
		theDeviceTranslator = deviceTranslator;
		theStateMonitor     = stateMonitor;

		//register data object name
		setDataObjectName(kDataObjectName);

		//register with superclass which OIDs are supported
		addSupportedOid(kObjectId);
	}

	/** This method returns the cached value.
	  * @param oid the object id
	  * @param type the type of get
	  * @return the get result
	  * @throws InvalidObjectIdException if the OID not supported
	  * @throws NotInitializedException if no cached value
	  */
	public GetResult getData(ObjectId oid, int type) throws InvalidObjectIdException, NotInitializedException {
		// Returns the cached value

		GetResult theResult = new GetResult();

		if (oid!=null && oid.equals(kObjectId)) {
			switch (type) {

				case 0: //value
					if (theCachedValue != null) {
						theResult.setValue(new Integer(theCachedValue.intValue()));
					}
					else {
						throw new NotInitializedException();
					}
					break;

				case 1: //availability
					theResult.setValue(new Availability(theCachedValue != null));
					break;
 
				default:
					theResult.setError();
			}
		}
		else {
			throw new InvalidObjectIdException();
		}

		return theResult;
	}

	/** Get a non-cached copy of the value.
	  * @param oid the object id
	  * @return the non-cached copy of Trip Register
	  * @throws InvalidObjectIdException if the OID not supported
	  * @throws CommunicationException if an error occurred querying the UPS
	  */
	public GetResult getNonCachedData(ObjectId oid) throws InvalidObjectIdException, CommunicationException {
		// Unlike getData, this always queries the UPS and does not update the cache.
		if (oid != null && oid.equals(kObjectId) )        //TripRegister Forced Poll
		{    
			GetResult theResult = new GetResult();
			String tripReg = null;
			
			//first, send inquiry to UPS
			try {
				tripReg = InquiryDataObject.inquiryGetNonCached (theDeviceTranslator, kUPSLinkCommand);  
			} catch (Exception exc) {
				throw new CommunicationException(exc);
			}

			//clean response string by removing cr,lf; if response looks okay,
			//return it or else override it w/ specific error
			String cleanedUp = cleanResponse(tripReg);
			if (!validateResponse(cleanedUp)) {
				if (OEMDebug.OEM) OEMDebug.log("TripRegister unknown response " + cleanedUp);
				theResult.setError();
			}
			else {
				// Convert from ascii hex to binary

				int dataNum = 0;
				int limit = cleanedUp.length();
				// Each character adds one hex digit; for a response of "3A", dataNum becomes 3 and
				// then 3*16+10 = 58.
				for (int i=0; i<limit; i++) {
					dataNum = (dataNum << 4) + Integer.parseInt(cleanedUp.substring(i, i+1), 16);    // each character is one hex digit
				}

				// Place data back in result.
				Integer data = new Integer(dataNum);
				theResult.setValue(data);
			}
			return theResult;

		} else {
			throw new InvalidObjectIdException();
		}
	}

	// Poll the UPS for trip register data.
	public void updateData() throws InvalidValueException {
		try
		{
			// Get the fresh trip register data
			GetResult theResult = getNonCachedData (kObjectId);
			if (theResult.hasError())
			{
				throw new InvalidValueException();
			}
			
			// Notify monitor of change and place it in cache
			Integer tData = (Integer) theResult.getValue();
			
			// Notifications are sent only when the register changes, so repeated polls with the
			// same value are silent.
			if (theCachedValue == null || !theCachedValue.equals(tData))
			{
				theCachedValue = tData;
				theStateMonitor.dataChangeNotify(kObjectId, theCachedValue);
			}
		} 
		
		catch (CommunicationException exc) 
		{
			//report the communication error to device detection
			DEBUG.Trace("TripRegister comm err");
			// A communication failure is forwarded to device detection with the value 2 and leaves
			// the cached register unchanged.
			theStateMonitor.dataChangeNotify( kDetectDeviceId, new Integer(2) );
		} 
		
		catch (InvalidObjectIdException exc)
		{
			DEBUG.Trace("TripRegister invalid object id");
		}
	}

	// DynamicUpdate targets
	public boolean isDynamic() {
		return true;
	}
	
	private boolean validateResponse(String toVerify) {
		boolean ret = true;
	  	// A valid response is exactly two hex characters, so the converted value ranges from 0 to
	  	// 255.
	  	if (toVerify.length() == 2 && isHexString (toVerify))  	
	   {
			
	   }
	   else 
		{
	   	ret = false;
	   }

	   return ret;
	}
	
}
