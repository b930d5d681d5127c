/*
 * Checks the device's reply to the inquiry command and publishes a status code: 1 when the cleaned
 * reply starts with kExpectedReturnString, 2 otherwise. updateData drives the flow. It queries
 * through getNonCachedData, caches the code and notifies the state monitor when the code changes.
 * On a communication failure it instead notifies kDetectDeviceId with 2. getData never queries the
 * device, so element 0 throws NotInitializedException until updateData has succeeded once.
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
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.util.OEMDebug.OEMDebug;

public class Copyright
extends BaseDataObject
implements IDataObject, IUpdatable {


	private IDeviceTranslator theDeviceTranslator = null;
	private IStateMonitor theStateMonitor;

	// ----
	// Datafields
	// ----
	private static final ObjectId kObjectId = com.meldevo.m11.ds.powersource.device.Copyright.kOid;
	/**
	 * Sent through InquiryDataObject.inquiryGetNonCached on every getNonCachedData call.
	 */
	private static final String kUPSLinkCommand = "y";
	private static final String kExpectedReturnString = "(C) APCC";
	private static final String kDataObjectName = "Copyright" ;
	/**
	 * Null until updateData succeeds; afterwards it holds 1 or 2.
	 */
	private Integer theCachedValue;


	public Copyright(
							IStateMonitor   stateMonitor,
							IDeviceTranslator   dt
						)
	{
				theDeviceTranslator = dt;
				theStateMonitor	= stateMonitor;
				setDataObjectName(kDataObjectName);
				addSupportedOid (kObjectId);
	}


	public GetResult getData (ObjectId dataObjectId,
							int elementId)
	throws InvalidObjectIdException,
	NotInitializedException
	{
		if (dataObjectId == null ||
			!( dataObjectId.equals (kObjectId)))
		{
			throw new InvalidObjectIdException();
		}

		GetResult result = new GetResult();

		switch (elementId) {

			case 0:
				if (theCachedValue != null) {
					result.setValue(new Integer(theCachedValue.intValue()));
				} else {
					// Does not load on demand; a read before the first successful updateData
					// throws instead of returning an error result.
					throw new NotInitializedException();
				}

			break;

			case 1:
				// Reports unavailable until updateData has stored a code.
				result.setValue(new Availability (theCachedValue != null));
			break;

			default:
				result.setError();
			break;
		}
		return result;
	}



	// getNonCachedData
	// This is getting data from UPS
	//
	public GetResult getNonCachedData(ObjectId dataObjectId)
			throws InvalidObjectIdException,
			CommunicationException
			{

						if (dataObjectId == null ||
						!dataObjectId.equals (kObjectId))
							throw new InvalidObjectIdException();


            GetResult result = new GetResult();

						String rtn = null;

            try {

                    // Get response from UPS.
                    rtn = InquiryDataObject.inquiryGetNonCached(theDeviceTranslator, kUPSLinkCommand);

            } catch (Exception e) {

                    // Any failure of the inquiry, including runtime exceptions, becomes
                    // CommunicationException, which updateData turns into the detect-device
                    // notification.
                    throw new CommunicationException();

            }

						// Clean up the response and check it against the expected string.
						// 1 = valid response, 2 = unknown response
						String goodReponse = cleanResponse(rtn);
						Integer responseValue = null;

						if (!validateResponse(goodReponse)) {
							if (OEMDebug.OEM) OEMDebug.log("Copyright unknown response " + goodReponse);
							// An unexpected reply is still returned as a normal value, not an
							// error. Example: a reply that does not begin with "(C) APCC" gives 2.
							responseValue = new Integer(2);
						} else {
								responseValue = new Integer(1);
						}

						result.setValue(responseValue);
						return result;
      }



	/**
	* updateData
	*/	public void updateData ( )
		throws InvalidValueException
		{
			try
			{
					GetResult result = getNonCachedData (kObjectId);

					if (result.hasError())
                        throw new InvalidValueException();

					Integer newValue = (Integer) result.getValue();

					// Example: the first successful update always notifies because the cache is
					// null; a repeated 1 afterwards does not.
					if ((theCachedValue == null) ||
					!(theCachedValue.equals (newValue))) {
							this.theCachedValue = newValue;
							theStateMonitor.dataChangeNotify (kObjectId, theCachedValue);
					}
			}

			catch (CommunicationException e)
			{
				DEBUG.Trace ("Copyright Communication error");

				// Something went wrong with getting and interpreting string from device
				// so mark the detect device dataobject as invalid
				theStateMonitor.dataChangeNotify (kDetectDeviceId, new Integer(2));

			} catch (InvalidObjectIdException e) {

				// Only traced; neither the cache nor the monitor is touched.
				DEBUG.Trace ("Copyright Invalid object id");


			}
		}



	public boolean isDynamic() {
		// Returns false on every call.
		return(false);
	}



	/**
	* validateResponse
	* This does the work of parsing the string returned from the UPS and determining
	* whether the response matches what was expected.
	* @return boolean
	*/
    private boolean validateResponse(String goodReponse) {

		boolean result = false;


        // A null reply is treated as a mismatch. Because this is a prefix match, trailing text is
        // allowed, so "(C) APCC" followed by anything still validates.
        if (null != goodReponse && goodReponse.startsWith(kExpectedReturnString))
            result = true;

		return(result);
    }




}
