package com.meldevo.m11.ds.Consolidator.PowerProfile.Config;

import com.meldevo.m11.arch.ObjectId;

public class SmtpServerUsername {

	/* Some mail servers require that you authenticate yourself before sending
	mail.  In these cases, further requests require a username which will
	go here.
	*/
	private static final String kUniqueOid = "12";
	/**
	 * Resolves to "3.8.3.1.12"; it is used together with SmtpServerPassword at 13.
	 */
	static public final ObjectId kOid = new ObjectId (Group.kOid+"."+kUniqueOid);
}
