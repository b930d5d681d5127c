/*
 * Pairs a value with a component ID and entry name, and makes the entry act like the
 * "componentId.entryName" string as a hash key, so a probe with any value finds the stored entry.
 */
package com.meldevo.m11.arch.storage;

/**
 * A storage value identified by a component id and an entry name.
 */
 
class StorageEntry {
    private String theComponentId;
    private String theEntryName;
    private Object theValue;
    private static final String kIdSeparator = ".";

public StorageEntry(String componentIdAndEntryName, Object value) {
    // Splits at the first dot, so "7.a.b" gives ID "7" and name "a.b"; a string without a dot
    // makes substring throw.
    int endOfDot = componentIdAndEntryName.indexOf(kIdSeparator);
    theComponentId = componentIdAndEntryName.substring(0, endOfDot);
    theEntryName = componentIdAndEntryName.substring(endOfDot+1);
    theValue = value;
}

public StorageEntry(String componentId, String entryName, Object value) {
    theComponentId = componentId;
    theEntryName = entryName;
    theValue = value;
}

public boolean equals(Object name) {
    // Asks the argument to equal this entry's "id.name" string, so a String or another
    // StorageEntry with the same ID and name matches; hashCode uses the same string.
    return name.equals( new String (theComponentId + kIdSeparator + theEntryName) );
}

public String getGroup() {
    return theComponentId;
}

public String getName() {
    return theEntryName;
}

public Object getValue() {
    return theValue;
}

public int hashCode() {
    return new String (theComponentId + kIdSeparator + theEntryName).hashCode();
}

public String toString() {
    return new String (theComponentId + kIdSeparator + theEntryName);
}
}
