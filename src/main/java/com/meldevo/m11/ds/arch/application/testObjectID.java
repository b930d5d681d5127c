/*
 * Object id made from the application group id's text, a dot and "9".
 */
package com.meldevo.m11.ds.arch.application;

import com.meldevo.m11.arch.ObjectId;

public class testObjectID
{
	private static final String kUniqueOid = "9";
	public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
