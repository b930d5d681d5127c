/*
 * A decoded usage value, exposing raw bytes plus text and numeric views.
 */
package com.meldevo.lib.microlink.xml;

public interface IMicrolinkValue {

  public char[] getMicrolinkValue();
  
  public String getValue();

  public Integer toInteger();

  public Float toFloat();

  public Long toLong();
}
