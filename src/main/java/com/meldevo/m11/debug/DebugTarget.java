/*
 * Writes log records to standard output, a plain file, or a size-limited file, formatting each one
 * through a template. Callers register formats with addFormat, each pairing include and exclude
 * filter lists with a template. processLogRecord runs each record through every format, and for
 * each match write fills the template's placeholders and print sends the text to the chosen sink.
 * The constructor used picks the sink: print checks standard output first, then the random-access
 * file, then the writer. The size-limited constructor trims an oversized existing file once when
 * it opens it, keeping its newest lines.
 */
package com.meldevo.m11.debug;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

class DebugTarget {
	/**
	 * Formats in the order added; a record that matches several formats is written once per match.
	 */
	private Vector theDebugFormats = new Vector();
	private PrintWriter theDebugWriter;
	private boolean isStdOut;
	private RandomAccessFile theRandomFile;
	private String theDebugFilename;
	/**
	 * Both file constructors leave isStdOut false, so print reaches the file branches only for
	 * them.
	 */
	private boolean isRandom;
	/**
	 * Size limit in thousands of bytes; the file is trimmed when its length exceeds theMaxSize *
	 * 1000.
	 */
	int theMaxSize;
	/**
	 * One output rule: a record is written with theFormatTemplate only if some include filter
	 * matches it and no exclude filter does.
	 */
	private class DebugFormat {
		Vector theIncludeFilters;
		Vector theExcludeFilters;
		String theFormatTemplate;
	};

	public DebugTarget() {
		isStdOut = true;
	}

	/**
	 * @param filename
	 */
	public DebugTarget(String filename) {
		try {
			File tempFile = new File(filename);
			// FileWriter without an append flag overwrites any existing file at this path.
			FileWriter fileWriter = new FileWriter(tempFile);

			// Autoflush set to true flushes on println; print flushes explicitly instead.
			theDebugWriter = new PrintWriter(fileWriter, true);

			isRandom = false;
			theRandomFile = null;
		} catch (IOException e) {
			// With no writer, print and println silently write nothing.
			theDebugWriter = null;
		}
	}

	/**
	 * @param filename
	 * @param maxSize
	 */
	public DebugTarget(String filename, int maxSize) {
		try {
			System.out.println("size controlled debug target");
			// Mode "rw" creates the file if it does not exist.
			theRandomFile = new RandomAccessFile(filename, "rw");
			theDebugFilename = filename;
			theMaxSize = maxSize;
			isRandom = true;
			theDebugWriter = null;

			File tempFile = new File(filename);

			if (tempFile.exists()) {
				// Example: a maxSize of 50 trims only files longer than 50000 bytes.
				if (tempFile.length() > maxSize * 1000) {
					System.out.println("size over " + tempFile.length());
					truncate(tempFile.length());
				}
			}

		} catch (Exception e) {
			// With the handle left null and theDebugWriter never set, print falls to the writer
			// branch and writes nothing.
			theRandomFile = null;
		}
	}

	/**
	 * @param inc
	 * @param exc
	 * @param template
	 */
	public void addFormat(Vector inc, Vector exc, String template) {
		DebugFormat dbgFormat = new DebugFormat();

		dbgFormat.theIncludeFilters = inc;
		dbgFormat.theExcludeFilters = exc;
		dbgFormat.theFormatTemplate = template;

		theDebugFormats.add(dbgFormat);

	}

	/**
	 * @param format
	 * @param record
	 * @return
	 */
	private boolean matchExcludeFilters(DebugFormat format, LogRecord record) {
		Iterator i;
		boolean result = false;

		// A null exclude list excludes nothing.
		if (format.theExcludeFilters != null) {
			i = format.theExcludeFilters.iterator();
			while (i.hasNext()) {
				if (((Filter) i.next()).match(record)) {
					result = true;
					break;
				}
			} // end while
		} // end if

		return result;
	}

	/**
	 * @param format
	 * @param record
	 * @return
	 */
	private boolean matchIncludeFilters(DebugFormat format, LogRecord record) {
		Iterator i;
		boolean result = false;

		// A null or empty include list matches nothing, so that format never writes.
		if (format.theIncludeFilters != null) {
			i = format.theIncludeFilters.iterator();
			while (i.hasNext()) {
				if (((Filter) i.next()).match(record)) {
					result = true;
					break;
				}
			} // end while
		} // end if

		return result;
	}

	/**
	 * @param str
	 */
	private void print(String str) {
		if (isStdOut) {
			System.out.print(str);
		} else if (isRandom == true && theRandomFile != null) {
			try {
				// Seeking to the current length makes every write an append.
				theRandomFile.seek(theRandomFile.length());
				theRandomFile.write(str.getBytes());
			} catch (Exception ex) {
			}
		} else {
			if (theDebugWriter != null) {
				theDebugWriter.print(str);
				theDebugWriter.flush();
			}
		}
	}

	/**
	 * @param str
	 */
	private void println(String str) {
		if (isStdOut) {
			System.out.println(str);
		} else if (isRandom == true && theRandomFile != null) {
			try {
				theRandomFile.seek(theRandomFile.length());
				theRandomFile.write(str.getBytes());
			} catch (Exception ex) {
			}

		} else {
			if (theDebugWriter != null) {
				theDebugWriter.println(str);
			}
		}
	}

	/**
	 * @param record
	 */
	void processLogRecord(LogRecord record) {
		Iterator i = theDebugFormats.iterator();

		while (i.hasNext()) {
			DebugFormat format = (DebugFormat) i.next();

			if (matchIncludeFilters(format, record) == true
					&& matchExcludeFilters(format, record) == false) {
				write(record, format.theFormatTemplate);
			}
		}
	}

