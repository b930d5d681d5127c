package com.meldevo.m11.components.MicroLinkPowerSource.utils;

import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IUsageData;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IConverter;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IValueValidator;
import com.meldevo.m11.debug.M11Debug;

import java.util.Vector;

/**
 * Two parallel arrays map component values to device values. Index i in one array pairs with index
 * i in the other. With the device-based constructor, the arrays are filled lazily from the queried
 * range.
 */
public class ValueValidatorConverter
	implements IValueValidator, IConverter
{
	private Object[] theValuesArray_m11 = null;
	private Object[] theValuesArray_dev = null;
	private IDeviceTranslator theDT = null;
	private ObjectId theOID = null;
	private int theValueStep = 1;

	public ValueValidatorConverter(Object[] anArrayOfValues_m11,
		Object[] anArrayOfValues_dev)
	{
		setValuesMap(anArrayOfValues_m11, anArrayOfValues_dev);
	}

	public ValueValidatorConverter(IDeviceTranslator dt, ObjectId oid)
	{
		theDT = dt;
		theOID = oid;
	}

	/**
	 * Init runs on first use. If the query fails, the array stays null.
	 */
	public Vector getAllowedValues()
	{
		if (theValuesArray_m11 == null)
		{
			initValuesMap();
		}

		if (theValuesArray_m11 == null)
		{
			return new Vector();
		}

		Vector retValue = new Vector(theValuesArray_m11.length);

		for (int i = 0; i < theValuesArray_m11.length; i++)
		{
			retValue.addElement(theValuesArray_m11[i]);
		}
		return retValue;
	}

	public boolean validateValue(Object theValue)
	{
		boolean found = false;

		// Null never validates. Values are matched with equals, so the type must match the allowed
		// values exactly.
		if (theValue != null)
		{
			if (theValuesArray_m11 == null)
			{
				initValuesMap();
			}
			if (theValuesArray_m11 != null)
			{
				for (int i = 0; !found && i < theValuesArray_m11.length; ++i)
				{
					if (theValuesArray_m11[i].equals(theValue))
					{
						found = true;
					}
				}
			}
		}
		return found;
	}

	public Object convertToDeviceFormat(Object theValue)
		throws InvalidValueException
	{
		Object retValue = null;

		if (theValue == null)
		{
			throw new InvalidValueException();
		}
		if (theValuesArray_m11 == null)
		{
			initValuesMap();
		}
		if (theValuesArray_m11 == null)
		{
			throw new InvalidValueException();
		}
		// Returns the device value at the first matching index. Scanning stops at the shorter of
		// the two arrays.
		for (int i = 0; i < theValuesArray_m11.length
			&& i < theValuesArray_dev.length; i++)
		{
			if (theValue.equals(theValuesArray_m11[i]) == true)
			{
				retValue = theValuesArray_dev[i];
				break;
			}
		}
		if (retValue == null)
		{
			throw new InvalidValueException(
				"No device value could be found for component value: "
					+ theValue.toString());
		}
		return retValue;
	}

	public Object convertToComponentFormat(IUsageData value)
		throws InvalidValueException
	{
		Object retValue = null;

		if (value == null)
			throw new InvalidValueException("object null");
		if (theValuesArray_m11 == null)
			initValuesMap();
		if (theValuesArray_m11 == null)
			throw new InvalidValueException("theValuesArray null");
		for (int i = 0; i < theValuesArray_m11.length
			&& i < theValuesArray_dev.length; i++)
		{
			// Matches by string form, so a device Integer 5 equals the stored value 5 whatever its
			// object type.
			if (value.toString().equals(theValuesArray_dev[i].toString()) == true)
			{
				retValue = theValuesArray_m11[i];
				if (M11Debug.Development)
					M11Debug.log("OK " + retValue);
				break;
			}
		}
		if (retValue == null)
		{
			throw new InvalidValueException(String.format(
				"No component value could be found for device value: %s",
				value.toString()));
		}
		return retValue;
	}

	protected void initValuesMap()
	{
		// query device for low and high values
		theValuesArray_m11 = null;
		theValuesArray_dev = null;

		if (theDT == null || theOID == null)
			return;
		try
		{
			// queryRange must return an Integer array here. Any other type causes a cast failure,
			// which is logged and ignored.
			Integer[] range = (Integer[]) theDT.queryRange(theOID.toString());
			if (range != null && range.length == 2)
			{
				int low = range[0];
				int high = range[1];
				// use step for device if implemented
				updateStepValue(low, high);
				updateAllowedValues(low, high);
			}
		}
		catch (Exception e)
		{
			// ignore query failures
			if (M11Debug.Development)
			{
				M11Debug.log(e);
			}
		}
	}

	protected void updateStepValue(int low, int high)
	{
		// noop, subclasses may derive the step from the range
	}

	/**
	 * Builds the values from low to high in steps of the current step value, which must not be 0.
	 * When the range is not a multiple of the step, the far bound is appended as an extra entry.
	 * For example, low 10, high 20, step 4 gives 10, 14, 18, 20. Step -4 gives 20, 16, 12, 10.
	 */
	protected void updateAllowedValues(int low, int high)
	{
		int step = getStepValue();
		int increment = step;
		int value = low;
		boolean ascending = true;

		// a negative step lists the values from high down to low
		if (step < 0)
		{
			step = -step;
			ascending = !ascending;
			value = high;
		}

		// The division uses the step's absolute value, while increment keeps its sign.
		int alloc = (high - low) / step + 1;
		if ((high - low) % step != 0)
		{
			Integer[] mapped = new Integer[alloc + 1];
			if (ascending)
			{
				mapped[alloc] = high;
			}
			else
			{
				mapped[alloc] = low;
			}
			alloc++;
			for (int i = 0; i < alloc - 1; i++)
			{
				mapped[i] = value;
				value += increment;
			}
			// The component array comes from convertAllowedFormat. The device array always holds
			// the raw Integers.
			setValuesMap(convertAllowedFormat(mapped), mapped);
		}
		else
		{
			Integer[] mapped = new Integer[alloc];
			for (int i = 0; i < alloc; i++)
			{
				mapped[i] = value;
				value += increment;
			}
			setValuesMap(convertAllowedFormat(mapped), mapped);
		}
	}

	// utility methods for accessing allow values/step values in derived objects
	protected void setValuesMap(Object[] anArrayOfValues_m11,
		Object[] anArrayOfValues_dev)
	{
		theValuesArray_m11 = anArrayOfValues_m11;
		theValuesArray_dev = anArrayOfValues_dev;
	}

	protected void setStepValue(int step)
	{
		theValueStep = step;
	}

	protected int getStepValue()
	{
		return theValueStep;
	}

	/**
	 * The default keeps the values unchanged. Subclasses return the component form, which must
	 * have the same length and order.
	 */
	protected Object[] convertAllowedFormat(Object[] theAllowedValues)
	{
		return theAllowedValues;
	}

	protected void clearValueArrays()
	{
		theValuesArray_m11 = null;
		theValuesArray_dev = null;
	}

	/**
	 * Return smallest available value if the value (object) is not between theValuesArray_m11 elements
	 * 
	 * @param value device value
	 * @return nearest allowed value not greater than the device value, or the smallest one
	 * @throws InvalidValueException if no value can be chosen
	 */
	protected Object getSmallConvertedValue(IUsageData value)
		throws InvalidValueException
	{
		Object retValue = null;

		if (value == null)
			throw new InvalidValueException("object null");
		if (theValuesArray_m11 == null)
			initValuesMap();
		if (theValuesArray_m11 == null)
			throw new InvalidValueException("theValuesArray null");

		try
		{
			// check sort order
			if (Long.parseLong(theValuesArray_m11[0].toString()) < Long
				.parseLong(theValuesArray_m11[theValuesArray_m11.length - 1]
					.toString()))
			{
				// check on first bigger value which is not greater than device wants
				for (int i = theValuesArray_m11.length - 1; i >= 0; i--)
				{
					if (Long.parseLong(value.toString()) < Long
						.parseLong(theValuesArray_m11[i].toString()))
					{
						continue;
					}
					retValue = theValuesArray_m11[i];
					if (M11Debug.Development)
						M11Debug.log("OK " + retValue);
					break;
				}
				// choose smallest
				if (retValue == null)
					retValue = theValuesArray_m11[0];
			}
			else
			{
				// check on last bigger value which is not greater than device wants
				for (int i = 0; i < theValuesArray_m11.length; i++)
				{
					if (Long.parseLong(value.toString()) < Long
						.parseLong(theValuesArray_m11[i].toString()))
					{
						continue;
					}
					retValue = theValuesArray_m11[i];
					if (M11Debug.Development)
						M11Debug.log("OK " + retValue);
					break;
				}
				// choose smallest
				if (retValue == null)
					retValue = theValuesArray_m11[theValuesArray_m11.length - 1];
			}

		}
		catch (Exception e)
		{
			if (M11Debug.Development)
				M11Debug.log(e);
		}

		if (retValue == null)
			throw new InvalidValueException("return Null " + value.toString());
		return retValue;
	}

	/**
	 * Return largest available value if the value (object) is not between theValuesArray_m11 elements
	 * 
	 * @param value device value
	 * @return nearest allowed value not smaller than the device value, or the largest one
	 * @throws InvalidValueException if no value can be chosen
	 */
	protected Object getLargeConvertedValue(IUsageData value)
		throws InvalidValueException
	{
		Object retValue = null;

		if (value == null)
			throw new InvalidValueException("object null");
		if (theValuesArray_m11 == null)
			initValuesMap();
		if (theValuesArray_m11 == null)
			throw new InvalidValueException("theValuesArray null");

		try
		{
			// check sort order
			if (Long.parseLong(theValuesArray_m11[0].toString()) < Long
				.parseLong(theValuesArray_m11[theValuesArray_m11.length - 1]
					.toString()))
			{
				// check on first smaller value which is not less than device wants
				for (int i = 0; i < theValuesArray_m11.length; i++)
				{
					if (Long.parseLong(value.toString()) > Long
						.parseLong(theValuesArray_m11[i].toString()))
					{
						continue;
					}
					retValue = theValuesArray_m11[i];
					if (M11Debug.Development)
						M11Debug.log("OK " + retValue);
					break;
				}
				// choose biggest
				if (retValue == null)
					retValue = theValuesArray_m11[theValuesArray_m11.length - 1];
			}
			else
			{
				// check on last smallest value which is not less than device wants
				for (int i = theValuesArray_m11.length - 1; i >= 0; i--)
				{
					if (Long.parseLong(value.toString()) > Long
						.parseLong(theValuesArray_m11[i].toString()))
					{
						continue;
					}
					retValue = theValuesArray_m11[i];
					if (M11Debug.Development)
						M11Debug.log("OK " + retValue);
					break;
				}
				// choose biggest
				if (retValue == null)
					retValue = theValuesArray_m11[0];
			}

		}
		catch (Exception e)
		{
			if (M11Debug.Development)
				M11Debug.log(e);
		}

		if (retValue == null)
			throw new InvalidValueException("return Null " + value.toString());
		return retValue;
	}

}
