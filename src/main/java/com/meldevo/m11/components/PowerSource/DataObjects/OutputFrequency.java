package com.meldevo.m11.components.PowerSource.DataObjects;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.GetResult;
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
 * This class handles communication with an UPSLink command to retrieve the current output frequency.
 */

public class OutputFrequency extends BaseDataObject implements IDataObject, IUpdatable
{

	private IDeviceTranslator theDeviceTranslator = null;
	private IStateMonitor theStateMonitor;

	private static final ObjectId kObjectId = com.meldevo.m11.ds.powersource.output.OutputFrequency.kOid;
	/**
	 * The single-character inquiry command sent to read the output frequency.
	 */
	private static final String kUPSLinkCommand = "F";

	private static final String kDataObjectName = "OutputFrequency";

	/**
	 * A null cache means no valid reading has been taken yet, and getData() then throws
	 * NotInitializedException.
	 */
	private Float theCachedValue = null;

	public OutputFrequency(final IStateMonitor stateMonitor, final IDeviceTranslator deviceTranslator)
	{
		theDeviceTranslator = deviceTranslator;
		theStateMonitor = stateMonitor;
		setDataObjectName(kDataObjectName);
		addSupportedOid(kObjectId);
	}


	/**
	 *
	 * @so.side INITIALIZATION_DEPENDENCY:
	 * The cached value is set only by calls to updateData().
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
					getResult.setValue(new Float(theCachedValue.floatValue()));
				}
				else
				{
					throw new NotInitializedException();
				}
				break;

			case 1:
				getResult.setValue(new Availability(theCachedValue != null));
				break;

			case 3:
				// Two integer digits and two decimals, matching the five-character reply checked
				// in validateResponse, for example "60.00".
				getResult.setValue(new NumberFormatter(kDataObjectName, 2, 2));
				break;

			default:
				getResult.setError();
				break;

		}

		return getResult;
	}


	/**
	 * Queries the UPS for the current output frequency.
	 */
	@Override
	public GetResult getNonCachedData(final ObjectId objectId) throws InvalidObjectIdException, CommunicationException
	{
		if (objectId == null || !objectId.equals(kObjectId))
		{
			throw new InvalidObjectIdException();
		}

		GetResult getResult = new GetResult();
		String supplyReboot = null;

		try
		{
			supplyReboot = InquiryDataObject.inquiryGetNonCached(theDeviceTranslator, kUPSLinkCommand);
		}
		catch (final Exception e)
		{
			throw new CommunicationException(e);
		}
		// The reply is cleaned outside the try, so cleanResponse is not wrapped as a
		// CommunicationException here.
		supplyReboot = cleanResponse(supplyReboot);

		if (!validateResponse(supplyReboot))
		{
			if (OEMDebug.OEM)
			{
				OEMDebug.log("OutputFrequency unknown response " + supplyReboot);
			}
			getResult.setError();
		}
		else
		{
			// This parse is guarded again even though validateResponse ran first; a parse failure
			// is reported as an error result, not thrown.
			try
			{
				float reboot = Float.parseFloat(supplyReboot);
				getResult.setValue(new Float(reboot));
			}
			catch (final Exception e)
			{
				if (OEMDebug.OEM)
				{
					OEMDebug.log("OutputFrequency unknown response " + supplyReboot);
				}
				getResult.setError();
			}
		}

		return getResult;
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
			GetResult getResult = getNonCachedData(kObjectId);
			if (getResult.hasError())
			{
				throw new InvalidValueException();
			}

			Float valueToUse = (Float) getResult.getValue();

			//Use the getResult value to update theCachedValue
			if (theCachedValue == null || !theCachedValue.equals(valueToUse))
			{
				theCachedValue = valueToUse;
				theStateMonitor.dataChangeNotify(kObjectId, theCachedValue);
			}//end if the new result value differs from the old value

		}
		catch (CommunicationException e)
		{
			DEBUG.Trace("OutputFrequency comm err");
			// A communication failure is reported under kDetectDeviceId with the value 2, and the
			// last reading stays cached.
			theStateMonitor.dataChangeNotify(kDetectDeviceId, new Integer(2));
		}
		catch (InvalidObjectIdException e)
		{
			DEBUG.Trace("OutputFrequency invalid object id");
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
	 * Validates the response to be a properly formatted output frequency string
	 *
	 * @param response an output frequency string (presumably from the UPS)
	 * @return true if the response can represent a valid output frequency, false otherwise.
	 */
	private boolean validateResponse(final String response)
	{
		boolean theReturn = true;

		// The reply must be exactly five characters with two decimal places, for example "50.00".
		// A three-digit reading, which would take six characters, is rejected.
		if (response == null || response.length() != 5 || !isDecimalString(response, 2))
		{
			theReturn = false;
		}

		return theReturn;
	}


}
