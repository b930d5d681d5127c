/*
 * Enumeration value held as big-endian bytes, built from raw bytes or from an Integer sized by the
 * template; toInteger reads the bytes as signed two's complement, toLong as unsigned.
 */
package com.meldevo.lib.microlink.xml;

public class MicrolinkEnumeration
  implements IMicrolinkValue {

  private char[] theValue;
  private EnumerationTemplate theEnumTemplate;

  public MicrolinkEnumeration(char[] aValue,
                              EnumerationTemplate aTemplate) {
    theValue = aValue;
    theEnumTemplate = aTemplate;
  }

  public MicrolinkEnumeration(Integer aValue, EnumerationTemplate aEnumTemplate) {
    theEnumTemplate = aEnumTemplate;
    theValue = convertFromInteger(aValue);
  }

  public char[] getMicrolinkValue() {
    return theValue;
  }

  public String getValue() {
    return null;
  }

  /**
   * Fills from the last slot leftward with the integer's low bytes, so 0x0102 with size 2 gives
   * {0x01, 0x02}.
   */
  private char[] convertFromInteger(Integer aValue) {
    char[] result = new char[theEnumTemplate.getSize()];
    int temp = aValue.intValue();
    int len = result.length - 1;
    if (len > 4) len = 4;
    for (int i = len; i >= 0; i--) {
      result[i] = (char) (temp & 0xFF);
      temp = temp >> 8;
    }
    return result;
  }

  public Integer toInteger() {
    Integer result = null;
    int unsignedVal = 0;

    // The top bit of the first byte marks a negative; each byte is then complemented before
    // summing and the total becomes -(sum + 1), so {0xFF, 0xFE} gives -2.
    boolean isNegative = (theValue[0] & 0x80) == 0x80;

    for (int i = 0; i < theValue.length; i++) {
      int currentByte = theValue[theValue.length - i - 1];

      if (isNegative)
        currentByte = (0xFF - currentByte);

      unsignedVal = unsignedVal
          + (currentByte << (i * 8));

    }

    if (isNegative)
      unsignedVal = -(unsignedVal + 1);

    result = new Integer(unsignedVal);
    return result;
  }

  public Float toFloat() {
    return null;
  }

  public Long toLong() {
    Long result = null;
    long unsignedVal = 0;

    // No sign handling here, so the same {0xFF, 0xFE} gives 65534.
    for (int i = 0; i < theValue.length; i++) {
      long currentByte = theValue[theValue.length - i - 1];
      unsignedVal = unsignedVal
          + (currentByte << (i * 8));
    }

    return new Long(unsignedVal);
  }

}
