package com.valbeza.io;

import java.io.IOException;
import java.io.InputStream;
import java.util.StringTokenizer;

/**
 * Filter an input stream to apply the system line ending
 * conversion.
 *
 * Filter methods for reading lines of ascii lines from an input stream so the line endings are appropriate
 * for the current system.
 *
 */
public class LineEndingInputFilter
	extends InputStream
{
	private static final int LF = 0x0a;
	private static final int CR = 0x0d;

	private static String textExtensions = null;
	private static Log log = new Log("endings.log");

	private InputStream source;
	private boolean isText;

	/**
	 * The end of line string.
	 */
	private byte[] eol;

	/**
	 * Determines if an end of line token has to be sent.
	 */
	private boolean eolPending;

	/**
	 * The position in the current end of line token.
	 */
	private int eolIndex;

	/**
	 * Create a line ending input filter with default zip compatibility.
	 * @see #LineEndingInputFilter(InputStream, boolean)
	 */
	public LineEndingInputFilter(InputStream input)
	{
		this(input, true);
	}

	/**
	 * Create a line ending input filter for the specified file pathname with default zip compatibility.
	 * @see #LineEndingInputFilter(String, InputStream, boolean)
	 */
	public LineEndingInputFilter(String path, InputStream input)
	{
		this(path, input, true);
	}

	/**
	 * Create a line ending input filter to filter the specified file pathname.
	 *
	 * @param path  The file pathname to filter.
	 * @param input  The input stream.
	 * @param zipCompatibility  True to wrap the input in a FixZipBugInputFilter.
	 */
	public LineEndingInputFilter(String path, InputStream input, boolean zipCompatibility)
	{
		this(input, zipCompatibility);

		if (textExtensions == null) {
			log.write("no text extensions defined");
		}
		else {
			log.write("text extensions defined: " + textExtensions);
			StringTokenizer tokens = new StringTokenizer(textExtensions);
			// A match on any listed extension marks the file as text; a path with none is copied
			// unchanged.
			while (tokens.hasMoreTokens() && ! isText) {
				String extension = "." + tokens.nextToken();
				isText = path.endsWith(extension);
			}
		}
		log.write(path + " is text file: " + isText);
	}

	/**
	 * Create a line ending input filter with optional zip compatibility.
	 *
	 * @param input  The input stream.
	 * @param zipCompatibility  True to wrap the input in a FixZipBugInputFilter.
	 */
	public LineEndingInputFilter(InputStream input, boolean zipCompatibility)
	{
		if (zipCompatibility) {
			source = new FixZipBugInputFilter(input);
			log.write("fix zip bug");
		}
		else {
			source = input;
		}
		// Every text line ending is replaced with this platform separator, for example "\r\n" on
		// Windows and "\n" elsewhere.
		eol = System.getProperty("line.separator").getBytes();
		isText = false; // start off with the default of not converting EOL's
	}

	/**
	 * @see InputStream#available
	 */
	public int available() throws IOException
	{
		int available = source.available();
		if (isText && eolPending == true) {
			// Counts the undelivered bytes of the current line separator, for example 1 of 2 after
			// "\r" of "\r\n" was returned.
			available = available + eol.length - eolIndex;
		}

		return (available);
	}

	/**
	 * @see InputStream#read
	 */
	public int read() throws IOException
	{
		int result;

		if (isText && eolPending == true) {
			result = nextEolByte();
		}
		else {
			result = nextByte();
		}

		return (result);
	}

	/**
	 * @see InputStream#read(byte[])
	 */
	public int read(byte[] buffer) throws IOException
	{
		int size = read(buffer, 0, buffer.length);
		return (size);
	}

	/**
	 * @see InputStream#read(byte[], int, int)
	 */
	public int read(byte[] buffer, int offset, int size) throws IOException
	{
		int index;
		if (isText) {
			index = 0;
			// The first byte is always read; further bytes are read while available() reports
			// more, and the end of the source is detected by read() returning -1.
			while (index < size && (index == 0 || available() > 0)) {
				// The byte is cast only after checking that read() did not return -1.
				int b = read();
				if (b == -1) {
					break;
				}
				buffer[offset] = (byte)b;
				++index;
				++offset;
			}

			if (index <= 0 && size > 0) {
				index = -1;
			}
		}
		else {
			// wrapped stream is not text
			index = source.read(buffer, offset, size);
		}

		return (index);
	}

	/**
	 * @see InputStream#skip
	 */
	public long skip(long size) throws IOException
	{
		int index = 0;

		// Skipping goes byte by byte through read(), so the count includes expanded separator
		// bytes and ignores the end of the stream.
		while (size > 0) {
			read();
			++index;
			--size;
		}

		return (index);
	}

	/**
	 * @see InputStream#close
	 */
	public void close() throws IOException
	{
		source.close();
	}

	/**
	 * @see InputStream#mark
	 */
	public synchronized void mark(int readLimit)
	{
		source.mark(readLimit);
	}

	/**
	 * @see InputStream#reset
	 */
	public synchronized void reset() throws IOException
	{
		source.reset();
	}

	/**
	 * @see InputStream#markSupported
	 */
	public boolean markSupported()
	{
		return (source.markSupported());
	}

	/**
	 * Returns the next byte read.
	 */
	int nextByte() throws IOException
	{
		int result = source.read();
		if (isText && result != -1) {
			result &= 0xff;
			// A CR is dropped and the next byte is read, so CR LF becomes one separator. A lone CR
			// loses its following byte unless it is LF, and if the stream ends the -1 is returned.
			if (result == CR) {
				result = source.read();
			}
			if (result == LF) {
				result = startEol();
			}
		}
		return (result);
	}

	/**
	 * Begins the next end-of-line.
	 */
	int startEol()
	{
		eolPending = true;
		eolIndex = 0;
		return (nextEolByte());
	}

	/**
	 * Returns the next end of line byte.
	 */
	int nextEolByte()
	{
		// Called only while eolPending is set, so eolIndex stays below eol.length.
		byte b = eol[eolIndex];
		++eolIndex;
		if (eolIndex >= eol.length) {
			eolPending = false;
		}
		return (b);
	}

	/**
	 * Sets the file extensions which should have line endings filtered.
	 */
	public static void setTextExtensions(String extensions)
	{
		// Dots, asterisks and whitespace separate tokens, so "*.txt .java" is stored as "txt
		// java". Each call appends to the earlier list.
		StringTokenizer tokens = new StringTokenizer(extensions, " \t\r\n.*");
		while (tokens.hasMoreTokens()) {
			if (textExtensions == null || textExtensions == "") {
				textExtensions = tokens.nextToken();
			}
			else {
				textExtensions = textExtensions + " " + tokens.nextToken();
			}
		}
		log.write("text extensions: " + textExtensions);
	}

	/**
	 * Returns the file extensions which should have line endings filtered.
	 */
	public static String getTextExtensions()
	{
		return(textExtensions);
	}

	/**
	 * Set this flag to force this to be a text filter.
	 */
	public void setIsText(boolean isText)
	{
		this.isText = isText;
	}

	/**
	 * Returns the text filter flag.
	 */
	public boolean getIsText()
	{
		return(this.isText);
	}
}
