package com.meldevo.m11.ds.environment;

import com.meldevo.m11.arch.ObjectId;

/**
 * This is the member portal class for the group named Environment.
 * This group contains the items for environmental monitoring.
 */
public class Group
{
	/**
	 * The Group's ObjectId within the data space.
	 */
	public static final ObjectId kOid = new ObjectId("3.2");
}
