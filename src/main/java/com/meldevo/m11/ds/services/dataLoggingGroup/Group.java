/*
 * Holds the base identifier, built from "3.4.29", that the other identifier classes here extend
 * with their own suffixes.
 */
package com.meldevo.m11.ds.services.dataLoggingGroup;

import com.meldevo.m11.arch.ObjectId;

public class Group
{
	public static final ObjectId kOid = new ObjectId("3.4.29");
}
