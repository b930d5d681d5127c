/*
 * Formats a region table for the console, while getJavaType throws for every id. The input
 * Hashtable maps a "table.region" code to a country name. The output lists one entry per country,
 * sorted by name, as "table;country;region" with commas between entries.
 */
package com.meldevo.m11.components.ConsoleCommunication.TranslatorRules;

import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.ConsoleCommunication.ITranslatorRule;
import com.meldevo.m11.ds.rms.Regions;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class RegionTableRule implements ITranslatorRule
{

	/**
	 * Commas separate entries, semicolons separate fields within an entry, and a dot separates the
	 * two parts of a code.
	 */
	private static final String kElementDelimiter = ",";
	private static final String kFieldDelimiter = ";";
	private static final String kCodeDelimiter = ".";

	// ***** ITranslatorRule CONTRACT *****

	public Object getJavaType(ObjectId oid, String string)
		throws InvalidObjectIdException
	{
		throw new InvalidObjectIdException();
	}

	public String getString(ObjectId oid, Object obj)
		throws InvalidObjectIdException
	{
		if (!oid.equals(Regions.kOid))
			throw new InvalidObjectIdException();

		// obj must be a Hashtable whose keys and values are Strings, or a ClassCastException
		// follows.
		Hashtable rawTable = (Hashtable) obj;
		StringBuffer outputFromObject = new StringBuffer();

		//Go through hashtable and put each value (country) as key and each key
		//(code string) as value into a new hashtable called countriesTable.
		Hashtable countriesTable = new Hashtable();
		Vector codeNumbers = new Vector();
		Enumeration printEnumCodeString = rawTable.keys();
		
		while (printEnumCodeString.hasMoreElements())
		{
			// The map is inverted so country names can be sorted. If two codes map to the same
			// country, only the one enumerated last survives, and Hashtable enumeration order is
			// unspecified.
			String code = (String) printEnumCodeString.nextElement();
			String country = (String) rawTable.get(code);
			countriesTable.put(country, code);		
		}

		//sort out the keys into alphabetical order (Country names)
		Enumeration inOrderEnum = countriesTable.keys();
		while (inOrderEnum.hasMoreElements())
			codeNumbers.add((String) inOrderEnum.nextElement());

		// Natural String order is case-sensitive, so names starting with an uppercase letter sort
		// before lowercase ones.
		Collections.sort(codeNumbers);

		for (int i = 0; i < codeNumbers.size(); i++)
		{
			String country = (String) codeNumbers.get(i);
			String fullCode = (String) countriesTable.get(country);

			// A code with no dot makes the second nextToken throw NoSuchElementException; text
			// after a second dot is ignored.
			StringTokenizer key = new StringTokenizer(fullCode, kCodeDelimiter);
			String tableCode = key.nextToken();
			String regionCode = key.nextToken();
		
			outputFromObject.append(tableCode).append(kFieldDelimiter);
			outputFromObject.append(country).append(kFieldDelimiter);
			outputFromObject.append(regionCode);
			// The comma goes between entries only. For example, {"1.2"="Peru", "1.1"="Chile"}
			// yields "1;Chile;1,1;Peru;2", and an empty table yields "".
			if (i < (codeNumbers.size() - 1))
			{
				outputFromObject.append(kElementDelimiter);
			}
		}
			return (outputFromObject.toString());
	}
}
