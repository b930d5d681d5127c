package com.meldevo.m11.components.PowerSource.DataObjects;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.PowerSource.BaseDataObject;
import com.meldevo.m11.components.PowerSource.Formatters.NumberFormatter;
import com.meldevo.m11.components.PowerSource.Interfaces.IDataObject;
import com.meldevo.m11.components.PowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.PowerSource.Interfaces.IStateMonitor;
import com.meldevo.m11.components.PowerSource.Interfaces.IUpdatable;
import com.meldevo.m11.components.PowerSource.NotInitializedException;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.util.OEMDebug.OEMDebug;

/**
 * This class handles communication with an UPSLink command to retrieve or change the current value of an outlet's
 * turn off delay setting.
 */

public class OutletTurnOffDelay extends BaseDataObject implements IDataObject, IUpdatable
{



	private IDeviceTranslator theDeviceTranslator = null;
	private IStateMonitor theStateMonitor;

	/**
	 * The object id comes from the outlets data-source class of the same name, so this object
	 * answers only for that one id.
	 */
	private static final ObjectId kObjectId = com.meldevo.m11.ds.powersource.outlets.OutletTurnOffDelay.kOid;
	private static final char kDeviceId = '\u0082';
	private static final char kFunctionId = '\u00DA';
	private static final char kOutletId = '1';

	private static final char kActionIncBy1 = '\u00CA';
	private static final char kActionDecBy1 = '\u00CB';
	private static final char kActionSet = '\u00CC';
	private static final char kActionIncBy10 = '\u00CD';
	private static final char kActionDecBy10 = '\u00CE';


	private static final String kDataObjectName = "OutletTurnOffDelay";

	/**
	 * Stays null until a successful device read in updateData() or a confirmed setData();
	 * getData() relies on null meaning "not yet known".
	 */
	private Integer theCachedValue = null;


	public OutletTurnOffDelay(final IStateMonitor stateMonitor, final IDeviceTranslator deviceTranslator)
	{
		theDeviceTranslator = deviceTranslator;
		theStateMonitor = stateMonitor;
		setDataObjectName(kDataObjectName);
		addSupportedOid(kObjectId);
	}


	/**
	 *
	 * @so.side INITIALIZATION_DEPENDENCY:
	 * The cached value is set only by calls to updateData() and setData().
	 */
	@Override
	public GetResult getData(final ObjectId objectId, final int attributeId) throws InvalidObjectIdException, NotInitializedException
	{
		// Every entry point rejects any id but kObjectId, including null, before touching the
		// device.
		if (objectId == null || !objectId.equals(kObjectId))
		{
			throw new InvalidObjectIdException();
		}

		GetResult getResult = new GetResult();

		switch (attributeId)
		{

			case 0:
				if (theCachedValue != null)
				{
					// Hands out a fresh Integer holding the cached number, so callers never
					// receive the cached field itself.
					getResult.setValue(new Integer(theCachedValue.intValue()));
				}
				else
				{
					throw new NotInitializedException();
				}
				break;

			case 1:
				// Availability is true only once a value has been cached, so callers can test it
				// instead of catching NotInitializedException.
				getResult.setValue(new Availability(theCachedValue != null));
				break;

			case 3:
				// Formats as up to four integer digits with no decimals, matching the 0 to 9999
				// range that validateResponse enforces.
				getResult.setValue(new NumberFormatter(kDataObjectName, 4, 0));
				break;

			default:
				getResult.setError();
				break;

		}

		return getResult;
	}


	/**
	 * Queries the UPS for the current turn off delay of the outlet.
	 */
	@Override
	public GetResult getNonCachedData(final ObjectId objectId) throws InvalidObjectIdException, CommunicationException
	{
		if (objectId == null || !objectId.equals(kObjectId))
		{
			throw new InvalidObjectIdException();
		}

		GetResult getResult = new GetResult();
		String upsLinkReplyString = null;

		String cleanedUpResponse = null;

		try
		{
			String aResponse = DoubleByteDataObject.write(theDeviceTranslator,
					String.valueOf(kDeviceId),
					String.valueOf(kFunctionId),
					null,
					String.valueOf(kOutletId));

			// Any failure from the write or from cleanResponse is wrapped as a
			// CommunicationException, so callers see one exception type for link trouble.
			cleanedUpResponse = cleanResponse(aResponse);
		}
		catch (final Exception e)
		{
			throw new CommunicationException(e);
		}

		//separate out the outletid portion of the response 1:XXXX
		if (cleanedUpResponse != null)
		{
			// The reply is expected as "1:NNNN"; substring(2) drops the outlet digit and the
			// colon, so "1:0090" leaves "0090". Any other prefix leaves the reply null, and it
			// then fails validation.
			if (cleanedUpResponse.startsWith(String.valueOf(kOutletId) + ":"))
			{
				upsLinkReplyString = cleanedUpResponse.substring(2);
			}
			else
			{
				upsLinkReplyString = null;
			}
		}

		if (!validateResponse(upsLinkReplyString))
		{
			if (OEMDebug.OEM)
			{
				OEMDebug.log("OutletTurnOffDelay unknown response " + upsLinkReplyString);
			}
			getResult.setError();
		}
		else
		{
			// validateResponse has already confirmed a numeric value from 0 to 9999, so this parse
			// does not fail; "0090" becomes 90.
			getResult.setValue(Integer.valueOf(upsLinkReplyString));
		}


		return getResult;
	}


