package com.meldevo.lib.microlink.xml;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * Fixed-point value stored as big-endian bytes; the real value is the raw integer divided by
 * 2^binPointLocation, signed or unsigned by template mode.
 */
public class BinaryPointInteger
  implements IMicrolinkValue {

  private char[] theValue;
  private BinaryPointIntegerTemplate theBpiTemplate;
  private String theStringValue = null;

  public BinaryPointInteger(char[] aValue, BinaryPointIntegerTemplate aTemplate) {
    theBpiTemplate = aTemplate;
    //BinaryPointIntegerTemplate has a mode attribute which allows for the
    //data to be treated as Unsigned or signed values
    theValue = aValue;
  }

  //Allows retrieval of a BinaryPointInteger from a maximum of 8 bytes
  public BinaryPointInteger(Long aValue, BinaryPointIntegerTemplate aTemplate) {
    theBpiTemplate = aTemplate;
    theValue = convertFromLong(aValue);
  }

  //Allows for translation of a Long value into the size char array for the usage
  private char[] convertFromLong(Long aValue) {
    char[] result = new char[theBpiTemplate.getSize()];
    long longVal = aValue.longValue();
    // Writes only the last len+1 slots, with len capped at 8; for size 2 and value 0x1234 the
    // result is {0x12, 0x34}.
    int len = result.length - 1;
    if (len > 8) len = 8;
    for (int i = len; i >= 0; i--) {
      result[i] = (char) (longVal & 0xFF);
      longVal = longVal >> 8;
    }

    return result;
  }

  // Works with the mode-signed and the binary point location to provide a value which makes
  // sense for the objects. If the signed or unsigned bit is set, accounts for the signed
  // attribute.
  private long convertToLong(char[] anyMicrolink) {
    long unsignedVal = 0;

    boolean isNegative = (theBpiTemplate.getMode().equals("signed"))
        && ((anyMicrolink[0] & 0x80) == 0x80);

    for (int i = 0; i < anyMicrolink.length; i++) {
      long currentByte = anyMicrolink[anyMicrolink.length - i - 1];

      if (isNegative)
        currentByte = (0xFF - currentByte);

      unsignedVal = unsignedVal
          + (currentByte << (i * 8));
    }

    if (isNegative)
      unsignedVal = -(unsignedVal + 1);

    return unsignedVal;
  }

  /**
   * Shifting the magnitude rather than the signed value rounds toward zero: raw -3 with binPoint 1
   * gives -1, not -2.
   */
  public Long toLong() {
    // shift the magnitude right by the binary point location, keeping the sign
    long unsignedVal = convertToLong(theValue);

    boolean isNegative = unsignedVal < 0;

    long tempValue = Math.abs(unsignedVal);

    tempValue = tempValue >> theBpiTemplate.getBinPointLocation();

    if (isNegative)
      tempValue = -tempValue;

    return new Long(tempValue);
  }

  /**
   * Parses the formatted text, so it throws NumberFormatException when the display pattern shows
   * decimals.
   */
  public Integer toInteger() {
    return new Integer(toString());
  }

  public Float toFloat() {
    return new Float(toString());
  }

  private double convertToDouble() {
    double retVal = 0.0;

    long longVal = convertToLong(theValue);
    // Raw 0x0180 with binPoint 8 gives 384 / 256 = 1.5.
    retVal = longVal / Math.pow(2, theBpiTemplate.getBinPointLocation());

    return retVal;
  }

  public String toString() {

    // The formatted text is cached on first call, since the bytes and template stay the same.
    if (theStringValue == null) {
      // Clamped to the last pattern so large display precisions cannot index past the table.
      int displayDecPointLocation = Math.min(theBpiTemplate.getDisplayDecPointLocation(),
                                             BinaryPointIntegerTemplate.theDecimalFormatString.length -
                                             1);
      // Locale.US forces '.' as the decimal separator whatever the host locale.
      DecimalFormat df = (DecimalFormat)
          NumberFormat.getInstance(Locale.US);
      df.applyPattern(BinaryPointIntegerTemplate.theDecimalFormatString[displayDecPointLocation]);
      theStringValue = new String(df.format(convertToDouble()));
    }

    return theStringValue;
  }

  public String getValue() {
    return this.toString();
  }

  public char[] getMicrolinkValue() {
    return theValue;
  }
}
