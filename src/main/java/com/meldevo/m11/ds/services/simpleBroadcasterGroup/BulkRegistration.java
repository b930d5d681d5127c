package com.meldevo.m11.ds.services.simpleBroadcasterGroup;

import java.io.Serializable;
import java.util.Vector;

/**
 * A Bulk Registration object contains a Vector of event OIDs as well as a
 * BroadcastType.
 */
public class BulkRegistration implements Serializable {
    private Vector theEventOids;
    private int theType = 0;

    public BulkRegistration(Vector eventOids, int type)
    {
        // The vector is stored as given, so later changes by the caller show through getEventOids.
        theEventOids = eventOids;
        theType = type;
    }

    public Vector getEventOids()
    {
        return theEventOids;
    }

    public int getBroadcastType()
    {
        return theType;
    }

}
