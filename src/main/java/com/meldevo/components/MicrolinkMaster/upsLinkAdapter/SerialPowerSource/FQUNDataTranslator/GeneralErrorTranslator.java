package com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.FQUNDataTranslator;

import com.meldevo.components.MicrolinkMaster.data.IMicroLinkDataType;
import com.meldevo.components.MicrolinkMaster.data.MicroLinkBitfield;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.Interfaces.IFQUIDDataTranslator;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.Interfaces.ISerialUPS;

/**
 * Translates the general error bitfield: bit 0, an internal fault, which the serial UPS
 * reports in its abnormal condition register ("'", any bit set).
 */
public class GeneralErrorTranslator implements IFQUIDDataTranslator
{
	@Override
	public boolean writeData(ISerialUPS theUPS, char[] theDataToWrite)
	{
		// Read only: writes always return false.
		return false;
	}

	@Override
	public IMicroLinkDataType readData(ISerialUPS theUPS) throws Exception
	{
		MicroLinkBitfield bitfield = new MicroLinkBitfield(2, false);
		// Only bit 0 is defined.
		bitfield.setMaskHex("0001");
		String register = read(theUPS, "'");
		// A missing or "NA" register leaves bit 0 clear. Any nonzero register sets it, whichever
		// bit of the register is set.
		if (register != null && !"NA".equals(register) && Integer.parseInt(TranslatorUtils.convertHexToDecimal(register)) != 0)
		{
			bitfield.setBit(0);
		}
		return bitfield;
	}
}
