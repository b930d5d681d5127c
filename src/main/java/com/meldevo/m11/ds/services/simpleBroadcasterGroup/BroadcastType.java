package com.meldevo.m11.ds.services.simpleBroadcasterGroup;

/**
 * The class in which we set the 4 types of broadcast.
 */
public class BroadcastType 
{
    /**
     * Valid types are 1 to 4. The field default 0 in BroadcastEvent is none of them.
     */
    public static final int kSpecific = 1;
    public static final int kAll = 2;
    public static final int kBoth = 3;
    public static final int kDomain = 4;
}
