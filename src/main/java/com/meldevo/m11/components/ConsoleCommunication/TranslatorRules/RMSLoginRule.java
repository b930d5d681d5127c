/*
 * Converts RMS login credentials between a "username;password" string and an RMSDataLogin. Parsing
 * accepts both the login and get-registration ids, but formatting accepts only get-registration,
 * so a value parsed under the login id cannot be written back by this rule.
 */
package com.meldevo.m11.components.ConsoleCommunication.TranslatorRules;

import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.ConsoleCommunication.ITranslatorRule;
import com.meldevo.m11.ds.rms.GetRegistration;
import com.meldevo.m11.ds.rms.LoginRMS;
import com.meldevo.m11.ds.rms.RMSDataLogin;

import java.util.StringTokenizer;

public class RMSLoginRule implements ITranslatorRule
{

	private static final String kDelimiter = ";";
	
	// ***** ITranslatorRule CONTRACT *****

	public Object getJavaType(ObjectId oid, String string)
		throws InvalidObjectIdException
	{
		Object obj = null;

		if ( (!oid.equals(LoginRMS.kOid)) && (!oid.equals(GetRegistration.kOid)) )
			throw new InvalidObjectIdException();

		StringTokenizer key = new StringTokenizer(string, kDelimiter);
		// Exactly two tokens are required: "user;pw" yields an RMSDataLogin, while "user", "a;b;c"
		// or ";pw" (the tokenizer skips the empty field, leaving one token) leave obj null and
		// return null with no exception.
		if (key.countTokens() == 2)
		{
			String temp1, temp2;	
			temp1 = key.nextToken();
			temp2 = key.nextToken();
			obj = new RMSDataLogin(temp1, temp2);			
		}
	
		return obj;
	}

	public String getString(ObjectId oid, Object obj)
		throws InvalidObjectIdException
	{
		if ( (!oid.equals(GetRegistration.kOid)) ) {
			throw new InvalidObjectIdException();
		}

		// Fallback text for objects that are not RMSDataLogin; obj must be non-null or toString
		// throws NullPointerException.
		String retVal = obj.toString();
		if (oid.equals(GetRegistration.kOid))
		{
			if (obj instanceof RMSDataLogin)
			{
				RMSDataLogin rmsData = (RMSDataLogin) obj;
				// Joins with the same ";" the parser splits on, so the text round-trips only while
				// neither field contains ";".
				retVal = rmsData.getUsername() + RMSLoginRule.kDelimiter
													+ rmsData.getPassword();
			}
		}
		return retVal;
	}
}
