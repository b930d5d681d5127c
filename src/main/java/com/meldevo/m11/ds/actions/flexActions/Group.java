package com.meldevo.m11.ds.actions.flexActions;

import com.meldevo.m11.arch.ObjectId;

/**
 * This is the member portal class for the group named FlexActions.
 * This set consists of one or more actions that may be triggered by particular events.
 */
public class Group
{
	/**
	 * The Group's ObjectId within the data space.
	 */
	public static final ObjectId kOid = new ObjectId("3.6.1");
}
