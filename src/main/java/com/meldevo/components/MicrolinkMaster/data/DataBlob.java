package com.meldevo.components.MicrolinkMaster.data;

import com.meldevo.components.MicrolinkMaster.util.TypeUtil;

import java.util.Arrays;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The data blob the master engine serves to the UPS link, laid out from a series file in rows
 * of the series' row length: the MicroLink header (MicroLinkHeader, with the number of rows),
 * the descriptor header (parsing version, and the row and offset of the described data), the
 * device descriptor (SeriesFile.getDescriptorBytes), the undescribed filler bytes up to the
 * described data start (UndescribedDataHeader), then each usage's value in the series' order.
 * Each usage's data element is given its place (row, offset in row, offset in the described
 * data).
 */
public class DataBlob
{
	private static final Logger theLogger = LogManager.getLogger(DataBlob.class);

	/** The descriptor parsing version the UPS link's DeviceDescriptorParser reads. */
	private static final byte kDescriptorParsingVersion = 1;

	/** The MicroLink header's size, then the descriptor header's. */
	private static final int kHeaderSize = 8;
	private static final int kDescriptorHeaderSize = 4;

	private final SeriesFile theSeries;
	private final Vector<Usage> theUsages = new Vector<Usage>();
	private byte[] theBytes;
	private int theRowLength;

	/** The number of rows of the blob. */
	public int theNumRows;

	public DataBlob(SeriesFile aSeries)
	{
		theSeries = aSeries;
	}

	/**
	 * Lays the blob out from the series file.
	 *
	 * @throws Exception if the series file lacks a header value or its usages
	 */
	public synchronized void initialize() throws Exception
	{
		theRowLength = Integer.parseInt(theSeries.getRowLength());
		int describedRow = Integer.parseInt(theSeries.getDescribedDataStartRow());
		int describedOffset = Integer.parseInt(theSeries.getDescribedDataStartOffset());
		// The described data start as a byte offset in the blob. For example, row 3 and offset 4
		// in rows of 16 bytes give 52.
		int describedStart = describedRow * theRowLength + describedOffset;

		// Cleared first so that a second initialize does not add the usages again. Null usages
		// from the series are left out.
		theUsages.clear();
		for (Usage u : theSeries.getAllUsages())
		{
			if (u != null)
			{
				theUsages.add(u);
			}
		}
		int dataSize = 0;
		for (Usage u : theUsages)
		{
			dataSize += u.getByteWidth();
		}
		// Rounds up to whole rows that hold the described data start plus every usage's width, but
		// never fewer rows than the series file gives. For example, start 52 and 30 data bytes in
		// rows of 16 give (52 + 30 + 15) / 16 = 6 rows.
		theNumRows = Math.max((describedStart + dataSize + theRowLength - 1) / theRowLength,
				Integer.parseInt(theSeries.getNumberOfRows()));
		theBytes = new byte[theNumRows * theRowLength];

		MicroLinkHeader header = new MicroLinkHeader(theSeries);
		header.setNumRows(theNumRows);
		System.arraycopy(header.getBytes(), 0, theBytes, 0, kHeaderSize);

		// The descriptor header's byte 1 is left zero. The row and offset are cast to a byte, so
		// only their low 8 bits are kept.
		theBytes[kHeaderSize] = kDescriptorParsingVersion;
		theBytes[kHeaderSize + 2] = (byte) describedRow;
		theBytes[kHeaderSize + 3] = (byte) describedOffset;
		int position = kHeaderSize + kDescriptorHeaderSize;

		byte[] descriptor = TypeUtil.getByteArrayFromHexString(theSeries.getDescriptorBytes(false));
		if (descriptor != null)
		{
			// The descriptor must end at or before the described data start, or it would run into
			// the usage values.
			if (position + descriptor.length > describedStart)
			{
				throw new Exception("Device descriptor of " + descriptor.length
						+ " bytes exceeds the described data start " + describedStart);
			}
			System.arraycopy(descriptor, 0, theBytes, position, descriptor.length);
			position += descriptor.length;
		}

		// The filler starts where the descriptor ends. It is cut to the room left before the
		// described data start.
		byte[] filler = new UndescribedDataHeader(theSeries, position / theRowLength,
				position % theRowLength).getBytes();
		if (filler != null)
		{
			System.arraycopy(filler, 0, theBytes, position, Math.min(filler.length, describedStart - position));
		}

		position = describedStart;
		// Usages follow one another from the described start. Each takes its full byte width even
		// when its value is null or shorter, and a longer value is cut to the width.
		for (Usage u : theUsages)
		{
			DataElement element = u.getParentRef();
			element.setBlobPosition(position / theRowLength, position % theRowLength, position - describedStart);
			byte[] value = u.getValueByteArray();
			if (value != null)
			{
				System.arraycopy(value, 0, theBytes, position, Math.min(value.length, u.getByteWidth()));
			}
			position += u.getByteWidth();
		}
		theLogger.debug("Blob of " + theNumRows + " rows of " + theRowLength + " bytes, " + theUsages.size() + " usages");
	}

	/**
	 * @return the usages of the blob, in the series' order
	 */
	public Vector<Usage> getAllUsages()
	{
		// This is the blob's own vector, not a copy; a later initialize clears and refills it.
		return theUsages;
	}

	/**
	 * Writes a usage's value into the blob.
	 *
	 * @param aRow the row
	 * @param anOffset the offset in the row
	 * @param aWidth the usage's width
	 * @param aData the value's bytes
	 * @return 0 when written, 1 when the place lies outside the blob
	 */
	public synchronized int masterSetData(byte aRow, byte anOffset, byte aWidth, byte[] aData)
	{
		// Row and offset are unsigned bytes, 0 to 255. At most the smaller of aWidth and
		// aData.length is written.
		int position = (aRow & 0xFF) * theRowLength + (anOffset & 0xFF);
		int length = Math.min(aWidth & 0xFF, aData.length);
		if (position + length > theBytes.length)
		{
			theLogger.error("masterSetData outside the blob: row " + (aRow & 0xFF) + " offset " + (anOffset & 0xFF));
			return 1;
		}
		System.arraycopy(aData, 0, theBytes, position, length);
		return 0;
	}

	/**
	 * @param aRow the row number
	 * @return a copy of the row's bytes
	 */
	public synchronized byte[] getRowCopy(int aRow)
	{
		// The row is not checked here. Arrays.copyOfRange zero-fills the part past the blob and
		// throws when the row starts beyond it.
		return Arrays.copyOfRange(theBytes, aRow * theRowLength, (aRow + 1) * theRowLength);
	}
}
