package com.meldevo.m11.ds.services.AgentCommunication;

import com.meldevo.m11.arch.ObjectId;

public class ServerTheAgentIsManagedBy
{
	private static final String kUniqueOid = "1";
	public static final ObjectId kOid = new ObjectId( Group.kOid + "." + kUniqueOid );
}
