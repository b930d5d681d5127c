package com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.FQUNDataTranslator;

import com.meldevo.components.MicrolinkMaster.data.IMicroLinkDataType;
import com.meldevo.components.MicrolinkMaster.data.MicroLinkBitfield;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.Interfaces.IFQUIDDataTranslator;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.Interfaces.ISerialUPS;

/**
 * Translates the input status bitfield from the serial UPS's status register ("Q"), with the
 * bits the USB adapter's translator sets: 0 input acceptable (on line), 4 input not acceptable,
 * 5 boosting (SmartBoost, bit 2), 6 trimming (SmartTrim, bit 1).
 */
public class InputStatusTranslator implements IFQUIDDataTranslator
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
		// 0x0071 defines bits 0, 4, 5 and 6.
		bitfield.setMaskHex("0071");
		String register = TranslatorUtils.convertHexToDecimal(read(theUPS, "Q"));
		// Exactly one of bits 0 and 4 is always set: register bit 3 gives 0, its absence gives 4.
		bitfield.setBit(TranslatorUtils.checkIfBitSet(register, 3) ? 0 : 4);
		if (TranslatorUtils.checkIfBitSet(register, 2))
		{
			bitfield.setBit(5);
		}
		if (TranslatorUtils.checkIfBitSet(register, 1))
		{
			bitfield.setBit(6);
		}
		return bitfield;
	}
}
