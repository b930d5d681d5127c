/*
 * Pairs a validator object with a converter object; both are fixed at construction and handed back
 * unchanged by the getters.
 */
package com.meldevo.m11.components.MicroLinkPowerSource;

/** static data structure private to this component.
 * 
 */
public class MicroLinkRecord
{
  private Object theValidator;
  private Object theConverter;

  /**
   * Null arguments are stored as given, since nothing here checks them.
   */
  public MicroLinkRecord(Object aValidator, Object aConverter)
  {
    theValidator = aValidator;
    theConverter = aConverter;
  }
  public Object getValidator()
  {
    return theValidator;
  }
  public Object getConverter()
  {
    return theConverter;
  }
}
