/*
 * Turns an HTML page read line by line into a Hashtable of name-value pairs, taking only the lines
 * between a <BODY> tag line and a </BODY> tag line. Tags are matched case-insensitively anywhere
 * in a line, and the tag lines themselves are never parsed as pairs.
 */
package com.meldevo.m11.components.StdPowerSource;

import com.meldevo.m11.debug.DEBUG;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Hashtable;

public class NameValueHtmlPageParser
{
    private static final String kHtmlBodyTagStart = "<BODY>";
    private static final String kHtmlBodyTagEnd   = "</BODY>";
    private static final String kNameValueSeparator = "=";

    private NameValueHtmlPageParser()
    {
    }

    public static Hashtable parse(BufferedReader theReader) throws TransportCommException
    {
        Hashtable  Properties = new Hashtable();
        String     Data;
        boolean    ParseFlag = false;

        if (theReader != null)
        {
            try
            {
                Data = theReader.readLine();

                while (Data != null)
                {
                    // Check for body tag start
                    if (Data.toUpperCase().indexOf(kHtmlBodyTagStart) != -1)
                    {
                        // Really want everything between the <BODY> tags
                        ParseFlag = true;

                        // Next real Data line
                        Data  = theReader.readLine();
                        // A <BODY> line at the end of input ends the loop with whatever was
                        // collected.
                        if (Data == null)
                        {
                            break;
                        }
                    }

                    if (Data.toUpperCase().indexOf(kHtmlBodyTagEnd) != -1)
                    {
                        ParseFlag = false;
                    }

                    if (ParseFlag == true)
                    {
                        // Really want everything between the start/end tags
                        int Index = Data.indexOf(kNameValueSeparator);
                        if (Index >= 0)
                        {
                            // Each line splits at its first '=' with no trimming: " V = 230" gives
                            // name " V " and value " 230", "a=b=c" gives "a" mapped to "b=c", and
                            // "a=" is skipped because its value would be empty; a repeated name
                            // overwrites the earlier value.
                            if (Data.length() > (Index+1))
                            {
                                String Property = Data.substring(0, Index);
                                String Value    = Data.substring(Index + 1);

                                Properties.put(Property, Value);
                            }
                        }
                    }

                    Data = theReader.readLine();
                }

          }
          catch (IOException E)
          {
            // A read error ends parsing, and the pairs gathered so far are still returned.
            DEBUG.Log("StdPowerSource", "[parse] " + E.toString());
          }
        }
        else
        {
            // A null reader is reported as a transport failure, unlike a read error, which only
            // logs.
            throw new TransportCommException();
        }

        return(Properties);
    }

}
