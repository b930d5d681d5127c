/*
 * Bit-field value kept as raw big-endian bytes; among the conversions only toLong returns a value,
 * and equality compares those longs.
 */
package com.meldevo.lib.microlink.xml;

public class MicrolinkBitField
  implements IMicrolinkValue {

  private char[] theValue;
  private BitFieldTemplate theBfTemplate;
  
  public MicrolinkBitField(char[] aValue, BitFieldTemplate aBfTemplate) {
    theValue = aValue;
    theBfTemplate = aBfTemplate;
  }

  public char[] getMicrolinkValue() {
    return theValue;
  }
  
  public String getValue() {
    return null;
  }

  public Integer toInteger() {
    return null;
  }

  public Float toFloat() {
    return null;
  }

  public Long toLong() {
    Long result = null;
    long unsignedVal = 0;

    // Reads from the last byte up, each shifted by 8 per position, so {0x01, 0x02} gives 258; no
    // sign is applied.
    for (int i = 0; i < theValue.length; i++) {
      long currentByte = theValue[theValue.length - i - 1];
      unsignedVal = unsignedVal
          + (currentByte << (i * 8));
    }
    
    return new Long(unsignedVal);
  }
  
  /**
   * Equal when both give the same long, so {0x00, 0x05} equals {0x05}; other types are never
   * equal.
   */
  public boolean equals(Object aObject) {
    boolean result = false;
    
    if (aObject instanceof MicrolinkBitField) {
      MicrolinkBitField blob = (MicrolinkBitField) aObject;
      result = blob.toLong().equals(this.toLong());
    }
    
    return result;
  }

}
