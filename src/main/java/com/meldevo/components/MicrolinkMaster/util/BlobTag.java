/*
 * Defines the integer byte values of the BLOB descriptor tags. They fill 0xF4 through 0xFF, one
 * constant per value, plus three reserved values from 0x01 to 0x03.
 */
package com.meldevo.components.MicrolinkMaster.util;

/**
 * This class is used to store the set of all BLOB descriptor tags.
 */
public class BlobTag
{
    /**
     * Declaration order does not follow value order: namespace is 0xF8, while end, the highest
     * value, is 0xFF.
     */
    static final public int namespace = 0xF8;
    static final public int collection = 0xFE;
    static final public int end = 0xFF;
    static final public int collectionArray = 0xFD;
    static final public int size = 0xFC;
    static final public int bitMask = 0xFB;
    static final public int maxMin = 0xFA;
    static final public int Default = 0xF9;
    static final public int nop = 0xF7;
    static final public int endDescriptor = 0xF6;
    static final public int skip = 0xF5;
    static final public int atomic = 0xF4;
    /**
     * The reserved values lie well below the 0xF4 to 0xFF block, so they cannot collide with it.
     */
    static final public int reservedByte = 0x01;
    static final public int reservedWord = 0x02;
    static final public int reservedString = 0x03;
}
