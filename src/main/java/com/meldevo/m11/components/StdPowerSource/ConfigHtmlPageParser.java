package com.meldevo.m11.components.StdPowerSource;

import com.meldevo.m11.debug.DEBUG;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Hashtable;

/**
 * This class provides static parse() method that returns a hashtable containing all config mnemonics and their values.
 */
public class ConfigHtmlPageParser
{
	/**
	 * The start tag found on the HTML document that surrounds the config mnemonics
	 */
	private static final String kHtmlBodyTagStart = "<BODY>";
	/**
	 * The end tag found on the HTML document that surrounds the config mnemonics
	 */
	private static final String kHtmlBodyTagEnd = "</BODY>";
	/**
	 * The character that separates mnemonic names from their corresponding values, a single equal sign, "="
	 */
	private static final String kNameValueSeparator = "=";
	/**
	 * Empty Constructor Not used for this class.
	 */
	private ConfigHtmlPageParser()
	{
		//empty
	}
	/**
	 * This method parses the config page and extracts all mnemonics and their values into a hashtable returned by the
	 * method.
	 * @see Hashtable
	 * @param htmlPageReader A BufferedReader instance that has the contents of a config page
	 * @return a Hashtable populated with UPS mnemonic/value pairs extracted from the config page
	 */
	public static Hashtable parse(BufferedReader htmlPageReader)
		throws TransportCommException
	{
		Hashtable
			configHashtable;
		String
			mnemonic,
			value,
			line, tempLine;
		int
			equalSignIndex;
		boolean
			watchingForConfigData;
		configHashtable = new Hashtable();
		if (htmlPageReader != null)
		{
			try
			{
				line = htmlPageReader.readLine();
				watchingForConfigData = false;
				while (line != null)
				{
					// Lines before the body tag are ignored; the line after the tag is read at
					// once so the tag line itself is never parsed as data.
					if (line.toUpperCase().indexOf(kHtmlBodyTagStart) != -1)
					{
						watchingForConfigData = true;
						line = htmlPageReader.readLine();
						if (line == null)
						{
							break;
						}
					}
					if (line.toUpperCase().indexOf(kHtmlBodyTagEnd) != -1)
					{
						watchingForConfigData = false;
					}
					if (watchingForConfigData == true)
					{
						equalSignIndex = line.indexOf(kNameValueSeparator);
						// A line needs an equals sign and at least one character after it; "XX="
						// with an empty value is skipped.
						if (equalSignIndex >= 0 && line.length() > equalSignIndex + 1)
						{
							mnemonic = line.substring(0, equalSignIndex);
							value = line.substring(equalSignIndex + 1);
							// Consecutive CL lines are joined into one comma-separated value
							if (mnemonic.equals("CL"))
							{
								line = htmlPageReader.readLine();
								// The next line is cut at the first CL line's separator position;
								// a shorter line or the end of input ends the CL run.
								tempLine = (line != null && line.length() >= equalSignIndex) ? line.substring(0, equalSignIndex) : "";
								while (tempLine.equals("CL"))
								{
									// Each further CL line adds ",value"; for CL=A then CL=B the
									// result is "A,B".
									value += make_dependent_devices_value(line);
									line = htmlPageReader.readLine();
									tempLine = (line != null && line.length() >= equalSignIndex) ? line.substring(0, equalSignIndex) : "";
								}
							}
							configHashtable.put
								(mnemonic,
										value);
							// This stores the line now held in line, which after a CL run is the
							// first non-CL line, otherwise the same line again.
							equalSignIndex = (line != null) ? line.indexOf(kNameValueSeparator) : -1;
							if (equalSignIndex >= 0)
								configHashtable.put
									(line.substring(0, equalSignIndex), line.substring(equalSignIndex + 1));
						}
					}
					// After a CL run the following line has already been consumed above, so this
					// read moves past it.
					line = htmlPageReader.readLine();
				}
			}
			catch (IOException e)
			{
				DEBUG.Log
					("StdPowerSource", "[parse] " + e.toString());
			}
		}
		else
		{
			// A null reader is reported as a transport failure, not an empty table.
			throw new TransportCommException();
		}
		return(configHashtable);
	}

	/**
	 * @param currentLine the line that must be made into a dependent devices value string
	 * @return the value of the line prefixed with a comma, or null if the line has no value
	 */
	private static String make_dependent_devices_value(String currentLine)
		throws TransportCommException
	{
		String
			mnemonic,
			value,
			newString = null;
		int
			equalSignIndex;
		equalSignIndex = currentLine.indexOf(kNameValueSeparator);
		if (equalSignIndex >= 0 && currentLine.length() > equalSignIndex + 1)
		{
			mnemonic = currentLine.substring(0, equalSignIndex);
			value = currentLine.substring(equalSignIndex + 1);
			newString = new String(",".concat(value));
		}
		return(newString);
	}
}
