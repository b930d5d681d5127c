/*
 * Base object id "1.2", which this package's ids extend with a suffix.
 */
package com.meldevo.m11.ds.arch.m11component;

import com.meldevo.m11.arch.ObjectId;

public class Group
{
	public static final ObjectId kOid = new ObjectId("1.2");
}
