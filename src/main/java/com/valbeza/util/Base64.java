package com.valbeza.util;

/**
 * Base64 text of bytes, as HTTP basic authentication and jar digests write it.
 */
public class Base64
{
    public static String toString(byte[] data)
    {
        // Uses the standard alphabet, with padding and without line breaks.
        return java.util.Base64.getEncoder().encodeToString(data);
    }
}
