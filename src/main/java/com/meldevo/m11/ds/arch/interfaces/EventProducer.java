/*
 * Object id made from the interfaces group id's text, a dot and "5".
 */
package com.meldevo.m11.ds.arch.interfaces;

import com.meldevo.m11.arch.ObjectId;

public class EventProducer
{
	private static final String kUniqueOid = "5";
	public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
