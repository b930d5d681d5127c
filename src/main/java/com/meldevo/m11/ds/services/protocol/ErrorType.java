package com.meldevo.m11.ds.services.protocol;

/**
 * This class is the basic enumeration style class for determining error
 * codes that will be going between the client and agent.
 */
public class ErrorType
{
    /**
     * The codes run consecutively from 0 to 5, each one more than the last. Inserting a code
     * renumbers every code after it.
     */
    public static final int kNoError = 0;
    public static final int kUnknownOid = kNoError + 1;
    public static final int kInvalidValue = kUnknownOid + 1;
    public static final int kTimeout = kInvalidValue + 1;
    public static final int kSecurity = kTimeout + 1;
    public static final int kUnknownError = kSecurity + 1;
}
