/*
 * Serializable description of a usage type that turns raw bytes into a value and carries access
 * text plus namespace and usage IDs and names.
 */
package com.meldevo.lib.microlink.xml;

import java.io.Serializable;

public interface IXmlTypeTemplate extends Serializable {
	public static final String kUsageUnitsSeconds = "Seconds";

	IMicrolinkValue createMicrolinkValue(char[] aValue);

	String getAccess();
	void setAccess(String aAccessString);
	void setNamespace(String aNamespaceID, String aNamespaceName);
	void setUsage(String aUsageID, String aUsageName);
	String getUsageID();
	String getUsagename();
	String getNamespaceID();
	String getNamespaceName();
}
