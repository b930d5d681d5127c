/*
 * Shared state for the usage type templates: an access string plus namespace and usage IDs with
 * display names, while each subclass decides how createMicrolinkValue turns raw bytes into a
 * value.
 */
package com.meldevo.lib.microlink.xml;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class BaseTemplate implements IXmlTypeTemplate {
  private static final Logger theLogger = LogManager.getLogger(BaseTemplate.class);

  protected String theNamespaceID = "";
  protected String theNamespaceName = "";

  /**
   * Starts null, unlike the string fields below, so getAccess returns null until setAccess runs.
   */
  private String theAccessString;
  private String theUsageID = "";
  private String theUsageName = "";

  public String getAccess() {
    return theAccessString;
  }

  public void setAccess(String aAccessString) {
    theAccessString = aAccessString;
  }

  public abstract IMicrolinkValue createMicrolinkValue(char[] aValue);

  /**
   * A null ID is logged and changes nothing; a null name falls back to the ID, so
   * setNamespace("3", null) stores "3" as both.
   */
  public void setNamespace(String aNamespaceID, String aNamespaceName) {
    if (aNamespaceID == null) {
      theLogger.error("setNamespace() - passed in 'aNamespaceID' is null");
    }
    else {
      theNamespaceID = aNamespaceID;
      theNamespaceName = aNamespaceID;
      if (aNamespaceName != null)
        theNamespaceName = aNamespaceName;
    }
  }

  /**
   * Same rule for usages: a null ID is logged and ignored, a null name is replaced by the ID.
   */
  public void setUsage(String aUsageID, String aUsageName) {
    if (aUsageID == null) {
      theLogger.error("setUsageName() - passed in 'aUsageID' is null");
    }
    else {
      theUsageID = aUsageID;
      theUsageName = aUsageID;
      if (aUsageName != null)
        theUsageName = aUsageName;
    }
  }

  public String getUsageID() {
    return theUsageID;
  }

  public String getUsagename() {
    return theUsageName;
  }

  public String getNamespaceID() {
    return theNamespaceID;
  }

  public String getNamespaceName() {
    return theNamespaceName;
  }
}
