/*
 * Describes an enumerated usage by byte size, a list of entries and a range, and wraps raw bytes
 * in MicrolinkEnumeration values.
 */
package com.meldevo.lib.microlink.xml;

import java.util.ArrayList;

public class EnumerationTemplate
  extends BaseTemplate {

  private static final long serialVersionUID = 6626593708735063969L;
  
  /**
   * MicrolinkEnumeration sizes its byte array to this width when it encodes an Integer.
   */
  private int theSize;
  private ArrayList theEnumValueList;
  private EnumRange theEnumRange;
  
  public EnumerationTemplate(int aSize,
                             ArrayList aEnumValueList,
                             EnumRange aEnumRange) {
    theSize = aSize;
    theEnumValueList = aEnumValueList;
    theEnumRange = aEnumRange;
  }

  public int getSize() {
    return theSize;
  }

  public ArrayList getEnumValueList() {
    return theEnumValueList;
  }

  public EnumRange getEnumRange() {
    return theEnumRange;
  }

  @Override
  public IMicrolinkValue createMicrolinkValue(char[] aValue) {
    return new MicrolinkEnumeration(aValue, this);
  }
  
}
