package com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.FQUNDataTranslator;

import com.meldevo.components.MicrolinkMaster.data.IMicroLinkDataType;
import com.meldevo.components.MicrolinkMaster.data.MicroLinkBinaryPointInteger;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.Interfaces.IFQUIDDataTranslator;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.Interfaces.ISerialUPS;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Translates a decimal value the serial UPS answers to a command (such as "B", battery voltage)
 * to a uL binary point integer of the translator's size, sign and binary point; the value is
 * kept to 10^exponent (exponent -1: one decimal). Read only.
 */
public class FloatTranslator implements IFQUIDDataTranslator
{
	private static final Logger theLogger = LogManager.getLogger(FloatTranslator.class);

	protected String theUpslinkCmd;
	protected int theSize = 2;
	protected boolean theSigned = false;
	protected int theBPlocation = 0;
	protected int theDDPlocation = 0;
	protected int theExponent = 0;

	public FloatTranslator(String theUpslinkCmd)
	{
		this.theUpslinkCmd = theUpslinkCmd;
	}

	@Override
	public IMicroLinkDataType readData(ISerialUPS theUPS) throws Exception
	{
		String response = read(theUPS, theUpslinkCmd);
		theLogger.debug("raw data from UPS for {}: {}", theUpslinkCmd, response);
		Float value;
		try
		{
			// A reply that is not a number gives null, not a value.
			value = convertToPCBEFormat(Float.valueOf(response));
		}
		catch (NumberFormatException e)
		{
			theLogger.debug("no value from UPS for {}: {}", theUpslinkCmd, response);
			return null;
		}
		// Going through value.toString() keeps the digits the float prints, where new
		// BigDecimal(float) would carry binary noise. Only negative exponents keep decimals. For
		// example, 27.25 with exponent -1 becomes "27.3" (HALF_UP). An exponent of 0 or above
		// rounds to a whole number.
		BigDecimal kept = new BigDecimal(value.toString()).setScale(Math.max(0, -theExponent), RoundingMode.HALF_UP);
		MicroLinkBinaryPointInteger uLBPInt = new MicroLinkBinaryPointInteger(theSize, theSigned);
		uLBPInt.setBinaryPointInformation(theBPlocation, theDDPlocation);
		uLBPInt.setBPIFromDecimalString(kept.toPlainString());
		return uLBPInt;
	}

	@Override
	public boolean writeData(ISerialUPS theUPS, char[] theDataToWrite)
	{
		// Read only: every write is refused and logged.
		theLogger.warn("Method not supported for {}", theUpslinkCmd);
		return false;
	}

	/** Subclass hook applied to the value read, before it is kept to the exponent. */
	protected Float convertToPCBEFormat(Float theUPSValue)
	{
		return theUPSValue;
	}

	/**
	 * The setters return this so that a translator is configured in one chain where it is built.
	 */
	public FloatTranslator setExponent(int theExponent)
	{
		this.theExponent = theExponent;
		return this;
	}

	public FloatTranslator setBPLocation(int theBPlocation)
	{
		this.theBPlocation = theBPlocation;
		return this;
	}

	public FloatTranslator setDDPlocation(int theDDPlocation)
	{
		this.theDDPlocation = theDDPlocation;
		return this;
	}

	public FloatTranslator setSize(int theSize)
	{
		this.theSize = theSize;
		return this;
	}
}
