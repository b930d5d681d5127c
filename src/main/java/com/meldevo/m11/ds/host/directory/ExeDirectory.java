package com.meldevo.m11.ds.host.directory;

import com.meldevo.m11.arch.ObjectId;

/**
 * Object which indicates where the exe files and other programs live
 *
 */
public class ExeDirectory
{
 private static final String kUniqueOid = "3";
 public static final ObjectId kOid      = new ObjectId(Group.kOid+"."+kUniqueOid);
}
