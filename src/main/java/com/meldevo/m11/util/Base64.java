package com.meldevo.m11.util;

//=============================================================================
/**
 * Base64 encoding of binary values as characters, used by the permanent storage
 * for serialized values and by the transports for values sent as text.
 */
public class Base64
{
    //-----------------------------------------------------------------------
    /**
     * Encodes the bytes as Base64 characters.
     */
    public static char[] encode(byte[] aData)
    {
        // Uses the basic encoder, so the output has no line breaks.
        return java.util.Base64.getEncoder().encodeToString(aData).toCharArray();
    }

    //-----------------------------------------------------------------------
    /**
     * Decodes Base64 characters back into bytes.
     */
    public static byte[] decode(char[] aData)
    {
        // The MIME decoder skips characters outside the Base64 alphabet, such as line breaks, so
        // wrapped text decodes as well.
        return java.util.Base64.getMimeDecoder().decode(new String(aData));
    }

    //-----------------------------------------------------------------------
    /**
     * Decodes Base64 text held as bytes back into bytes.
     */
    public static byte[] decode(byte[] aData)
    {
        return java.util.Base64.getMimeDecoder().decode(aData);
    }
}
