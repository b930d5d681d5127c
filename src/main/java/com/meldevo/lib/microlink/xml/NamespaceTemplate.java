/*
 * Stands for a namespace rather than a usage: the constructor stores the ID and name as given, no
 * value is created from bytes, and usage and access setters do nothing.
 */
package com.meldevo.lib.microlink.xml;

public class NamespaceTemplate
  extends BaseTemplate {

  public NamespaceTemplate(String aNamespaceID, String aNamespaceName) {
    theNamespaceID = aNamespaceID;
    theNamespaceName = aNamespaceName;
  }

  @Override
  public IMicrolinkValue createMicrolinkValue(char[] aValue) {
    return null;
  }

  // namespaces carry no usage
  public void setUsage(String aUsageID, String aUsageName) {
  }

  // namespaces carry no access
  public void setAccess(String aAccessString) {
  }

}
