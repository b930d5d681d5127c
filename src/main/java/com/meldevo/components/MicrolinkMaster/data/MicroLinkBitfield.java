package com.meldevo.components.MicrolinkMaster.data;

import com.meldevo.components.MicrolinkMaster.util.TypeUtil;

import java.util.Vector;

/**
 * A MicroLink bit field (type 902): an unsigned value of 1 to 8 bytes whose bits are set and
 * cleared one by one, with the mask of the bits the device supports and the dictionary's
 * description of each bit. The device descriptor carries the mask after the bit mask operator.
 */
public class MicroLinkBitfield extends AbstractMicroLinkDataType
{
	private boolean theExclusiveBoolean;
	private long theMask;
	private Vector<BitFieldValue> theBitInfoVector = new Vector<BitFieldValue>();

	/**
	 * @param aSize the size in bytes
	 * @param anExclusiveBoolean true when only one bit may be set at a time
	 */
	public MicroLinkBitfield(int aSize, boolean anExclusiveBoolean)
		throws Exception
	{
		super(false, aSize, false);
		theExclusiveBoolean = anExclusiveBoolean;
		// The mask starts at the largest value the field can hold until setMaskHex narrows it.
		theMask = getMaxPossibleValue();
	}

	public int getType()
	{
		return 902;
	}

	public boolean isExclusive()
	{
		return theExclusiveBoolean;
	}

	/** Sets one bit; an exclusive bit field clears the others. */
	public void setBit(int aBit)
		throws Exception
	{
		checkBit(aBit);
		// An exclusive field starts from zero, so only the new bit stays set.
		long value = theExclusiveBoolean ? 0L : getValueAsLong();
		setValueFromLong(value | (1L << aBit));
	}

	public void setBit(Integer aBit)
		throws Exception
	{
		setBit(aBit.intValue());
	}

	public void clearBit(int aBit)
		throws Exception
	{
		checkBit(aBit);
		setValueFromLong(getValueAsLong() & ~(1L << aBit));
	}

	private void checkBit(int aBit)
		throws Exception
	{
		// Valid bits run from 0 to size × 8 − 1, for example 0 to 15 for 2 bytes. The 1L shifts
		// reach bits above 31.
		if ((aBit < 0) || (aBit >= getSize() * 8))
		{
			throw new Exception("bit " + aBit + " is outside a bit field of " + getSize() + " bytes");
		}
	}

	/** Sets the mask of the supported bits from its hex string. */
	public void setMaskHex(String aMaskHex)
		throws Exception
	{
		byte[] maskBytes = TypeUtil.getByteArrayFromHexString(aMaskHex);
		// A mask shorter than the field is accepted.
		if (maskBytes.length > getSize())
		{
			throw new Exception("mask " + aMaskHex + " is larger than the bit field's " + getSize() + " bytes");
		}
		theMask = TypeUtil.unsignedBytesToLong(maskBytes);
	}

	/** The mask as hex, two digits a byte of the bit field. */
	public String getMaskHexStr()
	{
		StringBuffer maskHex = new StringBuffer();
		// Most significant byte first. For example, mask 0x0103 on 2 bytes gives the bytes 01 then
		// 03.
		for (int i = getSize() - 1; i >= 0; i--)
		{
			maskHex.append(toHexString((byte) (theMask >>> (i * 8))));
		}
		return maskHex.toString();
	}

	/** Adds the dictionary's description of one bit. */
	public void addBitInfo(BitFieldValue aBitFieldValue)
	{
		theBitInfoVector.add(aBitFieldValue);
	}

	/** The dictionary's descriptions of the bits (BitFieldValue). */
	public Vector getBitInfoVector()
	{
		return theBitInfoVector;
	}

	public void appendTypeSpecificExtraDeviceDescriptorInfo(boolean aIncludeMaxMinInfo, StringBuffer aParams)
	{
		// The parent always gets false, because a bit field carries its mask in the descriptor and
		// no max/min.
		super.appendTypeSpecificExtraDeviceDescriptorInfo(false, aParams);
		aParams.append(ReservedOperators.kBitMaskOp.getId());
		aParams.append(getMaskHexStr());
	}
}
