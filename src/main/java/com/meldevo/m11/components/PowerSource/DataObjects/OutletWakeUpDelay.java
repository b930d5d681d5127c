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
 * wake up delay setting.
 */

public class OutletWakeUpDelay extends BaseDataObject implements IDataObject, IUpdatable
{



	private IDeviceTranslator theDeviceTranslator = null;
	private IStateMonitor theStateMonitor;

	/**
	 * Same layout as the turn off delay object, but uses its own function id and a wider valid
	 * range that takes in -1.
	 */
	private static final ObjectId kObjectId = com.meldevo.m11.ds.powersource.outlets.OutletWakeUpDelay.kOid;
	private static final char kDeviceId = '\u0082';
	private static final char kFunctionId = '\u00D8';
	private static final char kOutletId = '1';

	private static final char kActionIncBy1 = '\u00CA';
	private static final char kActionDecBy1 = '\u00CB';
	private static final char kActionSet = '\u00CC';
	private static final char kActionIncBy10 = '\u00CD';
	private static final char kActionDecBy10 = '\u00CE';

	private static final String kDataObjectName = "OutletWakeUpDelay";

	/**
	 * Stays null until a successful device read in updateData() or a confirmed setData();
	 * getData() treats null as "not yet known".
	 */
	private Integer theCachedValue = null;


	public OutletWakeUpDelay(final IStateMonitor stateMonitor, final IDeviceTranslator deviceTranslator)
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
					// Returns a new Integer holding the cached number, not the cached field
					// itself.
					getResult.setValue(new Integer(theCachedValue.intValue()));
				}
				else
				{
					throw new NotInitializedException();
				}
				break;

			case 1:
				// Availability becomes true only after a value has been cached.
				getResult.setValue(new Availability(theCachedValue != null));
				break;

			case 3:
				// Allows up to four integer digits with no decimals; a -1 value also needs room
				// for its sign.
				getResult.setValue(new NumberFormatter(kDataObjectName, 4, 0));
				break;

			default:
				getResult.setError();
				break;

		}

		return getResult;
	}


	/**
	 * Queries the UPS for the current wake up delay of the outlet.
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

			// Any failure in the exchange is wrapped in one CommunicationException type.
			cleanedUpResponse = cleanResponse(aResponse);
		}
		catch (final Exception e)
		{
			throw new CommunicationException(e);
		}

		//separate out the outletid portion of the response 1:XXXX
		if (cleanedUpResponse != null)
		{
			// The reply is expected as "1:NNNN"; substring(2) removes "1:". Any other prefix
			// leaves the reply null, which then fails validation.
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
				OEMDebug.log("OutletWakeUpDelay unknown response " + upsLinkReplyString);
			}
			getResult.setError();
		}
		else
		{
			// Reached only after validation, so the text is a whole number from -1 to 9999.
			getResult.setValue(Integer.valueOf(upsLinkReplyString));
		}


		return getResult;
	}


	/**
	 * Transmit the desired change of the outlet's wake up delay to the UPS.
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
				int minutesValue = outletCmd.getValue();
				String minutesString = String.valueOf(minutesValue);
				// The requested minutes go through the same range check as device replies, so -1
				// is accepted here as a set value.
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
		// For a set, the reply must equal the sent parameter exactly, such as "1:-1". For a step
		// command, the reply only needs to start with the outlet id and a colon. substring(2)
		// assumes a one-character outlet id.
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
			// The cache holds the value the device confirmed, not the value requested.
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
			// A reply that fails validation makes this method throw InvalidValueException to its
			// caller, and the cache is left unchanged.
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
			DEBUG.Trace("OutletWakeUpDelay comm err");
			// A link failure is published under kDetectDeviceId with the value 2 rather than
			// thrown.
			theStateMonitor.dataChangeNotify(kDetectDeviceId, new Integer(2));
		}
		catch (InvalidObjectIdException e)
		{
			DEBUG.Trace("OutletWakeUpDelay invalid object id");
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
	 * Validates the response to be within the range -1:9999
	 *
	 * @param response a minutes string (presumably from the UPS)
	 * @return true if the response is in the range [-1, 9999], false otherwise.
	 */
	private boolean validateResponse(final String response)
	{
		boolean theReturn = true;

		// Unlike the turn off delay, this range starts at -1, so "-1" passes as long as
		// isNumericString accepts the sign.
		if (response == null || !isNumericString(response) || Integer.parseInt(response) > 9999
				|| Integer.parseInt(response) < -1)
		{
			theReturn = false;
		}

		return theReturn;
	}


}
