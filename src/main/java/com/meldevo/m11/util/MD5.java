package com.meldevo.m11.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

//=============================================================================
/**
 * MD5 hash of the bytes and strings given to Update(); Final() and asHex() give the hash of all
 * that was given so far and may be asked more than once.
 */
public class MD5
{
    private MessageDigest theDigest;

    public MD5()
    {
        Init();
    }

    //-----------------------------------------------------------------------
    /**
     * Starts a new hash.
     */
    public void Init()
    {
        try
        {
            // A new digest starts the hash over; every Java platform must provide MD5.
            theDigest = MessageDigest.getInstance("MD5");
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new IllegalStateException(e);
        }
    }

    public void Update(byte[] aBuffer)
    {
        theDigest.update(aBuffer);
    }

    public void Update(String aString)
    {
        // Chars above U+00FF become '?', so such strings may hash alike.
        Update(aString.getBytes(StandardCharsets.ISO_8859_1));
    }

    //-----------------------------------------------------------------------
    /**
     * Returns the 16 bytes of the hash.
     */
    public byte[] Final()
    {
        try
        {
            // digest() resets the digest it runs on, so it runs on a copy and Update() can go on
            // after Final().
            return ((MessageDigest) theDigest.clone()).digest();
        }
        catch (CloneNotSupportedException e)
        {
            throw new IllegalStateException(e);
        }
    }

    //-----------------------------------------------------------------------
    /**
     * Returns the hash as 32 lower-case hex digits.
     */
    public String asHex()
    {
        StringBuffer theHex = new StringBuffer();
        byte[] theHash = Final();
        for (int i = 0; i < theHash.length; i++)
        {
            // Masking drops the sign extension: 0xAB is -85, -85 >> 4 is -6, and -6 & 0xf is 10,
            // giving 'a'.
            theHex.append(Character.forDigit((theHash[i] >> 4) & 0xf, 16));
            theHex.append(Character.forDigit(theHash[i] & 0xf, 16));
        }
        return theHex.toString();
    }
}
