package com.meldevo.pcns.trustmanagement;

/**
 * Key usages of a certificate, by their index in X509Certificate.getKeyUsage().
 */
public enum KeyUsage
{
    /**
     * 5 is the keyCertSign position in the boolean array that X509Certificate.getKeyUsage()
     * returns.
     */
    KEY_CERT_SIGN(5);

    private final int value;

    KeyUsage(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }
}
