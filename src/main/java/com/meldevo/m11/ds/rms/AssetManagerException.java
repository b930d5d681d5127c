/*
 * Checked exception that only passes its message to Exception's constructor.
 */
package com.meldevo.m11.ds.rms;

public class AssetManagerException extends Exception
{
    public AssetManagerException(String inMessage)
    {
        super(inMessage);
    }
}
