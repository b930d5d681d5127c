package com.meldevo.m11.ds.Consolidator.PowerProfile.Config;

import com.meldevo.m11.arch.ObjectId;

public class SmtpAuthenticationEnabled {

	/* Flag which indicates that whether the given SMTP server requires a
	username and password before mail can be sent through it.
	*/
	private static final String kUniqueOid = "11";
	/**
	 * Resolves to "3.8.3.1.11"; SmtpServerUsername and SmtpServerPassword matter only when this
	 * flag is set.
	 */
	static public final ObjectId kOid = new ObjectId (Group.kOid+"."+kUniqueOid);
}
