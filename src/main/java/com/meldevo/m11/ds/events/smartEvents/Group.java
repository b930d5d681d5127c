/*
 * Root OID "3.5.4" that the sibling event classes extend with their own suffixes.
 */
package com.meldevo.m11.ds.events.smartEvents;

import com.meldevo.m11.arch.ObjectId;

public class Group
{
    public static final ObjectId kOid = new ObjectId("3.5.4");
}
