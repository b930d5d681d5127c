/*
 * Serializable record of one enumeration entry, pairing an integer index with a name and a
 * description.
 */
package com.meldevo.lib.microlink.xml;

import java.io.Serializable;

public class EnumValue implements Serializable {

  private static final long serialVersionUID = 2138154259756451107L;
  private int theIndex;
  private String theName;
  private String theDescription;
  
  public EnumValue(int aIndex, String aName, String aDescription) {
    theIndex = aIndex;
    theName = aName;
    theDescription = aDescription;
  }
  
  public int getIndex() {
    return theIndex;
  }
  public String getName() {
    return theName;
  }
  public String getDescription() {
    return theDescription;
  }
}
