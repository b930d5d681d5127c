package com.meldevo.components.MicrolinkMaster.data;

/**
 * A MicroLink binary point string (type 905): a fixed point number of 7 to 16 bytes, kept as its
 * bytes and set from hex as a binary value is, with optional limits (hex strings of its size) that
 * the device descriptor carries after the max/min operator.
 */
public class MicroLinkBinaryPointString extends MicroLinkBinary
{
	private String theMaxString = null;
	private String theMinString = null;

	public MicroLinkBinaryPointString(int aMaxSize)
		throws Exception
	{
		super(aMaxSize);
	}

	public int getType()
	{
		return 905;
	}

	public void setMaxString(String aMaxHexString)
	{
		theMaxString = aMaxHexString;
	}

	public void setMinString(String aMinHexString)
	{
		theMinString = aMinHexString;
	}

	public String getMaxString()
	{
		return theMaxString;
	}

	public String getMinString()
	{
		return theMinString;
	}

	public void appendTypeSpecificExtraDeviceDescriptorInfo(boolean aIncludeMaxMinInfo, StringBuffer aParams)
	{
		super.appendTypeSpecificExtraDeviceDescriptorInfo(aIncludeMaxMinInfo, aParams);
		// Limits are written only when asked for and when both are set. The max comes before the
		// min.
		if (aIncludeMaxMinInfo && (theMaxString != null) && (theMinString != null))
		{
			aParams.append(ReservedOperators.kMaxMinOp.getId());
			aParams.append(theMaxString);
			aParams.append(theMinString);
		}
	}
}
