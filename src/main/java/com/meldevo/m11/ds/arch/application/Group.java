/*
 * Base object id "3.7", which this package's ids extend with a suffix.
 */
package com.meldevo.m11.ds.arch.application;

import com.meldevo.m11.arch.ObjectId;

public class Group
{
	public static final ObjectId kOid = new ObjectId("3.7");
}
