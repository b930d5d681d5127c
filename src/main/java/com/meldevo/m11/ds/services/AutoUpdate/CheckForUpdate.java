package com.meldevo.m11.ds.services.AutoUpdate;

import com.meldevo.m11.arch.ObjectId;

public class CheckForUpdate
{
	private static final String kUniqueOid = "11";
	public static final ObjectId kOid = new ObjectId( Group.kOid + "." + kUniqueOid );
	
	/**
	 * The option values run from 1 to 4 with no gaps, so 0 matches none of them.
	 */
	public static final int kNone = 1;
	public static final int kDownloadOnly = 2;
	public static final int kTextOnly = 3;
	public static final int kTextDownload = 4;
}
