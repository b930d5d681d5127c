/*
 * Describes a string usage by size and encoding name, and wraps raw chars in MicrolinkString
 * values that keep a reference back to it.
 */
package com.meldevo.lib.microlink.xml;

public class MicrolinkStringTemplate
  extends BaseTemplate {

  private static final long serialVersionUID = 6192071485325861871L;
  
  private int theSize;
  private String theEncoding;
  
  public MicrolinkStringTemplate(int aSize, String aEncoding) {
    theSize = aSize;
    theEncoding = aEncoding;
  }

  public int getSize() {
    return theSize;
  }

  public String getEncoding() {
    return theEncoding;
  }

  @Override
  public IMicrolinkValue createMicrolinkValue(char[] aValue) {
    return new MicrolinkString(aValue, this);
  }
}
