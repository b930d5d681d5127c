/*
 * Reads the UPS output load with a one-letter inquiry command, checks the reply's format and keeps
 * it as a cached Float. updateData fetches a fresh reading through getNonCachedData and stores it,
 * notifying the state monitor only when the value differs from the cached one. getData then
 * answers from that cache alone, so value reads fail until one update has succeeded. A
 * communication failure during an update is not rethrown; it is reported to the state monitor
 * under kDetectDeviceId with the value 2.
 */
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
import com.meldevo.m11.ds.powersource.output.OutputLineLoad;
import com.meldevo.util.OEMDebug.OEMDebug;

/**
 * Represents the UPS output load.
 *
 */
public class OutputLoad extends BaseDataObject implements IDataObject, IUpdatable
{

	private IDeviceTranslator theDeviceTranslator = null;
	private IStateMonitor theStateMonitor;


	private static final ObjectId kObjectId = OutputLineLoad.kOid;
	private static final String kUPSLinkCommand = "P";

	private static final String kDataObjectName = "OutputLoad";

	/**
	 * Null until the first successful updateData; getData uses null to mark the value as
	 * unavailable.
	 */
	private Float theCachedValue = null;


	public OutputLoad(final IStateMonitor stateMonitor, final IDeviceTranslator deviceTranslator)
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
			// While nothing is cached, attribute 0 throws NotInitializedException instead of
			// returning an error result.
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
				getResult.setValue(new NumberFormatter(kDataObjectName, 3, 1));
				break;

			// Any attribute other than 0, 1 or 3 gives an error result rather than an exception.
			default:
				getResult.setError();
				break;

		}

		return getResult;

	}


	/**
	 * Queries the UPS for the current output load.
	 */
	@Override
	public GetResult getNonCachedData(final ObjectId objectId) throws InvalidObjectIdException, CommunicationException
	{
		if (objectId == null || !objectId.equals(kObjectId))
		{
			throw new InvalidObjectIdException();
		}

		GetResult getResult = new GetResult();
		String outputLoad = null;

		try
		{
			// Any exception from the inquiry, runtime ones included, is wrapped so that callers
			// only ever see CommunicationException.
			outputLoad = InquiryDataObject.inquiryGetNonCached(theDeviceTranslator, kUPSLinkCommand);
		}
		catch (final Exception e)
		{
			throw new CommunicationException(e);
		}
		outputLoad = cleanResponse(outputLoad);

		// A badly formatted reply becomes an error result, not an exception; updateData turns that
		// error into InvalidValueException.
		if (!validateResponse(outputLoad))
		{
			if (OEMDebug.OEM)
			{
				OEMDebug.log("OutputLoad unknown response " + outputLoad);
			}
			getResult.setError();
		}
		else
		{
			try
			{
				// Parsing is guarded again, so a string that passes the format check but is
				// rejected by Float.parseFloat still gives an error result.
				float reboot = Float.parseFloat(outputLoad);
				getResult.setValue(new Float(reboot));
			}
			catch (final Exception e)
			{
				if (OEMDebug.OEM)
				{
					OEMDebug.log("OutputLoad unknown response " + outputLoad);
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
				// This exception is not caught below, so it reaches the caller and the cached
				// value stays as it was.
				throw new InvalidValueException();
			}

			Float valueToUse = (Float) getResult.getValue();

			//Use the getResult value to update theCachedValue
			if (theCachedValue == null || !theCachedValue.equals(valueToUse))
			{
				// Float.equals compares values, so a repeated reading, e.g. 42.0 followed by 42.0,
				// sends no notification.
				theCachedValue = valueToUse;
				theStateMonitor.dataChangeNotify(kObjectId, theCachedValue);
			}//end if the new result value differs from the old value

		}
		catch (CommunicationException e)
		{
			DEBUG.Trace("OutputLoad comm err");
			// Only communication failures reach the state monitor; the cached value is left
			// untouched.
			theStateMonitor.dataChangeNotify(kDetectDeviceId, new Integer(2));
		}
		catch (InvalidObjectIdException e)
		{
			DEBUG.Trace("OutputLoad invalid object id");
		}

	}


	@Override
	public boolean isDynamic()
	{
		// Reports the load as a value that changes over time.
		return true;
	}


	/**
	 * Checks that the response is a five-character decimal string.
	 */
	private boolean validateResponse(final String response)
	{
		boolean theReturn = true;

		// The null and length checks come first, so isDecimalString only ever sees a non-null
		// string of exactly five characters.
		if (response == null || response.length() != 5 || !isDecimalString(response, 3))
		{
			theReturn = false;
		}

		return theReturn;
	}
}
