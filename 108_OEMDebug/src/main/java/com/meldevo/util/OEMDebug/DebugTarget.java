package com.meldevo.util.OEMDebug;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

/**
 * Writes formatted log records to the console, a file kept open, or a file capped by size.
 */
class DebugTarget
{
	/*
	 * This class is an internal class to OEMDebug that definies a target location for debug logging.
	 * The target can be either a debug file on the file system, or the console.
	 */
	private class DebugFormat
	{
		/*
		 * This class is an internal class to DebugTarget that definies a log record format. A
		 * format is simply a collection of filters and a template for formating log records that
		 * match the filter rules.
		 *
		 */
		Vector theIncludeFilters;

		Vector theExcludeFilters;

		String theFormatTemplate;
	}

	private boolean isStdOut;

	private String theDebugFilename;

	private PrintWriter theDebugWriter;

	private boolean isRandom;

	private RandomAccessFile theRandomFile;
	
	/**
	 * The cap is in kilobytes of 1000 bytes: a maxsize of 50 keeps the file at or under 50000
	 * bytes.
	 */
	int theMaxSize;

	/*
	 * Since there can be many formats at a target, a simple vector is used to keep track of the
	 * formats.
	 */
	private Vector theDebugFormats = new Vector();

	public DebugTarget()
	{
		// use system.out
		isStdOut = true;
	}

	public DebugTarget(String theFilename)
	{
		/*
		 * The debug target is a new (empty) file that is kept open for logging.
		 */
		File theDebugFile = new File(theFilename);

		try
		{
			// FileWriter without append empties an existing file, so each parse starts this target
			// fresh.
			theDebugWriter = new PrintWriter(new FileWriter(theDebugFile), true);

			isRandom = false;
			theRandomFile = null;
		}
		catch (IOException theException)
		{
			// With a null writer, print writes nothing for this target.
			theDebugWriter = null;
		}
	}
	
	public DebugTarget(String theFilename, int theMaxSize)
	{
		/*
		 * The debug target is a file whose size is limited to theMaxSize kilobytes.
		 */

		try
		{
			System.out.println("size controlled debug target");
			theDebugFilename = theFilename;
			this.theMaxSize = theMaxSize;
			
			// Opening in "rw" mode keeps existing content; records are appended after it.
			theRandomFile = new RandomAccessFile(theDebugFilename, "rw");
			isRandom = true;
			theDebugWriter = null;
			
			// trim it if needed
			
			truncate();
		}
		catch (Exception theE)
		{
			// Any failure leaves theRandomFile null, after which print drops every record for this
			// target.
			theRandomFile = null;
		}
	}
	
	private void truncate() throws IOException {

		if (theDebugFilename == null) {
			throw new IOException("File is null, can't truncate");

		}
		File truncateme = new File(theDebugFilename);

		// Truncation cuts off the end of the file, so the oldest records are kept and the latest
		// ones are lost.
		if (truncateme.exists()
				&& truncateme.length() > theMaxSize * 1000) {

			System.out.println("size over " + truncateme.length());
			if (theRandomFile != null) {
				// The open handle is closed before truncating through a second stream and reopened
				// afterwards.
				theRandomFile.close();

			}

			// Append mode opens the file without emptying it, so the channel can trim to the cap.
			try (FileOutputStream outChan = new FileOutputStream(truncateme,
					true);
					
					FileChannel f = outChan.getChannel()) {
			
			f.truncate(theMaxSize * 1000);


			} catch (FileNotFoundException | SecurityException ce) {

				System.out.println(ce);
			}

			theRandomFile = new RandomAccessFile(theDebugFilename, "rw");

		}
	}

	public void addFormat(Vector theIncludeFilters, Vector theExcludeFilters,
			String theFormatTemplate)
	{
		DebugFormat theFormat = new DebugFormat();

		theFormat.theIncludeFilters = theIncludeFilters;
		theFormat.theExcludeFilters = theExcludeFilters;
		theFormat.theFormatTemplate = theFormatTemplate;

		theDebugFormats.add(theFormat);
	}

	void processLogRecord(LogRecord theRecord)
	{
		/*
		 * scan through the entries in the format table and apply the filters. If there is a match,
		 * then use the formating template to write the entry.
		 */
		for (Enumeration theEnumeration = theDebugFormats.elements(); theEnumeration
				.hasMoreElements();)
		{
			DebugFormat theFormat = (DebugFormat) theEnumeration.nextElement();
			// A record is written once for every format whose include list matches and exclude
			// list does not; an empty include list matches nothing.
			if (matchIncludeFilters(theFormat, theRecord)
					&& !matchExcludeFilters(theFormat, theRecord))
				write(theRecord, theFormat.theFormatTemplate);
		}
	}

	private boolean matchIncludeFilters(DebugFormat theFormat, LogRecord theRecord)
	{
		boolean isMatch = false;

		/* verify there are include filters */
		if (theFormat.theIncludeFilters != null)
		{
			Iterator theIterator = theFormat.theIncludeFilters.iterator();

			/* continue until end of list or until match */
			while (theIterator.hasNext() && !isMatch)
			{
				Filter theFilter = (Filter) theIterator.next();
				isMatch = theFilter.match(theRecord);
			}
		}
		return isMatch;
	}

