package com.meldevo.m11.ds.Consolidator;

import com.meldevo.m11.arch.ObjectId;

/**
 * Root of the consolidator tree; every class in this package appends its own suffix to this id.
 */
public class Group {
	
	/* Any information which is used internally in the dataserver, and never
	exposed to the console, that's associated with consolidating information 
	for an agent, goes in this row.
	*/
	static public final ObjectId kOid = new ObjectId("3.8");
}
