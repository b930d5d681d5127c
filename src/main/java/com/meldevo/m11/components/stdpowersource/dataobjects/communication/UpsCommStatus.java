/*
 * String flags for the communication state: "1" for established and "0" for not established.
 */
package com.meldevo.m11.components.stdpowersource.dataobjects.communication;

public class UpsCommStatus {
    public static final String kCommEstablished = "1";
    public static final String kCommNotEstablished = "0";
}
