package com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.FQUNDataTranslator;

import com.meldevo.components.MicrolinkMaster.data.IMicroLinkDataType;
import com.meldevo.components.MicrolinkMaster.data.MicroLinkBitfield;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.Interfaces.IFQUIDDataTranslator;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.Interfaces.ISerialUPS;

/**
 * Translates the power system error bitfield: bit 0, output overload, from the serial UPS's
 * status register ("Q", bit 5), as the USB adapter's translator reads the overload usage.
 */
public class PowerSystemErrorTranslator implements IFQUIDDataTranslator
{
	@Override
	public boolean writeData(ISerialUPS theUPS, char[] theDataToWrite)
	{
		return false;
	}

	@Override
	public IMicroLinkDataType readData(ISerialUPS theUPS) throws Exception
	{
		MicroLinkBitfield bitfield = new MicroLinkBitfield(2, false);
		// Only bit 0 is defined. It is set when UPS state bit 5 is set.
		bitfield.setMaskHex("0001");
		if (TranslatorUtils.checkUPSState(theUPS, 5))
		{
			bitfield.setBit(0);
		}
		return bitfield;
	}
}
