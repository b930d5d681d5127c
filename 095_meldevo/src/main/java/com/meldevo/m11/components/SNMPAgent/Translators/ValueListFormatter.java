/*
 * Joins the elements of a Vector into one SnmpString, with an optional prefix and suffix around it
 * and a separator between elements; input that is not exactly a Vector, or any exception while
 * building, gives null.
 */
package com.meldevo.m11.components.SNMPAgent.Translators;

import Snmp.SnmpString;

import com.meldevo.m11.components.SNMPAgent.ITranslationMethod;

import java.util.Iterator;
import java.util.Vector;

public class ValueListFormatter implements ITranslationMethod
{
	private String thePrefix;
	private String theSeparator;
	private String theSuffix;

	public ValueListFormatter(String prefix, String separator, String suffix)
	{
		thePrefix = prefix;
		theSeparator = separator;
		theSuffix = suffix;
	}

	public Object translate(Object value, Class sourceClass, Class targetClass)
	{
		SnmpString result = null;
		try
		{
			// The exact-class test rejects Vector subclasses such as Stack.
			if (sourceClass == Vector.class && targetClass == SnmpString.class && value.getClass() == Vector.class)
			{
				Vector sourceValues = (Vector)value;
				String stringBuffer = new String();
				// A null prefix or suffix is simply left out.
				if (thePrefix != null)
				{
					stringBuffer = thePrefix;
				}
				for (Iterator iterator = sourceValues.iterator(); iterator.hasNext();)
				{
					Object obj = iterator.next();
					// Each element's toString is used; a null element throws, which the catch
					// below turns into a null result.
					stringBuffer += obj.toString();
					if (iterator.hasNext())
					{
						stringBuffer += theSeparator; //only add the separator if there are more items left
					}
				}
				if (theSuffix != null)
				{
					stringBuffer += theSuffix;
				}
				// With prefix "[", separator "," and suffix "]", elements a and b give "[a,b]",
				// and an empty Vector gives "[]".
				result = new SnmpString(stringBuffer);
			}
		}
		catch (Exception ex)
		{
		}

		return result;
	}

}
