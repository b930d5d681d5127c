/*
 * Converts RMS registration records between an 18-field semicolon-separated string and an
 * RMSDataRegister. Parsing accepts the registration-data and update-registration ids, while
 * formatting accepts only registration-data. StringTokenizer merges adjacent delimiters and drops
 * a leading or trailing one, so empty fields are first padded with a blank. That keeps one token
 * per field and the positional reads aligned.
 */
package com.meldevo.m11.components.ConsoleCommunication.TranslatorRules;

import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.ConsoleCommunication.ITranslatorRule;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.rms.RMSDataRegister;
import com.meldevo.m11.ds.rms.RegistrationData;
import com.meldevo.m11.ds.rms.UpdateRegistration;

import java.util.StringTokenizer;

public class RMSRegistrationRule implements ITranslatorRule
{

	private static final String kDelimiter = ";";
	
	// ***** ITranslatorRule CONTRACT *****

	public Object getJavaType(ObjectId oid, String string)
		throws InvalidObjectIdException
	{
		Object obj = null;

		if ( (!oid.equals(RegistrationData.kOid)) && (!oid.equals(UpdateRegistration.kOid)) )
			throw new InvalidObjectIdException();

		RMSDataRegister rmsData = null;
		// A null string skips parsing entirely and the method returns null.
		if ( string != null )
		{
			// Put a blank into empty fields so the tokenizer does not skip them.
			String modString = string;
			// Each pass puts a blank between the first pair of adjacent delimiters and searches
			// again: ";;;" becomes "; ;;" and then "; ; ;". Every insertion removes one ";;"
			// without creating another, so the loop ends.
			int answer = modString.indexOf(";;");

			while( answer != -1 )
			{
				 modString = modString.substring(0, answer + 1) + " " + modString.substring(answer + 1, 
							modString.length() );

				answer = modString.indexOf(";;");
			}

			// The tokenizer would drop a leading or trailing delimiter, losing an empty first or
			// last field, so a blank is added at that end; ";x" becomes " ;x". Padded fields reach
			// the constructor as " ", not as empty strings.
			if ( modString.startsWith(kDelimiter) )
				modString = " " + modString;
			if ( modString.endsWith(kDelimiter) )
				modString = modString + " ";

			StringTokenizer key = new StringTokenizer(modString, kDelimiter);
			try
			{
				if (M11Debug.Development) M11Debug.log("INCOMING = " + modString);
				if (M11Debug.Development) M11Debug.log("Tokenizer count: " + key.countTokens());

				// Fields are read strictly by position, 18 in all. If fewer tokens remain,
				// nextToken throws NoSuchElementException, and tokens past the eighteenth are
				// ignored.
				String name = key.nextToken();
				String location = key.nextToken();
				String phone = key.nextToken();
				String address1 = key.nextToken();
				String address2 = key.nextToken();
				String city = key.nextToken();
				String state = key.nextToken();
				String zipCode = key.nextToken();
				String country = key.nextToken();
				String timezone = key.nextToken();
				String firstName = key.nextToken();
				String lastName = key.nextToken();
				String email = key.nextToken();
				String title = key.nextToken();
				String contactPhone = key.nextToken();
				String phoneType = key.nextToken();
				String password = key.nextToken();
				String hint = key.nextToken();

				if (M11Debug.Development) M11Debug.log("*********************************************");
				if (M11Debug.Development) M11Debug.log(name + "," + location + "," + address1 + "," + address2
						 + "," + city + "," + state + "," + zipCode + "," + country
						 + "," + firstName + "," + lastName + "," + email + "," + contactPhone);

				if (M11Debug.Development) M11Debug.log("*********************************************");

				// The constructor takes the values in its own parameter order, not the order they
				// were read, so a change to either list must be checked against RMSDataRegister.
				rmsData = new RMSDataRegister(name, phone, location, address1, address2, city, state,
										zipCode, country, timezone, firstName, lastName, title, email,
										contactPhone, phoneType, password, hint);
			}
			catch (Exception ex)
			{
				// Any parse failure is only logged, and only in development builds; rmsData stays
				// null, so malformed input yields a null result instead of an exception.
				if (M11Debug.Development) M11Debug.log("Error converting into string = " + ex);
			}
		}
		obj = rmsData;
		return obj;
	}

	public String getString(ObjectId oid, Object obj)
		throws InvalidObjectIdException
	{
		if (!oid.equals(RegistrationData.kOid)) {
			throw new InvalidObjectIdException();
		}

		// obj must be non-null; objects other than RMSDataRegister are returned as their toString
		// text.
		String retVal = obj.toString();
		if (obj instanceof RMSDataRegister)
		{
			RMSDataRegister rmsData = (RMSDataRegister) obj;
		
			// Writes 18 fields joined by ";" with no escaping, so a field containing ";" shifts
			// every later field when read back; a null getter result appears as the text "null".
			retVal = new String(rmsData.getCompanyName() + kDelimiter 
								+ rmsData.getCompanyPhone() + kDelimiter 
								+ rmsData.getCompanyLocation() + kDelimiter 
								+ rmsData.getCompanyAddress1() + kDelimiter 
								+ rmsData.getCompanyAddress2() + kDelimiter 
								+ rmsData.getCompanyCity() + kDelimiter 
								+ rmsData.getCompanyState() + kDelimiter 
								+ rmsData.getCompanyZip() + kDelimiter 
								+ rmsData.getCompanyCountry() + kDelimiter 
								+ rmsData.getTimeZone() + kDelimiter 
								+ rmsData.getContactFirstName() + kDelimiter 
								+ rmsData.getContactLastName() + kDelimiter 
								+ rmsData.getContactEmail() + kDelimiter
								+ rmsData.getContactTitle() + kDelimiter 
								+ rmsData.getContactPhone() + kDelimiter 
								+ rmsData.getContactPhoneType() + kDelimiter 
								+ rmsData.getPassword() + kDelimiter 
								+ rmsData.getHint());
		}
		return retVal;
	}
}
