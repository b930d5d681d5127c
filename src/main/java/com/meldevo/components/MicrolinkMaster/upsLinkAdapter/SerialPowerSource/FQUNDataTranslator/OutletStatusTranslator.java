package com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.FQUNDataTranslator;

import com.meldevo.components.MicrolinkMaster.data.IMicroLinkDataType;
import com.meldevo.components.MicrolinkMaster.data.MicroLinkBitfield;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.Interfaces.IFQUIDDataTranslator;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.Interfaces.ISerialUPS;

/**
 * Translates the status of the serial UPS's one outlet group: bit 0, its output on, which the
 * USB adapter's translator sets too; the serial UPS reports no pending turn-off or turn-on.
 */
public class OutletStatusTranslator implements IFQUIDDataTranslator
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
		// 0x0709 defines bits 0, 3, 8, 9 and 10. Only bit 0 is ever set, without reading the UPS.
		bitfield.setMaskHex("0709");
		bitfield.setBit(0);
		return bitfield;
	}
}
