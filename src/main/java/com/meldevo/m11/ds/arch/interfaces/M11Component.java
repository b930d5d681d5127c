/*
 * Object id made from the interfaces group id's text, a dot and "6".
 */
package com.meldevo.m11.ds.arch.interfaces;

import com.meldevo.m11.arch.ObjectId;

public class M11Component
{
	private static final String kUniqueOid = "6";
	public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
