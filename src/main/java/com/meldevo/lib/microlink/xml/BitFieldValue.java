/*
 * Serializable description of one named bit, giving its position within a bit field plus a name
 * and description; BitFieldTemplate uses the index to build its mask.
 */
package com.meldevo.lib.microlink.xml;

import java.io.Serializable;

public class BitFieldValue implements Serializable {

  private static final long serialVersionUID = -1365305214041885940L;
  private int theIndex;
  private String theName;
  private String theDescription;
  
  public BitFieldValue(int aIndex, String aName, String aDescription) {
    theIndex = aIndex;
    theDescription = aDescription;
    theName = aName;
  }
  
  public int getIndex() {
    return theIndex;
  }
  
  public String getDescription() {
    return theDescription;
  }
  
  public String getName() {
    return theName;
  }

}
