/*
 * Helpers for a configuration parser: Base64 text is turned back into objects by Java
 * deserialization, and container classes gather parsed items into a Vector, Hashtable or HashMap.
 * Errors go to one shared static failure flag, and messages use the line number of a shared
 * reader. So setReader should run before each parse to reset the flag and supply the reader, and
 * failed() should be checked afterwards.
 */
package com.meldevo.m11.arch.storage;

import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.LineNumberReader;
import java.io.ObjectInputStream;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

class PermanentStorageParserUtilities {
    /**
     * Once set, it stays true until setReader clears it; later successful steps do not reset it.
     */
    static boolean theFailedFlag = false;
    static LineNumberReader theReader;

public static Object deSerialize(String value) {
    Object val = null;
    try {
        // Any exception is caught, for example trim throwing on a null value: null is returned and
        // the flag is set, so callers must check failed() rather than the result, since a stored
        // null also gives null.
        byte[] buff = Base64.decode(value.trim().toCharArray());
        ByteArrayInputStream in = new ByteArrayInputStream(buff);
        val = new ObjectInputStream(in).readObject();
    } catch (Exception e) {
        if (M11Debug.Development) {
            M11Debug.log(M11Debug.kSeverityDevelopment, "CFG Parse error:  Exception deSerializing an object . " + e.toString());
            M11Debug.log(M11Debug.kSeverityDevelopment, e);
        }
        theFailedFlag = true;
    }
    return val;
}

static boolean failed() {
    return theFailedFlag;
}

static void setReader(LineNumberReader reader) {
    theReader = reader;
    theFailedFlag = false;
}

abstract static class Container {
    abstract void add(Object o);
    abstract Object get();
}

static class VectorContainer extends Container {
    Vector theVector = new Vector();
    void add(Object o) {
        theVector.add(o);
    }
    Object get() {
        return theVector;
    }
}

/**
 * Holds one key/value pair until it is added to a map container; neither part is checked for null.
 */
static class EntryContainer {
    Object theKey = null;
    Object theValue = null;

    Object getKey() {
        return theKey;
    }

    Object getValue() {
        return theValue;
    }

    void setKey(Object key) {
        theKey = key;
    }

    void setValue(Object value) {
        theValue = value;
    }
}

static class HashtableContainer extends Container {
    Hashtable theHashtable = new Hashtable();
    void add(Object o) {
        if (o instanceof EntryContainer) {
            EntryContainer entry = (EntryContainer)o;
            // Hashtable.put throws on a null key or value, and add does not catch this; a repeated
            // key replaces the earlier value.
            theHashtable.put(entry.getKey(), entry.getValue());
        } else {
            // The line number comes from the shared reader, so setReader must have been called
            // first.
            if (M11Debug.Development) M11Debug.log(M11Debug.kSeverityDevelopment, "CFG Parse error: Tried to add something other than an Entry to a Hashtable on cfg line " + theReader.getLineNumber());
            theFailedFlag = true;
        }
    }
    Object get() {
        return theHashtable;
    }
}

static class HashMapContainer extends Container {
    HashMap theHashMap = new HashMap();
    void add(Object o) {
        if (o instanceof EntryContainer) {
            EntryContainer entry = (EntryContainer)o;
            // Unlike the Hashtable, a HashMap accepts null keys and values; a repeated key still
            // replaces the earlier value.
            theHashMap.put(entry.getKey(), entry.getValue());
        } else {
            if (M11Debug.Development) M11Debug.log(M11Debug.kSeverityDevelopment, "CFG Parse error: Tried to add something other than an Entry to a HashMap on cfg line " + theReader.getLineNumber());
            theFailedFlag = true;
        }
    }
    Object get() {
        return theHashMap;
    }
}

}
