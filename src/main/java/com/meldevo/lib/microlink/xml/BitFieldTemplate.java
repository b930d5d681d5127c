/*
 * Describes a bit-field usage as a list of named bit positions and an exclusive flag, precomputing
 * a mask with one bit per listed position.
 */
package com.meldevo.lib.microlink.xml;

import java.util.ArrayList;

public class BitFieldTemplate
  extends BaseTemplate {
  
  private static final long serialVersionUID = -7745108438670499785L;

  private boolean theExclusiveFlag;
  private ArrayList<BitFieldValue> theBitFieldValueList;
  private long theMask;
  
  public BitFieldTemplate(boolean aExclusiveFlag,
                          ArrayList<BitFieldValue> aBitFieldValueList) {
    theExclusiveFlag = aExclusiveFlag;
    theBitFieldValueList = aBitFieldValueList;
    // Computed once here; later edits to the passed list do not change the mask.
    theMask = createMask();
  }
  
  /**
   * Sums 1 shifted by each index, so indexes 0, 3 and 5 give 41 (binary 101001).
   */
  private long createMask() {
    long result = 0;
    for (BitFieldValue bitFieldValue : theBitFieldValueList) {
      result += (1L << bitFieldValue.getIndex());
    }
    return result;
  }
  
  public long getMask() {
    return theMask;
  }
  
  public boolean getExclusiveFlag() {
    return theExclusiveFlag;
  }
  
  public ArrayList<BitFieldValue> getBitFieldValueList() {
    return theBitFieldValueList;
  }

  @Override
  public IMicrolinkValue createMicrolinkValue(char[] aValue) {
    return new MicrolinkBitField(aValue, this);
  }
}
