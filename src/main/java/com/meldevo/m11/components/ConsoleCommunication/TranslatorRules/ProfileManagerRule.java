/*
 * Parses power-profile configuration values from console text, picking the Java type by object id.
 * The four enable flags become Boolean, while broadcast type, shutdown guideline and shutdown time
 * become Integer. Ids are tested in a fixed chain and anything unlisted raises
 * InvalidObjectIdException; getString throws for every id.
 */
package com.meldevo.m11.components.ConsoleCommunication.TranslatorRules;

import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.ConsoleCommunication.ITranslatorRule;
import com.meldevo.m11.ds.Consolidator.PowerProfile.Config.BroadcastEnabled;
import com.meldevo.m11.ds.Consolidator.PowerProfile.Config.BroadcastType;
import com.meldevo.m11.ds.Consolidator.PowerProfile.Config.EmailEnabled;
import com.meldevo.m11.ds.Consolidator.PowerProfile.Config.PagingEnabled;
import com.meldevo.m11.ds.Consolidator.PowerProfile.Config.ShutdownGuideline;
import com.meldevo.m11.ds.Consolidator.PowerProfile.Config.ShutdownTime;
import com.meldevo.m11.ds.Consolidator.PowerProfile.Config.SmtpAuthenticationEnabled;

public class ProfileManagerRule implements ITranslatorRule
{

	// ***** ITranslatorRule CONTRACT *****

	public Object getJavaType(ObjectId oid, String string)
		throws InvalidObjectIdException, InvalidValueException
	{
		Object obj = null;

		if (oid.equals(EmailEnabled.kOid)) {
			// new Boolean(String) yields true only for "true" in any letter case; "yes", "1", ""
			// or null silently yield false, so flag values never raise InvalidValueException.
			obj = new Boolean(string);
		} else if (oid.equals(SmtpAuthenticationEnabled.kOid)) {
			obj = new Boolean(string);
		} else if (oid.equals(BroadcastEnabled.kOid)) {
			obj = new Boolean(string);
		} else if (oid.equals(PagingEnabled.kOid)) {
			obj = new Boolean(string);
		} else if (oid.equals(BroadcastType.kOid)) {
			try
			{
				// A NumberFormatException is wrapped so callers can tell a bad value
				// (InvalidValueException) from an unknown id (InvalidObjectIdException).
				obj = new Integer(string);
			}
			catch (NumberFormatException nfe)
			{
				throw new InvalidValueException(nfe);
			}
		} else if (oid.equals(ShutdownGuideline.kOid)) {
			try
			{
				obj = new Integer(string);
			}
			catch (NumberFormatException nfe)
			{
				throw new InvalidValueException(nfe);
			}
		} else if (oid.equals(ShutdownTime.kOid)) {
			try
			{
				obj = new Integer(string);
			}
			catch (NumberFormatException nfe)
			{
				throw new InvalidValueException(nfe);
			}
		} else {
			// Reached only for ids outside the seven listed above.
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
