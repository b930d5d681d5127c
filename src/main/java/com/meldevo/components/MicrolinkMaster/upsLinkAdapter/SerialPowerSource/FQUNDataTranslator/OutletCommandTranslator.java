package com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.FQUNDataTranslator;

import com.meldevo.components.MicrolinkMaster.data.IMicroLinkDataType;
import com.meldevo.components.MicrolinkMaster.data.MicroLinkBitfield;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.Interfaces.IFQUIDDataTranslator;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.Interfaces.ISerialUPS;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.SerialPowerSource;
import com.meldevo.util.Utils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Sends the outlet group commands of the USB adapter's translator to the serial UPS: turn off
 * with delay ("K", twice, 1.5 s apart, under the power source's lock) and shut down with delay
 * ("S", the shutdown on battery). A read gives the bits of the last command the UPS took.
 */
public class OutletCommandTranslator implements IFQUIDDataTranslator
{
	private static final Logger theLogger = LogManager.getLogger(OutletCommandTranslator.class);

	private static final int TURN_OFF_WITH_DELAY = 0x1184;
	private static final int SHUTDOWN_WITH_DELAY = 0x11C8;

	private final SerialPowerSource theSerialPowerSource;
	private int theLastWrittenValue = 0;

	public OutletCommandTranslator(SerialPowerSource aSerialPowerSource)
	{
		theSerialPowerSource = aSerialPowerSource;
	}

	@Override
	public boolean writeData(ISerialUPS theUPS, char[] theDataToWrite)
	{
		Integer command = Utils.convertCharArrayToInteger(theDataToWrite);
		boolean result = false;
		theSerialPowerSource.getLock().lock();
		try
		{
			if (command != null && command == TURN_OFF_WITH_DELAY)
			{
				theUPS.writeAndRead("K");
				Thread.sleep(1500);
				result = "OK".equals(theUPS.writeAndRead("K"));
			}
			else if (command != null && command == SHUTDOWN_WITH_DELAY)
			{
				result = "OK".equals(theUPS.writeAndRead("S"));
			}
			else
			{
				theLogger.warn("Unsupported outlet command: " + command);
			}
		}
		catch (Exception e)
		{
			theLogger.error("Outlet command " + command + " failed: " + e);
		}
		finally
		{
			theSerialPowerSource.getLock().unlock();
		}
		if (result)
		{
			theLastWrittenValue = command;
		}
		return result;
	}

	@Override
	public IMicroLinkDataType readData(ISerialUPS theUPS) throws Exception
	{
		MicroLinkBitfield bitfield = new MicroLinkBitfield(2, false);
		bitfield.setMaskHex("51CC");
		for (int bit : Utils.convertuLBitfieldToArrayOfEnabledBits(theLastWrittenValue, 16))
		{
			bitfield.setBit(bit);
		}
		return bitfield;
	}
}
