package com.meldevo.components.MicrolinkMaster.data;

/**
 * The value of a MicroLink usage. Its type code says which kind it is: 901 enumeration, 902 bit
 * field, 903 binary point integer, 904 string, 905 binary point string, 906 binary.
 */
public interface IMicroLinkDataType
{
	/** The type code (901 to 906). */
	public int getType();

	/** The size of the value in bytes. */
	public int getSize();

	public void clear();

	public void setValueFromByteArray(byte[] aByteArray) throws Exception;

	public void setValueFromHexString(String aHexString) throws Exception;

	public byte[] getValueByteArray();

	/** The value as a number string: 1 decimal, 2 hex. */
	public String getValueAsNumericString(int aFormat);

	/** The value as the hex string that stands for it in the described data of the blob. */
	public String getValueStringForDescribedData();

	/** Appends what the device descriptor says of the value beside the usage id (size, limits). */
	public void appendTypeSpecificExtraDeviceDescriptorInfo(boolean aIncludeMaxMinInfo, StringBuffer aParams);

	/** Sets the value that a slave device reports. */
	public void setSlaveValueFromByteArray(String aDeviceName, byte[] aByteArray) throws Exception;

	public void setSlaveValueFromHexString(String aDeviceName, String aHexString) throws Exception;

	/**
	 * DataDictionary clones the dictionary's value so that each looked-up usage holds its own.
	 */
	public Object clone() throws CloneNotSupportedException;
}
