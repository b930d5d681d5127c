/*
 * Parses SNMP settings from console text by object id. The enabled and traps-enabled flags become
 * Boolean, and the minimum report severity becomes Integer. Any other id, and every getString
 * call, raises InvalidObjectIdException.
 */
package com.meldevo.m11.components.ConsoleCommunication.TranslatorRules;

import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.ConsoleCommunication.ITranslatorRule;
import com.meldevo.m11.ds.services.Snmp.MinimumReportSeverity;
import com.meldevo.m11.ds.services.Snmp.SnmpEnabled;
import com.meldevo.m11.ds.services.Snmp.SnmpTrapsEnabled;

public class SNMPRule implements ITranslatorRule
{

	// ***** ITranslatorRule CONTRACT *****

	public Object getJavaType(ObjectId oid, String string)
		throws InvalidObjectIdException, InvalidValueException
	{
		Object obj = null;

		if (oid.equals(SnmpEnabled.kOid)) {
			// Only "true" in any letter case gives true; other text, null included, silently
			// yields false.
			obj = new Boolean(string);
		} else if (oid.equals(SnmpTrapsEnabled.kOid)) {
			obj = new Boolean(string);
		} else if (oid.equals(MinimumReportSeverity.kOid)) {
			try
			{
				// Severity must be integer text such as "2"; otherwise InvalidValueException wraps
				// the parse error.
				obj = new Integer(string);
			}
			catch (NumberFormatException nfe)
			{
				throw new InvalidValueException(nfe);
			}
		} else {
			throw new InvalidObjectIdException();
		}
		return obj;
	}

	public String getString(ObjectId oid, Object obj)
		throws InvalidObjectIdException
	{
		throw new InvalidObjectIdException();
	}
}
