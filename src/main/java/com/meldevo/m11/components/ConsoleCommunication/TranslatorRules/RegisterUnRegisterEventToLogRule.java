package com.meldevo.m11.components.ConsoleCommunication.TranslatorRules;

import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.VariableBinding;
import com.meldevo.m11.components.ConsoleCommunication.ITranslatorRule;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.services.eventLoggingGroup.RegisterEventToLog;
import com.meldevo.m11.ds.services.eventLoggingGroup.UnRegisterEventToLog;

/**
 * This class converts the string values of the RegisterEventToLog and
 * UnRegisterEventToLog OIDs into workable java types.
 *
 * The format of these values is as follows:
 * <OID>:<value>
 */
public class RegisterUnRegisterEventToLogRule implements ITranslatorRule
{
	private static final String kFalse = "False";
	private static final String kTrue = "True";
	
	// **********************************************************************
	// *****                    ITranslatorRule CONTRACT                *****
	// **********************************************************************

	public Object getJavaType(ObjectId oid, String string)
		throws InvalidObjectIdException, InvalidValueException
	{
		Object obj = null;

		if (!oid.equals(RegisterEventToLog.kOid)
				&& !oid.equals(UnRegisterEventToLog.kOid))
			throw new InvalidObjectIdException();

		// The ':' must come after at least one character. A leading ':' or no ':' at all is
		// rejected.
		if (string.indexOf(":") > 0) {	// format is "oid-dot-dotted:data"
			obj = stringToVarBinding(string);
		}
		else
		{
			throw new InvalidValueException();
		}

		return obj;
	}

	public String getString(ObjectId oid, Object obj)
		throws InvalidObjectIdException
	{
		throw new InvalidObjectIdException();
	}

	// **********************************************************************
	// *****                        PRIVATE METHODS                     *****
	// **********************************************************************
	
	/**
	 * This method takes a string representation of a UNREGISTER/REGISTER
	 * event logging command and converts the fields in the string into
	 * an <ObjectId, Value> VariableBinding.
	 * 
	 * @param 	stringRepresentationOfVarBinding is the string representation
	 * 			of the VariableBinding in the format <VarOid:VarAv>.
	 * 			A value that parses as an integer becomes an Integer,
	 * 			"True"/"False" a Boolean, anything else a String.
	 * 
	 * @return	A VariableBinding representation of the string passed to this
	 * 			method, or null if the string starts with '|'.
	 */
	private VariableBinding stringToVarBinding(String stringRepresentationOfVarBinding)
		throws InvalidValueException
	{
		if (M11Debug.Critical) M11Debug.enter(this);
		
		// indexOf finds the first ':', so any further colons remain part of the value.
		int index1 = stringRepresentationOfVarBinding.indexOf(":");
		int index2 = stringRepresentationOfVarBinding.indexOf("|");
		
		// A '|special' suffix is not supported.
		if (index2 > 0)
		{
			throw new InvalidValueException();
		}
		
		// Initialize variables that will carry the parsed form of the string.
		VariableBinding vb = null;
		ObjectId objectid = null;
		Object value = null;
		String str = null;
		
		if (index2 < 0)
		{
			// Extract string representations for each field in the string.
			str = stringRepresentationOfVarBinding.substring(0, index1);					// object-id
			objectid = new ObjectId(str);

			// A trailing ':' binds the oid to a null value, for example "1.2.3:" gives (1.2.3,
			// null).
			if ( stringRepresentationOfVarBinding.length() == index1 + 1 ) // no value
			{
				vb = new VariableBinding(objectid,null);
			}
			else // value follows in string
			{
				str = stringRepresentationOfVarBinding.substring(index1 + 1);			// value
				try
				{
					// The value is tried as an Integer first, so "5" gives Integer 5, "true" gives
					// Boolean true and "abc" gives the String "abc".
					int intvalue = new Integer(str).intValue();
					value = new Integer(intvalue);
				}
				catch (NumberFormatException nfe)
				{
					if ( str.equalsIgnoreCase(kFalse) || str.equalsIgnoreCase(kTrue) )
					{
						value = new Boolean(str);
					}
					else
					{
						value = new String(str);
					}
				}
				vb = new VariableBinding(objectid,value);
			}
		}
		
		if (M11Debug.Critical) M11Debug.exit(this);
		return vb;
	}
}
