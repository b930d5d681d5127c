/*
 * Serializable record of a start index, an end index and a description for an enumeration;
 * EnumerationTemplate keeps one next to its list of entries.
 */
package com.meldevo.lib.microlink.xml;

import java.io.Serializable;

public class EnumRange implements Serializable {

  private static final long serialVersionUID = 6090298413683903767L;
  
  private int theStartIndex;
  private int theEndIndex;
  private String theDescription;
  
  public EnumRange(int aStartIndex, int aEndIndex, String aDescription) {
    theStartIndex = aStartIndex;
    theEndIndex = aEndIndex;
    theDescription = aDescription;
  }
  
  public int getStartIndex() {
    return theStartIndex;
  }
  public int getEndIndex() {
    return theEndIndex;
  }
  public String getDescription() {
    return theDescription;
  }
  
}