	private boolean matchExcludeFilters(DebugFormat theFormat, LogRecord theRecord)
	{
		boolean isMatch = false;

		/* verify there are exclude filters */
		if (theFormat.theExcludeFilters != null)
		{
			Iterator theIterator = theFormat.theExcludeFilters.iterator();

			/* continue until end of list or until match */
			while (theIterator.hasNext() && !isMatch)
			{
				Filter theFilter = (Filter) theIterator.next();
				isMatch = theFilter.match(theRecord);
			}
		}

		return isMatch;
	}

	private void write(LogRecord theRecord, String theTemplate)
	{
		StringBuffer theTemplateWork = new StringBuffer(theTemplate);

		/* scan the template and replace all variables with their values */
		replace(theTemplateWork, "{LogMessage}", theRecord.getLogMessage());
		replace(theTemplateWork, "{Timestamp}", Long.toString(theRecord.getTimestamp()));
		replace(theTemplateWork, "{DateTimestamp}", (new Date(theRecord.getTimestamp())).toString());
		replace(theTemplateWork, "{DeltaTimestamp}", Long.toString(theRecord
				.getDeltaTimestamp()));
		replace(theTemplateWork, "{StackTrace}", theRecord.getStackTrace("\t", "\n\t"));
		replace(theTemplateWork, "{SourceFile}", theRecord.getSourceFile());
		replace(theTemplateWork, "{SourceLine}", theRecord.getSourceLineAsString());
		replace(theTemplateWork, "{AssociatedObjectClass}", theRecord.getAssociatedObjectClass());
		replace(theTemplateWork, "{AssociatedObject}", theRecord.getAssociatedObject());
		replace(theTemplateWork, "{MethodName}", theRecord.getMethodName());
		replace(theTemplateWork, "{ClassName}", theRecord.getClassName());
		replace(theTemplateWork, "{PackageName}", theRecord.getPackageName());
		replace(theTemplateWork, "{ThreadName}", theRecord.getThreadName());
		replace(theTemplateWork, "{TotalMemory}", Long.toString(theRecord.getTotalMemory()));
		replace(theTemplateWork, "{FreeMemory}", Long.toString(theRecord.getFreeMemory()));
		replace(theTemplateWork, "{Severity}", theRecord.getSeverity().toString());
		replace(theTemplateWork, "{ExceptionClass}", theRecord.getExceptionClass());
		// Filled from the log message, same as {LogMessage}.
		replace(theTemplateWork, "{ExceptionMessage}", theRecord.getLogMessage());
		replace(theTemplateWork, "{ExceptionStackTrace}", theRecord.getExceptionStackTrace(
				"    ", "\n    "));
		replace(theTemplateWork, "{ExceptionOriginMethod}", theRecord.getExceptionMethodName());
		replace(theTemplateWork, "{ExceptionOriginClassName}",
				theRecord.getExceptionOriginClassName());
		replace(theTemplateWork, "{ExceptionOriginPackageName}", theRecord
				.getExceptionPackageName());
		replace(theTemplateWork, "{ExceptionOriginSourceFile}", theRecord.getExceptionSourceFile());
		replace(theTemplateWork, "{ExceptionOriginSourceLine}", theRecord
				.getExceptionSourceLineAsString());
		
		replace(theTemplateWork, "{LogRecordType}", theRecord.getRecordTypeAsString());

		replace(theTemplateWork, "{EventOid}", theRecord.getEventOidAsText());
		replace(theTemplateWork, "{EventFormatterClass}", theRecord.getEventFormatterClass());
		replace(theTemplateWork, "{EventActive}", theRecord.getEventActiveAsText());
		replace(theTemplateWork, "{EventVariableBindings}", theRecord.getEventVariableBindings(
				"    ", "\n    "));


		replace(theTemplateWork, "{ObjectId}", theRecord.getObjectIdAsText());
		replace(theTemplateWork, "{ValueClass}", theRecord.getValueClass());
		replace(theTemplateWork, "{Value}", theRecord.getValueAsText());
		replace(theTemplateWork, "{GetType}", theRecord.getGetTypeAsText());

		print(theTemplateWork.toString());
	}

	private void replace(StringBuffer theTemplate, String theToken, String theValue)
	{
		/* check the value for occurrence of token */
		if (theValue.indexOf(theToken) != -1)
			theValue = "<bad replacement string>";

		/* scan the template for the token */
		while (theTemplate.toString().indexOf(theToken) != -1)
			theTemplate.replace(theTemplate.toString().indexOf(theToken), theTemplate.toString()
					.indexOf(theToken)
					+ theToken.length(), theValue);
	}

	private void print(String theText)
	{

		if (isStdOut)
		{
			System.out.print(theText);
		}
		else if (isRandom && theRandomFile != null)
		{
			try
			{
				// trim the file if it is over the maximum size
				truncate();

				theRandomFile.seek(theRandomFile.length());
				theRandomFile.write(theText.getBytes());
			}
			catch (Exception theException)
			{

			}
		}
		else if (theDebugWriter != null)
		{
			theDebugWriter.print(theText);
			theDebugWriter.flush();
		}
	}
}
