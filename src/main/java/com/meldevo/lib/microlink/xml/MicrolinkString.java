/*
 * String value over raw chars; the text drops trailing zero chars, and the numeric conversions all
 * return null.
 */
package com.meldevo.lib.microlink.xml;

public class MicrolinkString
  implements IMicrolinkValue {

  private char[] theValue;
  private MicrolinkStringTemplate theTemplate;
  private String theStringValue = null;

  public MicrolinkString(char[] aValue, MicrolinkStringTemplate aTemplate) {
    theValue = aValue;
    theTemplate = aTemplate;
  }

  public String getValue() {
    return this.toString();
  }

  public String toString() {
    // Built once and cached, so {'O','K',0,0} gives "OK" and later calls reuse that String; zeros
    // inside the text are kept.
    if (theStringValue == null) {
      int len = theValue.length;
      // cut off the trailing 0's
      while (len > 0
             && theValue[len - 1] == 0)
        len--;

      theStringValue = new String(theValue, 0, len);
    }

    return theStringValue;
  }

  public Integer toInteger() {
    return null;
  }

  public Float toFloat() {
    return null;
  }

  public Long toLong() {
    return null;
  }

  public char[] getMicrolinkValue() {
    return theValue;
  }

}
