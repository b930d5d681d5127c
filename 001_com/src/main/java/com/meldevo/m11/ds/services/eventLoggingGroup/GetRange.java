/*
 * Defines one constant object id, formed by appending the suffix 16 to Group's object id.
 */
package com.meldevo.m11.ds.services.eventLoggingGroup;

import com.meldevo.m11.arch.ObjectId;

public class GetRange
{
private static final String kUniqueOid = "16";

public static final ObjectId kOid = new ObjectId (Group.kOid + "." + kUniqueOid);

} // end of GetRange.java file
