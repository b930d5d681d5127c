/*
 * Reports whether the power source is in bypass by turning the device's Boolean reply into one of
 * the integer states cached for readers. updateData polls through getNonCachedData and moves
 * theCachedValue to kStateInBypass or kStateNotInBypass. It emits a DataChange only on a
 * transition. getData serves that cache and throws NotInitializedException before the first
 * successful poll.
 */
package com.meldevo.m11.components.USBPowerSource.DataObjects.device;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.components.USBPowerSource.BaseDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.DataChange;
import com.meldevo.m11.components.USBPowerSource.Formatters.TranslatingFormatter;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IUpdatableDataObject;
import com.meldevo.m11.components.USBPowerSource.NotInitializedException;
import com.meldevo.m11.ds.powersource.bypass.BypassState;

import java.util.Vector;

public class BypassStatus extends BaseDataObject implements IReadableDataObject,
  IUpdatableDataObject
{
  private IDeviceTranslator theDeviceTranslator;
  /**
   * Holds kStateInBypass or kStateNotInBypass after a poll. It is null before that, and attribute
   * 1 reports the null as kNotAvailable.
   */
  private Integer theCachedValue;

  private static final String kDataObjectName = "BypassStatus";
  private static final ObjectId kObjectId = BypassState.kOid;

  /**
   * kStateUnknown is only a seed: updateData sets it and replaces it within the same call, so it
   * is never left in the cache.
   */
  private static final int kStateUnknown = 1;
  private static final int kStateInBypass = 3;
  private static final int kStateNotInBypass = 2;

  public BypassStatus(IDeviceTranslator deviceTranslator)
  {
    this.theDeviceTranslator = deviceTranslator;
    setDataObjectName(kDataObjectName);
    setDynamic(true);
    addSupportedOid(kObjectId);
  }

  /**
   * Attribute 0 returns the cached state, 1 returns availability and 3 returns a
   * TranslatingFormatter. Attribute 2 and every other number fall to an error result.
   */
  public GetResult getData(ObjectId oid, int attribute)
      throws InvalidObjectIdException,
             NotInitializedException
  {
    if (!supportsOid(oid))
    {
      DEBUGTrace("BypassStatus invalid oid exception");
      throw new InvalidObjectIdException();
    }
    GetResult result = new GetResult();

    switch (attribute)
    {
      case 0:
        // A supported id other than kObjectId gets an error result instead of a value.
        if (oid.equals(kObjectId))
        {
          if (null != theCachedValue)
            result.setValue( theCachedValue );
          else
            throw new NotInitializedException();
        }
        else
        {
          result.setError();
        }
        break;

      case 1:
        result.setValue((null == theCachedValue) ? kNotAvailable : kAvailable);
        break;

      case 3:
        result.setValue(new TranslatingFormatter(this));
        break;

      default:
        result.setError();
        break;
		}
		return result;
	}

	/**
	 * Queries the device directly without touching the cache, and accepts only a non-null Boolean
	 * reply. Translator failures become new exceptions of the declared types, which drops the
	 * cause.
	 */
	public GetResult getNonCachedData(ObjectId oid)
			throws InvalidObjectIdException,
			CommunicationException,
			InvalidValueException
	{
		if (!supportsOid(oid))
		{
			DEBUGTrace("BypassStatus invalid oid exception");
			throw new InvalidObjectIdException();
		}
		GetResult result = new GetResult();
		Object value = null;

		try
		{
			value = theDeviceTranslator.queryDevice(kObjectId.toString());
		}
		catch (Exception e)
		{
			if ( e instanceof InvalidValueException )
				throw new InvalidValueException();
			else if ( e instanceof InvalidObjectIdException )
				throw new InvalidObjectIdException();
			else
				throw new CommunicationException();
		}

		if (value == null)
		{
			DEBUGTrace("BypassStatus null return value ");
			throw new InvalidValueException();
		}
		else if (value instanceof Boolean)
		{
			result.setValue(value);
		}
		else
		{
			DEBUGTrace("BypassStatus invalid type "+value);
			throw new InvalidValueException();
		}

		return result;
	}

	/**
	 * Returns null when the state is unchanged, or when the poll was rejected with an id error.
	 * Otherwise it returns a one-element Vector holding the new state; for example, a reply of
	 * true on a cache of 2 yields state 3.
	 */
	public Vector updateData()
			throws InvalidValueException,
			CommunicationException
	{
		GetResult currentData = null;
		Vector dataUpdates = null;

		try
		{
			currentData = getNonCachedData(kObjectId);
			if ( currentData.hasError() )
				throw new InvalidValueException();
		}
		catch (InvalidObjectIdException iove)
		{
		}

		// currentData is still null when the id was rejected above, so this update does nothing
		// and returns null.
		if (currentData != null)
		{
			Boolean tempValue = (Boolean)currentData.getValue();
			if (tempValue != null)
			{
				// Seeding a null cache with kStateUnknown means both comparisons below see a
				// difference on the first poll, so the initial state is always published.
				if (theCachedValue == null)
					theCachedValue = new Integer(kStateUnknown);

				if (tempValue.booleanValue())
				{
					if ((theCachedValue != null) && (theCachedValue.intValue() != kStateInBypass))
					{
						theCachedValue = new Integer(kStateInBypass);
						dataUpdates = new Vector();
						dataUpdates.addElement(new DataChange(kObjectId, theCachedValue));
					}
				}
				else
				{
					if ((theCachedValue != null) && (theCachedValue.intValue() != kStateNotInBypass))
					{
						theCachedValue = new Integer(kStateNotInBypass);
						dataUpdates = new Vector();
						dataUpdates.addElement(new DataChange(kObjectId, theCachedValue));
					}
				}
			}
		}

		return dataUpdates;
	}
}
