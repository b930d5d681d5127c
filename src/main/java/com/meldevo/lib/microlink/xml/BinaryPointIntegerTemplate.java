/*
 * Describes a fixed-point integer usage (byte size, signed or unsigned mode, binary point, units,
 * displayed decimals) and creates BinaryPointInteger values that read these settings.
 */
package com.meldevo.lib.microlink.xml;

public class BinaryPointIntegerTemplate
  extends BaseTemplate {

  /**
   * Patterns indexed by displayed decimal places: entry 0 shows whole numbers, entry 3 up to three
   * decimals; BinaryPointInteger clamps the index to 8.
   */
  protected static String[] theDecimalFormatString = new String[] {
      "###0",
      "###0.0",
      "###0.0#",
      "###0.0##",
      "###0.0###",
      "###0.0####",
      "###0.0#####",
      "###0.0######",
      "###0.0#######"};

  private static final long serialVersionUID = -1688662989766588286L;
  private int theSize;
  /**
   * Only the exact text "signed" makes BinaryPointInteger treat the top bit as a sign.
   */
  private String theMode;
  /**
   * Fraction bits: raw 0x0180 (384) with 8 reads as 1.5.
   */
  private int theBinPointLocation;
  private String theUnits;
  private int theDisplayDecPointLocation;
  

  public BinaryPointIntegerTemplate(int aSize,
                                    String aMode,
                                    int aBinPointLocation,
                                    String aUnits,
                                    int aDisplayDecPointLocation) {
    theSize = aSize;
    theMode = aMode;
    theBinPointLocation = aBinPointLocation;
    theUnits = aUnits;
    theDisplayDecPointLocation = aDisplayDecPointLocation;
  }

  public int getSize() {
    return theSize;
  }

  public String getMode() {
    return theMode;
  }

  public int getBinPointLocation() {
    return theBinPointLocation;
  }

  public String getUnits() {
    return theUnits;
  }

  public int getDisplayDecPointLocation() {
    return theDisplayDecPointLocation;
  }

  @Override
  public IMicrolinkValue createMicrolinkValue(char[] aValue) {
    return new BinaryPointInteger(aValue, this);
  }

}
