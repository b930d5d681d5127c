package com.meldevo.components.MicrolinkMaster.data;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * A MicroLink binary point integer (type 903): a fixed point number of 1 to 8 bytes whose lowest
 * bits, as many as its binary point location says, are the fraction. The display decimal point
 * location is the number of decimals it is shown with.
 */
public class MicroLinkBinaryPointInteger extends AbstractMicroLinkDataType
{
	private int theBinaryPointLocation = 0;
	private int theDisplayDecimalPointLocation = 0;

	public MicroLinkBinaryPointInteger(int aSize, boolean aSignedBoolean)
		throws Exception
	{
		super(true, aSize, aSignedBoolean);
	}

	public int getType()
	{
		return 903;
	}

	/**
	 * @param aBinaryPointLocation the number of fraction bits
	 * @param aDisplayDecimalPointLocation the number of decimals shown
	 */
	public void setBinaryPointInformation(int aBinaryPointLocation, int aDisplayDecimalPointLocation)
	{
		theBinaryPointLocation = aBinaryPointLocation;
		theDisplayDecimalPointLocation = aDisplayDecimalPointLocation;
	}

	public int getBinaryPointLocation()
	{
		return theBinaryPointLocation;
	}

	public int getDisplayDecimalPointLocation()
	{
		return theDisplayDecimalPointLocation;
	}

	/** The number a raw value stands for, with the display decimals. */
	public String getBPIString(long aRawValue)
	{
		BigDecimal value = new BigDecimal(aRawValue);
		// Dividing by a power of 2 always gives a finite decimal, so divide needs no MathContext.
		// For example, raw 100 with 3 fraction bits gives 12.5, shown as "12.50" with 2 display
		// decimals.
		value = value.divide(BigDecimal.valueOf(2).pow(theBinaryPointLocation));
		return value.setScale(theDisplayDecimalPointLocation, RoundingMode.HALF_UP).toPlainString();
	}

	public String getBPIValueAsString()
	{
		return getBPIString(getValueAsLong());
	}

	public String getBPIMinAsString()
		throws Exception
	{
		// The limits are read as decimal strings (format 1) before they are scaled.
		return getBPIString(Long.parseLong(getMinAsNumericString(1)));
	}

	public String getBPIMaxAsString()
		throws Exception
	{
		return getBPIString(Long.parseLong(getMaxAsNumericString(1)));
	}

	/** Sets the value from the number it stands for ("12.5", "1.0E-4"), rounded to the binary point. */
	public void setBPIFromDecimalString(String aDecimalString)
		throws Exception
	{
		BigDecimal value = new BigDecimal(aDecimalString.trim());
		// Scales up and rounds half up to a whole raw value. For example, "12.5" with 3 fraction
		// bits gives 100, and "1.0E-4" gives 0. longValueExact throws ArithmeticException when the
		// result does not fit a long.
		value = value.multiply(BigDecimal.valueOf(2).pow(theBinaryPointLocation));
		setValueFromLong(value.setScale(0, RoundingMode.HALF_UP).longValueExact());
	}

	public void setMaxMinFromHexStrings(String aMaxHexString, String aMinHexString)
		throws Exception
	{
		super.setMaxMinFromHexStrings(aMaxHexString, aMinHexString);
	}
}
