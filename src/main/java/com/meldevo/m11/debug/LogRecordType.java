package com.meldevo.m11.debug;

/**
 * Contains information about the type of an event logged by the debugging tool
 * kit. Used to identify the type of logging record.
 */
public class LogRecordType {
	
  /** An integer identifier for this log record type. */
	private int theRecordType;
  /** A human readable name for this log record type. */
	private String theRecordTypeName;

  /**
   * Instantiate a log record type with the given type and type name.
   * @param aRecordType An integer identifierfor this log record type.
   * @param aRecordTypeName The name used to describe this log record type.
   */
  public LogRecordType(int aRecordType,
				        String aRecordTypeName) {
    theRecordType = aRecordType;
    theRecordTypeName = aRecordTypeName;
  }

  /**
   * Compares this log record type to the specified object. The result is true
   * if and only if the argument is not null and is a Log Record Type object
   * that has the same record type value as this object.
   * @param anObject The object to compare this LogRecordType against.
   * @return true if the LogRecordType are equal; false otherwise.
   */
  public boolean equals(Object anObject) {
    // Only the integer type is compared; two types with the same id and different names are equal.
    // hashCode uses the same integer type, so equal types have equal hash codes.
    boolean results = false;
    if (anObject instanceof LogRecordType) {
      final LogRecordType rhs = (LogRecordType)anObject;
      if (theRecordType == rhs.theRecordType) {
        results = true;
      }
    }
    return results;
  }

  /**
   * Returns a hash code for this record type, based on the integer type only.
   * @return A hash code consistent with equals.
   */
  public int hashCode() {
    return theRecordType;
  }

  /**
   * Returns a String object representing this record type. In particular, this
   * is the human readable name of the object.
   * @return A string representation of this log record type.
   */
  public String toString() {
    // Returns the name given at construction, which may be null.
    return theRecordTypeName;
  }
}
