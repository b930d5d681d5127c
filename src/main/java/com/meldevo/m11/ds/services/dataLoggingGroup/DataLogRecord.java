package com.meldevo.m11.ds.services.dataLoggingGroup;

import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.IDataSource;

import java.io.Serializable;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Vector;

/**
 * This class represents a single row, date and sample data, for a data log.
 */
public class DataLogRecord implements Serializable
{
	private String kTheDateFormatText = "MM/dd/yyyy HH:mm:ss";

	private String kDateTitle = "Date and Time";
	private String kDelim = "\t";
	private String kNA = "N/A";
	private Date theDate;
	private Vector theColumns;
	private Vector theSample;

	/**
	 *
	 * @param theColumns a data structure contain the data log columns
	 */
	public DataLogRecord(Vector theColumns)
	{
		this.theColumns = theColumns;
	}
	
	public String getValueByCol(int col)
	{
		return (String) this.theSample.elementAt(col);
	}
	
	public DataLogColumn getDataLogColumnByCol(int col)
	{
		return (DataLogColumn) this.theColumns.elementAt(col);
	}

	public Date getDate()
	{
		return this.theDate;
	}

	/**
	 * Parse a line (row) of data records.
	 * @param line String
	 */
	public void parseLine(String line)
	{
		theSample = new Vector();
		try
		{
			// Read and decode the data line

			ParsePosition p = new ParsePosition(0);
			SimpleDateFormat outputFormat = new SimpleDateFormat(kTheDateFormatText);
			// Dates are parsed in the local time zone; a line without a leading date leaves the
			// index at 0 and theDate null.
			theDate = outputFormat.parse(line, p);
			Enumeration e = theColumns.elements();
			int index = p.getIndex();
			while (e.hasMoreElements())
			{
				DataLogColumn col = (DataLogColumn) e.nextElement();
				// A line with fewer fields than columns makes later calls return line.length()
				// repeatedly, and substring then throws, sending the whole record to the N/A
				// fallback.
				int delimIndex = FindNextDelimiter(line, p);
				// index+1 skips the delimiter before each field; for the first field it skips the
				// character right after the date, which is the tab written by formatLine.
				theSample.add(line.substring(index+1, delimIndex));
				index = delimIndex;
			} 
		} 
		catch (Exception e) 
		{ // If we failed to parse the column, fill in N/A everywhere
			Calendar defaultObject = new GregorianCalendar();
			// Year 0, month 0, day 0 marks an unparsable row; day 0 rolls back to the last day of
			// the previous month, and seconds keep the current value.
			defaultObject.set(0,0,0,0,0);
			theDate = defaultObject.getTime();
			theSample = new Vector();
			for (int i = 0; i < theColumns.size(); i++)
				theSample.add(i, kNA);
		}
	}


	/**
	 * Takes a sample of every column from the data source.
	 * @param ds User defined data source used for specifying the information to be collected.
	 * @return true if at least one column could be read
	 */

	public boolean takeSample(IDataSource ds)
	{
		boolean okay = false;
		String s;
		theDate = new Date();
		theSample = new Vector();
		for (int i = 0; i < theColumns.size(); i++)
		{
			DataLogColumn col = (DataLogColumn) theColumns.elementAt(i);
			try
			{
				Object value  = ds.get(col.getObjectId()).getValue();
				// tag 3 holds the column's formatter
				IFormatter f = (IFormatter) ds.get(col.getObjectId(), 3).getValue();
				if (null != f) 
				{
					s = f.format(value);
				} 
				else 
				{
					// A null value throws here and is caught, giving "N/A" for that column.
					s = value.toString();
				}
				// One readable column is enough to report success; unreadable columns still get
				// "N/A" so column positions stay aligned with theColumns.
				okay = true;
			} 
			catch (Exception e) 
			{ // If we failed to add the column, fill in N/A, otherwise with the value
				s = kNA;
			}
			theSample.add(i, s);
		}
		return okay;
	}

	public String formatLine()
	{
		SimpleDateFormat outputFormat = new SimpleDateFormat(kTheDateFormatText);
		// Throws NullPointerException if neither parseLine nor takeSample has run, since theDate
		// and theSample are unset.
		StringBuffer buffer = new StringBuffer(outputFormat.format(theDate));
		buffer.append(kDelim);
		Enumeration e = theSample.elements();
		while (e.hasMoreElements())
		{
			buffer.append((String) e.nextElement());
			if (e.hasMoreElements()) buffer.append(kDelim);
		}
		return buffer.toString();
	}
	
	public int lookupObjectId(ObjectId oid) throws InvalidObjectIdException
	{
		int retval = -1;
		for (int i =0; i < this.theColumns.size(); i++) 
		{
			DataLogColumn column = (DataLogColumn) theColumns.elementAt(i);
			ObjectId id = column.getObjectId();
			if (id.equals(oid)) 
			{
				retval = i;
				break;
			}
		}
		if (-1 == retval)
		{
			InvalidObjectIdException e = new InvalidObjectIdException();
			throw e;
		}
		return retval;
	}

	public String formatHeader()
	{
		String s = kDateTitle + kDelim;
		Enumeration e = theColumns.elements();
		while (e.hasMoreElements())
		{
			DataLogColumn col = (DataLogColumn) e.nextElement();
			s = s.concat(col.getTitle());
			if (e.hasMoreElements()) s = s.concat(kDelim);
		}
		return s;
	}

	public int getNumCols()
	{
		return theColumns.size();
	}

	private int FindNextDelimiter(String line, ParsePosition p)
	{
		int start = p.getIndex();
		// Searching from start+1 steps past the delimiter at the current position.
		int delimIndex = line.indexOf(kDelim.charAt(0), start+1);
		if (delimIndex == -1) delimIndex = line.length();
		p.setIndex(delimIndex);
		return delimIndex;
	}
}
