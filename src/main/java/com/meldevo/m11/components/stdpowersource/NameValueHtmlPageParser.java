/*
 * Turns a reply page from the card into a table of name/value pairs, using the lines between a
 * <BODY> and a </BODY> tag, matched case-insensitively.
 */
package com.meldevo.m11.components.stdpowersource;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Hashtable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NameValueHtmlPageParser {
    private static final Logger logger = LogManager.getLogger(NameValueHtmlPageParser.class);
    private static final String kHtmlBodyTagStart = "<BODY>";
    private static final String kHtmlBodyTagEnd = "</BODY>";
    private static final String kNameValueSeparator = "=";

    private NameValueHtmlPageParser() {}

    /**
     * A null stream throws TransportCommException; an IOException while reading is logged and the
     * pairs read so far are returned. The lines holding <BODY> and </BODY> are not parsed. Each
     * other body line is split at its first '=' and kept only if the value is non-empty. So
     * 'CS=abc' gives CS -> abc, 'a=b=c' gives a -> b=c, 'CI=' is dropped, and a repeated name
     * keeps its last value.
     */
    public static Hashtable<String, String> parse(BufferedReader contentStream) throws TransportCommException {

        Hashtable<String, String> contents = new Hashtable<String, String>();

        if (contentStream != null) {
            try {
                String line = contentStream.readLine();
                boolean textBodyFound = false;

                while (line != null) {

                    // Find inside of the <BODY></BODY> element.
                    // Go on to next line
                    if ((line.toUpperCase().indexOf(kHtmlBodyTagStart)) != -1) {
                        textBodyFound = true;
                        line = contentStream.readLine();
                    }

                    // Stop looking at next line...
                    if (line != null && line.toUpperCase().indexOf(kHtmlBodyTagEnd) != -1) {
                        textBodyFound = false;
                    }

                    // Parse the line into key value pair
                    if (textBodyFound && line != null) {

                        int separatorPosition = line.indexOf(kNameValueSeparator);

                        if (separatorPosition >= 0 && line.length() > separatorPosition + 1) {

                            contents.put(
                                new String(line.substring(0, separatorPosition)),
                                new String(line.substring(separatorPosition + 1)));
                        }
                    }

                    line = contentStream.readLine();
                }

            } catch (IOException ioe) {
                logger.error(ioe);
            }
        } else {
            throw new TransportCommException();
        }

        return contents;
    }
}
