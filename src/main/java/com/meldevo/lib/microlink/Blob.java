package com.meldevo.lib.microlink;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Blob
{

	private final static Logger logger = LogManager.getLogger(Blob.class);

	private final static int kHeaderSize = 8; // MicroLink header
	private final static int kDescriptorParsingVersionOffset = 8; // Descriptor Parsing Version
	private final static int kDescriptorHeaderSize = 4;

	// Described
	private final static int kDescribedDataPointerSize = 2;
	private final static int kDescribedDataPointerOffset = 10;

	// Blob
	private Row[] theRows;
	private Row0 theRow0;
	private boolean theInitedFlag=false;

	public Blob()
	{
	}	

	/**
	 * Copy constructor: the rows and row 0 are copied one by one, so the new blob does not share
	 * the array with rhs. If any of them is null, the blob stays empty and not inited.
	 */
	public Blob(Blob rhs)
	{


		if ((rhs!=null) && (rhs.theRows!=null)  && (rhs.theRow0!=null))
		{
			theRows=new Row[rhs.theRows.length];

			this.theRow0= new Row0(rhs.theRow0);
			for (int i = 0; i < rhs.theRows.length; i++)
			{
				theRows[i] = new Row(rhs.theRows[i]);
			}
			this.theInitedFlag=rhs.theInitedFlag;
		}
	}

	// this methods allocates the rows so that they can be inserted.
	public boolean init(Row0 row0)
	{
		boolean success = false;

		if (row0.getRowNumber() == 0)
		{
			// The flag is set for any row 0, even one that reports no rows. In that case theRows
			// stays null, and a later setRow would fail on theRows.length.
			theInitedFlag = true;
			if (logger.isDebugEnabled()) {
			    logger.debug("init Row 0");
			}
			logger.info(String.format("init(), ups id: %d-%d", row0.getSeriesId(), row0.getSeriesDataVersion()));
			if (row0.getNumberOfRows() > 0)
			{
				theRow0 = row0;
				theRows = new Row[theRow0.getNumberOfRows()];
				// Row 0 is also kept in the rows array, so reads at offset 0 go through the same
				// path as the other rows.
				theRows[0] = theRow0;
				success = true;
			}
			else
			    logger.info("init() - returns false");
		}
		return success;
	}

	/*******************************************************************
	 *
	 * Returns the chars between param_first_char_offset and
	 * param_first_char_offset + param_char_count, read across the rows.
	 * Rows that have not been set yet yield zero chars.
	 * 
	 * @param param_first_char_offset
	 *            the 0-based position in the rows at which to start retrieving data.
	 * @param param_char_count
	 *            the number of chars to return. Invalid values: (param_char_count <= 0).
	 * @return the requested chars, or null if the blob is not inited, the range is
	 *         out of bounds or a row holds invalid data.
	 *         
	 *******************************************************************/

	public char[] copyDeviceDescriptorCharArray()
	{
		// Needs an inited blob, because theRow0 is read without a null check; a zero total returns
		// null.
		int total_no_of_chars = this.getNumberOfRows() * this.getRowSize();
		char[] CharArrayWithAllRowSize = null;

		if (total_no_of_chars > 0)
		{
			CharArrayWithAllRowSize = this.copyDeviceDescriptorCharArray(0, total_no_of_chars);
		}
		return CharArrayWithAllRowSize;
	}

	public char[] copyDeviceDescriptorCharArray(int param_first_char_offset, int param_char_count)
	{
		// -- init variables

		char[] theRowDataArray = null;
		char[] return_array = null;

		int i_return_array = 0;
		int my_return_array_size = 0;

		int my_array_highest_index = 0;
		int row_offset = 0;
		int data_count = 0;
		int total_no_of_chars = 0;
		int current_row = 0;
		int row_size = 0;

		if (theInitedFlag==true)
		{
			row_size = theRow0.getRowSize();
			total_no_of_chars = (theRow0.getNumberOfRows() * row_size);
			my_array_highest_index = total_no_of_chars - 1;

			// -- error checking
			try
			{
				// The range must lie fully inside rows times row size; otherwise null is returned
				// and nothing is logged.
				if ((param_char_count >= 1) && 
						(param_first_char_offset >= 0) && 
						((param_first_char_offset + (param_char_count -1)) <= my_array_highest_index))
				{
					// -- init return_array

					return_array = new char[param_char_count];

					i_return_array = 0;
					my_return_array_size = param_char_count;
					// Row index and column within it come from the absolute offset; with a row
					// size of 16, offset 37 starts in row 2 at column 5.
					current_row = param_first_char_offset / row_size;
					row_offset = param_first_char_offset % row_size;
					theRowDataArray = new char[row_size];

					// Loop until all data is returned
					// If you ask for XXX bytes from a long string, it will return XXX bytes
					while (my_return_array_size > 0)
					{
						// get the smaller of two values:
						// min ( available bytes left in this row , requested number of bytes left )

						data_count = (row_offset +  my_return_array_size);

						// Caps the copy at the row end; with a row size of 16, offset 5 and 20
						// chars left, data_count is 25 and is cut to 16.
						if (data_count > row_size) // means there's more bytes there to copy
						{
							data_count = row_size;
						}

						// begin copy

						if (theRows[current_row] == null)
						{
							// row empty, so the requested data from it is left as zero chars
							theRowDataArray = new char[row_size];
							current_row++;
						}
						else
						{

							if (theRows[current_row].isValid())
							{
								// return the row
								theRowDataArray = theRows[current_row++].getRowDataOnly();
							}
							else
							{
								// One invalid row makes the whole read return null, even when
								// earlier rows were already copied.
								return (null);
							}
						} // end copy

						// Copies only from row_offset up to data_count, so the first row is read
						// from its offset and later rows from column 0.
						for (int sub_row_copy_index = row_offset; sub_row_copy_index < (data_count); sub_row_copy_index++)
						{
							return_array[i_return_array++] = theRowDataArray[sub_row_copy_index];
							my_return_array_size--;
						}
						// we have consumed the row offset
						row_offset = 0;
					}
				} // end error checking
			} // end try
			catch (Exception e)
			{
			    logger.error(e);
			}
		}
		else
		{
		    logger.error("Blob error: blob not inited yet!");
		}
		return return_array;
	} // end CopyDescriptorCharArray

	// update a row from a read from the file.
	public boolean setRow(Row rhs)
	{
		boolean returnvalue = false;
		int rownumber = rhs.getRowNumber();

		if (!theInitedFlag)
		{
			logger.error("Blob Not inited yet!");
		}
		else
		{
			// A row number outside the allocated range is dropped and false is returned; a row
			// that is already set is overwritten.
			if ((rownumber >= 0) && (rownumber < theRows.length))
			{
				theRows[rownumber] = rhs;
				returnvalue = true;
			}
		}

		return returnvalue;
	}

	/**
	 * Needs init to have allocated theRows first.
	 */
	public boolean isLastRow(Row rhs)
	{
		// getRowNumber is zero based, so number of rows will be theRows.length -1
		return rhs.getRowNumber() == theRows.length - 1;
	}

	private String getPrintableData(char[] dataByte)
	{
		StringBuffer charbuffer = new StringBuffer();
		int i;
		if (dataByte != null)
		{
			for (i = 0; i < dataByte.length; i++)
			{
				charbuffer.append(getPrintableChar(dataByte[i]) + " ");
			}
		}
		return charbuffer.toString();
	}

	private String getPrintableChar(char data)
	{
		// pad single hex digits with a leading zero
		String preString = "";
		// Values up to 15 would print as one hex digit, so the zero keeps every char at two
		// digits.
		if (data <= 15)
		{
			preString = "0";
		}
		return preString + Integer.toHexString(data).toUpperCase();
	}

	/**********************************************************************************************************************************
	 * Derived functions that return useful info for reading the described char[]
	 **********************************************************************************************************************************/

	public int getDescribedDataOffset()
	{
		// Returns -1 when row 0 is missing, no descriptor is present or the pointer cannot be
		// read.
		int offset = -1;
		if ((theRow0 != null) && (theRow0.isDescriptorPresent()))
		{
			// ( RowSize * Row# ) + Col#
			char[] high_low = null;
			high_low = copyDeviceDescriptorCharArray(kDescribedDataPointerOffset, kDescribedDataPointerSize);
			if ((high_low != null) && (high_low.length >= 2))
			{
				// The two pointer chars are a row number and a column; with a row size of 16, high
				// 3 and low 4 give offset 52.
				offset = (((int) high_low[0]) * theRow0.getRowSize()) + (int) high_low[1];
			}
		}
		return offset;
	}

	// Get the first kHeaderSize chars, which constitute the MicroLink header
	public char[] getMicroLinkHeader()
	{
		return copyDeviceDescriptorCharArray(0, kHeaderSize);
	}

	public int getNumberOfRows()
	{
		return theRow0.getNumberOfRows();
	}

	public boolean isImplicitStuffingUsed()
	{
		return theRow0.isImplicitStuffingUsed();
	}

	public boolean isAuthenticationRequired()
	{
		return theRow0.isAuthenticationRequired();
	}

	public int getRowSize()
	{
		return theRow0.getRowSize();
	}

	// returns MicroLink device descriptor parsing version, or -1 if not available
	public int getDescriptorParsingVersion()
	{
		int version = -1;
		if ((theRow0 != null) && (theRow0.isDescriptorPresent()))
		{
			char[] versionArray = null;
			// Reads the single char just after the header, at offset 8.
			versionArray = copyDeviceDescriptorCharArray(kDescriptorParsingVersionOffset, 1);
			if ((versionArray != null) && (versionArray.length >= 1))
			{
				version = (int) versionArray[0];
			}
		}
		return version;
	}

	public int getSeriesID(){
		return theRow0.getSeriesId();
	}
	
	public int getSeriesDataVersion(){
		return theRow0.getSeriesDataVersion();
	}

}
