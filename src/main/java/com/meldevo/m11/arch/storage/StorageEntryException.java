package com.meldevo.m11.arch.storage;

/**
 * Exception thrown when attempting to read data from the permanent
 * storage component.
 */
public class StorageEntryException extends Exception {
public StorageEntryException() {
    super();
}
/**
 * @param s java.lang.String
 */
public StorageEntryException(String s) {
    // FileUtility passes the wrapped I/O exception's text as the message.
    super(s);
}
}
