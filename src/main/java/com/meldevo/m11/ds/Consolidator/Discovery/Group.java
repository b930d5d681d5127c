package com.meldevo.m11.ds.Consolidator.Discovery;

import com.meldevo.m11.arch.ObjectId;

/**
 * Written out literally as "3.8.1", so it must be kept as a child of the consolidator group "3.8"
 * by hand.
 */
public class Group {

	/* The group or "directory" which belongs this particular dataserver.  It
	"contains" all the discovery rows.
	*/
	static public final ObjectId kOid = new ObjectId ("3.8.1");
}
