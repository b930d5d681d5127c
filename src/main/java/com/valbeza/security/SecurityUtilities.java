package com.valbeza.security;

import com.valbeza.util.Base64;

import java.security.MessageDigest;

/**
 * Digests of secrets, such as the install password, compared without keeping the secret.
 */
public class SecurityUtilities
{
    /**
     * The Base64 text of the SHA-1 digest of the UTF-8 bytes of the string.
     */
    public static String toDigestString(String text)
    {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            return Base64.toString(md.digest(text.getBytes("UTF-8")));
        } catch (Exception e) {
            // Any failure gives an empty string instead of an exception. This includes a null
            // text, whose getBytes throws inside the try.
            return "";
        }
    }
}
