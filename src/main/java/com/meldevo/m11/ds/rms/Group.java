/*
 * Defines the fixed object id "3.12", which the other rms id classes extend with their own suffix.
 */
package com.meldevo.m11.ds.rms;

import com.meldevo.m11.arch.ObjectId;

public class Group
{
	public static final ObjectId kOid	= new ObjectId("3.12");
}
