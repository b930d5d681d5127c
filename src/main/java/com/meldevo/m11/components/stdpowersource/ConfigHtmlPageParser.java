/*
 * Turns a line-by-line page into a map from names to values, and keeps only the lines between a
 * BODY start tag and a BODY end tag, matched in any letter case. Each body line is split at its
 * first '=' into a key and a value. A run of consecutive CL lines is folded into one CL entry
 * whose values are joined with commas. All members are static and the constructor is private, so
 * callers use parse directly on the class.
 */
package com.meldevo.m11.components.stdpowersource;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Hashtable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ConfigHtmlPageParser {

  private static final Logger logger = LogManager.getLogger(ConfigHtmlPageParser.class);

  private static final String kHtmlBodyTagStart = "<BODY>";
  private static final String kHtmlBodyTagEnd = "</BODY>";
  private static final String kNameValueSeparator = "=";

  private ConfigHtmlPageParser() {
  }

  /**
   * A null reader throws TransportCommException. An IOException is only logged, and the map built
   * so far is returned, so a read failure gives a partial or empty map and no exception. A later
   * line with the same key replaces the earlier one.
   */
  public static Hashtable<String, String> parse(BufferedReader aDecodedData) throws TransportCommException {
    Hashtable<String, String> theConfigItems = new Hashtable<String, String>();

    if (aDecodedData != null) {
      String decodedDataLine = null;
      try {
        int separator_index = 0;
        decodedDataLine = aDecodedData.readLine();
        boolean inBody = false;

        while (decodedDataLine != null) {
          // The line that holds the start tag is replaced at once by the next line, so any text on
          // the tag's own line is never parsed.
          if (decodedDataLine.toUpperCase().indexOf(kHtmlBodyTagStart) != -1) {
            inBody = true;
            decodedDataLine = aDecodedData.readLine();
          }

          if (decodedDataLine != null) {
            if (decodedDataLine.toUpperCase().indexOf(kHtmlBodyTagEnd) != -1) {
              inBody = false;
            }
          }

          if (inBody == true && decodedDataLine != null) {
            separator_index = decodedDataLine.indexOf(kNameValueSeparator);

            if (separator_index >= 0) {
              if (decodedDataLine.length() > (separator_index + 1)) {
                String propertyName = new String(decodedDataLine.substring(0, separator_index));
                StringBuilder propertyValue = new StringBuilder(decodedDataLine.substring(separator_index + 1));

                if (propertyName.equals("CL")) {
                  // Consecutive "CL" lines are joined into one comma separated value
                  String nextPropertyName;
                  decodedDataLine = aDecodedData.readLine();
                  // The first CL line's separator position, 2, is reused to cut the prefix of each
                  // following line, and a line that is shorter or missing ends the run. Example:
                  // CL=PC1, CL=PC2, UP=5 stores CL as PC1,PC2 and leaves UP=5 for the put below.
                  if (decodedDataLine != null && decodedDataLine.length() >= separator_index) {
                    nextPropertyName = new String(decodedDataLine.substring(0, separator_index));
                  } else {
                    nextPropertyName = "";
                  }
                  while (nextPropertyName.equals("CL")) {
                    propertyValue.append(make_dependent_devices_value(decodedDataLine));
                    decodedDataLine = aDecodedData.readLine();
                    if (decodedDataLine != null && decodedDataLine.length() >= separator_index) {
                      nextPropertyName = new String(decodedDataLine.substring(0, separator_index));
                    } else {
                      nextPropertyName = "";
                    }
                  }

                  theConfigItems.put("CL", propertyValue.toString());
                }

                // Put the last thing read at the head of the loop
                separator_index = (decodedDataLine != null) ? decodedDataLine.indexOf(kNameValueSeparator) : -1;
                if (separator_index >= 0) {
                  theConfigItems.put(new String(decodedDataLine.substring(0, separator_index)),
                          new String(decodedDataLine.substring(separator_index + 1)));
                }
              }
            }
          }
          decodedDataLine = aDecodedData.readLine();
        }
      } catch (IOException e) {
        logger.error(e);
      }
    } else {
      throw new TransportCommException();
    }

    return theConfigItems;
  }

  /**
   * Returns the text after the first '=' with a comma in front, so "CL=PC2" gives ",PC2". It
   * returns null when the line is null, has no '=', or has nothing after the '='.
   */
  private static String make_dependent_devices_value(String aPropertyLine) {
    String propertyValue = null;
    if (aPropertyLine != null) {
      int separatorIndex = aPropertyLine.indexOf(kNameValueSeparator);
      if (separatorIndex >= 0) {
        if (aPropertyLine.length() > (separatorIndex + 1)) {
          propertyValue = "," + new String(aPropertyLine.substring(separatorIndex + 1));
        }
      }
    }
    return propertyValue;
  }

}
