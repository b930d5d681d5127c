/*
 * Object id made from the component group id's text, a dot and "1".
 */
package com.meldevo.m11.ds.arch.m11component;

import com.meldevo.m11.arch.ObjectId;

public class Add
{
	private static final String kUniqueOid = "1";
	public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
