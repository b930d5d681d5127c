package com.meldevo.components.MicrolinkMaster.data;

/**
 * A MicroLink binary value (type 906): bytes of a size the series file gives, set from hex.
 */
public class MicroLinkBinary extends MicroLinkString
{
	public MicroLinkBinary(int aMaxSize)
		throws Exception
	{
		super(aMaxSize);
	}

	public int getType()
	{
		return 906;
	}

	/** Sets the value, of aSize bytes, from its hex string. */
	public void setValueFromSizedString(int aSize, String aHexString)
		throws Exception
	{
		// The size goes through the string path with no text, and then the bytes come from the
		// hex.
		super.setValueFromSizedString(aSize, "");
		setValueFromHexString(aHexString);
	}
}
