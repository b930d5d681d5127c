package com.meldevo.m11.debug;

/**
 * LogRecordType defines the type of a {@link.jxe LogRecord}.
 */
public class LogRecordType
{
  // ////////////////////////////////////////
  //
  // Instance variables
  //
  // ////////////////////////////////////////

  private int    theRecordType;
  /**
   * Only theRecordType is used by equals, so two types with the same value but different names are
   * equal.
   */
  private String theRecordTypeName;

  // ////////////////////////////////////////
  //
  // Constructors
  //
  // ////////////////////////////////////////

  LogRecordType(int aValue, String aName)
  {
    theRecordType     = aValue;
    theRecordTypeName = aName;
  }

  // ////////////////////////////////////////
  //
  // Overriding methods
  //
  // ////////////////////////////////////////

  public boolean equals(Object o)
  {
    boolean result = false;
    
    // hashCode uses the same integer type, so equal instances land in the same bucket of hash
    // collections.
    if ( (o instanceof LogRecordType ) &&
         (theRecordType == ((LogRecordType)o).theRecordType) )
    {
      result = true;
    }
    
    return result;
  }

  public int hashCode()
  {
    return theRecordType;
  }

  public String toString()
  {
    return theRecordTypeName;
  }
}
