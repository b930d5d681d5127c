package com.meldevo.components.MicrolinkMaster.data;

/**
 * A header of the MicroLink data blob (the MicroLink header of row 0, the undescribed data header):
 * where it starts in the blob and its bytes.
 */
public interface IHeader
{
	/** The blob row the header starts in. */
	public int getStartingRow();

	/** The offset in that row. */
	public int getOffset();

	/** The header's bytes as they stand in the blob. */
	public byte[] getBytes();

	/** The header's bytes as a hex string. */
	public String getStringValue();

	/** The number of bytes of the header. */
	public int getHeaderByteLength();
}
