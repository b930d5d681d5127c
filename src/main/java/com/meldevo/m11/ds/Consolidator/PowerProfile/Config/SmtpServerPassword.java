package com.meldevo.m11.ds.Consolidator.PowerProfile.Config;

import com.meldevo.m11.arch.ObjectId;

public class SmtpServerPassword {

	/* Some mail servers require that you authenticate yourself before sending
	mail.  In these cases, further requests require a password which will
	go here.
	*/
	private static final String kUniqueOid = "13";
	/**
	 * Resolves to "3.8.3.1.13"; this id follows the username at 12, so the numbers are not in
	 * declaration order.
	 */
	static public final ObjectId kOid = new ObjectId (Group.kOid+"."+kUniqueOid);
}
