package com.meldevo.m11.ds.powersource.microlink;

import com.meldevo.m11.arch.ObjectId;

/**
* Datum Description:The UPS's manufacturer, model name, serial number, revision
* code (type/hardware/software), number of PDC units expected at the factory
* configuration time and during operation.
*/

public class MicrolinkDOMQuery {

	private static final String kUniqueOid = "1";

	/** OID complete dotted format */
	public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