	/**
	 * @param buf
	 * @param field
	 * @param value
	 */
	private void replace(StringBuffer buf, String field, String value) {
		// Without this, a value containing the placeholder would be reinserted on each pass and
		// the loop below would never end.
		if (value.indexOf(field) != -1)
			value = "<bad replacement string>";

		// Replaces every occurrence one at a time, rescanning the buffer from the start on each
		// pass.
		while (buf.toString().indexOf(field) != -1) {
			buf.replace(buf.toString().indexOf(field), buf.toString().indexOf(
					field)
					+ field.length(), value);
		}
	}

	/**
	 * @param filelength
	 * @throws java.io.IOException
	 */
	private void truncate(long filelength) throws java.io.IOException {
		int bytes = 0;
		int lines = 0;

		// A missing handle is opened read-only just for copying lines; it is reopened read-write
		// after the swap.
		if (theRandomFile == null) {
			theRandomFile = new RandomAccessFile(theDebugFilename, "r");
		}
		File tempFile = File.createTempFile("tempdebugtarget", null);

		FileOutputStream fstream = new FileOutputStream(tempFile);
		PrintWriter pWriter = new PrintWriter(fstream);

		theRandomFile.seek(0);

		// readLine strips line terminators, and pWriter.println adds the platform separator back
		// to each kept line.
		String line = theRandomFile.readLine();

		while (line != null) {
			// for mult-byte char, this is wrong but we will let it go
			bytes += line.length();
			// Keeps lines once the running count passes filelength minus two-thirds of the limit.
			// Example: with theMaxSize 30 and a 45000-byte file, the cutoff is 45000 - 20000 =
			// 25000, so about the last 20000 bytes survive and earlier lines are counted as
			// removed.
			if (bytes > filelength - (theMaxSize * 1000 * 2 / 3)) {
				pWriter.println(line);
			} else {
				lines++;
			}
			line = theRandomFile.readLine();
		}

		System.out.println("removed " + lines + " lines from log");

		// Both files are closed before the active file is deleted and replaced by the temp file.
		theRandomFile.close();
		pWriter.close();
		fstream.close();

		File activeFile = new File(theDebugFilename);

		activeFile.delete();
		tempFile.renameTo(activeFile);

		// Reopened read-write so that print can keep appending to the trimmed file.
		theRandomFile = new RandomAccessFile(theDebugFilename, "rw");

	}

	/**
	 * @param record
	 * @param template
	 */
	private void write(LogRecord record, String template) {
		// Placeholders are substituted in this fixed order, so a value that itself contains a
		// later placeholder, such as a message holding {ThreadName}, has that text replaced too.
		StringBuffer sb = new StringBuffer(template);

		replace(sb, "{LogMessage}", record.getLogMessage());
		replace(sb, "{Timestamp}", Long.toString(record.getTimestamp()));
		replace(sb, "{DateTimestamp}", new Date(record.getTimestamp())
				.toString());
		replace(sb, "{DeltaTimestamp}", Long
				.toString(record.getDeltaTimestamp()));
		replace(sb, "{StackTrace}", record.getStackTrace("\t", "\n\t"));
		replace(sb, "{SourceFile}", record.getSourceFile());
		replace(sb, "{SourceLine}", record.getSourceLineAsString());
		replace(sb, "{AssociatedObjectClass}", record.getAssociatedObjectClass());
		replace(sb, "{AssociatedObject}", record.getAssociatedObject());
		replace(sb, "{MethodName}", record.getMethodName());
		replace(sb, "{ClassName}", record.getClassName());
		replace(sb, "{PackageName}", record.getPackageName());
		replace(sb, "{ThreadName}", record.getThreadName());
		replace(sb, "{TotalMemory}", Long.toString(record.getTotalMemory()));
		replace(sb, "{FreeMemory}", Long.toString(record.getFreeMemory()));
		replace(sb, "{Severity}", record.getSeverity().toString());
		replace(sb, "{ExceptionClass}", record.getExceptionClass());
		replace(sb, "{ExceptionMessage}", record.getLogMessage());
		replace(sb, "{ExceptionStackTrace}", record.getExceptionStackTrace(
				"    ", "\n    "));
		replace(sb, "{ExceptionOriginMethod}", record.getExceptionMethodName());
		replace(sb, "{ExceptionOriginClassName}", record
				.getExceptionOriginClassName());
		replace(sb, "{ExceptionOriginPackageName}", record
				.getExceptionPackageName());
		replace(sb, "{ExceptionOriginSourceFile}", record
				.getExceptionSourceFile());
		replace(sb, "{ExceptionOriginSourceLine}", record
				.getExceptionSourceLineAsString());
		replace(sb, "{LogRecordType}", record.getRecordTypeAsString());
		replace(sb, "{EventOid}", record.getEventOidAsText());
		replace(sb, "{EventFormatterClass}", record.getEventFormatterClass());
		replace(sb, "{EventActive}", record.getEventActiveAsText());
		replace(sb, "{EventVariableBindings}", record.getEventVariableBindings(
				"    ", "\n    "));
		replace(sb, "{ObjectId}", record.getObjectIdAsText());
		replace(sb, "{ValueClass}", record.getValueClass());
		replace(sb, "{Value}", record.getValueAsText());
		replace(sb, "{GetType}", record.getGetTypeAsText());

		// No line break is added here; the template must supply any it needs.
		print(sb.toString());
	}

}
