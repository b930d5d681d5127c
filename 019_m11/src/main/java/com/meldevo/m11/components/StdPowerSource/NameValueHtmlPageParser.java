package com.meldevo.m11.components.StdPowerSource;

import com.meldevo.m11.debug.DEBUG;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Hashtable;

/**
 * Pulls name=value lines from between BODY tags, ignoring tag case.
 */
public class NameValueHtmlPageParser
{
    private static final String kHtmlBodyTagStart = "<BODY>";
    private static final String kHtmlBodyTagEnd = "</BODY>";
    private static final String kNameValueSeparator = "=";
    /**
     * Constructor
     */
    private NameValueHtmlPageParser()
    {
    }
    /**
     * @param anHtmlFile the HTML file to just get name-value pairs
     * @return table of (key,value)
     */
    public static Hashtable parse(BufferedReader anHtmlFile)
        throws TransportCommException
    {
        Hashtable retval = new Hashtable();
        if (anHtmlFile != null)
        {
            try
            {
                // Read entire page
                String lineFromFile = anHtmlFile.readLine();
                boolean newLine = false;
                for (; lineFromFile != null;)
                {
                    // Skips the line with the opening tag, so a pair written on that same line is
                    // ignored. A BODY tag on the last line gives a null next line, which ends
                    // the read.
                    if (lineFromFile.toUpperCase().indexOf(kHtmlBodyTagStart) != -1)
                    {
                        newLine = true;
                        lineFromFile = anHtmlFile.readLine();
                        if (lineFromFile == null)
                        {
                            break;
                        }
                    }
                    if (lineFromFile.toUpperCase().indexOf(kHtmlBodyTagEnd) != -1)
                    {
                        newLine = false;
                    }
                    if (newLine == true)
                    {
                        int firstEquals = lineFromFile.indexOf(kNameValueSeparator);
                        // Splits at the first "=", so "a=b=c" maps "a" to "b=c". Empty values such
                        // as "a=" are dropped, and a repeated name keeps the last value.
                        if ((firstEquals >= 0) && (lineFromFile.length() > (firstEquals + 1)))
                        {
                            retval.put(lineFromFile.substring(0, firstEquals),
                                lineFromFile.substring(firstEquals + 1));
                        }
                    }
                    // Get next line
                    lineFromFile = anHtmlFile.readLine();
                }
            }
            catch (IOException ioe)
            {
              DEBUG.Log("StdPowerSource", "[parse] " + ioe.toString());
            }
        }
        else
        {
            throw new TransportCommException();
        }
        return retval;
    }
}
