package com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.FQUNDataTranslator;

import com.meldevo.components.MicrolinkMaster.data.IMicroLinkDataType;
import com.meldevo.components.MicrolinkMaster.data.MicroLinkBinaryPointInteger;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.Exceptions.DeviceClosedException;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.Interfaces.IFQUIDDataTranslator;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.Interfaces.ISerialUPS;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.TimeoutException;
import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IOutletSystem;
import com.meldevo.datamodel.ISwitchedOutletGroup;
import com.meldevo.util.Utils;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Translates a setting the serial UPS steps through a fixed list of values (the "-" command)
 * to a uL integer: a read gives the UPS's value, a write steps the setting to the value
 * written (TranslatorUtils.editSetting). On the first read the allowed values are read from
 * the UPS and handed to the outlet group (setAllowedValues).
 */
public class EnumTranslator implements IFQUIDDataTranslator
{
	private static final Logger theLogger = LogManager.getLogger(EnumTranslator.class);

	protected String theUpslinkCmd;
	protected int theSize = 2;
	/** Set once the allowed values have been read from the UPS and handed on. */
	protected boolean isMinMaxFromUPS = false;

	public EnumTranslator(String theUpslinkCmd)
	{
		this.theUpslinkCmd = theUpslinkCmd;
	}

	@Override
	public IMicroLinkDataType readData(ISerialUPS theUPS) throws Exception
	{
		// The allowed values are read only until setAllowedValues sets isMinMaxFromUPS. While no
		// IOutletSystem is registered they are not read, and each later read tries again.
		if (!isMinMaxFromUPS)
		{
			IOutletSystem outletSystem = DataModelRegistry.getDataModel(IOutletSystem.class);
			if (outletSystem != null)
			{
				ArrayList<Integer> allowed = new ArrayList<Integer>();
				// Each allowed value goes through convertFromUPS, so the list uses the same uL
				// terms as the value readData returns.
				for (Integer value : TranslatorUtils.getValuesTransverseAll(theUPS, theUpslinkCmd))
				{
					allowed.add(convertFromUPS(value));
				}
				setAllowedValues(allowed, outletSystem.getPCBEOutletGroup());
			}
		}
		// A reply that is not an integer makes Integer.valueOf throw NumberFormatException out of
		// readData.
		String response = read(theUPS, theUpslinkCmd);
		theLogger.debug("raw data from UPS for {}: {}", theUpslinkCmd, response);
		MicroLinkBinaryPointInteger uLInt = new MicroLinkBinaryPointInteger(theSize, false);
		// Binary point 0, so the uL value is the plain integer.
		uLInt.setBinaryPointInformation(0, 0);
		uLInt.setBPIFromDecimalString(convertFromUPS(Integer.valueOf(response)).toString());
		return uLInt;
	}

	@Override
	public boolean writeData(ISerialUPS theUPS, char[] theDataToWrite) throws IOException, DeviceClosedException
	{
		// Data that is not a number sends nothing to the UPS.
		Integer value = Utils.convertCharArrayToInteger(theDataToWrite);
		if (value == null)
		{
			return false;
		}
		try
		{
			String current = read(theUPS, theUpslinkCmd);
			// The target is zero-padded to the width of the UPS's current reply. For example,
			// current "097" and value 96 give "096". A value with more digits than the reply is
			// not cut.
			String target = String.format("%0" + current.length() + "d", convertToUPS(value));
			return TranslatorUtils.editSetting(this, theUpslinkCmd, theUPS, target);
		}
		catch (TimeoutException e)
		{
			theLogger.error("Timeout writing {}: {}", theUpslinkCmd, e.getMessage());
			return false;
		}
	}

	/** The uL value of a value the UPS gives (the same by default). */
	protected Integer convertFromUPS(Integer theUPSValue)
	{
		return theUPSValue;
	}

	/** The UPS's value of a uL value (the same by default). */
	protected Integer convertToUPS(Integer theULValue)
	{
		return theULValue;
	}

	/** Hands the allowed values to the outlet group; by default no outlet group setting takes them. */
	protected void setAllowedValues(ArrayList<Integer> allowedValues, ISwitchedOutletGroup switchedOutletGroup)
	{
		// An override has to set this flag or call super. Otherwise every readData reads the full
		// list from the UPS again.
		isMinMaxFromUPS = true;
	}
}