	/**
	 * Transmit the desired change of the outlet's turn off delay to the UPS.
	 */
	@Override
	public void setData(final ObjectId objectId, final Object dataToSet, final SetResult setResult)
			throws InvalidObjectIdException, CommunicationException, InvalidValueException
	{
		if (objectId == null || !objectId.equals(kObjectId))
		{
			throw new InvalidObjectIdException();
		}

		if (!(dataToSet instanceof OutletCommand))
		{
			throw new InvalidValueException();
		}

		//Initialize the parameters
		OutletCommand outletCmd = (OutletCommand) dataToSet;
		String upsLinkAction;
		// The parameter starts as the outlet id from the command; only the set action adds
		// ":minutes" to it.
		String parameter = String.valueOf(outletCmd.getOutletId());

		//Validate the outlet command being used
		switch (outletCmd.getCommand())
		{
			case 0:
				upsLinkAction = String.valueOf(kActionIncBy1);
				break;
			case 1:
				upsLinkAction = String.valueOf(kActionDecBy1);
				break;
			case 2:
				upsLinkAction = String.valueOf(kActionIncBy10);
				break;
			case 3:
				upsLinkAction = String.valueOf(kActionDecBy10);
				break;
			case 4:
				upsLinkAction = String.valueOf(kActionSet);
				// Only the set command carries a value; the step commands send just the outlet id.
				int minutesValue = outletCmd.getValue();
				String minutesString = String.valueOf(minutesValue);
				if (!validateResponse(minutesString))
				{
					throw new InvalidValueException();
				}
				else if (theCachedValue != null && theCachedValue.equals(Integer.valueOf(minutesString)))
				{
					setResult.setSuccessful(true);
					return;
				}
				parameter += ":" + minutesString;
				break;
			default:
				throw new InvalidValueException();
		}

		//Transmit the command
		String upsLinkReplyString = null;

		try
		{
			final String aResponse = DoubleByteDataObject.write(theDeviceTranslator,
					String.valueOf(kDeviceId),
					String.valueOf(kFunctionId),
					upsLinkAction,
					parameter);

			upsLinkReplyString = cleanResponse(aResponse);
		}
		catch (final Exception e)
		{
			throw new CommunicationException(e);
		}

		//Set the check string to be validated
		String resultCheckString = null;
		// For a set, the reply must echo the exact parameter, for example "1:120". For a step
		// command, it only has to begin with the outlet id and a colon, since the new value is not
		// known ahead of time. substring(2) assumes a one-character outlet id.
		if (upsLinkReplyString != null
				&& ((upsLinkAction.equals(String.valueOf(kActionSet)) && upsLinkReplyString.equals(parameter))
				|| (!upsLinkAction.equals(String.valueOf(kActionSet))
				&& upsLinkReplyString.startsWith(String.valueOf(outletCmd.getOutletId()) + ":"))))
		{
			resultCheckString = upsLinkReplyString.substring(2);
		}

		//Validate the added or decreased delay
		if (!validateResponse(resultCheckString))
		{
			setResult.setSuccessful(false);
		}
		else
		{
			// The cache and the listeners are updated only from the value the device reports, not
			// from the value requested.
			theCachedValue = Integer.valueOf(resultCheckString);
			theStateMonitor.dataChangeNotify(kObjectId, theCachedValue);
			setResult.setSuccessful(true);
		}
		//end if/else response validation; response exists and equals a number
	}


	/**
	 * Do a valid get to be used for comparison with the old retrieved value.
	 *
	 * @throws com.meldevo.m11.arch.InvalidValueException
	 */
	@Override
	public void updateData() throws InvalidValueException
	{
		try
		{
			// A reply that is not a valid number becomes an InvalidValueException here, which is
			// not caught below, so it reaches the caller while the cache stays unchanged.
			GetResult getResult = getNonCachedData(kObjectId);
			if (getResult.hasError())
			{
				throw new InvalidValueException();
			}

			Integer valueToUse = (Integer) getResult.getValue();

			//Use the getResult value to update theCachedValue
			if (theCachedValue == null || !theCachedValue.equals(valueToUse))
			{
				theCachedValue = valueToUse;
				theStateMonitor.dataChangeNotify(kObjectId, theCachedValue);
			}//end if the new result value differs from the old value

		}
		catch (CommunicationException e)
		{
			DEBUG.Trace("OutletTurnOffDelay comm err");
			// A communication failure is reported under kDetectDeviceId with the value 2 instead
			// of being thrown, and the cached value is left as it was.
			theStateMonitor.dataChangeNotify(kDetectDeviceId, new Integer(2));
		}
		catch (InvalidObjectIdException e)
		{
			DEBUG.Trace("OutletTurnOffDelay invalid object id");
		}

	}


	/**
	 * Indicates whether the data returned from this DataObject changes over time.
	 */
	@Override
	public boolean isDynamic()
	{
		return true;
	}


	/**
	 * Validates the response to be within the range 0:9999
	 *
	 * @param response a minutes string (presumably from the UPS)
	 * @return true if the response is in the range [0, 9999], false otherwise.
	 */
	private boolean validateResponse(final String response)
	{
		boolean theReturn = true;

		// isNumericString is checked first so that parseInt only ever sees digit strings; the
		// range is 0 to 9999 inclusive.
		if (response == null || !isNumericString(response) || Integer.parseInt(response) > 9999
				|| Integer.parseInt(response) < 0)

		{
			theReturn = false;
		}

		return theReturn;
	}




}
