/*
 * Object id made from the application group id's text, a dot and "4".
 */
package com.meldevo.m11.ds.arch.application;

import com.meldevo.m11.arch.ObjectId;

public class Debug
{
	private static final String kUniqueOid = "4";
	public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
