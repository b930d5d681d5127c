/*
 * Object id made from the component group id's text, a dot and "3".
 */
package com.meldevo.m11.ds.arch.m11component;

import com.meldevo.m11.arch.ObjectId;

public class Remove
{
	private static final String kUniqueOid = "3";
	public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
